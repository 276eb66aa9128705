/* Stand-in for ObnoRix.Base.TElPKCS7EncryptedContent (absent here): an EncryptedContentInfo
   (content type, content encryption algorithm with its encoded parameters, the encrypted
   content as a list of parts). Read and written by TElPKCS7SignedAndEnvelopedData. */
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElPKCS7EncryptedContent extends TObject {
    protected byte[] FContentType = new byte[0];
    protected byte[] FContentEncryptionAlgorithm = new byte[0];
    protected byte[] FContentEncryptionAlgorithmParams = new byte[0];
    protected final ArrayList<TElPKCS7ContentPart> FParts = new ArrayList<>();
    protected boolean FUseImplicitContentEncoding;

    public TElPKCS7EncryptedContent() {
    }

    public byte[] getContentType() {
        return SBUtils.cloneArray(FContentType);
    }

    public void setContentType(byte[] Value) {
        FContentType = SBUtils.cloneArray(Value);
    }

    public byte[] getContentEncryptionAlgorithm() {
        return SBUtils.cloneArray(FContentEncryptionAlgorithm);
    }

    public void setContentEncryptionAlgorithm(byte[] Value) {
        FContentEncryptionAlgorithm = SBUtils.cloneArray(Value);
    }

    /** The encoded algorithm parameters (empty: none). */
    public byte[] getContentEncryptionAlgorithmParams() {
        return SBUtils.cloneArray(FContentEncryptionAlgorithmParams);
    }

    public void setContentEncryptionAlgorithmParams(byte[] Value) {
        FContentEncryptionAlgorithmParams = SBUtils.cloneArray(Value);
    }

    /** On save the encrypted content is one primitive [0] IMPLICIT OCTET STRING; otherwise a
        constructed [0] holding one OCTET STRING per part. */
    public void setUseImplicitContentEncoding(boolean Value) {
        FUseImplicitContentEncoding = Value;
    }

    public int getEncryptedContentPartCount() {
        return FParts.size();
    }

    public TElPKCS7ContentPart getEncryptedContentPart(int Index) {
        return FParts.get(Index);
    }

    public int addContentPart() {
        FParts.add(new TElPKCS7ContentPart());
        return FParts.size() - 1;
    }

    public void clearContentParts() {
        FParts.clear();
    }

    /** All parts, one after the other. */
    public byte[] getEncryptedContent() {
        return TElPKCS7SignedAndEnvelopedData.joinParts(FParts);
    }

    /** SEQUENCE { contentType, contentEncryptionAlgorithm, [0] encryptedContent OPTIONAL }; no
        parts: the content is left out (detached). */
    byte[] encode(boolean UndefSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SBPKCS7.write(out, SBASN1.writeOID(FContentType));
        SBPKCS7.write(out, SBPKCS7Utils.writeAlgorithmIdentifier(FContentEncryptionAlgorithm, FContentEncryptionAlgorithmParams, false));
        if (!FParts.isEmpty()) {
            if (FUseImplicitContentEncoding) {
                SBPKCS7.write(out, SBASN1.writePrimitive((byte) 0x80, getEncryptedContent()));
            } else {
                SBPKCS7.write(out, TElPKCS7Message.element(0xA0, TElPKCS7Message.writeOctets(FParts), UndefSize));
            }
        }
        return TElPKCS7Message.element(0x30, out.toByteArray(), UndefSize);
    }

    /** Reads an EncryptedContentInfo; false when Tag is none. */
    boolean load(TElASN1CustomTag Tag) {
        if (!Tag.checkType((byte) 0x30, true)) {
            return false;
        }
        TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) Tag;
        byte[][] oid = new byte[1][];
        byte[][] params = new byte[1][];
        if (seq.getCount() < 2 || seq.getCount() > 3 || !seq.getField(0).checkType((byte) 6, false)
                || SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(1), oid, params, false) != 0) {
            return false;
        }
        FContentType = ((TElASN1SimpleTag) seq.getField(0)).getContent();
        FContentEncryptionAlgorithm = oid[0];
        FContentEncryptionAlgorithmParams = params[0];
        FParts.clear();
        if (seq.getCount() == 3) {
            TElASN1CustomTag c = seq.getField(2);
            if ((c.getTagId() & 0xdf) != 0x80) {
                return false;
            }
            FUseImplicitContentEncoding = !c.getIsConstrained();
            return TElPKCS7Message.readOctets(c, FParts);
        }
        return true;
    }
}
