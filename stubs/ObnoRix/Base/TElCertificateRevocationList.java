/* SKELETON stand-in for ObnoRix.Base.TElCertificateRevocationList (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElCertificateRevocationList {
    public TElAlgorithmIdentifier FSignatureAlgorithm;
    public byte[] FSignature;
    public byte[] getTBS() { /* SKELETON */ return null; }
    public TElCertificateRevocationList() { /* SKELETON */ }
    public TElRelativeDistinguishedName FIssuer;
    public void saveCertList(TElASN1ConstrainedTag p0, TElX509Certificate p1) { /* SKELETON */  }
    public byte[] FCRLBinary;
}
