/* SKELETON stand-in for ObnoRix.Base.TSBProgressEvent (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TSBProgressEvent {
    public TSBProgressEvent() { /* SKELETON */ }
    public void fpcDeepCopy(TSBProgressEvent p0) { /* SKELETON */  }
    public TMethod method;
    public void invoke(Object p0, long p1, long p2, TSBBoolean p3) { /* SKELETON */  }
}
