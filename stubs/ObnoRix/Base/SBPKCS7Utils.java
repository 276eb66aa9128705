/* SKELETON stand-in for ObnoRix.Base.SBPKCS7Utils (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBPKCS7Utils {
    public static int processAttributes(TElASN1CustomTag p0, TElPKCS7Attributes p1) { /* SKELETON */ return 0; }
}
