/* SKELETON stand-in for ObnoRix.Base.SBMath (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBMath {
    public static void lCreate(TLInt[] p0) { /* SKELETON */  }
    public static void lCopy(TLInt[] p0, TLInt p1) { /* SKELETON */  }
    public static void lAdd(TLInt p0, TLInt p1, TLInt[] p2) { /* SKELETON */  }
    public static void lDestroy(TLInt[] p0) { /* SKELETON */  }
}
