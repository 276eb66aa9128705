/* SKELETON stand-in for ObnoRix.Base.TElGOST3410AlgorithmIdentifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElGOST3410AlgorithmIdentifier extends TElAlgorithmIdentifier {
    public void setPublicKeyParamSet(byte[] p0) { /* SKELETON */  }
}
