/* SKELETON stand-in for ObnoRix.Base.TElRSAAlgorithmIdentifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElRSAAlgorithmIdentifier extends TElAlgorithmIdentifier {
    public TElRSAAlgorithmIdentifier() { /* SKELETON */ }
    public int getHashAlgorithm() { /* SKELETON */ return 0; }
}
