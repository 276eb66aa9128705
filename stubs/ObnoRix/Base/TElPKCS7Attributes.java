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
            values.addRange(FValues.get(i));
            Dest.FValues.add(values);
        }
    }

    /** The encoded Attribute SEQUENCE of an entry: SEQUENCE { OID, SET { values in list order } }. */
    public byte[] getRawAttributeSequence(int Index) {
        byte[][] values = new byte[FValues.get(Index).getCount()][];
        for (int j = 0; j < values.length; j++) {
            values[j] = FValues.get(Index).getItem(j);
        }
        return SBASN1.writeArraySequence(new byte[][]{SBASN1.writeOID(FAttributes.get(Index)), SBASN1.writeSet(values)});
    }

    /** The sequences are encoded from the entries whenever they are read, so none is ever stale:
        there is nothing kept to bring up to date. */
    public void recalculateRawAttributeSequences() {
    }

    /** Orders the entries by their encoded sequences, as DER orders a SET OF (octets compared
        unsigned; no encoding is a proper prefix of another, so padding never counts). */
    public void sortLexicographically() {
        int n = getCount();
        Integer[] order = new Integer[n];
        byte[][] enc = new byte[n][];
        for (int i = 0; i < n; i++) {
            order[i] = i;
            enc[i] = getRawAttributeSequence(i);
        }
        java.util.Arrays.sort(order, (a, b) -> SBUtils.compareArrays(enc[a], enc[b]));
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

    /** The entries, in list order, as a SET OF Attribute (tag 0x31). */
    byte[] encode() {
        byte[][] items = new byte[getCount()][];
        for (int i = 0; i < items.length; i++) {
            items[i] = getRawAttributeSequence(i);
        }
        return SBASN1.writeSet(items);
    }

    /** Writes the SET OF Attribute into Buffer. When Size[0] (the room) is too small, Size[0] gets
        the length needed and false is returned; otherwise Size[0] gets the length written. */
    public boolean saveToBuffer(byte[] Buffer, int[] Size) {
        return TElCustomCryptoKey.output(encode(), new byte[][]{Buffer}, 0, Size);
    }
}
