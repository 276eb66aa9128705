/* Stand-in for ObnoRix.Base.TElPKCS7Message (absent here): a PKCS#7 / CMS ContentInfo holding
   SignedData, EnvelopedData or SignedAndEnvelopedData (one TElPKCS7SignedAndEnvelopedData body
   for all three, the content type says which). Reading goes through the tag classes of this
   package (BER: indefinite lengths and constructed strings are accepted); writing is DER, or with
   UseUndefSize indefinite lengths for the constructed elements around the content. */
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElPKCS7Message extends TObject {
    /** Results of loadFromBuffer other than 0 (success). */
    public static final int ERROR_INVALID_ASN1_DATA = 1;
    public static final int ERROR_UNSUPPORTED_CONTENT_TYPE = 2;
    public static final int ERROR_INVALID_CONTENT = 3;

    protected TElPKCS7SignedAndEnvelopedData FData = new TElPKCS7SignedAndEnvelopedData();
    protected boolean FNoOuterContentInfo;

    public TElPKCS7Message() {
    }

    /** Back to an empty message (no content type, default settings). */
    public void reset() {
        FData = new TElPKCS7SignedAndEnvelopedData();
        FNoOuterContentInfo = false;
    }

    public TSBPKCS7ContentType getContentType() {
        return FData.FKind;
    }

    public void setContentType(TSBPKCS7ContentType Value) {
        FData.FKind = Value;
    }

    public TElPKCS7SignedAndEnvelopedData getSignedData() {
        return FData;
    }

    public TElPKCS7SignedAndEnvelopedData getEnvelopedData() {
        return FData;
    }

    public TElPKCS7SignedAndEnvelopedData getSignedAndEnvelopedData() {
        return FData;
    }

    /** The body alone is read and written, with no ContentInfo around it (the content type is
        then the one set). */
    public void setNoOuterContentInfo(boolean Value) {
        FNoOuterContentInfo = Value;
    }

    /** The signed content is the encoded element itself inside [0], not an OCTET STRING (the
        PKCS#7 form for content types other than data). */
    public boolean getUseImplicitContent() {
        return FData.FUseImplicitContent;
    }

    public void setUseImplicitContent(boolean Value) {
        FData.FUseImplicitContent = Value;
    }

    /** Indefinite lengths for the constructed elements around the content (as read, or for
        writing). */
    public boolean getUseUndefSize() {
        return FData.FUseUndefSize;
    }

    public void setUseUndefSize(boolean Value) {
        FData.FUseUndefSize = Value;
    }

    /** Reads the message in Buffer (nothing may follow it); 0, or an ERROR_ code. */
    public int loadFromBuffer(byte[] Buffer) {
        TElPKCS7SignedAndEnvelopedData data = new TElPKCS7SignedAndEnvelopedData();
        data.FKind = FData.FKind;
        data.FUseUndefSize = FData.FUseUndefSize;
        FData = data;
        TElASN1ConstrainedTag root = TElASN1ConstrainedTag.createInstance();
        if (Buffer == null || !root.loadFromBuffer(Buffer) || root.getCount() != 1) {
            return ERROR_INVALID_ASN1_DATA;
        }
        TElASN1CustomTag body = root.getField(0);
        if (!FNoOuterContentInfo) {
            if (!body.checkType((byte) 0x30, true)) {
                return ERROR_INVALID_CONTENT;
            }
            TElASN1ConstrainedTag info = (TElASN1ConstrainedTag) body;
            if (info.getCount() != 2 || !info.getField(0).checkType((byte) 6, false) || !info.getField(1).checkType((byte) 0xA0, true)
                    || ((TElASN1ConstrainedTag) info.getField(1)).getCount() != 1) {
                return ERROR_INVALID_CONTENT;
            }
            byte[] oid = ((TElASN1SimpleTag) info.getField(0)).getContent();
            if (SBUtils.compareContent(oid, SBPKCS7.OID_SIGNED_DATA)) {
                FData.FKind = TSBPKCS7ContentType.ctSignedData;
            } else if (SBUtils.compareContent(oid, SBPKCS7.OID_ENVELOPED_DATA)) {
                FData.FKind = TSBPKCS7ContentType.ctEnvelopedData;
            } else if (SBUtils.compareContent(oid, SBPKCS7.OID_SIGNED_AND_ENVELOPED_DATA)) {
                FData.FKind = TSBPKCS7ContentType.ctSignedAndEnvelopedData;
            } else {
                return ERROR_UNSUPPORTED_CONTENT_TYPE;
            }
            FData.FUseUndefSize = readHeader(Buffer, body)[2] < 0;
            body = ((TElASN1ConstrainedTag) info.getField(1)).getField(0);
        } else if (body.getIsConstrained()) {
            FData.FUseUndefSize = readHeader(Buffer, body)[2] < 0;
        }
        if (FData.FKind == TSBPKCS7ContentType.ctData) {
            return ERROR_UNSUPPORTED_CONTENT_TYPE;
        }
        return FData.load(body, Buffer) ? 0 : ERROR_INVALID_CONTENT;
    }

    /** Reads Count bytes (Count <= 0: the rest) from the stream's position as the message. */
    public int loadFromStream(TElStream Stream, int Count) {
        long n = Count > 0 ? Count : Stream.getLength() - Stream.getPosition();
        byte[][] buf = {new byte[(int) Math.max(0, n)]};
        if (SBStreams.streamRead(Stream, buf, 0, buf[0].length) < buf[0].length) {
            return ERROR_INVALID_ASN1_DATA;
        }
        return loadFromBuffer(buf[0]);
    }

    byte[] encode() {
        byte[] body = FData.encode();
        if (FNoOuterContentInfo) {
            return body;
        }
        byte[] oid;
        switch (FData.FKind) {
            case ctSignedData:
                oid = SBPKCS7.OID_SIGNED_DATA;
                break;
            case ctEnvelopedData:
                oid = SBPKCS7.OID_ENVELOPED_DATA;
                break;
            default:
                oid = SBPKCS7.OID_SIGNED_AND_ENVELOPED_DATA;
                break;
        }
        boolean u = FData.FUseUndefSize;
        return element(0x30, SBUtils.sbConcatArrays(SBASN1.writeOID(oid), element(0xA0, body, u)), u);
    }

    /** Writes the message to Buffer[0] (grown when shorter). When Size[0] (the room) is too
        small, Size[0] gets the length needed and false is returned; otherwise Size[0] gets the
        length written. */
    public boolean saveToBuffer(byte[][] Buffer, int[] Size) {
        byte[] enc = encode();
        if (Size[0] < enc.length) {
            Size[0] = enc.length;
            return false;
        }
        if (Buffer[0] == null || Buffer[0].length < enc.length) {
            Buffer[0] = new byte[enc.length];
        }
        System.arraycopy(enc, 0, Buffer[0], 0, enc.length);
        Size[0] = enc.length;
        return true;
    }

    public void saveToStream(TElStream Stream) {
        byte[] enc = encode();
        Stream.write(enc, 0, enc.length);
    }

    // ---- encoding helpers shared by the PKCS#7 stand-ins ----

    private static int[] readHeader(byte[] Buffer, TElASN1CustomTag Tag) {
        return TElASN1CustomTag.readHeader(Buffer, Tag.getTagOffset(), Buffer.length);
    }

    /** Identifier and indefinite length (0x80) of a constructed element. */
    static byte[] undefHeader(int Tag) {
        return new byte[]{(byte) Tag, (byte) 0x80};
    }

    /** The element Tag around Content: DER, or with Undef the indefinite form (end-of-contents
        octets after the content). */
    static byte[] element(int Tag, byte[] Content, boolean Undef) {
        if (!Undef) {
            return SBASN1.writePrimitive((byte) Tag, Content);
        }
        return SBUtils.sbConcatMultipleArrays(new byte[][]{undefHeader(Tag), Content, new byte[2]});
    }

    /** One OCTET STRING per part, one after the other (the content of a constructed OCTET
        STRING). */
    static byte[] writeOctets(ArrayList<TElPKCS7ContentPart> Parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TElPKCS7ContentPart p : Parts) {
            SBPKCS7.write(out, SBASN1.writeOctetString(p.toBuffer()));
        }
        return out.toByteArray();
    }

    /** The octets of an OCTET STRING (primitive, or constructed of OCTET STRINGs, tag class and
        number of the outer one as given) appended to Parts, one part per primitive piece. */
    static boolean readOctets(TElASN1CustomTag Tag, ArrayList<TElPKCS7ContentPart> Parts) {
        if (!Tag.getIsConstrained()) {
            TElPKCS7ContentPart p = new TElPKCS7ContentPart();
            p.init(((TElASN1SimpleTag) Tag).getContent());
            Parts.add(p);
            return true;
        }
        TElASN1ConstrainedTag c = (TElASN1ConstrainedTag) Tag;
        for (int i = 0; i < c.getCount(); i++) {
            if ((c.getField(i).getTagId() & 0xdf) != 0x04 || !readOctets(c.getField(i), Parts)) {
                return false;
            }
        }
        return true;
    }
}
