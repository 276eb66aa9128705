/* Stand-in for the base library's crypto provider manager (ObnoRix.Base, absent
   here); it holds no providers, the JDK and BouncyCastle do the work. */
package ObnoRix.Base;

public class TElCustomCryptoProviderManager extends TSBBaseObject {
}
