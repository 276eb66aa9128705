/* Stand-in for the base library's content part (ObnoRix.Base, absent here; the name is taken
   from its use as one piece of a PKCS#7 message's content): a run of bytes held in memory or a
   region of a TElStream, read by position. Messages keep their (encrypted) content as a list of
   these, and TElCMSContent its sources. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElPKCS7ContentPart extends TObject {
    protected byte[] FBuffer = new byte[0];
    protected TElStream FStream;
    protected long FOffset;
    protected long FSize;

    public TElPKCS7ContentPart() {
    }

    /** The part holds a copy of Buffer. */
    public void init(byte[] Buffer) {
        init(Buffer, 0, Buffer == null ? 0 : Buffer.length);
    }

    public void init(byte[] Buffer, int StartIndex, int Count) {
        FBuffer = SBUtils.cloneArray(Buffer, StartIndex, Count);
        FStream = null;
        FOffset = 0;
        FSize = FBuffer.length;
    }

    /** The part is Size bytes of Stream from Offset (read when needed; Size < 0: to the end). */
    public void init(TElStream Stream, long Offset, long Size) {
        FBuffer = new byte[0];
        FStream = Stream;
        FOffset = Offset;
        FSize = Size < 0 ? Math.max(0, Stream.getLength() - Offset) : Size;
    }

    public long getSize() {
        return FSize;
    }

    /** Copies up to Count bytes from Position of the part into Buffer at Offset; returns the
        number copied (0 past the end). */
    public int read(byte[] Buffer, int Offset, int Count, long Position) {
        int n = (int) Math.max(0, Math.min(Count, FSize - Position));
        if (n == 0) {
            return 0;
        }
        if (FStream == null) {
            System.arraycopy(FBuffer, (int) Position, Buffer, Offset, n);
            return n;
        }
        FStream.setPosition(FOffset + Position);
        return SBStreams.streamRead(FStream, new byte[][]{Buffer}, Offset, n);
    }

    /** The whole part. */
    public byte[] toBuffer() {
        byte[] result = new byte[(int) FSize];
        int n = read(result, 0, result.length, 0);
        return n == result.length ? result : SBUtils.cloneArray(result, 0, n);
    }

    /** Makes Dest a part over the same bytes (the same stream region, or the same data). */
    public void clone(TElPKCS7ContentPart Dest) {
        Dest.FBuffer = FBuffer;
        Dest.FStream = FStream;
        Dest.FOffset = FOffset;
        Dest.FSize = FSize;
    }
}
