/* SKELETON stand-in for ObnoRix.Base.TElCPParameters (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElCPParameters {
    public TElCPParameters() { /* SKELETON */ }
    public int getCount() { /* SKELETON */ return 0; }
    public byte[] getOID(int p0) { /* SKELETON */ return null; }
    public byte[] getValue(int p0) { /* SKELETON */ return null; }
    public void add(byte[] p0, byte[] p1, byte p2) { /* SKELETON */  }
}
