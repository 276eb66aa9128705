/* Stand-in for ObnoRix.Base.SBRandom (absent here): random bytes from java.security.SecureRandom. */
package ObnoRix.Base;

import java.security.SecureRandom;

public final class SBRandom {
    private static final SecureRandom FRandom = new SecureRandom();

    private SBRandom() {
    }

    /** Fills the first Count bytes of Buffer with random bytes. */
    public static void sbRndGenerate(byte[] Buffer, int Index, int Count) {
        byte[] r = new byte[Count];
        FRandom.nextBytes(r);
        System.arraycopy(r, 0, Buffer, Index, Count);
    }

    public static void sbRndGenerate(byte[] Buffer, int Count) {
        byte[] r = new byte[Math.min(Count, Buffer.length)];
        FRandom.nextBytes(r);
        System.arraycopy(r, 0, Buffer, 0, r.length);
    }
}
