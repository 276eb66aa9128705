/* SKELETON stand-in for ObnoRix.Base.TElECAlgorithmIdentifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElECAlgorithmIdentifier extends TElAlgorithmIdentifier {
    public TElECAlgorithmIdentifier() { /* SKELETON */ }
    public byte[] getCurve() { /* SKELETON */ return null; }
    public void setCurve(byte[] p0) { /* SKELETON */  }
}
