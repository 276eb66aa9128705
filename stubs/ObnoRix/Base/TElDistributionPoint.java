/* SKELETON stand-in for ObnoRix.Base.TElDistributionPoint (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElDistributionPoint {
    public int getIncluded() { /* SKELETON */ return 0; }
    public TElRelativeDistinguishedName getName() { /* SKELETON */ return null; }
    public int getReasonFlags() { /* SKELETON */ return 0; }
    public TElRelativeDistinguishedName getCRLIssuer() { /* SKELETON */ return null; }
}
