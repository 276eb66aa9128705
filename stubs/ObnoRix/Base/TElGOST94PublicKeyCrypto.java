/* SKELETON stand-in for ObnoRix.Base.TElGOST94PublicKeyCrypto (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElGOST94PublicKeyCrypto extends TElPublicKeyCrypto {
    public TElGOST94PublicKeyCrypto(int p0, TElCustomCryptoProvider p1) { /* SKELETON */ }
}
