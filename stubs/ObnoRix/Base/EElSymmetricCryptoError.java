/* Stand-in for the base library's symmetric crypto error (ObnoRix.Base, absent here): an
   EObnoRixError with the library's message. */
package ObnoRix.Base;

public class EElSymmetricCryptoError extends EObnoRixError {
    public EElSymmetricCryptoError(String Message) {
        super(Message);
    }
}
