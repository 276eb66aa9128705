/* Stand-in for ObnoRix.Base.TSBCMSCertificateNeededEvent (absent here): the event asking the
   handler for the certificate a lookup describes (Sender, Lookup) -> certificate or null, called
   through the runtime's reflective method binding. */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TSBCMSCertificateNeededEvent extends FpcBaseProcVarType {
    public TSBCMSCertificateNeededEvent() {
        super();
    }

    public TSBCMSCertificateNeededEvent(Object inst, String methodName, Class<?>[] argTypes) {
        super(inst, methodName, argTypes);
    }

    /** Calls the bound handler; null when none is bound. */
    public TElX509Certificate invoke(TObject Sender, TElCertificateLookup Lookup) {
        return (TElX509Certificate) invokeObjectFunc(new Object[]{Sender, Lookup});
    }
}
