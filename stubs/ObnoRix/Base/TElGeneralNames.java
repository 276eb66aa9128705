/* Stand-in for the base library's general names list (ObnoRix.Base, absent here): the
   GeneralNames of an attribute certificate's issuer, a list of TElGeneralName. */
package ObnoRix.Base;

import java.util.ArrayList;

public class TElGeneralNames {
    final ArrayList<TElGeneralName> FNames = new ArrayList<>();

    public void clear() {
        FNames.clear();
    }

    /** Appends an empty name; returns its index. */
    public int add() {
        FNames.add(new TElGeneralName());
        return FNames.size() - 1;
    }

    public TElGeneralName getName(int Index) {
        return FNames.get(Index);
    }
}
