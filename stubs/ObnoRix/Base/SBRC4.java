/* SKELETON stand-in for ObnoRix.Base.SBRC4 (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBRC4 {
    public static void initialize(TRC4Context p0, byte[] p1) { /* SKELETON */  }
    public static void encrypt(TRC4Context p0, byte[] p1, byte[][] p2, int p3) { /* SKELETON */  }
}
