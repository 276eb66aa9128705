/* Stand-in for ObnoRix.Base.TElOCSPResponse (absent here): a signed OCSP response (RFC 6960),
   read from the DER of an OCSPResponse or of a bare BasicOCSPResponse: responder id, producedAt,
   the embedded certificates, one single response per certificate, and the check of its signature
   against the responder's certificate (found among the embedded ones or asked for through
   OnCertificateNeeded). BouncyCastle (BasicOCSPResp) parses and verifies. */
package ObnoRix.Base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.freepascal.rtl.TObject;

public class TElOCSPResponse extends TObject {
    private BasicOCSPResp FResp;
    private byte[] FBasic = new byte[0];
    private final TElOCSPResponderID FResponderID = new TElOCSPResponderID();
    private final TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();
    private final ArrayList<TElOCSPSingleResponse> FResponses = new ArrayList<>();
    private final TSBCMSCertificateNeededEvent FOnCertificateNeeded = new TSBCMSCertificateNeededEvent();

    public TElOCSPResponse() {
    }

    /** Reads an OCSPResponse (which must be successful and of the basic type) or a
        BasicOCSPResponse; throws EObnoRixError on anything else. */
    public void load(byte[] Buffer, int StartIndex, int Count) {
        clear();
        BasicOCSPResp resp;
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(SBUtils.cloneArray(Buffer, StartIndex, Count)));
            if (seq.size() > 0 && seq.getObjectAt(0) instanceof ASN1Enumerated) {
                OCSPResp full = new OCSPResp(OCSPResponse.getInstance(seq));
                if (full.getStatus() != OCSPResp.SUCCESSFUL || !(full.getResponseObject() instanceof BasicOCSPResp)) {
                    throw new EObnoRixError("OCSP response is not a successful basic response");
                }
                resp = (BasicOCSPResp) full.getResponseObject();
            } else {
                resp = new BasicOCSPResp(BasicOCSPResponse.getInstance(seq));
            }
            FBasic = resp.getEncoded();
            ResponderID rid = resp.getResponderId().toASN1Primitive();
            if (rid.getName() != null) {
                TElX509Certificate.fillRDN(FResponderID.getName(), rid.getName());
            } else {
                FResponderID.setSHA1KeyHash(rid.getKeyHash());
            }
            for (X509CertificateHolder h : resp.getCerts()) {
                TElX509Certificate c = new TElX509Certificate(null);
                c.loadFromBuffer(h.getEncoded());
                FCertificates.FCertificates.add(c);
            }
            for (SingleResp s : resp.getResponses()) {
                CertificateStatus st = s.getCertStatus();
                int status = st == CertificateStatus.GOOD ? 0 : st instanceof RevokedStatus ? 1 : 2;
                Date revoked = st instanceof RevokedStatus ? ((RevokedStatus) st).getRevocationTime() : null;
                FResponses.add(new TElOCSPSingleResponse(s.getCertID(), status, s.getThisUpdate(), s.getNextUpdate(), revoked));
            }
            FResp = resp;
        } catch (Exception e) {
            clear();
            throw e instanceof EObnoRixError ? (EObnoRixError) e : new EObnoRixError("Invalid OCSP response", e);
        }
    }

    /** Back to an empty response. */
    private void clear() {
        FResp = null;
        FBasic = new byte[0];
        FResponderID.clear();
        FCertificates.clear();
        FResponses.clear();
    }

    /** The DER of the whole OCSPResponse (successful, basic). */
    private byte[] encoded() {
        OCSPResponse full = new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
            new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(FBasic)));
        try {
            return full.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new EObnoRixError("DER encoding failed", e);
        }
    }

    /** Writes the whole OCSPResponse (successful, basic); Size is the room on entry and the
        length on return. False (only the length set) when the room is too small. */
    public boolean save(byte[] Buffer, int StartIndex, TSBInteger Size) {
        return TElPublicKeyMaterial.output(encoded(), Buffer, StartIndex, Size);
    }

    /** Writes the BasicOCSPResponse, like save. */
    public boolean saveBasic(byte[] Buffer, int StartIndex, TSBInteger Size) {
        return TElPublicKeyMaterial.output(FBasic, Buffer, StartIndex, Size);
    }

    public void assign(TElOCSPResponse Source) {
        if (Source.FBasic.length > 0) {
            load(Source.FBasic, 0, Source.FBasic.length);
        } else {
            clear();
        }
    }

    public TElOCSPResponderID getResponderID() {
        return FResponderID;
    }

    /** producedAt; the zero date for an empty response. */
    public Date getProducedAt() {
        return FResp == null ? SBUtils.dateTimeFromOADate(0) : FResp.getProducedAt();
    }

    /** The certificates sent along with the response. */
    public TElMemoryCertStorage getCertificates() {
        return FCertificates;
    }

    public TElOCSPSingleResponse getResponse(int Index) {
        return FResponses.get(Index);
    }

    /** Index of the single response about Cert as issued by Issuer (serial number, issuer name
        hash and issuer key hash), or -1. */
    public int findResponse(TElX509Certificate Cert, TElX509Certificate Issuer) {
        return Cert == null || Cert.FAllSize == 0 ? -1 : find(TElAbstractCRL.serialOf(Cert), Issuer);
    }

    /** The same for the certificate a signer names by issuer and serial number; -1 for one
        named by key identifier. */
    public int findResponse(TElPKCS7Issuer Signer, TElX509Certificate Issuer) {
        byte[] serial = Signer.getSerialNumber();
        return Signer.getIssuerType().fpcOrdinal() != 0 || serial.length == 0 ? -1 : find(new java.math.BigInteger(serial), Issuer);
    }

    private int find(java.math.BigInteger Serial, TElX509Certificate Issuer) {
        if (Issuer == null || Issuer.FAllSize == 0) {
            return -1;
        }
        try {
            X509CertificateHolder issuer = new X509CertificateHolder(TElAbstractCRL.certDER(Issuer));
            for (int i = 0; i < FResponses.size(); i++) {
                if (FResponses.get(i).FCertID.getSerialNumber().equals(Serial)
                        && FResponses.get(i).FCertID.matchesIssuer(issuer, new BcDigestCalculatorProvider())) {
                    return i;
                }
            }
        } catch (IOException | OCSPException e) {
            return -1;
        }
        return -1;
    }

    /** The response as a signed message lists it among its revocation data (RFC 5940):
        [1] { id-ri-ocsp-response, OCSPResponse }. */
    byte[] encodeRevocationInfo() {
        return SBASN1.writePrimitive((byte) 0xA1, SBUtils.sbConcatArrays(
            SBASN1.writeOID(TByteArrayConst.assign(SBOCSPCommon.SB_OID_OCSP_RESPONSE)), encoded()));
    }

    /** The hash of encodeRevocationInfo (what the archive-timestamp hash index holds). */
    public byte[] getOCSPResponseHash(int Algorithm) {
        TElHashFunction h = new TElHashFunction(Algorithm, (TElCustomCryptoProvider) null);
        h.update(encodeRevocationInfo());
        return h.finish();
    }

    /** Checks the response's signature with the responder's certificate: csvValid,
        csvInvalid (bad signature), csvSignerNotFound (no certificate fits the responder id) or
        csvGeneralFailure. */
    public TSBCMSSignatureValidity validate() {
        if (FResp == null) {
            return TSBCMSSignatureValidity.csvGeneralFailure;
        }
        TElCertificateLookup lookup = responderLookup();
        int i = FCertificates.findFirst(lookup);
        TElX509Certificate signer = i >= 0 ? FCertificates.getCertificate(i) : null;
        if (signer == null && FOnCertificateNeeded.method.code != null) {
            signer = FOnCertificateNeeded.invoke(this, lookup);
        }
        if (signer == null) {
            return TSBCMSSignatureValidity.csvSignerNotFound;
        }
        return signedBy(signer) ? TSBCMSSignatureValidity.csvValid : TSBCMSSignatureValidity.csvInvalid;
    }

    /** True when Cert's key verifies the response's signature. */
    boolean signedBy(TElX509Certificate Cert) {
        try {
            return FResp != null && Cert.FAllSize > 0 && FResp.isSignatureValid(TElAbstractCRL.verifier(Cert));
        } catch (Exception e) {
            return false;
        }
    }

    /** A lookup for the responder's certificate, by name or by SHA-1 key hash. */
    TElCertificateLookup responderLookup() {
        TElCertificateLookup lookup = new TElCertificateLookup(null);
        lookup.setOptions((short) 2);
        if (FResponderID.getSHA1KeyHash().length > 0) {
            lookup.setCriteria(0x800);
            lookup.setPublicKeyHash(FResponderID.getSHA1KeyHash());
            lookup.setPublicKeyHashAlgorithm(28929);
        } else {
            lookup.setCriteria(2);
            lookup.getSubjectRDN().assign(FResponderID.getName());
        }
        return lookup;
    }

    public TSBCMSCertificateNeededEvent getOnCertificateNeeded() {
        return FOnCertificateNeeded;
    }

    public void setOnCertificateNeeded(TSBCMSCertificateNeededEvent Value) {
        if (Value == null) {
            FOnCertificateNeeded.method = new org.freepascal.rtl.TMethod();
        } else {
            Value.fpcDeepCopy(FOnCertificateNeeded);
        }
    }

    /** True when both hold the same signed response (the same BasicOCSPResponse encoding). */
    public boolean equalsTo(TElOCSPResponse Other) {
        return Other == this || (Other != null && SBUtils.compareContent(FBasic, Other.FBasic));
    }
}
