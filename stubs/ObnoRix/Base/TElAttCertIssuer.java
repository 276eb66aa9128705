/* Stand-in for the base library's attribute certificate issuer (ObnoRix.Base, absent here): the
   issuer names, written as the v2Form of AttCertIssuer. */
package ObnoRix.Base;

public class TElAttCertIssuer {
    private final TElGeneralNames FIssuerName = new TElGeneralNames();

    public TElGeneralNames getIssuerName() {
        return FIssuerName;
    }
}
