/* SKELETON stand-in for ObnoRix.Base.TElFileStream (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElFileStream extends TElStream {
    public TElFileStream(String p0, int p1) { /* SKELETON */ }
}
