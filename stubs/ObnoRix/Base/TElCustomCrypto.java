/* Stand-in for the base library's crypto root class (ObnoRix.Base, absent here); the
   subclasses hand the work to the JDK and BouncyCastle. */
package ObnoRix.Base;

public class TElCustomCrypto extends TSBBaseObject {
    public TElCustomCrypto() {
    }
}
