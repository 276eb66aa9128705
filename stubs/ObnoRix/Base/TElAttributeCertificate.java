/* Stand-in for ObnoRix.Base.TElAttributeCertificate (absent here): an attribute certificate's
   info, signature algorithm and signature value, and the crypto providers used to sign it. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElAttributeCertificate extends TObject {
    public TElCustomCryptoProviderManager FCryptoProviderManager;
    public TElCustomCryptoProvider FCryptoProvider;
    public TElACInfo FCertInfo = new TElACInfo();
    public byte[] FSignatureValue = new byte[0];
    public TElAlgorithmIdentifier FSignatureAlg;

    public TElAttributeCertificate() {
    }

    public void Destroy() {
        FCertInfo = null;
        FSignatureAlg = null;
        FSignatureValue = new byte[0];
    }
}
