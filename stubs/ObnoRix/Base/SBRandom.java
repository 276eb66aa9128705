/* Stand-in for ObnoRix.Base.SBRandom (absent here): random bytes from java.security.SecureRandom. */
package ObnoRix.Base;

import java.security.SecureRandom;

public final class SBRandom {
    private static final SecureRandom FRandom = new SecureRandom();

    private SBRandom() {
    }

    /** Fills Count bytes of Buffer from Index with random bytes. */
    public static void sbRndGenerate(byte[] Buffer, int Index, int Count) {
        byte[] r = new byte[Count];
        FRandom.nextBytes(r);
        System.arraycopy(r, 0, Buffer, Index, Count);
    }

    public static void sbRndGenerate(byte[] Buffer, int Count) {
        sbRndGenerate(Buffer, 0, Math.min(Count, Buffer.length));
    }
}
