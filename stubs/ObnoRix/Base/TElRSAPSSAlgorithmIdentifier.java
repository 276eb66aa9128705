/* SKELETON stand-in for ObnoRix.Base.TElRSAPSSAlgorithmIdentifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElRSAPSSAlgorithmIdentifier extends TElAlgorithmIdentifier {
    public int getHashAlgorithm() { /* SKELETON */ return 0; }
}
