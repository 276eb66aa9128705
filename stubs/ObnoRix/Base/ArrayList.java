/* Stand-in for ObnoRix.Base.ArrayList (absent here): the Pascal list on java.util.ArrayList, with
   the indexed names the converted code calls; add of an object hands back its index. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class ArrayList extends java.util.ArrayList<Object> {
    public int add(TObject Item) {
        super.add(Item);
        return size() - 1;
    }

    public int getCount() {
        return size();
    }

    public Object getItem(int Index) {
        return get(Index);
    }

    public void setItem(int Index, Object Item) {
        set(Index, Item);
    }

    public void removeAt(int Index) {
        remove(Index);
    }

    public void insert(int Index, Object Item) {
        add(Index, Item);
    }
}
