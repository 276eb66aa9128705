/* SKELETON stand-in for ObnoRix.Base.TElSymmetricKeyAndBlockLengths (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElSymmetricKeyAndBlockLengths {
    public TElSymmetricKeyAndBlockLengths() { /* SKELETON */ }
    public int BlockLen;
    public int KeyLen;
}
