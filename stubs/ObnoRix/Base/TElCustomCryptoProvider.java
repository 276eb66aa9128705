/* Stand-in for the base library's crypto provider (ObnoRix.Base, absent here); the work is done
   by the JDK and BouncyCastle. */
package ObnoRix.Base;

public class TElCustomCryptoProvider extends TSBBaseObject {
}
