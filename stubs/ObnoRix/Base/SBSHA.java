/* Stand-in for ObnoRix.Base.SBSHA (absent here): the SHA-1 unit; the digest is computed by
   TElHashFunction (the JDK with BouncyCastle). */
package ObnoRix.Base;

public final class SBSHA {
    private SBSHA() {
    }

    public static TMessageDigest160 hashSHA1(byte[] Buffer) {
        TElHashFunction f = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
        f.update(Buffer, 0, Buffer == null ? 0 : Buffer.length);
        TMessageDigest160 d = new TMessageDigest160();
        d.Digest = f.finish();
        return d;
    }
}
