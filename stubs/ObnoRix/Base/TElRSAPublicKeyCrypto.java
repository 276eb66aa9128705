/* Stand-in for the base library's RSA signer and encryptor (ObnoRix.Base, absent here): PKCS#1
   v1.5 over the hash, with the DigestInfo prefix while UseAlgorithmPrefix is set (the default), or
   RSASSA-PSS for id 11, PSS parameters or the PSS crypto type; encryption is PKCS#1 v1.5 or OAEP
   with the key's OAEP hash. BouncyCastle's NONEwithRSA / NONEwithRSASSA-PSS and RSA ciphers do the
   RSA work. */
package ObnoRix.Base;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.bouncycastle.asn1.x509.DigestInfo;

public class TElRSAPublicKeyCrypto extends TElPublicKeyCrypto {
    protected boolean FUseAlgorithmPrefix = true;
    protected TSBRSAPublicKeyCryptoType FCryptoType = TSBRSAPublicKeyCryptoType.rsapktPKCS1;
    protected boolean FUsePSS;
    protected int FSaltSize = 20;
    protected int FMGFHashAlgorithm = SBConstants.UNKNOWN;
    protected int FTrailerField = 1;

    public TElRSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
        super(Algorithm, CryptoProvider);
        FUsePSS = Algorithm == 11;
        if (Algorithm == 12) {
            FCryptoType = TSBRSAPublicKeyCryptoType.rsapktOAEP;
        }
        if (FUsePSS) {
            FHashAlgorithm = 28929;
        }
    }

    public TElRSAPublicKeyCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider) {
        this(0, CryptoProvider);
    }

    public void setCryptoType(TSBRSAPublicKeyCryptoType Value) {
        FCryptoType = Value;
        FUsePSS = Value == TSBRSAPublicKeyCryptoType.rsapktPSS;
    }

    public int getSaltSize() {
        return FSaltSize;
    }

    public void setSaltSize(int Value) {
        FSaltSize = Value;
    }

    /** The MGF1 algorithm (SBConstants.mgf1AlgorithmByHash): 513 for SHA-1. */
    public int getMGFAlgorithm() {
        return SBConstants.mgf1AlgorithmByHash(FMGFHashAlgorithm == SBConstants.UNKNOWN ? FHashAlgorithm : FMGFHashAlgorithm);
    }

    public void setMGFAlgorithm(int Value) {
        FMGFHashAlgorithm = SBConstants.hashAlgorithmByMGF1(Value);
    }

    public int getTrailerField() {
        return FTrailerField;
    }

    public void setTrailerField(int Value) {
        FTrailerField = Value;
    }

    /** Encrypts (PKCS#1 v1.5 or OAEP) with the public key; with OutSize smaller than the modulus
        only the size needed is returned. */
    public int encrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize) {
        return cipher(javax.crypto.Cipher.ENCRYPT_MODE, InBuffer, InIndex, InSize, OutBuffer, OutIndex, OutSize);
    }

    /** Decrypts with the private key; with OutSize smaller than the modulus only an upper bound
        is returned, otherwise the length of the plain text. */
    public int decrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize) {
        return cipher(javax.crypto.Cipher.DECRYPT_MODE, InBuffer, InIndex, InSize, OutBuffer, OutIndex, OutSize);
    }

    /** Decrypts a content-encryption key; the IV comes from the content algorithm's parameters
        when they are an OCTET STRING. */
    @Override
    public TElKeyMaterial decryptKey(byte[] InBuffer, int InIndex, int InSize, byte[] AlgOID, byte[] AlgParams) {
        byte[] key = new byte[maxSignatureSize()];
        key = java.util.Arrays.copyOf(key, decrypt(InBuffer, InIndex, InSize, key, 0, key.length));
        TElSymmetricKeyMaterial m = new TElSymmetricKeyMaterial((TElCustomCryptoProviderManager) null);
        m.setKey(key);
        int[] tag = new int[1];
        byte[] iv = SBASN1Tree.asn1ReadSimpleValue(AlgParams, tag);
        if (tag[0] == 4) {
            m.setIV(iv);
        }
        return m;
    }

    private int cipher(int Mode, byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize) {
        checkKey(Mode == javax.crypto.Cipher.DECRYPT_MODE);
        int max = maxSignatureSize();
        if (OutSize < max) {
            return max;
        }
        try {
            javax.crypto.Cipher c;
            if (FCryptoType == TSBRSAPublicKeyCryptoType.rsapktOAEP) {
                TElRSAKeyMaterial k = (TElRSAKeyMaterial) FKeyMaterial;
                int hash = k.FOAEPHashAlgorithm == SBConstants.UNKNOWN ? 28929 : k.FOAEPHashAlgorithm;
                c = javax.crypto.Cipher.getInstance("RSA/NONE/OAEPPadding", TElPublicKeyMaterial.BC);
                c.init(Mode, Mode == javax.crypto.Cipher.ENCRYPT_MODE ? FKeyMaterial.javaPublicKey() : FKeyMaterial.javaPrivateKey(),
                    new javax.crypto.spec.OAEPParameterSpec(SBConstants.jcaName(hash), "MGF1",
                        new MGF1ParameterSpec(SBConstants.jcaName(k.FMGFHashAlgorithm)), javax.crypto.spec.PSource.PSpecified.DEFAULT));
            } else {
                c = javax.crypto.Cipher.getInstance("RSA/NONE/PKCS1Padding", TElPublicKeyMaterial.BC);
                c.init(Mode, Mode == javax.crypto.Cipher.ENCRYPT_MODE ? FKeyMaterial.javaPublicKey() : FKeyMaterial.javaPrivateKey());
            }
            byte[] out = c.doFinal(InBuffer, InIndex, InSize);
            System.arraycopy(out, 0, OutBuffer, OutIndex, out.length);
            return out.length;
        } catch (java.security.GeneralSecurityException e) {
            throw new EObnoRixError("RSA " + (Mode == javax.crypto.Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed", e);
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
