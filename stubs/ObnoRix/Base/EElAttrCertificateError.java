/* Stand-in for ObnoRix.Base.EElAttrCertificateError (absent here): an EObnoRixError with the library's message (and code). */
package ObnoRix.Base;

public class EElAttrCertificateError extends EObnoRixError {
    public EElAttrCertificateError(String p0, int p1) { super(p0, p1); }
}
