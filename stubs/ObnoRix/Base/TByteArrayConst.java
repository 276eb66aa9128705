/* SKELETON stand-in for ObnoRix.Base.TByteArrayConst (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TByteArrayConst {
    public static byte[] assign(TByteArrayConst p0) { /* SKELETON */ return null; }
}
