/* Stand-in for ObnoRix.Base.TElOCSPSingleResponse (absent here): the status of one certificate in
   an OCSP response. CertStatus: 0 good, 1 revoked, 2 unknown. A missing nextUpdate is the zero
   date (dateTimeFromOADate(0)). */
package ObnoRix.Base;

import java.util.Date;

import org.bouncycastle.cert.ocsp.CertificateID;
import org.freepascal.rtl.TObject;

public class TElOCSPSingleResponse extends TObject {
    final CertificateID FCertID;
    private final int FCertStatus;
    private final Date FThisUpdate;
    private final Date FNextUpdate;
    private final Date FRevocationTime;

    TElOCSPSingleResponse(CertificateID CertID, int CertStatus, Date ThisUpdate, Date NextUpdate, Date RevocationTime) {
        FCertID = CertID;
        FCertStatus = CertStatus;
        FThisUpdate = ThisUpdate;
        FNextUpdate = NextUpdate == null ? SBUtils.dateTimeFromOADate(0) : NextUpdate;
        FRevocationTime = RevocationTime == null ? SBUtils.dateTimeFromOADate(0) : RevocationTime;
    }

    public int getCertStatus() {
        return FCertStatus;
    }

    public Date getThisUpdate() {
        return FThisUpdate;
    }

    public Date getNextUpdate() {
        return FNextUpdate;
    }

    /** When the certificate was revoked (status 1); the zero date otherwise. */
    public Date getRevocationTime() {
        return FRevocationTime;
    }
}
