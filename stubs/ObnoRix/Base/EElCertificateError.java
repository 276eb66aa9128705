/* Stand-in for the base library's EElCertificateError (ObnoRix.Base, absent here). */
package ObnoRix.Base;

public class EElCertificateError extends EObnoRixError {
    public EElCertificateError(String Message) {
        super(Message);
    }
}
