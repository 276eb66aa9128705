/* Stand-in for ObnoRix.Base.TElX509CertificateValidator (absent here): validates a certificate
   offline, against only what the caller hands it (no network, no system store). validate builds
   the chain from the trusted certificates, the known certificates and the additional storage,
   checks each certificate's signature with its issuer's key, each validity period at the given
   moment, and each non-root certificate against the known CRLs and OCSP responses that its
   issuer (or a responder the issuer certified) signed. Missing revocation data is not an error.
   Reason bits: 1 a signature does not verify with the issuer's key, 2 the certificate is revoked,
   8 a certificate is outside its validity period, 0x20 the chain could not be completed, 0x40 it
   ends in an untrusted self-signed certificate, 0x400 the certificate is not loaded, 0x800 a CA
   certificate of the chain is revoked. The signature and revocation checks are done by
   BouncyCastle through the certificate, CRL and OCSP stand-ins. */
package ObnoRix.Base;

import java.util.ArrayList;
import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElX509CertificateValidator extends TObject {
    private final TElMemoryCertStorage FTrusted = new TElMemoryCertStorage();
    private final TElMemoryCertStorage FKnown = new TElMemoryCertStorage();
    private final TElMemoryCRLStorage FKnownCRLs = new TElMemoryCRLStorage();
    private final TElOCSPResponseStorage FKnownOCSPs = new TElOCSPResponseStorage();

    public TElX509CertificateValidator() {
    }

    /** The trust anchors: a chain that reaches one of these is trusted. */
    public void addTrustedCertificates(TElCustomCertStorage Storage) {
        Storage.exportTo(FTrusted);
    }

    /** Certificates the chain may be built from (intermediate CAs, OCSP responders). */
    public void addKnownCertificates(TElCustomCertStorage Storage) {
        Storage.exportTo(FKnown);
    }

    public void addKnownCRLs(TElCustomCRLStorage Storage) {
        Storage.exportTo(FKnownCRLs);
    }

    public void addKnownOCSPResponses(TElOCSPResponse Response) {
        FKnownOCSPs.add(Response);
    }

    /** Validates Certificate at ValidityMoment (now when null); AdditionalCertificates (may be
        null) are searched for issuers after the trusted and known ones. The whole chain is always
        checked, whatever CompleteChainValidation says. The verdict: cvOk; cvUntrustedCA (0x40)
        for a sound chain ending in an untrusted self-signed certificate; cvChainUnvalidated
        (0x20) when an issuer is missing; cvInvalid with the reason bits otherwise. */
    public void validate(TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation,
            Date ValidityMoment, TElX509CertificateValidateResult Result) {
        Date moment = ValidityMoment == null ? new Date() : ValidityMoment;
        int reason = 0;
        boolean incomplete = false;
        boolean untrustedRoot = false;
        ArrayList<TElX509Certificate> chain = new ArrayList<>();
        TElX509Certificate cur = Certificate;
        if (cur == null || cur.FAllSize == 0) {
            Result.Validity = TSBCertificateValidity.cvInvalid;
            Result.Reason = 0x400;
            return;
        }
        while (true) {
            chain.add(cur);
            if (moment.before(cur.getValidFrom()) || moment.after(cur.getValidTo())) {
                reason |= 8;
            }
            if (FTrusted.indexOf(cur) >= 0) {
                break;
            }
            if (cur.getSelfSigned()) {
                if (!cur.validate()) {
                    reason |= 1;
                }
                untrustedRoot = true;
                break;
            }
            TElX509Certificate issuer = findIssuer(cur, AdditionalCertificates);
            if (issuer == null || chain.contains(issuer)) {
                incomplete = true;
                break;
            }
            if (!cur.validateWithCA(issuer)) {
                reason |= 1;
            }
            if (revoked(cur, issuer, moment)) {
                reason |= cur == Certificate ? 2 : 0x800;
            }
            cur = issuer;
        }
        if ((reason & (1 | 2 | 8 | 0x800)) != 0) {
            Result.Validity = TSBCertificateValidity.cvInvalid;
            Result.Reason = reason | (incomplete ? 0x20 : 0) | (untrustedRoot ? 0x40 : 0);
        } else if (incomplete) {
            Result.Validity = TSBCertificateValidity.cvChainUnvalidated;
            Result.Reason = 0x20;
        } else if (untrustedRoot) {
            Result.Validity = TSBCertificateValidity.cvUntrustedCA;
            Result.Reason = 0x40;
        } else {
            Result.Validity = TSBCertificateValidity.cvOk;
            Result.Reason = 0;
        }
    }

    /** The issuer of Cert from the trusted, known and additional certificates; one whose key
        verifies Cert's signature is preferred over a mere name match. */
    private TElX509Certificate findIssuer(TElX509Certificate Cert, TElCustomCertStorage Additional) {
        TElX509Certificate fallback = null;
        for (TElCustomCertStorage st : new TElCustomCertStorage[]{FTrusted, FKnown, Additional}) {
            int i = st == null ? -1 : st.getIssuerCertificate(Cert);
            if (i >= 0) {
                TElX509Certificate c = st.getCertificate(i);
                if (Cert.validateWithCA(c)) {
                    return c;
                }
                if (fallback == null) {
                    fallback = c;
                }
            }
        }
        return fallback;
    }

    /** True when a known CRL signed by Issuer, or a known OCSP response signed by Issuer or by a
        responder Issuer certified, says Cert was revoked at or before Moment. */
    private boolean revoked(TElX509Certificate Cert, TElX509Certificate Issuer, Date Moment) {
        for (int i = 0; i < FKnownCRLs.getCount(); i++) {
            TElAbstractCRL crl = FKnownCRLs.getCRL(i);
            if (crl.validate(Issuer) == 0) {
                TElRevocationItem item = crl.getCertItem(Cert);
                if (item != null && !item.getRevocationDate().after(Moment)) {
                    return true;
                }
            }
        }
        for (int i = 0; i < FKnownOCSPs.getCount(); i++) {
            TElOCSPResponse ocsp = FKnownOCSPs.getResponse(i);
            int j = ocsp.findResponse(Cert, Issuer);
            if (j >= 0 && signedForIssuer(ocsp, Issuer)) {
                TElOCSPSingleResponse r = ocsp.getResponse(j);
                if (r.getCertStatus() == 1 && !r.getRevocationTime().after(Moment)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The response is signed by Issuer, or by a responder certificate (sent along, known or
        trusted) that Issuer signed. */
    private boolean signedForIssuer(TElOCSPResponse Ocsp, TElX509Certificate Issuer) {
        if (Ocsp.signedBy(Issuer)) {
            return true;
        }
        TElCertificateLookup lookup = Ocsp.responderLookup();
        for (TElCustomCertStorage st : new TElCustomCertStorage[]{Ocsp.getCertificates(), FKnown, FTrusted}) {
            int i = st.findFirst(lookup);
            if (i >= 0 && Ocsp.signedBy(st.getCertificate(i)) && st.getCertificate(i).validateWithCA(Issuer)) {
                return true;
            }
        }
        return false;
    }
}
