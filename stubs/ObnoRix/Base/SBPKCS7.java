/* Stand-in for ObnoRix.Base.SBPKCS7 (absent here): the PKCS#7 content type OIDs and the
   SignerInfo reader and writer, working on the tag classes of this package. */
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

public final class SBPKCS7 {
    private SBPKCS7() {
    }

    public static final TByteArrayConst SB_OID_PKCS7_DATA = SBConstants.SB_OID_PKCS7_DATA;
    static final byte[] OID_SIGNED_DATA = SBConstants.oidBytes("1.2.840.113549.1.7.2");
    static final byte[] OID_ENVELOPED_DATA = SBConstants.oidBytes("1.2.840.113549.1.7.3");
    static final byte[] OID_SIGNED_AND_ENVELOPED_DATA = SBConstants.oidBytes("1.2.840.113549.1.7.4");

    /** Fills Signer from a SignerInfo SEQUENCE { version, sid, digestAlgorithm, [0] signedAttrs
        OPTIONAL, signatureAlgorithm, signature, [1] unsignedAttrs OPTIONAL }. Returns 0, or -1
        when the tag is no SignerInfo. */
    public static int processSignerInfo(TElASN1CustomTag Tag, TElPKCS7Signer Signer) {
        if (!Tag.checkType((byte) 0x30, true)) {
            return -1;
        }
        TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) Tag;
        int n = seq.getCount();
        if (n < 5 || !seq.getField(0).checkType((byte) 2, false)) {
            return -1;
        }
        Signer.reset();
        Signer.FVersion = new java.math.BigInteger(((TElASN1SimpleTag) seq.getField(0)).getContent()).intValue();
        if (!Signer.FIssuer.load(seq.getField(1))) {
            return -1;
        }
        byte[][] oid = new byte[1][];
        byte[][] params = new byte[1][];
        if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(2), oid, params, false) != 0) {
            return -1;
        }
        Signer.FDigestAlgorithm = oid[0];
        Signer.FDigestAlgorithmParams = params[0];
        int i = 3;
        if (seq.getField(i).checkType((byte) 0xA0, true)) {
            if (SBPKCS7Utils.processAttributes(seq.getField(i), Signer.FAuthenticatedAttributes) != 0) {
                return -1;
            }
            Signer.FAuthenticatedAttributesPlain = seq.getField(i).encode();
            Signer.FAuthenticatedAttributesPlain[0] = 0x31;
            i++;
        }
        if (i + 1 >= n || SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(i), oid, params, false) != 0
                || !seq.getField(i + 1).checkType((byte) 4, false)) {
            return -1;
        }
        Signer.FDigestEncryptionAlgorithm = oid[0];
        Signer.FDigestEncryptionAlgorithmParams = params[0];
        Signer.FEncryptedDigest = ((TElASN1SimpleTag) seq.getField(i + 1)).getContent();
        i += 2;
        if (i < n) {
            if (i + 1 != n || !seq.getField(i).checkType((byte) 0xA1, true)
                    || SBPKCS7Utils.processAttributes(seq.getField(i), Signer.FUnauthenticatedAttributes) != 0) {
                return -1;
            }
        }
        Signer.FContent = seq.encode();
        ByteArrayOutputStream archival = new ByteArrayOutputStream();
        for (int k = 0; k < n; k++) {
            if (!seq.getField(k).checkType((byte) 0xA1, true)) {
                write(archival, seq.getField(k).encode());
            }
        }
        Signer.FArchivalEncodedValue = archival.toByteArray();
        return 0;
    }

    /** Makes Tag the SignerInfo SEQUENCE of Signer. */
    public static void saveSignerInfo(TElASN1ConstrainedTag Tag, TElPKCS7Signer Signer) {
        byte[] enc = encodeSignerInfo(Signer, true);
        Tag.decode(enc, 0, enc.length);
    }

    /** With Whole the SignerInfo SEQUENCE; else the encodings of its fields but the unsigned
        attributes, one after the other. Empty signature parameters are written as NULL for the
        PKCS#1 v1.5 RSA algorithms (RFC 3370), else left out. */
    static byte[] encodeSignerInfo(TElPKCS7Signer Signer, boolean Whole) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, SBASN1.writeInteger(Signer.FVersion, (byte) 2));
        write(out, Signer.FIssuer.encode());
        write(out, SBPKCS7Utils.writeAlgorithmIdentifier(Signer.FDigestAlgorithm, Signer.FDigestAlgorithmParams, false));
        byte[] signed = Signer.FAuthenticatedAttributesPlain;
        if (signed.length == 0 && Signer.FAuthenticatedAttributes.getCount() > 0) {
            signed = Signer.FAuthenticatedAttributes.encode();
        }
        if (signed.length > 0) {
            signed = signed.clone();
            signed[0] = (byte) 0xA0;
            write(out, signed);
        }
        write(out, SBPKCS7Utils.writeAlgorithmIdentifier(Signer.FDigestEncryptionAlgorithm,
            Signer.FDigestEncryptionAlgorithmParams, isRSAPKCS1(Signer.FDigestEncryptionAlgorithm)));
        write(out, SBASN1.writeOctetString(Signer.FEncryptedDigest));
        if (!Whole) {
            return out.toByteArray();
        }
        if (Signer.FUnauthenticatedAttributes.getCount() > 0) {
            byte[] unsigned = Signer.FUnauthenticatedAttributes.encode();
            unsigned[0] = (byte) 0xA1;
            write(out, unsigned);
        }
        return SBASN1.writePrimitive((byte) 0x30, out.toByteArray());
    }

    /** rsaEncryption and the PKCS#1 v1.5 signature OIDs (1.2.840.113549.1.1.x but PSS, OAEP). */
    static boolean isRSAPKCS1(byte[] Oid) {
        String s = SBConstants.oidString(Oid);
        return s != null && s.startsWith("1.2.840.113549.1.1.") && !s.equals("1.2.840.113549.1.1.10")
            && !s.equals("1.2.840.113549.1.1.7");
    }

    static void write(ByteArrayOutputStream Out, byte[] Data) {
        Out.write(Data, 0, Data.length);
    }
}
