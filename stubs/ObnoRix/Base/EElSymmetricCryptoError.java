/* Stand-in for the base library's symmetric crypto error (ObnoRix.Base, absent here). */
package ObnoRix.Base;

public class EElSymmetricCryptoError extends EObnoRixError {
    public EElSymmetricCryptoError(String Message) {
        super(Message);
    }
}
