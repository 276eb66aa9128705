/* Stand-in for the base library's encoding unit (ObnoRix.Base, absent here). */
package ObnoRix.Base;

public final class SBEncoding {
    private SBEncoding() {
    }

    /** Hexadecimal text to bytes, two digits a byte. */
    public static byte[] base16DecodeString(String s) {
        return org.bouncycastle.util.encoders.Hex.decode(s);
    }

    public static void base64Decode(byte[] p0, byte[][] p1, int[] p2) { /* SKELETON */ }
    public static void base64UnicodeDecode(byte[] p0, byte[][] p1, int[] p2) { /* SKELETON */ }
}
