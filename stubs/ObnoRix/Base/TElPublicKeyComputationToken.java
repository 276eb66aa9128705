/* SKELETON stand-in for ObnoRix.Base.TElPublicKeyComputationToken (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElPublicKeyComputationToken {
    public void cancel() { /* SKELETON */  }
    public boolean getFinished() { /* SKELETON */ return false; }
}
