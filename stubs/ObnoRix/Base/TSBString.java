/* Stand-in for ObnoRix.Base.TSBString (absent here): a string held by reference, so that a callee
   can hand a value back. */
package ObnoRix.Base;

public class TSBString {
    public String value = "";

    public static TSBString assign(String Value) {
        TSBString r = new TSBString();
        r.value = Value;
        return r;
    }

    public void fpcDeepCopy(TSBString Dest) {
        Dest.value = value;
    }
}
