/* SKELETON stand-in for ObnoRix.Base.TElKeyMaterial (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElKeyMaterial {
    public void setKeyID(byte[] p0) { /* SKELETON */  }
    public byte[] getKeyID() { /* SKELETON */ return null; }
}
