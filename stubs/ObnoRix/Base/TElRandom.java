/* Stand-in for ObnoRix.Base.TElRandom (absent here): a random generator, java.security.SecureRandom
   with the caller's seed mixed in. */
package ObnoRix.Base;

import java.security.SecureRandom;

import org.freepascal.rtl.TObject;

public class TElRandom extends TObject {
    protected final SecureRandom FRandom = new SecureRandom();

    public TElRandom() {
    }

    /** Adds Seed to the generator's entropy (it never replaces the system's). */
    public void randomize(byte[] Seed) {
        FRandom.setSeed(SBUtils.cloneArray(Seed));
    }

    /** Fills the first Count bytes of Buffer. */
    public void generate(byte[] Buffer, int Count) {
        byte[] r = new byte[Math.min(Count, Buffer == null ? 0 : Buffer.length)];
        FRandom.nextBytes(r);
        System.arraycopy(r, 0, Buffer, 0, r.length);
    }
}
