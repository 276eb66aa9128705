/* SKELETON stand-in for ObnoRix.Base.TElDHKeyMaterial (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElDHKeyMaterial extends TElPublicKeyMaterial {
    public byte[] getY() { /* SKELETON */ return null; }
    public TElDHKeyMaterial(TElCustomCryptoProvider p0) { /* SKELETON */ }
}
