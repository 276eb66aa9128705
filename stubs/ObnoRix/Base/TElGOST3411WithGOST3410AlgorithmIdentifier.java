/* SKELETON stand-in for ObnoRix.Base.TElGOST3411WithGOST3410AlgorithmIdentifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElGOST3411WithGOST3410AlgorithmIdentifier extends TElAlgorithmIdentifier {
}
