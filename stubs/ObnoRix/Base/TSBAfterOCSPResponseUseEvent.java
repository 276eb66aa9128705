/* Stand-in for ObnoRix.Base.TSBAfterOCSPResponseUseEvent (absent here): the event the certificate
   validator fires after it checked a certificate against an OCSP response (Sender, Certificate,
   CACertificate, Response), called through the runtime's reflective method binding. */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TSBAfterOCSPResponseUseEvent extends FpcBaseProcVarType {
    public TSBAfterOCSPResponseUseEvent() {
        super();
    }

    public TSBAfterOCSPResponseUseEvent(Object inst, String methodName, Class<?>[] argTypes) {
        super(inst, methodName, argTypes);
    }

    /** Calls the bound handler, if any. */
    public void invoke(TObject Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TElOCSPResponse Response) {
        invokeObjectFunc(new Object[]{Sender, Certificate, CACertificate, Response});
    }
}
