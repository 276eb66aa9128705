/* SKELETON stand-in for ObnoRix.Base.TElSinglePolicyQualifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElSinglePolicyQualifier {
    public String getCPSURI() { /* SKELETON */ return null; }
    public TElUserNotice getUserNotice() { /* SKELETON */ return null; }
}
