/* Stand-in for ObnoRix.Base.TSBProgressEvent (absent here): the progress event procvar
   (Sender, Total, Current, var Cancel), called through the runtime's reflective method binding. */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;

public class TSBProgressEvent extends FpcBaseProcVarType {
    public TSBProgressEvent() {
        super();
    }

    /** Calls the bound handler; it may set Cancel.value to stop the operation. */
    public void invoke(Object Sender, long Total, long Current, TSBBoolean Cancel) {
        invokeObjectFunc(new Object[]{Sender, Total, Current, Cancel});
    }
}
