/* Stand-in for the base library's elliptic-curve key (ObnoRix.Base, absent here): a BouncyCastle
   curve (named by OID, or explicit from the identifier), the point Q and the secret D, made into
   java.security EC keys. The public blob is the uncompressed point of a SubjectPublicKeyInfo; the
   secret blob is SEC1's ECPrivateKey (PKCS#8 is read too). Curve ids: 25101 is P-256 (as
   SBU2FCommon sets it), any other curve reports 25088, the id the code gives a curve that is
   copied whole rather than named by id. */
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

public class TElECKeyMaterial extends TElPublicKeyMaterial {
    static final int CURVE_CUSTOM = 25088;
    static final int FIELD_FP = 24577;
    static final int FIELD_F2M = 24578;

    /** Named curve OID content bytes (empty for explicit parameters). */
    protected byte[] FCurveOID = new byte[0];
    protected ECParameterSpec FSpec;
    protected ECPoint FQ;
    protected BigInteger FD;

    public TElECKeyMaterial() {
    }

    public TElECKeyMaterial(TElCustomCryptoProvider Prov) {
        FCryptoProvider = Prov;
    }

    /** The named curve with this OID (content bytes); raises for a curve BouncyCastle does not name. */
    static ECParameterSpec namedCurve(byte[] Oid) {
        String oid = SBConstants.oidString(Oid);
        ECParameterSpec spec = oid == null ? null : ECNamedCurveTable.getParameterSpec(oid);
        if (spec == null) {
            throw new EObnoRixError("Unsupported curve");
        }
        return spec;
    }

    public void setCurveOID(byte[] Value) {
        FSpec = namedCurve(Value);
        FCurveOID = Value.clone();
        FQ = null;
        FD = null;
    }

    /** Sets a curve by its id; 25088 (custom) keeps the parameters the key has. */
    public void setCurve(int Value) {
        if (Value == CURVE_CUSTOM) {
            return;
        }
        byte[] oid = SBConstants.algorithmOID(Value);
        if (oid.length == 0) {
            throw new EObnoRixError("Unsupported curve " + Value);
        }
        setCurveOID(oid);
    }

    public int getCurve() {
        int id = SBConstants.algorithmByOID(FCurveOID);
        return id == 25101 ? id : CURVE_CUSTOM;
    }

    public void assign(TElECKeyMaterial Source) {
        FKeyID = Source.FKeyID.clone();
        copyFrom(Source);
    }

    private ECParameterSpec spec() {
        if (FSpec == null) {
            throw new EObnoRixError("No curve set");
        }
        return FSpec;
    }

    private int fieldLength() {
        return (spec().getCurve().getFieldSize() + 7) / 8;
    }

    public int getFieldType() {
        return spec().getCurve() instanceof ECCurve.AbstractF2m ? FIELD_F2M : FIELD_FP;
    }

    /** The field the arithmetic runs in; every curve here uses the generic arithmetic of its field
        type, so this is the field type. */
    public int getField() {
        return getFieldType();
    }

    /** The prime of a prime field, or the reduction polynomial of a binary field. */
    public byte[] getP() {
        ECCurve c = spec().getCurve();
        if (c instanceof ECCurve.AbstractF2m) {
            int[] exps = ((org.bouncycastle.math.field.PolynomialExtensionField) c.getField()).getMinimalPolynomial().getExponentsPresent();
            BigInteger p = BigInteger.ZERO;
            for (int e : exps) {
                p = p.setBit(e);
            }
            return unsigned(p);
        }
        return unsigned(c.getField().getCharacteristic());
    }

    public byte[] getA() {
        return unsigned(spec().getCurve().getA().toBigInteger(), fieldLength());
    }

    public byte[] getB() {
        return unsigned(spec().getCurve().getB().toBigInteger(), fieldLength());
    }

    public int getH() {
        return spec().getH().intValue();
    }

    public byte[] getQX() {
        return FQ == null ? new byte[0] : unsigned(FQ.normalize().getAffineXCoord().toBigInteger(), fieldLength());
    }

    public byte[] getQY() {
        return FQ == null ? new byte[0] : unsigned(FQ.normalize().getAffineYCoord().toBigInteger(), fieldLength());
    }

    public byte[] getD() {
        return FD == null ? new byte[0] : unsigned(FD, (spec().getN().bitLength() + 7) / 8);
    }

    /** The hash whose size matches the curve order (ecdsa-with-Recommended). */
    public int getRecommendedHashAlgorithm() {
        int bits = spec().getN().bitLength();
        return bits <= 160 ? 28929 : bits <= 224 ? 28935 : bits <= 256 ? 28932 : bits <= 384 ? 28933 : 28934;
    }

    @Override
    public int getBits() {
        return FSpec == null ? 0 : FSpec.getN().bitLength();
    }

    @Override
    public boolean getSecretKey() {
        return FD != null;
    }

    public void generate() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
            g.initialize(spec());
            KeyPair kp = g.generateKeyPair();
            FQ = ((org.bouncycastle.jce.interfaces.ECPublicKey) kp.getPublic()).getQ();
            FD = ((org.bouncycastle.jce.interfaces.ECPrivateKey) kp.getPrivate()).getD();
        } catch (java.security.GeneralSecurityException e) {
            throw error("EC key generation failed", e);
        }
    }

    /** The size comes from the curve; Bits is not used. */
    @Override
    public void generate(int Bits) {
        generate();
    }

    @Override
    public void loadParameters(TElAlgorithmIdentifier Algorithm) {
        if (!(Algorithm instanceof TElECAlgorithmIdentifier)) {
            return;
        }
        TElECAlgorithmIdentifier a = (TElECAlgorithmIdentifier) Algorithm;
        if (a.FCurve.length > 0) {
            setCurveOID(a.FCurve);
        } else if (a.getExplicitParameters().length > 0) {
            X9ECParameters x = X9ECParameters.getInstance(a.getExplicitParameters());
            FCurveOID = new byte[0];
            FSpec = new ECParameterSpec(x.getCurve(), x.getG(), x.getN(), x.getH(), x.getSeed());
        }
    }

    @Override
    public void saveParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm instanceof TElECAlgorithmIdentifier) {
            if (FCurveOID.length > 0) {
                ((TElECAlgorithmIdentifier) Algorithm).setCurve(FCurveOID);
            } else if (FSpec != null) {
                try {
                    ((TElECAlgorithmIdentifier) Algorithm).setCurve(null);
                    Algorithm.FRawParameters = explicitParameters().toASN1Primitive().getEncoded("DER");
                } catch (java.io.IOException e) {
                    throw error("Cannot encode EC parameters", e);
                }
            }
        }
    }

    private X9ECParameters explicitParameters() {
        return new X9ECParameters(FSpec.getCurve(), new org.bouncycastle.asn1.x9.X9ECPoint(FSpec.getG(), false), FSpec.getN(), FSpec.getH(), FSpec.getSeed());
    }

    private ASN1Encodable curveParameters() {
        return FCurveOID.length > 0 ? new ASN1ObjectIdentifier(SBConstants.oidString(FCurveOID)) : explicitParameters();
    }

    @Override
    PublicKey javaPublicKey() {
        try {
            return FQ == null ? null : KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(FQ, spec()));
        } catch (java.security.GeneralSecurityException e) {
            throw error("Invalid EC key", e);
        }
    }

    @Override
    PrivateKey javaPrivateKey() {
        try {
            return FD == null ? null : KeyFactory.getInstance("EC", BC).generatePrivate(new ECPrivateKeySpec(FD, spec()));
        } catch (java.security.GeneralSecurityException e) {
            throw error("Invalid EC key", e);
        }
    }

    @Override
    byte[] publicBlob() {
        if (FQ == null) {
            throw new EObnoRixError("No public key");
        }
        return FQ.getEncoded(false);
    }

    @Override
    void readPublicBlob(byte[] Blob) {
        try {
            FQ = spec().getCurve().decodePoint(Blob);
            FD = null;
        } catch (RuntimeException e) {
            throw error("Invalid EC public key", e);
        }
    }

    @Override
    byte[] secretBlob() {
        try {
            return new org.bouncycastle.asn1.sec.ECPrivateKey(spec().getN().bitLength(), FD,
                    FQ == null ? null : new DERBitString(FQ.getEncoded(false)), curveParameters()).getEncoded("DER");
        } catch (java.io.IOException e) {
            throw error("Cannot encode EC private key", e);
        }
    }

    /** Reads SEC1's ECPrivateKey, or PKCS#8 holding one; the curve comes from the blob when it
        names one, else the key's own curve is used. */
    @Override
    void readSecretBlob(byte[] Blob) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(Blob);
            ASN1Encodable params = null;
            if (seq.size() >= 3 && seq.getObjectAt(1) instanceof ASN1Sequence) {
                PrivateKeyInfo info = PrivateKeyInfo.getInstance(seq);
                params = info.getPrivateKeyAlgorithm().getParameters();
                seq = ASN1Sequence.getInstance(info.parsePrivateKey());
            }
            org.bouncycastle.asn1.sec.ECPrivateKey k = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(seq);
            if (k.getParametersObject() != null) {
                params = k.getParametersObject();
            }
            ASN1Primitive p = params == null ? null : params.toASN1Primitive();
            if (p instanceof ASN1ObjectIdentifier) {
                setCurveOID(SBConstants.oidBytes(((ASN1ObjectIdentifier) p).getId()));
            } else if (p instanceof ASN1Sequence) {
                X9ECParameters x = X9ECParameters.getInstance(p);
                FCurveOID = new byte[0];
                FSpec = new ECParameterSpec(x.getCurve(), x.getG(), x.getN(), x.getH(), x.getSeed());
            }
            FD = k.getKey();
            FQ = k.getPublicKey() != null ? spec().getCurve().decodePoint(k.getPublicKey().getOctets())
                    : spec().getG().multiply(FD).normalize();
        } catch (EObnoRixError e) {
            throw e;
        } catch (Exception e) {
            throw error("Invalid EC private key", e);
        }
    }

    @Override
    void copyFrom(TElPublicKeyMaterial Source) {
        TElECKeyMaterial s = (TElECKeyMaterial) Source;
        FCurveOID = s.FCurveOID.clone();
        FSpec = s.FSpec;
        FQ = s.FQ;
        FD = s.FD;
    }

    /** Sets the public point from its affine coordinates (big-endian) on the key's curve. */
    public void importPublicKey(byte[] QX, int QXIndex, int QXSize, byte[] QY, int QYIndex, int QYSize) {
        try {
            FQ = spec().getCurve().validatePoint(new BigInteger(1, java.util.Arrays.copyOfRange(QX, QXIndex, QXIndex + QXSize)),
                    new BigInteger(1, java.util.Arrays.copyOfRange(QY, QYIndex, QYIndex + QYSize)));
            FD = null;
        } catch (RuntimeException e) {
            throw error("Invalid EC public key", e);
        }
    }

    /** The named curve's OID content bytes (empty for explicit parameters). */
    public byte[] getCurveOID() {
        return FCurveOID.clone();
    }
}
