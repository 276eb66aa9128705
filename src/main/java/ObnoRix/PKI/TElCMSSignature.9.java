package ObnoRix.PKI;
import ObnoRix.Base.IElPKCS7SignedDataCommon;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElTSPInfo;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCMSSignature extends TObject {
    protected TElPKCS7Signer FPKCS7Signer;
    protected TObject FSubject;
    protected int FSigningOptions;
    protected TElCMSRevocationRefs FRevocationRefs;
    protected boolean FPreserveUnsignedAttributes;

    // Computes the imprint of a validation timestamp over the signed data and the
    // attributes selected by the timestamp type.
    protected final byte[] calculateValidationTimestampImprint(TSBCMSTimestampType TimestampType, int HashAlgorithm, int Index, boolean CalcBuggyValue, byte[][] BuggyValue, byte[][] AnotherBuggyValue, Date IgnoreTimestampsAfter, byte[][] ATSHashIndex) {
        // The nested helpers (hashAttribute, checkATSHashIndex, prepareATSHashIndex) receive this
        // state object instead of locals, so Func, BuggyFunc, HashAlgorithm and CalcBuggyValue
        // must be stored in it before the first helper call.
        $SBCMS$$_fpc_nestedvars$861 state = new $SBCMS$$_fpc_nestedvars$861();
        byte[] result = new byte[0];
        byte[] buf = new byte[0];
        state.$hiddenFunc = null;
        state.$hiddenBuggyFunc = null;
        TElHashFunction anotherBuggyFunc = null;
        TElHashFunction tmp = null;
        int i1 = 0;
        int k = 0;
        int atIdx = 0;
        int sigIdx = 0;
        TObject obj = null;
        state.$hiddenTmpAttrs = null;
        int size = 0;
        boolean doRemove = false;
        TElClientTSPInfo info = null;
        IElPKCS7SignedDataCommon data = null;
        state.$self = this;
        state.HashAlgorithm = HashAlgorithm;
        state.CalcBuggyValue = CalcBuggyValue;
        // AnotherBuggyValue is cleared up front because it is written only when CalcBuggyValue is
        // set and a third hash function exists. BuggyValue is assigned only when CalcBuggyValue is
        // set and otherwise keeps what the caller passed in.
        AnotherBuggyValue[0] = SBUtils.emptyArray();
        anotherBuggyFunc = null;
        // Both hash functions are created even when CalcBuggyValue is false, and the outer finally
        // block frees them on every path.
        state.Func = new TElHashFunction(state.HashAlgorithm, (TElCustomCryptoProvider)null);
        state.BuggyFunc = new TElHashFunction(state.HashAlgorithm, (TElCustomCryptoProvider)null);
        try {
            // Branches on the ordinal of TimestampType. Ordinal 1 is handled by the last else,
            // ordinal 2 by the else before it, and 3, 4 and 5 explicitly. Any other ordinal hashes
            // nothing and returns the digest of empty input.
            if (TimestampType.fpcOrdinal() != 1) {
                if (TimestampType.fpcOrdinal() != 2) {
                    // For ordinal 3 the order of inputs fixes the imprint: content, signed
                    // attributes, signature value, signature timestamps, certificate refs,
                    // revocation refs, certificate values, revocation values, then validation
                    // timestamps grouped by ordinal 1, 2 and 3. Reordering any step changes the
                    // result.
                    if (TimestampType.fpcOrdinal() == 3) {
                        obj = state.$self.FSubject;
                        // Climbs from this signature through the FSubject of enclosing
                        // TElCMSSignature objects until a message object is reached. A null
                        // subject ends the walk and raises the error below.
                        while (!(obj instanceof TElSignedCMSMessage) && !(obj instanceof TElSignedAndEnvelopedCMSMessage)) {
                            if (obj instanceof TElCMSSignature) {
                                obj = ((TElCMSSignature)obj).FSubject;
                            }
                            if (obj == null) {
                                break;
                            }
                        }
                        if (obj == null) {
                            throw new EElCMSError(9251, "No signed data found");
                        }
                        TElCMSSignature signature = state.$self;
                        TElHashFunction function = state.Func;
                        TElCMSContent content = ((TElSignedCMSMessage)obj).FContent;
                        int signingOptions = state.$self.getSigningOptions();
                        boolean z;
                        // True only when every bit of csoUsePlainContentForTimestampHashes is set
                        // in the signing options.
                        if ((SBCMS.csoUsePlainContentForTimestampHashes & signingOptions) != SBCMS.csoUsePlainContentForTimestampHashes) {
                            z = false;
                        } else {
                            z = true;
                        }
                        signature.addToDigest(function, content, z);
                        if (state.CalcBuggyValue) {
                            TElCMSSignature signature1 = state.$self;
                            TElHashFunction function1 = state.BuggyFunc;
                            TElCMSContent content1 = ((TElSignedCMSMessage)obj).FContent;
                            int signingOptions1 = state.$self.getSigningOptions();
                            boolean z1;
                            if ((SBCMS.csoUsePlainContentForTimestampHashes & signingOptions1) != SBCMS.csoUsePlainContentForTimestampHashes) {
                                z1 = false;
                            } else {
                                z1 = true;
                            }
                            signature1.addToDigest(function1, content1, z1);
                        }
                        buf = state.$self.FPKCS7Signer.getAuthenticatedAttributesPlain();
                        state.Func.update(buf);
                        if (state.CalcBuggyValue) {
                            state.BuggyFunc.update(buf);
                        }
                        // The one-element holder lets releaseArray replace the reference, and buf
                        // is read back from it. Each hashed buffer below is released the same way.
                        byte[][] ref = new byte[1][];
                        system.fpc_initialize_array_dynarr(ref, 0);
                        byte[][] ref1 = ref;
                        ref1[0] = buf;
                        SBUtils.releaseArray(ref1);
                        buf = ref1[0];
                        buf = state.$self.FPKCS7Signer.getEncryptedDigest();
                        state.Func.update(buf);
                        if (state.CalcBuggyValue) {
                            state.BuggyFunc.update(buf);
                        }
                        byte[][] ref2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(ref2, 0);
                        byte[][] ref3 = ref2;
                        ref3[0] = buf;
                        SBUtils.releaseArray(ref3);
                        buf = ref3[0];
                        // With no timestamps last is -1 and the loop body never runs. The i1--
                        // before the do loop makes the first pass use index 0.
                        int last = state.$self.getTimestampCount() - 1;
                        i1 = 0;
                        if (last >= i1) {
                            i1--;
                            do {
                                i1++;
                                buf = state.$self.getTimestamp(i1).save();
                                $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN), buf, "", null, true);
                                byte[][] ref4 = new byte[1][];
                                system.fpc_initialize_array_dynarr(ref4, 0);
                                byte[][] ref5 = ref4;
                                ref5[0] = buf;
                                SBUtils.releaseArray(ref5);
                                buf = ref5[0];
                            } while (last > i1);
                        }
                        $calculateValidationTimestampImprint$2409$hashAttribute(state, state.$self.getCertificateRefs(), SBUtils.emptyArray(), SBUtils.emptyArray(), "", null, true);
                        TElCMSSignature signature1 = state.$self;
                        int csoDigitPADSSCompatibility = SBCMS.csoDigitPADSSCompatibility;
                        // PADSS compatibility switches FRevocationRefs to explicit tags for empty
                        // records and OCSP-if-present output before the refs are hashed. These
                        // settings stay on the object after this call returns.
                        if (csoDigitPADSSCompatibility == (csoDigitPADSSCompatibility & signature1.FSigningOptions)) {
                            state.$self.FRevocationRefs.setAddASN1ExplicitTagsForEmptyRecords(true);
                            state.$self.FRevocationRefs.setWriteMode(TSBCMSRevocationRefsWriteMode.rrwmWriteOCSPIfPresent);
                        }
                        $calculateValidationTimestampImprint$2409$hashAttribute(state, state.$self.getRevocationRefs(), SBUtils.emptyArray(), SBUtils.emptyArray(), "", null, true);
                        buf = state.$self.saveCertValuesAttribute(state.$self.getCertificateValues());
                        $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_VALUES), buf, "", null, true);
                        byte[][] ref4 = new byte[1][];
                        system.fpc_initialize_array_dynarr(ref4, 0);
                        byte[][] ref5 = ref4;
                        ref5[0] = buf;
                        SBUtils.releaseArray(ref5);
                        buf = ref5[0];
                        $calculateValidationTimestampImprint$2409$hashAttribute(state, state.$self.getRevocationValues(), SBUtils.emptyArray(), SBUtils.emptyArray(), "", null, true);
                        // Validation timestamps are hashed in three passes by type rather than in
                        // list order, so all ordinal-1 entries come first, then ordinal 2, then
                        // ordinal 3.
                        int last1 = state.$self.getValidationTimestampCount() - 1;
                        i1 = 0;
                        if (last1 >= i1) {
                            i1--;
                            do {
                                i1++;
                                if (state.$self.getValidationTimestamp(i1).getTimestampType().fpcOrdinal() == 1) {
                                    buf = state.$self.getValidationTimestamp(i1).save();
                                    $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_ESCTIMESTAMP), buf, "", null, true);
                                    byte[][] ref6 = new byte[1][];
                                    system.fpc_initialize_array_dynarr(ref6, 0);
                                    byte[][] ref7 = ref6;
                                    ref7[0] = buf;
                                    SBUtils.releaseArray(ref7);
                                    buf = ref7[0];
                                }
                            } while (last1 > i1);
                        }
                        int last2 = state.$self.getValidationTimestampCount() - 1;
                        i1 = 0;
                        if (last2 >= i1) {
                            i1--;
                            do {
                                i1++;
                                if (state.$self.getValidationTimestamp(i1).getTimestampType().fpcOrdinal() == 2) {
                                    buf = state.$self.getValidationTimestamp(i1).save();
                                    $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_CERTCRLTIMESTAMP), buf, "", null, true);
                                    byte[][] ref6 = new byte[1][];
                                    system.fpc_initialize_array_dynarr(ref6, 0);
                                    byte[][] ref7 = ref6;
                                    ref7[0] = buf;
                                    SBUtils.releaseArray(ref7);
                                    buf = ref7[0];
                                }
                            } while (last2 > i1);
                        }
                        int last3 = state.$self.getValidationTimestampCount() - 1;
                        i1 = 0;
                        if (last3 >= i1) {
                            i1--;
                            do {
                                i1++;
                                // Index -1 includes every archive-type timestamp. Otherwise the
                                // pass stops at position Index, counting entries of all types; for
                                // example, Index 2 considers only positions 0 and 1.
                                int limit = Index;
                                if (limit != -1 && limit <= i1) {
                                    break;
                                }
                                if (state.$self.getValidationTimestamp(i1).getTimestampType().fpcOrdinal() == 3) {
                                    buf = state.$self.getValidationTimestamp(i1).save();
                                    $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP), buf, "", null, true);
                                    byte[][] ref6 = new byte[1][];
                                    system.fpc_initialize_array_dynarr(ref6, 0);
                                    byte[][] ref7 = ref6;
                                    ref7[0] = buf;
                                    SBUtils.releaseArray(ref7);
                                    buf = ref7[0];
                                }
                            } while (last3 > i1);
                        }
                    } else if (TimestampType.fpcOrdinal() == 4) {
                        // For ordinal 4, BuggyFunc receives the same content, certificate, CRL and
                        // archival inputs as Func whether or not CalcBuggyValue is set. Only the
                        // attribute part differs between them.
                        data = state.$self.getSignedData();
                        if (data == null) {
                            throw new EElCMSError(9251, "No signed data found");
                        } else {
                            obj = state.$self.FSubject;
                            while (!(obj instanceof TElSignedCMSMessage) && !(obj instanceof TElSignedAndEnvelopedCMSMessage)) {
                                if (obj instanceof TElCMSSignature) {
                                    obj = ((TElCMSSignature)obj).FSubject;
                                }
                                if (obj == null) {
                                    break;
                                }
                            }
                            if (obj == null) {
                                throw new EElCMSError(9251, "No signed data found");
                            } else {
                                int signingOptions = state.$self.getSigningOptions();
                                // The prefix and postfix around the content are both controlled by
                                // csoSkipEnvContentInfoOnSigArchival, so they are included or
                                // skipped together.
                                if ((SBCMS.csoSkipEnvContentInfoOnSigArchival & signingOptions) == 0) {
                                    buf = data.getEnvelopedContentPrefix();
                                    state.Func.update(buf);
                                    state.BuggyFunc.update(buf);
                                    byte[][] ref = new byte[1][];
                                    system.fpc_initialize_array_dynarr(ref, 0);
                                    byte[][] ref1 = ref;
                                    ref1[0] = buf;
                                    SBUtils.releaseArray(ref1);
                                    buf = ref1[0];
                                }
                                // Content is always hashed here with false, ignoring
                                // csoUsePlainContentForTimestampHashes.
                                state.$self.addToDigest(state.Func, ((TElSignedCMSMessage)obj).FContent, false);
                                state.$self.addToDigest(state.BuggyFunc, ((TElSignedCMSMessage)obj).FContent, false);
                                int signingOptions1 = state.$self.getSigningOptions();
                                if ((SBCMS.csoSkipEnvContentInfoOnSigArchival & signingOptions1) == 0) {
                                    buf = data.getEnvelopedContentPostfix();
                                    state.Func.update(buf);
                                    state.BuggyFunc.update(buf);
                                    byte[][] ref = new byte[1][];
                                    system.fpc_initialize_array_dynarr(ref, 0);
                                    byte[][] ref1 = ref;
                                    ref1[0] = buf;
                                    SBUtils.releaseArray(ref1);
                                    buf = ref1[0];
                                }
                                state.Func.update(data.getEncodedCertificates());
                                state.BuggyFunc.update(data.getEncodedCertificates());
                                state.Func.update(data.getEncodedCRLs());
                                state.BuggyFunc.update(data.getEncodedCRLs());
                                state.Func.update(state.$self.FPKCS7Signer.getArchivalEncodedValue());
                                state.BuggyFunc.update(state.$self.FPKCS7Signer.getArchivalEncodedValue());
                                // The removals and sorting below are applied to TmpAttrs, not to
                                // the signer's attribute list.
                                state.TmpAttrs = new TElPKCS7Attributes();
                                try {
                                    state.$self.FPKCS7Signer.getUnauthenticatedAttributes().copy(state.TmpAttrs);
                                    // With Index >= 0, archive-timestamp attributes (either OID)
                                    // are paired by position with validation timestamps of ordinal
                                    // 4 or 5: the n-th such attribute matches the n-th such
                                    // timestamp. An attribute is dropped when its paired timestamp
                                    // is not earlier than validation timestamp Index, and kept
                                    // when no pair exists. Index must then be a valid position in
                                    // the validation timestamp list.
                                    if (Index >= 0) {
                                        atIdx = 0;
                                        i1 = 0;
                                        while (state.TmpAttrs.getCount() > i1) {
                                            if (SBUtils.compareContent(state.TmpAttrs.getAttribute(i1), TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP2)) || SBUtils.compareContent(state.TmpAttrs.getAttribute(i1), TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP3))) {
                                                doRemove = false;
                                                sigIdx = 0;
                                                int last = state.$self.getValidationTimestampCount() - 1;
                                                k = 0;
                                                if (last >= k) {
                                                    k--;
                                                    do {
                                                        k++;
                                                        if (state.$self.getValidationTimestamp(k).getTimestampType().fpcOrdinal() == 4 || state.$self.getValidationTimestamp(k).getTimestampType().fpcOrdinal() == 5) {
                                                            if (atIdx == sigIdx) {
                                                                if (SBUtils.dateTimeCompare(((TElTSPInfo)state.$self.getValidationTimestamp(k).getInfo()).getTime(), ((TElTSPInfo)state.$self.getValidationTimestamp(Index).getInfo()).getTime()) >= 0) {
                                                                    doRemove = true;
                                                                }
                                                                break;
                                                            }
                                                            sigIdx++;
                                                        }
                                                    } while (last > k);
                                                }
                                                // i1 advances only when the attribute is kept,
                                                // because remove shifts the next attribute into
                                                // position i1.
                                                if (!doRemove) {
                                                    i1++;
                                                } else {
                                                    state.TmpAttrs.remove(i1);
                                                }
                                                // atIdx counts every archive-timestamp attribute
                                                // seen, removed or not, so the pairing stays
                                                // positional.
                                                atIdx++;
                                            } else {
                                                i1++;
                                            }
                                        }
                                    }
                                    if (state.CalcBuggyValue) {
                                        size = 0;
                                        TElPKCS7Attributes attributes = state.TmpAttrs;
                                        // The attributes are saved twice: the first call reports
                                        // the needed size through sizes, and the second writes
                                        // into a buffer of that size.
                                        int[] sizes = new int[1];
                                        sizes[0] = size;
                                        attributes.saveToBuffer(buf, sizes);
                                        size = sizes[0];
                                        buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);
                                        TElPKCS7Attributes attributes1 = state.TmpAttrs;
                                        int[] sizes1 = new int[1];
                                        sizes1[0] = size;
                                        attributes1.saveToBuffer(buf, sizes1);
                                        size = sizes1[0];
                                        buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);
                                        // The leading byte is replaced only in this buffer, which
                                        // goes to BuggyFunc alone; Func never sees it.
                                        buf[0] = -95;
                                        state.BuggyFunc.update(buf);
                                        byte[][] ref = new byte[1][];
                                        system.fpc_initialize_array_dynarr(ref, 0);
                                        byte[][] ref1 = ref;
                                        ref1[0] = buf;
                                        SBUtils.releaseArray(ref1);
                                        buf = ref1[0];
                                    }
                                    // The clone captures Func after the archival value but before
                                    // any attribute, then takes the raw sequences in their current
                                    // order. This must run before sortLexicographically below, or
                                    // both digests would see sorted order.
                                    if (state.CalcBuggyValue) {
                                        // Raw sequences are recalculated after the removals above
                                        // and before they are read.
                                        state.TmpAttrs.recalculateRawAttributeSequences();
                                        anotherBuggyFunc = (TElHashFunction)state.Func.clone();
                                        int last = state.TmpAttrs.getCount() - 1;
                                        i1 = 0;
                                        if (last >= i1) {
                                            i1--;
                                            do {
                                                i1++;
                                                anotherBuggyFunc.update(state.TmpAttrs.getRawAttributeSequence(i1));
                                            } while (last > i1);
                                        }
                                    }
                                    // Func hashes the remaining attributes only after sorting, so
                                    // its result does not depend on the stored attribute order.
                                    state.TmpAttrs.sortLexicographically();
                                    int last = state.TmpAttrs.getCount() - 1;
                                    i1 = 0;
                                    if (last >= i1) {
                                        i1--;
                                        do {
                                            i1++;
                                            state.Func.update(state.TmpAttrs.getRawAttributeSequence(i1));
                                        } while (last > i1);
                                    }
                                    int marker = 0;
                                } finally {
                                    Object[] box = new Object[1];
                                    box[0] = state.TmpAttrs;
                                    SBUtils.freeAndNil(box);
                                    state.TmpAttrs = (TElPKCS7Attributes)box[0];
                                }
                            }
                        }
                    } else if (TimestampType.fpcOrdinal() == 5) {
                        data = state.$self.getSignedData();
                        if (data == null) {
                            throw new EElCMSError(9251, "No signed data found");
                        } else {
                            obj = state.$self.FSubject;
                            // Unlike ordinals 3 and 4, only TElSignedCMSMessage ends this walk.
                            for (;;) {
                                if (obj instanceof TElSignedCMSMessage) {
                                    break;
                                }
                                if (obj instanceof TElCMSSignature) {
                                    obj = ((TElCMSSignature)obj).FSubject;
                                }
                                if (obj == null) {
                                    break;
                                }
                            }
                            if (obj == null) {
                                throw new EElCMSError(9251, "No signed data found");
                            } else {
                                // Ordinal 5 hashes the content type and then the digest of the
                                // content rather than the content itself. The temporary hash uses
                                // the same algorithm and always passes true, regardless of signing
                                // options.
                                buf = SBASN1Tree.formatAttributeValue(6, data.getContentType());
                                state.Func.update(buf);
                                tmp = new TElHashFunction(state.HashAlgorithm, (TElCustomCryptoProvider)null);
                                try {
                                    state.$self.addToDigest(tmp, ((TElSignedCMSMessage)obj).FContent, true);
                                    buf = tmp.finish();
                                    int marker = 0;
                                } finally {
                                    Object[] box = new Object[1];
                                    box[0] = tmp;
                                    SBUtils.freeAndNil(box);
                                    tmp = (TElHashFunction)box[0];
                                }
                                state.Func.update(buf);
                                state.Func.update(state.$self.FPKCS7Signer.getArchivalEncodedValue());
                                // A null or empty ATSHashIndex means none was supplied, so one is
                                // prepared and returned through ATSHashIndex[0]. A supplied index
                                // is checked only when csoCheckATSHashIndexElements is fully set.
                                if ((ATSHashIndex[0] != null ? ATSHashIndex[0].length : 0) != 0) {
                                    int signingOptions = state.$self.getSigningOptions();
                                    if ((SBCMS.csoCheckATSHashIndexElements & signingOptions) == SBCMS.csoCheckATSHashIndexElements) {
                                        if (!$calculateValidationTimestampImprint$2409$checkATSHashIndex(state, (TElSignedCMSMessage)obj, state.$self.FPKCS7Signer, ATSHashIndex[0])) {
                                            // On a failed check, 32 random bytes are mixed into
                                            // Func so the imprint will not match one computed
                                            // without them, while the index is still hashed below.
                                            buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[32], false, true);
                                            SBRandom.sbRndGenerate(buf, 0, buf != null ? buf.length : 0);
                                            state.Func.update(buf, 0, buf != null ? buf.length : 0);
                                        }
                                    }
                                } else {
                                    ATSHashIndex[0] = $calculateValidationTimestampImprint$2409$prepareATSHashIndex(state, (TElSignedCMSMessage)obj, state.$self.FPKCS7Signer);
                                }
                                // Either the supplied or the newly prepared index is hashed last.
                                state.Func.update(ATSHashIndex[0]);
                            }
                        }
                    }
                } else {
                    // Ordinal 2: Func gets only the certificate refs and revocation refs
                    // attributes from the unsigned attributes, in sorted order. A clone of Func
                    // receives freshly encoded refs in a fixed order.
                    TElCMSSignature signature = state.$self;
                    int csoDigitPADSSCompatibility = SBCMS.csoDigitPADSSCompatibility;
                    if (csoDigitPADSSCompatibility == (csoDigitPADSSCompatibility & signature.FSigningOptions)) {
                        state.$self.FRevocationRefs.setAddASN1ExplicitTagsForEmptyRecords(true);
                        state.$self.FRevocationRefs.setWriteMode(TSBCMSRevocationRefsWriteMode.rrwmWriteOCSPIfPresent);
                    }
                    // The clone is made before anything is hashed, so it starts from empty input.
                    anotherBuggyFunc = (TElHashFunction)state.Func.clone();
                    $calculateValidationTimestampImprint$2409$hashAttribute(state, state.$self.getCertificateRefs(), SBUtils.emptyArray(), SBUtils.emptyArray(), "", anotherBuggyFunc, true);
                    $calculateValidationTimestampImprint$2409$hashAttribute(state, state.$self.getRevocationRefs(), SBUtils.emptyArray(), SBUtils.emptyArray(), "", anotherBuggyFunc, true);
                    state.TmpAttrs = new TElPKCS7Attributes();
                    try {
                        // Source attributes are produced by saveUnsignedAttributes unless
                        // FPreserveUnsignedAttributes is set; in that case the signer's existing
                        // list is used.
                        if (!state.$self.FPreserveUnsignedAttributes) {
                            state.$self.saveUnsignedAttributes(state.TmpAttrs);
                        } else {
                            state.$self.FPKCS7Signer.getUnauthenticatedAttributes().copy(state.TmpAttrs);
                        }
                        state.TmpAttrs.sortLexicographically();
                        int last = state.TmpAttrs.getCount() - 1;
                        i1 = 0;
                        if (last >= i1) {
                            i1--;
                            do {
                                i1++;
                                // Only certificate refs and revocation refs attributes are hashed,
                                // and only the first value of each. All other attributes are
                                // skipped.
                                if (!SBUtils.compareContent(state.TmpAttrs.getAttribute(i1), TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_REFS))) {
                                    if (SBUtils.compareContent(state.TmpAttrs.getAttribute(i1), TByteArrayConst.assign(SBConstants.SB_OID_REVOCATION_REFS))) {
                                        $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_REVOCATION_REFS), state.TmpAttrs.getValue(i1).getItem(0), "yyy", state.Func, false);
                                    }
                                } else {
                                    $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_REFS), state.TmpAttrs.getValue(i1).getItem(0), "xxx", state.Func, false);
                                }
                            } while (last > i1);
                        }
                        int marker = 0;
                    } finally {
                        Object[] box = new Object[1];
                        box[0] = state.TmpAttrs;
                        SBUtils.freeAndNil(box);
                        state.TmpAttrs = (TElPKCS7Attributes)box[0];
                    }
                    // The clone becomes BuggyFunc and feeds BuggyValue; the original BuggyFunc
                    // becomes anotherBuggyFunc and feeds AnotherBuggyValue. In this branch the
                    // original BuggyFunc received no input. Both are still freed in the finally
                    // block.
                    tmp = anotherBuggyFunc;
                    anotherBuggyFunc = state.BuggyFunc;
                    state.BuggyFunc = tmp;
                }
            } else {
                // Ordinal 1: the signature value is hashed into Func before the clone below, so
                // Func and its clone both start with it. BuggyFunc gets it only when
                // CalcBuggyValue is set.
                buf = state.$self.FPKCS7Signer.getEncryptedDigest();
                state.Func.update(buf);
                if (state.CalcBuggyValue) {
                    state.BuggyFunc.update(buf);
                }
                anotherBuggyFunc = (TElHashFunction)state.Func.clone();
                if (state.$self.getTimestampCount() > 0) {
                    int last = state.$self.getTimestampCount() - 1;
                    i1 = 0;
                    if (last >= i1) {
                        i1--;
                        do {
                            i1++;
                            // An IgnoreTimestampsAfter equal to the OLE Automation date 0.0
                            // disables the filter. Otherwise, timestamps whose time is later than
                            // it are skipped. IgnoreTimestampsAfter must be non-null whenever this
                            // test runs.
                            if (IgnoreTimestampsAfter.compareTo(SBUtils.dateTimeFromOADate(0.0)) == 0 || ((TElTSPInfo)state.$self.getTimestamp(i1).getInfo()).getTime().compareTo(IgnoreTimestampsAfter) <= 0) {
                                buf = state.$self.getTimestamp(i1).save();
                                $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN), buf, "01-signature-timestamp", anotherBuggyFunc, true);
                                byte[][] ref = new byte[1][];
                                system.fpc_initialize_array_dynarr(ref, 0);
                                byte[][] ref1 = ref;
                                ref1[0] = buf;
                                SBUtils.releaseArray(ref1);
                                buf = ref1[0];
                            }
                        } while (last > i1);
                    }
                }
                TElCMSSignature signature = state.$self;
                int csoDigitPADSSCompatibility = SBCMS.csoDigitPADSSCompatibility;
                if (csoDigitPADSSCompatibility == (csoDigitPADSSCompatibility & signature.FSigningOptions)) {
                    state.$self.FRevocationRefs.setAddASN1ExplicitTagsForEmptyRecords(true);
                    state.$self.FRevocationRefs.setWriteMode(TSBCMSRevocationRefsWriteMode.rrwmWriteOCSPIfPresent);
                }
                // The clone receives the refs as freshly encoded objects in fixed order after the
                // timestamps. Func instead gets the stored unsigned attributes below, in sorted
                // order.
                $calculateValidationTimestampImprint$2409$hashAttribute(state, state.$self.getCertificateRefs(), SBUtils.emptyArray(), SBUtils.emptyArray(), "02-certificate-references", anotherBuggyFunc, true);
                $calculateValidationTimestampImprint$2409$hashAttribute(state, state.$self.getRevocationRefs(), SBUtils.emptyArray(), SBUtils.emptyArray(), "03-revocation-references", anotherBuggyFunc, true);
                state.TmpAttrs = new TElPKCS7Attributes();
                try {
                    if (!state.$self.FPreserveUnsignedAttributes) {
                        state.$self.saveUnsignedAttributes(state.TmpAttrs);
                    } else {
                        state.$self.FPKCS7Signer.getUnauthenticatedAttributes().copy(state.TmpAttrs);
                    }
                    state.TmpAttrs.sortLexicographically();
                    int last = state.TmpAttrs.getCount() - 1;
                    i1 = 0;
                    if (last >= i1) {
                        i1--;
                        do {
                            i1++;
                            if (SBUtils.compareContent(state.TmpAttrs.getAttribute(i1), TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN))) {
                                info = new TElClientTSPInfo();
                                try {
                                    // The token is parsed only when the attribute has a value. The
                                    // same date filter as above then decides whether it is hashed.
                                    if (state.TmpAttrs.getValue(i1).getCount() > 0) {
                                        info.parseCMS(state.TmpAttrs.getValue(i1).getItem(0), false);
                                    }
                                    if (IgnoreTimestampsAfter.compareTo(SBUtils.dateTimeFromOADate(0.0)) == 0 || ((TElTSPInfo)info).getTime().compareTo(IgnoreTimestampsAfter) <= 0) {
                                        $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN), state.TmpAttrs.getValue(i1).getItem(0), "101-signature-timestamp", state.Func, false);
                                    }
                                    int marker = 0;
                                } finally {
                                    Object[] box = new Object[1];
                                    box[0] = info;
                                    SBUtils.freeAndNil(box);
                                    info = (TElClientTSPInfo)box[0];
                                }
                            } else if (SBUtils.compareContent(state.TmpAttrs.getAttribute(i1), TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_REFS))) {
                                $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_REFS), state.TmpAttrs.getValue(i1).getItem(0), "xxx", state.Func, false);
                            } else if (SBUtils.compareContent(state.TmpAttrs.getAttribute(i1), TByteArrayConst.assign(SBConstants.SB_OID_REVOCATION_REFS))) {
                                $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_REVOCATION_REFS), state.TmpAttrs.getValue(i1).getItem(0), "yyy", state.Func, false);
                            }
                        } while (last > i1);
                    }
                    int marker = 0;
                } finally {
                    Object[] box = new Object[1];
                    box[0] = state.TmpAttrs;
                    SBUtils.freeAndNil(box);
                    state.TmpAttrs = (TElPKCS7Attributes)box[0];
                }
                // This is the same swap as in ordinal 2. BuggyValue comes from the clone, and
                // AnotherBuggyValue from the original BuggyFunc, which here holds only the
                // signature value.
                tmp = anotherBuggyFunc;
                anotherBuggyFunc = state.BuggyFunc;
                state.BuggyFunc = tmp;
            }
            // result always comes from Func. The other two digests are finished only when
            // CalcBuggyValue is set, and anotherBuggyFunc exists only in ordinals 1 and 2, and in
            // 4 when CalcBuggyValue is set.
            result = state.Func.finish();
            if (state.CalcBuggyValue) {
                BuggyValue[0] = state.BuggyFunc.finish();
                if (anotherBuggyFunc != null) {
                    AnotherBuggyValue[0] = anotherBuggyFunc.finish();
                }
            }
            int marker = 0;
        } finally {
            // Releases all three hash functions on every exit, including exceptions.
            // anotherBuggyFunc may be null here, and each variable is read back from its box after
            // release.
            Object[] box = new Object[1];
            box[0] = state.Func;
            SBUtils.freeAndNil(box);
            state.Func = (TElHashFunction)box[0];
            Object[] box1 = new Object[1];
            box1[0] = state.BuggyFunc;
            SBUtils.freeAndNil(box1);
            state.BuggyFunc = (TElHashFunction)box1[0];
            Object[] box2 = new Object[1];
            box2[0] = anotherBuggyFunc;
            SBUtils.freeAndNil(box2);
            anotherBuggyFunc = (TElHashFunction)box2[0];
        }
        return result;
    }
}
