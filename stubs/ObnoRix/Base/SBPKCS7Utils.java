/* Stand-in for ObnoRix.Base.SBPKCS7Utils (absent here): reads and writes attribute lists and
   AlgorithmIdentifiers through the tag classes of this package. */
package ObnoRix.Base;

public class SBPKCS7Utils {
    /** Tag is the constructed element holding Attribute SEQUENCEs ({OID, SET of values}); each
        attribute is appended. Returns 0, or -1 when the
        tag is not such a list. */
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
                Attributes.getValue(idx).add(set.getField(j).encode());
            }
        }
        return 0;
    }

    /** Makes Tag (identifier TagId) hold one Attribute SEQUENCE per attribute, in list order. */
    public static void saveAttributes(TElASN1ConstrainedTag Tag, TElPKCS7Attributes Attributes, byte TagId) {
        byte[] set = Attributes.encode();
        set[0] = TagId;
        Tag.decode(set, 0, set.length);
    }

    /** Reads an AlgorithmIdentifier SEQUENCE (any identifier octet when ImplicitTagged):
        Algorithm[0] gets the OID content, Params[0] the encoded parameters (empty when absent).
        Returns 0, or -1 when the tag is no AlgorithmIdentifier. */
    public static int processAlgorithmIdentifier(TElASN1CustomTag Tag, byte[][] Algorithm, byte[][] Params, boolean ImplicitTagged) {
        if (Tag == null || !Tag.getIsConstrained() || (!ImplicitTagged && !Tag.checkType((byte) 0x30, true))) {
            return -1;
        }
        TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) Tag;
        if (seq.getCount() < 1 || seq.getCount() > 2 || !seq.getField(0).checkType((byte) 6, false)) {
            return -1;
        }
        Algorithm[0] = ((TElASN1SimpleTag) seq.getField(0)).getContent();
        Params[0] = seq.getCount() == 2 ? seq.getField(1).encode() : new byte[0];
        return 0;
    }

    /** Makes Tag an AlgorithmIdentifier { OID, Params } with identifier ImplicitTag (0: SEQUENCE);
        empty Params are left out, or written as NULL when WriteNullIfEmpty. */
    public static void saveAlgorithmIdentifier(TElASN1ConstrainedTag Tag, byte[] Algorithm, byte[] Params, byte ImplicitTag, boolean WriteNullIfEmpty) {
        byte[] enc = writeAlgorithmIdentifier(Algorithm, Params, WriteNullIfEmpty);
        if (ImplicitTag != 0) {
            enc[0] = ImplicitTag;
        }
        Tag.decode(enc, 0, enc.length);
    }

    static byte[] writeAlgorithmIdentifier(byte[] Algorithm, byte[] Params, boolean WriteNullIfEmpty) {
        boolean none = Params == null || Params.length == 0;
        if (none && !WriteNullIfEmpty) {
            return SBASN1.writeArraySequence(new byte[][]{SBASN1.writeOID(Algorithm)});
        }
        return SBASN1.writeArraySequence(new byte[][]{SBASN1.writeOID(Algorithm), none ? SBASN1.writeNULL() : Params});
    }
}
