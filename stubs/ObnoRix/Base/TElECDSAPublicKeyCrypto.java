/* SKELETON stand-in for ObnoRix.Base.TElECDSAPublicKeyCrypto (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElECDSAPublicKeyCrypto extends TElPublicKeyCrypto {
    public TElECDSAPublicKeyCrypto(int p0, TElCustomCryptoProvider p1) { /* SKELETON */ }
}
