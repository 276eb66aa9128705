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

    /** Writes the name (a directory name: [4] holding the Name) as the content of Tag, whose own
        header is switched off. */
    public void saveToTag(TElASN1SimpleTag Tag) {
        TElASN1ConstrainedTag t = new TElASN1ConstrainedTag();
        t.setTagId((byte) 0xA4);
        FDirectoryName.saveToTag((TElASN1ConstrainedTag) t.getField(t.addField(true)));
        Tag.setWriteHeader(false);
        Tag.setContent(t.encode());
    }

    /** Reads a directory name ([4] holding a Name); false for any other tag. */
    public boolean loadFromTag(TElASN1CustomTag Tag) {
        if (!Tag.checkType((byte) 0xA4, true) || ((TElASN1ConstrainedTag) Tag).getCount() != 1
            || !(((TElASN1ConstrainedTag) Tag).getField(0) instanceof TElASN1ConstrainedTag)) {
            return false;
        }
        FNameType = TSBGeneralName.gnDirectoryName;
        return FDirectoryName.loadFromTag((TElASN1ConstrainedTag) ((TElASN1ConstrainedTag) Tag).getField(0), false);
    }
}
