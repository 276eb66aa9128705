/* Stand-in for ObnoRix.Base.SBMath (absent here): long-integer arithmetic over TLInt, handed to
   java.math.BigInteger. */
package ObnoRix.Base;

public final class SBMath {
    private SBMath() {
    }

    /** A new long integer of value 0 in L[0]. */
    public static void lCreate(TLInt[] L) {
        L[0] = new TLInt();
    }

    /** Dest[0] := Source. */
    public static void lCopy(TLInt[] Dest, TLInt Source) {
        if (Dest[0] == null) {
            Dest[0] = new TLInt();
        }
        Dest[0].Value = Source.Value;
    }

    /** C[0] := A + B. */
    public static void lAdd(TLInt A, TLInt B, TLInt[] C) {
        java.math.BigInteger v = A.Value.add(B.Value);
        if (C[0] == null) {
            C[0] = new TLInt();
        }
        C[0].Value = v;
    }

    public static void lDestroy(TLInt[] L) {
        L[0] = null;
    }
}
