/* Stand-in for ObnoRix.Base.JNI$Pointer (absent here): a pointer for the native bridge, a block of
   native memory of a known size allocated through JNA (com.sun.jna.Memory), or a bare address. A
   block made from a Java array pins it as JNI does: free copies the native bytes back into the
   array. getPlatformSize and getPlatformLongIntSize give the native pointer and C long sizes. */
package ObnoRix.Base;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class JNI$Pointer {
    /** Null for the NULL pointer. */
    Pointer FPtr;
    long FSize;
    /** The pinned array and where the block starts in it. */
    byte[] FArray;
    int FOffset;

    JNI$Pointer(Pointer Ptr, long Size) {
        FPtr = Ptr;
        FSize = Size;
    }

    public static JNI$Pointer getNull() {
        return new JNI$Pointer(null, 0);
    }

    /** Size zeroed bytes. */
    public static JNI$Pointer getInstance(int Size) {
        Memory m = new Memory(Math.max(Size, 1));
        m.clear();
        return new JNI$Pointer(m, Size);
    }

    /** The memory at Address (NULL for 0), of unknown size. */
    public static JNI$Pointer getInstance(long Address) {
        return new JNI$Pointer(Address == 0 ? null : new Pointer(Address), 0);
    }

    /** A copy of Data, pinned. */
    public static JNI$Pointer getInstance(byte[] Data) {
        return getInstance(Data, 0);
    }

    /** A copy of Data from Offset on, pinned (free writes it back). */
    public static JNI$Pointer getInstance(byte[] Data, int Offset) {
        int n = Data == null ? 0 : Math.max(0, Data.length - Offset);
        JNI$Pointer p = getInstance(n);
        if (n > 0) {
            p.FPtr.write(0, Data, Offset, n);
            p.FArray = Data;
            p.FOffset = Offset;
        }
        return p;
    }

    /** A string's characters, one byte each (UTF-16LE when Wide), with no terminator. */
    public static JNI$Pointer getInstance(String S, boolean Wide) {
        byte[] b = S.getBytes(Wide ? java.nio.charset.StandardCharsets.UTF_16LE : java.nio.charset.StandardCharsets.ISO_8859_1);
        JNI$Pointer p = getInstance(b.length);
        p.FPtr.write(0, b, 0, b.length);
        return p;
    }

    /** Room for Count C longs (CK_ULONGs). */
    public static JNI$Pointer allocateNativeArray(int Count) {
        return getInstance(Count * com.sun.jna.Native.LONG_SIZE);
    }

    public long[] getNativeArrayAsLongs() {
        long[] r = new long[(int) (FSize / com.sun.jna.Native.LONG_SIZE)];
        for (int i = 0; i < r.length; i++) {
            r[i] = JNI.unsigned(FPtr.getNativeLong((long) i * com.sun.jna.Native.LONG_SIZE));
        }
        return r;
    }

    public long getValue() {
        return Pointer.nativeValue(FPtr);
    }

    public boolean isNull() {
        return FPtr == null;
    }

    public static int getPlatformSize() {
        return com.sun.jna.Native.POINTER_SIZE;
    }

    public static int getPlatformLongIntSize() {
        return com.sun.jna.Native.LONG_SIZE;
    }

    public byte[] getContent() {
        return FPtr == null ? new byte[0] : FPtr.getByteArray(0, (int) FSize);
    }

    /** The zero-terminated string at the start of the block: UTF-16LE when Unicode, else 8-bit. */
    public String getContentAsString(boolean Unicode) {
        byte[] b = getContent();
        int step = Unicode ? 2 : 1;
        int n = 0;
        while (n + step <= b.length && (b[n] != 0 || (Unicode && b[n + 1] != 0))) {
            n += step;
        }
        return new String(b, 0, n, Unicode ? java.nio.charset.StandardCharsets.UTF_16LE : java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public void free() {
        if (FArray != null && FPtr != null) {
            FPtr.read(0, FArray, FOffset, (int) FSize);
            FArray = null;
        }
        if (FPtr instanceof Memory) {
            ((Memory) FPtr).close();
        }
        FPtr = null;
        FSize = 0;
    }

    public static void copy(JNI$Pointer Src, int SrcIndex, byte[] Dest, int DestIndex, int Count) {
        Src.FPtr.read(SrcIndex, Dest, DestIndex, Count);
    }

    public static void copy(byte[] Src, int SrcIndex, JNI$Pointer Dest, int DestIndex, int Count) {
        Dest.FPtr.write(DestIndex, Src, SrcIndex, Count);
    }
}
