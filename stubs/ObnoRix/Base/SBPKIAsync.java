/* SKELETON stand-in for ObnoRix.Base.SBPKIAsync (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBPKIAsync {
    public static TElPublicKeyAsyncCalculator getGlobalAsyncCalculator() { /* SKELETON */ return null; }
}
