/* Stand-in for the base library's RSA key (ObnoRix.Base, absent here): java.security RSA keys from
   BouncyCastle. The public blob is the PKCS#1 RSAPublicKey with RawPublicKey set, otherwise the
   whole SubjectPublicKeyInfo; the secret blob is the PKCS#1 RSAPrivateKey (PKCS#8 is read too). */
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class TElRSAKeyMaterial extends TElPublicKeyMaterial {
    protected RSAPublicKey FPublicKey;
    protected RSAPrivateCrtKey FPrivateKey;
    protected boolean FRawPublicKey;
    /** Parameters taken from an RSASSA-PSS identifier, null for a plain RSA key. */
    protected TElRSAPSSAlgorithmIdentifier FPSSParams;
    /** OAEP hash and MGF1 hash of the key (32767: not set, SHA-1). */
    protected int FOAEPHashAlgorithm = SBConstants.UNKNOWN;
    protected int FMGFHashAlgorithm = 28929;

    public TElRSAKeyMaterial() {
    }

    public TElRSAKeyMaterial(TElCustomCryptoProvider Prov) {
        FCryptoProvider = Prov;
    }

    public TElRSAKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
    }

    /** PSS when the key carries PSS parameters, OAEP when it was given an OAEP hash. */
    public TSBRSAKeyFormat getKeyFormat() {
        return FPSSParams != null ? TSBRSAKeyFormat.rsaPSS : FOAEPHashAlgorithm != SBConstants.UNKNOWN ? TSBRSAKeyFormat.rsaOAEP : TSBRSAKeyFormat.rsaPKCS1;
    }

    public int getSaltSize() {
        return FPSSParams == null ? 20 : FPSSParams.FSaltSize;
    }

    public int getTrailerField() {
        return FPSSParams == null ? 1 : FPSSParams.FTrailerField;
    }

    /** The MGF1 algorithm (see SBConstants.mgf1AlgorithmByHash) of the PSS or OAEP parameters. */
    public int getMGFAlgorithm() {
        return SBConstants.mgf1AlgorithmByHash(FPSSParams != null ? FPSSParams.FMGFHashAlgorithm : FMGFHashAlgorithm);
    }

    public void setMGFAlgorithm(int Value) {
        FMGFHashAlgorithm = SBConstants.hashAlgorithmByMGF1(Value);
    }

    /** The OAEP hash of the key. */
    public void setHashAlgorithm(int Value) {
        FOAEPHashAlgorithm = Value;
    }

    /** DER RSASSA-PSS-params for the hash, salt size, MGF1 algorithm and trailer. */
    public static byte[] writePSSParams(Class<? extends TElRSAKeyMaterial> Cls, int HashAlgorithm, int SaltSize, int MGFAlgorithm, int TrailerField) {
        TElRSAPSSAlgorithmIdentifier p = new TElRSAPSSAlgorithmIdentifier();
        p.FHashAlgorithm = HashAlgorithm;
        p.FMGFHashAlgorithm = SBConstants.hashAlgorithmByMGF1(MGFAlgorithm);
        p.FSaltSize = SaltSize;
        p.FTrailerField = TrailerField;
        return p.writeParameters();
    }

    /** The hash of the key's PSS parameters, or else its OAEP hash. */
    public int getHashAlgorithm() {
        return FPSSParams != null ? FPSSParams.FHashAlgorithm : FOAEPHashAlgorithm;
    }

    /** The OAEP label as text; no key here is given one, so it is empty. */
    public String getStrLabel() {
        return "";
    }

    /** Salt size and trailer field of the key's PSS parameters (which the key then has). */
    public void setSaltSize(int Value) {
        pssParams().FSaltSize = Value;
    }

    public void setTrailerField(int Value) {
        pssParams().FTrailerField = Value;
    }

    private TElRSAPSSAlgorithmIdentifier pssParams() {
        if (FPSSParams == null) {
            FPSSParams = new TElRSAPSSAlgorithmIdentifier();
        }
        return FPSSParams;
    }

    /** Reads DER RSASSA-PSS-params: hash, salt size, MGF (513, MGF1) and its hash, trailer; false
        when they are malformed. */
    public static boolean readPSSParams(Class<? extends TElRSAKeyMaterial> Cls, byte[] Buffer, int Index, int Size, TSBInteger HashAlgorithm,
            TSBInteger SaltSize, TSBInteger MGF, TSBInteger MGFHashAlgorithm, TSBInteger TrailerField) {
        TElRSAPSSAlgorithmIdentifier p = new TElRSAPSSAlgorithmIdentifier();
        try {
            p.readParameters(org.bouncycastle.asn1.ASN1Primitive.fromByteArray(SBUtils.cloneArray(Buffer, Index, Size)));
        } catch (java.io.IOException | RuntimeException e) {
            return false;
        }
        HashAlgorithm.value = p.FHashAlgorithm;
        SaltSize.value = p.FSaltSize;
        MGF.value = 513;
        MGFHashAlgorithm.value = p.FMGFHashAlgorithm;
        TrailerField.value = p.FTrailerField;
        return true;
    }

    /** DER RSAES-OAEP-params for the hash, MGF1 algorithm and label. */
    public static byte[] writeOAEPParams(Class<? extends TElRSAKeyMaterial> Cls, int HashAlgorithm, int MGFAlgorithm, String StrLabel) {
        TElRSAOAEPAlgorithmIdentifier p = new TElRSAOAEPAlgorithmIdentifier();
        p.FHashAlgorithm = HashAlgorithm;
        p.FMGFHashAlgorithm = SBConstants.hashAlgorithmByMGF1(MGFAlgorithm);
        p.FLabel = SBUtils.bytesOfString(StrLabel);
        return p.writeParameters();
    }

    public void setRawPublicKey(boolean Value) {
        FRawPublicKey = Value;
    }

    public byte[] getPublicModulus() {
        return FPublicKey == null ? new byte[0] : unsigned(FPublicKey.getModulus());
    }

    public byte[] getPublicExponent() {
        return FPublicKey == null ? new byte[0] : unsigned(FPublicKey.getPublicExponent());
    }

    @Override
    public int getBits() {
        return FPublicKey == null ? 0 : FPublicKey.getModulus().bitLength();
    }

    @Override
    public boolean getSecretKey() {
        return FPrivateKey != null;
    }

    @Override
    public void generate(int Bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
            g.initialize(new RSAKeyGenParameterSpec(Bits, RSAKeyGenParameterSpec.F4));
            KeyPair kp = g.generateKeyPair();
            FPublicKey = (RSAPublicKey) kp.getPublic();
            FPrivateKey = (RSAPrivateCrtKey) kp.getPrivate();
        } catch (java.security.GeneralSecurityException e) {
            throw error("RSA key generation failed", e);
        }
    }

    @Override
    public void loadParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm instanceof TElRSAPSSAlgorithmIdentifier) {
            FPSSParams = (TElRSAPSSAlgorithmIdentifier) Algorithm.clone();
        }
    }

    @Override
    public void saveParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm instanceof TElRSAPSSAlgorithmIdentifier && FPSSParams != null) {
            Algorithm.assign(FPSSParams);
        }
    }

    /** The PSS parameters the key was given, or null. */
    TElRSAPSSAlgorithmIdentifier getPSSParams() {
        return FPSSParams;
    }

    @Override
    PublicKey javaPublicKey() {
        return FPublicKey;
    }

    @Override
    PrivateKey javaPrivateKey() {
        return FPrivateKey;
    }

    @Override
    byte[] publicBlob() {
        if (FPublicKey == null) {
            throw new EObnoRixError("No public key");
        }
        try {
            if (FRawPublicKey) {
                return new org.bouncycastle.asn1.pkcs.RSAPublicKey(FPublicKey.getModulus(), FPublicKey.getPublicExponent()).getEncoded("DER");
            }
            return FPublicKey.getEncoded();
        } catch (java.io.IOException e) {
            throw error("Cannot encode RSA public key", e);
        }
    }

    /** Reads an RSAPublicKey or a SubjectPublicKeyInfo. */
    @Override
    void readPublicBlob(byte[] Blob) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(Blob);
            org.bouncycastle.asn1.pkcs.RSAPublicKey k;
            if (seq.getObjectAt(0) instanceof ASN1Sequence) {
                k = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(SubjectPublicKeyInfo.getInstance(seq).parsePublicKey());
            } else {
                k = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(seq);
            }
            FPublicKey = (RSAPublicKey) KeyFactory.getInstance("RSA", BC).generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
            FPrivateKey = null;
        } catch (Exception e) {
            throw error("Invalid RSA public key", e);
        }
    }

    @Override
    byte[] secretBlob() {
        RSAPrivateCrtKey k = FPrivateKey;
        try {
            return new org.bouncycastle.asn1.pkcs.RSAPrivateKey(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
                    k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()).getEncoded("DER");
        } catch (java.io.IOException e) {
            throw error("Cannot encode RSA private key", e);
        }
    }

    /** Reads a PKCS#1 RSAPrivateKey or a PKCS#8 PrivateKeyInfo holding one. */
    @Override
    void readSecretBlob(byte[] Blob) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(Blob);
            if (seq.size() >= 3 && seq.getObjectAt(1) instanceof ASN1Sequence) {
                seq = ASN1Sequence.getInstance(PrivateKeyInfo.getInstance(seq).parsePrivateKey());
            }
            org.bouncycastle.asn1.pkcs.RSAPrivateKey k = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(seq);
            KeyFactory f = KeyFactory.getInstance("RSA", BC);
            FPrivateKey = (RSAPrivateCrtKey) f.generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
                    k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient()));
            FPublicKey = (RSAPublicKey) f.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
        } catch (Exception e) {
            throw error("Invalid RSA private key", e);
        }
    }

    @Override
    void copyFrom(TElPublicKeyMaterial Source) {
        TElRSAKeyMaterial s = (TElRSAKeyMaterial) Source;
        FPublicKey = s.FPublicKey;
        FPrivateKey = s.FPrivateKey;
        FRawPublicKey = s.FRawPublicKey;
        FPSSParams = s.FPSSParams == null ? null : (TElRSAPSSAlgorithmIdentifier) s.FPSSParams.clone();
        FOAEPHashAlgorithm = s.FOAEPHashAlgorithm;
        FMGFHashAlgorithm = s.FMGFHashAlgorithm;
    }
}
