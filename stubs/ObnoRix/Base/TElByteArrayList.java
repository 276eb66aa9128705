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
}
