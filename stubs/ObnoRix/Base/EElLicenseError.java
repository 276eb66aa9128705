/* Stand-in for the base library's EElLicenseError (ObnoRix.Base, absent here): an
   EObnoRixError with the library's message. */
package ObnoRix.Base;

public class EElLicenseError extends EObnoRixError {
    public EElLicenseError(String Message) {
        super(Message);
    }
}
