/* Stand-in for ObnoRix.Base.TElDistributionPoint (absent here): a plain data holder for one CRL
   distribution point. Included is a bit mask of the parts present: 1 name, 2 CRL issuer,
   4 reason flags (as TElX509CertificateEx reads it). */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElDistributionPoint extends TObject {
    private int FIncluded;
    private int FReasonFlags;
    private final TElRelativeDistinguishedName FName = new TElRelativeDistinguishedName();
    private final TElRelativeDistinguishedName FCRLIssuer = new TElRelativeDistinguishedName();

    public int getIncluded() {
        return FIncluded;
    }

    public TElRelativeDistinguishedName getName() {
        return FName;
    }

    public int getReasonFlags() {
        return FReasonFlags;
    }

    public TElRelativeDistinguishedName getCRLIssuer() {
        return FCRLIssuer;
    }
}
