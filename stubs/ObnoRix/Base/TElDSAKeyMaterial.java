/* Stand-in for the base library's DSA key (ObnoRix.Base, absent here): P, Q, G, Y and X, made into
   java.security DSA keys by BouncyCastle. The public blob is the INTEGER Y of a
   SubjectPublicKeyInfo; the secret blob is OpenSSL's SEQUENCE {0, P, Q, G, Y, X} (PKCS#8 is read
   too). */
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.DSAParameter;

public class TElDSAKeyMaterial extends TElPublicKeyMaterial {
    protected BigInteger FP;
    protected BigInteger FQ;
    protected BigInteger FG;
    protected BigInteger FY;
    protected BigInteger FX;

    public TElDSAKeyMaterial() {
    }

    public TElDSAKeyMaterial(TElCustomCryptoProvider Prov) {
        FCryptoProvider = Prov;
    }

    public byte[] getP() {
        return unsigned(FP);
    }

    /** The hash that fits the subgroup size: SHA-1 for a 160-bit Q, SHA-224 and SHA-256 for the
        larger ones (FIPS 186-3). */
    public int getHashAlgorithm() {
        int bits = new BigInteger(1, getQ()).bitLength();
        return bits <= 160 ? 28929 : bits <= 224 ? 28935 : 28932;
    }

    public byte[] getQ() {
        return unsigned(FQ);
    }

    public byte[] getG() {
        return unsigned(FG);
    }

    public byte[] getY() {
        return unsigned(FY);
    }

    /** Takes P, Q, G and Y (unsigned big-endian); the key then has no private part. */
    public void importPublicKey(byte[] P, int PIndex, int PSize, byte[] Q, int QIndex, int QSize,
            byte[] G, int GIndex, int GSize, byte[] Y, int YIndex, int YSize) {
        FP = new BigInteger(1, SBUtils.cloneArray(P, PIndex, PSize));
        FQ = new BigInteger(1, SBUtils.cloneArray(Q, QIndex, QSize));
        FG = new BigInteger(1, SBUtils.cloneArray(G, GIndex, GSize));
        FY = new BigInteger(1, SBUtils.cloneArray(Y, YIndex, YSize));
        FX = null;
    }

    /** Copies P, Q, G and Y out, each with the size query of its own Size. */
    public void exportPublicKey(byte[][] P, int PIndex, int[] PSize, byte[][] Q, int QIndex, int[] QSize,
            byte[][] G, int GIndex, int[] GSize, byte[][] Y, int YIndex, int[] YSize) {
        TElCustomCryptoKey.output(getP(), P, PIndex, PSize);
        TElCustomCryptoKey.output(getQ(), Q, QIndex, QSize);
        TElCustomCryptoKey.output(getG(), G, GIndex, GSize);
        TElCustomCryptoKey.output(getY(), Y, YIndex, YSize);
    }

    @Override
    public int getBits() {
        return FP == null ? 0 : FP.bitLength();
    }

    @Override
    public boolean getSecretKey() {
        return FX != null;
    }

    /** Generates domain parameters of Bits (Q of 160 bits up to 1024, else 256) and a key pair. */
    @Override
    public void generate(int Bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", BC);
            g.initialize(Bits);
            KeyPair kp = g.generateKeyPair();
            DSAParams p = ((DSAPublicKey) kp.getPublic()).getParams();
            FP = p.getP();
            FQ = p.getQ();
            FG = p.getG();
            FY = ((DSAPublicKey) kp.getPublic()).getY();
            FX = ((DSAPrivateKey) kp.getPrivate()).getX();
        } catch (java.security.GeneralSecurityException e) {
            throw error("DSA key generation failed", e);
        }
    }

    @Override
    public void loadParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm instanceof TElDSAAlgorithmIdentifier && ((TElDSAAlgorithmIdentifier) Algorithm).FP != null) {
            TElDSAAlgorithmIdentifier a = (TElDSAAlgorithmIdentifier) Algorithm;
            FP = a.FP;
            FQ = a.FQ;
            FG = a.FG;
        }
    }

    @Override
    public void saveParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm instanceof TElDSAAlgorithmIdentifier) {
            ((TElDSAAlgorithmIdentifier) Algorithm).setParameters(FP, FQ, FG);
        }
    }

    @Override
    PublicKey javaPublicKey() {
        try {
            return FY == null || FP == null ? null : KeyFactory.getInstance("DSA", BC).generatePublic(new DSAPublicKeySpec(FY, FP, FQ, FG));
        } catch (java.security.GeneralSecurityException e) {
            throw error("Invalid DSA key", e);
        }
    }

    @Override
    PrivateKey javaPrivateKey() {
        try {
            return FX == null ? null : KeyFactory.getInstance("DSA", BC).generatePrivate(new DSAPrivateKeySpec(FX, FP, FQ, FG));
        } catch (java.security.GeneralSecurityException e) {
            throw error("Invalid DSA key", e);
        }
    }

    @Override
    byte[] publicBlob() {
        return integerBlob(FY);
    }

    @Override
    void readPublicBlob(byte[] Blob) {
        FY = readIntegerBlob(Blob);
        FX = null;
    }

    @Override
    byte[] secretBlob() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (BigInteger i : new BigInteger[]{BigInteger.ZERO, FP, FQ, FG, FY, FX}) {
            v.add(new ASN1Integer(i));
        }
        try {
            return new DERSequence(v).getEncoded("DER");
        } catch (java.io.IOException e) {
            throw error("Cannot encode DSA private key", e);
        }
    }

    @Override
    void readSecretBlob(byte[] Blob) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(Blob);
            if (seq.size() >= 3 && seq.getObjectAt(1) instanceof ASN1Sequence) {
                PrivateKeyInfo info = PrivateKeyInfo.getInstance(seq);
                DSAParameter p = DSAParameter.getInstance(info.getPrivateKeyAlgorithm().getParameters());
                FP = p.getP();
                FQ = p.getQ();
                FG = p.getG();
                FX = ASN1Integer.getInstance(info.parsePrivateKey()).getPositiveValue();
                FY = FG.modPow(FX, FP);
                return;
            }
            FP = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue();
            FQ = ASN1Integer.getInstance(seq.getObjectAt(2)).getPositiveValue();
            FG = ASN1Integer.getInstance(seq.getObjectAt(3)).getPositiveValue();
            FY = ASN1Integer.getInstance(seq.getObjectAt(4)).getPositiveValue();
            FX = ASN1Integer.getInstance(seq.getObjectAt(5)).getPositiveValue();
        } catch (Exception e) {
            throw error("Invalid DSA private key", e);
        }
    }

    @Override
    void copyFrom(TElPublicKeyMaterial Source) {
        TElDSAKeyMaterial s = (TElDSAKeyMaterial) Source;
        FP = s.FP;
        FQ = s.FQ;
        FG = s.FG;
        FY = s.FY;
        FX = s.FX;
    }
}
