/* SKELETON stand-in for ObnoRix.Base.TRC4Context (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TRC4Context {
    public TRC4Context() { /* SKELETON */ }
}
