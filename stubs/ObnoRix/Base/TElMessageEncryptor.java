/* Stand-in for ObnoRix.Base.TElMessageEncryptor (absent here): makes CMS EnvelopedData for every
   certificate of the storage (RSA key transport, AES-256-CBC content encryption); BouncyCastle
   (bcpkix) builds the structure and encrypts. */
package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

public class TElMessageEncryptor {
    /** Result codes: 0 is success, the rest only tell the failure apart. */
    static final int ERROR_NO_RECIPIENT_CERTIFICATE = 2;
    static final int ERROR_ENCRYPTION_FAILED = 4;

    private TElCustomCertStorage FCertStorage;

    public TElMessageEncryptor(Object Owner) {
    }

    public TElMessageEncryptor() {
    }

    public void setCertStorage(TElCustomCertStorage Value) {
        FCertStorage = Value;
    }

    /** Encrypts Count bytes of InStream from its position (the rest of it when Count is 0) and
        writes the EnvelopedData to OutStream. */
    public int encrypt(TElStream InStream, TElStream OutStream, long Count) {
        if (FCertStorage == null || FCertStorage.getCount() == 0) {
            return ERROR_NO_RECIPIENT_CERTIFICATE;
        }
        byte[] data = new byte[(int) (Count > 0 ? Count : InStream.getLength() - InStream.getPosition())];
        data = SBUtils.cloneArray(data, 0, Math.max(0, InStream.read(data, 0, data.length)));
        byte[] out;
        try {
            CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (TElX509Certificate c : FCertStorage.FCertificates) {
                gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate)
                    cf.generateCertificate(new ByteArrayInputStream(c.FPData, 0, c.FAllSize))));
            }
            out = gen.generate(new CMSProcessableByteArray(data),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
        } catch (Exception e) {
            return ERROR_ENCRYPTION_FAILED;
        }
        OutStream.write(out, 0, out.length);
        return 0;
    }
}
