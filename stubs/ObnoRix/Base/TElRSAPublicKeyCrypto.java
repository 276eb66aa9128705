/* SKELETON stand-in for ObnoRix.Base.TElRSAPublicKeyCrypto (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElRSAPublicKeyCrypto extends TElPublicKeyCrypto {
    public void setUseAlgorithmPrefix(boolean p0) { /* SKELETON */  }
    public TElRSAPublicKeyCrypto(int p0, TElCustomCryptoProvider p1) { /* SKELETON */ }
}
