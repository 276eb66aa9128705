/* SKELETON stand-in for ObnoRix.Base.TElGOST94KeyMaterial (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElGOST94KeyMaterial extends TElPublicKeyMaterial {
    public TElGOST94KeyMaterial() { /* SKELETON */ }
    public TElGOST94KeyMaterial(TElCustomCryptoProvider p0) { /* SKELETON */ }
}
