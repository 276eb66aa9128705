/* SKELETON stand-in for ObnoRix.Base.SBX509 (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBX509 {
    public static byte[] pvkHeaderToByteArray(TPVKHeader p0) { /* SKELETON */ return null; }
    public static void raiseX509Error(int p0) { /* SKELETON */  }
    public static byte[] pvk_DeriveKey(byte[] p0, byte[] p1, boolean p2) { /* SKELETON */ return null; }
}
