/* Stand-in for ObnoRix.Base.TElDynStruct (absent here): a C structure the subclasses describe
   field by field (doSerialize / doDeserialize), laid out with the platform's pointer and C long
   sizes. Each field sits at a multiple of min(its size, the packing); the packing is the
   Alignment given, where 1 (the code's default, Windows' one-byte cryptoki packing) means the
   platform's own: one byte on Windows, natural (8) elsewhere. getPointer hands the module a native
   copy, and deserialize reads the fields back from it. */
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.sun.jna.Platform;

import org.freepascal.rtl.TObject;

public class TElDynStruct extends TObject {
    protected int FAlignment = 1;
    protected int FPointerSize = JNI$Pointer.getPlatformSize();
    protected int FLongIntSize = JNI$Pointer.getPlatformLongIntSize();
    /** The widest field, which the structure as a whole is aligned to. */
    protected int FMaxFieldLength = 1;

    private ByteArrayOutputStream FOut;
    private byte[] FIn;
    private int FPos;
    private JNI$Pointer FNative;

    public TElDynStruct() {
    }

    public TElDynStruct(int Alignment, int PointerSize, int LongIntSize) {
        FAlignment = Alignment;
        FPointerSize = PointerSize;
        FLongIntSize = LongIntSize;
    }

    protected void doSerialize() {
    }

    protected void doDeserialize() {
    }

    private int packing() {
        return FAlignment > 1 ? FAlignment : Platform.isWindows() ? 1 : 8;
    }

    private int structAlignment() {
        return Math.max(1, Math.min(FMaxFieldLength, packing()));
    }

    private int pad(int Size) {
        int a = Math.max(1, Math.min(Size, packing()));
        int at = FOut != null ? FOut.size() : FPos;
        int n = (a - at % a) % a;
        if (FOut != null) {
            FOut.write(new byte[n], 0, n);
        } else {
            FPos += n;
        }
        return n;
    }

    private ByteBuffer order(ByteBuffer B) {
        return B.order(ByteOrder.nativeOrder());
    }

    /** The structure's bytes, trailing padding included. */
    public byte[] serialize() {
        FOut = new ByteArrayOutputStream();
        try {
            doSerialize();
            int a = structAlignment();
            int n = (a - FOut.size() % a) % a;
            FOut.write(new byte[n], 0, n);
            return FOut.toByteArray();
        } finally {
            FOut = null;
        }
    }

    public int getSize() {
        return serialize().length;
    }

    /** A native copy of the structure (replacing the previous one), for the module to fill. */
    public JNI$Pointer getPointer() {
        byte[] b = serialize();
        if (FNative != null) {
            FNative.free();
        }
        FNative = JNI$Pointer.getInstance(b.length);
        JNI$Pointer.copy(b, 0, FNative, 0, b.length);
        return FNative;
    }

    /** Reads the fields back from the native copy. */
    public void deserialize() {
        byte[] b = new byte[getSize()];
        JNI$Pointer.copy(FNative, 0, b, 0, b.length);
        readFrom(b, 0);
    }

    private int readFrom(byte[] Buffer, int Position) {
        FIn = Buffer;
        FPos = Position;
        doDeserialize();
        int a = structAlignment();
        FPos += (a - (FPos - Position) % a) % a;
        return FPos - Position;
    }

    public void writeByte(byte Value) {
        FOut.write(Value);
    }

    public int readByte() {
        return FIn[FPos++] & 0xff;
    }

    public void writeLongInt(long Value) {
        pad(FLongIntSize);
        ByteBuffer b = order(ByteBuffer.allocate(8));
        byte[] a = FLongIntSize == 4 ? b.putInt((int) Value).array() : b.putLong(Value).array();
        FOut.write(a, 0, FLongIntSize);
    }

    public long readLongInt() {
        pad(FLongIntSize);
        ByteBuffer b = order(ByteBuffer.wrap(FIn, FPos, FLongIntSize));
        FPos += FLongIntSize;
        return FLongIntSize == 4 ? b.getInt() & 0xFFFFFFFFL : b.getLong();
    }

    public void writePtr(JNI$Pointer Value) {
        pad(FPointerSize);
        ByteBuffer b = order(ByteBuffer.allocate(8));
        long v = Value == null ? 0 : Value.getValue();
        byte[] a = FPointerSize == 4 ? b.putInt((int) v).array() : b.putLong(v).array();
        FOut.write(a, 0, FPointerSize);
    }

    public JNI$Pointer readPtr() {
        pad(FPointerSize);
        ByteBuffer b = order(ByteBuffer.wrap(FIn, FPos, FPointerSize));
        FPos += FPointerSize;
        return JNI$Pointer.getInstance(FPointerSize == 4 ? b.getInt() & 0xFFFFFFFFL : b.getLong());
    }

    public void writeArray(byte[] Value) {
        FOut.write(Value, 0, Value.length);
    }

    public byte[] readArray(int Length) {
        byte[] r = java.util.Arrays.copyOfRange(FIn, FPos, FPos + Length);
        FPos += Length;
        return r;
    }

    /** A nested structure, in place. */
    public void writeStruct(TElDynStruct Value) {
        pad(Value.structAlignment());
        byte[] b = Value.serialize();
        FOut.write(b, 0, b.length);
    }

    public void readStruct(TElDynStruct Value) {
        pad(Value.structAlignment());
        FPos += Value.readFrom(FIn, FPos);
    }

    @Override
    public void Destroy() {
        if (FNative != null) {
            FNative.free();
            FNative = null;
        }
        super.Destroy();
    }
}
