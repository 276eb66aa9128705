/* SKELETON stand-in for ObnoRix.Base.SBECMath (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBECMath {
    public static void ecpf2mPExpLDA(TLInt p0, TLInt p1, TLInt p2, TLInt p3, TLInt p4, TLInt p5, TLInt[] p6, TLInt[] p7, int p8) { /* SKELETON */  }
    public static void ecpFpExpJA(TLInt p0, TLInt p1, TLInt p2, TLInt p3, TLInt p4, TLInt[] p5, TLInt[] p6, int p7) { /* SKELETON */  }
}
