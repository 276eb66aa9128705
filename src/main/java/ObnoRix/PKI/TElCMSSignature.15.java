package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCMSCertificateNeededEvent;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.DC.TElDCParameters;

import org.freepascal.rtl.TObject;

public class TElCMSSignature extends TObject {
    // Shared state between findSigningCertificate and its storage lookup helper
    private static final class FindSigningCertificateVars {
        public TElCMSSignature self;
    }

    protected TElPKCS7Signer FPKCS7Signer;
    protected ArrayList FCountersignatures;
    protected ArrayList FTimestamps;
    protected ArrayList FContentTimestamps;
    protected ArrayList FValidationTimestamps;
    protected TObject FSubject;
    protected int FSigningOptions;
    protected TSBCMSCertificateNeededEvent FOnCertificateNeeded;
    protected TSBCMSAdvancedSignatureValidity FLastValidationResult;
    protected TElCustomCertStorage FInternalCertStorage;
    protected TElCustomCertStorage FInternalTrustedCertStorage;
    protected boolean FPreserveUnsignedAttributes;

    public final void removeValidationTimestamp(int Index) {
        // A loaded (not new) timestamp is already part of the encoded unsigned attributes, so
        // removing it means those attributes can no longer be kept as they were.
        if (!((TElCMSTimestamp) FValidationTimestamps.getItem(Index)).FNew) {
            FPreserveUnsignedAttributes = false;
        }

        ((TElCMSTimestamp) FValidationTimestamps.getItem(Index)).Free();
        // The timestamp is freed before it leaves the list, so the list never holds a freed object
        // for longer than this call.
        FValidationTimestamps.removeAt(Index);
    }

    public final void clearCountersignatures() {
        int Last;
        int Index = 0;
        Last = FCountersignatures.getCount() - 1;
        Index = 0;
        // With an empty list Last is -1, so the loop is skipped. Otherwise the pre-decrement lets
        // the do-while free items 0 through Last, one each.
        if (Last >= Index) {
            Index--;
            do {
                Index++;
                ((TElCMSSignature) FCountersignatures.getItem(Index)).Free();
            } while (!(Last == Index));
        }
        ((java.util.ArrayList) FCountersignatures).clear();
    }

    public final void clearTimestamps() {
        int Last;
        int Index = 0;
        Last = FTimestamps.getCount() - 1;
        Index = 0;
        if (Last >= Index) {
            Index--;
            do {
                Index++;
                ((TElCMSTimestamp) FTimestamps.getItem(Index)).Free();
            } while (!(Last == Index));
        }
        ((java.util.ArrayList) FTimestamps).clear();
    }

    public final void clearContentTimestamps() {
        int Last;
        int Index = 0;
        Last = FContentTimestamps.getCount() - 1;
        Index = 0;
        if (Last >= Index) {
            Index--;
            do {
                Index++;
                ((TElCMSTimestamp) FContentTimestamps.getItem(Index)).Free();
            } while (!(Last == Index));
        }
        ((java.util.ArrayList) FContentTimestamps).clear();
    }

    public final void clearValidationTimestamps() {
        int Last;
        int Index = 0;
        // This is reset even when the list is already empty, so calling this always drops the
        // preserved unsigned attributes.
        FPreserveUnsignedAttributes = false;
        Last = FValidationTimestamps.getCount() - 1;
        Index = 0;
        if (Last >= Index) {
            Index--;
            do {
                Index++;
                ((TElCMSTimestamp) FValidationTimestamps.getItem(Index)).Free();
            } while (!(Last == Index));
        }
        ((java.util.ArrayList) FValidationTimestamps).clear();
    }

    public final void sign(TElX509Certificate Cert, TElCustomCertStorage Chain) {
        // A local signature uses a fresh, unbound callback, with no external hash calculation and
        // no parameter.
        internalSign(Cert, Chain, false, (TSBCMSRemoteSignCallback) new TSBCMSRemoteSignCallback(), false, null);
    }

    public final void signRemote(TElX509Certificate Cert, TSBCMSRemoteSignCallback callback, TObject Param, TElCustomCertStorage Chain) {
        // The caller's callback is copied with fpcDeepCopy, and signing works on the copy.
        TSBCMSRemoteSignCallback SignCallback = new TSBCMSRemoteSignCallback();
        callback.fpcDeepCopy(SignCallback);

        signRemote(Cert, SignCallback, false, Param, Chain);
    }

    public final void signRemote(TElX509Certificate Cert, TSBCMSRemoteSignCallback callback,
                    boolean ExternalHashCalculation, TObject Param, TElCustomCertStorage Chain) {
        TSBCMSRemoteSignCallback SignCallback = new TSBCMSRemoteSignCallback();
        callback.fpcDeepCopy(SignCallback);

        internalSign(Cert, Chain, true, SignCallback, ExternalHashCalculation, Param);
    }

    public final TSBCMSSignatureValidity validate() {
        TSBCMSSignatureValidity csvValid = TSBCMSSignatureValidity.csvValid;
        // The counter ticks unless the low 32 bits of getTimeLen equal 1.
        if ((1L - ((long) (SBUtils.getTimeLen()) & 0xffffffffL)) != 0) {
            SBCMS.tickCounter();
        }

        TSBCMSSignatureValidity result = internalValidate(FOnCertificateNeeded);

        int Ordinal;
        Ordinal = result.fpcOrdinal();
        // Ordinals 0 to 3 map onto the advanced result. Any other ordinal leaves
        // FLastValidationResult as it was.
        switch (Ordinal) {
            case 0:
                FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvValid;
                break;
            case 1:
                FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
                break;
            case 2:
                FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvSignerNotFound;
                break;
            case 3:
                FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvFailure;
                break;
        }

        return result;
    }

    public final TSBCMSAdvancedSignatureValidity validate(short Options) {
        TSBCMSAdvancedSignatureValidity casvValid = TSBCMSAdvancedSignatureValidity.casvValid;
        TSBCMSAdvancedSignatureValidity result = validate(null, Options);

        return result;
    }

    public final TSBCMSAdvancedSignatureValidity validate(TElX509CertificateValidator Validator, short Options) {
        TSBCMSAdvancedSignatureValidity result = TSBCMSAdvancedSignatureValidity.casvValid;
        TElSignedCMSMessage Msg = null;
        if ((1L - ((long) (SBUtils.getTimeLen()) & 0xffffffffL)) != 0) {
            SBCMS.tickCounter();
        }

        Msg = getMessage();
        if (Msg == null) {
            // Validation needs the enclosing signed message. Without one it fails with code 9251.
            throw new EElCMSError(9251, "No signed message found");
        }

        TElMemoryCertStorage Storage = (TElMemoryCertStorage) new TElMemoryCertStorage(null);
        try {
            TElMemoryCertStorage TrustedStorage = (TElMemoryCertStorage) new TElMemoryCertStorage(null);
            try {
                // The storages are published through these fields only while validation runs, so
                // findSigningCertificate can search the message's certificates. The finally blocks
                // reset them to null before the objects are gone.
                FInternalCertStorage = Storage;
                FInternalTrustedCertStorage = TrustedStorage;

                // All certificates are extracted before the validator is prepared, so the prepared
                // validator runs against a filled storage.
                Msg.extractAllCertificates(Storage);

                if (Validator != null) {
                    prepareValidator(Msg, Validator, Options);
                }


                // Each array gives the parameter types for a handler that is bound by method name.
                // Renaming a handler, or changing its signature, breaks binding at run time.
                Class [] types_1 = new Class[2];
                types_1[0] = TObject.class;
                types_1[1] = TElCertificateLookup.class;
                Class [] types_2 = new Class[3];
                types_2[0] = TObject.class;
                types_2[1] = TElX509Certificate.class;
                types_2[2] = TSBBoolean.class;
                Class [] types_3 = new Class[3];
                types_3[0] = TObject.class;
                types_3[1] = TElCMSCRLValidatedID.class;
                types_3[2] = TElX509Certificate.class;
                Class [] types_4 = new Class[3];
                types_4[0] = TObject.class;
                types_4[1] = TElCMSOCSPResponsesID.class;
                types_4[2] = TElX509Certificate.class;
                Class [] types_5 = new Class[4];
                types_5[0] = TObject.class;
                types_5[1] = TSBCMSItemType.class;
                types_5[2] = TObject.class;
                types_5[3] = TSBBoolean.class;
                result = internalValidate(Storage, TrustedStorage, (TSBCMSCertificateNeededEvent) new TSBCMSCertificateNeededEvent(this, "handleChildrenCertificateNeeded",  types_1), (TSBCMSCertificateTrustedEvent) new TSBCMSCertificateTrustedEvent(this, "handleChildrenIsCertificateTrusted",  types_2), (TSBCMSCRLNeededEvent) new TSBCMSCRLNeededEvent(this, "handleChildrenCRLNeeded",  types_3), (TSBCMSOCSPResponseNeededEvent) new TSBCMSOCSPResponseNeededEvent(this, "handleChildrenOCSPResponseNeeded",  types_4), (TSBCMSItemValidatedEvent) new TSBCMSItemValidatedEvent(this, "handleChildrenItemValidated",  types_5), Options, Validator);
            } finally {
                Object[] os = new Object[1];
                os[0] = TrustedStorage;
                // TrustedStorage is freed before Storage, the reverse of creation order.
                SBUtils.freeAndNil(os);
                TrustedStorage = (TElMemoryCertStorage) os[0];
                FInternalTrustedCertStorage = null;
            }
        } finally {
            Object[] os = new Object[1];
            os[0] = Storage;
            SBUtils.freeAndNil(os);
            Storage = (TElMemoryCertStorage) os[0];
            FInternalCertStorage = null;
        }


        return result;
    }

    public final TElSignedCMSMessage getSignedCMSMessage() {
        TElSignedCMSMessage result = null;

        result = getMessage();

        return result;
    }

    /**
     * Certificate sources are tried from this signature outward through FSubject: signatures, then
     * timestamps, then the signed message. The event is asked only if none of them has a match.
     */
    public final TElX509Certificate findSigningCertificate(TSBCMSCertificateNeededEvent event) {
        final FindSigningCertificateVars frame = new FindSigningCertificateVars();
        TSBCMSCertificateNeededEvent CertNeededHandler = new TSBCMSCertificateNeededEvent();
        // The handler is copied, so the lookup uses the event as passed in.
        event.fpcDeepCopy(CertNeededHandler);

        TElX509Certificate result = null;
        TObject Elem = null;
        TElCertificateLookup EvLookup = null;

        frame.self = this;
        result = null;
        Elem = frame.self;

        while (true) {

            if (Elem instanceof TElCMSSignature) {
                // The lookup always matches against this signature's signer identifier, even when
                // Elem is an outer signature or timestamp.
                result = findCertInStorage(frame, ((TElCMSSignature) Elem).getCertificateValues());
                if (result != null) {
                    break;
                }

                // This uses the starting signature's internal storage, not Elem's. It is non-null
                // only during validate(Validator, Options).
                if (frame.self.FInternalCertStorage != null) {
                    result = findCertInStorage(frame, frame.self.FInternalCertStorage);
                    if (result != null) {
                        break;
                    }
                }

                Elem = ((TElCMSSignature) Elem).FSubject;
            } else if (Elem instanceof TElCMSTimestamp) {
                result = findCertInStorage(frame, ((TElCMSTimestamp) Elem).getCertificates());
                if (result != null) {
                    break;
                }

                Elem = ((TElCMSTimestamp) Elem).FSubject;
            } else {
                if (Elem instanceof TElSignedCMSMessage) {
                    result = findCertInStorage(frame, ((TElSignedCMSMessage) Elem).getCertificates());
                    if (result == null) {
                        result = findCertInStorage(frame, ((TElSignedCMSMessage) Elem).getCertStorage());
                    }
                }
                break;
            }
        }

        // The event is invoked only when it is bound to a method, and only if nothing was found.
        if (result == null && ((TSBCMSCertificateNeededEvent) CertNeededHandler).method.code != null) {
            EvLookup = (TElCertificateLookup) new TElCertificateLookup(null);
            try {
                // Unlike findCertInStorage, this lookup never adds option 4, whatever
                // FSigningOptions holds.
                EvLookup.setOptions((short) 2);
                // A non-zero issuer type selects a match by subject key identifier (criteria 128).
                // Ordinal 0 selects a match by issuer RDN plus serial number (criteria 1025).
                if ((frame.self.FPKCS7Signer.getIssuer().getIssuerType()).fpcOrdinal() != 0) {
                    EvLookup.setCriteria(128);
                    EvLookup.setSubjectKeyIdentifier(frame.self.FPKCS7Signer.getIssuer().getSubjectKeyIdentifier());
                } else {
                    EvLookup.setCriteria(1025);
                    EvLookup.getIssuerRDN().assign(frame.self.FPKCS7Signer.getIssuer().getIssuer());
                    EvLookup.setSerialNumber(frame.self.FPKCS7Signer.getIssuer().getSerialNumber());
                }
                result = ((TSBCMSCertificateNeededEvent) (CertNeededHandler)).invoke(frame.self, EvLookup);
            } finally {
                Object[] os = new Object[1];
                os[0] = EvLookup;
                SBUtils.freeAndNil(os);
                EvLookup = (TElCertificateLookup) os[0];
            }

        }

        return result;
    }

    /**
     * Returns the first certificate in St that matches this signer's identifier. A null storage
     * gives null without creating a lookup.
     */
    public static final TElX509Certificate findCertInStorage(FindSigningCertificateVars frame, TElCustomCertStorage St) {
        TElX509Certificate result = null;
        TElCertificateLookup Lookup = null;
        int Index = 0;

        result = null;
        if (St != null) {
            Lookup = (TElCertificateLookup) new TElCertificateLookup(null);
            try {
                Lookup.setOptions((short) 2);
                // Option 4 is added only when csoCompareRDNAsStrings is set in the signing
                // options.
                if (SBCMS.csoCompareRDNAsStrings == (SBCMS.csoCompareRDNAsStrings & frame.self.FSigningOptions)) {
                    Lookup.setOptions((short) (Lookup.getOptions() | 4));
                }
                if ((frame.self.FPKCS7Signer.getIssuer().getIssuerType()).fpcOrdinal() != 0) {
                    Lookup.setCriteria(128);
                    Lookup.setSubjectKeyIdentifier(frame.self.FPKCS7Signer.getIssuer().getSubjectKeyIdentifier());
                } else {
                    Lookup.getIssuerRDN().assign(frame.self.FPKCS7Signer.getIssuer().getIssuer());
                    Lookup.setSerialNumber(frame.self.FPKCS7Signer.getIssuer().getSerialNumber());
                    Lookup.setCriteria(1025);
                }
                Index = St.findFirst(Lookup);
                if (Index >= 0) {
                    result = St.getCertificate(Index);
                }
            } finally {
                Object[] os = new Object[1];
                os[0] = Lookup;
                SBUtils.freeAndNil(os);
                Lookup = (TElCertificateLookup) os[0];
            }

        }

        return result;
    }

    public final TElX509Certificate findSigningCertificate() {
        TElX509Certificate result = null;
        Class [] types_1 = new Class[2];
        types_1[0] = TObject.class;
        types_1[1] = TElCertificateLookup.class;
        // The fallback handler is bound by name, with the same parameter types as the
        // certificate-needed handlers in validate.
        result = findSigningCertificate((TSBCMSCertificateNeededEvent) new TSBCMSCertificateNeededEvent(this, "handleCertNeededEmpty",  types_1));

        return result;
    }

    /**
     * State is a one-element in/out array. Each overload copies it into its own array and writes
     * the result back after the call.
     */
    public final void initiateAsyncSign(TElX509Certificate Cert, TElCustomCertStorage Chain, TElDCAsyncState[] State) {
        TElDCAsyncState[] States = new TElDCAsyncState[1];
        States[0] = State[0];
        // Without DC parameters, the PKCS#1 path is used with empty additional data.
        initiateAsyncSignPKCS1(Cert, Chain, null, SBUtils.emptyArray(), States);
        State[0] = States[0];
    }

    public final void initiateAsyncSign(TElX509Certificate Cert, TElCustomCertStorage Chain, TElDCParameters Pars, TElDCAsyncState[] State) {
        // Pars must be non-null here. Ordinal 1 takes the PKCS#7 path, which does not receive Cert
        // or Chain. Ordinal 0 takes the PKCS#1 path, and any other value throws.
        switch ((Pars.getAsyncSignMethod()).fpcOrdinal()) {
        case 1:
            {
                TElDCAsyncState[] States = new TElDCAsyncState[1];
                States[0] = State[0];
                initiateAsyncSignPKCS7(Pars, SBUtils.emptyArray(), States);
                State[0] = States[0];
            }
            break;
        case 0:
            {
                TElDCAsyncState[] States = new TElDCAsyncState[1];
                States[0] = State[0];
                initiateAsyncSignPKCS1(Cert, Chain, Pars, SBUtils.emptyArray(), States);
                State[0] = States[0];
            }
            break;
        default:
            {
                throw new EElCMSError("Unsupported async signing method");
            }
        }
    }

    public final void initiateAsyncSign(TElDCAsyncState[] State) {
        TElDCAsyncState[] States = new TElDCAsyncState[1];
        States[0] = State[0];
        // No certificate or chain is given. This relies on the PKCS#1 path accepting nulls for
        // them.
        initiateAsyncSign(null, null, States);
        State[0] = States[0];
    }

    public final void initiateAsyncSign(TSBDCAsyncSignMethod AsyncSignMethod, TElDCAsyncState[] State) {
        switch ((AsyncSignMethod).fpcOrdinal()) {
        case 1:
            {
                TElDCAsyncState[] States = new TElDCAsyncState[1];
                States[0] = State[0];
                // The PKCS#7 path gets no DC parameters, only empty additional data.
                initiateAsyncSignPKCS7(null, SBUtils.emptyArray(), States);
                State[0] = States[0];
            }
            break;
        case 0:
            {
                TElDCAsyncState[] States = new TElDCAsyncState[1];
                States[0] = State[0];
                initiateAsyncSignPKCS1(null, null, null, SBUtils.emptyArray(), States);
                State[0] = States[0];
            }
            break;
        default:
            {
                throw new EElCMSError("Unsupported async signing method");
            }
        }
    }

    public final void initiateAsyncSign(TElDCParameters Pars, TElDCAsyncState[] State) {
        TElDCAsyncState[] States = new TElDCAsyncState[1];
        States[0] = State[0];
        initiateAsyncSign(null, null, Pars, States);
        State[0] = States[0];
    }

    public final void initiateAsyncSign(TElDCParameters Pars, TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TElDCAsyncState[] State) {
        TElDCAsyncState[] States = new TElDCAsyncState[1];
        States[0] = State[0];
        initiateAsyncSign(null, null, Pars, AsyncSignMethod, AdditionalData, States);
        State[0] = States[0];
    }

    public final void initiateAsyncSign(TElX509Certificate Cert, TElCustomCertStorage Chain, TElDCParameters Pars, TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TElDCAsyncState[] State) {
        // When Pars is given, its signing method overrides the AsyncSignMethod argument.
        if (Pars != null) {
            AsyncSignMethod = Pars.getAsyncSignMethod();
        }

        switch ((AsyncSignMethod).fpcOrdinal()) {
        case 1:
            {
                TElDCAsyncState[] States = new TElDCAsyncState[1];
                States[0] = State[0];
                initiateAsyncSignPKCS7(Pars, AdditionalData, States);
                State[0] = States[0];
            }
            break;
        case 0:
            {
                TElDCAsyncState[] States = new TElDCAsyncState[1];
                States[0] = State[0];
                initiateAsyncSignPKCS1(Cert, Chain, Pars, AdditionalData, States);
                State[0] = States[0];
            }
            break;
        default:
            {
                throw new EElCMSError("Unsupported async signing method");
            }
        }
    }
}
