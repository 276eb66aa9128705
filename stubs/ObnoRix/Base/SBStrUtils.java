/* Stand-in for the base library's string unit (ObnoRix.Base, absent here): string
   helpers on java.lang.String. */
package ObnoRix.Base;

public final class SBStrUtils {
    public static final String EmptyString = "";

    private SBStrUtils() {
    }

    public static String stringToUpper(String s) {
        return s == null ? "" : s.toUpperCase();
    }

    public static boolean stringEquals(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    public static String intToStr(long Value) {
        return Long.toString(Value);
    }

    /** Raises an error when s is no whole number. */
    public static int strToInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new EObnoRixError("'" + s + "' is not a valid integer value");
        }
    }

    public static int strToIntDef(String s, int Default) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return Default;
        }
    }

    public static String utf8ToStr(byte[] b) {
        return b == null ? "" : new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static byte[] strToUTF8(String s) {
        return s == null ? new byte[0] : s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String format(String Fmt, Object[] Params) {
        return EObnoRixError.format(Fmt, Params);
    }

    public static byte[] sbCopy(byte[] b) {
        return SBUtils.cloneArray(b);
    }

    /** Count bytes of b from Index (fewer when b ends first). */
    public static byte[] sbCopy(byte[] b, int Index, int Count) {
        return java.util.Arrays.copyOfRange(b, Index, Math.max(Index, Math.min(b.length, Index + Count)));
    }

    public static String lowerCase(String s) {
        return s.toLowerCase(java.util.Locale.ROOT);
    }

    /** The dotted form of OID content bytes. */
    public static String oidToStr(byte[] OID) {
        String s = SBConstants.oidString(OID);
        return s == null ? "" : s;
    }

    /** The 1-based position of Sub in S, 0 when absent (java.lang.String.indexOf, plus one; an
        empty Sub is found at position 1). */
    public static int stringIndexOf(String S, String Sub) {
        return S.indexOf(Sub) + 1;
    }

    /** Count bytes of b from Index. */
    public static byte[] copy(byte[] b, int Index, int Count) {
        return sbCopy(b, Index, Count);
    }
}
