/* SKELETON stand-in for ObnoRix.Base.TElGOST2001PublicKeyCrypto (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElGOST2001PublicKeyCrypto extends TElPublicKeyCrypto {
    public TElGOST2001PublicKeyCrypto(int p0, TElCustomCryptoProvider p1) { /* SKELETON */ }
}
