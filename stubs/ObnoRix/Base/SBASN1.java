/* Stand-in for ObnoRix.Base.SBASN1 (absent here): DER writers that build an element from its tag
   and content octets, in plain Java. */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

public final class SBASN1 {
    private SBASN1() {
    }

    /** Tag octet, DER length octets, content. */
    public static byte[] writePrimitive(byte Tag, byte[] Content) {
        byte[] c = Content == null ? new byte[0] : Content;
        return SBUtils.sbConcatArrays(header(Tag, c.length), c);
    }

    /** Identifier and DER length octets of an element of Length content octets. */
    static byte[] header(int Tag, long Length) {
        if (Length < 0x80) {
            return new byte[]{(byte) Tag, (byte) Length};
        }
        int k = Length > 0xffffffL ? 4 : Length > 0xffff ? 3 : Length > 0xff ? 2 : 1;
        byte[] h = new byte[k + 2];
        h[0] = (byte) Tag;
        h[1] = (byte) (0x80 | k);
        for (int i = k + 1; i >= 2; i--, Length >>>= 8) {
            h[i] = (byte) Length;
        }
        return h;
    }

    private static byte[] concat(byte[][] Items) {
        return Items == null ? new byte[0] : SBUtils.sbConcatMultipleArrays(Items);
    }

    /** SEQUENCE of the given encoded elements, in order. */
    public static byte[] writeArraySequence(byte[][] Items) {
        return writePrimitive((byte) 0x30, concat(Items));
    }

    public static byte[] writeListSequence(TElByteArrayList List) {
        byte[][] items = new byte[List == null ? 0 : List.getCount()][];
        for (int i = 0; i < items.length; i++) {
            items[i] = List.getItem(i);
        }
        return writeArraySequence(items);
    }

    /** SET of the given encoded elements, in the order given. */
    public static byte[] writeSet(byte[][] Items) {
        return writePrimitive((byte) 0x31, concat(Items));
    }

    /** Context [0] constructed, holding the given encoded elements. */
    public static byte[] writeA0(byte[][] Items) {
        return writePrimitive((byte) 0xA0, concat(Items));
    }

    /** Explicit context [0] around one encoded element. */
    public static byte[] writeExplicit(byte[] Data) {
        return writePrimitive((byte) 0xA0, Data);
    }

    /** OBJECT IDENTIFIER from its content octets. */
    public static byte[] writeOID(byte[] Oid) {
        return writePrimitive((byte) 0x06, Oid);
    }

    /** INTEGER (or another tag) with the shortest two's complement content of Value. */
    public static byte[] writeInteger(int Value, byte Tag) {
        return writePrimitive(Tag, java.math.BigInteger.valueOf(Value).toByteArray());
    }

    /** INTEGER from a big-endian unsigned number: redundant leading zeros are dropped and a zero
        octet is put in front when the top bit is set, so the value stays positive. */
    public static byte[] writeInteger(byte[] Value, byte Tag) {
        byte[] v = Value == null ? new byte[0] : Value;
        int i = 0;
        while (i < v.length - 1 && v[i] == 0) {
            i++;
        }
        byte[] c;
        if (v.length == 0) {
            c = new byte[]{0};
        } else if ((v[i] & 0x80) != 0) {
            c = new byte[v.length - i + 1];
            System.arraycopy(v, i, c, 1, v.length - i);
        } else {
            c = java.util.Arrays.copyOfRange(v, i, v.length);
        }
        return writePrimitive(Tag, c);
    }

    /** BIT STRING with no unused bits: a zero octet, then the data. */
    public static byte[] writeBitString(byte[] Data) {
        return writePrimitive((byte) 0x03, SBAttrCert.acWriteBitString(Data));
    }

    public static byte[] writeOctetString(byte[] Data) {
        return writePrimitive((byte) 0x04, Data);
    }

    /** UTCTime from its text form (YYMMDDHHMMSSZ). */
    public static byte[] writeUTCTime(String Time) {
        return writePrimitive((byte) 0x17, Time == null ? new byte[0] : Time.getBytes(StandardCharsets.US_ASCII));
    }

    /** GeneralizedTime YYYYMMDDHHMMSSZ, in UTC. */
    public static byte[] writeGeneralizedTime(java.util.Date Time) {
        return writePrimitive((byte) 0x18, SBUtils.dateTimeToGeneralizedTime(Time).getBytes(StandardCharsets.US_ASCII));
    }

    /** A string element whose content is the characters of S, one byte a character. */
    public static byte[] writeStringPrimitive(byte Tag, String S) {
        return writePrimitive(Tag, SBUtils.bytesOfString(S));
    }

    public static byte[] writePrintableString(String S) {
        return writeStringPrimitive((byte) 0x13, S);
    }

    public static byte[] writePrintableString(byte[] S) {
        return writePrimitive((byte) 0x13, S);
    }

    public static byte[] writeUTF8String(String S) {
        return writePrimitive((byte) 0x0C, SBStrUtils.strToUTF8(S));
    }

    public static byte[] writeUTF8String(byte[] S) {
        return writePrimitive((byte) 0x0C, S);
    }

    public static byte[] writeIA5String(byte[] S) {
        return writePrimitive((byte) 0x16, S);
    }

    public static byte[] writeVisibleString(String S) {
        return writeStringPrimitive((byte) 0x1A, S);
    }

    public static byte[] writeNULL() {
        return writePrimitive((byte) 0x05, new byte[0]);
    }

    /** An element of the given tag holding the given encoded elements, in order. */
    public static byte[] writePrimitiveArraySeq(byte Tag, byte[][] Items) {
        return writePrimitive(Tag, concat(Items));
    }
}
