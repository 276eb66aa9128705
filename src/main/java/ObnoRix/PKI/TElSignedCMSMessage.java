/*
 * Wraps a PKCS#7 signed-data message, held in the inherited FMessage, with an owned list of
 * TElCMSSignature wrappers and a cached content type and version. afterLoad reads a parsed
 * message: it builds one wrapper per signer, treats empty content as detached, and copies the
 * content type and version. beforeSave works the other way: it rebuilds the signer list from the
 * wrappers, picks the version, and rewrites the content parts when needed. switchBaseMessage swaps
 * the underlying message but keeps the wrappers. The extract methods walk signatures,
 * countersignatures and timestamps recursively to gather certificates, CRLs and OCSP responses
 * into storage the caller supplies.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOCSPResponseStorage;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TSBPKCS7ContentType;

public class TElSignedCMSMessage extends TElCMSMessage {
    /**
     * Content type OID written into the signed data on save. It starts as the PKCS#7 data OID and
     * is replaced by a copy of the message's own type in afterLoad and switchBaseMessage.
     */
    protected byte[] FContentType;
    /**
     * Owned wrappers, kept in the same index order as the signers they were built from. Entries
     * are freed by removeSignature, clearSignatures and Destroy.
     */
    protected ArrayList FSignatures = new ArrayList();
    protected TElCustomCertStorage FCertStorage;
    protected TElCMSContentHash FContentHash;
    /**
     * Version written on save. The value 0 lets beforeSave choose between 1 and 3.
     */
    protected int FContentVersion;
    /**
     * When true, beforeSave regenerates the content parts even for an existing multipart message.
     */
    protected boolean FSerializeContentOnUpdate;
    protected TElMemoryStream FTempMemoryStream;

    /**
     * Each call frees the stream returned by the previous call, so a caller must stop using an
     * earlier stream once it calls this again.
     */
    protected final TElMemoryStream getTempMemoryStream()  {
        TElMemoryStream result;
        result = null;
        // any previously handed out stream is released and replaced by a fresh one
        if (FTempMemoryStream != null) {
            Object[] streamRef = new Object[] {FTempMemoryStream};
            SBUtils.freeAndNil(streamRef);
            FTempMemoryStream = (TElMemoryStream) streamRef[0];
        }
        FTempMemoryStream = new TElMemoryStream();
        result = FTempMemoryStream;
        return result;
    }

    /**
     * Runs after parsing. It throws EElCMSError 9254 when the message is not signed data.
     */
    protected void afterLoad() {
        // ordinal 1 is ctSignedData
        if (super.FMessage.getContentType().fpcOrdinal() == 1) {
            // New wrappers are appended after whatever FSignatures already holds; nothing is
            // cleared here.
            setupSignatureRefs();

            if (super.FContent == null) {
                super.FContent = new TElCMSContent(super.FMessage.getSignedData());
            }

            // Content of size 0 means nothing is embedded, so the message is marked detached. Any
            // nonzero size marks it attached.
            if (super.FContent.getSize() != 0) {
                super.FDetached = false;
            } else {
                super.FDetached = true;
            }                

            FContentType = SBUtils.cloneArray(super.FMessage.getSignedData().getContentType());
            FContentVersion = super.FMessage.getSignedData().getVersion();
        } else {
            throw new EElCMSError(9254, "No signed data found");
        }
    }

    /**
     * Rebuilds FMessage from the wrappers and fields so that serialization reflects the current
     * object state.
     */
    protected void beforeSave() {
        int index;
        int subIndex;
        boolean v3SignerPresent;

        index = 0;
        subIndex = 0;
        v3SignerPresent = false;
        super.FMessage.setContentType(TSBPKCS7ContentType.ctSignedData);

        // Existing signers are removed first, so that the saved signer list matches FSignatures
        // exactly in count and order.
        while (super.FMessage.getSignedData().getSignerCount() > 0) {
            super.FMessage.getSignedData().removeSigner(0);
        }

        v3SignerPresent = false;
        for (index = 0; index <= getSignatureCount() - 1; index++) {
            // Each wrapper finalizes its own PKCS#7 signer before that signer is copied into the
            // message.
            getSignature(index).beforeSave();
                        
            subIndex = super.FMessage.getSignedData().addSigner();
            super.FMessage.getSignedData().getSigner(subIndex).assign(getSignature(index).FPKCS7Signer);
            
            // any issuer type other than the first (issuer and serial number) requires version 3
            if (super.FMessage.getSignedData().getSigner(subIndex).getIssuer().getIssuerType().fpcOrdinal() != 0) {
                v3SignerPresent = true;
            }
        }

        // version 0 means the version is chosen automatically
        if (FContentVersion == 0) {
            // Example: two signers, both with issuer type ordinal 0, and content type data give
            // version 1. A single signer with a different issuer type, or any content type other
            // than data, gives version 3.
            if (!v3SignerPresent && SBUtils.compareContent(FContentType, TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA))) {
                super.FMessage.getSignedData().setVersion(1);
            } else {
                super.FMessage.getSignedData().setVersion(3);
            }
        } else {
            super.FMessage.getSignedData().setVersion(FContentVersion);
        }

        super.FMessage.getSignedData().setContentType(FContentType);
        
        // Content parts are regenerated for a new message, a non-multipart message, or when
        // FSerializeContentOnUpdate is set. Otherwise the existing parts stay and only the cached
        // content is preserved.
        if (super.FNew || !super.FMessage.getSignedData().getIsMultipart() || FSerializeContentOnUpdate) {
            super.FMessage.getSignedData().setPreserveCachedContent(true);
            super.FMessage.getSignedData().clearContentParts();
            
            // A detached message gets no content parts, so no content is embedded in the output.
            if (!getDetached()) {
                // Each content source is cloned into its own part, in source order.
                for (index = 0; index <= getContent().getSourceCount() - 1; index++) {
                    subIndex = super.FMessage.getSignedData().addContentPart();
                    getContent().getSource(index).clone(super.FMessage.getSignedData().getContentPart(subIndex));
                }
            }
        } else {
            super.FMessage.getSignedData().setPreserveCachedContent(true);
        }
    }

    /**
     * Drops all wrappers, resets the base class, then restores the defaults: signed-data type,
     * version 0 (automatic) and data content type. The null check covers calls made before this
     * class's field initializers run, because Java runs them only after the superclass constructor
     * returns.
     */
    protected void reset() {
        if (FSignatures != null) {
            clearSignatures();
        }

        super.reset();
        
        super.FMessage.setContentType(TSBPKCS7ContentType.ctSignedData);
        super.FMessage.getSignedData().setVersion(0);
        super.FMessage.getSignedData().setContentType(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA));
    }

    /**
     * Creates one wrapper per signer, bound by index to the signer it wraps.
     */
    protected void setupSignatureRefs() {
        int index;
        TElCMSSignature Sig;

        Sig = null;

        for (index = 0; index <= super.FMessage.getSignedData().getSignerCount() - 1; index++) {
            Sig = new TElCMSSignature(this, super.FMessage.getSignedData().getSigner(index));
            FSignatures.add(Sig);
        }
    }

    /**
     * Returns false when there is no underlying message. The setter then does nothing.
     */
    public final boolean getUseImplicitContent() {
        boolean result;
        result = false;
        if (super.FMessage == null) {
            result = false;
        } else {
            result = super.FMessage.getUseImplicitContent();
        }
        return result;
    }

    public final void setUseImplicitContent(boolean Value) {
        if (super.FMessage != null) {
            super.FMessage.setUseImplicitContent(Value);
        }
    }

    /**
     * Each of the three storage getters returns null when the message, its signed data or the
     * requested storage is absent, so callers must check for null.
     */
    public TElCustomCertStorage getCertificates() {
        TElCustomCertStorage result;
        result = null;
        if ((super.FMessage != null) && (super.FMessage.getSignedData() != null) && (super.FMessage.getSignedData().getCertificates() != null)) {
            result = super.FMessage.getSignedData().getCertificates();
        }
        return result;
    }

    public TElMemoryCRLStorage getCRLs() {
        TElMemoryCRLStorage result;
        result = null;
        if ((super.FMessage != null) && (super.FMessage.getSignedData() != null) && (super.FMessage.getSignedData().getCRLs() != null)) {
            result = super.FMessage.getSignedData().getCRLs();
        }
        return result;
    }

    public TElOCSPResponseStorage getOCSPResponses() {
        TElOCSPResponseStorage result;
        result = null;

        if ((super.FMessage != null) && (super.FMessage.getSignedData() != null) && (super.FMessage.getSignedData().getOCSPs() != null)) {
            result = super.FMessage.getSignedData().getOCSPs();
        }
        return result;
    }

    public final int getSignatureCount() {
        int result;
        result = 0;
        result = FSignatures.getCount();
        return result;
    }

    /**
     * The storage is only referenced, not owned. Destroy just drops the reference.
     */
    public final void setCertStorage(TElCustomCertStorage Value) {
        if (FCertStorage != Value) {
            FCertStorage = Value;
        }
    }

    /**
     * Rebinds each wrapper, by index, to the signer at the same index in NewMsg, takes NewMsg's
     * content type and version, and frees the old message. It throws 9251 when NewMsg is not
     * signed data and 9289 when the counts differ, for example 2 wrappers against 3 signers.
     */
    protected final void switchBaseMessage(TElPKCS7Message NewMsg) {
        TElPKCS7Message OrigMsg;
        int index;

        OrigMsg = null;

        // ordinal 1 is ctSignedData
        if (NewMsg.getContentType().fpcOrdinal() == 1) {
            if (getSignatureCount() == NewMsg.getSignedData().getSignerCount()) {
                OrigMsg = super.FMessage;

                for (index = 0; index <= getSignatureCount() - 1; index++) {
                    getSignature(index).updateOwner(this, NewMsg.getSignedData().getSigner(index));
                }

                FContentType = SBUtils.cloneArray(NewMsg.getSignedData().getContentType());
                FContentVersion = NewMsg.getSignedData().getVersion();

                // FMessage is repointed before the old message is freed, so the field never refers
                // to a freed object.
                super.FMessage = NewMsg;
                Object[] origMsgRef = new Object[] {OrigMsg};
                SBUtils.freeAndNil(origMsgRef);
                OrigMsg = (TElPKCS7Message) origMsgRef[0];
                
            } else {
                throw new EElCMSError(9289, "Bad template");
            }
        } else {
            throw new EElCMSError(9251, "No signed data found");
        }
    }

    /**
     * The index is passed through unchecked, so out-of-range handling is whatever
     * ArrayList.getItem does.
     */
    public final TElCMSSignature getSignature(int Index) {
        TElCMSSignature result;
        result = null;
        result = (TElCMSSignature) FSignatures.getItem(Index);
        return result;
    }

    /**
     * FTempMemoryStream stays null until the first getTempMemoryStream call.
     */
    public TElSignedCMSMessage() {
        super();
        super.FDetached = false;
        FContentType = TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA);
        FContentVersion = 0;
        FContentHash = new TElCMSContentHash();
        FSerializeContentOnUpdate = false;
        FTempMemoryStream = null;
    }

    /**
     * Wrappers are freed before the list that holds them. The cert storage is only unreferenced,
     * because this class does not own it.
     */
    public void Destroy()   {
        clearSignatures();
        Object[] signaturesRef = new Object[] {FSignatures};
        SBUtils.freeAndNil(signaturesRef);
        FSignatures = (ArrayList) signaturesRef[0];
        Object[] contentHashRef = new Object[] {FContentHash};
        SBUtils.freeAndNil(contentHashRef);
        FContentHash = (TElCMSContentHash) contentHashRef[0];
        byte[][] contentTypeRef = new byte[][] {FContentType};
        SBUtils.releaseArray(contentTypeRef);
        FContentType = contentTypeRef[0];
        FCertStorage = null;
        super.Destroy();
    }

    /**
     * Returns the list index of the new wrapper. The message gets a matching signer only when
     * beforeSave copies the wrappers in.
     */
    public final int addSignature() {
        int result;
        TElCMSSignature Sig;

        Sig = new TElCMSSignature(this);
        result = FSignatures.add(Sig);
        return result;
    }

    /**
     * The wrapper is freed and then removed, so every later index shifts down by one.
     */
    public final void removeSignature(int Index) {
        ((TElCMSSignature) FSignatures.getItem(Index)).Free();
        FSignatures.removeAt(Index);
    }

    public final void clearSignatures() {
        int index;

        for (index = 0; index <= FSignatures.getCount() - 1; index++) {
            ((TElCMSSignature) FSignatures.getItem(index)).Free();
        }

        FSignatures.clear();
    }

    /**
     * Exports the message-level certificates, then walks every signature. The closure object
     * carries the target storage shared by the nested helpers.
     */
    public final void extractAllCertificates(TElCustomCertStorage Storage)  {
        SBCMS_fpcNestedvarsClosure1146 parentFrame = new SBCMS_fpcNestedvarsClosure1146();

        int index;
        
        parentFrame.Storage = Storage;

        if (getCertificates() != null) {
            getCertificates().exportTo(parentFrame.Storage);
        }
        
        for (index = 0; index <= getSignatureCount() - 1; index++) {
            $extractAllCertificates$3030$extractCertificatesFromSignature(parentFrame, getSignature(index));
        }
    }

    /**
     * Exports this signature's certificates, then recurses into its countersignatures, its three
     * kinds of timestamps and the certificates inside its OCSP responses. The mutual recursion
     * with the timestamp helper ends at items with no nested entries.
     */
    public static final void $extractAllCertificates$3030$extractCertificatesFromSignature(SBCMS_fpcNestedvarsClosure1146 parentFrame, TElCMSSignature Sig) {
        int subIndex;

        Sig.getCertificateValues().exportTo(parentFrame.Storage);
        
        for (subIndex = 0; subIndex <= Sig.getCountersignatureCount() - 1; subIndex++) {
            $extractAllCertificates$3030$extractCertificatesFromSignature(parentFrame, Sig.getCountersignature(subIndex));
        }

        for (subIndex = 0; subIndex <= Sig.getTimestampCount() - 1; subIndex++) {
            $extractAllCertificates$3030$extractCertificatesFromTimestamp(parentFrame, Sig.getTimestamp(subIndex));
        }

        for (subIndex = 0; subIndex <= Sig.getValidationTimestampCount() - 1; subIndex++) {
            $extractAllCertificates$3030$extractCertificatesFromTimestamp(parentFrame, Sig.getValidationTimestamp(subIndex));
        }

        for (subIndex = 0; subIndex <= Sig.getContentTimestampCount() - 1; subIndex++) {
            $extractAllCertificates$3030$extractCertificatesFromTimestamp(parentFrame, Sig.getContentTimestamp(subIndex));
        }

        // OCSP response certificates are exported here without checking getIncluded on the
        // revocation values.
        for (subIndex = 0; subIndex <= Sig.getRevocationValues().getOCSPResponseCount() - 1; subIndex++) {
            Sig.getRevocationValues().getOCSPResponse(subIndex).getCertificates().exportTo(parentFrame.Storage);
        }
    }

    /**
     * Exports the timestamp's own certificates, then recurses into the signatures it carries.
     */
    public static final void $extractAllCertificates$3030$extractCertificatesFromTimestamp(SBCMS_fpcNestedvarsClosure1146 parentFrame, TElCMSTimestamp Tsp) {
        int subIndex;

        Tsp.FCertificates.exportTo(parentFrame.Storage);
        
        for (subIndex = 0; subIndex <= Tsp.getSignatureCount() - 1; subIndex++) {
            $extractAllCertificates$3030$extractCertificatesFromSignature(parentFrame, Tsp.getSignature(subIndex));
        }
    }

    /**
     * Each of the three targets may be null, and that category is then skipped. OCSP responses are
     * added to the list as the same objects the message holds.
     */
    public final void extractAllValidationElements(TElCustomCertStorage Storage, TElMemoryCRLStorage Crls, ArrayList Ocsps) {
        SBCMS_fpcNestedvarsClosure1147 parentFrame = new SBCMS_fpcNestedvarsClosure1147();
        
        int index;

        parentFrame.Ocsps = Ocsps;
        parentFrame.Crls = Crls;
        parentFrame.Storage = Storage;

        if ((parentFrame.Storage != null) && (getCertificates() != null)) {
            getCertificates().exportTo(parentFrame.Storage);
        }
        
        if ((parentFrame.Crls != null) && (getCRLs() != null)) {
            getCRLs().exportTo(parentFrame.Crls);
        }

        if ((parentFrame.Ocsps != null) && (getOCSPResponses() != null)) {
            for (index = 0; index <= getOCSPResponses().getCount() - 1; index++) {
                parentFrame.Ocsps.add(getOCSPResponses().getResponse(index));
            }
        }

        for (index = 0; index <= getSignatureCount() - 1; index++) {
            $extractAllValidationElements$3033$extractElementsFromSignature(parentFrame, getSignature(index));
        }
    }

    /**
     * Content timestamps are not walked here. CRLs and OCSP responses of a signature are collected
     * only when its revocation values report getIncluded as true.
     */
    public static final void $extractAllValidationElements$3033$extractElementsFromSignature(SBCMS_fpcNestedvarsClosure1147 parentFrame, TElCMSSignature Sig) {
        int subIndex;

        if (parentFrame.Storage != null) {
            Sig.getCertificateValues().exportTo(parentFrame.Storage);
        }
    
        for (subIndex = 0; subIndex <= Sig.getCountersignatureCount() - 1; subIndex++) {
            $extractAllValidationElements$3033$extractElementsFromSignature(parentFrame, Sig.getCountersignature(subIndex));
        }

        for (subIndex = 0; subIndex <= Sig.getTimestampCount() - 1; subIndex++) {
            $extractAllValidationElements$3033$extractElementsFromTimestamp(parentFrame, Sig.getTimestamp(subIndex));
        }

        for (subIndex = 0; subIndex <= Sig.getValidationTimestampCount() - 1; subIndex++) {
            $extractAllValidationElements$3033$extractElementsFromTimestamp(parentFrame, Sig.getValidationTimestamp(subIndex));
        }
        
        if (Sig.getRevocationValues().getIncluded()) {
            if (parentFrame.Crls != null) {
                for (subIndex = 0; subIndex <= Sig.getRevocationValues().getCRLCount() - 1; subIndex++) {
                    parentFrame.Crls.add(Sig.getRevocationValues().getCRL(subIndex));
                }
            }
            if (parentFrame.Ocsps != null) {
                for (subIndex = 0; subIndex <= Sig.getRevocationValues().getOCSPResponseCount() - 1; subIndex++) {
                    parentFrame.Ocsps.add(Sig.getRevocationValues().getOCSPResponse(subIndex));
                }
            }
        }
    }

    /**
     * Collects the timestamp's certificates, CRLs and OCSP responses into the targets that are
     * non-null, then recurses into its signatures.
     */
    public static final void $extractAllValidationElements$3033$extractElementsFromTimestamp(SBCMS_fpcNestedvarsClosure1147 parentFrame, TElCMSTimestamp Tsp) {
        int subIndex;

        if (parentFrame.Storage != null) {
            Tsp.FCertificates.exportTo(parentFrame.Storage);
        }

        if (parentFrame.Crls != null) {
            Tsp.FCRLs.exportTo(parentFrame.Crls);
        }

        if (parentFrame.Ocsps != null) {
            for (subIndex = 0; subIndex <= Tsp.FOCSPResponses.getCount() - 1; subIndex++) {
                parentFrame.Ocsps.add(Tsp.FOCSPResponses.getResponse(subIndex));
            }
        }

        for (subIndex = 0; subIndex <= Tsp.getSignatureCount() - 1; subIndex++) {
            $extractAllValidationElements$3033$extractElementsFromSignature(parentFrame, Tsp.getSignature(subIndex));
        }
    }

    /**
     * Returns the field array itself. The setter stores its argument without copying, so changes
     * to either array change what beforeSave writes.
     */
    public byte[] getContentType()  {
        byte[] result = new byte[0];
        result = FContentType;
        return result;
    }

    public void setContentType(byte[] value)    {
        FContentType = value;
    }

    public int getContentVersion()  {
        int result = 0;
        result = FContentVersion;
        return result;
    }

    public void setContentVersion(int value)    {
        FContentVersion = value;
    }

    public boolean getSerializeContentOnUpdate()    {
        boolean result = false;
        result = FSerializeContentOnUpdate;
        return result;
    }

    public void setSerializeContentOnUpdate(boolean value)  {
        FSerializeContentOnUpdate = value;
    }

    public TElCustomCertStorage getCertStorage()    {
        TElCustomCertStorage result = null;
        result = FCertStorage;
        return result;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }
}
