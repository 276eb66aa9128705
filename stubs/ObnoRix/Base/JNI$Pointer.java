/* Stand-in for ObnoRix.Base.JNI$Pointer (absent here): a pointer for the native bridge, a block of
   native memory of a known size allocated through JNA (com.sun.jna.Memory), or a bare address. */
package ObnoRix.Base;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class JNI$Pointer {
    /** Null for the NULL pointer. */
    Pointer FPtr;
    long FSize;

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

    /** A copy of Data. */
    public static JNI$Pointer getInstance(byte[] Data) {
        JNI$Pointer p = getInstance(Data.length);
        p.FPtr.write(0, Data, 0, Data.length);
        return p;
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
