/* Stand-in for the base library's root object (ObnoRix.Base, absent here); it adds
   nothing to TObject. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TSBBaseObject extends TObject {
    public TSBBaseObject() {
    }
}
