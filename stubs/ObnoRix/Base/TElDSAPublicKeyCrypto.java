/* SKELETON stand-in for ObnoRix.Base.TElDSAPublicKeyCrypto (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElDSAPublicKeyCrypto extends TElPublicKeyCrypto {
    public TElDSAPublicKeyCrypto(int p0, TElCustomCryptoProvider p1) { /* SKELETON */ }
}
