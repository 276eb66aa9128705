/* SKELETON stand-in for ObnoRix.Base.TElRSAOAEPAlgorithmIdentifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElRSAOAEPAlgorithmIdentifier extends TElAlgorithmIdentifier {
}
