/* SKELETON stand-in for ObnoRix.Base.TElRelativeDistinguishedName (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElRelativeDistinguishedName extends TElCPParameters {
    public TElRelativeDistinguishedName() { /* SKELETON */ }
    public boolean saveToTag(TElASN1ConstrainedTag p0) { /* SKELETON */ return false; }
    public void setCount(int p0) { /* SKELETON */  }
    public void setTag(int p0, byte p1) { /* SKELETON */  }
    public int getTag(int p0) { /* SKELETON */ return 0; }
    public void setOID(int p0, byte[] p1) { /* SKELETON */  }
    public void setValue(int p0, byte[] p1) { /* SKELETON */  }
    public int getGroup(int p0) { /* SKELETON */ return 0; }
    public void assign(TElRelativeDistinguishedName p0) { /* SKELETON */  }
    public void setGroup(int p0, int p1) { /* SKELETON */  }
    public boolean loadFromTag(TElASN1ConstrainedTag p0, boolean p1) { /* SKELETON */ return false; }
}
