/* SKELETON stand-in for ObnoRix.Base.TElCustomCertStorage (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElCustomCertStorage extends TObject {
    public void add(TElX509Certificate p0, boolean p1) { /* SKELETON */  }
}
