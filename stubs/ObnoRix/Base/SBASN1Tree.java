/* SKELETON stand-in for ObnoRix.Base.SBASN1Tree (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBASN1Tree {
    public static byte[] asn1ReadSimpleValue(byte[] p0, int[] p1) { /* SKELETON */ return null; }
}
