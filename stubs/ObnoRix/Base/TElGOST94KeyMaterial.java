/* Stand-in for the base library's GOST R 34.10-94 key (ObnoRix.Base, absent here): a CryptoPro
   parameter set (OID content bytes), Y and X, worked with BouncyCastle's GOST 34.10 classes. The
   public blob is Y little-endian (the certificate code wraps it in an OCTET STRING; a wrapped blob
   is read too); the secret blob is PKCS#8 with X little-endian in an OCTET STRING. */
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cryptopro.GOST3410NamedParameters;
import org.bouncycastle.asn1.cryptopro.GOST3410ParamSetParameters;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.GOST3410Parameters;

public class TElGOST94KeyMaterial extends TElPublicKeyMaterial {
    protected byte[] FParamSet = TByteArrayConst.assign(SBConstants.SB_OID_GOST_R3410_1994_PARAM_CP_A);
    protected BigInteger FY;
    protected BigInteger FX;

    public TElGOST94KeyMaterial() {
    }

    public TElGOST94KeyMaterial(TElCustomCryptoProvider Prov) {
        FCryptoProvider = Prov;
    }

    GOST3410Parameters domain() {
        GOST3410ParamSetParameters p = GOST3410NamedParameters.getByOID(new ASN1ObjectIdentifier(SBConstants.oidString(FParamSet)));
        if (p == null) {
            throw new EObnoRixError("Unsupported GOST parameter set");
        }
        return new GOST3410Parameters(p.getP(), p.getQ(), p.getA());
    }

    BigInteger getYValue() {
        return FY;
    }

    BigInteger getXValue() {
        return FX;
    }

    @Override
    public int getBits() {
        return domain().getP().bitLength();
    }

    @Override
    public boolean getSecretKey() {
        return FX != null;
    }

    @Override
    public void generate(int Bits) {
        org.bouncycastle.crypto.generators.GOST3410KeyPairGenerator g = new org.bouncycastle.crypto.generators.GOST3410KeyPairGenerator();
        g.init(new org.bouncycastle.crypto.params.GOST3410KeyGenerationParameters(new java.security.SecureRandom(), domain()));
        org.bouncycastle.crypto.AsymmetricCipherKeyPair kp = g.generateKeyPair();
        FY = ((org.bouncycastle.crypto.params.GOST3410PublicKeyParameters) kp.getPublic()).getY();
        FX = ((org.bouncycastle.crypto.params.GOST3410PrivateKeyParameters) kp.getPrivate()).getX();
    }

    @Override
    public void loadParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm instanceof TElGOST3410AlgorithmIdentifier && ((TElGOST3410AlgorithmIdentifier) Algorithm).FPublicKeyParamSet.length > 0) {
            FParamSet = ((TElGOST3410AlgorithmIdentifier) Algorithm).getPublicKeyParamSet();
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

    static byte[] littleEndian(BigInteger Value, int Length) {
        return org.bouncycastle.util.Arrays.reverse(unsigned(Value, Length));
    }

    static BigInteger fromLittleEndian(byte[] Value, int Index, int Length) {
        byte[] r = new byte[Length];
        for (int i = 0; i < Length; i++) {
            r[i] = Value[Index + Length - 1 - i];
        }
        return big(r);
    }

    /** The key octets, unwrapped from an OCTET STRING when the blob is one. */
    static byte[] unwrap(byte[] Blob, int Length) {
        if (Blob.length != Length && Blob.length > 2 && Blob[0] == 4) {
            return ASN1OctetString.getInstance(Blob).getOctets();
        }
        return Blob;
    }

    @Override
    byte[] publicBlob() {
        return littleEndian(FY, (domain().getP().bitLength() + 7) / 8);
    }

    @Override
    void readPublicBlob(byte[] Blob) {
        byte[] b = unwrap(Blob, (domain().getP().bitLength() + 7) / 8);
        FY = fromLittleEndian(b, 0, b.length);
        FX = null;
    }

    static byte[] privateKeyInfo(int Algorithm, byte[] ParamSet, byte[] Key) {
        try {
            AlgorithmIdentifier a = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SBConstants.oidString(SBConstants.algorithmOID(Algorithm))),
                    new GOST3410PublicKeyAlgParameters(new ASN1ObjectIdentifier(SBConstants.oidString(ParamSet)),
                            org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet));
            return new PrivateKeyInfo(a, new DEROctetString(Key)).getEncoded("DER");
        } catch (java.io.IOException e) {
            throw error("Cannot encode GOST private key", e);
        }
    }

    /** Reads privateKeyInfo's output: {parameter set, key octets}. */
    static byte[][] readPrivateKeyInfo(byte[] Blob) {
        try {
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(Blob);
            GOST3410PublicKeyAlgParameters p = GOST3410PublicKeyAlgParameters.getInstance(info.getPrivateKeyAlgorithm().getParameters());
            return new byte[][]{SBConstants.oidBytes(p.getPublicKeyParamSet().getId()), ASN1OctetString.getInstance(info.parsePrivateKey()).getOctets()};
        } catch (Exception e) {
            throw error("Invalid GOST private key", e);
        }
    }

    @Override
    byte[] secretBlob() {
        return privateKeyInfo(23, FParamSet, littleEndian(FX, 32));
    }

    @Override
    void readSecretBlob(byte[] Blob) {
        byte[][] r = readPrivateKeyInfo(Blob);
        FParamSet = r[0];
        FX = fromLittleEndian(r[1], 0, r[1].length);
        GOST3410Parameters d = domain();
        FY = d.getA().modPow(FX, d.getP());
    }

    @Override
    void copyFrom(TElPublicKeyMaterial Source) {
        TElGOST94KeyMaterial s = (TElGOST94KeyMaterial) Source;
        FParamSet = s.FParamSet.clone();
        FY = s.FY;
        FX = s.FX;
    }
}
