/* SKELETON stand-in for ObnoRix.Base.TElSymmetricKeyMaterial (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElSymmetricKeyMaterial extends TElKeyMaterial {
    public TElSymmetricKeyMaterial(Object p0, TElCustomCryptoProvider p1) { /* SKELETON */ }
    public void setKey(byte[] p0) { /* SKELETON */  }
    public void setIV(byte[] p0) { /* SKELETON */  }
}
