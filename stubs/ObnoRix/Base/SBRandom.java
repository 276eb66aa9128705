/* SKELETON stand-in for ObnoRix.Base.SBRandom (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBRandom {
    public static void sbRndGenerate(byte[] p0, int p1) { /* SKELETON */  }
}
