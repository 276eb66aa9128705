/* SKELETON stand-in for ObnoRix.Base.TElASN1SimpleTag (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElASN1SimpleTag extends TElASN1CustomTag {
    public byte[] getContent() { /* SKELETON */ return null; }
    public void setContent(byte[] p0) { /* SKELETON */  }
}
