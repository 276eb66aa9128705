package ObnoRix.PKI;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCMSCertificateNeededEvent;
import ObnoRix.Base.TSBCertificateValidity;

import java.util.Date;
import org.freepascal.rtl.TObject;

public class TElCMSSignature extends TObject
{
    protected TSBCMSCertificateNeededEvent FOnCertificateNeeded;

    protected TSBCMSCertificateTrustedEvent FOnIsCertificateTrusted;

    protected TSBCMSCRLNeededEvent FOnCRLNeeded;

    protected TSBCMSOCSPResponseNeededEvent FOnOCSPResponseNeeded;

    protected TSBCMSItemValidatedEvent FOnItemValidated;

    protected TElCustomCertStorage FInternalCertStorage;

    protected TElCustomCertStorage FInternalTrustedCertStorage;

    /**
     * Validates EndEntityCert with the parent's Validator at the current time and maps the outcome
     * to a signature validity. The raw validity and reason are stored on parent.$self for callers
     * that need the detail.
     */
    public static final TSBCMSAdvancedSignatureValidity $internalValidate$2367$validateChainWithValidator($SBCMS$$_fpc_nestedvars$854 parent, TElX509Certificate EndEntityCert) {
        TSBCMSAdvancedSignatureValidity result;
        TSBCertificateValidity CertValidity;
        int CertValidityReason;
        TElX509CertificateValidateResult Params;
        result = TSBCMSAdvancedSignatureValidity.casvValid;
        CertValidity = TSBCertificateValidity.cvOk;
        CertValidityReason = 0;
        Params = new TElX509CertificateValidateResult();
        try 
        {
            // If validate throws, the finally block still frees Params, the exception propagates,
            // and the stored last validity and reason keep their old values.
            parent.Validator.validate(EndEntityCert, null, true, new Date(), Params);
            CertValidity = Params.Validity;
            CertValidityReason = Params.Reason;
        } finally
        {
            // freeAndNil takes its target through a one-element array, so the freed reference is
            // read back to leave Params null.
            Object[] os = new Object[1];
            os[0] = Params;
            SBUtils.freeAndNil(os);
            Params = (TElX509CertificateValidateResult) os[0];
        }
        // Map the validator's verdict and reason flags to the signature validity
        switch ((CertValidity.fpcOrdinal()))
        {
            case 0  :
                result = TSBCMSAdvancedSignatureValidity.casvValid;
                break;
            case 1  :
                result = TSBCMSAdvancedSignatureValidity.casvUntrustedCA;
                break;
            // Ordinals 2 and 4 share the flag checks. The first set bit wins, so the order is a
            // priority: a reason of 0x0A (2 and 8) gives revoked, not expired. With no known bit,
            // ordinal 4 gives an incomplete chain and ordinal 2 gives unknown.
            case 2 :
            case 4 :
                if ((CertValidityReason & 1) == 1)
                    result = TSBCMSAdvancedSignatureValidity.casvCertificateCorrupted;
                else 
                if ((CertValidityReason & 2) == 2)
                    result = TSBCMSAdvancedSignatureValidity.casvCertificateRevoked;
                else 
                if ((CertValidityReason & 8) == 8)
                    result = TSBCMSAdvancedSignatureValidity.casvCertificateExpired;
                else 
                if ((CertValidityReason & 0x10) == 0x10)
                    result = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
                else 
                if ((CertValidityReason & 0x20) == 0x20)
                    result = TSBCMSAdvancedSignatureValidity.casvIncompleteChain;
                else 
                if ((CertValidityReason & 0x40) == 0x40)
                    result = TSBCMSAdvancedSignatureValidity.casvUntrustedCA;
                else 
                if ((CertValidityReason & 0x80) == 0x80)
                    result = TSBCMSAdvancedSignatureValidity.casvRevInfoNotFound;
                else 
                if ((CertValidityReason & 0x400) == 0x400)
                    result = TSBCMSAdvancedSignatureValidity.casvCertificateMalformed;
                else 
                if ((CertValidityReason & 0x800) == 0x800)
                    result = TSBCMSAdvancedSignatureValidity.casvCertificateRevoked;
                else 
                if ((CertValidity.fpcOrdinal()) == 4)
                    result = TSBCMSAdvancedSignatureValidity.casvIncompleteChain;
                else 
                    result = TSBCMSAdvancedSignatureValidity.casvUnknown;
                break;
            // Any other ordinal, such as 3, maps to failure.
            default:
                result = TSBCMSAdvancedSignatureValidity.casvFailure;
                break;
        }

        // Stored even when the mapped result is valid.
        parent.$self.FValLastValidity = CertValidity;
        parent.$self.FValLastReason = CertValidityReason;
        return result;
    }

    /**
     * The user handler runs first and may change Trusted. A trusted certificate is kept in the
     * internal trusted storage once, with no duplicates.
     */
    protected final void handleChildrenIsCertificateTrusted(TObject Sender, TElX509Certificate Cert, TSBBoolean Trusted) {
        if (FOnIsCertificateTrusted.method.code != null)
            FOnIsCertificateTrusted.invoke(this, Cert, Trusted);
        if (TSBBoolean.and(Trusted, FInternalTrustedCertStorage.indexOf(Cert) < 0))
            FInternalTrustedCertStorage.add(Cert, true);
    }

    /**
     * Re-raised with this object as the sender, not the child.
     */
    protected final void handleChildrenItemValidated(TObject Sender, TSBCMSItemType ItemType, TObject Item, TSBBoolean Valid) {
        if (FOnItemValidated.method.code != null)
            FOnItemValidated.invoke(this, ItemType, Item, Valid);
    }

    /**
     * Internal storage is searched before the event is raised. A certificate the event supplies is
     * cached there, so the same lookup later does not raise the event again.
     */
    protected final TElX509Certificate handleChildrenCertificateNeeded(TObject Sender, TElCertificateLookup Lookup) {
        TElX509Certificate result = null;
        int Index;
        result = null;
        Index = FInternalCertStorage.findFirst(Lookup);
        if (Index >= 0)
            result = FInternalCertStorage.getCertificate(Index);
        if (result == null)
        {
            if (FOnCertificateNeeded.method.code != null)
                result = FOnCertificateNeeded.invoke(this, Lookup);
            // Adding cert to local storage
            if ((result != null) && (FInternalCertStorage != null) && FInternalCertStorage.indexOf(result) < 0)
                FInternalCertStorage.add(result, true);
        } 
        return result;
    }

    /**
     * Returns null when no handler is assigned.
     */
    protected final TElAbstractCRL handleChildrenCRLNeeded(TObject Sender, TElCMSCRLValidatedID ID, TElX509Certificate Cert) {
        TElAbstractCRL result = null;
        result = null;
        if (FOnCRLNeeded.method.code != null)
            result = FOnCRLNeeded.invoke(this, ID, Cert);
        return result;
    }

    protected final TElOCSPResponse handleChildrenOCSPResponseNeeded(TObject Sender, TElCMSOCSPResponsesID ID, TElX509Certificate Cert) {
        TElOCSPResponse result = null;
        result = null;
        if (FOnOCSPResponseNeeded.method.code != null)
            result = FOnOCSPResponseNeeded.invoke(this, ID, Cert);
        return result;
    }

    /**
     * Always returns null.
     */
    protected final TElX509Certificate handleCertNeededEmpty(TObject Sender, TElCertificateLookup Lookup) {
        TElX509Certificate result = null;
        result = null;
        return result;
    }

}
