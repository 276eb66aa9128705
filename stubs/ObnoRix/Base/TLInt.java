/* SKELETON stand-in for ObnoRix.Base.TLInt (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TLInt {
}
