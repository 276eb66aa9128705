/* SKELETON stand-in for ObnoRix.Base.TElMemoryStream (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElMemoryStream extends TElStream {
    public TElMemoryStream() { /* SKELETON */ }
}
