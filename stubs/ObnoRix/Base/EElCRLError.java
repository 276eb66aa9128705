/* SKELETON stand-in for ObnoRix.Base.EElCRLError (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class EElCRLError extends EObnoRixError {
    public EElCRLError(String p0) { super(p0); }
}
