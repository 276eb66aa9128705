/* SKELETON stand-in for ObnoRix.Base.TElByteArrayList (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElByteArrayList {
    public byte[] getItem(int p0) { /* SKELETON */ return null; }
    public int getCount() { /* SKELETON */ return 0; }
    public TElByteArrayList() { /* SKELETON */ }
    public void clear() { /* SKELETON */  }
    public int add(byte[] p0) { /* SKELETON */ return 0; }
}
