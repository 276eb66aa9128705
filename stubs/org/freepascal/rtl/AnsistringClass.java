/* Stand-in for the Pascal runtime's ANSI string helpers (org.freepascal.rtl, absent here). */
package org.freepascal.rtl;

public final class AnsistringClass {
    private AnsistringClass() {
    }

    /** A literal whose characters are its bytes, in the given code page (0: as written). */
    public static String CreateFromLiteralStringBytes(String s, short codePage) {
        return s;
    }
}
