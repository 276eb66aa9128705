/* Stand-in for ObnoRix.Base.EElOCSPError (absent here): an EObnoRixError raised on a malformed OCSP
   message. */
package ObnoRix.Base;

public class EElOCSPError extends EObnoRixError {
    public EElOCSPError(String Message) {
        super(Message);
    }
}
