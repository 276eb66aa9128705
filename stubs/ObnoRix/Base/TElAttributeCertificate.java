/* SKELETON stand-in for ObnoRix.Base.TElAttributeCertificate (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElAttributeCertificate {
    public TElCustomCryptoProviderManager FCryptoProviderManager;
    public TElCustomCryptoProvider FCryptoProvider;
    public TElACInfo FCertInfo;
    public byte[] FSignatureValue;
    public TElAlgorithmIdentifier FSignatureAlg;
    public TElAttributeCertificate() { /* SKELETON */ }
    public void Destroy() { /* SKELETON */  }
}
