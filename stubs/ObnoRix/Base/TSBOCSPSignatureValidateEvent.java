/* Stand-in for ObnoRix.Base.TSBOCSPSignatureValidateEvent (absent here): the event that shows the
   handler the verdict on an OCSP request's signature (Sender, Valid); the handler may change
   Valid.value. Called through the runtime's reflective method binding. */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TSBOCSPSignatureValidateEvent extends FpcBaseProcVarType {
    public TSBOCSPSignatureValidateEvent() {
        super();
    }

    public void invoke(TObject Sender, TSBBoolean Valid) {
        invokeObjectFunc(new Object[]{Sender, Valid});
    }
}
