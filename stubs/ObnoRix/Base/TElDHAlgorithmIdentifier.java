/* SKELETON stand-in for ObnoRix.Base.TElDHAlgorithmIdentifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElDHAlgorithmIdentifier extends TElAlgorithmIdentifier {
}
