/* Stand-in for ObnoRix.Base.TElRevocationItem (absent here): one entry of a CRL, the revocation
   date of a listed certificate (as TElAbstractCRL.getCertItem finds it). */
package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElRevocationItem extends TObject {
    private final Date FRevocationDate;

    public TElRevocationItem(Date RevocationDate) {
        FRevocationDate = RevocationDate;
    }

    public Date getRevocationDate() {
        return FRevocationDate;
    }
}
