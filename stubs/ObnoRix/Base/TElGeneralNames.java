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

    /** Writes GeneralNames: a SEQUENCE of [4] directory names. */
    public boolean saveToTag(TElASN1ConstrainedTag Tag) {
        Tag.FFields.clear();
        Tag.setTagId((byte) 0x30);
        for (TElGeneralName n : FNames) {
            TElASN1ConstrainedTag dn = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
            dn.setTagId((byte) 0xA4);
            n.getDirectoryName().saveToTag((TElASN1ConstrainedTag) dn.getField(dn.addField(true)));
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
            TElASN1CustomTag t = Tag.getField(i);
            if (!t.checkType((byte) 0xA4, true) || ((TElASN1ConstrainedTag) t).getCount() != 1
                    || !getName(add()).getDirectoryName().loadFromTag(
                        (TElASN1ConstrainedTag) ((TElASN1ConstrainedTag) t).getField(0), false)) {
                return false;
            }
        }
        return true;
    }
}
