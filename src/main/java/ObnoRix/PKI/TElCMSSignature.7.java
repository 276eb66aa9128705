package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElOCSPSingleResponse;
import ObnoRix.Base.TElRevocationItem;
import ObnoRix.Base.TElTSPInfo;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCMSCertificateNeededEvent;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Holds the chain walk and the CRL and OCSP checks used while validating a signature; each method
 * takes the frame carrying the options, the event handlers and the signature being checked.
 */
public class TElCMSSignature extends TObject{
  
  
   /**
    * Returns casvValid unless a step fails, and the first failure ends the walk. With
    * cmsSignatureChain set, revocation refs are read by chain depth (0 for the signer, then 1, 2
    * and so on) and the check time is found from the signature. Otherwise the caller's index and
    * time are used for every level.
    */
   public static final TSBCMSAdvancedSignatureValidity  $internalValidate$2367$validateChain($SBCMS$$_fpc_nestedvars$854 __frame, TElX509Certificate endEntityCert, boolean cmsSignatureChain, int revRefIndex, Date timeToCheck) {
        TSBCMSAdvancedSignatureValidity  result = TSBCMSAdvancedSignatureValidity.casvValid;
        TSBBoolean  trusted = new TSBBoolean();
        TSBBoolean  valid = new TSBBoolean();
        TSBBoolean  revoked = new TSBBoolean();
        TElX509Certificate  currCert = null;
        TElX509Certificate  issuerCert = null;
        int i = 0;
        int j = 0;
        TElCertificateLookup  intLookup = null;
        boolean  done = false;
        int currRevRefIndex = 0;
        TElAbstractCRL  crl = null;
        TElOCSPResponse  ocsp = null;
        boolean  good = false;
        Date  leastSigningTime = null;
        Date  currTimeToCheck;
        ArrayList  processedCerts = null;
        // When an external validator is set, it replaces this whole walk.
        if (__frame.Validator == null) {
            result = TSBCMSAdvancedSignatureValidity.casvValid;
            done = false;
            currCert = endEntityCert;
            if (!cmsSignatureChain) {
                currRevRefIndex = revRefIndex;
                currTimeToCheck = timeToCheck;
            }
            else {
                // initial walkover - look for the least time marker,
                // even if we use content-timestamps
                leastSigningTime = SBUtils.dateTimeFromOADate(182623);
                // Only a time earlier than the starting value replaces it. With no timestamps and
                // option 0x20 set, the starting value is used as is.
                for(j = 0;
                    j <= ((int)(__frame.$self.getTimestampCount() -1)); j++) {
                    if (((TElTSPInfo) __frame.$self.getTimestamp(j).FInfo).getTime().compareTo(leastSigningTime) < 0) {
                        leastSigningTime = ((TElTSPInfo) __frame.$self.getTimestamp(j).FInfo).getTime();
                    }
                }
                if (((__frame.Options & 0x20) == 0) && (__frame.$self.getSigningTime().compareTo(leastSigningTime) < 0)) {
                    leastSigningTime = __frame.$self.getSigningTime();
                }
                currTimeToCheck = leastSigningTime;
                currRevRefIndex = 0;
            }
            processedCerts = new ArrayList();
            try {
                // walk up the chain until a self-signed certificate is reached
                while (!currCert.getSelfSigned()) {
                    // A certificate seen twice means the issuer links form a loop. It fails here
                    // rather than walking forever.
                    if (processedCerts.indexOf(currCert) >= 0) {
                        result = TSBCMSAdvancedSignatureValidity.casvFailure;
                        done = true;
                        break;
                    }
                    processedCerts.add(currCert);
                    if (((__frame.Options & 4) == 4) && ((currTimeToCheck.compareTo(currCert.getValidFrom()) < 0) || (currTimeToCheck.compareTo(currCert.getValidTo()) > 0))) {
                        result = TSBCMSAdvancedSignatureValidity.casvCertificateExpired;
                        done = true;
                        break;
                    }
                    if ((__frame.Options & 0x40) == 64) {
                        TSBBoolean.assign(false).fpcDeepCopy(trusted);
                        if ((__frame.$self.FInternalTrustedCertStorage == null) || (__frame.$self.FInternalTrustedCertStorage.indexOf(currCert) < 0)) {
                            if (((TSBCMSCertificateTrustedEvent) __frame.CertTrustHandler).method.code != null) {
                                ((TSBCMSCertificateTrustedEvent) __frame.CertTrustHandler).invoke(__frame.$self, currCert, trusted);
                            }
                        }
                        else {
                            TSBBoolean.assign(true).fpcDeepCopy(trusted);
                        }
                        // A trusted intermediate ends the walk with casvValid. Its issuers, and
                        // its own revocation status, are never checked.
                        if (TSBBoolean.assign(trusted)) {
                            done = true;
                            break;
                        }
                    }
                    // still have to continue the check process.
                    i = __frame.$self.FInternalCertStorage.getIssuerCertificate(currCert);
                    if (i >= 0) {
                        issuerCert = __frame.$self.FInternalCertStorage.getCertificate(i);
                    }
                    else {
                        issuerCert = null;
                        if (((TSBCMSCertificateNeededEvent) __frame.CertNeededHandler).method.code != null) {
                            intLookup = new TElCertificateLookup(null);
                            try {
                            intLookup.setOptions((short) 2);
                            intLookup.setCriteria(2);
                            intLookup.getSubjectRDN().assign(currCert.getIssuerRDN());
                            // The authority key identifier is added to the lookup only when the
                            // extension is marked included. Otherwise matching uses the issuer
                            // name alone.
                            if ((currCert.getExtensions().getIncluded() & 1) == 1) {
                                intLookup.setCriteria(intLookup.getCriteria() + 128);
                                intLookup.setSubjectKeyIdentifier(currCert.getExtensions().getAuthorityKeyIdentifier().getKeyIdentifier());
                            }
                            issuerCert = ((TSBCMSCertificateNeededEvent) __frame.CertNeededHandler).invoke(__frame.$self, intLookup);
                            } finally {
                            Object[] os = new Object[] {intLookup};
                            SBUtils.freeAndNil(os);
                            intLookup = (TElCertificateLookup) os[0];
                            }
                        }
                    }
                    if (issuerCert == null) {
                        result = TSBCMSAdvancedSignatureValidity.casvIncompleteChain;
                        done = true;
                        break;
                    }
                    else {
                        // check the certificate against its CA
                        TSBBoolean.assign(currCert.validateWithCA(issuerCert)).fpcDeepCopy(valid);
                        // The outcome is read back from valid after the item is reported, so the
                        // decision uses whatever value valid holds at that point.
                        $internalValidate$2367$doValidateItem(__frame, TSBCMSItemType.citCertificate, currCert, valid);
                        if (TSBBoolean.not(valid)) {
                            result = TSBCMSAdvancedSignatureValidity.casvCertificateCorrupted;
                            done = true;
                            break;
                        }
                        else {
                            if ((__frame.Options & 8) == 8) {
                                good = false;
                                TSBBoolean.assign(false).fpcDeepCopy(revoked);
                                // With no revocation ref at this depth, no CRL or OCSP source is
                                // tried, not even the event handlers. The level then ends in
                                // casvRevInfoNotFound.
                                if (__frame.$self.getRevocationRefs().getRefCount() > currRevRefIndex) {
                                    for(i = 0;
                                        i <= ((int)(__frame.$self.getRevocationRefs().getRevocationRef(currRevRefIndex).getCRLIDCount() -1)); i++) {
                                        crl = $internalValidate$2367$findCRLByID(__frame, __frame.$self.getRevocationRefs().getRevocationRef(currRevRefIndex).getCRLID(i), currCert);
                                        if (crl != null) {
                                            {
                                              Date[] __r0 = new Date[] {currTimeToCheck};
                                              boolean __r1 = $internalValidate$2367$checkCertAgainstCRL(__frame, currCert, issuerCert, crl, __r0, revoked);
                                              currTimeToCheck = __r0[0];
                                              good = __r1;
                                            }
                                        }
                                        if (TSBBoolean.or(revoked, good)) {
                                            break;
                                        }
                                    }
                                    // Sources are tried in a fixed order: referenced CRLs, the CRL
                                    // event, referenced OCSP responses, then the OCSP event. A CRL
                                    // check may already have moved currTimeToCheck forward before
                                    // OCSP is tried.
                                    if (!good && TSBBoolean.not(revoked)) {
                                        if (((TSBCMSCRLNeededEvent) __frame.CRLNeededHandler).method.code != null) {
                                            crl = null;
                                            crl = ((TSBCMSCRLNeededEvent) __frame.CRLNeededHandler).invoke(__frame.$self, null, currCert);
                                            if (crl != null) {
                                                {
                                                  Date[] __r0 = new Date[] {currTimeToCheck};
                                                  boolean __r1 = $internalValidate$2367$checkCertAgainstCRL(__frame, currCert, issuerCert, crl, __r0, revoked);
                                                  currTimeToCheck = __r0[0];
                                                  if (__r1) {
                                                      good = true;
                                                  }
                                                }
                                            }
                                        }
                                    }
                                    if (!good && TSBBoolean.not(revoked)) {
                                        for(j = 0;
                                            j <= ((int)(__frame.$self.getRevocationRefs().getRevocationRef(currRevRefIndex).getOCSPIDCount() -1)); j++) {
                                            ocsp = $internalValidate$2367$findOCSPByID(__frame, __frame.$self.getRevocationRefs().getRevocationRef(currRevRefIndex).getOCSPID(j), currCert);
                                            if (ocsp != null) {
                                                {
                                                  Date[] __r0 = new Date[] {currTimeToCheck};
                                                  boolean __r1 = $internalValidate$2367$checkCertAgainstOCSPResponse(__frame, currCert, issuerCert, ocsp, currRevRefIndex, __r0, revoked);
                                                  currTimeToCheck = __r0[0];
                                                  good = __r1;
                                                }
                                            }
                                            if (TSBBoolean.or(good, revoked)) {
                                                break;
                                            }
                                        }
                                        if (!good && TSBBoolean.not(revoked)) {
                                            if (((TSBCMSOCSPResponseNeededEvent) __frame.OCSPResponseNeededHandler).method.code != null) {
                                                ocsp = null;
                                                ocsp = ((TSBCMSOCSPResponseNeededEvent) __frame.OCSPResponseNeededHandler).invoke(__frame.$self, null, currCert);
                                                if (ocsp != null) {
                                                    {
                                                      Date[] __r0 = new Date[] {currTimeToCheck};
                                                      boolean __r1 = $internalValidate$2367$checkCertAgainstOCSPResponse(__frame, currCert, issuerCert, ocsp, currRevRefIndex, __r0, revoked);
                                                      currTimeToCheck = __r0[0];
                                                      if (__r1) {
                                                          good = true;
                                                      }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Revocation info that cannot be found is reported before
                                // revocation itself. The two are exclusive here, because every
                                // check stops as soon as either good or revoked is set.
                                if (!good && TSBBoolean.not(revoked)) {
                                    result = TSBCMSAdvancedSignatureValidity.casvRevInfoNotFound;
                                    done = true;
                                    break;
                                }
                                if (TSBBoolean.assign(revoked)) {
                                    result = TSBCMSAdvancedSignatureValidity.casvCertificateRevoked;
                                    done = true;
                                    break;
                                }
                            }
                            // Moves one level up the chain after every check on the current
                            // certificate has passed.
                            currCert = issuerCert;
                            // A responder chain (cmsSignatureChain false) keeps the same
                            // revocation ref index at every level.
                            if (cmsSignatureChain) {
                                currRevRefIndex++;
                            }
                        }
                    }
                }
            }
            finally {
                Object[] os = new Object[] {processedCerts};
                SBUtils.freeAndNil(os);
                processedCerts = (ArrayList) os[0];
            }
            // This is also reached directly when the starting certificate is self-signed, since
            // the loop body never runs.
            if (!done && currCert != null && currCert.getSelfSigned()) {
                // self-signed
                TSBBoolean.assign(currCert.validate()).fpcDeepCopy(valid);
                $internalValidate$2367$doValidateItem(__frame, TSBCMSItemType.citCertificate, currCert, valid);
                if (!TSBBoolean.assign(valid)) {
                    result = TSBCMSAdvancedSignatureValidity.casvCertificateCorrupted;
                }
                else {
                    // Without option 0x40 any root whose self-signature checks out is accepted.
                    // With it, the root must be in the trusted storage or be approved by the trust
                    // handler. If there is no handler, the root is untrusted.
                    if ((__frame.Options & 0x40) != 64) {
                        TSBBoolean.assign(true).fpcDeepCopy(trusted);
                    }
                    else {
                        TSBBoolean.assign(false).fpcDeepCopy(trusted);
                        if ((__frame.$self.FInternalTrustedCertStorage == null) || (__frame.$self.FInternalTrustedCertStorage.indexOf(currCert) < 0)) {
                            if (((TSBCMSCertificateTrustedEvent) __frame.CertTrustHandler).method.code != null) {
                                ((TSBCMSCertificateTrustedEvent) __frame.CertTrustHandler).invoke(__frame.$self, currCert, trusted);
                            }
                        }
                        else {
                            TSBBoolean.assign(true).fpcDeepCopy(trusted);
                        }
                    }
                    if (!TSBBoolean.assign(trusted)) {
                        result = TSBCMSAdvancedSignatureValidity.casvUntrustedCA;
                    }
                    else {
                        result = TSBCMSAdvancedSignatureValidity.casvValid;
                    }
                }
            }
        }
        else {
            result = $internalValidate$2367$validateChainWithValidator(__frame, endEntityCert);
        }
        return result;
    }
    
   /**
    * Returns true only when the CRL proves the certificate was not revoked at the check time. A
    * listed certificate sets revoked instead, or returns false.
    */
   public static final boolean  $internalValidate$2367$checkCertAgainstCRL($SBCMS$$_fpc_nestedvars$854 __frame,  TElX509Certificate checkedCert,  TElX509Certificate issuerCert,  TElAbstractCRL crl, final Date[] timeToCheck,  TSBBoolean  revoked) {
        boolean  result;
        TSBBoolean  valid = new TSBBoolean();
        TElRevocationItem  item = null;
        result = false;
        // Clears revoked so that a false return cannot carry over a flag from an earlier source.
        TSBBoolean.assign(false).fpcDeepCopy(revoked);
        // verify the signature
        TSBBoolean.assign(crl.validate(issuerCert) == 0).fpcDeepCopy(valid);
        // With option 4, thisUpdate must fall strictly inside the issuer's validity period. The
        // time check counts as part of the item's validity when reported.
        if (TSBBoolean.assign(valid) && ((__frame.Options & 4) == 4)) {
            // verify the timestamp
            TSBBoolean.assign((crl.getThisUpdate().compareTo(issuerCert.getValidFrom()) > 0) && (crl.getThisUpdate().compareTo(issuerCert.getValidTo()) < 0)).fpcDeepCopy(valid);
        }
        $internalValidate$2367$doValidateItem(__frame, TSBCMSItemType.citCRL, crl, valid);
        if (TSBBoolean.assign(valid)) {
            // find the cert item, if any
            item = crl.getCertItem(checkedCert);
            // A CRL that does not list the certificate counts as proof only if it was issued after
            // the check time, or if option 4 is off. The check time then moves forward to
            // thisUpdate. For example, checking at T against a CRL with thisUpdate T+1 day returns
            // true, and the rest of the walk, including the issuer's validity-period check, uses
            // T+1 day.
            if (((crl.getThisUpdate().compareTo(timeToCheck[0]) > 0) || ((__frame.Options & 4) == 0)) && item == null) {
                result = true;
                timeToCheck[0] = crl.getThisUpdate();
            }
            else {
                // A listed certificate revoked after the check time is neither good nor revoked,
                // so the caller moves on to the next source. The check time still moves to
                // thisUpdate.
                if (item != null) {
                    TSBBoolean.assign(item.getRevocationDate().compareTo(timeToCheck[0]) <= 0).fpcDeepCopy(revoked);
                    timeToCheck[0] = crl.getThisUpdate();
                    Object[] os = new Object[] {item};
                    SBUtils.freeAndNil(os);
                    item = (TElRevocationItem) os[0];
                }
            }
        }
        return result;
    }
    
   /**
    * Returns true when a signed response covers the certificate and its responder is the issuer or
    * has a chain that validates. revoked is set only for a revocation at or before the check time.
    */
   public static final boolean  $internalValidate$2367$checkCertAgainstOCSPResponse($SBCMS$$_fpc_nestedvars$854 __frame,  TElX509Certificate checkedCert,  TElX509Certificate issuerCert,  TElOCSPResponse ocsp, int revRefIndex, final Date[] timeToCheck,  TSBBoolean  revoked) {
        boolean  result;
        TSBCMSCertificateNeededEvent  oldOnCertNeeded = new TSBCMSCertificateNeededEvent();
        TSBBoolean  valid = new TSBBoolean();
        byte[] digest1 = new byte[0];
        byte[] digest2 = new byte[0];
        int i = 0;
        TElOCSPSingleResponse  resp = null;
        TElCertificateLookup  lookup = null;
        TElX509Certificate  ocspSigningCert = null;
        digest1=SBUtils.emptyArray();
        digest2=SBUtils.emptyArray();
        result = false;
        TSBBoolean.assign(false).fpcDeepCopy(revoked);
        ((FpcBaseProcVarType) ocsp.getOnCertificateNeeded()).fpcDeepCopy(oldOnCertNeeded);
        try {
            // The response looks up its own signer through the frame's handler. The previous
            // handler is restored in finally even if validation throws.
            ocsp.setOnCertificateNeeded(__frame.CertNeededHandler);
            // verify the signature
            TSBBoolean.assign(ocsp.validate().fpcOrdinal() == 0).fpcDeepCopy(valid);
            // The same strict validity-period test as for CRLs, applied to producedAt.
            if (TSBBoolean.assign(valid) && ((__frame.Options & 4) == 4)) {
                // verify the timestamp
                TSBBoolean.assign((ocsp.getProducedAt().compareTo(issuerCert.getValidFrom()) > 0) && (ocsp.getProducedAt().compareTo(issuerCert.getValidTo()) < 0)).fpcDeepCopy(valid);
            }
            $internalValidate$2367$doValidateItem(__frame, TSBCMSItemType.citOCSPResponse, ocsp, valid);
            if (TSBBoolean.assign(valid)) {
                // find the cert item, if any
                i = ocsp.findResponse(checkedCert, issuerCert);
                if (i >= 0) {
                    resp = ocsp.getResponse(i);
                    // Only two cases get past this test. A good status (0) passes when the check
                    // time is inside (thisUpdate, nextUpdate) with a nextUpdate other than
                    // dateTimeFromOADate(0), when the check time is at or before thisUpdate, or
                    // when option 4 is off. A revoked status (1) passes whatever its revocation
                    // time, since the last two clauses cover both orders. Any other status returns
                    // false.
                    if (resp.getCertStatus() == 0 && ((timeToCheck[0].compareTo(resp.getThisUpdate()) > 0) && (resp.getNextUpdate().compareTo(SBUtils.dateTimeFromOADate(0)) != 0) && (timeToCheck[0].compareTo(resp.getNextUpdate()) < 0) || (timeToCheck[0].compareTo(resp.getThisUpdate()) <= 0) || ((__frame.Options & 4) == 0)) || (resp.getCertStatus() == 1 && resp.getRevocationTime().compareTo(timeToCheck[0]) > 0) || (resp.getCertStatus() == 1 && resp.getRevocationTime().compareTo(timeToCheck[0]) <= 0)) {
                        // find the responder's cert
                        lookup = new TElCertificateLookup(null);
                        try {
                            lookup.setCriteria(0);
                            lookup.setOptions((short) 2);
                            byte[] sha1KeyHash = ocsp.getResponderID().getSHA1KeyHash();
                            // Each responder-ID part is added to the lookup only if present. When
                            // both are present, they are combined with OR into one criteria value.
                            if ((sha1KeyHash != null ? sha1KeyHash.length : 0) > 0) {
                                lookup.setCriteria(lookup.getCriteria() | 0x800);
                                lookup.setPublicKeyHash(ocsp.getResponderID().getSHA1KeyHash());
                                // SHA-1
                                lookup.setPublicKeyHashAlgorithm(28929);
                            }
                            if (ocsp.getResponderID().getName().getCount() > 0) {
                                lookup.setCriteria(lookup.getCriteria() | 2);
                                lookup.getSubjectRDN().assign(ocsp.getResponderID().getName());
                            }
                            ocspSigningCert = null;
                            // The validator's own certificate storage is searched before the
                            // certificates embedded in the response.
                            i = __frame.$self.FInternalCertStorage.findFirst(lookup);
                            if (i < 0) {
                                i = ((TElCustomCertStorage) ocsp.getCertificates()).findFirst(lookup);
                                if (i >= 0) {
                                    ocspSigningCert = ((TElCustomCertStorage) ocsp.getCertificates()).getCertificate(i);
                                }
                            }
                            else {
                                ocspSigningCert = __frame.$self.FInternalCertStorage.getCertificate(i);
                            }
                        }
                        finally {
                            Object[] os = new Object[] {lookup};
                            SBUtils.freeAndNil(os);
                            lookup = (TElCertificateLookup) os[0];
                        }
                        // If no responder certificate is found, the response is rejected. The
                        // comparison by size and SHA-1 hash decides whether the responder is the
                        // issuer itself.
                        if (ocspSigningCert != null) {
                            digest1 = SBUtils.digestToByteArray160(ocspSigningCert.getHashSHA1());
                            digest2 = SBUtils.digestToByteArray160(issuerCert.getHashSHA1());
                            // compare to the issuer, or just validate?
                            if (issuerCert.getCertificateSize() != ocspSigningCert.getCertificateSize() || !SBUtils.compareContent(digest1, digest2)) {
                                // A responder other than the issuer needs its own chain, checked
                                // at producedAt with this response's revocation index. Only
                                // casvValid (ordinal 0) is accepted. This can recurse back into
                                // the OCSP checks for the responder's issuers.
                                result = ($internalValidate$2367$validateChain(__frame, ocspSigningCert, false, revRefIndex, ocsp.getProducedAt()).fpcOrdinal() == 0);
                            }
                            else {
                                result = true;
                            }
                            byte[][] digest1Ref = new byte[][] {digest1};
                            byte[][] digest2Ref = new byte[][] {digest2};
                            SBUtils.releaseArrays(digest1Ref, digest2Ref);
                            digest1 = digest1Ref[0];
                            digest2 = digest2Ref[0];
                            // A status-1 response whose revocation time is later than the check
                            // time returns true with revoked false. Unlike the CRL path, this
                            // method never moves the check time.
                            if (result && (resp.getCertStatus() == 1 && (resp.getRevocationTime().compareTo(timeToCheck[0]) <= 0))) {
                                result = true;
                                TSBBoolean.assign(true).fpcDeepCopy(revoked);
                            }
                        }
                    }
                }
            }
        }
        finally {
            ocsp.setOnCertificateNeeded(oldOnCertNeeded);
        }
        return result;
    }
}
