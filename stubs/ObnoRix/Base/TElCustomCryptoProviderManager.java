/* Stand-in for the base library's crypto provider manager (ObnoRix.Base, absent here). */
package ObnoRix.Base;

public class TElCustomCryptoProviderManager extends TSBBaseObject {
}
