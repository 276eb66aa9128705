/* SKELETON stand-in for ObnoRix.Base.SBPEM (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBPEM {
    public static boolean isBase64UnicodeSequence(byte[] p0, int p1, int p2) { /* SKELETON */ return false; }
    public static boolean isBase64Sequence(byte[] p0, int p1, int p2) { /* SKELETON */ return false; }
    public static int decode(byte[] p0, byte[][] p1, String p2, int[] p3, String[] p4) { /* SKELETON */ return 0; }
    public static boolean encode(byte[] p0, byte[][] p1, int[] p2, String p3, boolean p4, String p5) { /* SKELETON */ return false; }
    public static boolean encodeEx(byte[] p0, byte[][] p1, int[] p2, String p3, int p4, TSBSymmetricCryptoMode p5, String p6) { /* SKELETON */ return false; }
}
