/* SKELETON stand-in for ObnoRix.Base.SBECCommon (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBECCommon {
    public static void bufferToFieldElement(byte[] p0, TLInt[] p1, TLInt p2) { /* SKELETON */  }
}
