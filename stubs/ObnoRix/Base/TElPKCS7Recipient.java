/* Stand-in for ObnoRix.Base.TElPKCS7Recipient (absent here): one KeyTransRecipientInfo (version,
   recipient identifier, key encryption algorithm with its encoded parameters, encrypted content
   key). Read and written by TElPKCS7SignedAndEnvelopedData through the tag classes. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElPKCS7Recipient extends TObject {
    protected int FVersion;
    protected TElPKCS7Issuer FIssuer = new TElPKCS7Issuer();
    protected byte[] FKeyEncryptionAlgorithm = new byte[0];
    protected byte[] FKeyEncryptionAlgorithmParams = new byte[0];
    protected TElAlgorithmIdentifier FKeyEncryptionAlgorithmIdentifier;
    protected byte[] FEncryptedKey = new byte[0];

    public TElPKCS7Recipient() {
    }


    public void setVersion(int Value) {
        FVersion = Value;
    }

    public TElPKCS7Issuer getIssuer() {
        return FIssuer;
    }

    /** OID content octets. */
    public byte[] getKeyEncryptionAlgorithm() {
        return SBUtils.cloneArray(FKeyEncryptionAlgorithm);
    }

    public void setKeyEncryptionAlgorithm(byte[] Value) {
        FKeyEncryptionAlgorithm = SBUtils.cloneArray(Value);
    }

    /** The encoded parameters (empty: none). */
    public void setKeyEncryptionAlgorithmParams(byte[] Value) {
        FKeyEncryptionAlgorithmParams = SBUtils.cloneArray(Value);
    }

    /** The key encryption algorithm read as an identifier object (null when it is none known
        here, or none was set). */
    public TElAlgorithmIdentifier getKeyEncryptionAlgorithmIdentifier() {
        return FKeyEncryptionAlgorithmIdentifier;
    }

    public void setKeyEncryptionAlgorithmIdentifier(TElAlgorithmIdentifier Value) {
        FKeyEncryptionAlgorithmIdentifier = Value;
    }

    public byte[] getEncryptedKey() {
        return SBUtils.cloneArray(FEncryptedKey);
    }

    public void setEncryptedKey(byte[] Value) {
        FEncryptedKey = SBUtils.cloneArray(Value);
    }

    /** SEQUENCE { version, rid, keyEncryptionAlgorithm, encryptedKey }; empty parameters are
        written as NULL for rsaEncryption (RFC 3370), else left out. */
    byte[] encode() {
        return SBASN1.writeArraySequence(new byte[][]{SBASN1.writeInteger(FVersion, (byte) 2), FIssuer.encode(),
            SBPKCS7Utils.writeAlgorithmIdentifier(FKeyEncryptionAlgorithm, FKeyEncryptionAlgorithmParams,
                SBPKCS7.isRSAPKCS1(FKeyEncryptionAlgorithm)),
            SBASN1.writeOctetString(FEncryptedKey)});
    }

    /** Reads a KeyTransRecipientInfo; false when Tag is none. */
    boolean load(TElASN1CustomTag Tag) {
        if (!Tag.checkType((byte) 0x30, true)) {
            return false;
        }
        TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) Tag;
        if (seq.getCount() != 4 || !seq.getField(0).checkType((byte) 2, false) || !FIssuer.load(seq.getField(1))
                || !seq.getField(3).checkType((byte) 4, false)) {
            return false;
        }
        byte[][] oid = new byte[1][];
        byte[][] params = new byte[1][];
        if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(2), oid, params, false) != 0) {
            return false;
        }
        FVersion = new java.math.BigInteger(((TElASN1SimpleTag) seq.getField(0)).getContent()).intValue();
        FKeyEncryptionAlgorithm = oid[0];
        FKeyEncryptionAlgorithmParams = params[0];
        try {
            FKeyEncryptionAlgorithmIdentifier = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class,
                (TElASN1ConstrainedTag) seq.getField(2));
        } catch (RuntimeException e) {
            FKeyEncryptionAlgorithmIdentifier = null;
        }
        FEncryptedKey = ((TElASN1SimpleTag) seq.getField(3)).getContent();
        return true;
    }
}
