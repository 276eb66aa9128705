/* SKELETON stand-in for ObnoRix.Base.TElMessageSigner (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElMessageSigner {
    public TElMessageSigner(Object p0) { /* SKELETON */ }
    public void setCertStorage(TElCustomCertStorage p0) { /* SKELETON */  }
    public void setHashAlgorithm(int p0) { /* SKELETON */  }
    public void setIncludeCertificates(boolean p0) { /* SKELETON */  }
    public int sign(byte[] p0, byte[] p1, TSBInteger p2, boolean p3) { /* SKELETON */ return 0; }
}
