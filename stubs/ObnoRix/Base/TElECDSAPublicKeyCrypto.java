/* Stand-in for the base library's ECDSA signer (ObnoRix.Base, absent here): BouncyCastle's
   NONEwithECDSA over the hash; the signature is DER SEQUENCE { r, s }. With no hash named (id 16,
   ecdsa-with-Recommended) the hash is the one the key's curve recommends. */
package ObnoRix.Base;

public class TElECDSAPublicKeyCrypto extends TElPublicKeyCrypto {
    public TElECDSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
        super(Algorithm, CryptoProvider);
    }

    @Override
    protected int effectiveHashAlgorithm() {
        if (FHashAlgorithm == SBConstants.UNKNOWN && FKeyMaterial instanceof TElECKeyMaterial) {
            return ((TElECKeyMaterial) FKeyMaterial).getRecommendedHashAlgorithm();
        }
        return FHashAlgorithm;
    }

    @Override
    protected int maxSignatureSize() {
        return derSignatureSize(FKeyMaterial.getBits());
    }

    @Override
    protected byte[] signHash(byte[] Hash) throws Exception {
        return jcaSign("NONEwithECDSA", Hash);
    }

    @Override
    protected boolean verifyHash(byte[] Hash, byte[] Signature) throws Exception {
        return jcaVerify("NONEwithECDSA", Hash, Signature);
    }

    public TElECDSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider, TElCPParameters Parameters) {
        this(Algorithm, CryptoProvider);
    }

    /** Only the plain binary encoding exists here, so input and output pass unchanged. */
    public void setInputEncoding(TSBPublicKeyCryptoEncoding Value) {
    }

    public void setOutputEncoding(TSBPublicKeyCryptoEncoding Value) {
    }
}
