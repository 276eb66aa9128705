/* Stand-in for ObnoRix.Base.TElAbstractCRL (absent here): a certificate revocation list read from
   its DER: issuer, thisUpdate, CRL number, the revoked serial numbers, and the check of its
   signature against an issuer certificate. BouncyCastle (X509CRLHolder) parses and verifies. */
package ObnoRix.Base;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.freepascal.rtl.TObject;

public class TElAbstractCRL extends TObject {
    /** Results of loadFromBuffer and validate other than 0 (success). */
    public static final int CRL_ERROR_INVALID_DATA = 1;
    public static final int CRL_ERROR_ISSUER_MISMATCH = 2;
    public static final int CRL_ERROR_INVALID_SIGNATURE = 3;

    byte[] FData = new byte[0];
    private X509CRLHolder FCRL;
    private final TElRelativeDistinguishedName FIssuer = new TElRelativeDistinguishedName();
    private final TElCRLExtensions FExtensions = new TElCRLExtensions();

    public TElAbstractCRL(TObject Owner) {
    }

    /** Reads a DER CRL; 0 on success, CRL_ERROR_INVALID_DATA (the CRL left empty) otherwise. */
    public int loadFromBuffer(byte[] Buffer, int StartIndex, int Count) {
        FData = new byte[0];
        FCRL = null;
        FIssuer.setCount(0);
        FExtensions.FIncluded = 0;
        try {
            byte[] der = SBUtils.cloneArray(Buffer, StartIndex, Count);
            X509CRLHolder crl = new X509CRLHolder(der);
            TElX509Certificate.fillRDN(FIssuer, crl.getIssuer());
            Extension number = crl.getExtension(Extension.cRLNumber);
            if (number != null) {
                FExtensions.FCRLNumber.FNumber = ASN1Integer.getInstance(number.getParsedValue()).getValue().intValue();
                FExtensions.FIncluded |= 4;
            }
            FData = der;
            FCRL = crl;
            return 0;
        } catch (IOException | RuntimeException e) {
            FIssuer.setCount(0);
            return CRL_ERROR_INVALID_DATA;
        }
    }

    /** Writes the DER; Size[0] is the room on entry and the length on return. False (only the
        length set) when the room is too small. */
    public boolean saveToBuffer(byte[] Buffer, int[] Size) {
        return TElCustomCryptoKey.output(FData, new byte[][]{Buffer}, 0, Size);
    }

    public boolean saveToBuffer(byte[] Buffer, TSBInteger Size) {
        return TElPublicKeyMaterial.output(FData, Buffer, 0, Size);
    }

    public void assign(TElAbstractCRL Source) {
        loadFromBuffer(Source.FData, 0, Source.FData.length);
    }

    public TElRelativeDistinguishedName getIssuer() {
        return FIssuer;
    }

    /** thisUpdate; the zero date for an empty CRL. */
    public Date getThisUpdate() {
        return FCRL == null ? SBUtils.dateTimeFromOADate(0) : FCRL.getThisUpdate();
    }

    public TElCRLExtensions getExtensions() {
        return FExtensions;
    }

    /** The hash of the CRL's DER with the given algorithm. */
    public byte[] getCRLHash(int Algorithm) {
        TElHashFunction h = new TElHashFunction(Algorithm, (TElCustomCryptoProvider) null);
        h.update(FData);
        return h.finish();
    }

    /** 0 when Issuer is the CRL's issuer (by name) and its key verifies the CRL's signature. */
    public int validate(TElX509Certificate Issuer) {
        if (FCRL == null || Issuer == null || Issuer.FAllSize == 0) {
            return CRL_ERROR_INVALID_DATA;
        }
        try {
            if (!Certificate.getInstance(certDER(Issuer)).getSubject().equals(FCRL.getIssuer())) {
                return CRL_ERROR_ISSUER_MISMATCH;
            }
            return FCRL.isSignatureValid(verifier(Issuer)) ? 0 : CRL_ERROR_INVALID_SIGNATURE;
        } catch (Exception e) {
            return CRL_ERROR_INVALID_SIGNATURE;
        }
    }

    /** The CRL entry for Cert's serial number, or null when the CRL does not list it. */
    public TElRevocationItem getCertItem(TElX509Certificate Cert) {
        if (FCRL == null || Cert == null || Cert.FAllSize == 0) {
            return null;
        }
        X509CRLEntryHolder e = FCRL.getRevokedCertificate(serialOf(Cert));
        return e == null ? null : new TElRevocationItem(e.getRevocationDate());
    }

    // ---- helpers shared with the OCSP response and the validator ----

    static byte[] certDER(TElX509Certificate Cert) {
        return SBUtils.cloneArray(Cert.FPData, 0, Cert.FAllSize);
    }

    static BigInteger serialOf(TElX509Certificate Cert) {
        return Certificate.getInstance(certDER(Cert)).getSerialNumber().getValue();
    }

    /** Checks signatures made with Cert's key (BouncyCastle over the JCA). */
    static ContentVerifierProvider verifier(TElX509Certificate Cert) throws Exception {
        return new JcaContentVerifierProviderBuilder().setProvider(TElPublicKeyMaterial.BC).build(new X509CertificateHolder(certDER(Cert)));
    }

    /** True when Other is this CRL: with Strict the same encoding; otherwise the same issuer,
        thisUpdate and CRL number (a re-encoded copy of the same list). */
    public boolean sameCRL(TElAbstractCRL Other, boolean Strict) {
        if (Other == this || SBUtils.compareContent(FData, Other.FData)) {
            return true;
        }
        return !Strict && FCRL != null && Other.FCRL != null && FCRL.getIssuer().equals(Other.FCRL.getIssuer())
            && FCRL.getThisUpdate().equals(Other.FCRL.getThisUpdate())
            && FExtensions.FCRLNumber.FNumber == Other.FExtensions.FCRLNumber.FNumber;
    }
}
