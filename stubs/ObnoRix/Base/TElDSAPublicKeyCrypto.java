/* Stand-in for the base library's DSA signer (ObnoRix.Base, absent here): BouncyCastle's
   NONEwithDSA over the hash; the signature is DER SEQUENCE { r, s }. */
package ObnoRix.Base;

public class TElDSAPublicKeyCrypto extends TElPublicKeyCrypto {
    public TElDSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
        super(Algorithm, CryptoProvider);
    }

    @Override
    protected int maxSignatureSize() {
        return derSignatureSize(((TElDSAKeyMaterial) FKeyMaterial).FQ.bitLength());
    }

    @Override
    protected byte[] signHash(byte[] Hash) throws Exception {
        return jcaSign("NONEwithDSA", Hash);
    }

    @Override
    protected boolean verifyHash(byte[] Hash, byte[] Signature) throws Exception {
        return jcaVerify("NONEwithDSA", Hash, Signature);
    }
}
