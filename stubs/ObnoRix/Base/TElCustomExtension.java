/* SKELETON stand-in for ObnoRix.Base.TElCustomExtension (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElCustomExtension {
    public void setKeyIdentifier(byte[] p0) { /* SKELETON */  }
    public byte[] getKeyIdentifier() { /* SKELETON */ return null; }
}
