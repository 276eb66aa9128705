/* Stand-in for the base library's Diffie-Hellman key (ObnoRix.Base, absent here): P, G, Q, Y and X,
   made into java.security DH keys by BouncyCastle. The public blob is the INTEGER Y of a
   SubjectPublicKeyInfo; the secret blob is PKCS#8. */
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.jcajce.spec.DHDomainParameterSpec;

public class TElDHKeyMaterial extends TElPublicKeyMaterial {
    protected BigInteger FP;
    protected BigInteger FG;
    protected BigInteger FQ;
    protected BigInteger FY;
    protected BigInteger FX;

    public TElDHKeyMaterial() {
    }

    public TElDHKeyMaterial(TElCustomCryptoProvider Prov) {
        FCryptoProvider = Prov;
    }

    public byte[] getY() {
        return unsigned(FY);
    }

    @Override
    public int getBits() {
        return FP == null ? 0 : FP.bitLength();
    }

    @Override
    public boolean getSecretKey() {
        return FX != null;
    }

    @Override
    public void generate(int Bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("DH", BC);
            if (FP != null) {
                g.initialize(FQ == null ? new DHParameterSpec(FP, FG) : new DHDomainParameterSpec(FP, FQ, FG));
            } else {
                g.initialize(Bits);
            }
            KeyPair kp = g.generateKeyPair();
            take((DHPublicKey) kp.getPublic());
            FX = ((DHPrivateKey) kp.getPrivate()).getX();
        } catch (java.security.GeneralSecurityException e) {
            throw error("DH key generation failed", e);
        }
    }

    private void take(DHPublicKey Key) {
        DHParameterSpec p = Key.getParams();
        FP = p.getP();
        FG = p.getG();
        FQ = p instanceof DHDomainParameterSpec ? ((DHDomainParameterSpec) p).getQ() : null;
        FY = Key.getY();
    }

    @Override
    public void loadParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm instanceof TElDHAlgorithmIdentifier && ((TElDHAlgorithmIdentifier) Algorithm).FP != null) {
            TElDHAlgorithmIdentifier a = (TElDHAlgorithmIdentifier) Algorithm;
            FP = a.FP;
            FG = a.FG;
            FQ = a.FQ == null || a.FQ.signum() == 0 ? null : a.FQ;
        }
    }

    @Override
    public void saveParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm instanceof TElDHAlgorithmIdentifier) {
            ((TElDHAlgorithmIdentifier) Algorithm).setParameters(FP, FG, FQ);
        }
    }

    @Override
    PublicKey javaPublicKey() {
        try {
            return FY == null ? null : KeyFactory.getInstance("DH", BC).generatePublic(new javax.crypto.spec.DHPublicKeySpec(FY, FP, FG));
        } catch (java.security.GeneralSecurityException e) {
            throw error("Invalid DH key", e);
        }
    }

    @Override
    PrivateKey javaPrivateKey() {
        try {
            return FX == null ? null : KeyFactory.getInstance("DH", BC).generatePrivate(new javax.crypto.spec.DHPrivateKeySpec(FX, FP, FG));
        } catch (java.security.GeneralSecurityException e) {
            throw error("Invalid DH key", e);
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
        return javaPrivateKey().getEncoded();
    }

    @Override
    void readSecretBlob(byte[] Blob) {
        DHPrivateKey k = (DHPrivateKey) pkcs8("DH", Blob);
        DHParameterSpec p = k.getParams();
        FP = p.getP();
        FG = p.getG();
        FQ = p instanceof DHDomainParameterSpec ? ((DHDomainParameterSpec) p).getQ() : null;
        FX = k.getX();
        FY = FG.modPow(FX, FP);
    }

    @Override
    void copyFrom(TElPublicKeyMaterial Source) {
        TElDHKeyMaterial s = (TElDHKeyMaterial) Source;
        FP = s.FP;
        FG = s.FG;
        FQ = s.FQ;
        FY = s.FY;
        FX = s.FX;
    }

    public byte[] getP() {
        return unsigned(FP);
    }

    public byte[] getG() {
        return unsigned(FG);
    }
}
