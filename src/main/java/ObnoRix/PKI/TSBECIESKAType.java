/* SKELETON stand-in for ObnoRix.PKI.TSBECIESKAType (absent here). */
package ObnoRix.PKI;

import ObnoRix.Base.*;
import org.freepascal.rtl.*;

public enum TSBECIESKAType {
    katCoordinate, katPoint;
    public int fpcOrdinal() { return ordinal(); }
}
