/* SKELETON stand-in for ObnoRix.Base.SBStreams (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBStreams {
    public static void copyStream(TElStream p0, TElMemoryStream p1, long p2) { /* SKELETON */  }
}
