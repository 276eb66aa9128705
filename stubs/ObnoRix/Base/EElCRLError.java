/* Stand-in for ObnoRix.Base.EElCRLError (absent here): an EObnoRixError with the library's message (and code). */
package ObnoRix.Base;

public class EElCRLError extends EObnoRixError {
    public EElCRLError(String p0) { super(p0); }
}
