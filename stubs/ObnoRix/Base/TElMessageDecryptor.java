/* Stand-in for ObnoRix.Base.TElMessageDecryptor (absent here): opens CMS EnvelopedData with the
   private key of a storage certificate that one of its recipients names (RSA key transport);
   BouncyCastle (bcpkix) parses and decrypts. */
package ObnoRix.Base;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

public class TElMessageDecryptor {
    /** Result codes: 0 is success and 8193 says the input is no EnvelopedData (the value the
        library's callers read); the rest only tell the failure apart. */
    static final int ERROR_BUFFER_TOO_SMALL = 1;
    static final int ERROR_NO_RECIPIENT_CERTIFICATE = 2;
    static final int ERROR_DECRYPTION_FAILED = 3;
    static final int ERROR_NO_ENVELOPED_DATA = 8193;

    private TElCustomCertStorage FCertStorage;

    public TElMessageDecryptor(Object Owner) {
    }

    public TElMessageDecryptor() {
    }

    public void setCertStorage(TElCustomCertStorage Value) {
        FCertStorage = Value;
    }

    /** Decrypts the EnvelopedData in InSize bytes of InBuffer into OutBuffer at OutIndex. OutSize
        is the room on entry and the length on return; when the room is too small it gets the
        length needed and ERROR_BUFFER_TOO_SMALL is returned. */
    public int decrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, TSBInteger OutSize) {
        CMSEnvelopedData env;
        try {
            ContentInfo ci = ContentInfo.getInstance(SBUtils.cloneArray(InBuffer, InIndex, InSize));
            if (!CMSObjectIdentifiers.envelopedData.equals(ci.getContentType())) {
                return ERROR_NO_ENVELOPED_DATA;
            }
            env = new CMSEnvelopedData(ci);
        } catch (Exception e) {
            return ERROR_NO_ENVELOPED_DATA;
        }
        byte[] out = null;
        try {
            for (RecipientInformation ri : env.getRecipientInfos().getRecipients()) {
                TElX509Certificate c = FCertStorage == null ? null : find(ri);
                if (c != null) {
                    out = ri.getContent(new JceKeyTransEnvelopedRecipient(c.getKeyMaterial().javaPrivateKey()));
                    break;
                }
            }
        } catch (Exception e) {
            return ERROR_DECRYPTION_FAILED;
        }
        if (out == null) {
            return ERROR_NO_RECIPIENT_CERTIFICATE;
        }
        return TElPublicKeyMaterial.output(out, OutBuffer, OutIndex, OutSize) ? 0 : ERROR_BUFFER_TOO_SMALL;
    }

    /** The storage certificate with a private key that the recipient names, or null. */
    private TElX509Certificate find(RecipientInformation Recipient) throws java.io.IOException {
        for (TElX509Certificate c : FCertStorage.FCertificates) {
            if (c.getPrivateKeyExists()
                && Recipient.getRID().match(new X509CertificateHolder(SBUtils.cloneArray(c.FPData, 0, c.FAllSize)))) {
                return c;
            }
        }
        return null;
    }
}
