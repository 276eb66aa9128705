/* Stand-in for ObnoRix.Base.TSBBoolean (absent here): a boolean held by reference, so that an
   event handler can hand a value back. */
package ObnoRix.Base;

public class TSBBoolean {
    public boolean value;

    public TSBBoolean() {
    }

    public static TSBBoolean assign(boolean Value) {
        TSBBoolean r = new TSBBoolean();
        r.value = Value;
        return r;
    }

    public static boolean assign(TSBBoolean Box) {
        return Box.value;
    }

    public static boolean not(TSBBoolean Box) {
        return !Box.value;
    }

    public void fpcDeepCopy(TSBBoolean Dest) {
        Dest.value = value;
    }

    public static boolean or(TSBBoolean a, boolean b) {
        return a.value || b;
    }

    public static boolean or(boolean a, TSBBoolean b) {
        return a || b.value;
    }

    public static boolean and(TSBBoolean a, boolean b) {
        return a.value && b;
    }
}
