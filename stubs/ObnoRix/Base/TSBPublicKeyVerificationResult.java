/* SKELETON stand-in for ObnoRix.Base.TSBPublicKeyVerificationResult (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public enum TSBPublicKeyVerificationResult {
    ;
    public int fpcOrdinal() { return ordinal(); }
}
