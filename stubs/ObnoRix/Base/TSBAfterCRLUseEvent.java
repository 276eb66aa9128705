/* Stand-in for ObnoRix.Base.TSBAfterCRLUseEvent (absent here): the event the certificate validator
   fires after it checked a certificate against a CRL (Sender, Certificate, CACertificate, CRL),
   called through the runtime's reflective method binding. */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TSBAfterCRLUseEvent extends FpcBaseProcVarType {
    public TSBAfterCRLUseEvent() {
        super();
    }

    public TSBAfterCRLUseEvent(Object inst, String methodName, Class<?>[] argTypes) {
        super(inst, methodName, argTypes);
    }

    /** Calls the bound handler, if any. */
    public void invoke(TObject Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TElAbstractCRL CRL) {
        invokeObjectFunc(new Object[]{Sender, Certificate, CACertificate, CRL});
    }
}
