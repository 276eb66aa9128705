/* SKELETON stand-in for ObnoRix.Base.TElGOST2001KeyMaterial (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElGOST2001KeyMaterial extends TElPublicKeyMaterial {
    public TElGOST2001KeyMaterial() { /* SKELETON */ }
    public TElGOST2001KeyMaterial(TElCustomCryptoProvider p0) { /* SKELETON */ }
}
