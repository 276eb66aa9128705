/* SKELETON stand-in for ObnoRix.Base.TSBSymmetricCipherPadding (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public enum TSBSymmetricCipherPadding {
    cpPKCS5, cpNone;
    public int fpcOrdinal() { return ordinal(); }
}
