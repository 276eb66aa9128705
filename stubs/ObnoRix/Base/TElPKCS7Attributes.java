/* Stand-in for ObnoRix.Base.TElPKCS7Attributes (absent here): a list of attributes, each an OID
   (content octets) with its values (each value's DER encoding). */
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
            FAttributes.remove(FAttributes.size() - 1);
            FValues.remove(FValues.size() - 1);
        }
        while (FAttributes.size() < Value) {
            FAttributes.add(new byte[0]);
            FValues.add(new TElByteArrayList());
        }
    }

    public byte[] getAttribute(int Index) {
        return FAttributes.get(Index);
    }

    void setAttribute(int Index, byte[] Value) {
        FAttributes.set(Index, SBUtils.cloneArray(Value));
    }

    public TElByteArrayList getValue(int Index) {
        return FValues.get(Index);
    }
}
