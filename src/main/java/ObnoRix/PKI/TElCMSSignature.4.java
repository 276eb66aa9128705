package ObnoRix.PKI;
import ObnoRix.Base.IElPKCS7SignedDataCommon;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElX509Certificate;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * One signer within a CMS message. It can own countersignatures, timestamps and validation data,
 * all of which are written as unsigned attributes of the underlying PKCS#7 signer on save.
 */
public class TElCMSSignature extends TObject {
    /**
     * Holds the signer info that is written out; beforeSave rewrites its unauthenticated
     * attributes.
     */
    protected TElPKCS7Signer FPKCS7Signer;
    /**
     * Copied first into the unsigned attributes on every rebuild, ahead of all generated
     * attributes.
     */
    protected TElPKCS7Attributes FCustomUnsignedAttributes;
    // The message, timestamp or parent signature this signature belongs to.
    protected TObject FSubject;
    // Combination of SBCMS.cso* signing option flags.
    protected int FSigningOptions;
    protected TElCMSCertificateRefs FCertificateRefs;

    // Certificates written to the certificate values attribute.
    protected TElCustomCertStorage FCertificateValues;
    protected TElCMSRevocationRefs FRevocationRefs;
    protected TElCMSRevocationValues FRevocationValues;
    /**
     * When set, calculateDigest leaves the outer ASN.1 tag and length of the content out of the
     * hash.
     */
    protected boolean FAuthenticodeMode;
    /**
     * When set, existing unsigned attributes are kept as parsed, and only new or updated archive
     * timestamps v2/v3 are written into them.
     */
    protected boolean FPreserveUnsignedAttributes;


    /**
     * Returns the digest of Data under the signer's digest algorithm. If the content is already a
     * hash, its bytes are returned as they are. A matching known hash is reused without reading
     * the data.
     */
    protected final byte[] calculateDigest(TElCMSContent Data) {
        byte[] result = new byte[0];
        byte[] Buf = new byte[0];
        long Offset = 0;
        int Read = 0;
        TElHashFunction HashFunc = null;
        boolean HeaderProcessed = false;
        int index = 0;
        int J = 0;
        int Index = 0;
        short B1 = 0;
        int I = 0;
        if (!Data.getContentIsHash()) {
            int Alg = SBConstants.getHashAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm());
            // 32767 denotes an unknown algorithm
            if (Alg == 32767) {
                Alg = SBConstants.getSigAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm());
                if (Alg != 32767) {
                    Alg = SBConstants.getHashAlgorithmBySigAlgorithm(Alg);
                }
            }
            // The known hash is returned as a copy, so callers cannot change the stored value.
            J = (int) (Data.getKnownHashCount() - 1);
            I = 0;
            if (J >= I) {
                index = (int) (I) - 1;
                do {
                    index = index + 1;
                    if (Data.getKnownHashes(index).getHashAlgorithm() == Alg) {
                        result = SBUtils.cloneArray(Data.getKnownHashes(index).getHashValue());
                        return result;
                    }
                } while (!(J <= index));
            }
            // Data is hashed in 64 KiB chunks. A Read is never larger than this, so the int cast
            // on the returned count is lossless.
            Buf = new byte[65536];

            try {
                // Progress is reported as 0 before reading, after each chunk, and at the full size
                // at the end. Any false return aborts the operation.
                if (!doProgress(Data.getSize(), 0)) {
                    raiseCancelledByUserException();
                }
                // Neither lookup recognised the OID, so the hash function is built from the raw
                // OID instead.
                if (Alg == 32767) {
                    HashFunc = new TElHashFunction(FPKCS7Signer.getDigestAlgorithm(), null);
                } else {
                    HashFunc = new TElHashFunction(Alg, (TElCustomCryptoProvider) null);
                }

                try {
                    Offset = 0;
                    HeaderProcessed = false;
                    while (Data.getSize() > Offset) {
                        Read = (int) (Data.read(Buf, 0, Buf != null ? Buf.length : 0, Offset));
                        if ((!FAuthenticodeMode) || (HeaderProcessed)) {
                            HashFunc.update(Buf, 0, Read);
                        } else {
                            // Authenticode: skip the outer ASN.1 tag and length bytes of the first chunk
                            Index = 0;
                            // Buf[1] is the first length byte. Short form: the header is 2 bytes.
                            // Long form (>128): the low bits count the length bytes. For example,
                            // 30 82 01 F4 gives 0x82-128=2, so hashing starts at byte 4. With more
                            // than 4 length bytes, or a chunk under 2 bytes, Index stays 0 and the
                            // whole chunk is hashed.
                            if (Read >= 2) {
                                B1 = (short) (Buf[1] & 0xff);
                                if (B1 > 128) {
                                    B1 = (short) (B1 - 128 & 0xff);
                                    if (B1 <= 4) {
                                        Index = 2 + B1;
                                    }

                                } else {
                                    Index = 2;
                                }

                            }
                            if (Read > Index) {
                                HashFunc.update(Buf, (int) Index, (int) (Read - Index));
                            }
                            // Only the first chunk is checked for the header. All later chunks are
                            // hashed whole.
                            HeaderProcessed = true;
                        }
                        Offset = Offset + Read;
                        if (!doProgress(Data.getSize(), Offset)) {
                            raiseCancelledByUserException();
                        }
                        // The check follows the progress call, so progress is still reported for
                        // the empty read. A zero-byte read before Size is reached would otherwise
                        // loop forever.
                        if (Read == 0) {
                            throw new EElCMSError(9281, "Unexpected end of data");
                        }
                    }
                    result = HashFunc.finish();
                } finally {
                    Object[] tempVar = new Object[1];
                    tempVar[0] = HashFunc;
                    SBUtils.freeAndNil(tempVar);
                    HashFunc = (TElHashFunction) tempVar[0];
                }
                if (!doProgress(Data.getSize(), Data.getSize())) {
                    raiseCancelledByUserException();
                }
            } finally {
                byte[][] tempVar2 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar2, 0);
                tempVar2[0] = Buf;
                SBUtils.releaseArray(tempVar2);
                Buf = tempVar2[0];
            }
        } else {
            // The content is itself the digest value, read in full from offset 0.
            result = new byte[(int) (Data.getSize())];
            Data.read(result, 0, result != null ? result.length : 0, 0);
        }
        return result;
    }

    /**
     * Feeds Data into an existing hash. Stored raw content is hashed in one piece unless
     * ContentOnly is set or no raw content exists. Otherwise the content is streamed. There is no
     * progress reporting and no Authenticode header skip here.
     */
    protected final void addToDigest(TElHashFunction HashFunc, TElCMSContent Data, boolean ContentOnly) {
        byte[] Buf = new byte[0];
        byte[] TmpBuf = new byte[0];
        long Offset = 0;
        int Read = 0;
        TmpBuf = Data.getRawContent();
        if ((TmpBuf != null ? TmpBuf.length : 0) <= 0 || ContentOnly) {

            try {
                Buf = new byte[65536];

                Offset = 0;
                while (Data.getSize() > Offset) {
                    Read = (int) (Data.read(Buf, 0, Buf != null ? Buf.length : 0, Offset));
                    HashFunc.update(Buf, 0, Read);
                    Offset = Offset + Read;
                    if (Read == 0) {
                        throw new EElCMSError(9281, "Unexpected end of data");
                    }
                }
            } finally {
                byte[][] tempVar = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar, 0);
                tempVar[0] = Buf;
                SBUtils.releaseArray(tempVar);
                Buf = tempVar[0];
            }
        } else {
            HashFunc.update(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
        }
    }

    /**
     * Switches the signer to version 1, which identifies it by issuer and serial number, and
     * copies both from Cert.
     */
    protected final void adjustIssuerFields(TElX509Certificate Cert) {
        int index = 0;
        FPKCS7Signer.setVersion(1);
        // The serial number is taken in its original encoded form, so it matches the certificate
        // byte for byte.
        FPKCS7Signer.getIssuer().setSerialNumber(SBX509.getOriginalSerialNumber(Cert));
        FPKCS7Signer.getIssuer().getIssuer().setCount(Cert.getIssuerRDN().getCount());
        int J = (int) (Cert.getIssuerRDN().getCount() - 1);
        int I = 0;
        if (J >= I) {
            index = (int) (I) - 1;
            do {
                index = index + 1;
                // Each RDN element is cloned, so the signer does not share arrays with the
                // certificate.
                FPKCS7Signer.getIssuer().getIssuer().setValue(index, SBUtils.cloneArray(Cert.getIssuerRDN().getValue(index)));
                FPKCS7Signer.getIssuer().getIssuer().setOID(index, SBUtils.cloneArray(Cert.getIssuerRDN().getOID(index)));
                FPKCS7Signer.getIssuer().getIssuer().setTag(index, (byte) (Cert.getIssuerRDN().getTag(index) & 0xff));
                FPKCS7Signer.getIssuer().getIssuer().setGroup(index, Cert.getIssuerRDN().getGroup(index));
            } while (!(J <= index));
        }

    }

    /**
     * Walks up through parent signatures to the owning message and returns its signed data.
     * Returns null if the chain ends at something else, such as a timestamp, or if the message
     * holds no parsed message.
     */
    protected final IElPKCS7SignedDataCommon getSignedData() {
        IElPKCS7SignedDataCommon result = null;
        TObject Elem = null;
        Object o = null;
        Elem = FSubject;
        while (Elem instanceof TElCMSSignature) {
            Elem = ((TElCMSSignature) Elem).FSubject;
        }
        // The signed-and-enveloped message is checked first so that it yields its
        // signed-and-enveloped data.
        if (!(Elem instanceof TElSignedAndEnvelopedCMSMessage)) {
            if (Elem instanceof TElSignedCMSMessage) {
                if (((TElSignedCMSMessage) Elem).FMessage != null) {
                    o = ((TElSignedCMSMessage) Elem).FMessage.getSignedData();
                }

            }

        } else {
            if (((TElSignedAndEnvelopedCMSMessage) Elem).FMessage != null) {
                o = ((TElSignedAndEnvelopedCMSMessage) Elem).FMessage.getSignedAndEnvelopedData();
            }

        }
        result = (IElPKCS7SignedDataCommon) o;
        return result;
    }

    /**
     * Unlike getSignedData, this walk also passes through timestamps. A null subject or any other
     * type raises error 9282 rather than returning null.
     */
    protected final TElSignedCMSMessage getMessage() {
        TElSignedCMSMessage result = null;
        TObject Elem = null;
        result = null;
        Elem = FSubject;
        while (true) {
            if (Elem instanceof TElCMSSignature) {
                Elem = ((TElCMSSignature) Elem).FSubject;
            } else if ((Elem instanceof TElSignedCMSMessage) || (Elem instanceof TElSignedAndEnvelopedCMSMessage)) {
                result = (TElSignedCMSMessage) (Elem);
                break;
            } else if (Elem instanceof TElCMSTimestamp) {
                Elem = ((TElCMSTimestamp) Elem).FSubject;
            } else {
                throw new EElCMSError(9282, "Unknown element in signature chain");
            }
        }
        return result;
    }

    /**
     * Rebuilds Attrs from scratch. The order is: custom attributes, countersignatures, timestamps,
     * certificate refs, revocation refs, certificate values, revocation values, ESC/cert-CRL
     * timestamps, then archive timestamps last.
     */
    protected final void saveUnsignedAttributes(TElPKCS7Attributes Attrs) {
        byte[] CSValue = new byte[0];
        int J = 0;
        int I = 0;
        int index = 0;
        int K = 0;
        int LastItem = 0;
        int CurrCount = FCustomUnsignedAttributes.getCount();
        Attrs.setCount(CurrCount);
        CurrCount = FCustomUnsignedAttributes.getCount();
        J = (int) (CurrCount - 1);
        I = 0;
        if (J >= I) {
            index = (int) (I) - 1;
            do {
                index = index + 1;
                Attrs.setAttribute(index, FCustomUnsignedAttributes.getAttribute(index));
                // The value list is cleared first, so values left from Attrs' previous contents
                // are not kept alongside the copied ones.
                Attrs.getValue(index).clear();
                CurrCount = FCustomUnsignedAttributes.getValue(index).getCount();
                LastItem = (int) (CurrCount - 1);
                K = 0;
                if (LastItem >= K) {
                    K = K - 1;
                    do {
                        K = K + 1;
                        Attrs.getValue(index).add(FCustomUnsignedAttributes.getValue(index).getItem(K));
                    } while (!(LastItem <= K));
                }

            } while (!(J <= index));
        }

        CurrCount = Attrs.getCount();
        J = (int) (getCountersignatureCount() - 1);
        I = 0;
        if (J >= I) {
            index = (int) (I) - 1;
            do {
                index = index + 1;
                // Each countersignature and timestamp becomes its own attribute with exactly one
                // value.
                getCountersignature(index).beforeSave();
                CSValue = getCountersignature(index).save();
                Attrs.setCount(CurrCount + 1);
                Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_COUNTER_SIGNATURE));
                Attrs.getValue(CurrCount).add(CSValue);
                CurrCount = CurrCount + 1;
            } while (!(J <= index));
        }

        J = (int) (getTimestampCount() - 1);
        I = 0;
        if (J >= I) {
            index = (int) (I) - 1;
            do {
                index = index + 1;
                getTimestamp(index).beforeSave();
                CSValue = getTimestamp(index).save();
                Attrs.setCount(CurrCount + 1);
                Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN));
                Attrs.getValue(CurrCount).add(CSValue);
                CurrCount = CurrCount + 1;
            } while (!(J <= index));
        }

        // Refs and values are written only when they are marked included and actually contain
        // entries.
        if ((FCertificateRefs.getIncluded()) && (FCertificateRefs.getCertIDCount() > 0)) {
            CSValue = FCertificateRefs.getValue();
            Attrs.setCount(CurrCount + 1);
            Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_REFS));
            Attrs.getValue(CurrCount).add(CSValue);
            CurrCount = CurrCount + 1;
        }

        if ((FRevocationRefs.getIncluded()) && (FRevocationRefs.getRefCount() > 0)) {

            // This option changes how the revocation refs are encoded, so it has to be set before
            // getValue is called.
            if (SBCMS.csoDigitPADSSCompatibility == (SBCMS.csoDigitPADSSCompatibility & FSigningOptions)) {
                FRevocationRefs.setAddASN1ExplicitTagsForEmptyRecords(true);
                FRevocationRefs.setWriteMode(TSBCMSRevocationRefsWriteMode.rrwmWriteOCSPIfPresent);
            }

            CSValue = FRevocationRefs.getValue();
            Attrs.setCount(CurrCount + 1);
            Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_REVOCATION_REFS));
            Attrs.getValue(CurrCount).add(CSValue);
            CurrCount = CurrCount + 1;
        }

        // Unlike the other validation data, there is no Included flag here. A non-empty storage is
        // always written.
        if (FCertificateValues.getCount() > 0) {
            CSValue = saveCertValuesAttribute(FCertificateValues);
            Attrs.setCount(CurrCount + 1);
            Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_VALUES));
            Attrs.getValue(CurrCount).add(CSValue);
            CurrCount = CurrCount + 1;
        }

        if (FRevocationValues.getIncluded()) {
            if ((FRevocationValues.getCRLCount() > 0) || (FRevocationValues.getOCSPResponseCount() > 0) || ((FRevocationValues.FOtherRevType != null ? FRevocationValues.FOtherRevType.length : 0) > 0)) {
                CSValue = FRevocationValues.getValue();
                Attrs.setCount(CurrCount + 1);
                Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_REVOCATION_VALUES));
                Attrs.getValue(CurrCount).add(CSValue);
                CurrCount = CurrCount + 1;
            }

        }

        // Timestamp types 1 and 2: ESC and certificate/CRL timestamps
        J = (int) (getValidationTimestampCount() - 1);
        I = 0;
        if (J >= I) {
            index = (int) (I) - 1;
            do {
                index = index + 1;
                if (getValidationTimestamp(index).getTimestampType().fpcOrdinal() >= 1 && getValidationTimestamp(index).getTimestampType().fpcOrdinal() <= 2) {
                    getValidationTimestamp(index).beforeSave();
                    CSValue = getValidationTimestamp(index).save();
                    Attrs.setCount(CurrCount + 1);
                    if (getValidationTimestamp(index).getTimestampType().fpcOrdinal() != 1) {
                        Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_CERTCRLTIMESTAMP));
                    } else {
                        Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_ESCTIMESTAMP));
                    }

                    Attrs.getValue(CurrCount).add(CSValue);
                    CurrCount = CurrCount + 1;
                }

            } while (!(J <= index));
        }

        // Timestamp types 3 to 5: archive timestamps (v1, v2, v3)
        J = (int) (getValidationTimestampCount() - 1);
        I = 0;
        if (J >= I) {
            index = (int) (I) - 1;
            do {
                index = index + 1;
                if (getValidationTimestamp(index).getTimestampType().fpcOrdinal() >= 3 && getValidationTimestamp(index).getTimestampType().fpcOrdinal() <= 5) {

                    // The sort runs before the archive timestamp is built, so the attributes
                    // written so far are already in their sorted order at that point.
                    if ((SBCMS.csoIgnoreDERReqInArchiveTimestamps & getSigningOptions()) == 0) {
                        Attrs.sortLexicographically();
                    }

                    getValidationTimestamp(index).beforeSave();
                    CSValue = getValidationTimestamp(index).save();
                    Attrs.setCount(CurrCount + 1);
                    // Type 3 maps to the archive timestamp OID, 4 to version 2 and 5 to version 3.
                    if (getValidationTimestamp(index).getTimestampType().fpcOrdinal() != 3) {
                        if (getValidationTimestamp(index).getTimestampType().fpcOrdinal() != 4) {
                            Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP3));
                        } else {
                            Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP2));
                        }

                    } else {
                        Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP));
                    }

                    Attrs.getValue(CurrCount).add(CSValue);
                    CurrCount = CurrCount + 1;
                }

            } while (!(J <= index));
        }


        // The final DER-style sort is skipped if either the Imzager MIM option or the DER-ignoring
        // option is set.
        if (!((SBCMS.csoImzagerMIMCompatibility & getSigningOptions()) == SBCMS.csoImzagerMIMCompatibility)) {
            if (!((SBCMS.csoIgnoreDERReqInArchiveTimestamps & getSigningOptions()) == SBCMS.csoIgnoreDERReqInArchiveTimestamps)) {
                Attrs.sortLexicographically();
            }

        }

    }

    /**
     * Prepares the signer info for save(). Without preservation, all unsigned attributes are
     * regenerated. With preservation, the parsed attributes stay in place and only archive
     * timestamps v2/v3 are added or replaced.
     */
    protected final void beforeSave() {
        byte[] CSValue = new byte[0];
        int J = 0;
        int I = 0;
        int index = 0;
        int K = 0;
        int LastAttr = 0;
        int CurrCount = 0;
        TElClientTSPInfo TspInfo = null;
        boolean Found = false;
        if (!FPreserveUnsignedAttributes) {
            saveUnsignedAttributes(FPKCS7Signer.getUnauthenticatedAttributes());
        } else {

            // In preserve mode the sort happens before any timestamp is appended, so appended
            // timestamps stay at the end.
            if ((SBCMS.csoIgnoreDERReqInArchiveTimestamps & getSigningOptions()) != SBCMS.csoIgnoreDERReqInArchiveTimestamps) {
                FPKCS7Signer.getUnauthenticatedAttributes().sortLexicographically();
            }

            J = (int) (getValidationTimestampCount() - 1);
            I = 0;
            if (J >= I) {
                index = (int) (I) - 1;
                do {
                    index = index + 1;
                    // Only new or updated archive timestamps v2 (type 4) and v3 (type 5) are written
                    if ((getValidationTimestamp(index).getTimestampType().fpcOrdinal() == 4) || (getValidationTimestamp(index).getTimestampType().fpcOrdinal() == 5)) {
                        if (getValidationTimestamp(index).FNew || getValidationTimestamp(index).FUpdated) {
                            getValidationTimestamp(index).beforeSave();
                            CSValue = getValidationTimestamp(index).save();
                            // An updated timestamp replaces the value of the existing attribute it
                            // matches. Only the first value of each timestamp attribute is parsed.
                            if (getValidationTimestamp(index).FUpdated) {
                                Found = false;
                                LastAttr = (int) (FPKCS7Signer.getUnauthenticatedAttributes().getCount() - 1);
                                K = 0;
                                if (LastAttr >= K) {
                                    K = K - 1;
                                    do {
                                        K = K + 1;
                                        if (isTimestampAttribute(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(K))) {
                                            try {
                                                TspInfo = new TElClientTSPInfo();
                                                try {
                                                    TspInfo.parseCMS(FPKCS7Signer.getUnauthenticatedAttributes().getValue(K).getItem(0));
                                                    if (timestampsMatch(getValidationTimestamp(index), FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(K), TspInfo)) {
                                                        FPKCS7Signer.getUnauthenticatedAttributes().getValue(K).clear();
                                                        FPKCS7Signer.getUnauthenticatedAttributes().getValue(K).add(CSValue);
                                                        Found = true;
                                                        break;
                                                    }

                                                } finally {
                                                    Object[] tempVar = new Object[1];
                                                    tempVar[0] = TspInfo;
                                                    SBUtils.freeAndNil(tempVar);
                                                    TspInfo = (TElClientTSPInfo) tempVar[0];
                                                }
                                            } catch (Throwable __exception) {
                                            }
                                        }

                                    } while (!(LastAttr <= K));
                                }

                                // With no matching attribute, the updated timestamp is appended as
                                // a new one instead.
                                if (!Found) {
                                    getValidationTimestamp(index).FNew = true;
                                }

                            }

                            if (getValidationTimestamp(index).FNew) {
                                CurrCount = FPKCS7Signer.getUnauthenticatedAttributes().getCount();
                                FPKCS7Signer.getUnauthenticatedAttributes().setCount(CurrCount + 1);
                                if (getValidationTimestamp(index).getTimestampType().fpcOrdinal() != 4) {
                                    FPKCS7Signer.getUnauthenticatedAttributes().setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP3));
                                } else {
                                    FPKCS7Signer.getUnauthenticatedAttributes().setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP2));
                                }

                                FPKCS7Signer.getUnauthenticatedAttributes().getValue(CurrCount).add(CSValue);
                            }

                            // The flags are cleared, so a later beforeSave does not append or
                            // replace the same timestamp again.
                            getValidationTimestamp(index).FNew = false;
                            getValidationTimestamp(index).FUpdated = false;
                        }

                    }

                } while (!(J <= index));
            }

        }

        if (!FPreserveUnsignedAttributes) {
            if (!((SBCMS.csoImzagerMIMCompatibility & getSigningOptions()) == SBCMS.csoImzagerMIMCompatibility)) {
                if (!((SBCMS.csoIgnoreDERReqInArchiveTimestamps & getSigningOptions()) == SBCMS.csoIgnoreDERReqInArchiveTimestamps)) {
                    FPKCS7Signer.getUnauthenticatedAttributes().sortLexicographically();
                }

            }

        }

    }

    /**
     * Encodes the signer info as DER bytes. beforeSave should be called first so that the unsigned
     * attributes are current.
     */
    protected final byte[] save() {
        byte[] result = new byte[0];
        int Size = 0;
        TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
        try {
            SBPKCS7.saveSignerInfo(Tag, FPKCS7Signer);
            Size = 0;

            // First call obtains the required size, the second one writes the data
            byte[][] tempVar = new byte[1][];
            system.fpc_initialize_array_dynarr(tempVar, 0);
            tempVar[0] = result;
            int[] tempVar2 = new int[1];
            tempVar2[0] = Size;
            ((TElASN1CustomTag) Tag).saveToBuffer(tempVar, tempVar2);
            result = tempVar[0];
            Size = tempVar2[0];
            // Allocates the size reported by the first call. The second call fills the buffer.
            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);

            byte[][] tempVar3 = new byte[1][];
            system.fpc_initialize_array_dynarr(tempVar3, 0);
            tempVar3[0] = result;
            int[] tempVar4 = new int[1];
            tempVar4[0] = Size;
            ((TElASN1CustomTag) Tag).saveToBuffer(tempVar3, tempVar4);
            result = tempVar3[0];
            Size = tempVar4[0];
            // Trims the result to the size the second call actually wrote.
            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);

        } finally {
            Object[] tempVar5 = new Object[1];
            tempVar5[0] = Tag;
            SBUtils.freeAndNil(tempVar5);
            Tag = (TElASN1ConstrainedTag) tempVar5[0];
        }
        return result;
    }
}
