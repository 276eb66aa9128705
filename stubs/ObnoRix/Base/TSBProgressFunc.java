/* Stand-in for ObnoRix.Base.TSBProgressFunc (absent here): the crypto providers' progress callback
   procvar (Total, Current, Data), called through the runtime's reflective method binding; an
   unassigned one lets the operation go on. */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;

public class TSBProgressFunc extends FpcBaseProcVarType {
    public TSBProgressFunc() {
        super();
    }
}
