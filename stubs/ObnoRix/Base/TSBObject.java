/* Stand-in for ObnoRix.Base.TSBObject (absent here): an object reference held in a box, so that a
   callback can be handed a value and hand one back. */
package ObnoRix.Base;

public class TSBObject {
    public Object value;

    public TSBObject() {
    }

    public static TSBObject assign(Object Value) {
        TSBObject r = new TSBObject();
        r.value = Value;
        return r;
    }

    public void fpcDeepCopy(TSBObject Dest) {
        Dest.value = value;
    }
}
