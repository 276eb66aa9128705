/* SKELETON stand-in for ObnoRix.Base.TElPublicKeyCryptoFactory (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElPublicKeyCryptoFactory {
    public TElPublicKeyCryptoFactory(TElCustomCryptoProvider p0) { /* SKELETON */ }
    public TElPublicKeyCrypto createInstance(int p0) { /* SKELETON */ return null; }
    public TElPublicKeyMaterial createKeyInstance(byte[] p0, int p1, int p2, String p3) { /* SKELETON */ return null; }
    public TElPublicKeyCryptoFactory(TElCustomCryptoProviderManager p0, TElCustomCryptoProvider p1) { /* SKELETON */ }
}
