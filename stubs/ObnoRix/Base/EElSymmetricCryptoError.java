/* SKELETON stand-in for ObnoRix.Base.EElSymmetricCryptoError (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class EElSymmetricCryptoError extends EObnoRixError {
    public EElSymmetricCryptoError(String p0) { super(p0); }
}
