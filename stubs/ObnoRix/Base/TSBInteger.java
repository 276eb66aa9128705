/* Stand-in for ObnoRix.Base.TSBInteger (absent here): an int held by reference, so that a callee
   can hand a value back; the static helpers are the Pascal operators on it. */
package ObnoRix.Base;

public class TSBInteger {
    public int value;

    public TSBInteger() {
    }

    public static TSBInteger assign(int Value) {
        TSBInteger r = new TSBInteger();
        r.value = Value;
        return r;
    }

    public static int assign(TSBInteger Box) {
        return Box == null ? 0 : Box.value;
    }

    public void fpcDeepCopy(TSBInteger Dest) {
        Dest.value = value;
    }

    public static boolean lower(TSBInteger a, int b) {
        return a.value < b;
    }

    public static boolean greater(TSBInteger a, int b) {
        return a.value > b;
    }

    public static boolean greater(TSBInteger a, TSBInteger b) {
        return a.value > b.value;
    }

    public static boolean equal(TSBInteger a, int b) {
        return a.value == b;
    }

    public static boolean equal(TSBInteger a, TSBInteger b) {
        return a.value == b.value;
    }

    public static boolean not_equal(TSBInteger a, int b) {
        return a.value != b;
    }

    public static boolean not_equal(TSBInteger a, TSBInteger b) {
        return a.value != b.value;
    }

    public static TSBInteger plus(TSBInteger a, int b) {
        return assign(a.value + b);
    }

    public static TSBInteger minus(TSBInteger a, int b) {
        return assign(a.value - b);
    }
}
