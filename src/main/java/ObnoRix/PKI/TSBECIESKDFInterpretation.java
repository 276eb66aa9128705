/* SKELETON stand-in for ObnoRix.PKI.TSBECIESKDFInterpretation (absent here). */
package ObnoRix.PKI;

import ObnoRix.Base.*;
import org.freepascal.rtl.*;

public enum TSBECIESKDFInterpretation {
    kiEncMac;
    public int fpcOrdinal() { return ordinal(); }
}
