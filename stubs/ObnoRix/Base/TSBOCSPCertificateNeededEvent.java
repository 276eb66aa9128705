/* Stand-in for ObnoRix.Base.TSBOCSPCertificateNeededEvent (absent here): the event asking the
   handler for the certificate that checks an OCSP request's signature (Sender) -> certificate or
   null, called through the runtime's reflective method binding. */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TSBOCSPCertificateNeededEvent extends FpcBaseProcVarType {
    public TSBOCSPCertificateNeededEvent() {
        super();
    }

    public TElX509Certificate invoke(TObject Sender) {
        return (TElX509Certificate) invokeObjectFunc(new Object[]{Sender});
    }
}
