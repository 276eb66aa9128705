/* Stand-in for ObnoRix.Base.TElMessageVerifier (absent here): checks the signatures of PKCS#7/CMS
   SignedData against the certificates of the storage (and those carried in the message);
   BouncyCastle (bcpkix) parses and verifies. */
package ObnoRix.Base;

import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class TElMessageVerifier {
    /** Result codes: 0 is a valid signature, the rest only tell the failure apart. */
    static final int ERROR_BUFFER_TOO_SMALL = 1;
    static final int ERROR_INVALID_DATA = 2;
    static final int ERROR_NO_SIGNER_CERTIFICATE = 3;
    static final int ERROR_INVALID_SIGNATURE = 4;

    private TElMemoryCertStorage FCertStorage;

    public TElMessageVerifier(Object Owner) {
    }

    public void setCertStorage(TElMemoryCertStorage Value) {
        FCertStorage = Value;
    }

    /** True when the SignedData in Signature carries no content. */
    public static boolean isSignatureDetached(byte[] Signature) {
        try {
            SignedData sd = SignedData.getInstance(ContentInfo.getInstance(Signature).getContent());
            return sd.getEncapContentInfo().getContent() == null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Verifies enveloping SignedData and hands out its content. OutSize is the room on entry and
        the content length on return; a too small room gives ERROR_BUFFER_TOO_SMALL. */
    public int verify(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize) {
        CMSSignedData sd;
        byte[] content;
        try {
            sd = new CMSSignedData(InBuffer);
            if (sd.getSignedContent() == null) {
                return ERROR_INVALID_DATA;
            }
            content = (byte[]) sd.getSignedContent().getContent();
        } catch (Exception e) {
            return ERROR_INVALID_DATA;
        }
        int r = checkSigners(sd);
        if (r != 0) {
            return r;
        }
        return TElPublicKeyMaterial.output(content, OutBuffer, 0, OutSize) ? 0 : ERROR_BUFFER_TOO_SMALL;
    }

    /** Verifies detached SignedData over InBuffer. */
    public int verifyDetached(byte[] InBuffer, byte[] Signature) {
        CMSSignedData sd;
        try {
            sd = new CMSSignedData(new CMSProcessableByteArray(SBUtils.cloneArray(InBuffer)), Signature);
        } catch (Exception e) {
            return ERROR_INVALID_DATA;
        }
        return checkSigners(sd);
    }

    /** Every signer must have a certificate (storage first, then the message's) and a valid
        signature. */
    @SuppressWarnings("unchecked")
    private int checkSigners(CMSSignedData Sd) {
        ArrayList<X509CertificateHolder> certs = new ArrayList<>();
        if (FCertStorage != null) {
            for (TElX509Certificate c : FCertStorage.FCertificates) {
                try {
                    certs.add(new X509CertificateHolder(SBUtils.cloneArray(c.FPData, 0, c.FAllSize)));
                } catch (Exception e) {
                    // a certificate that does not parse cannot be a signer's
                }
            }
        }
        certs.addAll(Sd.getCertificates().getMatches(null));
        Collection<SignerInformation> signers = Sd.getSignerInfos().getSigners();
        if (signers.isEmpty()) {
            return ERROR_INVALID_DATA;
        }
        for (SignerInformation si : signers) {
            X509CertificateHolder cert = null;
            for (X509CertificateHolder h : certs) {
                if (si.getSID().match(h)) {
                    cert = h;
                    break;
                }
            }
            if (cert == null) {
                return ERROR_NO_SIGNER_CERTIFICATE;
            }
            try {
                if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TElPublicKeyMaterial.BC).build(cert))) {
                    return ERROR_INVALID_SIGNATURE;
                }
            } catch (Exception e) {
                return ERROR_INVALID_SIGNATURE;
            }
        }
        return 0;
    }
}
