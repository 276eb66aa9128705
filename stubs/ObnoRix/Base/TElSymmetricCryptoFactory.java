/* Stand-in for the base library's symmetric crypto factory (ObnoRix.Base, absent here): ciphers by
   id (SBConstants); the default key length is the provider's KeyGenerator default and the block
   length the cipher's, both from BouncyCastle. */
package ObnoRix.Base;

public class TElSymmetricCryptoFactory extends TSBBaseObject {
    public TElSymmetricCryptoFactory() {
    }

    public void setCryptoProvider(TElCustomCryptoProvider Value) {
        // no providers here: BouncyCastle does the work
    }

    public void setCryptoProviderManager(TElCustomCryptoProviderManager Value) {
        // no providers here: BouncyCastle does the work
    }

    /** Fills Lengths (in bytes) for the cipher; false when the id is no cipher known here. */
    public boolean getDefaultKeyAndBlockLengths(int Algorithm, TElSymmetricKeyAndBlockLengths Lengths) {
        try {
            String name = SBConstants.jcaName(Algorithm);
            Lengths.KeyLen = javax.crypto.KeyGenerator.getInstance(name, TElPublicKeyMaterial.BC).generateKey().getEncoded().length;
            Lengths.BlockLen = javax.crypto.Cipher.getInstance(name, TElPublicKeyMaterial.BC).getBlockSize();
            return true;
        } catch (RuntimeException | java.security.GeneralSecurityException e) {
            return false;
        }
    }

    public TElSymmetricCrypto createInstance(int Algorithm, TSBSymmetricCryptoMode Mode) {
        try {
            return new TElSymmetricCrypto(Algorithm, Mode);
        } catch (EObnoRixError e) {
            throw new EElSymmetricCryptoError("Unsupported algorithm " + Algorithm);
        }
    }

    /** The cipher with this OID (content bytes), or null when it is none known here. */
    public TElSymmetricCrypto createInstance(byte[] OID, TSBSymmetricCryptoMode Mode) {
        int alg = SBConstants.getAlgorithmByOID(OID, false);
        return SBConstants.JCA_NAMES.containsKey(alg) ? createInstance(alg, Mode) : null;
    }
}
