/* Stand-in for ObnoRix.Base.TSBProgressEvent (absent here): the progress event procvar
   (Sender, Total, Current, var Cancel), called through the runtime's reflective method binding. */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TSBProgressEvent extends FpcBaseProcVarType {
    public static interface Callback {
        public void tsbProgressEventCallback(Object Sender, long Total, long Current, TSBBoolean Cancel);
    }

    public TSBProgressEvent() {
        super();
    }

    public TSBProgressEvent(TMethod meth) {
        super(meth);
    }

    public TSBProgressEvent(Object inst, String methodName, Class<?>[] parameterTypes) {
        super(inst, methodName, parameterTypes);
    }

    public TSBProgressEvent(Callback callback) {
        super(callback, "tsbProgressEventCallback", new Class<?>[]{Object.class, long.class, long.class, TSBBoolean.class});
    }

    public void fpcDeepCopy(TSBProgressEvent Dest) {
        super.fpcDeepCopy(Dest);
    }

    /** Calls the bound handler; it may set Cancel.value to stop the operation. */
    public void invoke(Object Sender, long Total, long Current, TSBBoolean Cancel) {
        invokeObjectFunc(new Object[]{Sender, Total, Current, Cancel});
    }
}
