/* Stand-in for the base library's general name (ObnoRix.Base, absent here): the kind of name and,
   for a directory name, the distinguished name it holds. */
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
}
