/* Stand-in for ObnoRix.Base.TElASN1ConstrainedTag (absent here): a constructed DER element holding
   its fields. A tag that is loaded acts as the container of the elements read. */
package ObnoRix.Base;

import java.util.ArrayList;

public class TElASN1ConstrainedTag extends TElASN1CustomTag {
    protected final ArrayList<TElASN1CustomTag> FFields = new ArrayList<>();

    public static TElASN1ConstrainedTag createInstance() {
        return new TElASN1ConstrainedTag();
    }

    @Override
    public boolean getIsConstrained() {
        return true;
    }

    public int getCount() {
        return FFields.size();
    }

    public TElASN1CustomTag getField(int Index) {
        return Index >= 0 && Index < FFields.size() ? FFields.get(Index) : null;
    }

    /** Appends a new constructed or primitive field and returns its index. */
    public int addField(boolean Constrained) {
        FFields.add(Constrained ? new TElASN1ConstrainedTag() : new TElASN1SimpleTag());
        return FFields.size() - 1;
    }

    @Override
    byte[] encodeContent() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (TElASN1CustomTag t : FFields) {
            byte[] b = t.encode();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** Reads the single element at Offset (within Offset..Offset+Size) as the only field of this
        tag; returns its length, or 0 when nothing could be read. */
    public int loadFromBufferSingle(byte[] Buffer, int Offset, int Size) {
        FFields.clear();
        if (Buffer == null || Offset < 0 || Size <= 0) {
            return 0;
        }
        int limit = Math.min(Buffer.length, Offset + Size);
        int[] h = readHeader(Buffer, Offset, limit);
        if (h == null) {
            return 0;
        }
        TElASN1CustomTag t = createFor(h[0]);
        int n = t.decode(Buffer, Offset, limit);
        if (n <= 0) {
            return 0;
        }
        FFields.add(t);
        return n;
    }

    /** Reads the single element at the start of Buffer, as the overload above. */
    public int loadFromBufferSingle(byte[] Buffer) {
        return loadFromBufferSingle(Buffer, 0, Buffer == null ? 0 : Buffer.length);
    }

    /** Drops the fields. */
    public void clear() {
        FFields.clear();
    }

    /** As the container of a whole buffer: every element becomes a field. */
    @Override
    public boolean loadFromBuffer(byte[] Buffer) {
        FFields.clear();
        if (Buffer == null) {
            return false;
        }
        FTagOffset = 0;
        FTagSize = Buffer.length;
        return readFields(Buffer, 0, Buffer.length, false) == Buffer.length;
    }

    /** Reads fields from Offset up to Limit (or up to an end-of-contents marker); returns the
        position reached, or -1. */
    private int readFields(byte[] Buffer, int Offset, int Limit, boolean UntilEoc) {
        int p = Offset;
        while (p < Limit) {
            if (UntilEoc && p + 1 < Limit && Buffer[p] == 0 && Buffer[p + 1] == 0) {
                return p + 2;
            }
            int[] h = readHeader(Buffer, p, Limit);
            if (h == null) {
                return -1;
            }
            TElASN1CustomTag t = createFor(h[0]);
            int n = t.decode(Buffer, p, Limit);
            if (n <= 0) {
                return -1;
            }
            FFields.add(t);
            p += n;
        }
        return UntilEoc ? -1 : p;
    }

    @Override
    int decode(byte[] Buffer, int Offset, int Limit) {
        int[] h = readHeader(Buffer, Offset, Limit);
        if (h == null) {
            return -1;
        }
        FFields.clear();
        FTagId = (byte) h[0];
        FTagOffset = Offset;
        int start = Offset + h[1];
        int end;
        if (h[2] < 0) {
            end = readFields(Buffer, start, Limit, true);
        } else {
            end = readFields(Buffer, start, start + h[2], false);
        }
        if (end < 0) {
            return -1;
        }
        FTagSize = end - Offset;
        return FTagSize;
    }
}
