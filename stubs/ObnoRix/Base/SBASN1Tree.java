/* Stand-in for ObnoRix.Base.SBASN1Tree (absent here): reads single DER elements through the tag
   classes of this package. */
package ObnoRix.Base;

public final class SBASN1Tree {
    private SBASN1Tree() {
    }

    /** The content of the one primitive element Buffer holds; TagId[0] gets its identifier octet
        (0 and an empty result when Buffer holds no primitive element). */
    public static byte[] asn1ReadSimpleValue(byte[] Buffer, int[] TagId) {
        TElASN1SimpleTag t = new TElASN1SimpleTag();
        if (Buffer == null || t.decode(Buffer, 0, Buffer.length) <= 0) {
            TagId[0] = 0;
            return new byte[0];
        }
        TagId[0] = t.getTagId() & 0xff;
        return t.getContent();
    }

    /** The element Buffer holds, content and tag: as asn1ReadSimpleValue. */
    public static byte[] unformatAttributeValue(byte[] Buffer, int[] TagId) {
        return asn1ReadSimpleValue(Buffer, TagId);
    }

    /** A primitive element of the given tag around Content. */
    public static byte[] formatAttributeValue(int TagId, byte[] Content) {
        return SBASN1.writePrimitive((byte) TagId, Content);
    }

    /** The number of an INTEGER (two's complement); a BOOLEAN's octet is read unsigned (TRUE,
        0xFF, is 255). */
    public static int asn1ReadInteger(TElASN1SimpleTag Tag) {
        byte[] c = Tag.getContent();
        return c.length == 0 ? 0 : (Tag.getTagId() == 1 ? new java.math.BigInteger(1, c) : new java.math.BigInteger(c)).intValue();
    }

    /** A BOOLEAN's value: any nonzero content octet is true. */
    public static boolean asn1ReadBoolean(TElASN1SimpleTag Tag) {
        byte[] c = Tag.getContent();
        return c.length > 0 && c[0] != 0;
    }

    public static void asn1WriteBoolean(TElASN1SimpleTag Tag, boolean Value) {
        Tag.setTagId((byte) 1);
        Tag.setContent(new byte[]{(byte) (Value ? 0xff : 0)});
    }

    public static void asn1WriteInteger(TElASN1SimpleTag Tag, int Value) {
        Tag.setTagId((byte) 2);
        Tag.setContent(java.math.BigInteger.valueOf(Value).toByteArray());
    }

    public static final int SB_ASN1_BOOLEAN = 0x01;
    public static final int SB_ASN1_OCTETSTRING = 0x04;
    public static final int SB_ASN1_SEQUENCE = 0x30;
}
