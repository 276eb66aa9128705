/* Stand-in for the Pascal runtime's system unit (org.freepascal.rtl, absent here): dynamic array
   sizing, typed-constant tables read from their string form, string compare and concatenation. */
package org.freepascal.rtl;

import java.util.EnumSet;

public final class system {
    private system() {
    }

    /** SetLength: copies what fits of Src into the new array Dest and returns Dest. */
    public static Object fpc_setlength_dynarr_generic(Object Src, Object Dest, boolean Zero, boolean Copy) {
        if (Src != null && Copy) {
            int n = Math.min(java.lang.reflect.Array.getLength(Src), java.lang.reflect.Array.getLength(Dest));
            System.arraycopy(Src, 0, Dest, 0, n);
        }
        return Dest;
    }

    /** Clears managed elements (dynamic arrays) from index Start on. */
    public static void fpc_initialize_array_dynarr(Object[] Arr, int Start) {
        for (int i = Start; i < Arr.length; i++) {
            Arr[i] = null;
        }
    }

    public static void fpc_initialize_array_unicodestring(String[] Arr, int Start) {
        for (int i = Start; i < Arr.length; i++) {
            Arr[i] = "";
        }
    }

    /** A table of 32-bit values stored two UTF-16 characters a value, high half first. */
    public static void fpc_tcon_longint_array_from_string(String s, int[] Dest, int Start, int Count) {
        for (int i = 0; i < Count && 2 * i + 1 < s.length(); i++) {
            Dest[Start + i] = (s.charAt(2 * i) << 16) | s.charAt(2 * i + 1);
        }
    }

    /** A table of bytes stored one character a byte. */
    public static void fpc_tcon_byte_array_from_string(String s, byte[] Dest, int Start, int Count) {
        for (int i = 0; i < Count && i < s.length(); i++) {
            Dest[Start + i] = (byte) s.charAt(i);
        }
    }

    public static int fpc_unicodestr_compare_equal(Object a, String b) {
        String s = a == null ? "" : a.toString();
        return s.equals(b == null ? "" : b) ? 0 : 1;
    }

    public static void fpc_unicodestr_concat(String[] Dest, String a, Object b) {
        Dest[0] = (a == null ? "" : a) + (b == null ? "" : b.toString());
    }

    public static void fpc_unicodestr_concat_multi(String[] Dest, String[] Parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : Parts) {
            if (p != null) {
                sb.append(p);
            }
        }
        Dest[0] = sb.toString();
    }

    public static void fpc_copy_shallow_array(byte[] Src, byte[] Dest, int From, int Count) {
        int start = From < 0 ? 0 : From;
        int n = Count < 0 ? Src.length - start : Count;
        System.arraycopy(Src, start, Dest, 0, Math.min(n, Dest.length));
    }

    public static void fillchar(byte[] Buf, int Count, byte Value) {
        java.util.Arrays.fill(Buf, 0, Math.min(Count, Buf.length), Value);
    }

    public static <E extends Enum<E>> void fpc_enumset_copy(EnumSet<E> Src, EnumSet<E> Dest) {
        Dest.clear();
        Dest.addAll(Src);
    }
}
