/* SKELETON stand-in for ObnoRix.Base.TElX509Certificate (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElX509Certificate {
    public TElX509Certificate(TSBBaseObject p0) { /* SKELETON */ }
    public void loadFromBuffer(byte[] p0) { /* SKELETON */  }
    public TElRelativeDistinguishedName getSubjectRDN() { /* SKELETON */ return null; }
    public TElPublicKeyMaterial getKeyMaterial() { /* SKELETON */ return null; }
    public void loadFromBuffer(byte[] p0, int p1, int p2) { /* SKELETON */  }
    public TElX509Certificate FCACert;
    public TName FNewIssuer;
    public TElRelativeDistinguishedName FIssuerRDN;
    public byte[] FCAKeyIdentifier;
    public TElPublicKeyMaterial FKeyMaterial;
    protected void clearData() { /* SKELETON */  }
    public int getPublicKeyAlgorithm() { /* SKELETON */ return 0; }
    public int getSignatureAlgorithm() { /* SKELETON */ return 0; }
    public boolean FCAAvailable;
    public TElAlgorithmIdentifier getPublicKeyAlgorithmIdentifier() { /* SKELETON */ return null; }
    public TElAlgorithmIdentifier getSignatureAlgorithmIdentifier() { /* SKELETON */ return null; }
    public TElCustomCryptoProvider FCryptoProvider;
    public TElPublicKeyMaterial FSigningKey;
    public byte[] FOurKeyIdentifier;
    public TElCertificateExtensions FCertificateExtensions;
    public void saveKeyToBuffer(byte[][] p0, int[] p1) { /* SKELETON */  }
    public void loadKeyFromBuffer(byte[] p0, int p1, int p2) { /* SKELETON */  }
    public byte[] writeSerialNumber() { /* SKELETON */ return null; }
    public TElCertificateExtensions getExtensions() { /* SKELETON */ return null; }
    public TElTBSCertificate FtbsCertificate;
    public int FAllSize;
    public byte[] FPData;
    public void setSerialNumber(byte[] p0) { /* SKELETON */  }
    public void Destroy() { /* SKELETON */  }
    public boolean getUseUTF8() { /* SKELETON */ return false; }
    public TElRelativeDistinguishedName FSubjectRDN;
    public TName FNewSubject;
    public boolean getPrivateKeyExists() { /* SKELETON */ return false; }
    public void setCAAvailable(boolean p0) { /* SKELETON */  }
    public void saveToBuffer(byte[][] p0, int[] p1) { /* SKELETON */  }
    public void clone(TElX509Certificate p0, boolean p1) { /* SKELETON */  }
    public TElRelativeDistinguishedName getIssuerRDN() { /* SKELETON */ return null; }
    public void setKeyMaterial(TElPublicKeyMaterial p0) { /* SKELETON */  }
    public TName getIssuerName() { /* SKELETON */ return null; }
    public TName getSubjectName() { /* SKELETON */ return null; }
    public byte[] writeSubject() { /* SKELETON */ return null; }
    public byte[] writeIssuer() { /* SKELETON */ return null; }
    public void loadKeyFromBuffer(byte[] p0) { /* SKELETON */  }
}
