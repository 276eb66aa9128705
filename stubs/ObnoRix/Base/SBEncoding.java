/* Stand-in for the base library's encoding unit (ObnoRix.Base, absent here). */
package ObnoRix.Base;

public final class SBEncoding {
    private SBEncoding() {
    }

    /** Hexadecimal text to bytes, two digits a byte. */
    public static byte[] base16DecodeString(String s) {
        return org.bouncycastle.util.encoders.Hex.decode(s);
    }
}
