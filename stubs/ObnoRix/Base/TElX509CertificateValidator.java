/* Stand-in for ObnoRix.Base.TElX509CertificateValidator (absent here): validates a certificate
   offline, against only what the caller hands it (no network, no system store). validate builds
   the chain from the trusted certificates, the known certificates and the additional storage,
   checks each certificate's signature with its issuer's key, each validity period at the given
   moment, and each non-root certificate against the known CRLs and OCSP responses that its
   issuer (or a responder the issuer certified) signed. Missing revocation data is not an error
   unless a mandatory check asks for it.
   Reason bits: 1 a signature does not verify with the issuer's key, 2 the certificate is revoked,
   8 a certificate is outside its validity period, 0x20 the chain could not be completed (an
   issuer, or revocation data a mandatory check asks for, is missing), 0x40 it
   ends in an untrusted self-signed certificate, 0x400 the certificate is not loaded, 0x800 a CA
   certificate of the chain is revoked. The signature and revocation checks are done by
   BouncyCastle through the certificate, CRL and OCSP stand-ins. The options the callers set
   (revocation checks, mandatory checks, trust of self-signed roots) steer these checks; the
   certificates, CRLs and OCSP responses a validation used are kept for the caller and each
   revocation item used is reported through OnAfterCRLUse / OnAfterOCSPResponseUse. */
package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElX509CertificateValidator extends TObject {
    private final TElMemoryCertStorage FTrusted = new TElMemoryCertStorage();
    private final TElMemoryCertStorage FKnown = new TElMemoryCertStorage();
    private final TElMemoryCRLStorage FKnownCRLs = new TElMemoryCRLStorage();
    private final TElOCSPResponseStorage FKnownOCSPs = new TElOCSPResponseStorage();
    private final TElMemoryCertStorage FUsedCerts = new TElMemoryCertStorage();
    private final TElMemoryCRLStorage FUsedCRLs = new TElMemoryCRLStorage();
    private final ArrayList FUsedOCSPs = new ArrayList();
    private boolean FCheckCRL = true;
    private boolean FCheckOCSP = true;
    private boolean FMandatoryCRLCheck;
    private boolean FMandatoryOCSPCheck;
    private boolean FMandatoryRevocationCheck;
    private boolean FCheckValidityPeriodForTrusted = true;
    private boolean FForceCompleteChainValidationForTrusted;
    private boolean FForceRevocationCheckForRoot;
    private boolean FImplicitlyTrustSelfSignedCertificates;
    private TSBAfterCRLUseEvent FOnAfterCRLUse = new TSBAfterCRLUseEvent();
    private TSBAfterOCSPResponseUseEvent FOnAfterOCSPResponseUse = new TSBAfterOCSPResponseUseEvent();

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
        (0x20) when an issuer or mandatory revocation data is missing; cvInvalid with the reason bits otherwise. */
    public void validate(TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation,
            Date ValidityMoment, TElX509CertificateValidateResult Result) {
        Date moment = ValidityMoment == null ? new Date() : ValidityMoment;
        int reason = 0;
        boolean incomplete = false;
        boolean untrustedRoot = false;
        java.util.ArrayList<TElX509Certificate> chain = new java.util.ArrayList<>();
        boolean trustedSeen = false;
        FUsedCerts.clear();
        FUsedCRLs.clear();
        FUsedOCSPs.clear();
        TElX509Certificate cur = Certificate;
        if (cur == null || cur.FAllSize == 0) {
            Result.Validity = TSBCertificateValidity.cvInvalid;
            Result.Reason = 0x400;
            return;
        }
        while (true) {
            chain.add(cur);
            FUsedCerts.add(cur, false);
            boolean trusted = FTrusted.indexOf(cur) >= 0;
            if ((!trusted || FCheckValidityPeriodForTrusted) && (moment.before(cur.getValidFrom()) || moment.after(cur.getValidTo()))) {
                reason |= 8;
            }
            trustedSeen |= trusted;
            if (cur.getSelfSigned()) {
                if (!trusted && !cur.validate()) {
                    reason |= 1;
                }
                int rev = FForceRevocationCheckForRoot ? revocation(cur, cur, moment) : 0;
                reason |= rev == 1 ? 0x800 : 0;
                incomplete |= rev == 2;
                untrustedRoot = !FImplicitlyTrustSelfSignedCertificates && !trustedSeen;
                break;
            }
            if (trusted && !FForceCompleteChainValidationForTrusted) {
                break;
            }
            TElX509Certificate issuer = findIssuer(cur, AdditionalCertificates);
            if (issuer == null || chain.contains(issuer)) {
                incomplete |= !trustedSeen;
                break;
            }
            if (!cur.validateWithCA(issuer)) {
                reason |= 1;
            }
            int rev = revocation(cur, issuer, moment);
            if (rev == 1) {
                reason |= cur == Certificate ? 2 : 0x800;
            }
            incomplete |= rev == 2;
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

    /** Checks Cert against the known CRLs signed by Issuer (with CheckCRL) and the known OCSP
        responses for Cert signed by Issuer or by a responder Issuer certified (with CheckOCSP);
        each one used is kept and reported. 1 when one says Cert was revoked at or before Moment;
        2 when the mandatory checks want a kind of revocation data that none was found of; 0
        otherwise. */
    private int revocation(TElX509Certificate Cert, TElX509Certificate Issuer, Date Moment) {
        boolean revoked = false;
        boolean crlFound = false;
        boolean ocspFound = false;
        for (int i = 0; FCheckCRL && i < FKnownCRLs.getCount(); i++) {
            TElAbstractCRL crl = FKnownCRLs.getCRL(i);
            if (crl.validate(Issuer) == 0) {
                crlFound = true;
                if (FUsedCRLs.indexOf(crl) < 0) {
                    FUsedCRLs.add(crl);
                }
                FOnAfterCRLUse.invoke(this, Cert, Issuer, crl);
                TElRevocationItem item = crl.getCertItem(Cert);
                revoked |= item != null && !item.getRevocationDate().after(Moment);
            }
        }
        for (int i = 0; FCheckOCSP && i < FKnownOCSPs.getCount(); i++) {
            TElOCSPResponse ocsp = FKnownOCSPs.getResponse(i);
            int j = ocsp.findResponse(Cert, Issuer);
            if (j >= 0 && signedForIssuer(ocsp, Issuer)) {
                ocspFound = true;
                if (!FUsedOCSPs.contains(ocsp)) {
                    FUsedOCSPs.add(ocsp);
                }
                FOnAfterOCSPResponseUse.invoke(this, Cert, Issuer, ocsp);
                TElOCSPSingleResponse r = ocsp.getResponse(j);
                revoked |= r.getCertStatus() == 1 && !r.getRevocationTime().after(Moment);
            }
        }
        if (revoked) {
            return 1;
        }
        boolean missing = (FCheckCRL && FMandatoryCRLCheck && !crlFound) || (FCheckOCSP && FMandatoryOCSPCheck && !ocspFound)
            || (FMandatoryRevocationCheck && !crlFound && !ocspFound);
        return missing ? 2 : 0;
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

    /** The certificates of the chain the last validate built, the signer first. */
    public TElMemoryCertStorage getUsedCertificates() {
        return FUsedCerts;
    }

    /** The CRLs the last validate checked a certificate against. */
    public TElMemoryCRLStorage getUsedCRLs() {
        return FUsedCRLs;
    }

    /** The OCSP responses (TElOCSPResponse) the last validate checked a certificate against. */
    public ArrayList getUsedOCSPResponses() {
        return FUsedOCSPs;
    }

    public void setOnAfterCRLUse(TSBAfterCRLUseEvent Value) {
        FOnAfterCRLUse = Value;
    }

    public void setOnAfterOCSPResponseUse(TSBAfterOCSPResponseUseEvent Value) {
        FOnAfterOCSPResponseUse = Value;
    }

    /** Whether the known CRLs are consulted (default on). */
    public void setCheckCRL(boolean Value) {
        FCheckCRL = Value;
    }

    /** Whether the known OCSP responses are consulted (default on). */
    public void setCheckOCSP(boolean Value) {
        FCheckOCSP = Value;
    }

    /** With CheckCRL, a certificate no known CRL of its issuer covers leaves the chain
        unvalidated (default off). */
    public void setMandatoryCRLCheck(boolean Value) {
        FMandatoryCRLCheck = Value;
    }

    /** With CheckOCSP, a certificate no known OCSP response covers leaves the chain unvalidated
        (default off). */
    public void setMandatoryOCSPCheck(boolean Value) {
        FMandatoryOCSPCheck = Value;
    }

    /** A certificate that neither a CRL nor an OCSP response covers leaves the chain
        unvalidated (default off). */
    public void setMandatoryRevocationCheck(boolean Value) {
        FMandatoryRevocationCheck = Value;
    }

    /** Whether a trusted certificate's validity period is checked too (default on). */
    public void setCheckValidityPeriodForTrusted(boolean Value) {
        FCheckValidityPeriodForTrusted = Value;
    }

    /** Whether the chain goes on past a trusted certificate that is not self-signed (its issuer
        and revocation checked as well) instead of ending there (default off). */
    public void setForceCompleteChainValidationForTrusted(boolean Value) {
        FForceCompleteChainValidationForTrusted = Value;
    }

    /** Whether the self-signed end of the chain is checked against the CRLs and OCSP responses it
        signed itself, like the other certificates (default off). */
    public void setForceRevocationCheckForRoot(boolean Value) {
        FForceRevocationCheckForRoot = Value;
    }

    /** Whether a chain ending in an untrusted self-signed certificate counts as trusted (default
        off). */
    public void setImplicitlyTrustSelfSignedCertificates(boolean Value) {
        FImplicitlyTrustSelfSignedCertificates = Value;
    }

    // The options below ask for nothing this validator does: it has no system store and no
    // network access (the revocation data is what the caller adds), keeps no cache between
    // validations, always runs every check on every certificate of the chain, finds CRLs by their
    // issuer's signature rather than by distribution point, and checks no key usage, basic
    // constraints or name constraints. Setting them changes nothing.

    public void setUseSystemStorages(boolean Value) {
    }

    public void setIgnoreSystemTrust(boolean Value) {
    }

    public void setOfflineMode(boolean Value) {
    }

    public void setCacheValidationResults(boolean Value) {
    }

    public void setValidateInvalidCertificates(boolean Value) {
    }

    public void setLookupCRLByNameIfDPNotPresent(boolean Value) {
    }

    public void setIgnoreCAKeyUsage(boolean Value) {
    }

    public void setIgnoreRevocationKeyUsage(boolean Value) {
    }

    public void setIgnoreSSLKeyUsage(boolean Value) {
    }

    public void setIgnoreCABasicConstraints(boolean Value) {
    }

    public void setIgnoreCANameConstraints(boolean Value) {
    }
}
