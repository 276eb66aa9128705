/* Stand-in for the Pascal runtime's system unit (org.freepascal.rtl, absent here): dynamic array
   sizing, typed-constant tables read from their string form, string compare and concatenation,
   in plain Java. */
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

    /** A typed byte-array constant packed two bytes a character, high byte first. */
    public static void fpc_tcon_byte_array_from_string(String s, byte[] Dest, int Start, int Count) {
        for (int i = 0; i < Count && i / 2 < s.length(); i++) {
            Dest[Start + i] = (byte) (i % 2 == 0 ? s.charAt(i / 2) >> 8 : s.charAt(i / 2));
        }
    }

    /** A set constant of Sample's enum type packed into a string: the set's bytes two a
        character, high byte first; element i is bit 7 - i mod 8 of byte i div 8 (the
        big-endian set layout of the JVM target). */
    public static <E extends Enum<E>> java.util.EnumSet<E> fpc_enumset_from_string(E Sample, String s) {
        java.util.EnumSet<E> set = java.util.EnumSet.noneOf(Sample.getDeclaringClass());
        for (E e : Sample.getDeclaringClass().getEnumConstants()) {
            int i = e.ordinal();
            if (i / 16 < s.length() && ((s.charAt(i / 16) >> (15 - i % 16)) & 1) != 0) {
                set.add(e);
            }
        }
        return set;
    }

    public static int fpc_unicodestr_compare_equal(Object a, String b) {
        String s = a == null ? "" : a.toString();
        return s.equals(b == null ? "" : b) ? 0 : 1;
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

    public static void fillchar(byte[] Buf, int Count, byte Value) {
        java.util.Arrays.fill(Buf, 0, Math.min(Count, Buf.length), Value);
    }

    /** Set assignment: Dest takes the members of Source. */
    public static <E extends Enum<E>> void fpc_enumset_copy(EnumSet<E> Source, EnumSet<E> Dest) {
        if (Source != Dest) {
            Dest.clear();
            Dest.addAll(Source);
        }
    }

    public static void fpc_unicodestr_concat(String[] Dest, String A, String B) {
        Dest[0] = (A == null ? "" : A) + (B == null ? "" : B);
    }

    /** Copies Src's elements into Dest (Start and Count -1: all of them). */
    public static void fpc_copy_shallow_array(Object Src, Object Dest, int Start, int Count) {
        if (Src != null) {
            int n = Count < 0 ? java.lang.reflect.Array.getLength(Src) : Count;
            System.arraycopy(Src, Math.max(Start, 0), Dest, 0, n);
        }
    }
}
