/* SKELETON stand-in for ObnoRix.Base.TSBBoolean (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TSBBoolean {
    public TSBBoolean() { /* SKELETON */ }
    public static TSBBoolean assign(boolean p0) { /* SKELETON */ return null; }
    public static boolean not(TSBBoolean p0) { /* SKELETON */ return false; }
    public void fpcDeepCopy(TSBBoolean p0) { /* SKELETON */  }
}
