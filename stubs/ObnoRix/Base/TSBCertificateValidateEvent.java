/* Stand-in for ObnoRix.Base.TSBCertificateValidateEvent (absent here): the event asking the
   handler to judge a certificate (Sender, Certificate, Result); the handler sets Result's
   validity. Called through the runtime's reflective method binding. */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;

public class TSBCertificateValidateEvent extends FpcBaseProcVarType {
    public TSBCertificateValidateEvent() {
        super();
    }

    public TSBCertificateValidateEvent(Object inst, String methodName, Class<?>[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public void invoke(Object Sender, TElX509Certificate Certificate, TElX509CertificateValidateResult Result) {
        invokeObjectFunc(new Object[]{Sender, Certificate, Result});
    }
}
