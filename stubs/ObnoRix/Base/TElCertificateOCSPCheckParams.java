/* Stand-in for ObnoRix.Base.TElCertificateOCSPCheckParams (absent here): what an OCSP server's
   certificate-check handler answers for one certificate: status (0 good, 1 revoked, other
   unknown), reason flags, revocation time and the update times. Dates start as the empty date
   (OLE date 0), which the server tests for. */
package ObnoRix.Base;

import java.util.Date;

public class TElCertificateOCSPCheckParams {
    public short CertStatus;
    public int Reason;
    public Date RevocationTime = SBUtils.dateTimeFromOADate(0.0);
    public Date ThisUpdate = SBUtils.dateTimeFromOADate(0.0);
    public Date NextUpdate = SBUtils.dateTimeFromOADate(0.0);

    public TElCertificateOCSPCheckParams() {
    }
}
