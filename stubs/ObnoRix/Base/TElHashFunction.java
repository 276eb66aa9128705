/* Stand-in for the base library's hash function (ObnoRix.Base, absent here): digests and HMACs
   handed on to the JDK (java.security.MessageDigest, javax.crypto.Mac) with BouncyCastle. */
package ObnoRix.Base;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TElHashFunction extends TSBBaseObject {
    protected MessageDigest FDigest;
    protected Mac FMac;

    public TElHashFunction(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
        FAlgorithm = Algorithm;
        try {
            FDigest = MessageDigest.getInstance(SBConstants.jcaName(Algorithm), TElPublicKeyMaterial.BC);
        } catch (GeneralSecurityException e) {
            throw new EObnoRixError("Unsupported hash algorithm " + Algorithm, e);
        }
    }

    /** The digest whose OID has these content bytes. */
    public TElHashFunction(byte[] OID, TElCustomCryptoProvider CryptoProvider) {
        this(SBConstants.getHashAlgorithmByOID(OID), CryptoProvider);
    }

    private TElHashFunction() {
    }

    /** A copy carrying the state of the digest so far. */
    @Override
    public Object clone() {
        TElHashFunction c = new TElHashFunction();
        try {
            c.FDigest = FDigest == null ? null : (MessageDigest) FDigest.clone();
            c.FMac = FMac == null ? null : (Mac) FMac.clone();
            c.FAlgorithm = FAlgorithm;
        } catch (CloneNotSupportedException e) {
            throw new EObnoRixError("Hash state cannot be copied", e);
        }
        return c;
    }

    /** An HMAC keyed with Key. */
    public TElHashFunction(int Algorithm, TElHMACKeyMaterial Key, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider) {
        try {
            String name = SBConstants.jcaName(Algorithm);
            FMac = Mac.getInstance(name);
            // HMAC pads its key with zero bytes, so an empty key works as one zero byte
            FMac.init(new SecretKeySpec(Key.FKey.length == 0 ? new byte[1] : Key.FKey, name));
        } catch (GeneralSecurityException e) {
            throw new EObnoRixError("Unsupported MAC algorithm " + Algorithm, e);
        }
    }

    public void update(byte[] Buffer, int Index, int Size) {
        if (FMac != null) {
            FMac.update(Buffer, Index, Size);
        } else {
            FDigest.update(Buffer, Index, Size);
        }
    }

    public void update(byte[] Buffer) {
        update(Buffer, 0, Buffer.length);
    }

    public byte[] finish() {
        return FMac != null ? FMac.doFinal() : FDigest.digest();
    }

    public void reset() {
        if (FMac != null) {
            FMac.reset();
        } else {
            FDigest.reset();
        }
    }

    /** True when the JDK/BouncyCastle has a digest or MAC for the id. */
    public static boolean isAlgorithmSupported(Class<? extends TElHashFunction> c, int Algorithm, TElCustomCryptoProvider Prov) {
        try {
            getDigestSizeBits(c, Algorithm, Prov);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The output size in bits of the digest or MAC named by the id. */
    public static int getDigestSizeBits(Class<?> c, int Algorithm, TElCustomCryptoProvider Prov) {
        String name = SBConstants.jcaName(Algorithm);
        try {
            if (name.startsWith("Hmac")) {
                return Mac.getInstance(name, TElPublicKeyMaterial.BC).getMacLength() * 8;
            }
            return MessageDigest.getInstance(name, TElPublicKeyMaterial.BC).getDigestLength() * 8;
        } catch (GeneralSecurityException e) {
            throw new EObnoRixError("Unsupported hash algorithm " + Algorithm, e);
        }
    }

    /** The algorithm id a digest was made with. */
    protected int FAlgorithm;

    public int getAlgorithm() {
        return FAlgorithm;
    }
}
