/* Stand-in for ObnoRix.Base.EElCryptoKeyError (absent here): a crypto key's error, an
   EObnoRixError with the library's code and message. */
package ObnoRix.Base;

public class EElCryptoKeyError extends EObnoRixError {
    public EElCryptoKeyError(int Code, String Message) {
        super(Code, Message);
    }
}
