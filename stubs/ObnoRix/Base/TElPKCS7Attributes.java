/* Stand-in for ObnoRix.Base.TElPKCS7Attributes (absent here): a list of attributes, each an OID
   (content octets) with its values (each value's DER encoding); the encoded Attribute SEQUENCEs
   are made from them on demand, in plain Java. */
package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElPKCS7Attributes extends TObject {
    private final ArrayList<byte[]> FAttributes = new ArrayList<>();
    private final ArrayList<TElByteArrayList> FValues = new ArrayList<>();

    public TElPKCS7Attributes() {
    }

    public int getCount() {
        return FAttributes.size();
    }

    /** Grows the list with empty attributes or cuts it to Value entries. */
    public void setCount(int Value) {
        while (FAttributes.size() > Value) {
            remove(FAttributes.size() - 1);
        }
        while (FAttributes.size() < Value) {
            FAttributes.add(new byte[0]);
            FValues.add(new TElByteArrayList());
        }
    }

    public void clear() {
        setCount(0);
    }

    public void remove(int Index) {
        FAttributes.remove(Index);
        FValues.remove(Index);
    }

    public byte[] getAttribute(int Index) {
        return FAttributes.get(Index);
    }

    public void setAttribute(int Index, byte[] Value) {
        FAttributes.set(Index, SBUtils.cloneArray(Value));
    }

    public TElByteArrayList getValue(int Index) {
        return FValues.get(Index);
    }

    /** Replaces Dest's entries with copies of these. */
    public void copy(TElPKCS7Attributes Dest) {
        Dest.clear();
        for (int i = 0; i < getCount(); i++) {
            Dest.FAttributes.add(SBUtils.cloneArray(FAttributes.get(i)));
            TElByteArrayList values = new TElByteArrayList();
            for (int j = 0; j < FValues.get(i).getCount(); j++) {
                values.add(FValues.get(i).getItem(j));
            }
            Dest.FValues.add(values);
        }
    }

    /** SEQUENCE { OID, SET { values in list order } } of an entry. */
    byte[] encodeAttribute(int Index) {
        byte[][] values = new byte[FValues.get(Index).getCount()][];
        for (int j = 0; j < values.length; j++) {
            values[j] = FValues.get(Index).getItem(j);
        }
        return SBASN1.writeArraySequence(new byte[][]{SBASN1.writeOID(FAttributes.get(Index)), SBASN1.writeSet(values)});
    }

    /** The encoded Attribute SEQUENCE of an entry. */
    public byte[] getRawAttributeSequence(int Index) {
        return encodeAttribute(Index);
    }

    /** The sequences are encoded from the entries whenever they are read, so none is ever stale:
        there is nothing kept to bring up to date. */
    public void recalculateRawAttributeSequences() {
    }

    /** Orders the entries by their encoded sequences, as DER orders a SET OF (octets compared
        unsigned, a shorter encoding padded with zeros). */
    public void sortLexicographically() {
        int n = getCount();
        Integer[] order = new Integer[n];
        byte[][] enc = new byte[n][];
        for (int i = 0; i < n; i++) {
            order[i] = i;
            enc[i] = getRawAttributeSequence(i);
        }
        java.util.Arrays.sort(order, (a, b) -> compareDER(enc[a], enc[b]));
        ArrayList<byte[]> attrs = new ArrayList<>();
        ArrayList<TElByteArrayList> values = new ArrayList<>();
        for (Integer i : order) {
            attrs.add(FAttributes.get(i));
            values.add(FValues.get(i));
        }
        for (int i = 0; i < n; i++) {
            FAttributes.set(i, attrs.get(i));
            FValues.set(i, values.get(i));
        }
    }

    static int compareDER(byte[] A, byte[] B) {
        for (int i = 0; i < Math.max(A.length, B.length); i++) {
            int a = i < A.length ? A[i] & 0xff : 0;
            int b = i < B.length ? B[i] & 0xff : 0;
            if (a != b) {
                return a - b;
            }
        }
        return 0;
    }

    /** The entries, in list order, as a SET OF Attribute (tag 0x31). */
    byte[] encode() {
        byte[][] items = new byte[getCount()][];
        for (int i = 0; i < items.length; i++) {
            items[i] = encodeAttribute(i);
        }
        return SBASN1.writeSet(items);
    }

    /** Writes the SET OF Attribute into Buffer. When Size[0] (the room) is too small, Size[0] gets
        the length needed and false is returned; otherwise Size[0] gets the length written. */
    public boolean saveToBuffer(byte[] Buffer, int[] Size) {
        byte[] enc = encode();
        if (Size[0] < enc.length || Buffer == null || Buffer.length < enc.length) {
            Size[0] = enc.length;
            return false;
        }
        System.arraycopy(enc, 0, Buffer, 0, enc.length);
        Size[0] = enc.length;
        return true;
    }
}
