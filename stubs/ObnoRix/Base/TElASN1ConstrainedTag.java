/* SKELETON stand-in for ObnoRix.Base.TElASN1ConstrainedTag (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElASN1ConstrainedTag extends TElASN1CustomTag {
    public int getCount() { /* SKELETON */ return 0; }
    public TElASN1CustomTag getField(int p0) { /* SKELETON */ return null; }
    public int addField(boolean p0) { /* SKELETON */ return 0; }
    public static TElASN1ConstrainedTag createInstance() { /* SKELETON */ return null; }
    public int loadFromBufferSingle(byte[] p0, int p1, int p2) { /* SKELETON */ return 0; }
    public void saveToStream(TElStream p0) { /* SKELETON */  }
}
