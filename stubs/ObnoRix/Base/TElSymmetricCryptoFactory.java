/* SKELETON stand-in for ObnoRix.Base.TElSymmetricCryptoFactory (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElSymmetricCryptoFactory {
    public TElSymmetricCryptoFactory() { /* SKELETON */ }
    public void setCryptoProvider(TElCustomCryptoProvider p0) { /* SKELETON */  }
    public void setCryptoProviderManager(TElCustomCryptoProviderManager p0) { /* SKELETON */  }
    public boolean getDefaultKeyAndBlockLengths(int p0, TElSymmetricKeyAndBlockLengths p1) { /* SKELETON */ return false; }
    public TElSymmetricCrypto createInstance(int p0, TSBSymmetricCryptoMode p1) { /* SKELETON */ return null; }
}
