/* Stand-in for ObnoRix.Base.TElStringList (absent here): an indexed list of strings on
   java.util.ArrayList. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElStringList extends TObject {
    final java.util.ArrayList<String> FItems = new java.util.ArrayList<>();

    public TElStringList() {
    }

    public int add(String S) {
        FItems.add(S);
        return FItems.size() - 1;
    }

    public int getCount() {
        return FItems.size();
    }

    public String getString(int Index) {
        return FItems.get(Index);
    }
}
