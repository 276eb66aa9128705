/* Stand-in for the base library's RSA signer (ObnoRix.Base, absent here): PKCS#1 v1.5 over the
   hash, with the DigestInfo prefix when UseAlgorithmPrefix is set, or RSASSA-PSS for id 11 or PSS
   parameters; BouncyCastle's NONEwithRSA / NONEwithRSASSA-PSS do the RSA work. */
package ObnoRix.Base;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.bouncycastle.asn1.x509.DigestInfo;

public class TElRSAPublicKeyCrypto extends TElPublicKeyCrypto {
    protected boolean FUseAlgorithmPrefix;
    protected boolean FUsePSS;
    protected int FSaltSize = 20;
    protected int FMGFHashAlgorithm = SBConstants.UNKNOWN;
    protected int FTrailerField = 1;

    public TElRSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
        super(Algorithm, CryptoProvider);
        FUsePSS = Algorithm == 11;
        if (FUsePSS) {
            FHashAlgorithm = 28929;
        }
    }

    public void setUseAlgorithmPrefix(boolean Value) {
        FUseAlgorithmPrefix = Value;
    }

    @Override
    public void loadParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm instanceof TElRSAPSSAlgorithmIdentifier) {
            takePSS((TElRSAPSSAlgorithmIdentifier) Algorithm);
        } else {
            super.loadParameters(Algorithm);
        }
    }

    private void takePSS(TElRSAPSSAlgorithmIdentifier P) {
        FUsePSS = true;
        FHashAlgorithm = P.FHashAlgorithm;
        FMGFHashAlgorithm = P.FMGFHashAlgorithm;
        FSaltSize = P.FSaltSize;
        FTrailerField = P.FTrailerField;
    }

    @Override
    public void setKeyMaterial(TElPublicKeyMaterial Value) {
        super.setKeyMaterial(Value);
        if (FUsePSS && Value instanceof TElRSAKeyMaterial && ((TElRSAKeyMaterial) Value).getPSSParams() != null && FMGFHashAlgorithm == SBConstants.UNKNOWN) {
            takePSS(((TElRSAKeyMaterial) Value).getPSSParams());
        }
    }

    private PSSParameterSpec pssSpec() {
        int mgf = FMGFHashAlgorithm == SBConstants.UNKNOWN ? FHashAlgorithm : FMGFHashAlgorithm;
        return new PSSParameterSpec(SBConstants.jcaName(FHashAlgorithm), "MGF1", new MGF1ParameterSpec(SBConstants.jcaName(mgf)), FSaltSize, FTrailerField);
    }

    private byte[] encoded(byte[] Hash) throws java.io.IOException {
        if (!FUseAlgorithmPrefix) {
            return Hash;
        }
        return new DigestInfo(TElRSAPSSAlgorithmIdentifier.hashIdentifier(FHashAlgorithm), Hash).getEncoded("DER");
    }

    @Override
    protected int maxSignatureSize() {
        return (FKeyMaterial.getBits() + 7) / 8;
    }

    @Override
    protected byte[] signHash(byte[] Hash) throws Exception {
        if (FUsePSS) {
            java.security.Signature s = java.security.Signature.getInstance("NONEwithRSASSA-PSS", TElPublicKeyMaterial.BC);
            s.setParameter(pssSpec());
            s.initSign(FKeyMaterial.javaPrivateKey());
            s.update(Hash);
            return s.sign();
        }
        return jcaSign("NONEwithRSA", encoded(Hash));
    }

    /** With the prefix on, the recovered DigestInfo's hash is compared, so the hash need not be
        known beforehand. */
    @Override
    protected boolean verifyHash(byte[] Hash, byte[] Signature) throws Exception {
        if (FUsePSS) {
            java.security.Signature s = java.security.Signature.getInstance("NONEwithRSASSA-PSS", TElPublicKeyMaterial.BC);
            s.setParameter(pssSpec());
            s.initVerify(FKeyMaterial.javaPublicKey());
            s.update(Hash);
            return s.verify(Signature);
        }
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/NONE/PKCS1Padding", TElPublicKeyMaterial.BC);
        c.init(javax.crypto.Cipher.DECRYPT_MODE, FKeyMaterial.javaPublicKey());
        byte[] data = c.doFinal(Signature);
        if (!FUseAlgorithmPrefix) {
            return java.util.Arrays.equals(data, Hash);
        }
        DigestInfo info = DigestInfo.getInstance(data);
        int alg = SBConstants.algorithmByOID(SBConstants.oidBytes(info.getAlgorithmId().getAlgorithm().getId()));
        return java.util.Arrays.equals(info.getDigest(), Hash)
                && (FHashAlgorithm == SBConstants.UNKNOWN || FHashAlgorithm == alg);
    }
}
