/* Stand-in for ObnoRix.Base.TElX509CertificateValidateResult (absent here): what
   TElX509CertificateValidator.validate hands back, the verdict and its reason bits. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElX509CertificateValidateResult extends TObject {
    public TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
    /** Reason bits (as TElX509CertificateValidator's header lists them). */
    public int Reason;

    public TElX509CertificateValidateResult() {
    }
}
