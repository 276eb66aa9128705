/* Stand-in for the base library's EElCertificateError (ObnoRix.Base, absent here): an
   EObnoRixError with the library's message (and code). */
package ObnoRix.Base;

public class EElCertificateError extends EObnoRixError {
    public EElCertificateError(int Code, String Message) {
        super(Code, Message);
    }

    public EElCertificateError(String Message) {
        super(Message);
    }
}
