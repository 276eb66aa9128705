/* Stand-in for ObnoRix.Base.EElUniversalCertStorageError (absent here): an EObnoRixError with the library's message (and code). */
package ObnoRix.Base;

public class EElUniversalCertStorageError extends EObnoRixError {
    public EElUniversalCertStorageError(int p0, String p1) { super(p0, p1); }
}
