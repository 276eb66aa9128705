/* Stand-in for the base library's general names list (ObnoRix.Base, absent here): the
   GeneralNames of an attribute certificate's issuer or of an IssuerSerial, a list of
   TElGeneralName. Directory names ([4]) are the kind this stand-in reads and writes. */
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

    /** Writes GeneralNames: a SEQUENCE of the names. */
    public boolean saveToTag(TElASN1ConstrainedTag Tag) {
        Tag.FFields.clear();
        Tag.setTagId((byte) 0x30);
        for (TElGeneralName n : FNames) {
            n.saveToTag((TElASN1SimpleTag) Tag.getField(Tag.addField(false)));
        }
        return true;
    }

    /** Reads GeneralNames; false when an entry is not a directory name. */
    public boolean loadFromTag(TElASN1ConstrainedTag Tag, boolean IgnoreTopSequence) {
        FNames.clear();
        if (!IgnoreTopSequence && !Tag.checkType((byte) 0x30, true)) {
            return false;
        }
        for (int i = 0; i < Tag.getCount(); i++) {
            if (!getName(add()).loadFromTag(Tag.getField(i))) {
                return false;
            }
        }
        return true;
    }
}
