/* SKELETON stand-in for ObnoRix.Base.TElECDSAAlgorithmIdentifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElECDSAAlgorithmIdentifier extends TElAlgorithmIdentifier {
    public int getHashAlgorithm() { /* SKELETON */ return 0; }
}
