/* SKELETON stand-in for ObnoRix.Base.TSBSymmetricCryptoMode (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public enum TSBSymmetricCryptoMode {
    cmDefault, cmCBC;
    public int fpcOrdinal() { return ordinal(); }
}
