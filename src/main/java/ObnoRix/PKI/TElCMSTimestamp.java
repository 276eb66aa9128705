/*
 * Holds one CMS timestamp token, a signed-data message whose content is a TSTInfo, bound to the
 * object it covers (a signature, another timestamp or a signed message). load parses the token,
 * first as a bare ContentInfo and then as the second element of an outer SEQUENCE, fills the local
 * certificate, CRL and OCSP storages and the signer list, and hands the content to FInfo. validate
 * reads the message imprint from FInfo, recomputes a digest over data taken from the subject, and
 * compares the two. updateCMS reparses FCMS, writes the local storages and signers back into it,
 * and stores the new encoding in FCMS.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponseStorage;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElTSPInfo;
import ObnoRix.Base.TSBPKCS7ContentType;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Owns the storages, the signature wrappers, the signature list and FInfo it creates, and Destroy
 * frees all of them.
 */
public class TElCMSTimestamp extends TObject {
    /**
     * Encoded token as passed to the data constructor or as last rebuilt by updateCMS; save
     * returns a copy, while getCMS returns this array itself.
     */
    protected byte[] FCMS;
    /**
     * Content of the signed data taken by load; a timestamp whose subject is this object hashes
     * these bytes in validate.
     */
    protected byte[] FTSTInfo;
    /**
     * Object covered by this timestamp; its runtime type selects the digest branch in validate,
     * and for timestamp type ordinal 6 the chain of subjects is walked upward from here.
     */
    protected TObject FSubject;
    protected TElCustomCertStorage FCertificates;
    protected TElMemoryCRLStorage FCRLs;
    protected TElOCSPResponseStorage FOCSPResponses;
    /**
     * One TElCMSSignature per signer, in signer order; updateCMS pairs entry i with signer i and
     * fails when the counts differ.
     */
    protected ArrayList FSignatures;
    /**
     * Parsed TSTInfo; validate reads the message imprint and the time from it.
     */
    protected TElClientTSPInfo FInfo;
    protected TSBCMSTimestampType FTimestampType;
    /**
     * When set, validate first asks a signed-message subject for a cached content hash before
     * hashing the content.
     */
    protected boolean FUseCachedDigests;
    protected boolean FNew;
    /**
     * Cleared by load and set by updateCMS once FCMS holds a re-encoded token.
     */
    protected boolean FUpdated;
    /**
     * Reset to an empty string by each validate call that parses the imprint, and set to a legacy
     * label only when an alternative imprint matched.
     */
    protected String FDigestCalcType;

    static {
        fpc_init_typed_consts_helper();
    }

    protected final void beforeSave() {
    }

    /**
     * Returns a copy, so changes by the caller do not reach FCMS.
     */
    protected final byte[] save() {
        byte[] result = new byte[0];
        result = SBUtils.cloneArray(FCMS);
        return result;
    }

    /**
     * Parses Value into the local state and throws EElCMSError 9230 when neither accepted layout
     * loads; the message is freed and the temporary array released on every path, including on a
     * throw.
     */
    protected final void load(byte[] Value) {
        byte[] Val = new byte[0];
        TElPKCS7Message Msg = null;
        int code = 0;
        int size = 0;
        int idx = 0;
        TElCMSSignature sig = null;
        TElASN1ConstrainedTag Tag = null;
        TElASN1ConstrainedTag Seq = null;
        Val = SBUtils.emptyArray();
        Msg = new TElPKCS7Message();
        try {
            // Both settings are made before loadFromBuffer so the buffer is read as a signed-data
            // ContentInfo with its outer wrapper.
            Msg.setNoOuterContentInfo(false);
            Msg.setContentType(TSBPKCS7ContentType.ctSignedData);
            code = Msg.loadFromBuffer(Value);
            // Direct parse succeeded, so the whole input is what readTSTInfo receives later.
            if (code == 0) {
                Val = SBUtils.cloneArray(Value, 0, Value != null ? Value.length : 0);
            } else {
                // The signed data may be wrapped as the second element of an outer SEQUENCE
                Tag = TElASN1ConstrainedTag.createInstance();
                try {
                    // The fallback applies only when the buffer decodes to exactly one SEQUENCE
                    // holding exactly two SEQUENCEs; the second one is re-encoded and parsed as
                    // the message.
                    if (((TElASN1CustomTag) Tag).loadFromBuffer(Value) && (Tag.getCount() == 1) && Tag.getField(0).checkType((byte) 0x30, true)) {
                        Seq = ((TElASN1ConstrainedTag) Tag.getField(0));
                        if ((Seq.getCount() == 2) && Seq.getField(0).checkType((byte) 0x30, true) && Seq.getField(1).checkType((byte) 0x30, true)) {
                            // Two passes: the first saveToBuffer, with size 0, is used to get the
                            // encoded length, the array is sized to it, and the second pass writes
                            // the bytes.
                            size = 0;
                            byte[][] ValRef = new byte[][] { Val };
                            int[] SizeRef = new int[] { size };
                            ((TElASN1CustomTag) Seq.getField(1)).saveToBuffer(ValRef, 0, SizeRef);
                            Val = ValRef[0];
                            size = SizeRef[0];
                            // Sizes the array to the length reported by the first pass before the
                            // second write.
                            Val = (byte[]) system.fpc_setlength_dynarr_generic(Val, new byte[size], false, true);
                            ValRef = new byte[][] { Val };
                            SizeRef = new int[] { size };
                            ((TElASN1CustomTag) Seq.getField(1)).saveToBuffer(ValRef, 0, SizeRef);
                            Val = ValRef[0];
                            size = SizeRef[0];
                            // Trims the array to the length the second pass wrote, so no trailing
                            // bytes reach loadFromBuffer.
                            Val = (byte[]) system.fpc_setlength_dynarr_generic(Val, new byte[size], false, true);
                            code = Msg.loadFromBuffer(Val);
                        }
                    }
                } finally {
                    Object[] TagRef = new Object[] { Tag };
                    SBUtils.freeAndNil(TagRef);
                    Tag = (TElASN1ConstrainedTag) TagRef[0];
                }
                // Reached when the fallback layout did not match (code keeps the first error) or
                // the inner element failed to parse.
                if (code != 0) {
                    throw new EElCMSError(9230, code, "Invalid TSP CMS (error %d)", code);
                }
            }
            // Each storage is cleared before export, so after load it holds only what this token
            // carries.
            FCertificates.clear();
            ((TElCustomCertStorage) Msg.getSignedData().getCertificates()).exportTo(FCertificates);
            FCRLs.clear();
            ((TElCustomCRLStorage) Msg.getSignedData().getCRLs()).exportTo(FCRLs);
            FOCSPResponses.clear();
            Msg.getSignedData().getOCSPs().exportTo(FOCSPResponses);
            // Wrappers are appended to FSignatures with this object as their subject; the list is
            // not emptied here.
            for (idx = 0; idx <= Msg.getSignedData().getSignerCount() - 1; idx++) {
                sig = new TElCMSSignature(this, Msg.getSignedData().getSigner(idx));
                FSignatures.add(sig);
            }
            // Keeps the signed content for validate of any timestamp that covers this one.
            FTSTInfo = Msg.getSignedData().getContent();
            // Gives FInfo the same bytes that parsed successfully: the full input, or the inner
            // element from the fallback.
            readTSTInfo(Val, false);
            FUpdated = false;
        } finally {
            // Runs on success and on failure, so the parser never outlives this call.
            Object[] MsgRef = new Object[] { Msg };
            SBUtils.freeAndNil(MsgRef);
            Msg = (TElPKCS7Message) MsgRef[0];
            byte[][] ValRef = new byte[][] { Val };
            SBUtils.releaseArray(ValRef);
            Val = ValRef[0];
        }
    }

    protected final void clearSignatures() {
        int idx = 0;

        for (idx = 0; idx <= FSignatures.getCount() - 1; idx++) {
            ((TElCMSSignature) FSignatures.getItem(idx)).Free();
        }
        ((java.util.ArrayList) FSignatures).clear();
    }

    /**
     * Throws EElCMSError 9230 with FInfo's error code when the token cannot be parsed as TSTInfo.
     */
    protected final void readTSTInfo(byte[] Value, boolean NoOuterContentInfo) {
        int code = 0;
        code = FInfo.parseCMS(Value, NoOuterContentInfo);
        if (code != 0) {
            throw new EElCMSError(9230, code, "Invalid TSP CMS (error %d)", code);
        }
    }

    protected final byte[] writeTSTInfo() {
        byte[] result = new byte[0];

        return result;
    }

    /**
     * One-shot hash of a byte array with the algorithm named by AlgID; a null Data hashes zero
     * bytes.
     */
    protected final byte[] calculateDigest(byte[] AlgID, byte[] Data) {
        byte[] result = new byte[0];
        TElHashFunction HashFunc = null;
        HashFunc = new TElHashFunction(AlgID, null);
        try {
            HashFunc.update(Data, 0, Data != null ? Data.length : 0);
            result = HashFunc.finish();
        } finally {
            Object[] HashFuncRef = new Object[] { HashFunc };
            SBUtils.freeAndNil(HashFuncRef);
            HashFunc = (TElHashFunction) HashFuncRef[0];
        }
        return result;

    }

    /**
     * Streams Data through a 64 KiB buffer (0x10000 = 65536 bytes), reading at an explicit offset
     * instead of relying on a stream position.
     */
    protected final byte[] calculateDigest(byte[] AlgID, TElCMSContent Data) {
        byte[] result = new byte[0];
        byte[] Buf = new byte[0];
        long Offset = 0;
        int Read = 0;
        TElHashFunction HashFunc = null;
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[0x10000], false, true);
        HashFunc = new TElHashFunction(AlgID, null);
        try {
            Offset = 0;
            // For a size of 150000, full reads give 65536, 65536 and then 18928 bytes, after which
            // Offset equals the size and the loop ends.
            while (Data.getSize() > Offset) {
                Read = Data.read(Buf, 0, Buf != null ? Buf.length : 0, Offset);
                HashFunc.update(Buf, 0, Read);
                Offset += Read;
                // Checked after update, which then has added nothing; a zero-byte read before the
                // reported size ends the loop with error 9281 instead of spinning forever.
                if (Read == 0) {
                    throw new EElCMSError(9281, "Unexpected end of data");
                }
            }
            result = HashFunc.finish();
        } finally {
            Object[] HashFuncRef = new Object[] { HashFunc };
            SBUtils.freeAndNil(HashFuncRef);
            HashFunc = (TElHashFunction) HashFuncRef[0];
            byte[][] BufRef = new byte[][] { Buf };
            SBUtils.releaseArray(BufRef);
            Buf = BufRef[0];
        }
        return result;

    }

    /**
     * Adds Data to a hash the caller owns and does not finish it, so several calls can feed one
     * digest.
     */
    protected final void addToDigest(TElHashFunction HashFunc, TElCMSContent Data, boolean ContentOnly) {
        byte[] Buf = new byte[0];
        byte[] TmpBuf = new byte[0];
        long Offset = 0;
        int Read = 0;
        TmpBuf = Data.getRawContent();
        // Raw bytes are hashed in one call only when they exist and ContentOnly is false;
        // otherwise the content is streamed in 64 KiB chunks with the same end-of-data check as
        // calculateDigest.
        if ((TmpBuf != null ? TmpBuf.length : 0) <= 0 || ContentOnly) {
            try {
                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[0x10000], false, true);
                Offset = 0;
                while (Data.getSize() > Offset) {
                    Read = Data.read(Buf, 0, Buf != null ? Buf.length : 0, Offset);
                    HashFunc.update(Buf, 0, Read);
                    Offset += Read;
                    if (Read == 0) {
                        throw new EElCMSError(9281, "Unexpected end of data");
                    }
                }
            } finally {
                byte[][] BufRef = new byte[][] { Buf };
                SBUtils.releaseArray(BufRef);
                Buf = BufRef[0];
            }
        } else {
            HashFunc.update(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
        }
    }

    public final int getSignatureCount() {
        int result = 0;
        result = FSignatures.getCount();
        return result;
    }

    /**
     * Index is not range-checked here; it goes straight to the list.
     */
    public final TElCMSSignature getSignature(int Index) {
        TElCMSSignature result = null;
        result = ((TElCMSSignature) FSignatures.getItem(Index));
        return result;
    }

    /**
     * Starts empty: FCMS is an empty array, FTSTInfo stays null, and no signatures are present
     * until something is loaded.
     */
    public TElCMSTimestamp(TObject Subject) {
        super();
        FCMS = SBUtils.emptyArray();
        FSubject = Subject;
        FCertificates = new TElMemoryCertStorage(null);
        FCRLs = new TElMemoryCRLStorage();
        FOCSPResponses = new TElOCSPResponseStorage();
        FSignatures = new ArrayList();
        FInfo = new TElClientTSPInfo();
        FTimestampType = TSBCMSTimestampType.cvtGeneric;
        FUseCachedDigests = false;
        FNew = false;
        FUpdated = false;

    }

    /**
     * Storages and FInfo are created before load because load writes into them; an invalid token
     * throws from load and no object is returned.
     */
    public TElCMSTimestamp(TObject Subject, byte[] Data) {
        super();
        FCertificates = new TElMemoryCertStorage(null);
        FCRLs = new TElMemoryCRLStorage();
        FOCSPResponses = new TElOCSPResponseStorage();
        FSignatures = new ArrayList();
        FInfo = new TElClientTSPInfo();
        // FSubject is still unset while load runs, so the signature wrappers see only this
        // timestamp as their parent.
        load(Data);
        // FCMS is set only after load succeeds, and keeps the exact input bytes, not the inner
        // element chosen by the fallback.
        FCMS = SBUtils.cloneArray(Data);
        FSubject = Subject;
        FTimestampType = TSBCMSTimestampType.cvtGeneric;
        FUseCachedDigests = false;
        FNew = false;
        FUpdated = false;

    }

    @Override
    public void Destroy() {
        // Signatures are freed one by one before the list itself, because freeing the list does
        // not free its items.
        clearSignatures();
        Object[] InfoRef = new Object[] { FInfo };
        SBUtils.freeAndNil(InfoRef);
        FInfo = (TElClientTSPInfo) InfoRef[0];
        Object[] SignaturesRef = new Object[] { FSignatures };
        SBUtils.freeAndNil(SignaturesRef);
        FSignatures = (ArrayList) SignaturesRef[0];
        Object[] CertificatesRef = new Object[] { FCertificates };
        SBUtils.freeAndNil(CertificatesRef);
        FCertificates = (TElCustomCertStorage) CertificatesRef[0];
        Object[] CRLsRef = new Object[] { FCRLs };
        SBUtils.freeAndNil(CRLsRef);
        FCRLs = (TElMemoryCRLStorage) CRLsRef[0];
        Object[] OCSPResponsesRef = new Object[] { FOCSPResponses };
        SBUtils.freeAndNil(OCSPResponsesRef);
        FOCSPResponses = (TElOCSPResponseStorage) OCSPResponsesRef[0];
        byte[][] CMSRef = new byte[][] { FCMS };
        byte[][] TSTInfoRef = new byte[][] { FTSTInfo };
        SBUtils.releaseArrays(CMSRef, TSTInfoRef);
        FCMS = CMSRef[0];
        FTSTInfo = TSTInfoRef[0];
        FSubject = null;
        FCertificates = null;

        super.Destroy();
    }

    /**
     * Returns true when the imprint in FInfo matches the digest rebuilt from the subject, or one
     * of the two alternative imprints; a malformed imprint throws EElCMSError 9231 instead of
     * returning false.
     */
    public final boolean validate() {
        byte[] Buf = new byte[0];
        byte[] AlgID = new byte[0];
        byte[] Params = new byte[0];
        byte[] MsgDigest = new byte[0];
        byte[] ActualDigest = new byte[0];
        byte[] BuggyImprint = new byte[0];
        byte[] AnotherBuggyImprint = new byte[0];
        byte[] ATSHashIndex = new byte[0];
        boolean result = false;
        TElASN1ConstrainedTag Tag = null;
        TElASN1ConstrainedTag Seq = null;
        int idx = 0;
        int Index = 0;
        TObject Obj = null;

        result = false;
        try {
            BuggyImprint = SBUtils.emptyArray();
            try {
                // Works on a copy of the imprint so that releasing Buf later cannot touch FInfo's
                // bytes.
                Buf = SBUtils.cloneArray(FInfo.getMessageImprint());
                Tag = TElASN1ConstrainedTag.createInstance();
                try {
                    // The imprint must decode to exactly one SEQUENCE.
                    if (!((TElASN1CustomTag) Tag).loadFromBuffer(Buf) || (Tag.getCount() != 1) || !Tag.getField(0).checkType((byte) 0x30, true)) {
                        throw new EElCMSError(9231, "Invalid message imprint");
                    }
                    Seq = ((TElASN1ConstrainedTag) Tag.getField(0));
                    // That SEQUENCE must hold an algorithm identifier SEQUENCE followed by an
                    // OCTET STRING (tag 0x04) with the digest.
                    if ((Seq.getCount() != 2) || !Seq.getField(0).checkType((byte) 0x30, true) || !Seq.getField(1).checkType((byte) 0x04, false)) {
                        throw new EElCMSError(9231, "Invalid message imprint");
                    }
                    byte[][] AlgIDRef = new byte[][] { AlgID };
                    byte[][] ParamsRef = new byte[][] { Params };
                    // Extracts the hash algorithm OID into AlgID; the parameters are read but not
                    // used for hashing.
                    int algResult = SBPKCS7Utils.processAlgorithmIdentifier(((TElASN1CustomTag) Seq.getField(0)), AlgIDRef, ParamsRef, false);
                    AlgID = AlgIDRef[0];
                    Params = ParamsRef[0];
                    if (algResult != 0) {
                        throw new EElCMSError(9231, "Invalid message imprint");
                    }
                    MsgDigest = ((TElASN1SimpleTag) Seq.getField(1)).getContent();
                    // For a signature subject, the data hashed depends on the timestamp type
                    // ordinal: 0, 6, or any other value.
                    if (FSubject instanceof TElCMSSignature) {
                        // Ordinal 0 hashes the signer's encrypted digest, that is the signature
                        // value.
                        if (getTimestampType().fpcOrdinal() == 0) {
                            ActualDigest = calculateDigest(AlgID, ((TElCMSSignature) FSubject).FPKCS7Signer.getEncryptedDigest());
                        } else if (getTimestampType().fpcOrdinal() == 6) {
                            // Walk up the subject chain to the enclosing signed message
                            Obj = FSubject;
                            // Climbs through signatures and timestamps until a TElSignedCMSMessage
                            // is reached; any other object or a null subject stops the walk with
                            // Obj null.
                            while (!(Obj instanceof TElSignedCMSMessage)) {
                                if (Obj instanceof TElCMSSignature) {
                                    Obj = ((TElCMSSignature) Obj).FSubject;
                                } else if (Obj instanceof TElCMSTimestamp) {
                                    Obj = ((TElCMSTimestamp) Obj).FSubject;
                                } else {
                                    Obj = null;
                                }
                                if (Obj == null) {
                                    break;
                                }
                            }
                            // E.g. a signature whose chain ends at a timestamp with no subject:
                            // Obj becomes null and error 9251 is thrown.
                            if (Obj == null) {
                                throw new EElCMSError(9251, "No signed data found");
                            }
                            ActualDigest = calculateDigest(AlgID, ((TElSignedCMSMessage) Obj).FContent);
                        } else {
                            // Locates this timestamp among the subject's validation timestamps by
                            // identity; Index stays -1 when it is absent, and -1 is still passed
                            // on below.
                            Index = -1;
                            for (idx = 0; idx <= ((TElCMSSignature) FSubject).getValidationTimestampCount() - 1; idx++) {
                                if (((TElCMSSignature) FSubject).getValidationTimestamp(idx) == this) {
                                    Index = idx;
                                    break;
                                }
                            }
                            // For ordinal 5 with a known position, the first matching ATS hash
                            // index attribute (either OID) in the first signature's unsigned
                            // attributes supplies ATSHashIndex; its first value is copied.
                            if ((getTimestampType().fpcOrdinal() == 5) && (Index >= 0)) {
                                if (((TElCMSSignature) FSubject).getValidationTimestamp(Index).getSignatureCount() > 0) {
                                    for (idx = 0; idx <= ((TElCMSSignature) FSubject).getValidationTimestamp(Index).getSignature(0).FCustomUnsignedAttributes.getCount() - 1; idx++) {
                                        if (SBUtils.compareContent(((TElCMSSignature) FSubject).getValidationTimestamp(Index).getSignature(0).FCustomUnsignedAttributes.getAttribute(idx), TByteArrayConst.assign(SBConstants.SB_OID_ATSHASHINDEX)) || SBUtils.compareContent(((TElCMSSignature) FSubject).getValidationTimestamp(Index).getSignature(0).FCustomUnsignedAttributes.getAttribute(idx), TByteArrayConst.assign(SBConstants.SB_OID_ATSHASHINDEXV2))) {
                                            ATSHashIndex = SBUtils.cloneArray(((TElCMSSignature) FSubject).getValidationTimestamp(Index).getSignature(0).FCustomUnsignedAttributes.getValue(idx).getItem(0));
                                            break;
                                        }
                                    }
                                }
                            }
                            byte[][] BuggyImprintRef = new byte[][] { BuggyImprint };
                            byte[][] AnotherBuggyImprintRef = new byte[][] { AnotherBuggyImprint };
                            byte[][] ATSHashIndexRef = new byte[][] { ATSHashIndex };
                            // The subject computes the expected imprint for this type, algorithm,
                            // position and TSTInfo time, and may also fill the two alternative
                            // imprints compared later.
                            ActualDigest = ((TElCMSSignature) FSubject).calculateValidationTimestampImprint(getTimestampType(), SBConstants.getAlgorithmByOID(AlgID, false), Index, ((TElCMSSignature) FSubject).FLiberalMode, BuggyImprintRef, AnotherBuggyImprintRef, ((TElTSPInfo) getInfo()).getTime(), ATSHashIndexRef);
                            BuggyImprint = BuggyImprintRef[0];
                            AnotherBuggyImprint = AnotherBuggyImprintRef[0];
                            ATSHashIndex = ATSHashIndexRef[0];
                        }
                    } else if (FSubject instanceof TElCMSTimestamp) {
                        // A timestamp subject is checked against the TSTInfo content it loaded.
                        ActualDigest = calculateDigest(AlgID, ((TElCMSTimestamp) FSubject).FTSTInfo);
                    } else if (FSubject instanceof TElSignedCMSMessage) {
                        // With cached digests off, ActualDigest is forced empty so the content is
                        // always hashed below.
                        if (!FUseCachedDigests) {
                            ActualDigest = new byte[0];
                        } else {
                            ActualDigest = ((TElSignedCMSMessage) FSubject).FContentHash.getHash(SBConstants.getAlgorithmByOID(AlgID, false));
                        }
                        // An empty digest, from caching off or a cache miss, triggers hashing of
                        // the content; a non-empty result is stored in the subject's cache either
                        // way.
                        if (((ActualDigest != null ? ActualDigest.length : 0) == 0L)) {
                            ActualDigest = calculateDigest(AlgID, ((TElSignedCMSMessage) FSubject).FContent);
                            if (((ActualDigest != null ? ActualDigest.length : 0) > 0)) {
                                ((TElSignedCMSMessage) FSubject).FContentHash.setHash(SBConstants.getAlgorithmByOID(AlgID, false), ActualDigest);
                            }
                        }
                    }
                    // Cleared before comparing, so a stale label from an earlier call never
                    // remains after a main-digest match.
                    FDigestCalcType = "";
                    // Length is compared first, then content; a different length alone gives
                    // false.
                    if ((((MsgDigest != null ? MsgDigest.length : 0) != (ActualDigest != null ? ActualDigest.length : 0)) || !SBUtils.compareContent(MsgDigest, ActualDigest))) {
                        result = false;
                    } else {
                        result = true;
                    }
                    // The alternative imprints are tried only after the main comparison failed and
                    // only when the subject produced them.
                    if (!result && ((BuggyImprint != null ? BuggyImprint.length : 0) > 0)) {
                        if ((((MsgDigest != null ? MsgDigest.length : 0) != (BuggyImprint != null ? BuggyImprint.length : 0)) || !SBUtils.compareContent(MsgDigest, BuggyImprint))) {
                            result = false;
                        } else {
                            result = true;
                        }
                        if (result) {
                            FDigestCalcType = "Legacy (RFC5126, P6), T1";
                        }
                    }
                    // Same test for the second alternative, reached only if neither earlier
                    // comparison matched.
                    if (!result && ((AnotherBuggyImprint != null ? AnotherBuggyImprint.length : 0) > 0)) {
                        if ((((MsgDigest != null ? MsgDigest.length : 0) != (AnotherBuggyImprint != null ? AnotherBuggyImprint.length : 0)) || !SBUtils.compareContent(MsgDigest, AnotherBuggyImprint))) {
                            result = false;
                        } else {
                            result = true;
                        }
                        if (result) {
                            FDigestCalcType = "Legacy (RFC5126, P6), T2";
                        }
                    }
                } finally {
                    Object[] TagRef = new Object[] { Tag };
                    SBUtils.freeAndNil(TagRef);
                    Tag = (TElASN1ConstrainedTag) TagRef[0];
                }
            } finally {
                byte[][] AlgIDRef = new byte[][] { AlgID };
                byte[][] ParamsRef = new byte[][] { Params };
                byte[][] MsgDigestRef = new byte[][] { MsgDigest };
                byte[][] ActualDigestRef = new byte[][] { ActualDigest };
                byte[][] BuggyImprintRef = new byte[][] { BuggyImprint };
                byte[][] AnotherBuggyImprintRef = new byte[][] { AnotherBuggyImprint };
                byte[][] ATSHashIndexRef = new byte[][] { ATSHashIndex };
                SBUtils.releaseArrays(AlgIDRef, ParamsRef, MsgDigestRef, ActualDigestRef, BuggyImprintRef, AnotherBuggyImprintRef, ATSHashIndexRef);
                AlgID = AlgIDRef[0];
                Params = ParamsRef[0];
                MsgDigest = MsgDigestRef[0];
                ActualDigest = ActualDigestRef[0];
                BuggyImprint = BuggyImprintRef[0];
                AnotherBuggyImprint = AnotherBuggyImprintRef[0];
                ATSHashIndex = ATSHashIndexRef[0];
            }
        } finally {
            byte[][] BufRef = new byte[][] { Buf };
            SBUtils.releaseArray(BufRef);
            Buf = BufRef[0];
        }
        return result;

    }

    /**
     * Rebuilds FCMS from the current certificates, CRLs, OCSP responses and signatures; FCMS must
     * still parse, and FSignatures must have one entry per signer.
     */
    public final void updateCMS() {
        byte[] Val = new byte[0];
        TElPKCS7Message Msg = null;
        int code = 0;
        byte[] Value = new byte[0];
        int size = 0;
        int idx = 0;
        TElCMSSignature sig = null;
        TElASN1ConstrainedTag Tag = null;
        TElASN1ConstrainedTag Seq = null;
        Value = SBUtils.cloneArray(FCMS);
        Msg = new TElPKCS7Message();
        try {
            Msg.setNoOuterContentInfo(false);
            Msg.setContentType(TSBPKCS7ContentType.ctSignedData);
            // Same two layouts as load: the bare message first, then the second element of an
            // outer SEQUENCE.
            code = Msg.loadFromBuffer(Value);
            if (code != 0) {
                // The signed data may be wrapped as the second element of an outer SEQUENCE
                Tag = TElASN1ConstrainedTag.createInstance();
                try {
                    if (((TElASN1CustomTag) Tag).loadFromBuffer(Value) && (Tag.getCount() == 1) && Tag.getField(0).checkType((byte) 0x30, true)) {
                        Seq = ((TElASN1ConstrainedTag) Tag.getField(0));
                        if ((Seq.getCount() == 2) && Seq.getField(0).checkType((byte) 0x30, true) && Seq.getField(1).checkType((byte) 0x30, true)) {
                            size = 0;
                            byte[][] ValRef = new byte[][] { Val };
                            int[] SizeRef = new int[] { size };
                            ((TElASN1CustomTag) Seq.getField(1)).saveToBuffer(ValRef, 0, SizeRef);
                            Val = ValRef[0];
                            size = SizeRef[0];
                            Val = (byte[]) system.fpc_setlength_dynarr_generic(Val, new byte[size], false, true);
                            ValRef = new byte[][] { Val };
                            SizeRef = new int[] { size };
                            ((TElASN1CustomTag) Seq.getField(1)).saveToBuffer(ValRef, 0, SizeRef);
                            Val = ValRef[0];
                            size = SizeRef[0];
                            Val = (byte[]) system.fpc_setlength_dynarr_generic(Val, new byte[size], false, true);
                            code = Msg.loadFromBuffer(Val);
                        }
                    }
                } finally {
                    Object[] TagRef = new Object[] { Tag };
                    SBUtils.freeAndNil(TagRef);
                    Tag = (TElASN1ConstrainedTag) TagRef[0];
                }
                // Both layouts failed, so nothing is changed and FCMS keeps its old bytes.
                if (code != 0) {
                    throw new EElCMSError(9230, code, "Invalid TSP CMS (error %d)", code);
                }
            }
            // Pairing below is by index, so a differing count stops with error 9285 before
            // anything is modified.
            if (FSignatures.getCount() != Msg.getSignedData().getSignerCount()) {
                throw new EElCMSError(9285, "Inconsistent timestamp state");
            }
            ((TElCustomCertStorage) Msg.getSignedData().getCertificates()).clear();
            Msg.getSignedData().getCRLs().clear();
            Msg.getSignedData().getOCSPs().clear();
            // The message's own sets were cleared first, so after export they hold exactly the
            // local storages' contents.
            FCertificates.exportTo(Msg.getSignedData().getCertificates());
            ((TElCustomCRLStorage) FCRLs).exportTo(Msg.getSignedData().getCRLs());
            FOCSPResponses.exportTo(Msg.getSignedData().getOCSPs());
            for (idx = 0; idx <= Msg.getSignedData().getSignerCount() - 1; idx++) {
                sig = ((TElCMSSignature) FSignatures.getItem(idx));
                // Each signature gets beforeSave before its signer state is copied into the
                // message.
                sig.beforeSave();
                // Both attribute lists of the message signer are emptied before assign copies the
                // wrapper's signer in.
                Msg.getSignedData().getSigner(idx).getAuthenticatedAttributes().setCount(0);
                Msg.getSignedData().getSigner(idx).getUnauthenticatedAttributes().setCount(0);
                Msg.getSignedData().getSigner(idx).assign(sig.FPKCS7Signer);
            }
            // Same two-pass pattern: the first saveToBuffer reports the length and the second
            // writes into an array of that size.
            size = 0;

            byte[][] ValueRef = new byte[][] { Value };
            SBUtils.releaseArray(ValueRef);
            Value = ValueRef[0];
            ValueRef = new byte[][] { Value };
            int[] SizeRef = new int[] { size };
            Msg.saveToBuffer(ValueRef, SizeRef);
            Value = ValueRef[0];
            size = SizeRef[0];
            Value = (byte[]) system.fpc_setlength_dynarr_generic(Value, new byte[size], false, true);
            ValueRef = new byte[][] { Value };
            SizeRef = new int[] { size };
            boolean saved = Msg.saveToBuffer(ValueRef, SizeRef);
            Value = ValueRef[0];
            size = SizeRef[0];
            // Only the second save is checked; a failure throws error 9286 and leaves FCMS
            // unchanged.
            if (!saved) {
                throw new EElCMSError(9286, "Internal error");
            }
            Value = (byte[]) system.fpc_setlength_dynarr_generic(Value, new byte[size], false, true);
            // When the fallback layout was used, the new FCMS holds the re-encoded inner message
            // only, without the outer SEQUENCE.
            FCMS = SBUtils.cloneArray(Value);
            FUpdated = true;
        } finally {
            Object[] MsgRef = new Object[] { Msg };
            SBUtils.freeAndNil(MsgRef);
            Msg = (TElPKCS7Message) MsgRef[0];
            byte[][] ValRef = new byte[][] { Val };
            SBUtils.releaseArray(ValRef);
            Val = ValRef[0];
            byte[][] ValueRef = new byte[][] { Value };
            SBUtils.releaseArray(ValueRef);
            Value = ValueRef[0];
        }
    }


    // Properties
    public TElCustomCertStorage getCertificates() {
        return FCertificates;
    }

    public TElMemoryCRLStorage getCRLs() {
        return FCRLs;
    }

    public TElOCSPResponseStorage getOCSPResponses() {
        return FOCSPResponses;
    }

    public TElClientTSPInfo getInfo() {
        return FInfo;
    }

    public TSBCMSTimestampType getTimestampType() {
        return FTimestampType;
    }

    public boolean getUseCachedDigests() {
        return FUseCachedDigests;
    }

    public void setUseCachedDigests(boolean newValue) {
        FUseCachedDigests = newValue;
    }

    public String getDigestCalcType() {
        return FDigestCalcType;
    }

    /**
     * Returns the internal array, so changes by the caller change FCMS.
     */
    public byte[] getCMS() {
        return FCMS;
    }

    // -- end of properties --

    public TElCMSTimestamp() {
    }

    /**
     * Has an empty body, so the static block calling it does nothing.
     */
    public static void fpc_init_typed_consts_helper() {
    }

}
