/* SKELETON stand-in for ObnoRix.Base.TElDSAAlgorithmIdentifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElDSAAlgorithmIdentifier extends TElAlgorithmIdentifier {
    public TElDSAAlgorithmIdentifier() { /* SKELETON */ }
}
