/* SKELETON stand-in for ObnoRix.Base.TElStream (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElStream {
    public long getPosition() { /* SKELETON */ return 0; }
    public long getLength() { /* SKELETON */ return 0; }
    public void setPosition(long p0) { /* SKELETON */  }
    public void write(byte[] p0, int p1, int p2) { /* SKELETON */  }
    public int read(byte[] p0, int p1, int p2) { /* SKELETON */ return 0; }
}
