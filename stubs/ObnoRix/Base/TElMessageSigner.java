/* Stand-in for ObnoRix.Base.TElMessageSigner (absent here): makes PKCS#7/CMS SignedData with the
   first certificate of the storage that has a private key; BouncyCastle (bcpkix) builds the
   structure, the library's public-key crypto makes the signature. The signed attributes are the
   caller's authenticated attributes, the signing certificate (ESS SigningCertificateV2, RFC 5035,
   which a time-stamp token must carry) and BouncyCastle's defaults for those not given. */
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.CollectionStore;

public class TElMessageSigner {
    /** Result codes: 0 is success; 8196, buffer too small, is the one callers test for (the TSP
        server); the rest only tell the failure apart. */
    static final int ERROR_BUFFER_TOO_SMALL = 8196;
    static final int ERROR_NO_SIGNING_CERTIFICATE = 2;
    static final int ERROR_UNSUPPORTED_ALGORITHM = 3;
    static final int ERROR_SIGNING_FAILED = 4;

    private TElCustomCertStorage FCertStorage;
    private int FHashAlgorithm = 28929;
    private boolean FIncludeCertificates = true;
    private final TElPKCS7Attributes FAuthenticatedAttributes = new TElPKCS7Attributes();
    /** The type of the content signed (OID content bytes). */
    private byte[] FContentType = SBConstants.SB_OID_PKCS7_DATA.Data;
    /** BER (as BouncyCastle writes it) instead of DER. */
    private boolean FUseUndefSize;

    public TElMessageSigner(Object Owner) {
    }

    public void setCertStorage(TElCustomCertStorage Value) {
        FCertStorage = Value;
    }

    public void setHashAlgorithm(int Value) {
        FHashAlgorithm = Value;
    }

    public void setIncludeCertificates(boolean Value) {
        FIncludeCertificates = Value;
    }

    public TElPKCS7Attributes getAuthenticatedAttributes() {
        return FAuthenticatedAttributes;
    }

    public void setContentType(byte[] Value) {
        FContentType = SBUtils.cloneArray(Value);
    }

    public void setUseUndefSize(boolean Value) {
        FUseUndefSize = Value;
    }

    /** The authenticated attributes and the signing certificate, as BouncyCastle attributes. */
    private AttributeTable signedAttributes(byte[] SignerCert) throws java.security.GeneralSecurityException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < FAuthenticatedAttributes.getCount(); i++) {
            v.add(Attribute.getInstance(FAuthenticatedAttributes.getRawAttributeSequence(i)));
        }
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(SignerCert);
        v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(new ESSCertIDv2(hash)))));
        return new AttributeTable(v);
    }

    /** Signs InBuffer into OutBuffer (the content inside unless Detached). OutSize is the room on
        entry and the length on return; when the room is too small it gets the length needed
        (with room for a longer DSA/ECDSA signature) and ERROR_BUFFER_TOO_SMALL is returned. */
    public int sign(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize, boolean Detached) {
        TElX509Certificate signer = null;
        if (FCertStorage != null) {
            for (TElX509Certificate c : FCertStorage.FCertificates) {
                if (c.getPrivateKeyExists()) {
                    signer = c;
                    break;
                }
            }
        }
        if (signer == null) {
            return ERROR_NO_SIGNING_CERTIFICATE;
        }
        int sigAlg = SBConstants.getCertAlgorithmFromNormalizedAlgorithms(
                SBConstants.normalizeAlgorithmConstant(signer.getPublicKeyAlgorithm()), FHashAlgorithm);
        TElAlgorithmIdentifier alg = sigAlg == 65535 || sigAlg == 32767 ? null
                : TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, sigAlg);
        if (alg == null) {
            return ERROR_UNSUPPORTED_ALGORITHM;
        }
        byte[] cms;
        try {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            X509CertificateHolder holder = new X509CertificateHolder(SBUtils.cloneArray(signer.FPData, 0, signer.FAllSize));
            gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes(holder.getEncoded())))
                    .build(new KeySigner(alg, signer.getKeyMaterial()), holder));
            if (FIncludeCertificates) {
                ArrayList<X509CertificateHolder> certs = new ArrayList<>();
                for (TElX509Certificate c : FCertStorage.FCertificates) {
                    certs.add(new X509CertificateHolder(SBUtils.cloneArray(c.FPData, 0, c.FAllSize)));
                }
                gen.addCertificates(new CollectionStore<>(certs));
            }
            CMSSignedData sd = gen.generate(new CMSProcessableByteArray(
                    new ASN1ObjectIdentifier(SBConstants.oidString(FContentType)), SBUtils.cloneArray(InBuffer)), !Detached);
            cms = FUseUndefSize ? sd.getEncoded() : sd.getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            return ERROR_SIGNING_FAILED;
        }
        if (OutSize.value < cms.length || OutBuffer == null || OutBuffer.length < cms.length) {
            OutSize.value = cms.length + (signer.getKeyMaterial() instanceof TElRSAKeyMaterial ? 0 : 16);
            return ERROR_BUFFER_TOO_SMALL;
        }
        System.arraycopy(cms, 0, OutBuffer, 0, cms.length);
        OutSize.value = cms.length;
        return 0;
    }

    /** A ContentSigner that hands the bytes to the library's public-key crypto. */
    private static final class KeySigner implements ContentSigner {
        private final TElAlgorithmIdentifier FAlg;
        private final TElPublicKeyMaterial FKey;
        private final ByteArrayOutputStream FData = new ByteArrayOutputStream();

        KeySigner(TElAlgorithmIdentifier Alg, TElPublicKeyMaterial Key) {
            FAlg = Alg;
            FKey = Key;
        }

        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return AlgorithmIdentifier.getInstance(FAlg.saveToBytes());
        }

        public OutputStream getOutputStream() {
            return FData;
        }

        public byte[] getSignature() {
            TElPublicKeyCrypto crypto = new TElPublicKeyCryptoFactory((TElCustomCryptoProvider) null).createInstance(FAlg.getAlgorithm());
            if (crypto == null) {
                throw new EObnoRixError("Unsupported signature algorithm");
            }
            crypto.setKeyMaterial(FKey);
            crypto.loadParameters(FAlg);
            crypto.setInputIsHash(false);
            if (crypto instanceof TElRSAPublicKeyCrypto) {
                ((TElRSAPublicKeyCrypto) crypto).setUseAlgorithmPrefix(true);
            }
            byte[] data = FData.toByteArray();
            int size = crypto.signDetached(data, 0, data.length, new byte[0], 0, 0);
            byte[] sig = new byte[size];
            size = crypto.signDetached(data, 0, data.length, sig, 0, size);
            return SBUtils.cloneArray(sig, 0, size);
        }
    }
}
