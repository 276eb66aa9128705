/* SKELETON stand-in for ObnoRix.Base.SBAttrCert (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBAttrCert {
    public static byte[] acWriteBitString(byte[] p0) { /* SKELETON */ return null; }
}
