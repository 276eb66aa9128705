/* Stand-in for the base library's GOST R 34.10-2001 key (ObnoRix.Base, absent here): a CryptoPro
   curve (OID content bytes), the point Q and the secret D, worked with BouncyCastle's EC-GOST
   classes. The public blob is X then Y, each 32 octets little-endian (the certificate code wraps it
   in an OCTET STRING; a wrapped blob is read too); the secret blob is PKCS#8 with D little-endian
   in an OCTET STRING. */
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;

public class TElGOST2001KeyMaterial extends TElPublicKeyMaterial {
    protected byte[] FParamSet = TByteArrayConst.assign(SBConstants.SB_OID_EC_GOST_CP_A);
    protected byte[] FDigestParamSet = new byte[0];
    protected byte[] FEncryptionParamSet = new byte[0];
    protected ECPoint FQ;
    protected BigInteger FD;

    public TElGOST2001KeyMaterial() {
    }

    public TElGOST2001KeyMaterial(TElCustomCryptoProvider Prov) {
        FCryptoProvider = Prov;
    }

    public byte[] getParamSet() {
        return FParamSet.clone();
    }

    public void setParamSet(byte[] Value) {
        FParamSet = Value.clone();
    }

    public byte[] getDigestParamSet() {
        return FDigestParamSet.clone();
    }

    public void setDigestParamSet(byte[] Value) {
        FDigestParamSet = Value.clone();
    }

    public byte[] getEncryptionParamSet() {
        return FEncryptionParamSet.clone();
    }

    public void setEncryptionParamSet(byte[] Value) {
        FEncryptionParamSet = Value.clone();
    }

    /** A key on the curve of the parameter set. */
    public void generate() {
        generate(0);
    }

    ECDomainParameters domain() {
        org.bouncycastle.asn1.x9.X9ECParameters x = ECGOST3410NamedCurves.getByOIDX9(new ASN1ObjectIdentifier(SBConstants.oidString(FParamSet)));
        if (x == null) {
            throw new EObnoRixError("Unsupported GOST curve");
        }
        return new ECDomainParameters(x);
    }

    ECPoint getQValue() {
        return FQ;
    }

    BigInteger getDValue() {
        return FD;
    }

    private int length() {
        return (domain().getCurve().getFieldSize() + 7) / 8;
    }

    @Override
    public int getBits() {
        return domain().getN().bitLength();
    }

    @Override
    public boolean getSecretKey() {
        return FD != null;
    }

    @Override
    public void generate(int Bits) {
        org.bouncycastle.crypto.generators.ECKeyPairGenerator g = new org.bouncycastle.crypto.generators.ECKeyPairGenerator();
        g.init(new org.bouncycastle.crypto.params.ECKeyGenerationParameters(domain(), new java.security.SecureRandom()));
        org.bouncycastle.crypto.AsymmetricCipherKeyPair kp = g.generateKeyPair();
        FQ = ((org.bouncycastle.crypto.params.ECPublicKeyParameters) kp.getPublic()).getQ();
        FD = ((org.bouncycastle.crypto.params.ECPrivateKeyParameters) kp.getPrivate()).getD();
    }

    @Override
    public void loadParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm instanceof TElGOST3410AlgorithmIdentifier && ((TElGOST3410AlgorithmIdentifier) Algorithm).FPublicKeyParamSet.length > 0) {
            FParamSet = ((TElGOST3410AlgorithmIdentifier) Algorithm).getPublicKeyParamSet();
            FDigestParamSet = ((TElGOST3410AlgorithmIdentifier) Algorithm).getDigestParamSet();
            FEncryptionParamSet = ((TElGOST3410AlgorithmIdentifier) Algorithm).getEncryptionParamSet();
        }
    }

    @Override
    public void saveParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm instanceof TElGOST3410AlgorithmIdentifier) {
            ((TElGOST3410AlgorithmIdentifier) Algorithm).setPublicKeyParamSet(FParamSet);
        }
    }

    @Override
    PublicKey javaPublicKey() {
        return null;
    }

    @Override
    PrivateKey javaPrivateKey() {
        return null;
    }

    @Override
    byte[] publicBlob() {
        ECPoint q = FQ.normalize();
        int n = length();
        byte[] r = new byte[2 * n];
        System.arraycopy(TElGOST94KeyMaterial.littleEndian(q.getAffineXCoord().toBigInteger(), n), 0, r, 0, n);
        System.arraycopy(TElGOST94KeyMaterial.littleEndian(q.getAffineYCoord().toBigInteger(), n), 0, r, n, n);
        return r;
    }

    @Override
    void readPublicBlob(byte[] Blob) {
        int n = length();
        byte[] b = TElGOST94KeyMaterial.unwrap(Blob, 2 * n);
        FQ = domain().getCurve().createPoint(TElGOST94KeyMaterial.fromLittleEndian(b, 0, n), TElGOST94KeyMaterial.fromLittleEndian(b, n, n));
        FD = null;
    }

    @Override
    byte[] secretBlob() {
        return TElGOST94KeyMaterial.privateKeyInfo(24, FParamSet, TElGOST94KeyMaterial.littleEndian(FD, length()));
    }

    @Override
    void readSecretBlob(byte[] Blob) {
        byte[][] r = TElGOST94KeyMaterial.readPrivateKeyInfo(Blob);
        FParamSet = r[0];
        FD = TElGOST94KeyMaterial.fromLittleEndian(r[1], 0, r[1].length);
        FQ = domain().getG().multiply(FD).normalize();
    }

    @Override
    void copyFrom(TElPublicKeyMaterial Source) {
        TElGOST2001KeyMaterial s = (TElGOST2001KeyMaterial) Source;
        FParamSet = s.FParamSet.clone();
        FQ = s.FQ;
        FD = s.FD;
    }
}
