/* Stand-in for ObnoRix.Base.EElUniversalCertStorageError (absent here): an EObnoRixError with the library's message (and code). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class EElUniversalCertStorageError extends EObnoRixError {
    public EElUniversalCertStorageError(int p0, String p1) { super(p0, p1); }
}
