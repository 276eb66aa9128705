/* Stand-in for ObnoRix.Base.TElPKCS7Issuer (absent here): how a signer or recipient names its
   certificate: IssuerAndSerialNumber (issuer name, serial number INTEGER content octets) or a
   [0] subject key identifier. Read and written by SBPKCS7 through the tag classes. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElPKCS7Issuer extends TObject {
    protected TElRelativeDistinguishedName FIssuer = new TElRelativeDistinguishedName();
    protected byte[] FSerialNumber = new byte[0];
    protected byte[] FSubjectKeyIdentifier = new byte[0];
    protected TSBPKCS7IssuerType FIssuerType = TSBPKCS7IssuerType.itIssuerAndSerialNumber;

    public TElPKCS7Issuer() {
    }

    public TElRelativeDistinguishedName getIssuer() {
        return FIssuer;
    }

    public byte[] getSerialNumber() {
        return SBUtils.cloneArray(FSerialNumber);
    }

    public void setSerialNumber(byte[] Value) {
        FSerialNumber = SBUtils.cloneArray(Value);
    }

    public TSBPKCS7IssuerType getIssuerType() {
        return FIssuerType;
    }

    public byte[] getSubjectKeyIdentifier() {
        return SBUtils.cloneArray(FSubjectKeyIdentifier);
    }

    public void setIssuerType(TSBPKCS7IssuerType Value) {
        FIssuerType = Value;
    }

    public void setSubjectKeyIdentifier(byte[] Value) {
        FSubjectKeyIdentifier = SBUtils.cloneArray(Value);
    }

    public void assign(TElPKCS7Issuer Source) {
        FIssuer.assign(Source.FIssuer);
        FSerialNumber = SBUtils.cloneArray(Source.FSerialNumber);
        FSubjectKeyIdentifier = SBUtils.cloneArray(Source.FSubjectKeyIdentifier);
        FIssuerType = Source.FIssuerType;
    }

    /** The SignerIdentifier / RecipientIdentifier element. */
    byte[] encode() {
        if (FIssuerType == TSBPKCS7IssuerType.itSubjectKeyIdentifier) {
            return SBASN1.writePrimitive((byte) 0x80, FSubjectKeyIdentifier);
        }
        return SBASN1.writeArraySequence(new byte[][]{TElX509Certificate.encodeName(FIssuer),
            SBASN1.writePrimitive((byte) 2, FSerialNumber)});
    }

    /** Reads IssuerAndSerialNumber or [0] SubjectKeyIdentifier; false when Tag is neither. */
    boolean load(TElASN1CustomTag Tag) {
        if (Tag.checkType((byte) 0x80, false)) {
            FIssuerType = TSBPKCS7IssuerType.itSubjectKeyIdentifier;
            FSubjectKeyIdentifier = ((TElASN1SimpleTag) Tag).getContent();
            return true;
        }
        if (!Tag.checkType((byte) 0x30, true)) {
            return false;
        }
        TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) Tag;
        if (seq.getCount() != 2 || !seq.getField(0).checkType((byte) 0x30, true) || !seq.getField(1).checkType((byte) 2, false)) {
            return false;
        }
        FIssuerType = TSBPKCS7IssuerType.itIssuerAndSerialNumber;
        FSerialNumber = ((TElASN1SimpleTag) seq.getField(1)).getContent();
        return FIssuer.loadFromTag((TElASN1ConstrainedTag) seq.getField(0), false);
    }
}
