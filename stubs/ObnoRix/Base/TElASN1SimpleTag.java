/* Stand-in for ObnoRix.Base.TElASN1SimpleTag (absent here): a primitive DER element, its tag id
   and content octets. */
package ObnoRix.Base;

public class TElASN1SimpleTag extends TElASN1CustomTag {
    protected byte[] FContent = new byte[0];

    public static TElASN1SimpleTag createInstance() {
        return new TElASN1SimpleTag();
    }

    @Override
    public boolean getIsConstrained() {
        return false;
    }

    public byte[] getContent() {
        return FContent.clone();
    }

    public void setContent(byte[] Value) {
        FContent = Value == null ? new byte[0] : Value.clone();
    }

    @Override
    byte[] encodeContent() {
        return FContent;
    }

    @Override
    int decode(byte[] Buffer, int Offset, int Limit) {
        int[] h = readHeader(Buffer, Offset, Limit);
        if (h == null || h[2] < 0) {
            return -1;
        }
        FTagId = (byte) h[0];
        FContent = java.util.Arrays.copyOfRange(Buffer, Offset + h[1], Offset + h[1] + h[2]);
        FTagOffset = Offset;
        FTagSize = h[1] + h[2];
        return FTagSize;
    }
}
