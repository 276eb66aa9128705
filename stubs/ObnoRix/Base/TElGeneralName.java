/* Stand-in for the base library's general name (ObnoRix.Base, absent here): the kind of name and,
   for a directory name, the distinguished name it holds; reads and writes the directory-name
   form through the tag classes. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElGeneralName extends TObject {
    private final TElRelativeDistinguishedName FDirectoryName = new TElRelativeDistinguishedName();
    private TSBGeneralName FNameType = TSBGeneralName.gnDirectoryName;

    public TElGeneralName() {
    }

    public TElRelativeDistinguishedName getDirectoryName() {
        return FDirectoryName;
    }

    public TSBGeneralName getNameType() {
        return FNameType;
    }

    public void setNameType(TSBGeneralName Value) {
        FNameType = Value;
    }

    /** Reads a general name from Tag: a directory name ([4] around a Name); false for any other
        kind of name, which this class does not hold. */
    public boolean loadFromTag(TElASN1CustomTag Tag) {
        if (Tag == null || !Tag.checkType((byte) 0xA4, true) || ((TElASN1ConstrainedTag) Tag).getCount() != 1
                || !((TElASN1ConstrainedTag) Tag).getField(0).getIsConstrained()) {
            return false;
        }
        FNameType = TSBGeneralName.gnDirectoryName;
        return FDirectoryName.loadFromTag((TElASN1ConstrainedTag) ((TElASN1ConstrainedTag) Tag).getField(0), false);
    }

    /** Makes Tag the directory name: [4] around the Name. */
    public void saveToTag(TElASN1SimpleTag Tag) {
        TElASN1ConstrainedTag name = TElASN1ConstrainedTag.createInstance();
        FDirectoryName.saveToTag(name);
        Tag.setTagId((byte) 0xA4);
        Tag.setContent(name.encode());
    }
}
