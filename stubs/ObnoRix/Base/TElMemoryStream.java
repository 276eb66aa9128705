/* Stand-in for ObnoRix.Base.TElMemoryStream (absent here): a stream over a growing byte array. */
package ObnoRix.Base;

public class TElMemoryStream extends TElStream {
    private byte[] FData = new byte[256];
    private int FSize;
    private int FPosition;

    public TElMemoryStream() {
    }

    @Override
    public long getPosition() {
        return FPosition;
    }

    @Override
    public void setPosition(long Value) {
        FPosition = (int) Math.max(0, Value);
    }

    @Override
    public long getLength() {
        return FSize;
    }

    /** Cuts the stream to at most Value bytes. */
    void truncate(long Value) {
        FSize = (int) Math.min(FSize, Math.max(0, Value));
        FPosition = Math.min(FPosition, FSize);
    }

    @Override
    public int read(byte[] Buffer, int Offset, int Count) {
        int n = Math.max(0, Math.min(Count, FSize - FPosition));
        System.arraycopy(FData, FPosition, Buffer, Offset, n);
        FPosition += n;
        return n;
    }

    @Override
    public void write(byte[] Buffer, int Offset, int Count) {
        if (Count <= 0) {
            return;
        }
        int end = FPosition + Count;
        if (end > FData.length) {
            FData = java.util.Arrays.copyOf(FData, Math.max(end, FData.length * 2));
        }
        System.arraycopy(Buffer, Offset, FData, FPosition, Count);
        FPosition = end;
        FSize = Math.max(FSize, end);
    }
}
