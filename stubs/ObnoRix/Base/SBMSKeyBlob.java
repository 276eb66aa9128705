/* SKELETON stand-in for ObnoRix.Base.SBMSKeyBlob (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBMSKeyBlob {
    public static boolean writeMSKeyBlob(byte[] p0, byte[][] p1, int[] p2, byte p3) { /* SKELETON */ return false; }
}
