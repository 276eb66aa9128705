/* Stand-in for ObnoRix.Base.TElByteArrayList (absent here): an ordered list of byte arrays, kept
   in a java.util.ArrayList. */
package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElByteArrayList extends TObject {
    private final ArrayList<byte[]> FItems = new ArrayList<>();

    public TElByteArrayList() {
    }

    public int getCount() {
        return FItems.size();
    }

    public byte[] getItem(int Index) {
        return FItems.get(Index).clone();
    }

    /** Appends a copy of Value; returns its index. */
    public int add(byte[] Value) {
        FItems.add(Value == null ? new byte[0] : Value.clone());
        return FItems.size() - 1;
    }

    public void clear() {
        FItems.clear();
    }

    /** The index of the first item with the same bytes, or -1. */
    public int indexOf(byte[] Value) {
        for (int i = 0; i < FItems.size(); i++) {
            if (java.util.Arrays.equals(FItems.get(i), Value)) {
                return i;
            }
        }
        return -1;
    }

    public void addRange(TElByteArrayList List) {
        for (int i = 0; i < List.getCount(); i++) {
            add(List.getItem(i));
        }
    }

    public void delete(int Index) {
        FItems.remove(Index);
    }

    public void insert(int Index, byte[] Value) {
        FItems.add(Index, Value == null ? new byte[0] : Value.clone());
    }

    public void setItem(int Index, byte[] Value) {
        FItems.set(Index, Value == null ? new byte[0] : Value.clone());
    }
}
