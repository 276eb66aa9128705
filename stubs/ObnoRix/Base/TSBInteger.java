/* SKELETON stand-in for ObnoRix.Base.TSBInteger (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TSBInteger {
    public TSBInteger() { /* SKELETON */ }
    public static TSBInteger assign(int p0) { /* SKELETON */ return null; }
    public static int assign(TSBInteger p0) { /* SKELETON */ return 0; }
    public int value;
    public static boolean lower(TSBInteger p0, int p1) { /* SKELETON */ return false; }
    public static boolean not_equal(TSBInteger p0, int p1) { /* SKELETON */ return false; }
    public static boolean equal(TSBInteger p0, int p1) { /* SKELETON */ return false; }
    public static boolean greater(TSBInteger p0, int p1) { /* SKELETON */ return false; }
    public static boolean greater(TSBInteger p0, TSBInteger p1) { /* SKELETON */ return false; }
    public void fpcDeepCopy(TSBInteger p0) { /* SKELETON */  }
    public static TSBInteger minus(TSBInteger p0, int p1) { /* SKELETON */ return null; }
    public static TSBInteger plus(TSBInteger p0, int p1) { /* SKELETON */ return null; }
    public static boolean equal(TSBInteger p0, TSBInteger p1) { /* SKELETON */ return false; }
}
