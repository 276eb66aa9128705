/* Stand-in for ObnoRix.Base.TElPKCS7Signer (absent here): one SignerInfo (version, issuer,
   digest algorithm, signed attributes, signature algorithm, signature value, unsigned
   attributes). The signed attributes are signed in their encoded form (SET OF, tag 0x31), which
   is kept as read or as last recalculated. SBPKCS7 reads and writes the SignerInfo. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElPKCS7Signer extends TObject {
    protected int FVersion = 1;
    protected TElPKCS7Issuer FIssuer = new TElPKCS7Issuer();
    protected byte[] FDigestAlgorithm = new byte[0];
    protected byte[] FDigestAlgorithmParams = new byte[0];
    protected TElPKCS7Attributes FAuthenticatedAttributes = new TElPKCS7Attributes();
    protected byte[] FAuthenticatedAttributesPlain = new byte[0];
    protected byte[] FDigestEncryptionAlgorithm = new byte[0];
    protected byte[] FDigestEncryptionAlgorithmParams = new byte[0];
    protected byte[] FEncryptedDigest = new byte[0];
    protected TElPKCS7Attributes FUnauthenticatedAttributes = new TElPKCS7Attributes();
    /** The SignerInfo and its archival value (all fields but the unsigned attributes) as read
        or as last recalculated; empty when neither happened since the last change. */
    protected byte[] FContent = new byte[0];
    protected byte[] FArchivalEncodedValue = new byte[0];

    public TElPKCS7Signer() {
    }

    /** Back to an empty signer (version 1, no algorithms, no attributes). */
    public void reset() {
        assign(new TElPKCS7Signer());
    }

    public void assign(TElPKCS7Signer Source) {
        FVersion = Source.FVersion;
        FIssuer.assign(Source.FIssuer);
        FDigestAlgorithm = SBUtils.cloneArray(Source.FDigestAlgorithm);
        FDigestAlgorithmParams = SBUtils.cloneArray(Source.FDigestAlgorithmParams);
        Source.FAuthenticatedAttributes.copy(FAuthenticatedAttributes);
        FAuthenticatedAttributesPlain = SBUtils.cloneArray(Source.FAuthenticatedAttributesPlain);
        FDigestEncryptionAlgorithm = SBUtils.cloneArray(Source.FDigestEncryptionAlgorithm);
        FDigestEncryptionAlgorithmParams = SBUtils.cloneArray(Source.FDigestEncryptionAlgorithmParams);
        FEncryptedDigest = SBUtils.cloneArray(Source.FEncryptedDigest);
        Source.FUnauthenticatedAttributes.copy(FUnauthenticatedAttributes);
        FContent = SBUtils.cloneArray(Source.FContent);
        FArchivalEncodedValue = SBUtils.cloneArray(Source.FArchivalEncodedValue);
    }

    private void changed() {
        FContent = new byte[0];
        FArchivalEncodedValue = new byte[0];
    }


    public void setVersion(int Value) {
        FVersion = Value;
        changed();
    }

    public TElPKCS7Issuer getIssuer() {
        return FIssuer;
    }

    public byte[] getDigestAlgorithm() {
        return SBUtils.cloneArray(FDigestAlgorithm);
    }

    public void setDigestAlgorithm(byte[] Value) {
        FDigestAlgorithm = SBUtils.cloneArray(Value);
        changed();
    }


    public byte[] getDigestEncryptionAlgorithm() {
        return SBUtils.cloneArray(FDigestEncryptionAlgorithm);
    }

    public void setDigestEncryptionAlgorithm(byte[] Value) {
        FDigestEncryptionAlgorithm = SBUtils.cloneArray(Value);
        changed();
    }


    public void setDigestEncryptionAlgorithmParams(byte[] Value) {
        FDigestEncryptionAlgorithmParams = SBUtils.cloneArray(Value);
        changed();
    }

    public byte[] getEncryptedDigest() {
        return SBUtils.cloneArray(FEncryptedDigest);
    }

    public void setEncryptedDigest(byte[] Value) {
        FEncryptedDigest = SBUtils.cloneArray(Value);
        changed();
    }

    public TElPKCS7Attributes getAuthenticatedAttributes() {
        return FAuthenticatedAttributes;
    }

    public TElPKCS7Attributes getUnauthenticatedAttributes() {
        return FUnauthenticatedAttributes;
    }

    /** The signed attributes as they are signed: the encoded SET OF Attribute (tag 0x31); empty
        when the signer has none. */
    public byte[] getAuthenticatedAttributesPlain() {
        return SBUtils.cloneArray(FAuthenticatedAttributesPlain);
    }

    /** Encodes the signed attributes anew from the list; with Sort their encodings are put in
        DER order (a SET OF), else written in list order. No attributes: nothing is signed. */
    public void recalculateAuthenticatedAttributes(boolean Sort) {
        TElPKCS7Attributes attrs = FAuthenticatedAttributes;
        if (Sort) {
            attrs = new TElPKCS7Attributes();
            FAuthenticatedAttributes.copy(attrs);
            attrs.sortLexicographically();
        }
        FAuthenticatedAttributesPlain = attrs.getCount() == 0 ? new byte[0] : attrs.encode();
        changed();
    }

    /** Encodes the SignerInfo and its archival value anew from the fields. */
    public void recalculate() {
        FContent = SBPKCS7.encodeSignerInfo(this, true);
        FArchivalEncodedValue = SBPKCS7.encodeSignerInfo(this, false);
    }

    /** The encoded SignerInfo (as read or last recalculated, else encoded now). */
    public byte[] getContent() {
        return FContent.length > 0 ? FContent.clone() : SBPKCS7.encodeSignerInfo(this, true);
    }

    /** The encodings of the SignerInfo's fields except the unsigned attributes, one after the
        other (what an archive timestamp v2/v3 covers); as read or last recalculated, else
        encoded now. */
    public byte[] getArchivalEncodedValue() {
        return FArchivalEncodedValue.length > 0 ? FArchivalEncodedValue.clone() : SBPKCS7.encodeSignerInfo(this, false);
    }
}
