/* SKELETON stand-in for ObnoRix.Base.TElCustomCrypto (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElCustomCrypto {
    public TElCustomCrypto() { /* SKELETON */ }
    public void Destroy() { /* SKELETON */  }
}
