/* Stand-in for ObnoRix.Base.TElCustomUser (absent here): a named user with a password, and the
   helpers subclasses use to serialise themselves: an int is 4 bytes little-endian, a string its
   UTF-8 bytes and a buffer its bytes, each after a 4-byte length. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCustomUser extends TObject {
    protected String FName = "";
    protected String FPassword = "";

    public TElCustomUser() {
    }

    public TElCustomUser(String UserName) {
        FName = UserName;
    }

    public void setPassword(String Value) {
        FPassword = Value;
    }

    protected int estimateStringSize(String S) {
        return estimateBufferSize(SBStrUtils.strToUTF8(S));
    }

    protected int estimateBufferSize(byte[] B) {
        return 4 + (B == null ? 0 : B.length);
    }

    protected void writeInt(byte[][] Buffer, int[] Offset, int Value) {
        for (int i = 0; i < 4; i++) {
            Buffer[0][Offset[0]++] = (byte) (Value >>> (8 * i));
        }
    }

    protected void writeBuf(byte[][] Buffer, int[] Offset, byte[] Value) {
        int n = Value == null ? 0 : Value.length;
        writeInt(Buffer, Offset, n);
        if (n > 0) {
            System.arraycopy(Value, 0, Buffer[0], Offset[0], n);
        }
        Offset[0] += n;
    }

    protected void writeStr(byte[][] Buffer, int[] Offset, String Value) {
        writeBuf(Buffer, Offset, SBStrUtils.strToUTF8(Value));
    }

    protected int readInt(byte[] Buffer, int[] Offset) {
        int r = 0;
        for (int i = 0; i < 4; i++) {
            r |= (Buffer[Offset[0]++] & 0xFF) << (8 * i);
        }
        return r;
    }

    protected byte[] readBuf(byte[] Buffer, int[] Offset) {
        int n = readInt(Buffer, Offset);
        byte[] r = java.util.Arrays.copyOfRange(Buffer, Offset[0], Offset[0] + n);
        Offset[0] += n;
        return r;
    }

    protected String readStr(byte[] Buffer, int[] Offset) {
        return SBStrUtils.utf8ToStr(readBuf(Buffer, Offset));
    }
}
