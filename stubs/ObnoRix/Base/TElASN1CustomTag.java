/* Stand-in for ObnoRix.Base.TElASN1CustomTag (absent here): one node of a DER tag tree; the
   encoding and decoding of identifier and length octets is done here, in plain Java. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public abstract class TElASN1CustomTag extends TObject {
    /** The whole identifier octet, e.g. 0x30 SEQUENCE, 0xA0 context [0] constructed. */
    protected byte FTagId;
    protected boolean FWriteHeader = true;
    /** Offset and full length (header included) of the tag in the buffer it was loaded from. */
    protected int FTagOffset;
    protected int FTagSize;

    public abstract boolean getIsConstrained();

    /** The content octets as they are written under the header. */
    abstract byte[] encodeContent();

    /** Reads the element at Offset (header included) into this tag; returns the bytes used or -1. */
    abstract int decode(byte[] Buffer, int Offset, int Limit);

    public byte getTagId() {
        return FTagId;
    }

    public void setTagId(byte Value) {
        FTagId = Value;
    }

    public boolean checkType(byte TagId, boolean Constrained) {
        return FTagId == TagId && getIsConstrained() == Constrained;
    }

    public void setWriteHeader(boolean Value) {
        FWriteHeader = Value;
    }

    public int getTagOffset() {
        return FTagOffset;
    }

    public int getTagSize() {
        return FTagSize;
    }

    /** The DER encoding of this tag (only the content when the header is switched off). */
    byte[] encode() {
        byte[] content = encodeContent();
        return FWriteHeader ? SBASN1.writePrimitive(FTagId, content) : content;
    }

    /** Writes the encoding to Buffer[0] at Offset. When Size[0] (the room) is too small, Size[0]
        gets the length needed and false is returned; otherwise Size[0] gets the length written. */
    public boolean saveToBuffer(byte[][] Buffer, int Offset, int[] Size) {
        byte[] enc = encode();
        if (Size[0] < enc.length) {
            Size[0] = enc.length;
            return false;
        }
        if (Buffer[0] == null || Buffer[0].length < Offset + enc.length) {
            byte[] b = new byte[Offset + enc.length];
            if (Buffer[0] != null) {
                System.arraycopy(Buffer[0], 0, b, 0, Math.min(Buffer[0].length, b.length));
            }
            Buffer[0] = b;
        }
        System.arraycopy(enc, 0, Buffer[0], Offset, enc.length);
        Size[0] = enc.length;
        return true;
    }

    public boolean saveToBuffer(byte[][] Buffer, int[] Size) {
        return saveToBuffer(Buffer, 0, Size);
    }

    /** Writes into Buffer itself, which the caller sized after a first call that asked the size. */
    public boolean saveToBuffer(byte[] Buffer, int Offset, int[] Size) {
        return saveToBuffer(new byte[][]{Buffer}, Offset, Size);
    }

    public boolean saveToBuffer(byte[] Buffer, int Offset, TSBInteger Size) {
        int[] size = {Size.value};
        boolean ok = saveToBuffer(Buffer, Offset, size);
        Size.value = size[0];
        return ok;
    }

    public boolean saveToBuffer(byte[] Buffer, TSBInteger Size) {
        return saveToBuffer(Buffer, 0, Size);
    }

    public void saveToStream(TElStream Stream) {
        byte[] enc = encode();
        Stream.write(enc, 0, enc.length);
    }

    /** Reads the buffer: a constrained tag takes every element of it as its fields, a simple tag
        takes the one element the buffer holds. */
    public boolean loadFromBuffer(byte[] Buffer) {
        if (Buffer == null) {
            return false;
        }
        return decode(Buffer, 0, Buffer.length) == Buffer.length;
    }

    /** Reads Size bytes of Buffer from Index. */
    public boolean loadFromBuffer(byte[] Buffer, int Index, int Size) {
        return loadFromBuffer(SBUtils.cloneArray(Buffer, Index, Size));
    }

    /** Parses an identifier and length at Offset: {tag byte, header length, content length}, or
        null when they are malformed or run past Limit. Content length -1 is the indefinite form. */
    static int[] readHeader(byte[] Buffer, int Offset, int Limit) {
        if (Offset + 2 > Limit) {
            return null;
        }
        int tag = Buffer[Offset] & 0xff;
        if ((tag & 0x1f) == 0x1f) {
            return null; // multi-byte tag numbers are not held by a one-byte tag id
        }
        int p = Offset + 1;
        int l = Buffer[p++] & 0xff;
        long len;
        if (l < 0x80) {
            len = l;
        } else if (l == 0x80) {
            if ((tag & 0x20) == 0) {
                return null;
            }
            len = -1;
        } else {
            int n = l & 0x7f;
            if (n > 4 || p + n > Limit) {
                return null;
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (Buffer[p++] & 0xff);
            }
        }
        if (len > Integer.MAX_VALUE || (len >= 0 && p + len > Limit)) {
            return null;
        }
        return new int[]{tag, p - Offset, (int) len};
    }

    /** A new tag of the kind the identifier octet says (constructed or primitive). */
    static TElASN1CustomTag createFor(int Tag) {
        return (Tag & 0x20) != 0 ? new TElASN1ConstrainedTag() : new TElASN1SimpleTag();
    }
}
