/* SKELETON stand-in for ObnoRix.Base.TElASN1CustomTag (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElASN1CustomTag {
    public boolean checkType(byte p0, boolean p1) { /* SKELETON */ return false; }
    public boolean saveToBuffer(byte[][] p0, int p1, int[] p2) { /* SKELETON */ return false; }
    public boolean saveToBuffer(byte[][] p0, int[] p1) { /* SKELETON */ return false; }
    public void setTagId(byte p0) { /* SKELETON */  }
    public boolean loadFromBuffer(byte[] p0) { /* SKELETON */ return false; }
    public int getTagSize() { /* SKELETON */ return 0; }
    public int getTagOffset() { /* SKELETON */ return 0; }
    public void setWriteHeader(boolean p0) { /* SKELETON */  }
}
