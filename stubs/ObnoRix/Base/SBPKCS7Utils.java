/* Stand-in for ObnoRix.Base.SBPKCS7Utils (absent here): reads an attribute list tag into a
   TElPKCS7Attributes. */
package ObnoRix.Base;

public class SBPKCS7Utils {
    /** Tag is the constructed element holding Attribute SEQUENCEs ({OID, SET of values}); each
        attribute is appended. Returns 0, or -1 when the tag is not such a list. */
    public static int processAttributes(TElASN1CustomTag Tag, TElPKCS7Attributes Attributes) {
        if (!(Tag instanceof TElASN1ConstrainedTag)) {
            return -1;
        }
        TElASN1ConstrainedTag list = (TElASN1ConstrainedTag) Tag;
        for (int i = 0; i < list.getCount(); i++) {
            TElASN1CustomTag a = list.getField(i);
            if (!a.checkType((byte) 0x30, true)) {
                return -1;
            }
            TElASN1ConstrainedTag attr = (TElASN1ConstrainedTag) a;
            if (attr.getCount() != 2 || !attr.getField(0).checkType((byte) 6, false) || !attr.getField(1).checkType((byte) 0x31, true)) {
                return -1;
            }
            int idx = Attributes.getCount();
            Attributes.setCount(idx + 1);
            Attributes.setAttribute(idx, ((TElASN1SimpleTag) attr.getField(0)).getContent());
            TElASN1ConstrainedTag set = (TElASN1ConstrainedTag) attr.getField(1);
            for (int j = 0; j < set.getCount(); j++) {
                Attributes.getValue(idx).add(TElX509Certificate.bytesOf(set.getField(j)));
            }
        }
        return 0;
    }
}
