/* SKELETON stand-in for ObnoRix.PKI.TSBECIESKDFType (absent here). */
package ObnoRix.PKI;

import ObnoRix.Base.*;
import org.freepascal.rtl.*;

public enum TSBECIESKDFType {
    ktKDF1;
    public int fpcOrdinal() { return ordinal(); }
}
