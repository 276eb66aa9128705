/* SKELETON stand-in for ObnoRix.Base.TElSinglePolicyInformation (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElSinglePolicyInformation {
    public byte[] getPolicyIdentifier() { /* SKELETON */ return null; }
    public int getQualifierCount() { /* SKELETON */ return 0; }
    public TElSinglePolicyQualifier getPolicyQualifier(int p0) { /* SKELETON */ return null; }
}
