/* Stand-in for ObnoRix.Base.EElCertStorageError (absent here): a certificate storage's error, an
   EObnoRixError with the library's message (and code). */
package ObnoRix.Base;

public class EElCertStorageError extends EObnoRixError {
    public EElCertStorageError(String Message) {
        super(Message);
    }

    public EElCertStorageError(String Message, int Code) {
        super(Message, Code);
    }
}
