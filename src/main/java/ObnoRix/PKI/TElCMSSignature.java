/*
 * Represents one CMS signer, which may sit in a signed message, counter another signature or
 * belong to a timestamp, and moves data between a low-level TElPKCS7Signer and typed attribute
 * objects. adjustSignerInfo parses the signer's signed and unsigned attributes into properties and
 * timestamp lists; adjustAttributes, saveUnsignedAttributes and beforeSave write them back, and
 * save encodes the SignerInfo. Signing runs internalSign, then adjustAttributes, then signSubject,
 * which signs locally, through a remote callback, or by building an asynchronous request that
 * completeAsyncSign finishes. Validation runs internalValidate for the cryptographic check and an
 * Options-driven pass over chains, revocation data and nested items. FSubject links each signature
 * to its parent, and that chain is walked to reach the content, the certificate stores and the
 * signed data.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElDCProcessingError;
import ObnoRix.Base.IElPKCS7SignedDataCommon;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBDCPKIConstants;
import ObnoRix.Base.SBOCSPCommon;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBRDN;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCErrorMessage;
import ObnoRix.Base.TElDCOperationRequestMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElDCPKCS7SignParameters;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElOCSPSingleResponse;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRevocationItem;
import ObnoRix.Base.TElTSPInfo;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCMSCertificateNeededEvent;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.Base.TSBGeneralName;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBString;
import ObnoRix.DC.TElDCParameters;

import java.util.Date;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Each instance owns its typed attribute holders, its timestamp and countersignature lists and,
 * while FDestroyPKCS7Signer is set, its PKCS#7 signer; Destroy releases them all, while FSubject
 * and the internal storages are only dropped.
 */
public class TElCMSSignature extends TObject {

/**
 * Low-level SignerInfo holding the encoded attributes, algorithm OIDs and signature value; the
 * typed properties below are parsed from it by adjustSignerInfo and written back into it by
 * adjustAttributes and beforeSave.
 */
protected TElPKCS7Signer FPKCS7Signer;
/**
 * Owned TElCMSSignature objects, parsed from countersignature attributes or added by
 * addCountersignature; each one's FSubject is this object, and clearCountersignatures frees them.
 */
protected ArrayList FCountersignatures;
/**
 * Signature timestamps taken from timestamp-token attributes; they are written back as unsigned
 * attributes and hashed by the ESC and archive imprints.
 */
protected ArrayList FTimestamps;
/**
 * Content timestamps of type cvtContent; unlike the other lists they are emitted among the signed
 * attributes by adjustAttributes.
 */
protected ArrayList FContentTimestamps;
/**
 * ESC, certificate/CRL and archive v1 to v3 timestamps; the type stored on each object decides
 * which OID it is written under and which imprint it is checked against.
 */
protected ArrayList FValidationTimestamps;
/**
 * Signed attributes that no property represents; adjustAttributes appends them after all typed
 * attributes, so unknown attributes survive a re-sign.
 */
protected TElPKCS7Attributes FCustomSignedAttributes;
/**
 * Unsigned attributes that no property represents; saveUnsignedAttributes writes them first, and
 * the asynchronous request identifier is kept here until completeAsyncSign removes it.
 */
protected TElPKCS7Attributes FCustomUnsignedAttributes;
protected byte[] FContentType;
protected String FMimeType;
/**
 * A zero date value, as produced by dateTimeFromOADate(0.0), is used throughout as "no signing
 * time"; the expiry check in internalValidate is skipped for it.
 */
protected Date FSigningTime;
protected TElCMSSignaturePolicy FSignaturePolicy;
protected TElCMSSigningCertificate FSigningCertificate;
protected TElCMSContentHints FContentHints;
/**
 * Raw OCTET STRING content of the content-identifier attribute; an empty array means the attribute
 * is not written.
 */
protected byte[] FContentIdentifier;
protected TElCMSContentReference FContentReference;
protected TElCMSCommitmentTypeIndication FCommitmentTypeIndication;
protected TElCMSSignerLocation FSignerLocation;
protected TElCMSCertificateRefs FCertificateRefs;
/**
 * Certificates parsed from the certificate-values attribute; saveCertValuesAttribute re-encodes
 * them, findSigningCertificate searches them, and addCompleteValidationData adds chain
 * certificates to them.
 */
protected TElCustomCertStorage FCertificateValues;
protected TElCMSRevocationRefs FRevocationRefs;
protected TElCMSRevocationValues FRevocationValues;
/**
 * Unwrapped value of the parsed message-digest attribute, kept for reading; signing always
 * recomputes the digest and writes a fresh attribute.
 */
protected byte[] FMessageDigest;
protected TElCMSSignerAttributes FSignerAttributes;
protected TElCMSSignaturePolicyStore FSignaturePolicyStore;
/**
 * Set when archive v2 or v3 timestamps are parsed; it makes beforeSave keep the signer's existing
 * unsigned attributes and only add new or updated archive timestamps.
 */
protected boolean FPreserveUnsignedAttributes;

// Sorts the unsigned and signed attributes of the PKCS#7 signer into the signature's typed
// properties and timestamp lists; attributes that are not recognized go to the custom lists.
protected final void adjustSignerInfo() {
    // The locals are shared by every attribute branch; in the unsigned loop data always receives a
    // clone of the stored value, so the releaseArray after each item affects only that copy.
    byte[] data = new byte[0];
    int i = 0; int j = 0; int l = 0; int m = 0;
    int size = 0;
    TElCMSSignature countersignature = null;
    TElCMSTimestamp timestamp = null;
    boolean recognized = false;
    TElASN1ConstrainedTag tag = null;
    TElASN1ConstrainedTag tag2 = null;
    int valueType = 0;
    TElX509Certificate cert = null;

    valueType = 0;

    // The typed collections are emptied first so a repeated call starts from the signer's
    // contents; the custom attribute lists are not emptied here, so callers that call it again
    // (updateOwner, assign) empty those themselves to avoid duplicates.
    clearCountersignatures();
    clearTimestamps();
    FCertificateRefs.clear();
    FCertificateValues.clear();
    FSignaturePolicyStore.clear();
    FSignaturePolicyStore.setIncluded(false);
    clearValidationTimestamps();

    // Each unsigned attribute is matched by OID against the known types; a branch sets recognized
    // only after a value was accepted, and whatever stays unrecognized is copied to
    // FCustomUnsignedAttributes at the end of the iteration so it is written again on save.
    for (i = 0; i <= FPKCS7Signer.getUnauthenticatedAttributes().getCount() - 1; i++) {
        recognized = false;
        // A countersignature attribute may hold several values; each one is parsed as a complete
        // SignerInfo by the byte[] constructor with this object as its subject, so the nested
        // signature can later hash this signature's encrypted digest.
        if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_COUNTER_SIGNATURE))) {
            for (j = 0; j <= FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                // preserve original copy
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(j));
                try {
                    countersignature = new TElCMSSignature(this, data);
                    FCountersignatures.add(countersignature);
                    recognized = true;
                } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
                // The clone is released whether or not parsing succeeded; a value that fails to
                // parse, with the exception swallowed by defaultExceptionHandler, is skipped, and
                // if no value parsed the attribute falls through to the custom list.
                byte[][] dataRef = new byte[1][];
                dataRef[0] = data;
                SBUtils.releaseArray(dataRef);
                data = dataRef[0];
            }

        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN))) {
            // Signature timestamp tokens go into FTimestamps without an explicit FTimestampType,
            // unlike the validation timestamp branches further down.
            for (j = 0; j <= FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(j));
                try {
                    timestamp = new TElCMSTimestamp(this, data);
                    FTimestamps.add(timestamp);
                    recognized = true;
                } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
                byte[][] dataRef = new byte[1][];
                dataRef[0] = data;
                SBUtils.releaseArray(dataRef);
                data = dataRef[0];
            }

        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_REFS))) {
            // Only the first value (item 0) of the certificate-references attribute is read;
            // further values of the same attribute are not kept anywhere.
            try {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(0));
                try {
                    FCertificateRefs.setValue(data);
                    FCertificateRefs.setIncluded(true);
                    recognized = true;
                }
                finally {
                    byte[][] dataRef = new byte[1][];
                    dataRef[0] = data;
                    SBUtils.releaseArray(dataRef);
                    data = dataRef[0];
                }
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_VALUES))) {
            // Certificate values are parsed here rather than handed to a property: the first value
            // must load as a list with one SEQUENCE element (tag 48), and each element of that
            // SEQUENCE is re-encoded and loaded as an X.509 certificate.
            try {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(0));
                tag = TElASN1ConstrainedTag.createInstance();
                try {
                    if (tag.loadFromBuffer(data)) {
                        if ((tag.getCount() == 1) && tag.getField(0).checkType((byte)48, true)) {
                            tag2 = (TElASN1ConstrainedTag)(tag.getField(0));
                            for (l = 0; l <= tag2.getCount() - 1; l++) {
                                // saveToBuffer runs twice per element: the first pass with size 0
                                // reports the needed length, the buffer is resized to it, the
                                // second pass writes the element's encoding, and the final
                                // setlength trims data to the length actually written.
                                size = 0;

                                // obtain the item's size
                                byte[][] dataRef = new byte[1][];
                                dataRef[0] = data;
                                int[] sizeRef = new int[1];
                                sizeRef[0] = size;
                                tag2.getField(l).saveToBuffer(dataRef, sizeRef);
                                data = dataRef[0];
                                size = sizeRef[0];
                                data = (byte[])system.fpc_setlength_dynarr_generic(data, new byte[size], false, true);

                                // write the item into the buffer of that size
                                byte[][] dataRef2 = new byte[1][];
                                dataRef2[0] = data;
                                int[] sizeRef2 = new int[1];
                                sizeRef2[0] = size;
                                tag2.getField(l).saveToBuffer(dataRef2, sizeRef2);
                                data = dataRef2[0];
                                size = sizeRef2[0];
                                data = (byte[])system.fpc_setlength_dynarr_generic(data, new byte[size], false, true);

                                // A fresh certificate object is created per element and freed in
                                // the finally block after being added to FCertificateValues; an
                                // element that fails to load is skipped while later elements are
                                // still processed.
                                cert = new TElX509Certificate(null);
                                try {
                                    try {
                                        cert.loadFromBuffer(data);
                                        FCertificateValues.add(cert, true);
                                    } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
                                }
                                finally {
                                    Object[] certRef = new Object[1];
                                    certRef[0] = cert;
                                    SBUtils.freeAndNil(certRef);
                                    cert = (TElX509Certificate)(certRef[0]);
                                }
                            }

                        }
                    }
                }
                finally {
                    Object[] tagRef = new Object[1];
                    tagRef[0] = tag;
                    SBUtils.freeAndNil(tagRef);
                    tag = (TElASN1ConstrainedTag)(tagRef[0]);
                    byte[][] dataRef = new byte[1][];
                    dataRef[0] = data;
                    SBUtils.releaseArray(dataRef);
                    data = dataRef[0];
                }
                // recognized is set after the inner finally even when the buffer did not have the
                // expected structure, so a malformed certificate-values attribute is dropped
                // instead of being kept among the custom attributes; only an exception swallowed
                // by the handler skips this line.
                recognized = true;
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_REVOCATION_REFS))) {
            try {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(0));
                try {
                    FRevocationRefs.setValue(data);
                    FRevocationRefs.setIncluded(true);
                    recognized = true;
                }
                finally {
                    byte[][] dataRef = new byte[1][];
                    dataRef[0] = data;
                    SBUtils.releaseArray(dataRef);
                    data = dataRef[0];
                }
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_REVOCATION_VALUES))) {
            try {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(0));
                // Only the first value is read; FRevocationValues then serves the CRLs and OCSP
                // responses that findCRLByID and findOCSPByID look up during chain validation.
                FRevocationValues.setValue(data);
                FRevocationValues.setIncluded(true);
                recognized = true;
                byte[][] dataRef = new byte[1][];
                dataRef[0] = data;
                SBUtils.releaseArray(dataRef);
                data = dataRef[0];
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_ESCTIMESTAMP))) {
            // ESC, certificate/CRL and the three archive timestamp attributes all go into
            // FValidationTimestamps; the type set on each object is what saveUnsignedAttributes
            // and beforeSave use to choose the OID when writing them back.
            for (j = 0; j <= FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(j));
                try {
                    timestamp = new TElCMSTimestamp(this, data);
                    timestamp.FTimestampType = TSBCMSTimestampType.cvtESC;
                    FValidationTimestamps.add(timestamp);
                    recognized = true;
                } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
                byte[][] dataRef = new byte[1][];
                dataRef[0] = data;
                SBUtils.releaseArray(dataRef);
                data = dataRef[0];
            }

        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_CERTCRLTIMESTAMP))) {
            for (j = 0; j <= FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(j));
                try {
                    timestamp = new TElCMSTimestamp(this, data);
                    timestamp.FTimestampType = TSBCMSTimestampType.cvtCertsAndCRLs;
                    FValidationTimestamps.add(timestamp);
                    recognized = true;
                } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
                byte[][] dataRef = new byte[1][];
                dataRef[0] = data;
                SBUtils.releaseArray(dataRef);
                data = dataRef[0];
            }

        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP))) {
            for (j = 0; j <= FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(j));
                try {
                    timestamp = new TElCMSTimestamp(this, data);
                    timestamp.FTimestampType = TSBCMSTimestampType.cvtArchive;
                    FValidationTimestamps.add(timestamp);
                    recognized = true;
                } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
                byte[][] dataRef = new byte[1][];
                dataRef[0] = data;
                SBUtils.releaseArray(dataRef);
                data = dataRef[0];
            }

        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP2))) {
            for (j = 0; j <= FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(j));
                try {
                    timestamp = new TElCMSTimestamp(this, data);
                    timestamp.FTimestampType = TSBCMSTimestampType.cvtArchive2;
                    FValidationTimestamps.add(timestamp);
                    recognized = true;
                    // Archive v2 (and v3 below) imprints are computed over the unsigned attributes
                    // as stored in the signer, so preserve mode is switched on to stop beforeSave
                    // from regenerating and thereby changing them.
                    FPreserveUnsignedAttributes = true;
                } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
                byte[][] dataRef = new byte[1][];
                dataRef[0] = data;
                SBUtils.releaseArray(dataRef);
                data = dataRef[0];
            }

        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP3))) {
            for (j = 0; j <= FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(j));
                try {
                    timestamp = new TElCMSTimestamp(this, data);
                    timestamp.FTimestampType = TSBCMSTimestampType.cvtArchive3;
                    FValidationTimestamps.add(timestamp);
                    recognized = true;
                    FPreserveUnsignedAttributes = true;
                } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
                byte[][] dataRef = new byte[1][];
                dataRef[0] = data;
                SBUtils.releaseArray(dataRef);
                data = dataRef[0];
            }

        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SIGNATURE_POLICY_STORE))) {
            try {
                // The signature policy store is read from the first value and marked included so
                // adjustAttributes writes it again.
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(0));
                try {
                    FSignaturePolicyStore.setValue(data);
                    FSignaturePolicyStore.setIncluded(true);
                    recognized = true;
                }
                finally {
                    byte[][] dataRef = new byte[1][];
                    dataRef[0] = data;
                    SBUtils.releaseArray(dataRef);
                    data = dataRef[0];
                }
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        // Unrecognized attributes are copied with their OID and every value, each cloned so later
        // changes to the signer's attribute objects do not reach the custom list; the list grows
        // by one and the new last slot m is filled.
        if (!recognized) {
            FCustomUnsignedAttributes.setCount(FCustomUnsignedAttributes.getCount() + 1);
            m = FCustomUnsignedAttributes.getCount() - 1;
            FCustomUnsignedAttributes.setAttribute(m, SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i)));
            FCustomUnsignedAttributes.getValue(m).clear();
            for (j = 0; j <= FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                FCustomUnsignedAttributes.getValue(m).add(SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(j)));
            }

        }
    }


    // signed attributes
    FSigningCertificate.clear();
    // Signed-attribute properties are reset before the second loop, so a property absent from the
    // signer ends up empty or not included instead of keeping a value from an earlier parse.
    FSigningTime = SBUtils.dateTimeFromOADate(0.0);
    FContentType = SBUtils.emptyArray();
    FContentHints.setIncluded(false);
    FContentReference.setIncluded(false);
    FContentIdentifier = SBUtils.emptyArray();
    FCommitmentTypeIndication.clear();
    FSignerLocation.clear();
    FSignerAttributes.clear();
    FMessageDigest = SBUtils.emptyArray();
    clearContentTimestamps();
    for (i = 0; i <= FPKCS7Signer.getAuthenticatedAttributes().getCount() - 1; i++) {
        recognized = false;
        // have we recognized any of the attributes ?
        if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TYPE))) {
            try {
                // Signed-attribute values are read without cloning; asn1ReadSimpleValue returns
                // the inner content and reports the tag through tagRef, and only tag 6 (OBJECT
                // IDENTIFIER) is accepted as the content type.
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
        
                // The value for contentType consists of a single object identifier.
                int[] tagRef = new int[1];
                tagRef[0] = valueType;
                data = SBASN1Tree.asn1ReadSimpleValue(data, tagRef);
                valueType = tagRef[0];
                if (valueType == 6) {
                    FContentType = SBUtils.cloneArray(data);
                    recognized = true;
                }
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
            byte[][] dataRef = new byte[1][];
            dataRef[0] = data;
            SBUtils.releaseArray(dataRef);
            data = dataRef[0];
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_TIME))) {
            try {
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
        
                // The value for signingTime consists of a single value of type Time
                int[] tagRef = new int[1];
                tagRef[0] = valueType;
                data = SBASN1Tree.asn1ReadSimpleValue(data, tagRef);
                valueType = tagRef[0];
                // Both UTCTime and GeneralizedTime are converted; any other tag leaves
                // FSigningTime at the zero date yet still marks the attribute as recognized, so it
                // is not kept as a custom attribute either.
                switch (valueType) {
                case 0x17 /* usUTCTime */: 
                        FSigningTime = SBUtils.utcTimeToDateTime(SBUtils.stringOfBytes(data), false);
                    break;
                case 0x18 /* usGeneralizedTime */: 
                        FSigningTime = SBUtils.generalizedTimeToDateTime(SBUtils.stringOfBytes(data));
                    break;
                }
                recognized = true;
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
            byte[][] dataRef = new byte[1][];
            dataRef[0] = data;
            SBUtils.releaseArray(dataRef);
            data = dataRef[0];
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_CERTIFICATE))) {
            try {
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
                // The ESS signing-certificate attribute records its type (v1 here, v2 in the next
                // branch) so adjustAttributes writes back the same OID; if the handler swallows an
                // exception, the partly filled property is cleared.
                FSigningCertificate.setSigningCertificateType(TSBCMSSigningCertificateType.sctESSSigningCertificate);
                FSigningCertificate.setValue(data);
                FSigningCertificate.setIncluded(true);
                FSigningCertificate.setSigned(true);
                recognized = true;
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
            if (!recognized) {
                FSigningCertificate.clear();
            }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_CERTIFICATEV2))) {
            try {
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
                FSigningCertificate.setSigningCertificateType(TSBCMSSigningCertificateType.sctESSSigningCertificateV2);
                FSigningCertificate.setValue(data);
                FSigningCertificate.setIncluded(true);
                FSigningCertificate.setSigned(true);
                recognized = true;
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
            if (!recognized) {
                FSigningCertificate.clear();
            }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_HINTS))) {
            // Content hints, like the following property branches, keep the first value and are
            // flagged included and signed so adjustAttributes re-emits them.
            try {
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
                FContentHints.setValue(data);
                FContentHints.setIncluded(true);
                FContentHints.setSigned(true);
                recognized = true;
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_MIME_TYPE))) {
            try {
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
        
                // The value for MimeType consists of a single UTF8 String
                int[] tagRef = new int[1];
                tagRef[0] = valueType;
                data = SBASN1Tree.asn1ReadSimpleValue(data, tagRef);
                valueType = tagRef[0];
                // The MIME type is accepted only for a UTF8String value; otherwise the attribute
                // falls through to the custom list unchanged.
                if (valueType == 0xC /* usUTF8String */) {
                    FMimeType = SBStrUtils.utf8ToStr(data);
                    recognized = true;
                }
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_IDENTIFIER))) {
            // This branch has no try block, so an exception raised while reading the content
            // identifier is not routed through defaultExceptionHandler and leaves
            // adjustSignerInfo, and with it the constructor or method that called it.
            data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
            int[] tagRef = new int[1];
            tagRef[0] = valueType;
            data = SBASN1Tree.asn1ReadSimpleValue(data, tagRef);
            valueType = tagRef[0];
            // OCTET STRING
            if (valueType == 4) {
                FContentIdentifier = SBUtils.cloneArray(data);
                recognized = true;
            }
            byte[][] dataRef = new byte[1][];
            dataRef[0] = data;
            SBUtils.releaseArray(dataRef);
            data = dataRef[0];
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_REFERENCE))) {
            try {
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
                FContentReference.setValue(data);
                FContentReference.setIncluded(true);
                FContentReference.setSigned(true);
                recognized = true;
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SIGNATURE_POLICY))) {
            try {
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
                FSignaturePolicy.setValue(data);
                FSignaturePolicy.setIncluded(true);
                FSignaturePolicy.setSigned(true);
                recognized = true;
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_COMMITMENT_TYPE))) {
            try {
                // The commitment type indication is the one property that receives the whole value
                // list rather than only item 0.
                FCommitmentTypeIndication.setValues(FPKCS7Signer.getAuthenticatedAttributes().getValue(i));
                FCommitmentTypeIndication.setIncluded(true);
                FCommitmentTypeIndication.setSigned(true);
                recognized = true;
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_LOCATION))) {
            try {
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
                FSignerLocation.setValue(data);
                FSignerLocation.setIncluded(true);
                FSignerLocation.setSigned(true);
                recognized = true;
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_ATTRIBUTES))
                || SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_ATTRIBUTESV2))) {
            try {
                // Both signer-attributes OIDs share one branch; the version stored here is what
                // adjustAttributes uses to pick the OID again when rebuilding the signed
                // attributes.
                if (!SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_ATTRIBUTESV2))) {
                    FSignerAttributes.setVersion(TSBCMSSignerAttributesVersion.saVersion1);
                }
                else {
                    FSignerAttributes.setVersion(TSBCMSSignerAttributesVersion.saVersion2);
                }
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
                FSignerAttributes.setValue(data);
                FSignerAttributes.setIncluded(true);
                FSignerAttributes.setSigned(true);
                recognized = true;
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TIMESTAMP))) {
            // Every value of a content-timestamp attribute becomes its own TElCMSTimestamp of type
            // cvtContent, which adjustAttributes later writes as a separate signed attribute.
            for (j = 0; j <= FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(j);
                try {
                    timestamp = new TElCMSTimestamp(this, data);
                    timestamp.FTimestampType = TSBCMSTimestampType.cvtContent;
                    FContentTimestamps.add(timestamp);
                    recognized = true;
                } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
            }

        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST))) {
            // the message digest is also kept among the custom signed attributes
            try {
                // recognized stays false here, so the raw attribute lands in
                // FCustomSignedAttributes; adjustAttributes appends it back, and signSubject then
                // finds that slot and overwrites it with the fresh digest instead of adding a
                // second message-digest attribute.
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
                int[] tagRef = new int[1];
                FMessageDigest = SBASN1Tree.unformatAttributeValue(data, tagRef);
                valueType = tagRef[0];
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        // Unrecognized signed attributes are copied the same way as unsigned ones;
        // adjustAttributes appends them after every typed attribute.
        if (!recognized) {
            FCustomSignedAttributes.setCount(FCustomSignedAttributes.getCount() + 1);
            m = FCustomSignedAttributes.getCount() - 1;
            FCustomSignedAttributes.setAttribute(m, SBUtils.cloneArray(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i)));
            FCustomSignedAttributes.getValue(m).clear();
            for (j = 0; j <= FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                FCustomSignedAttributes.getValue(m).add(SBUtils.cloneArray(FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(j)));
            }

        }
    }

}
	/**
	 * Parent of this signature: a signed message, another TElCMSSignature for countersignatures,
	 * or a TElCMSTimestamp; getMessage, getSignedData, findSigningCertificate and the digest code
	 * all walk these links upward.
	 */
	protected TObject FSubject;
	/**
	 * Public-key algorithm used for signing; 32767, marked as unknown elsewhere in this class,
	 * makes signSubject take the algorithm from the certificate instead.
	 */
	protected int FPublicKeyAlgorithm;
	/**
	 * Hook called with the fully configured crypto object just before a local signature value is
	 * computed.
	 */
	protected TSBCMSBeforeSignEvent FOnBeforeSign;
	/**
	 * With an RSA crypto object this switches signing to PSS; adjustAlgorithmParams then writes
	 * the RSASSA-PSS OID together with the PSS parameters.
	 */
	protected boolean FUsePSS;
	/**
	 * When set, a content digest already cached in the message's FContentHash is reused; a digest
	 * that had to be computed is stored in that cache in either case.
	 */
	protected boolean FUseCachedDigests;

	/**
	 * Computes the value to be signed and produces the signature. The digest is the hash of the
	 * parent's encrypted digest (countersignature) or of the message content; when signed
	 * attributes exist or csoInsertMessageDigests is set, it is stored as the message-digest
	 * attribute and replaced by the hash of the encoded attributes. Then a local crypto object, a
	 * remote callback, or (AsyncOperation) a PKCS#1 request in State[0] produces the result. Both
	 * callers run adjustAttributes first, so the attribute list is final when the digest attribute
	 * is placed.
	 */
	protected final void signSubject(TElX509Certificate Cert, boolean Remote, TSBCMSRemoteSignCallback callback, boolean ExternalHashCalculation, TObject Param, boolean AsyncOperation, TElDCParameters DCPars, byte[] AdditionalData, TElDCAsyncState[] State)
	{
		TSBString TransactionID = new TSBString();
		// state shared with the nested helper routines
		SBCMS_fpcNestedvarsClosure835 vars = new SBCMS_fpcNestedvarsClosure835();
		// The callback is deep-copied into a local instance, so this call works on its own copy of
		// the method reference.
		TSBCMSRemoteSignCallback SignCallback = new TSBCMSRemoteSignCallback();
		callback.fpcDeepCopy(SignCallback);
		byte[] Digest = null;
		byte[] RemSignSrc = null;
		int Index = 0;
		byte[] SigID = null;
		byte[] DataBuf = null;
		int EncSize = 0;
		int pos = 0;
		int mimIndex = 0;
		TElPublicKeyCryptoFactory Fac = null;
		boolean RemSignRes = false;
		try 
		{
		    Digest = new byte[0];
		    vars.$hiddenEncDigest = new byte[0];
		    RemSignSrc = new byte[0];
		    Index = 0;
		    SigID = new byte[0];
		    DataBuf = new byte[0];
		    EncSize = 0;
		    pos = 0;
		    mimIndex = 0;
		    vars.$hiddenCrypto = null;
		    vars.$hiddenAlg = 0;
		    Fac = null;
		    EncSize = 0;
		    Index = 0;
		    vars.$hiddenForcePSS = false;
		    RemSignRes = false;
		    // Cert and this are stored in the shared frame because the nested helpers
		    // adjustAlgorithmParams and encodeDigest receive only the frame.
		    vars.Cert = Cert;
		    vars.$self = this;
		    
		    // Any subject that is neither a signature nor a message, such as a timestamp, leaves
		    // Digest empty.
		    Digest = new byte[0];
		    
		    // For a countersignature the signed data is the parent's encrypted digest, hashed with
		    // this signer's digest algorithm.
		    if (FSubject instanceof TElCMSSignature)
		    {
		    	Digest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), ((TElCMSSignature) FSubject).FPKCS7Signer.getEncryptedDigest());
		    }
		    else if (FSubject instanceof TElSignedCMSMessage || FSubject instanceof TElSignedAndEnvelopedCMSMessage)
		    {
		    	// For a message subject the cache is read only with FUseCachedDigests; an empty
		    	// result triggers a full content hash, which is then cached under the same
		    	// algorithm for later signers or validation of the same message.
		    	if (!FUseCachedDigests)
		    		Digest = new byte[0];
		    	else
		    		Digest = ((TElSignedCMSMessage)FSubject).FContentHash.getHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false));
		    	
		    	if (((Digest != null ? Digest.length : 0)) == 0)
		    	{
		    		Digest = calculateDigest(((TElSignedCMSMessage)(FSubject)).FContent);
		    		if ((Digest != null ? Digest.length : 0) > 0)
		    			((TElSignedCMSMessage)FSubject).FContentHash.setHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false), Digest);
		    	}
		    }
		    
		    // The message-digest attribute is written whenever signed attributes exist, and also
		    // with csoInsertMessageDigests when the list is empty; in that case the list ends up
		    // holding just the message digest.
		    if (FPKCS7Signer.getAuthenticatedAttributes().getCount() > 0 || ((getSigningOptions() & SBCMS.csoInsertMessageDigests) == SBCMS.csoInsertMessageDigests)) 
		    {
		    	// An existing message-digest attribute is reused in place (adjustAttributes may
		    	// have copied one back from the custom list); otherwise a new slot is appended at
		    	// the end and Index points at it.
		    	Index = -1;
		        for (pos = 0; pos <= FPKCS7Signer.getAuthenticatedAttributes().getCount() - 1; pos++)
		        {
		        	if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(pos), TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST))) 
		        	{
		        		Index = pos;
		        		break;
		        	}
		        }
		        if (Index == -1) 
		        {
		        	Index = FPKCS7Signer.getAuthenticatedAttributes().getCount();
		        	FPKCS7Signer.getAuthenticatedAttributes().setCount(Index + 1);
		        }
		        
		        // With csoImzagerMIMCompatibility the digest must occupy the signing-certificate
		        // attribute's position; mimIndex stays -1 when the option is off or no such
		        // attribute exists, and the plain placement below is used.
		        mimIndex = -1;
		        if ((getSigningOptions() & SBCMS.csoImzagerMIMCompatibility) == SBCMS.csoImzagerMIMCompatibility) 
		        {
					for (pos = 0; pos <= FPKCS7Signer.getAuthenticatedAttributes().getCount() - 1; pos++)
					{
						if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(pos), TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_CERTIFICATE)))
						{
							mimIndex = pos;
							break;
						}
					}
		        }
		        // Example: attributes [contentType, signingTime, signingCert, hints] and no digest
		        // give Index 4 (count grown to 5) and mimIndex 2; the loop copies slot 3 to 4 and
		        // slot 2 to 3, then slot 2 receives the digest, giving [contentType, signingTime,
		        // messageDigest, signingCert, hints].
		        if (mimIndex >= 0)
		        {
		            // shift attributes up so the message digest takes the signing certificate's place
		            for (pos = Index - 1; pos >= mimIndex; pos = pos - 1)
		            {
		                FPKCS7Signer.getAuthenticatedAttributes().setAttribute(pos + 1, FPKCS7Signer.getAuthenticatedAttributes().getAttribute(pos));
		                FPKCS7Signer.getAuthenticatedAttributes().getValue(pos + 1).clear();
		                FPKCS7Signer.getAuthenticatedAttributes().getValue(pos + 1).addRange(FPKCS7Signer.getAuthenticatedAttributes().getValue(pos));
		            	}
		            FPKCS7Signer.getAuthenticatedAttributes().setAttribute(mimIndex, TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));
		            FPKCS7Signer.getAuthenticatedAttributes().getValue(mimIndex).clear();
		            FPKCS7Signer.getAuthenticatedAttributes().getValue(mimIndex).add($signSubject$2301$encodeDigest(vars, Digest));
		        }
		        else 
		        {
		        	FPKCS7Signer.getAuthenticatedAttributes().setAttribute(Index, TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));
		        	FPKCS7Signer.getAuthenticatedAttributes().getValue(Index).clear();
		        	FPKCS7Signer.getAuthenticatedAttributes().getValue(Index).add($signSubject$2301$encodeDigest(vars, Digest));
		        }
		        
		        // The attribute encoding is refreshed after the change and the value actually
		        // signed becomes the hash of that encoding, so any later change to the signed
		        // attributes breaks the signature.
		        FPKCS7Signer.recalculateAuthenticatedAttributes(true);
		        Digest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), FPKCS7Signer.getAuthenticatedAttributesPlain());
		        
		    }
		    else if (Remote && ExternalHashCalculation)
		    {
		    	throw new EElCMSError(9291, "Unsupported signing mode");
		    }
		    
		    // Synchronous path; the asynchronous branch below only prepares a request and produces
		    // no signature value in this call.
		    if (!AsyncOperation) 
		    {
		        // Without an explicitly configured algorithm (32767) the certificate's public-key
		        // algorithm is used.
		        if (FPublicKeyAlgorithm != 32767)
		        	vars.Alg = FPublicKeyAlgorithm;
		        else
		        	vars.Alg = Cert.getPublicKeyAlgorithm();
		        
		        // 29698 is the value adjustAlgorithmParams handles in its DSA branch; for it the
		        // hash algorithm recorded in the DSA key material must equal the signer's digest
		        // algorithm, otherwise error 9223 is raised before anything is signed.
		        if ((SBConstants.normalizeAlgorithmConstant(vars.Alg) == 29698) && (((TElDSAKeyMaterial) Cert.getKeyMaterial()).getHashAlgorithm() != SBConstants.getHashAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm())))
		            throw new EElCMSError(9223, "Invalid hash algorithm");

		        // An algorithm value of 21 is combined with the digest's hash algorithm into a
		        // hash-specific signature algorithm, the same call adjustAlgorithmParams makes for
		        // its ECDSA OID.
		        if (vars.Alg == 21)
		        {
		            vars.Alg = SBConstants.getSigAlgorithmByHashAlgorithm(vars.Alg, SBConstants.getHashAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm()));
				}
		        vars.Crypto = null;
		        // Local signing: the factory builds a crypto object for vars.Alg, which gets the
		        // certificate's key and is told the input is already a hash; crypto and factory
		        // are freed in the nested finally blocks even if signing fails.
		        if (!Remote)
		        {
		        	Fac = new TElPublicKeyCryptoFactory(null);
					try
					{
						vars.Crypto = Fac.createInstance(vars.Alg);
						if (vars.Crypto == null)
							throw new EElCMSError(9248, vars.Alg, "Unsupported algorithm: %d", vars.Alg);                
						try
						{
							// PSS applies only when the crypto object is RSA and FUsePSS is set;
							// the flag is kept in the frame so adjustAlgorithmParams later writes
							// matching algorithm parameters.
							vars.ForcePSS = vars.Crypto instanceof TElRSAPublicKeyCrypto && FUsePSS;
		                    vars.Crypto.setKeyMaterial(Cert.getKeyMaterial());
		                    vars.Crypto.setInputIsHash(true);
		        			vars.Crypto.setHashAlgorithm(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false));
		                    if (vars.ForcePSS)
		                    {
		                        ((TElRSAPublicKeyCrypto) vars.Crypto).setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPSS);
		                        // When the key material is not TElRSAKeyMaterial or its key format
		                        // ordinal is not 2, the salt size is taken from the key object
		                        // while MGF and trailer field are fixed at 513 and 1; for ordinal
		                        // 2 all three come from the key material.
		                        if (!(vars.Crypto.getKeyMaterial() instanceof TElRSAKeyMaterial) || (((TElRSAKeyMaterial) vars.Crypto.getKeyMaterial()).getKeyFormat().fpcOrdinal() != 2))
		                        {
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setSaltSize(((TElRSAKeyMaterial) vars.Crypto.getKeyMaterial()).getSaltSize());
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setMGFAlgorithm(513);
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setTrailerField(1);
		                        	}
		                        else
		                        {
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setSaltSize(((TElRSAKeyMaterial) vars.Crypto.getKeyMaterial()).getSaltSize());
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setMGFAlgorithm(((TElRSAKeyMaterial) vars.Crypto.getKeyMaterial()).getMGFAlgorithm());
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setTrailerField(((TElRSAKeyMaterial) vars.Crypto.getKeyMaterial()).getTrailerField());
		                        }
		                    }
		                    
		                    // The hook runs after all parameters are set and before signDetached,
		                    // so it can still adjust the crypto object.
		                    if (FOnBeforeSign.method.code != null)
		                    	FOnBeforeSign.invoke(this, vars.Crypto);
		                    
		                    // Two-pass signing: the first signDetached call with EncSize 0 only
		                    // reports the required size, the buffer is sized to it, the second
		                    // call writes the signature and returns the length produced, and the
		                    // last setlength trims the buffer to that length.
		                    EncSize = 0;
		                    EncSize = vars.Crypto.signDetached(Digest, 0, (Digest != null ? Digest.length : 0), vars.EncDigest, 0, EncSize);
		                    vars.EncDigest = (byte[]) system.fpc_setlength_dynarr_generic(vars.EncDigest, new byte[EncSize], false, true);
		                    EncSize = vars.Crypto.signDetached(Digest, 0, (Digest != null ? Digest.length : 0), vars.EncDigest, 0, EncSize);
		                    vars.EncDigest = (byte[]) system.fpc_setlength_dynarr_generic(vars.EncDigest, new byte[EncSize], false, true);
							// Algorithm OIDs and parameters are derived from the crypto object
							// that produced the signature, then the signature value is stored in
							// the signer.
							$signSubject$2301$adjustAlgorithmParams(vars);
		                }
		                finally
		                {
		                	Object[] os = new Object[1]; os[0] = vars.Crypto; SBUtils.freeAndNil(os); vars.Crypto = (TElPublicKeyCrypto)os[0];
		                }
		            }
					finally
					{
						Object[] os = new Object[1]; os[0] = Fac; SBUtils.freeAndNil(os); Fac = (TElPublicKeyCryptoFactory) os[0];
					}
		        }
		        else
		        {
		        	// Remote signing uses FUsePSS directly because no crypto object exists to test
		        	// the key type; adjustAlgorithmParams then decides from vars.Alg alone.
		        	vars.ForcePSS = FUsePSS;
		            // The callback receives either the digest to be signed or, with
		            // ExternalHashCalculation, the encoded signed attributes so that it hashes
		            // them itself.
		            if (!ExternalHashCalculation)
		                RemSignSrc = Digest;
		            else
		                RemSignSrc = FPKCS7Signer.getAuthenticatedAttributesPlain();

		            // A missing callback is treated like one returning false: both raise 9266.
		            if (SignCallback.method.code == null)
		                RemSignRes = false;
		            else
		            {
		            	byte[][] encDigestRef = new byte[][] { vars.EncDigest };
		            	RemSignRes = SignCallback.invoke(this, Param, RemSignSrc, encDigestRef);
		            	vars.EncDigest = encDigestRef[0];
		            }

		            if (!RemSignRes)
		            	throw new EElCMSError(9266, "Remote signing failed");

		            $signSubject$2301$adjustAlgorithmParams(vars);
		        }
		        
		        // Issuer name and serial number in the SignerInfo are copied from the signing
		        // certificate after local or remote signing.
		        adjustIssuerFields(vars.Cert);
		    }
		    else 
		    {
		        // In asynchronous mode the certificate may be null, so the configured algorithm is
		        // used whenever it is set or no certificate was passed.
		        if (FPublicKeyAlgorithm != 32767 || (Cert == null))
		            vars.Alg = FPublicKeyAlgorithm;
		        else
		            vars.Alg = Cert.getPublicKeyAlgorithm();
		        
		        vars.Alg = SBConstants.normalizeAlgorithmConstant(vars.Alg);
		        // Only 29697, the value adjustAlgorithmParams handles in its RSA branch, is
		        // supported asynchronously; every other algorithm raises 9248.
		        if (vars.Alg == 29697) 
		        {
		            // A GUID identifies this request; it is packed with AdditionalData into the
		            // request payload and also stored as an unsigned attribute, so
		            // completeAsyncSign can check that a response belongs to this signature.
		            SigID = SBUtils.bytesOfString(SBUtils.generateGUID());
		            DataBuf = encodeAsyncData((Class<? extends TElCMSSignature>) this.getClass(), SigID, AdditionalData);
		            // The request carries a copy of the digest and its hash algorithm; the
		            // factory's result is the asynchronous state handed back to the caller.
		            State[0] = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest
		            (
		            	"MainOperation",
		                SBUtils.cloneArray(Digest, 0, (Digest != null ? Digest.length : 0)),
		                SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false),
		                true,
		                DataBuf,
		                DCPars,
		                TransactionID
		               );

		            	// The identifier is stored as a PrintableString (tag 19) in the custom
		            	// unsigned attributes, so it is written with the unsigned signature until
		            	// completeAsyncSign removes it.
		            	Index = FCustomUnsignedAttributes.getCount();
		            	FCustomUnsignedAttributes.setCount(Index + 1);
		            	FCustomUnsignedAttributes.setAttribute(Index, TByteArrayConst.assign(SBCMS.SB_OID_ELDOS_PKI_CMS_ASYNCID));
		            	FCustomUnsignedAttributes.getValue(Index).add(SBASN1Tree.formatAttributeValue(19, SigID));

		            // The signature algorithm is set here because no signature value exists yet to
		            // pass through adjustAlgorithmParams; the hash-specific RSA OID is used unless
		            // csoUseGenericSigAlgorithmOIDs is set.
		            if ((getSigningOptions() & SBCMS.csoUseGenericSigAlgorithmOIDs) != SBCMS.csoUseGenericSigAlgorithmOIDs)
		            	FPKCS7Signer.setDigestEncryptionAlgorithm($signSubject$2301$composeHashSpecificRSASignatureAlgorithm(vars, getDigestAlgorithm()));
		            else
		            	FPKCS7Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION));
		        }
		        else
		        	throw new EElCMSError(9248, vars.Alg, "Unsupported algorithm: %d", vars.Alg);
		    }
		    return;
		}
		finally 
		{
			// The digest, the signature buffer and the request identifier are released on every
			// exit, including exceptions.
			byte[][] dArray = new byte[][] { Digest };
			byte[][] eArray = new byte[][] { vars.EncDigest };
		    SBUtils.releaseArrays(dArray, eArray);
		    Digest = dArray[0];
		    vars.EncDigest = eArray[0];
		    byte[][] sArray = new byte[][] { SigID };
		    SBUtils.releaseArray(sArray);
		    SigID = sArray[0];
		}
	}

	/**
	 * Wraps a digest as a DER OCTET STRING with a one-byte length: tag 0x04, length, then the
	 * bytes. A 32-byte digest becomes 34 bytes beginning 04 20. The length byte is masked to 8
	 * bits, so the short form holds only for digests shorter than 128 bytes.
	 */
	public static final byte[] $signSubject$2301$encodeDigest(SBCMS_fpcNestedvarsClosure835 parentFrame, byte[] Value)
	{
		byte[] result = new byte[0];
		result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[(Value != null ? Value.length : 0) + 2], false, true);
		result[0] = 0x04;  // OCTET STRING
		result[1] = (byte)((Value != null ? Value.length : 0) & 0xFF); // length is less than 128 bytes
		SBUtils.sbMove(Value, 0, result, 2, (Value != null ? Value.length : 0));
		return result;
	}

/**
 * Maps a hash algorithm constant to the RSA signature OID named after that hash. Values below
 * 28929 and values missing from the switch (for example 28938) return the generic RSA encryption
 * OID; 28932, for example, yields SB_OID_SHA256_RSAENCRYPTION.
 */
public static final byte[] $signSubject$2301$composeHashSpecificRSASignatureAlgorithm(SBCMS_fpcNestedvarsClosure835 frame, int HashAlg)
{
    if (!(HashAlg >= 28929))
        return TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION);
    switch (HashAlg) 
    {
        case 28929 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA1_RSAENCRYPTION);

        case 28930 :
            return TByteArrayConst.assign(SBConstants.SB_OID_MD5_RSAENCRYPTION);

        case 28931 :
            return TByteArrayConst.assign(SBConstants.SB_OID_MD2_RSAENCRYPTION);

        case 28932 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA256_RSAENCRYPTION);

        case 28933 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA384_RSAENCRYPTION);

        case 28934 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA512_RSAENCRYPTION);

        case 28935 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA224_RSAENCRYPTION);

        case 28936 :
            return TByteArrayConst.assign(SBConstants.SB_OID_MD4_RSAENCRYPTION);

        case 28937 :
            return TByteArrayConst.assign(SBConstants.SB_OID_RSASIGNATURE_RIPEMD160);

        case 28943 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA3_224_RSAENCRYPTION_INT);

        case 28944 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA3_384_RSAENCRYPTION_INT);

        case 28945 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA3_512_RSAENCRYPTION_INT);

        case 28946 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA3_256_RSAENCRYPTION_INT);

        case 28947 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2S_128_RSAENCRYPTION_INT);

        case 28948 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2S_160_RSAENCRYPTION_INT);

        case 28949 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2S_224_RSAENCRYPTION_INT);

        case 28950 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2S_256_RSAENCRYPTION_INT);

        case 28951 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2B_160_RSAENCRYPTION_INT);

        case 28952 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2B_256_RSAENCRYPTION_INT);

        case 28953 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2B_384_RSAENCRYPTION_INT);

        case 28954 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2B_512_RSAENCRYPTION_INT);

    }
    return TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION);
}

/**
* Sets signature algorithm and its parameters according to the key material used
*/
public static final void $signSubject$2301$adjustAlgorithmParams(SBCMS_fpcNestedvarsClosure835 frame)
{
    // Parameters are reset first, so a PSS parameter block from an earlier run never stays
    // attached to a non-PSS algorithm.
    frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithmParams(SBUtils.emptyArray());
    // NormAlg matters only when there is no crypto object (remote and asynchronous paths): then
    // 29697 selects the RSA branch, 29698 the DSA branch and 29702 the ECDSA branch.
    int NormAlg = SBConstants.normalizeAlgorithmConstant(frame.Alg);
    if ((frame.Crypto instanceof TElRSAPublicKeyCrypto) || (frame.Crypto == null && NormAlg == 29697))
    {
        // Without PSS, the RSA OID is hash-specific unless csoUseGenericSigAlgorithmOIDs requests
        // the generic RSA encryption OID.
        if (!frame.ForcePSS)
        {
            if ((frame.$self.getSigningOptions() & SBCMS.csoUseGenericSigAlgorithmOIDs) != SBCMS.csoUseGenericSigAlgorithmOIDs)
                frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithm($signSubject$2301$composeHashSpecificRSASignatureAlgorithm(frame, frame.$self.getDigestAlgorithm()));
            else
                frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION));
        }
        else
        {
            frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAPSS));
            // Without a crypto object the PSS salt size, MGF and trailer come from the
            // certificate's RSA key material; with one, from the values signSubject set on the
            // crypto object.
            if (frame.Crypto == null)
                frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithmParams(TElRSAKeyMaterial.writePSSParams(TElRSAKeyMaterial.class, frame.$self.getDigestAlgorithm(), ((TElRSAKeyMaterial)frame.Cert.getKeyMaterial()).getSaltSize(), ((TElRSAKeyMaterial)frame.Cert.getKeyMaterial()).getMGFAlgorithm(), ((TElRSAKeyMaterial)frame.Cert.getKeyMaterial()).getTrailerField()));
            else
                frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithmParams(TElRSAKeyMaterial.writePSSParams(TElRSAKeyMaterial.class, frame.$self.getDigestAlgorithm(), ((TElRSAPublicKeyCrypto)frame.Crypto).getSaltSize(), ((TElRSAPublicKeyCrypto)frame.Crypto).getMGFAlgorithm(), ((TElRSAPublicKeyCrypto)frame.Crypto).getTrailerField()));
        }
    }
    else
    {
        if ((frame.Crypto instanceof TElDSAPublicKeyCrypto) || (frame.Crypto == null && NormAlg == 29698))
        {
            frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_DSA));
        }
        else
        {
            // For ECDSA the OID is derived from the digest's hash via signature algorithm 21;
            // algorithms matching none of the three branches keep whatever
            // DigestEncryptionAlgorithm was already set.
            if ((frame.Crypto instanceof TElECDSAPublicKeyCrypto) || (frame.Crypto == null && NormAlg == 29702))
            {
                frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithm(SBConstants.getOIDBySigAlgorithm(SBConstants.getSigAlgorithmByHashAlgorithm(21, SBConstants.getHashAlgorithmByOID(frame.$self.FPKCS7Signer.getDigestAlgorithm()))));
            }
        }
    }

    // The signature value is stored after the algorithm OIDs, so both are updated in the same
    // call.
    frame.$self.FPKCS7Signer.setEncryptedDigest(frame.EncDigest);

}

/**
 * Rebuilds the signer's signed attribute list from the typed properties and signing options,
 * appending the custom signed attributes last, and refreshes the encoding. The order of the calls
 * below is the order in which the attributes are added.
 */
protected final void adjustAttributes()
{
    SBCMS_fpcNestedvarsClosure836 frame = new SBCMS_fpcNestedvarsClosure836();
    frame.$self = this;
    byte[] attrValue = new byte[0];
    TElByteArrayList list;

    // Clearing the list first means only attributes represented by a property, an option or the
    // custom list survive.
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setCount(0);

    // With csoImzagerMIMCompatibility the content type is added first, before the signing time;
    // without it, the second addContentType call below adds it after the signing time.
    if ((frame.$self.getSigningOptions() & SBCMS.csoImzagerMIMCompatibility) == SBCMS.csoImzagerMIMCompatibility)
        $adjustAttributes$2312$addContentType(frame);

    if ((frame.$self.getSigningOptions() & SBCMS.csoInsertSigningTime) == SBCMS.csoInsertSigningTime)
    {
        if ((frame.$self.getSigningOptions() & SBCMS.csoUseGeneralizedTimeFormat) != SBCMS.csoUseGeneralizedTimeFormat)
        {
            // Signing times from date value 18264 (inclusive) to 54789 (exclusive), as converted
            // by dateTimeFromOADate, are written as UTCTime; times outside that window, or any
            // time when csoUseGeneralizedTimeFormat is set, are written as GeneralizedTime (tag
            // 24).
            if (frame.$self.getSigningTime().compareTo(SBUtils.dateTimeFromOADate((double)18264)) >= 0 && frame.$self.getSigningTime().compareTo(SBUtils.dateTimeFromOADate((double)54789)) < 0)
	            attrValue = SBASN1.writeUTCTime(SBUtils.dateTimeToUTCTime(frame.$self.FSigningTime,false));
            else
	            attrValue = SBASN1.writePrimitive((byte) 24,SBUtils.bytesOfString(SBUtils.dateTimeToGeneralizedTime(frame.$self.FSigningTime)));
        }
        else
            attrValue = SBASN1.writePrimitive((byte) 24,SBUtils.bytesOfString(SBUtils.dateTimeToGeneralizedTime(frame.$self.FSigningTime)));
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_TIME), attrValue);
    }

    if ((frame.$self.getSigningOptions() & SBCMS.csoImzagerMIMCompatibility) != SBCMS.csoImzagerMIMCompatibility)
        $adjustAttributes$2312$addContentType(frame);
    // Only signing-certificate types with ordinal 0 or 2 map to an OID; any other type writes no
    // attribute even when the property is included.
    if (frame.$self.FSigningCertificate.getIncluded())
    {
        attrValue = frame.$self.FSigningCertificate.getValue();
        if (frame.$self.FSigningCertificate.getSigningCertificateType().fpcOrdinal() == 0)
            $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_CERTIFICATE), attrValue);
        else if (frame.$self.FSigningCertificate.getSigningCertificateType().fpcOrdinal() == 2)
            $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_CERTIFICATEV2), attrValue);

    }
    if (frame.$self.FContentHints.getIncluded())
    {
        attrValue = frame.$self.FContentHints.getValue();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_HINTS), attrValue);
    }

    // An empty or null MIME type writes nothing; otherwise the string is encoded as a UTF8String
    // (tag 12).
    if ((frame.$self.FMimeType == null ? 0 : frame.$self.FMimeType.length()) > 0)
    {
        attrValue = SBASN1.writePrimitive((byte) 12, SBStrUtils.strToUTF8(frame.$self.FMimeType));
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_MIME_TYPE), attrValue);
    }

    if (frame.$self.FSignaturePolicyStore.getIncluded())
    {
        attrValue = frame.$self.FSignaturePolicyStore.getValue();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNATURE_POLICY_STORE), attrValue);
    }

    // The content identifier is written only when non-empty, wrapped as an OCTET STRING.
    if ((frame.$self.FContentIdentifier == null ? 0 : frame.$self.FContentIdentifier.length) > 0)
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_IDENTIFIER), SBASN1.writeOctetString(frame.$self.FContentIdentifier));

    if (frame.$self.FContentReference.getIncluded())
    {
        attrValue = frame.$self.FContentReference.getValue();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_REFERENCE), attrValue);
    }

    if (frame.$self.FSignaturePolicy.getIncluded())
    {
        attrValue = frame.$self.FSignaturePolicy.getValue();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNATURE_POLICY), attrValue);
    }

    // The commitment values are collected into a temporary list and written as one attribute
    // holding every value; the list is freed afterwards even if adding fails.
    if (frame.$self.FCommitmentTypeIndication.getIncluded())
    {
        list = new TElByteArrayList();
        try
        {
            frame.$self.FCommitmentTypeIndication.getValues(list);
            $adjustAttributes$2312$addAttributes(frame, TByteArrayConst.assign(SBConstants.SB_OID_COMMITMENT_TYPE), list);
        }
        finally
        {
            {
                Object __temp__obj[] =
{
list                };
SBUtils.freeAndNil(__temp__obj);
list = (TElByteArrayList)__temp__obj[0];            }

        }
    }

    if (frame.$self.FSignerLocation.getIncluded())
    {
        attrValue = frame.$self.FSignerLocation.getValue();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_LOCATION), attrValue);
    }

    if (frame.$self.FSignerAttributes.getIncluded())
    {
        attrValue = frame.$self.FSignerAttributes.getValue();
        // Version ordinal 1 selects the V2 OID; every other version writes the first
        // signer-attributes OID.
        if (frame.$self.FSignerAttributes.getVersion().fpcOrdinal() != 1)
            $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_ATTRIBUTES), attrValue);
        else
            $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_ATTRIBUTESV2), attrValue);
    }
    // Each content timestamp is serialised with beforeSave and save and added as its own
    // content-timestamp attribute.
    for (int i = 0, j_max = frame.$self.getContentTimestampCount() - 1; i <= j_max; i++)
    {
        frame.$self.getContentTimestamp(i).beforeSave();
        attrValue = frame.$self.getContentTimestamp(i).save();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TIMESTAMP), attrValue);
    }

    // Custom signed attributes are appended after the typed ones: the list grows once by their
    // count and each new slot receives the custom OID and all its values, which includes a message
    // digest kept there by adjustSignerInfo.
    frame.OldCount = frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getCount();
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setCount(frame.OldCount + frame.$self.FCustomSignedAttributes.getCount());
    for (int i = 0, j_max = frame.$self.FCustomSignedAttributes.getCount() - 1; i <= j_max; i++)
    {
        frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setAttribute((i) + frame.OldCount, frame.$self.FCustomSignedAttributes.getAttribute(i));
        frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getValue((i) + frame.OldCount).clear();
        for (int j = 0, j_max2 = frame.$self.FCustomSignedAttributes.getValue(i).getCount() - 1; j <= j_max2; j++)
            frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getValue((i) + frame.OldCount).add(frame.$self.FCustomSignedAttributes.getValue(i).getItem(j));
    }

    // The encoding is refreshed once after all changes, before signSubject reads or hashes the
    // attributes.
    frame.$self.FPKCS7Signer.recalculateAuthenticatedAttributes(true);
	
    frame.OldCount = frame.$self.FPKCS7Signer.getUnauthenticatedAttributes().getCount();
}

/**
 * Appends one attribute with a single value. frame.OldCount receives the current count, which is
 * also the new slot's index; a list of 3 attributes gets the new one at index 3 and a count of 4.
 */
public static final void $adjustAttributes$2312$addAttribute(SBCMS_fpcNestedvarsClosure836 frame, byte[] OID, byte[] Value)
{
    frame.OldCount = frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getCount();
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setCount(frame.OldCount + 1);
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setAttribute(frame.OldCount, OID);
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getValue(frame.OldCount).add(Value);
}

/**
 * Like addAttribute, but every value of the list is copied into the new attribute, in list order.
 */
public static final void $adjustAttributes$2312$addAttributes(SBCMS_fpcNestedvarsClosure836 frame, byte[] OID, TElByteArrayList Values)
{
    frame.OldCount = frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getCount();
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setCount(frame.OldCount + 1);
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setAttribute(frame.OldCount, OID);
    for (int i2 = 0, j_max2 = Values.getCount() - 1; i2 <= j_max2; i2++)
        frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getValue(frame.OldCount).add(Values.getItem(i2));
}

/**
 * Adds the content-type attribute only with csoInsertContentType; an empty FContentType falls back
 * to the PKCS#7 data OID. A countersignature from addCountersignature has that option removed and
 * so gets no content type.
 */
public static final void $adjustAttributes$2312$addContentType(SBCMS_fpcNestedvarsClosure836 frame)
{
    byte[] attrValue = new byte[0];
    if ((frame.$self.getSigningOptions() & SBCMS.csoInsertContentType) == SBCMS.csoInsertContentType)
    {
        if ((frame.$self.FContentType == null ? 0 : frame.$self.FContentType.length) <= 0)
            attrValue = SBASN1.writeOID(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA));
        else
            attrValue = SBASN1.writeOID(frame.$self.FContentType);
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TYPE), attrValue);
    }
}

/**
 * Hashes a byte array with the algorithm named by AlgID. The OID is read as a hash OID; if unknown
 * (32767) as a signature OID mapped to its hash; if still unknown, the hash function is built from
 * the OID itself. Progress is reported as 0 of n before and n of n after, and a cancel from the
 * handler raises an exception.
 */
protected final byte[] calculateDigest(byte[] AlgID, byte[] Data)
{
    byte[] result = null;
    TElHashFunction hashFunc;
    int Alg;

    result = new byte[0];
    hashFunc = null;
    if (!doProgress(Data == null ? 0 : Data.length, 0))
        raiseCancelledByUserException();
    Alg = SBConstants.getHashAlgorithmByOID(AlgID);
    // 32767 marks an unknown algorithm
    if (Alg == 32767)
    {
        Alg = SBConstants.getSigAlgorithmByOID(AlgID);
        if (Alg != 32767)
            Alg = SBConstants.getHashAlgorithmBySigAlgorithm(Alg);
    }
    if (Alg == 32767)
        hashFunc = new TElHashFunction(AlgID, null);
    else
        hashFunc = new TElHashFunction(Alg, (TElCustomCryptoProvider)null);
    try
    {
        hashFunc.update(Data, 0, Data == null ? 0 : Data.length);
        result = hashFunc.finish();
    }
    finally
    {
        {
            Object __temp__obj[] =
{
hashFunc            };
SBUtils.freeAndNil(__temp__obj);
hashFunc = (TElHashFunction)__temp__obj[0];        }

    }
    if (!doProgress(Data == null ? 0 : Data.length, Data == null ? 0 : Data.length))
        raiseCancelledByUserException();
    return result;
}
    // Combination of SBCMS.cso* signing option flags.
    protected int FSigningOptions;
    protected boolean FAuthenticodeMode;


    /**
     * Hashes message content with the signer's digest algorithm. If the content object is itself a
     * hash, its bytes are returned unchanged; if it carries a precomputed hash for the same
     * algorithm, a copy of that is returned without reading the data; otherwise the content is
     * read in chunks and hashed.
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
            // Known hashes are scanned in order and the first whose algorithm equals Alg wins;
            // with no known hashes J is -1 and the loop is skipped.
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
            // One 64 KiB buffer is reused for every read and released in the outer finally.
            Buf = new byte[65536];

            try {
                if (!doProgress(Data.getSize(), 0)) {
                    raiseCancelledByUserException();
                }
                if (Alg == 32767) {
                    HashFunc = new TElHashFunction(FPKCS7Signer.getDigestAlgorithm(), null);
                } else {
                    HashFunc = new TElHashFunction(Alg, (TElCustomCryptoProvider) null);
                }

                try {
                    Offset = 0;
                    HeaderProcessed = false;
                    // Data is read at increasing offsets until Offset reaches getSize; each chunk
                    // is hashed and progress reported with the running offset, so a handler can
                    // cancel mid-stream.
                    while (Data.getSize() > Offset) {
                        Read = (int) (Data.read(Buf, 0, Buf != null ? Buf.length : 0, Offset));
                        // In Authenticode mode the first chunk is hashed without its outer ASN.1
                        // tag and length bytes; later chunks, and every chunk in normal mode, are
                        // hashed whole.
                        if ((!FAuthenticodeMode) || (HeaderProcessed)) {
                            HashFunc.update(Buf, 0, Read);
                        } else {
                            // Authenticode: skip the outer ASN.1 tag and length bytes of the first chunk
                            Index = 0;
                            // Header length from the second byte: up to 128 the header is 2 bytes;
                            // above 128 the low 7 bits count the length bytes, skipped when at
                            // most 4. Example: 30 82 01 F4 gives B1 = 130, 130 - 128 = 2, so
                            // hashing starts at offset 4. Longer length forms leave Index at 0 and
                            // hash the chunk whole.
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
                            // A first chunk no longer than its header contributes nothing, yet
                            // HeaderProcessed is still set, so later chunks are hashed whole.
                            if (Read > Index) {
                                HashFunc.update(Buf, (int) Index, (int) (Read - Index));
                            }
                            HeaderProcessed = true;
                        }
                        Offset = Offset + Read;
                        if (!doProgress(Data.getSize(), Offset)) {
                            raiseCancelledByUserException();
                        }
                        // A zero-byte read before the declared size is reached would repeat
                        // forever, so it raises 9281 instead.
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
            // Content flagged as a hash is returned whole as the digest; its size is cast to int.
            result = new byte[(int) (Data.getSize())];
            Data.read(result, 0, result != null ? result.length : 0, 0);
        }
        return result;
    }

    /**
     * Feeds message content into an existing hash function without finishing it, so callers can
     * hash more data afterwards. Non-empty getRawContent is hashed in one call unless ContentOnly
     * is set; otherwise the content is streamed in 64 KiB chunks, and a zero-byte read before the
     * end raises 9281.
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
     * Fills the SignerInfo's issuer-and-serial identifier from a certificate and sets signer
     * version 1. Every RDN entry's value, OID, tag and group are copied by index, so the issuer
     * name keeps the certificate's entry order.
     */
    protected final void adjustIssuerFields(TElX509Certificate Cert) {
        int index = 0;
        FPKCS7Signer.setVersion(1);
        FPKCS7Signer.getIssuer().setSerialNumber(SBX509.getOriginalSerialNumber(Cert));
        FPKCS7Signer.getIssuer().getIssuer().setCount(Cert.getIssuerRDN().getCount());
        int J = (int) (Cert.getIssuerRDN().getCount() - 1);
        int I = 0;
        if (J >= I) {
            index = (int) (I) - 1;
            do {
                index = index + 1;
                FPKCS7Signer.getIssuer().getIssuer().setValue(index, SBUtils.cloneArray(Cert.getIssuerRDN().getValue(index)));
                FPKCS7Signer.getIssuer().getIssuer().setOID(index, SBUtils.cloneArray(Cert.getIssuerRDN().getOID(index)));
                FPKCS7Signer.getIssuer().getIssuer().setTag(index, (byte) (Cert.getIssuerRDN().getTag(index) & 0xff));
                FPKCS7Signer.getIssuer().getIssuer().setGroup(index, Cert.getIssuerRDN().getGroup(index));
            } while (!(J <= index));
        }

    }

    /**
     * Returns the signed data structure of the message at the top of the chain. Only
     * TElCMSSignature links are followed, so a chain ending in a timestamp, or a message without
     * an underlying PKCS#7 message, yields null; callers treat null as missing signed data.
     */
    protected final IElPKCS7SignedDataCommon getSignedData() {
        IElPKCS7SignedDataCommon result = null;
        TObject Elem = null;
        Object o = null;
        Elem = FSubject;
        while (Elem instanceof TElCMSSignature) {
            Elem = ((TElCMSSignature) Elem).FSubject;
        }
        // Signed-and-enveloped messages are tested first and return their signed-and-enveloped
        // data; plain signed messages return getSignedData.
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
     * Walks parent links through signatures and timestamps to the owning message; unlike
     * getSignedData it also passes through timestamps. Any other element, a null parent included,
     * raises 9282, so the method never returns null.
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
     * Writes all unsigned attributes into Attrs in this order: custom attributes,
     * countersignatures, signature timestamps, certificate refs, revocation refs, certificate
     * values, revocation values, ESC and certificate/CRL timestamps, then archive timestamps. Each
     * item adds one attribute with one value, and empty reference or value collections are
     * skipped. beforeSave and the imprint code both use it, the latter on a scratch list.
     */
    protected final void saveUnsignedAttributes(TElPKCS7Attributes Attrs) {
        byte[] CSValue = new byte[0];
        int J = 0;
        int I = 0;
        int index = 0;
        int K = 0;
        int LastItem = 0;
        int CurrCount = FCustomUnsignedAttributes.getCount();
        // Attrs is first resized to exactly the number of custom attributes, dropping any earlier
        // entries beyond that; each slot then gets its OID and has its value list cleared before
        // the custom values are copied.
        Attrs.setCount(CurrCount);
        CurrCount = FCustomUnsignedAttributes.getCount();
        J = (int) (CurrCount - 1);
        I = 0;
        if (J >= I) {
            index = (int) (I) - 1;
            do {
                index = index + 1;
                Attrs.setAttribute(index, FCustomUnsignedAttributes.getAttribute(index));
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

        // CurrCount tracks the next free index; each later block grows Attrs by one and fills that
        // slot.
        CurrCount = Attrs.getCount();
        J = (int) (getCountersignatureCount() - 1);
        I = 0;
        if (J >= I) {
            index = (int) (I) - 1;
            do {
                index = index + 1;
                // Countersignatures are serialised recursively: beforeSave rebuilds their own
                // unsigned attributes, then save encodes the whole SignerInfo as the attribute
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

        // References are written only when included and non-empty, so an included but empty list
        // leaves no attribute.
        if ((FCertificateRefs.getIncluded()) && (FCertificateRefs.getCertIDCount() > 0)) {
            CSValue = FCertificateRefs.getValue();
            Attrs.setCount(CurrCount + 1);
            Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_REFS));
            Attrs.getValue(CurrCount).add(CSValue);
            CurrCount = CurrCount + 1;
        }

        if ((FRevocationRefs.getIncluded()) && (FRevocationRefs.getRefCount() > 0)) {

            // With csoDigitPADSSCompatibility the revocation refs write explicit tags for empty
            // records and OCSP refs when present; calculateValidationTimestampImprint applies the
            // same settings, so the hashed and the saved encodings agree.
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

        // Certificate values are written whenever the storage holds a certificate; there is no
        // Included flag for them.
        if (FCertificateValues.getCount() > 0) {
            CSValue = saveCertValuesAttribute(FCertificateValues);
            Attrs.setCount(CurrCount + 1);
            Attrs.setAttribute(CurrCount, TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_VALUES));
            Attrs.getValue(CurrCount).add(CSValue);
            CurrCount = CurrCount + 1;
        }

        // Revocation values need the Included flag and some content: CRLs, OCSP responses or a
        // non-empty other-revocation type.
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
                // Ordinal 1 writes the ESC timestamp OID and ordinal 2 the certificate/CRL
                // timestamp OID; other types are left for the archive loop.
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

                    // Before each archive timestamp the attributes written so far are sorted
                    // (unless csoIgnoreDERReqInArchiveTimestamps is set), so every archive
                    // timestamp is appended after an already sorted list.
                    if ((SBCMS.csoIgnoreDERReqInArchiveTimestamps & getSigningOptions()) == 0) {
                        Attrs.sortLexicographically();
                    }

                    getValidationTimestamp(index).beforeSave();
                    CSValue = getValidationTimestamp(index).save();
                    Attrs.setCount(CurrCount + 1);
                    // Ordinal 3 writes the archive OID, 4 the v2 OID and 5 the v3 OID.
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


        // A final lexicographic sort runs unless csoImzagerMIMCompatibility or
        // csoIgnoreDERReqInArchiveTimestamps keeps the insertion order.
        if (!((SBCMS.csoImzagerMIMCompatibility & getSigningOptions()) == SBCMS.csoImzagerMIMCompatibility)) {
            if (!((SBCMS.csoIgnoreDERReqInArchiveTimestamps & getSigningOptions()) == SBCMS.csoIgnoreDERReqInArchiveTimestamps)) {
                Attrs.sortLexicographically();
            }

        }

    }

    /**
     * Prepares the signer's unsigned attributes before encoding. Normally they are regenerated
     * from the properties; in preserve mode, set when archive v2 or v3 timestamps were parsed, the
     * existing attributes stay as they are and only new or updated v2/v3 archive timestamps are
     * written into them.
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

            // In preserve mode the existing list is sorted once before anything is appended, so
            // new archive timestamps end up after all earlier attributes.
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
                        // Only timestamps flagged FNew or FUpdated are written; the others are
                        // already in the preserved list.
                        if (getValidationTimestamp(index).FNew || getValidationTimestamp(index).FUpdated) {
                            getValidationTimestamp(index).beforeSave();
                            CSValue = getValidationTimestamp(index).save();
                            // An updated timestamp replaces the value of its existing attribute.
                            // Candidates are attributes with any timestamp OID whose first value
                            // parses; a match needs the OID of the timestamp's type and an equal
                            // TSP time. Parsing failures are swallowed, so an unreadable attribute
                            // is just skipped.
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

                                // If no existing attribute matched, the updated timestamp is
                                // appended as a new one.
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

                            // Both flags are cleared after writing, so a second beforeSave does
                            // not add the same timestamp again.
                            getValidationTimestamp(index).FNew = false;
                            getValidationTimestamp(index).FUpdated = false;
                        }

                    }

                } while (!(J <= index));
            }

        }

        // In normal mode the regenerated list is sorted unless csoImzagerMIMCompatibility or
        // csoIgnoreDERReqInArchiveTimestamps is set, the same conditions under which
        // saveUnsignedAttributes sorts.
        if (!FPreserveUnsignedAttributes) {
            if (!((SBCMS.csoImzagerMIMCompatibility & getSigningOptions()) == SBCMS.csoImzagerMIMCompatibility)) {
                if (!((SBCMS.csoIgnoreDERReqInArchiveTimestamps & getSigningOptions()) == SBCMS.csoIgnoreDERReqInArchiveTimestamps)) {
                    FPKCS7Signer.getUnauthenticatedAttributes().sortLexicographically();
                }

            }

        }

    }

    /**
     * Encodes the current SignerInfo to bytes with a size query followed by a write pass. It
     * serialises FPKCS7Signer as it stands; saveUnsignedAttributes calls beforeSave on each nested
     * signature before calling this.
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
            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);

            byte[][] tempVar3 = new byte[1][];
            system.fpc_initialize_array_dynarr(tempVar3, 0);
            tempVar3[0] = result;
            int[] tempVar4 = new int[1];
            tempVar4[0] = Size;
            ((TElASN1CustomTag) Tag).saveToBuffer(tempVar3, tempVar4);
            result = tempVar3[0];
            Size = tempVar4[0];
            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);

        } finally {
            Object[] tempVar5 = new Object[1];
            tempVar5[0] = Tag;
            SBUtils.freeAndNil(tempVar5);
            Tag = (TElASN1ConstrainedTag) tempVar5[0];
        }
        return result;
    }
	/**
	 * Signing state. Signing a countersignature, adding timestamps and validating all require
	 * ordinal 0; internalSign sets cssSigned and the asynchronous initiators set cssUnsigned.
	 */
	protected  TSBCMSSignatureState FState;
    /**
     * Hook called with the verifier crypto object just before verifyDetached.
     */
    protected TSBCMSBeforeVerifyEvent FOnBeforeVerify;
    /**
     * Progress handler behind doProgress; it may cancel long hash operations.
     */
    protected TSBProgressEvent FOnProgress;
    /**
     * Hash algorithm for the certificate hash in the signing-certificate attribute; the default
     * 28929 selects the ESS v1 identifier in addSigningCertificateAttribute.
     */
    protected int FFingerprintAlgorithm;
    
    /**
     * Adds one certificate identifier for Cert to the signing-certificate property: the original
     * serial number, the issuer as a directory-name general name, and a hash of the certificate's
     * encoding with FFingerprintAlgorithm. The identifier type follows from that algorithm and
     * csoForceSigningCertificateV2Usage.
     */
    protected final void addSigningCertificateAttribute(TElX509Certificate Cert) {
    	TElCMSSignerIdentifier SignerID;
    	int Sz, Index;
    	byte[] Buf;
    	byte[] Hash;
    	TElHashFunction HashFunc;
    	
    	Buf = new byte[0];
    	SignerID = null;
    	Sz = 0;
    	Hash = new byte[0];
    	HashFunc = null;
    	try {
    		Index = FSigningCertificate.addCertID();
    		SignerID = FSigningCertificate.getCertID(Index);
    		SignerID.FSerialNumber = SBX509.getOriginalSerialNumber(Cert);
    		SignerID.FHash.setHashAlgorithm(FFingerprintAlgorithm);
    		
    		// 28929 gives ESS v1; any other hash gives v2 with csoForceSigningCertificateV2Usage
    		// and the other-certificate form without it. The one-argument constructor sets that
    		// option, so with a different fingerprint algorithm it yields v2.
    		if (FFingerprintAlgorithm != 28929) {
    			if ((getSigningOptions() & SBCMS.csoForceSigningCertificateV2Usage) == SBCMS.csoForceSigningCertificateV2Usage) {
    				SignerID.setSignerIdentifierType(TSBCMSSignerIdentifierType.sitESSCertIDV2);
    				FSigningCertificate.setSigningCertificateType(TSBCMSSigningCertificateType.sctESSSigningCertificateV2);
    			}
    			else {
    				SignerID.setSignerIdentifierType(TSBCMSSignerIdentifierType.sitOtherCertID);
    				FSigningCertificate.setSigningCertificateType(TSBCMSSigningCertificateType.sctOtherSigningCertificate);
    			}
    		}
    		else {
    			SignerID.setSignerIdentifierType(TSBCMSSignerIdentifierType.sitESSCertID);
    			FSigningCertificate.setSigningCertificateType(TSBCMSSigningCertificateType.sctESSSigningCertificate);
    		}
    		
    		// The certificate is encoded with a size query and a write pass; the hash covers
    		// exactly Sz bytes.
    		Sz = 0;
    		
    		// query the size, then save into a buffer of that size
    		byte[][] BufRef = {Buf};
    		int[] SzRef = {Sz};
    		Cert.saveToBuffer(BufRef, SzRef);
    		Buf = BufRef[0];
    		Sz = SzRef[0];
    		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    		BufRef = new byte[][] {Buf};
    		SzRef = new int[] {Sz};
    		Cert.saveToBuffer(BufRef, SzRef);
    		Buf = BufRef[0];
    		Sz = SzRef[0];
    		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    		
    		HashFunc = new TElHashFunction(SignerID.FHash.getHashAlgorithm(), (TElCustomCryptoProvider)null);
    		try {
    			HashFunc.update(Buf, 0, Sz);
    			
    			Hash = HashFunc.finish();
    		}
    		finally {
				Object[] HashFuncRef = {HashFunc}; SBUtils.freeAndNil(HashFuncRef); HashFunc = (TElHashFunction) HashFuncRef[0];
    		}
    		
    		// The hash is cloned into the identifier because Hash is released in the outer
    		// finally.
    		SignerID.FHash.FHashValue = SBUtils.cloneArray(Hash);
    		
    		// A single directory-name general name carries the issuer; because identifiers
    		// accumulate, internalSign clears the property before calling this method.
    		SignerID.FIssuer.add();
    		SignerID.FIssuer.getName(0).setNameType(TSBGeneralName.gnDirectoryName);
    		SignerID.FIssuer.getName(0).getDirectoryName().assign(Cert.getIssuerRDN());
    		
    		((TElCMSProperty) FSigningCertificate).setIncluded(true);
    	}
    	finally {
    		byte[][] HashRef = {Hash};
    		SBUtils.releaseArray(HashRef);
    		Hash = HashRef[0];
    		byte[][] BufRef = {Buf};
    		SBUtils.releaseArray(BufRef);
    		Buf = BufRef[0];
    	}
    }
    
    /**
     * Builds the certificate-values attribute value: a SEQUENCE whose elements are the encodings
     * of the certificates in FCertificateValues. With no certificates the result is an empty
     * SEQUENCE.
     */
    protected final byte[] saveCertValuesAttribute(TElCustomCertStorage Storage) {
    	byte[] Buf;
    	int Sz, i;
    	TElASN1ConstrainedTag Tag;
    	TElASN1SimpleTag STag;
    
    	Buf = new byte[0];
    
    	Sz = 0;
    	STag = null;
    	Tag = TElASN1ConstrainedTag.createInstance();
    	try {
    		// SEQUENCE
    		((TElASN1CustomTag) Tag).setTagId((byte) 48);
    
    		for (i = 0; i <= FCertificateValues.getCount() - 1; i++) {
    			Sz = 0;
    			byte[][] BufRef = {Buf};
    			int[] SzRef = {Sz};
    			FCertificateValues.getCertificate(i).saveToBuffer(BufRef, SzRef);
    			Buf = BufRef[0];
    			Sz = SzRef[0];
    			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    
    			BufRef = new byte[][] {Buf};
    			SzRef = new int[] {Sz};
    			FCertificateValues.getCertificate(i).saveToBuffer(BufRef, SzRef);
    			Buf = BufRef[0];
    			Sz = SzRef[0];
    			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    
    			// setWriteHeader(false) makes each element emit only its content, which is already
    			// a complete certificate encoding, so no extra tag is added.
    			STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
    			((TElASN1CustomTag) STag).setWriteHeader(false);
    			STag.setContent(SBUtils.cloneArray(Buf));
    		}
    
    		Sz = 0;
    		byte[][] BufRef = {Buf};
    		int[] SzRef = {Sz};
    		((TElASN1CustomTag) Tag).saveToBuffer(BufRef, SzRef);
    		Buf = BufRef[0];
    		Sz = SzRef[0];
    		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    		BufRef = new byte[][] {Buf};
    		SzRef = new int[] {Sz};
    		((TElASN1CustomTag) Tag).saveToBuffer(BufRef, SzRef);
    		Buf = BufRef[0];
    		Sz = SzRef[0];
    		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    	}
    	finally {
			Object[] TagRef = {Tag}; SBUtils.freeAndNil(TagRef); Tag = (TElASN1ConstrainedTag) TagRef[0];
    	}
    	return Buf;
    }
    
    /**
     * Calls the progress handler, if one is set, and returns true to continue; the handler cancels
     * by setting Cancel, which makes this return false. Without a handler the result is always
     * true.
     */
    protected final boolean doProgress(long Total, long Current) {
    	TSBBoolean Cancel;
    	
    	Cancel = new TSBBoolean();
    	
    	TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    	if (FOnProgress.method.code != null) {
    		FOnProgress.invoke(this, Total, Current, Cancel);
    	}
    	return TSBBoolean.not(Cancel);
    }
    
    protected final void raiseCancelledByUserException() {  
    	throw new EElCMSError("Cancelled by user");
    }
    
    /**
     * True for any of the seven timestamp-token OIDs, content timestamps included; beforeSave uses
     * it to pick candidate attributes for replacement.
     */
    protected final boolean isTimestampAttribute(byte[] OID) {
    	boolean result = false;
    	result = (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP2)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP3)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TIMESTAMP)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_ESCTIMESTAMP)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_CERTCRLTIMESTAMP)));
    	return result;
    }
    
    /**
     * Matches a timestamp object to a stored attribute by type OID and time. An empty OID skips
     * the type check; the times must be equal, and two null times also count as equal.
     */
    protected final boolean timestampsMatch(TElCMSTimestamp TimestampObj, byte[] OID, TElClientTSPInfo TspInfo) {
    	boolean result = false;
    	result = false;
    	if (((OID != null)?OID.length:0) <= 0 || SBUtils.compareContent(OID, SBCMS.getTimestampTypeOID(TimestampObj.getTimestampType()))) {
    		if (java.util.Objects.equals(((TElTSPInfo) TspInfo).getTime(), ((TElTSPInfo)TimestampObj.getInfo()).getTime())) {
    			result = true;
    			return result;
    		}
    
    	}
    	return result;
    }
    
    /**
     * Shared body of sign and signRemote: checks the key, adds certificates to the signed data,
     * builds the signed attributes and signs. When the parent is a signature, it must have state
     * ordinal 0, otherwise error 9251 is raised.
     */
    protected final void internalSign(TElX509Certificate Cert, TElCustomCertStorage Chain, boolean Remote, TSBCMSRemoteSignCallback callback, boolean ExternalHashCalculation, TObject Param) {
    	TSBCMSRemoteSignCallback SignCallback = new TSBCMSRemoteSignCallback();
    	((FpcBaseProcVarType)callback).fpcDeepCopy(SignCallback);
    	IElPKCS7SignedDataCommon Data;
    	int i;
    	TElDCAsyncState Dummy;
    
    	Data = null;
    	Dummy = null;
    	
    	// SBCMS.tickCounter is called whenever SBUtils.getTimeLen() returns a value other than 1.
    	if (1 - (SBUtils.getTimeLen() & 0xFFFFFFFFL) != 0) {
    		SBCMS.tickCounter();
    	}
    	
    	// A local signature needs the certificate's private key; remote signing skips this check.
    	if (!Remote && !Cert.getPrivateKeyExists()) {
    		throw new EElCMSError(9249, "Private key not found");
    	}
    	
    	if (!(FSubject instanceof TElCMSSignature) || (((TElCMSSignature) FSubject).FState.fpcOrdinal() == 0)) {
    		Data = getSignedData();
    		if (Data != null) {
    			// With csoIncludeCertToMessage the signing certificate is added to the message's
    			// certificates if absent; chain certificates are added whenever Chain is given,
    			// regardless of the option.
    			if ((getSigningOptions() & SBCMS.csoIncludeCertToMessage) == SBCMS.csoIncludeCertToMessage) {
    				if (((TElCustomCertStorage) Data.getCertificates()).indexOf(Cert) < 0) {
    					Data.getCertificates().add(Cert, true);
    				}
    			}
    			if (Chain != null) {
    				for (i = 0; i <= Chain.getCount() - 1; i++) {
    					if (((TElCustomCertStorage) Data.getCertificates()).indexOf(Chain.getCertificate(i)) < 0) {
    						Data.getCertificates().add(Chain.getCertificate(i), true);
    					}
    				}
    			}
    		}
    		
    		// The property is cleared before adding, so it ends up holding exactly one identifier,
    		// for Cert.
    		if ((getSigningOptions() & SBCMS.csoIncludeCertToAttributes) == SBCMS.csoIncludeCertToAttributes) {
    			FSigningCertificate.clear();
    			addSigningCertificateAttribute(Cert);
    		}
    		
    		adjustAttributes();
    		
    		Dummy = null;
    		byte[] EmptyData = SBUtils.emptyArray();
    		TElDCAsyncState[] DummyRef = new TElDCAsyncState[1];
    		DummyRef[0] = Dummy;
    		// Synchronous signing: AsyncOperation false, no DC parameters or additional data, and
    		// a dummy state array.
    		signSubject(Cert, Remote, SignCallback, ExternalHashCalculation, Param, false, null, EmptyData, DummyRef);
    		Dummy = DummyRef[0];
    		FState = TSBCMSSignatureState.cssSigned;
    	}
    	else {
    		throw new EElCMSError(9251, "No signed data found");
    	}
    }
    
    /**
     * Checks the cryptographic signature only. It recomputes the digest of the signed data (parent
     * encrypted digest, timestamp TSTInfo or message content), compares it with the message-digest
     * attribute when signed attributes exist, then verifies the signature value over the hash of
     * the encoded signed attributes with the signer certificate's key. Chains, validity periods
     * and revocation are not examined.
     */
    protected final TSBCMSSignatureValidity internalValidate(TSBCMSCertificateNeededEvent event) {
    	SBCMS_fpcNestedvarsClosure853 nestedVars = new SBCMS_fpcNestedvarsClosure853();
    
    	TSBCMSCertificateNeededEvent CertNeededHandler = new TSBCMSCertificateNeededEvent();
    	((FpcBaseProcVarType)event).fpcDeepCopy(CertNeededHandler);
    
    	byte[] ActualDigest, EncDigest, Digest;
    	TSBCMSSignatureValidity result;
    	int i;
    	TElPublicKeyCrypto Crypto;
    	TElPublicKeyCryptoFactory Fac;
    	TElX509Certificate Cert;
    
    	ActualDigest = new byte[0];
    	EncDigest = new byte[0];
    	Digest = new byte[0];
    	Crypto = null;
    
    	Fac = null;
    	Cert = null;
    
    	result = TSBCMSSignatureValidity.csvGeneralFailure;
    	try {
    		// Any state other than ordinal 0 returns csvGeneralFailure without further checks.
    		if (FState.fpcOrdinal() != 0) {
    			return result;
    		}
    
    		if (FSubject instanceof TElCMSSignature) {
    			ActualDigest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), ((TElCMSSignature)FSubject).FPKCS7Signer.getEncryptedDigest());
    		}
    		else {
    			// A timestamp's signer covers the TSTInfo bytes.
    			if (FSubject instanceof TElCMSTimestamp) {
    				ActualDigest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), ((TElCMSTimestamp)FSubject).FTSTInfo);
    			}
    			else {
    				// Content digests use and fill the message cache exactly as signSubject does.
    				if (FSubject instanceof TElSignedCMSMessage) {
    					if (!FUseCachedDigests) {
    						ActualDigest = new byte[0];
    					}
    					else {
    						ActualDigest = ((TElSignedCMSMessage)FSubject).FContentHash.getHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false));
    					}
    					if (((ActualDigest != null)?ActualDigest.length:0) == 0) {
    						ActualDigest = calculateDigest(((TElSignedCMSMessage)FSubject).FContent);
    						if (((ActualDigest != null)?ActualDigest.length:0) > 0) {
    							((TElSignedCMSMessage)FSubject).FContentHash.setHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false), ActualDigest);
    						}
    					}
    				}
    			}
    		}
    
    		// Without signed attributes the signature covers the content digest directly.
    		if (FPKCS7Signer.getAuthenticatedAttributes().getCount() <= 0) {
    			Digest = SBUtils.cloneArray(ActualDigest);
    		}
    		else {
    			// The first message-digest attribute is taken; without one Digest stays empty and
    			// the comparison fails unless ActualDigest is empty too.
    			for (i = 0; i <= FPKCS7Signer.getAuthenticatedAttributes().getCount() - 1; i++) {
    				if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST))) {
    					if (FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getCount() <= 0) {
    						Digest = SBUtils.emptyArray();
    					}
    					else {
    						Digest = SBUtils.cloneArray(FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0));
    					}
    					break;
    				}
    			}
    
    			// The stored value is unwrapped from its OCTET STRING before comparing; a mismatch
    			// returns csvInvalid without looking for the certificate.
    			if (!SBUtils.compareContent($internalValidate$2367$decodeDigest(nestedVars, Digest), ActualDigest)) {
    				result = TSBCMSSignatureValidity.csvInvalid;
    				return result;
    			}
    
    			else {
    				// After a match, the value to verify becomes the hash of the encoded signed
    				// attributes, as in signSubject.
    				Digest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), FPKCS7Signer.getAuthenticatedAttributesPlain());
    			}
    		}
    
    		// Certificates are searched along the parent chain and then requested from the
    		// handler; none found returns csvSignerNotFound.
    		Cert = findSigningCertificate(CertNeededHandler);
    
    		if (Cert == null) {
    			result = TSBCMSSignatureValidity.csvSignerNotFound;
    			return result;
    		}
    
    		Fac = new TElPublicKeyCryptoFactory(null);
    		try {
    			// The verifier is chosen from the signature algorithm OID in the SignerInfo, not
    			// from the certificate; an unsupported OID raises 9248.
    			Crypto = Fac.createInstance(FPKCS7Signer.getDigestEncryptionAlgorithm());
    
    			if (Crypto == null) {
    				throw new EElCMSError(9248, "Unsupported algorithm: %s", SBStrUtils.oidToStr(FPKCS7Signer.getDigestEncryptionAlgorithm()));
    			}
    
    			try {
    				Crypto.setKeyMaterial(Cert.getKeyMaterial());
    				Crypto.setInputIsHash(true);
    				Crypto.setHashAlgorithm(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false));
    
    				// In Authenticode mode the RSA algorithm prefix is used for primary signatures
    				// but not for countersignatures; the ISO 9796 RIPEMD160 OID disables the
    				// prefix in every mode.
    				if ((Crypto instanceof TElRSAPublicKeyCrypto) && (getAuthenticodeMode())) {
    					((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(!(FSubject instanceof TElCMSSignature));
    				}
    
    				if (SBUtils.compareContent(FPKCS7Signer.getDigestEncryptionAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_RSASIGNATURE_RIPEMD160_ISO9796))) {
    					((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(false);
    				}
    
    				if (FOnBeforeVerify.method.code != null) {
    					FOnBeforeVerify.invoke(this, Crypto);
    				}
    				EncDigest = SBUtils.cloneArray(FPKCS7Signer.getEncryptedDigest());
    
    				// verifyDetached ordinals 0 to 3 map to valid, invalid, signer not found and
    				// general failure; any other ordinal keeps csvGeneralFailure.
    				switch (Crypto.verifyDetached(Digest, 0, ((Digest != null)?Digest.length:0), EncDigest, 0, ((EncDigest != null)?EncDigest.length:0)).fpcOrdinal()) {
    					case 0:
    						result = TSBCMSSignatureValidity.csvValid;
    						break;
    
    					case 1:
    						result = TSBCMSSignatureValidity.csvInvalid;
    						break;
    
    					case 2:
    						result = TSBCMSSignatureValidity.csvSignerNotFound;
    						break;
    
    					case 3:
    						result = TSBCMSSignatureValidity.csvGeneralFailure;
    						break;
    
    				} // switch
    			}
    			finally {
					Object[] CryptoRef = {Crypto}; SBUtils.freeAndNil(CryptoRef); Crypto = (TElPublicKeyCrypto) CryptoRef[0];
    			}
    		}
    		finally {
				Object[] FacRef = {Fac}; SBUtils.freeAndNil(FacRef); Fac = (TElPublicKeyCryptoFactory) FacRef[0];
    		}
    	}
    	finally {
    		byte[][] ActualDigestRef = {ActualDigest};
    		byte[][] EncDigestRef = {EncDigest};
    		byte[][] DigestRef = {Digest};
    		SBUtils.releaseArrays(ActualDigestRef, EncDigestRef, DigestRef);
    		ActualDigest = ActualDigestRef[0];
    		EncDigest = EncDigestRef[0];
    		Digest = DigestRef[0];
    	}
    	return result;
    }
	/* Strips an OCTET STRING (tag 0x04) header when its length byte matches the remaining data. */
	public static final byte[] $internalValidate$2367$decodeDigest(SBCMS_fpcNestedvarsClosure853 parentFp, byte[] Value)
	{
		byte[] result = new byte[0];
		int Len;
		Len = 0;
		// Unwrapping needs at least two bytes, a first byte 0x04 and a second byte equal to the
		// remaining length. Example: 04 20 followed by 32 bytes is 34 long, 34 - 2 = 32, so the 32
		// bytes are returned; any other input is returned as an unchanged copy.
		if ((Value != null ? Value.length : 0) < 2 || (Value[0] & 0xFF) != 0x04) {
			result = SBUtils.cloneArray(Value);
		} else {
			Len = Value[1] & 0xFF;
			if ((Value != null ? Value.length : 0) - 2 != Len) {
				result = SBUtils.cloneArray(Value);
			} else {
				result = SBUtils.cloneArray(Value, 2, (Value != null ? Value.length : 0) - 2);
			}
		}
		return result;
	}
	
	
	/**
	 * Full validation behind validate(Validator, Options). It runs the cryptographic check, finds
	 * the signer certificate in AvailCerts, and then by Options bits checks the validity period
	 * against the signing time (0x04), the chain (0x02), the presence of a signature timestamp
	 * (0x10), and nested countersignatures and timestamps (0x01). FLastValidationResult is updated
	 * alongside the result.
	 */
	protected final TSBCMSAdvancedSignatureValidity internalValidate(TElCustomCertStorage AvailCerts, TElCustomCertStorage TrustedCerts, TSBCMSCertificateNeededEvent certNeededEvent, TSBCMSCertificateTrustedEvent certTrustedEvent, TSBCMSCRLNeededEvent crlNeededEvent, TSBCMSOCSPResponseNeededEvent ocspNeededEvent, TSBCMSItemValidatedEvent itemValidatedEvent, short Options, TElX509CertificateValidator Validator)
	{
		SBCMS_fpcNestedvarsClosure854 nestedVars = new SBCMS_fpcNestedvarsClosure854();
		TSBBoolean Valid = new TSBBoolean();
		TSBCMSCertificateNeededEvent CertNeededHandler = new TSBCMSCertificateNeededEvent();
		((FpcBaseProcVarType)certNeededEvent).fpcDeepCopy(CertNeededHandler);
		TSBCMSCertificateTrustedEvent CertTrustHandler = new TSBCMSCertificateTrustedEvent();
		((FpcBaseProcVarType)certTrustedEvent).fpcDeepCopy(CertTrustHandler);
		TSBCMSCRLNeededEvent CRLNeededHandler = new TSBCMSCRLNeededEvent();
		((FpcBaseProcVarType)crlNeededEvent).fpcDeepCopy(CRLNeededHandler);
		TSBCMSOCSPResponseNeededEvent OCSPResponseNeededHandler = new TSBCMSOCSPResponseNeededEvent();
		((FpcBaseProcVarType)ocspNeededEvent).fpcDeepCopy(OCSPResponseNeededHandler);
		TSBCMSItemValidatedEvent ItemValidatedHandler = new TSBCMSItemValidatedEvent();
		((FpcBaseProcVarType)itemValidatedEvent).fpcDeepCopy(ItemValidatedHandler);
		TSBCMSAdvancedSignatureValidity result = TSBCMSAdvancedSignatureValidity.casvValid;
		TSBCMSSignatureValidity V = TSBCMSSignatureValidity.csvValid;
		TElCustomCertStorage OldInternalCertStorage = null;
		TElCustomCertStorage OldInternalTrustedCertStorage = null;
		nestedVars.$hiddenCert = null;
		int J;
		J = 0;
		TSBCMSAdvancedSignatureValidity PartialResult = TSBCMSAdvancedSignatureValidity.casvValid;
		TElCertificateLookup Lookup = null;
		int Index;
		Index = 0;
		int I;
		I = 0;
		((FpcBaseProcVarType)CertTrustHandler).fpcDeepCopy(nestedVars.CertTrustHandler);
		nestedVars.Validator = Validator;
		((FpcBaseProcVarType)CertNeededHandler).fpcDeepCopy(nestedVars.CertNeededHandler);
		nestedVars.Options = Options;
		((FpcBaseProcVarType)OCSPResponseNeededHandler).fpcDeepCopy(nestedVars.OCSPResponseNeededHandler);
		((FpcBaseProcVarType)CRLNeededHandler).fpcDeepCopy(nestedVars.CRLNeededHandler);
		nestedVars.$self = this;
		((FpcBaseProcVarType)ItemValidatedHandler).fpcDeepCopy(nestedVars.ItemValidatedHandler);
		result = TSBCMSAdvancedSignatureValidity.casvValid;
		// The internal storages are switched to AvailCerts and TrustedCerts for this call and
		// restored in the finally block, so nested calls share them and the caller's values come
		// back afterwards.
		OldInternalCertStorage = nestedVars.$self.FInternalCertStorage;
		OldInternalTrustedCertStorage = nestedVars.$self.FInternalTrustedCertStorage;
		nestedVars.$self.FInternalCertStorage = AvailCerts;
		nestedVars.$self.FInternalTrustedCertStorage = TrustedCerts;
		try {
			V = nestedVars.$self.internalValidate(nestedVars.CertNeededHandler);
			switch (V.fpcOrdinal()) {
				case 0 :
					{
						nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvValid;
					}
					break;
				case 1 :
					{
						nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
					}
					break;
				case 2 :
					{
						nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvSignerNotFound;
					}
					break;
				case 3 :
					{
						nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvFailure;
					}
					break;
			}
			// A failed cryptographic check becomes the result, but the certificate checks below
			// still run.
			if (nestedVars.$self.FLastValidationResult.fpcOrdinal() != 0) {
				result = nestedVars.$self.FLastValidationResult;
			}
			Lookup = new TElCertificateLookup(null);
			try {
				Lookup.setOptions((short)2);
				// The signer is looked up as in findCertInStorage: by subject key identifier when
				// the issuer type ordinal is not 0, otherwise by issuer name and serial number.
				if (nestedVars.$self.FPKCS7Signer.getIssuer().getIssuerType().fpcOrdinal() != 0) {
					Lookup.setCriteria(128);
					Lookup.setSubjectKeyIdentifier(nestedVars.$self.FPKCS7Signer.getIssuer().getSubjectKeyIdentifier());
				} else {
					Lookup.setCriteria(1025);
					Lookup.getIssuerRDN().assign(nestedVars.$self.FPKCS7Signer.getIssuer().getIssuer());
					Lookup.setSerialNumber(nestedVars.$self.FPKCS7Signer.getIssuer().getSerialNumber());
				}
				Index = nestedVars.$self.FInternalCertStorage.findFirst(Lookup);
			} finally {
				Object[] lookupHolder = new Object[1];
				lookupHolder[0] = Lookup;
				SBUtils.freeAndNil(lookupHolder);
				Lookup = (TElCertificateLookup)lookupHolder[0];
			}
			// Not finding the signer certificate overwrites any earlier result with
			// casvSignerNotFound.
			if (Index < 0) {
				nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvSignerNotFound;
				result = nestedVars.$self.FLastValidationResult;
			} else {
				nestedVars.Cert = nestedVars.$self.FInternalCertStorage.getCertificate(Index);
				// The validity-period check runs only with a signing time present (nonzero date
				// value), option 0x04 set and no failure so far; a signing time before ValidFrom
				// or after ValidTo gives casvCertificateExpired.
				if (SBUtils.dateTimeToOADate(nestedVars.$self.getSigningTime()) != 0 && (nestedVars.Options & 0x04) == 0x04 && result.fpcOrdinal() == 0 && (nestedVars.$self.getSigningTime().compareTo(nestedVars.Cert.getValidFrom()) < 0 || nestedVars.$self.getSigningTime().compareTo(nestedVars.Cert.getValidTo()) > 0)) {
					nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvCertificateExpired;
					result = nestedVars.$self.FLastValidationResult;
				}
				// Chain validation starts at the signer certificate with the signer-chain flag,
				// revocation ref index -1 and the zero date; in that mode validateChain computes
				// its own check time and index.
				if ((nestedVars.Options & 0x02) == 0x02 && result.fpcOrdinal() == 0) {
					nestedVars.$self.FLastValidationResult = $internalValidate$2367$validateChain(nestedVars, nestedVars.Cert, true, -1, SBUtils.dateTimeFromOADate(0));
					result = nestedVars.$self.FLastValidationResult;
				}
			}
			// Option 0x10 demands at least one signature timestamp and overrides any earlier
			// result when there is none.
			if ((nestedVars.Options & 0x10) == 0x10 && nestedVars.$self.getTimestampCount() == 0) {
				nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvTimestampInfoNotFound;
				result = nestedVars.$self.FLastValidationResult;
			}
			// Option 0x01 validates countersignatures, signature timestamps and validation
			// timestamps, including each timestamp's own signatures, with the same storages,
			// handlers and options; a nested failure changes the result only while it is still
			// valid.
			if ((nestedVars.Options & 0x01) == 0x01) {
				for (I = 0; I <= nestedVars.$self.getCountersignatureCount() - 1; I++) {
					PartialResult = nestedVars.$self.getCountersignature(I).internalValidate(AvailCerts, TrustedCerts, nestedVars.CertNeededHandler, nestedVars.CertTrustHandler, nestedVars.CRLNeededHandler, nestedVars.OCSPResponseNeededHandler, nestedVars.ItemValidatedHandler, nestedVars.Options, nestedVars.Validator);
					if (result.fpcOrdinal() == 0 && PartialResult.fpcOrdinal() != 0) {
						nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvBadCountersignature;
						result = nestedVars.$self.FLastValidationResult;
					}
				}
				for (I = 0; I <= nestedVars.$self.getTimestampCount() - 1; I++) {
					TSBBoolean.assign(nestedVars.$self.getTimestamp(I).validate()).fpcDeepCopy(Valid);
					$internalValidate$2367$doValidateItem(nestedVars, TSBCMSItemType.citTimestamp, nestedVars.$self.getTimestamp(I), Valid);
					if (result.fpcOrdinal() == 0 && TSBBoolean.not(Valid)) {
						nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvBadTimestamp;
						result = nestedVars.$self.FLastValidationResult;
					}
					for (J = 0; J <= nestedVars.$self.getTimestamp(I).getSignatureCount() - 1; J++) {
						PartialResult = nestedVars.$self.getTimestamp(I).getSignature(J).internalValidate(AvailCerts, TrustedCerts, nestedVars.CertNeededHandler, nestedVars.CertTrustHandler, nestedVars.CRLNeededHandler, nestedVars.OCSPResponseNeededHandler, nestedVars.ItemValidatedHandler, nestedVars.Options, nestedVars.Validator);
						if (result.fpcOrdinal() == 0 && PartialResult.fpcOrdinal() != 0) {
							nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvBadTimestamp;
							result = nestedVars.$self.FLastValidationResult;
						}
					}
				}
				for (I = 0; I <= nestedVars.$self.getValidationTimestampCount() - 1; I++) {
					TSBBoolean.assign(nestedVars.$self.getValidationTimestamp(I).validate()).fpcDeepCopy(Valid);
					$internalValidate$2367$doValidateItem(nestedVars, TSBCMSItemType.citTimestamp, nestedVars.$self.getValidationTimestamp(I), Valid);
					if (result.fpcOrdinal() == 0 && TSBBoolean.not(Valid)) {
						nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvBadTimestamp;
						result = nestedVars.$self.FLastValidationResult;
					}
					for (J = 0; J <= nestedVars.$self.getValidationTimestamp(I).getSignatureCount() - 1; J++) {
						PartialResult = nestedVars.$self.getValidationTimestamp(I).getSignature(J).internalValidate(AvailCerts, TrustedCerts, nestedVars.CertNeededHandler, nestedVars.CertTrustHandler, nestedVars.CRLNeededHandler, nestedVars.OCSPResponseNeededHandler, nestedVars.ItemValidatedHandler, nestedVars.Options, nestedVars.Validator);
						if (result.fpcOrdinal() == 0 && PartialResult.fpcOrdinal() != 0) {
							nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvBadTimestamp;
							result = nestedVars.$self.FLastValidationResult;
						}
					}
				}
			}
		} finally {
			nestedVars.$self.FInternalCertStorage = OldInternalCertStorage;
			nestedVars.$self.FInternalTrustedCertStorage = OldInternalTrustedCertStorage;
		}
		return result;
	}
	
	
	/**
	 * Reports the outcome of one checked item to the item-validated handler, which may change
	 * Valid through the shared TSBBoolean; every caller reads Valid only after this call.
	 */
	public static final void $internalValidate$2367$doValidateItem(SBCMS_fpcNestedvarsClosure854 parentFp, TSBCMSItemType ItemType, TObject Item, TSBBoolean Valid)
	{
		if (((TSBCMSItemValidatedEvent)parentFp.ItemValidatedHandler).method.code != null) {
			((TSBCMSItemValidatedEvent)parentFp.ItemValidatedHandler).invoke(parentFp.$self, ItemType, Item, Valid);
		}
	}
	
	
	/**
	 * Finds the CRL a revocation reference points to: first among this signature's revocation
	 * values, then through the CRL-needed handler. A handler result that does not match the ID is
	 * discarded.
	 */
	public static final TElAbstractCRL $internalValidate$2367$findCRLByID(SBCMS_fpcNestedvarsClosure854 parentFp, TElCMSCRLValidatedID ID, TElX509Certificate CheckedCert)
	{
		TElAbstractCRL result = null;
		int I;
		I = 0;
		result = null;
		for (I = 0; I <= parentFp.$self.getRevocationValues().getCRLCount() - 1; I++) {
			if (ID.crlMatches(parentFp.$self.getRevocationValues().getCRL(I))) {
				result = parentFp.$self.getRevocationValues().getCRL(I);
				break;
			}
		}
		if (result == null && ((TSBCMSCRLNeededEvent)parentFp.CRLNeededHandler).method.code != null) {
			result = ((TSBCMSCRLNeededEvent)parentFp.CRLNeededHandler).invoke(parentFp.$self, ID, CheckedCert);
			if (result != null && !ID.crlMatches(result)) {
				result = null;
			}
		}
		return result;
	}
	
	
	/**
	 * Same lookup for OCSP responses: revocation values first, then the handler, whose result must
	 * match the ID.
	 */
	public static final TElOCSPResponse $internalValidate$2367$findOCSPByID(SBCMS_fpcNestedvarsClosure854 parentFp, TElCMSOCSPResponsesID ID, TElX509Certificate CheckedCert)
	{
		TElOCSPResponse result = null;
		int I;
		I = 0;
		result = null;
		for (I = 0; I <= parentFp.$self.getRevocationValues().getOCSPResponseCount() - 1; I++) {
			if (ID.ocspResponseMatches(parentFp.$self.getRevocationValues().getOCSPResponse(I))) {
				result = parentFp.$self.getRevocationValues().getOCSPResponse(I);
				break;
			}
		}
		if (result == null && ((TSBCMSOCSPResponseNeededEvent)parentFp.OCSPResponseNeededHandler).method.code != null) {
			result = ((TSBCMSOCSPResponseNeededEvent)parentFp.OCSPResponseNeededHandler).invoke(parentFp.$self, ID, CheckedCert);
			if (result != null && !ID.ocspResponseMatches(result)) {
				result = null;
			}
		}
		return result;
	}
  
  
   /**
    * Walks from endEntityCert up to a self-signed certificate, checking loops, validity at the
    * check time (0x04), trust (0x40), the issuer's signature and revocation (0x08), and returns
    * the first problem. For the signer chain the check time is the earliest of the timestamps and
    * signing time, and revocation ref 0, 1, 2 is used for successive certificates; for an OCSP
    * responder chain the caller supplies both. With a Validator the whole walk is delegated.
    */
   public static final TSBCMSAdvancedSignatureValidity  $internalValidate$2367$validateChain(SBCMS_fpcNestedvarsClosure854 __frame, TElX509Certificate endEntityCert, boolean cmsSignatureChain, int revRefIndex, Date timeToCheck) {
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
                // The check time starts at date value 182623 and is lowered to each signature
                // timestamp's time that is earlier.
                for(j = 0;
                    j <= ((int)(__frame.$self.getTimestampCount() -1)); j++) {
                    if (((TElTSPInfo) __frame.$self.getTimestamp(j).FInfo).getTime().compareTo(leastSigningTime) < 0) {
                        leastSigningTime = ((TElTSPInfo) __frame.$self.getTimestamp(j).FInfo).getTime();
                    }
                }
                // Unless option 0x20 is set, an earlier signing time lowers it further. Example:
                // signing time T1 and one timestamp at T2 later than T1 give T1; with 0x20 set,
                // T2.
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
                    // A certificate seen twice means the issuer links form a loop; the walk stops
                    // with casvFailure.
                    if (processedCerts.indexOf(currCert) >= 0) {
                        result = TSBCMSAdvancedSignatureValidity.casvFailure;
                        done = true;
                        break;
                    }
                    processedCerts.add(currCert);
                    // Each certificate must be valid at the current check time, which
                    // checkCertAgainstCRL may move forward as CRLs are accepted further down the
                    // chain.
                    if (((__frame.Options & 4) == 4) && ((currTimeToCheck.compareTo(currCert.getValidFrom()) < 0) || (currTimeToCheck.compareTo(currCert.getValidTo()) > 0))) {
                        result = TSBCMSAdvancedSignatureValidity.casvCertificateExpired;
                        done = true;
                        break;
                    }
                    // With option 0x40 a certificate in the trusted storage, or accepted by the
                    // trust handler, ends the walk as valid before its issuer is looked for; done
                    // is set so the self-signed check below is skipped.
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
                        if (TSBBoolean.assign(trusted)) {
                            done = true;
                            break;
                        }
                    }
                    // still have to continue the check process.
                    i = __frame.$self.FInternalCertStorage.getIssuerCertificate(currCert);
                    // The issuer is taken from the available certificates or, failing that,
                    // requested from the certificate-needed handler by subject name (criteria 2),
                    // adding the key identifier (criteria plus 128) when bit 1 of the
                    // included-extension mask is set.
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
                    // No issuer from either source means the chain cannot be completed:
                    // casvIncompleteChain.
                    if (issuerCert == null) {
                        result = TSBCMSAdvancedSignatureValidity.casvIncompleteChain;
                        done = true;
                        break;
                    }
                    else {
                        // check the certificate against its CA
                        TSBBoolean.assign(currCert.validateWithCA(issuerCert)).fpcDeepCopy(valid);
                        // The item handler sees the issuer-signature verdict and may override it
                        // before it is acted on.
                        $internalValidate$2367$doValidateItem(__frame, TSBCMSItemType.citCertificate, currCert, valid);
                        if (TSBBoolean.not(valid)) {
                            result = TSBCMSAdvancedSignatureValidity.casvCertificateCorrupted;
                            done = true;
                            break;
                        }
                        else {
                            // Revocation checking (0x08) uses the revocation ref for this chain
                            // position: its CRL IDs, then a CRL from the handler, then its OCSP
                            // IDs, then an OCSP response from the handler, stopping as soon as a
                            // source reports good or revoked.
                            if ((__frame.Options & 8) == 8) {
                                good = false;
                                TSBBoolean.assign(false).fpcDeepCopy(revoked);
                                // Without a revocation ref at this position nothing is checked,
                                // and the certificate ends as casvRevInfoNotFound.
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
                                    if (!good && TSBBoolean.not(revoked)) {
                                        if (((TSBCMSCRLNeededEvent) __frame.CRLNeededHandler).method.code != null) {
                                            crl = null;
                                            // The handler is asked with a null ID, meaning any CRL
                                            // for the certificate; the returned CRL is not matched
                                            // against a reference.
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
                                // Neither good nor revoked means no usable revocation information:
                                // casvRevInfoNotFound.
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
                            // Moving to the issuer; in the signer chain the revocation ref index
                            // advances with it, while a responder chain keeps the index it was
                            // given.
                            currCert = issuerCert;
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
            // Reached only when the loop ended at a self-signed certificate: its own signature is
            // checked, then trust is decided by option 0x40, without which every root with a valid
            // signature is trusted.
            if (!done && currCert != null && currCert.getSelfSigned()) {
                // self-signed
                TSBBoolean.assign(currCert.validate()).fpcDeepCopy(valid);
                $internalValidate$2367$doValidateItem(__frame, TSBCMSItemType.citCertificate, currCert, valid);
                if (!TSBBoolean.assign(valid)) {
                    result = TSBCMSAdvancedSignatureValidity.casvCertificateCorrupted;
                }
                else {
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
    * Checks one certificate against one CRL. The CRL must verify with issuerCert and, with option
    * 0x04, have been issued within the issuer's validity period. Returns true when the certificate
    * is not listed and the CRL is newer than the check time (or time checks are off); timeToCheck
    * then moves to thisUpdate. A listed certificate returns false and sets revoked when its
    * revocation date is not after the check time.
    */
   public static final boolean  $internalValidate$2367$checkCertAgainstCRL(SBCMS_fpcNestedvarsClosure854 __frame,  TElX509Certificate checkedCert,  TElX509Certificate issuerCert,  TElAbstractCRL crl, final Date[] timeToCheck,  TSBBoolean  revoked) {
        boolean  result;
        TSBBoolean  valid = new TSBBoolean();
        TElRevocationItem  item = null;
        result = false;
        TSBBoolean.assign(false).fpcDeepCopy(revoked);
        // verify the signature
        TSBBoolean.assign(crl.validate(issuerCert) == 0).fpcDeepCopy(valid);
        if (TSBBoolean.assign(valid) && ((__frame.Options & 4) == 4)) {
            // verify the timestamp
            TSBBoolean.assign((crl.getThisUpdate().compareTo(issuerCert.getValidFrom()) > 0) && (crl.getThisUpdate().compareTo(issuerCert.getValidTo()) < 0)).fpcDeepCopy(valid);
        }
        $internalValidate$2367$doValidateItem(__frame, TSBCMSItemType.citCRL, crl, valid);
        if (TSBBoolean.assign(valid)) {
            // find the cert item, if any
            item = crl.getCertItem(checkedCert);
            // Example: check time T, CRL thisUpdate T+1 and no entry give true and check time T+1;
            // thisUpdate T-1 with no entry gives false and not revoked, so the caller tries its
            // next source.
            if (((crl.getThisUpdate().compareTo(timeToCheck[0]) > 0) || ((__frame.Options & 4) == 0)) && item == null) {
                result = true;
                timeToCheck[0] = crl.getThisUpdate();
            }
            else {
                if (item != null) {
                    // A listed certificate revoked after the check time counts as neither revoked
                    // nor good, and the check time still moves to thisUpdate.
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
    * Checks one certificate against one OCSP response. The response's certificate-needed handler
    * is replaced by the validation handler for the call and restored in the finally block. A valid
    * response with a usable single response for the certificate also needs a responder certificate
    * that is either the issuer itself or has a chain that validates at the response's production
    * time.
    */
   public static final boolean  $internalValidate$2367$checkCertAgainstOCSPResponse(SBCMS_fpcNestedvarsClosure854 __frame,  TElX509Certificate checkedCert,  TElX509Certificate issuerCert,  TElOCSPResponse ocsp, int revRefIndex, final Date[] timeToCheck,  TSBBoolean  revoked) {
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
            ocsp.setOnCertificateNeeded(__frame.CertNeededHandler);
            // verify the signature
            TSBBoolean.assign(ocsp.validate().fpcOrdinal() == 0).fpcDeepCopy(valid);
            // With option 0x04 the response must have been produced within the issuer's validity
            // period.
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
                    // Status 0 passes when the check time lies after thisUpdate and before a
                    // nonzero nextUpdate, when it is not after thisUpdate, or when option 0x04 is
                    // off; the two status-1 alternatives together admit every status-1 response.
                    // Any other status returns false.
                    if (resp.getCertStatus() == 0 && ((timeToCheck[0].compareTo(resp.getThisUpdate()) > 0) && (resp.getNextUpdate().compareTo(SBUtils.dateTimeFromOADate(0)) != 0) && (timeToCheck[0].compareTo(resp.getNextUpdate()) < 0) || (timeToCheck[0].compareTo(resp.getThisUpdate()) <= 0) || ((__frame.Options & 4) == 0)) || (resp.getCertStatus() == 1 && resp.getRevocationTime().compareTo(timeToCheck[0]) > 0) || (resp.getCertStatus() == 1 && resp.getRevocationTime().compareTo(timeToCheck[0]) <= 0)) {
                        // find the responder's cert
                        lookup = new TElCertificateLookup(null);
                        try {
                            lookup.setCriteria(0);
                            lookup.setOptions((short) 2);
                            // The responder is looked up by its SHA-1 key hash (criteria bit
                            // 0x800), by its name (bit 2), or by both when both are present.
                            byte[] sha1KeyHash = ocsp.getResponderID().getSHA1KeyHash();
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
                            // The available certificates are searched first, then the certificates
                            // embedded in the response.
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
                        if (ocspSigningCert != null) {
                            // A responder certificate equal to the issuer (same size and SHA-1
                            // hash) is accepted directly; otherwise its own chain is validated
                            // with revRefIndex and the production time, and only a fully valid
                            // chain counts.
                            digest1 = SBUtils.digestToByteArray160(ocspSigningCert.getHashSHA1());
                            digest2 = SBUtils.digestToByteArray160(issuerCert.getHashSHA1());
                            // compare to the issuer, or just validate?
                            if (issuerCert.getCertificateSize() != ocspSigningCert.getCertificateSize() || !SBUtils.compareContent(digest1, digest2)) {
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
                            // A response reporting revocation at or before the check time sets
                            // revoked; result stays true, so the caller treats the answer as
                            // conclusive and stops searching.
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
    /**
     * User handler for missing certificates; validate() uses it directly and the advanced
     * validation reaches it through handleChildrenCertificateNeeded.
     */
    protected TSBCMSCertificateNeededEvent FOnCertificateNeeded;

    /**
     * User trust handler, reached through handleChildrenIsCertificateTrusted during advanced
     * validation.
     */
    protected TSBCMSCertificateTrustedEvent FOnIsCertificateTrusted;

    /**
     * User CRL handler, reached through handleChildrenCRLNeeded.
     */
    protected TSBCMSCRLNeededEvent FOnCRLNeeded;

    /**
     * User OCSP handler, reached through handleChildrenOCSPResponseNeeded.
     */
    protected TSBCMSOCSPResponseNeededEvent FOnOCSPResponseNeeded;

    /**
     * User item-validated handler, reached through handleChildrenItemValidated.
     */
    protected TSBCMSItemValidatedEvent FOnItemValidated;

    /**
     * Certificates available during validation; set only inside validate and internalValidate and
     * null otherwise, and also searched by findSigningCertificate.
     */
    protected TElCustomCertStorage FInternalCertStorage;

    /**
     * Trusted certificates during validation; certificates accepted by the trust handler are added
     * so later checks find them here.
     */
    protected TElCustomCertStorage FInternalTrustedCertStorage;

    /**
     * Delegates chain checking to a TElX509CertificateValidator at the current time and maps its
     * verdict: ordinal 0 valid, 1 untrusted CA, 2 and 4 chosen by the first set reason bit in the
     * order 1, 2, 8, 0x10, 0x20, 0x40, 0x80, 0x400, 0x800, other ordinals casvFailure. Example:
     * reason 0x0A has bits 2 and 8, so casvCertificateRevoked. Raw validity and reason are kept
     * for the getters.
     */
    public static final TSBCMSAdvancedSignatureValidity $internalValidate$2367$validateChainWithValidator(SBCMS_fpcNestedvarsClosure854 parent, TElX509Certificate EndEntityCert) {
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
            // The certificate is validated at new Date(), not at the signing or timestamp time
            // validateChain uses.
            parent.Validator.validate(EndEntityCert, null, true, new Date(), Params);
            CertValidity = Params.Validity;
            CertValidityReason = Params.Reason;
        } finally
        {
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
            default:
                result = TSBCMSAdvancedSignatureValidity.casvFailure;
                break;
        }

        parent.$self.FValLastValidity = CertValidity;
        parent.$self.FValLastReason = CertValidityReason;
        return result;
    }

    /**
     * Trust handler installed by validate(Validator, Options): asks the user handler, then
     * remembers a trusted certificate in the internal trusted storage so later questions are
     * answered from there.
     */
    protected final void handleChildrenIsCertificateTrusted(TObject Sender, TElX509Certificate Cert, TSBBoolean Trusted) {
        if (FOnIsCertificateTrusted.method.code != null)
            FOnIsCertificateTrusted.invoke(this, Cert, Trusted);
        if (TSBBoolean.and(Trusted, FInternalTrustedCertStorage.indexOf(Cert) < 0))
            FInternalTrustedCertStorage.add(Cert, true);
    }

    /**
     * Forwards item notifications to the user handler with this signature as sender.
     */
    protected final void handleChildrenItemValidated(TObject Sender, TSBCMSItemType ItemType, TObject Item, TSBBoolean Valid) {
        if (FOnItemValidated.method.code != null)
            FOnItemValidated.invoke(this, ItemType, Item, Valid);
    }

    /**
     * Certificate-needed handler installed by validate(Validator, Options): searches the internal
     * storage first, then asks the user handler and keeps any new certificate in the internal
     * storage.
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
     * Forwards to the user CRL handler; null when none is set.
     */
    protected final TElAbstractCRL handleChildrenCRLNeeded(TObject Sender, TElCMSCRLValidatedID ID, TElX509Certificate Cert) {
        TElAbstractCRL result = null;
        result = null;
        if (FOnCRLNeeded.method.code != null)
            result = FOnCRLNeeded.invoke(this, ID, Cert);
        return result;
    }

    /**
     * Forwards to the user OCSP handler; null when none is set.
     */
    protected final TElOCSPResponse handleChildrenOCSPResponseNeeded(TObject Sender, TElCMSOCSPResponsesID ID, TElX509Certificate Cert) {
        TElOCSPResponse result = null;
        result = null;
        if (FOnOCSPResponseNeeded.method.code != null)
            result = FOnOCSPResponseNeeded.invoke(this, ID, Cert);
        return result;
    }

    /**
     * Handler that never supplies a certificate; findSigningCertificate() uses it so only stored
     * certificates are searched.
     */
    protected final TElX509Certificate handleCertNeededEmpty(TObject Sender, TElCertificateLookup Lookup) {
        TElX509Certificate result = null;
        result = null;
        return result;
    }

    // Computes the imprint of a validation timestamp over the signed data and the
    // attributes selected by the timestamp type.
    protected final byte[] calculateValidationTimestampImprint(TSBCMSTimestampType TimestampType, int HashAlgorithm, int Index, boolean CalcBuggyValue, byte[][] BuggyValue, byte[][] AnotherBuggyValue, Date IgnoreTimestampsAfter, byte[][] ATSHashIndex) {
        // Computes the hash a validation timestamp of the given type covers. It can also fill
        // BuggyValue and AnotherBuggyValue with alternative hashes, and for type 5 it fills or
        // checks ATSHashIndex. Index limits which archive timestamps take part (-1 for all);
        // IgnoreTimestampsAfter filters signature timestamps for type 1, the zero date meaning no
        // filter. Type ordinals: 1 ESC, 2 certificates and CRLs, 3 to 5 archive v1 to v3.
        SBCMS_fpcNestedvarsClosure861 state = new SBCMS_fpcNestedvarsClosure861();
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
        // AnotherBuggyValue defaults to empty and is filled only when CalcBuggyValue is set and
        // the branch created anotherBuggyFunc.
        AnotherBuggyValue[0] = SBUtils.emptyArray();
        anotherBuggyFunc = null;
        // Func yields the main imprint; BuggyFunc runs alongside and is finished only when
        // CalcBuggyValue is set.
        state.Func = new TElHashFunction(state.HashAlgorithm, (TElCustomCryptoProvider)null);
        state.BuggyFunc = new TElHashFunction(state.HashAlgorithm, (TElCustomCryptoProvider)null);
        try {
            if (TimestampType.fpcOrdinal() != 1) {
                if (TimestampType.fpcOrdinal() != 2) {
                    // Archive v1 (ordinal 3) hashes in order: content, encoded signed attributes,
                    // encrypted digest, signature timestamps, certificate refs, revocation refs,
                    // certificate values, revocation values, then ESC, certificate/CRL and earlier
                    // archive v1 timestamps.
                    if (TimestampType.fpcOrdinal() == 3) {
                        obj = state.$self.FSubject;
                        // Walks up through parent signatures to the message; a signature without a
                        // parent ends the walk and raises 9251.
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
                        // csoUsePlainContentForTimestampHashes makes addToDigest hash only the
                        // content; otherwise non-empty raw content is hashed instead.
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
                        // Each signature timestamp is hashed as an attribute (OID plus SET of the
                        // value) from its current serialisation.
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
                        // Revocation refs are switched to the csoDigitPADSSCompatibility write
                        // settings before hashing, matching what saveUnsignedAttributes writes.
                        if (csoDigitPADSSCompatibility == (csoDigitPADSSCompatibility & signature1.FSigningOptions)) {
                            state.$self.FRevocationRefs.setAddASN1ExplicitTagsForEmptyRecords(true);
                            state.$self.FRevocationRefs.setWriteMode(TSBCMSRevocationRefsWriteMode.rrwmWriteOCSPIfPresent);
                        }
                        $calculateValidationTimestampImprint$2409$hashAttribute(state, state.$self.getRevocationRefs(), SBUtils.emptyArray(), SBUtils.emptyArray(), "", null, true);
                        // Certificate values are hashed from a fresh encoding of the current
                        // storage, not from the parsed attribute bytes.
                        buf = state.$self.saveCertValuesAttribute(state.$self.getCertificateValues());
                        $calculateValidationTimestampImprint$2409$hashAttribute(state, null, TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_VALUES), buf, "", null, true);
                        byte[][] ref4 = new byte[1][];
                        system.fpc_initialize_array_dynarr(ref4, 0);
                        byte[][] ref5 = ref4;
                        ref5[0] = buf;
                        SBUtils.releaseArray(ref5);
                        buf = ref5[0];
                        $calculateValidationTimestampImprint$2409$hashAttribute(state, state.$self.getRevocationValues(), SBUtils.emptyArray(), SBUtils.emptyArray(), "", null, true);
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
                                // When Index is not -1, archive v1 timestamps at position Index
                                // and later are left out, so verifying timestamp Index uses only
                                // the ones before it.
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
                        // Archive v2 (ordinal 4) hashes the enveloped-content prefix, content and
                        // postfix, the encoded certificates and CRLs, the signer's archival
                        // encoding, then the unsigned attributes.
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
                                // csoSkipEnvContentInfoOnSigArchival omits the prefix and postfix
                                // around the content.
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
                                // ContentOnly is false here, so non-empty raw content is hashed
                                // rather than the bare content.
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
                                state.TmpAttrs = new TElPKCS7Attributes();
                                try {
                                    state.$self.FPKCS7Signer.getUnauthenticatedAttributes().copy(state.TmpAttrs);
                                    // When verifying timestamp Index, v2/v3 archive attributes
                                    // belonging to it or to later timestamps are removed from the
                                    // copy. The n-th v2/v3 attribute pairs with the n-th
                                    // validation timestamp of type 4 or 5, and is removed when
                                    // that timestamp's time is not earlier than timestamp Index's
                                    // time.
                                    if (Index >= 0) {
                                        atIdx = 0;
                                        i1 = 0;
                                        while (state.TmpAttrs.getCount() > i1) {
                                            // Example: attributes ATS2-a, ATS2-b and type 4
                                            // timestamps at times 10 and 20, verifying Index 1
                                            // (time 20): atIdx 0 pairs with 10, kept; atIdx 1
                                            // pairs with 20, removed. i1 advances only when
                                            // nothing was removed, since a removal shifts the next
                                            // attribute into slot i1.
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
                                                if (!doRemove) {
                                                    i1++;
                                                } else {
                                                    state.TmpAttrs.remove(i1);
                                                }
                                                atIdx++;
                                            } else {
                                                i1++;
                                            }
                                        }
                                    }
                                    // BuggyFunc receives the encoded attribute list with its first
                                    // byte replaced by 0xA1.
                                    if (state.CalcBuggyValue) {
                                        size = 0;
                                        TElPKCS7Attributes attributes = state.TmpAttrs;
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
                                        buf[0] = -95;
                                        state.BuggyFunc.update(buf);
                                        byte[][] ref = new byte[1][];
                                        system.fpc_initialize_array_dynarr(ref, 0);
                                        byte[][] ref1 = ref;
                                        ref1[0] = buf;
                                        SBUtils.releaseArray(ref1);
                                        buf = ref1[0];
                                    }
                                    // anotherBuggyFunc continues from Func's state so far and
                                    // hashes the raw attribute sequences in their stored order,
                                    // before sorting.
                                    if (state.CalcBuggyValue) {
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
                                    // The main imprint hashes the raw attribute sequences after a
                                    // lexicographic sort.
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
                        // Archive v3 (ordinal 5) hashes the content type as an OID attribute
                        // value, a separate hash of the content, the signer's archival encoding
                        // and finally the ATS hash index.
                        data = state.$self.getSignedData();
                        if (data == null) {
                            throw new EElCMSError(9251, "No signed data found");
                        } else {
                            obj = state.$self.FSubject;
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
                                buf = SBASN1Tree.formatAttributeValue(6, data.getContentType());
                                state.Func.update(buf);
                                // The content goes through its own hash function (content only)
                                // and that digest, not the content, is fed into Func.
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
                                // A supplied ATS hash index is used as given; with
                                // csoCheckATSHashIndexElements it is first checked against the
                                // message's certificates, revocation data and unsigned attributes,
                                // and on mismatch 32 random bytes are mixed in so the imprint will
                                // not equal the timestamped value.
                                if ((ATSHashIndex[0] != null ? ATSHashIndex[0].length : 0) != 0) {
                                    int signingOptions = state.$self.getSigningOptions();
                                    if ((SBCMS.csoCheckATSHashIndexElements & signingOptions) == SBCMS.csoCheckATSHashIndexElements) {
                                        if (!$calculateValidationTimestampImprint$2409$checkATSHashIndex(state, (TElSignedCMSMessage)obj, state.$self.FPKCS7Signer, ATSHashIndex[0])) {
                                            buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[32], false, true);
                                            SBRandom.sbRndGenerate(buf, 0, buf != null ? buf.length : 0);
                                            state.Func.update(buf, 0, buf != null ? buf.length : 0);
                                        }
                                    }
                                } else {
                                    // Without a supplied index (adding a new timestamp) one is
                                    // built and returned through ATSHashIndex, so
                                    // addValidationTimestamp can attach the same index to the
                                    // reply.
                                    ATSHashIndex[0] = $calculateValidationTimestampImprint$2409$prepareATSHashIndex(state, (TElSignedCMSMessage)obj, state.$self.FPKCS7Signer);
                                }
                                state.Func.update(ATSHashIndex[0]);
                            }
                        }
                    }
                } else {
                    // Certificates and CRLs (ordinal 2): anotherBuggyFunc receives certificate
                    // refs and revocation refs from the properties in fixed order; Func receives
                    // the same refs taken from the sorted unsigned attribute list.
                    TElCMSSignature signature = state.$self;
                    int csoDigitPADSSCompatibility = SBCMS.csoDigitPADSSCompatibility;
                    if (csoDigitPADSSCompatibility == (csoDigitPADSSCompatibility & signature.FSigningOptions)) {
                        state.$self.FRevocationRefs.setAddASN1ExplicitTagsForEmptyRecords(true);
                        state.$self.FRevocationRefs.setWriteMode(TSBCMSRevocationRefsWriteMode.rrwmWriteOCSPIfPresent);
                    }
                    anotherBuggyFunc = (TElHashFunction)state.Func.clone();
                    $calculateValidationTimestampImprint$2409$hashAttribute(state, state.$self.getCertificateRefs(), SBUtils.emptyArray(), SBUtils.emptyArray(), "", anotherBuggyFunc, true);
                    $calculateValidationTimestampImprint$2409$hashAttribute(state, state.$self.getRevocationRefs(), SBUtils.emptyArray(), SBUtils.emptyArray(), "", anotherBuggyFunc, true);
                    state.TmpAttrs = new TElPKCS7Attributes();
                    try {
                        // The list to hash is regenerated from the properties or, in preserve
                        // mode, copied from the signer.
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
                    // The two alternative hash functions are swapped, so BuggyValue gets the
                    // fixed-order hash and AnotherBuggyValue BuggyFunc's value-only hash.
                    tmp = anotherBuggyFunc;
                    anotherBuggyFunc = state.BuggyFunc;
                    state.BuggyFunc = tmp;
                }
            } else {
                // ESC (ordinal 1): the encrypted digest first, then signature timestamps,
                // certificate refs and revocation refs.
                buf = state.$self.FPKCS7Signer.getEncryptedDigest();
                state.Func.update(buf);
                if (state.CalcBuggyValue) {
                    state.BuggyFunc.update(buf);
                }
                // anotherBuggyFunc forks after the encrypted digest and receives timestamps and
                // refs in fixed order; Func later receives them in sorted attribute order.
                anotherBuggyFunc = (TElHashFunction)state.Func.clone();
                if (state.$self.getTimestampCount() > 0) {
                    int last = state.$self.getTimestampCount() - 1;
                    i1 = 0;
                    if (last >= i1) {
                        i1--;
                        do {
                            i1++;
                            // A timestamp is included when IgnoreTimestampsAfter is the zero date
                            // or its time is not after that date.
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
                            // Within the sorted list only timestamp tokens, certificate refs and
                            // revocation refs feed Func; timestamp tokens are again filtered by
                            // IgnoreTimestampsAfter using the time parsed from their first value.
                            if (SBUtils.compareContent(state.TmpAttrs.getAttribute(i1), TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN))) {
                                info = new TElClientTSPInfo();
                                try {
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
                // Same swap as in the ordinal 2 branch: BuggyValue receives the fixed-order hash.
                tmp = anotherBuggyFunc;
                anotherBuggyFunc = state.BuggyFunc;
                state.BuggyFunc = tmp;
            }
            // Only Func always contributes to the return value; the other two results are produced
            // only when CalcBuggyValue is set.
            result = state.Func.finish();
            if (state.CalcBuggyValue) {
                BuggyValue[0] = state.BuggyFunc.finish();
                if (anotherBuggyFunc != null) {
                    AnotherBuggyValue[0] = anotherBuggyFunc.finish();
                }
            }
            int marker = 0;
        } finally {
            // Every hash function is freed here, whichever variable holds it after the swaps.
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
	/**
	 * Hashes one attribute as the encoding of its OID tag followed by a SET tag around its value,
	 * that is the attribute without its outer SEQUENCE. OID and value come from Attribute when
	 * given, else from OID and Value; a null HashFunc selects frame.Func. With CalcBuggyValue and
	 * IncludeInBuggyHashCalculation, BuggyFunc also receives the bare value bytes.
	 */
	public static final void $calculateValidationTimestampImprint$2409$hashAttribute(SBCMS_fpcNestedvarsClosure861 frame, TElCMSProperty Attribute, byte[] OID, byte[] Value, String DumpFName, TElHashFunction HashFunc, boolean IncludeInBuggyHashCalculation)
	{
		final class CallBlock
		{
			public byte[] Buffer;
			public CallBlock(byte[] Buffer)
			{
				this.Buffer = Buffer;
			}
		}

		// locals.Buffer is reused for both encodings and released in the finally block.
		CallBlock locals = new CallBlock(new byte[0]);

		TElASN1SimpleTag Tag = null;
		int size = 0;
		Tag = TElASN1SimpleTag.createInstance();
		try
		{
			// first the attribute OID tag is hashed, then the value set
			if (Attribute == null)
				Tag.setContent(OID);
			else
				Tag.setContent(Attribute.getObjectID());
			((TElASN1CustomTag)Tag).setTagId((byte)6);
			// Size query then write pass for the OID tag; only the first size bytes are hashed.
			size = 0;
			byte[][] tempRef_locals_Buffer1 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer1,0);
			tempRef_locals_Buffer1[0] = locals.Buffer;
			int[] tempRef_size1 = new int[1];
			tempRef_size1[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer1, tempRef_size1);
			locals.Buffer = tempRef_locals_Buffer1[0];
			size = tempRef_size1[0];
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			byte[][] tempRef_locals_Buffer2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer2,0);
			tempRef_locals_Buffer2[0] = locals.Buffer;
			int[] tempRef_size2 = new int[1];
			tempRef_size2[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer2, tempRef_size2);
			locals.Buffer = tempRef_locals_Buffer2[0];
			size = tempRef_size2[0];
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			if (HashFunc == null)
				frame.Func.update(locals.Buffer, 0, size);
			else
				HashFunc.update(locals.Buffer, 0, size);
			// The same tag object is reused: its content becomes the value and its tag 49 (SET),
			// so the second encoding wraps the value in a SET header.
			if (Attribute == null)
				Tag.setContent( SBUtils.cloneArray(Value) );
			else
				Tag.setContent(Attribute.getValue());
			((TElASN1CustomTag)Tag).setTagId((byte)49);
			size = 0;
			byte[][] tempRef_locals_Buffer3 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer3,0);
			tempRef_locals_Buffer3[0] = locals.Buffer;
			int[] tempRef_size3 = new int[1];
			tempRef_size3[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer3, tempRef_size3);
			locals.Buffer = tempRef_locals_Buffer3[0];
			size = tempRef_size3[0];
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			byte[][] tempRef_locals_Buffer4 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer4,0);
			tempRef_locals_Buffer4[0] = locals.Buffer;
			int[] tempRef_size4 = new int[1];
			tempRef_size4[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer4, tempRef_size4);
			locals.Buffer = tempRef_locals_Buffer4[0];
			size = tempRef_size4[0];
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			
			if (HashFunc == null)
				frame.Func.update(locals.Buffer, 0, size);
			else
				HashFunc.update(locals.Buffer, 0, size);
			// BuggyFunc receives the tag's content, which is the value without the SET header.
			if (frame.CalcBuggyValue && IncludeInBuggyHashCalculation)				
			{
				frame.BuggyFunc.update(Tag.getContent(), 0, Tag.getContent() != null ? Tag.getContent().length : 0);
			}
		}
		finally
		{
			Object[] tempVar = new Object[1];
			tempVar[0] = Tag;
			SBUtils.freeAndNil(tempVar);
			Tag = (TElASN1SimpleTag)tempVar[0];
			byte[][] tempRef_locals_Buffer = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer,0);
			tempRef_locals_Buffer[0] = locals.Buffer;
			SBUtils.releaseArray(tempRef_locals_Buffer);
			locals.Buffer = tempRef_locals_Buffer[0];
		}
	}

	/**
	 * Hashes a complete attribute, SEQUENCE of OID and SET value, into frame.Func; unlike
	 * hashAttribute it includes the outer SEQUENCE header.
	 */
	public static final void $calculateValidationTimestampImprint$2409$hashAttribute2(SBCMS_fpcNestedvarsClosure861 frame, byte[] OID, byte[] Value)
	{
		final class CallBlock
		{
			public byte[] Buffer;
			
			public CallBlock(byte[] Buffer)
			{
				this.Buffer = Buffer;
			}
		}		
		CallBlock locals = new CallBlock(new byte[0]);
		
		TElASN1ConstrainedTag Tag = null;
		TElASN1SimpleTag STag = null;
		int size = 0;
		Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			((TElASN1CustomTag)Tag).setTagId((byte)48);
			STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
			((TElASN1CustomTag)STag).setTagId((byte)6);
			STag.setContent(OID);
			STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
			((TElASN1CustomTag)STag).setTagId((byte)49);
			STag.setContent(Value);
			size = 0;
			byte[][] tempRef_locals_Buffer1 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer1,0);
			tempRef_locals_Buffer1[0] = locals.Buffer;
			int[] tempRef_size1 = new int[1];
			tempRef_size1[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer1, tempRef_size1);
			locals.Buffer = tempRef_locals_Buffer1[0];
			size = tempRef_size1[0];
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			byte[][] tempRef_locals_Buffer2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer2,0);
			tempRef_locals_Buffer2[0] = locals.Buffer;
			int[] tempRef_size2 = new int[1];
			tempRef_size2[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer2, tempRef_size2);
			locals.Buffer = tempRef_locals_Buffer2[0];
			size = tempRef_size2[0];
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			frame.Func.update(locals.Buffer, 0, size);
		}
		finally
		{
			Object[] tempVar = new Object[1];
			tempVar[0] = Tag;
			SBUtils.freeAndNil(tempVar);
			Tag = (TElASN1ConstrainedTag)tempVar[0];
			byte[][] tempRef_locals_Buffer = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer,0);
			tempRef_locals_Buffer[0] = locals.Buffer;
			SBUtils.releaseArray(tempRef_locals_Buffer);
			locals.Buffer = tempRef_locals_Buffer[0];
		}
	}

	/**
	 * One-shot hash of Count bytes from StartIndex with algorithm Alg; the hash object is freed
	 * even if hashing fails.
	 */
	public static final byte[] $calculateValidationTimestampImprint$2409$hashBuffer(SBCMS_fpcNestedvarsClosure861 frame, byte[] Buffer, int StartIndex, int Count, int Alg)
	{
		TElHashFunction hash = null;
		
		byte[] result = new byte[0];
		hash = new TElHashFunction(Alg, (TElCustomCryptoProvider)null);
		try
		{
			hash.update(Buffer, StartIndex, Count);
			result = hash.finish();
		}
		finally
		{
			((TObject)hash).Free();
			hash = null;
		}
		return result;
	}

	/**
	 * Builds an ATS hash index: a SEQUENCE of the hash algorithm identifier, a SEQUENCE of
	 * certificate hashes, a SEQUENCE of CRL and OCSP hashes, and a SEQUENCE of unsigned attribute
	 * hashes, each hash an OCTET STRING computed with frame.HashAlgorithm. Returns the encoded
	 * SEQUENCE.
	 */
	public static final byte[] $calculateValidationTimestampImprint$2409$prepareATSHashIndex(SBCMS_fpcNestedvarsClosure861 frame, TElSignedCMSMessage Msg, TElPKCS7Signer Signer)
	{
		final class CallBlock
		{
			public TSBInteger CSize;
			public byte[] result = new byte[0];
			public byte[] CBuf;
			public byte[] Hash;
			public TElASN1ConstrainedTag Tag;
			public TElASN1ConstrainedTag CTag;
			public TElASN1ConstrainedTag CertSeq;
			public TElASN1ConstrainedTag RevSeq;
			public TElASN1ConstrainedTag AttrSeq;
			public TElASN1SimpleTag STag;
			public TElASN1SimpleTag SCntTag;
			public int I;
			
			public CallBlock(TSBInteger CSize, byte[] result, byte[] CBuf, byte[] Hash, TElASN1ConstrainedTag Tag, TElASN1ConstrainedTag CTag, TElASN1ConstrainedTag CertSeq, TElASN1ConstrainedTag RevSeq, TElASN1ConstrainedTag AttrSeq, TElASN1SimpleTag STag, TElASN1SimpleTag SCntTag, int I)
			{
				this.CSize = CSize;
				this.result = result;
				this.CBuf = CBuf;
				this.Hash = Hash;
				this.Tag = Tag;
				this.CTag = CTag;
				this.CertSeq = CertSeq;
				this.RevSeq = RevSeq;
				this.AttrSeq = AttrSeq;
				this.STag = STag;
				this.SCntTag = SCntTag;
				this.I = I;
			}
		}
		
		CallBlock locals = new CallBlock(new TSBInteger(),new byte[0],new byte[0],new byte[0],null,null,null,null,null,null,null,0);

		locals.Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			((TElASN1CustomTag)locals.Tag).setTagId((byte)48);
			locals.CTag = (TElASN1ConstrainedTag)locals.Tag.getField(locals.Tag.addField(true));
			// The algorithm identifier names frame.HashAlgorithm, which checkATSHashIndex reads
			// back to recompute the hashes.
			SBPKCS7Utils.saveAlgorithmIdentifier(locals.CTag, SBConstants.getOIDByAlgorithm(frame.HashAlgorithm), SBUtils.emptyArray(), (byte)0, true);
			locals.CertSeq = (TElASN1ConstrainedTag)locals.Tag.getField(locals.Tag.addField(true));
			((TElASN1CustomTag)locals.CertSeq).setTagId((byte)48);
			for (locals.I = 0; locals.I <= (Msg.getCertificates().getCount() - 1); locals.I++)			
			{
				TSBInteger.assign(0).fpcDeepCopy(locals.CSize);
				// Each certificate is hashed over its full encoding, obtained with a size query
				// and a write pass.
				Msg.getCertificates().getCertificate(locals.I).saveToBuffer(locals.CBuf, locals.CSize);
				locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
				Msg.getCertificates().getCertificate(locals.I).saveToBuffer(locals.CBuf, locals.CSize);
				locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
				locals.Hash = $calculateValidationTimestampImprint$2409$hashBuffer(frame, locals.CBuf, 0, TSBInteger.assign(locals.CSize), frame.HashAlgorithm);
				byte[][] tempRef_locals_CBuf = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_locals_CBuf,0);
				tempRef_locals_CBuf[0] = locals.CBuf;
				SBUtils.releaseArray(tempRef_locals_CBuf);
				locals.CBuf = tempRef_locals_CBuf[0];
				locals.STag = (TElASN1SimpleTag)locals.CertSeq.getField(locals.CertSeq.addField(false));
				((TElASN1CustomTag)locals.STag).setTagId((byte)4);
				locals.STag.setContent(locals.Hash);
				byte[][] tempRef_locals_Hash = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_locals_Hash,0);
				tempRef_locals_Hash[0] = locals.Hash;
				SBUtils.releaseArray(tempRef_locals_Hash);
				locals.Hash = tempRef_locals_Hash[0];
			}
			
			locals.RevSeq = (TElASN1ConstrainedTag)locals.Tag.getField(locals.Tag.addField(true));
			((TElASN1CustomTag)locals.RevSeq).setTagId((byte)48);
			for (locals.I = 0; locals.I <= (((TElCustomCRLStorage)Msg.getCRLs()).getCount() - 1); locals.I++)		
			{
				TSBInteger.assign(0).fpcDeepCopy(locals.CSize);
				((TElCustomCRLStorage)Msg.getCRLs()).getCRL(locals.I).saveToBuffer(locals.CBuf, locals.CSize);
				locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
				((TElCustomCRLStorage)Msg.getCRLs()).getCRL(locals.I).saveToBuffer(locals.CBuf, locals.CSize);
				locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
				locals.Hash = $calculateValidationTimestampImprint$2409$hashBuffer(frame, locals.CBuf, 0, TSBInteger.assign(locals.CSize), frame.HashAlgorithm);
				byte[][] tempRef_locals_CBuf = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_locals_CBuf,0);
				tempRef_locals_CBuf[0] = locals.CBuf;
				SBUtils.releaseArray(tempRef_locals_CBuf);
				locals.CBuf = tempRef_locals_CBuf[0];
				
				locals.STag = (TElASN1SimpleTag)locals.RevSeq.getField(locals.RevSeq.addField(false));
				((TElASN1CustomTag)locals.STag).setTagId((byte)4);
				locals.STag.setContent(locals.Hash);
				byte[][] tempRef_locals_Hash = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_locals_Hash,0);
				tempRef_locals_Hash[0] = locals.Hash;
				SBUtils.releaseArray(tempRef_locals_Hash);
				locals.Hash = tempRef_locals_Hash[0];
			}
			
			// OCSP responses are wrapped as [1] { OID, response } and their hashes go to the revocation sequence
			locals.CTag = new TElASN1ConstrainedTag();
			try
			{
				((TElASN1CustomTag)locals.CTag).setTagId((byte)-95);				
				// The OCSP wrapper is built once with an OID child and a header-less content
				// child; per response only the content changes, and the whole wrapper is hashed,
				// not the bare response.
				locals.STag = (TElASN1SimpleTag)locals.CTag.getField(locals.CTag.addField(false));
				((TElASN1CustomTag)locals.STag).setTagId((byte)6);
				locals.STag.setContent(TByteArrayConst.assign(SBOCSPCommon.SB_OID_OCSP_RESPONSE));
				locals.SCntTag = (TElASN1SimpleTag)locals.CTag.getField(locals.CTag.addField(false));
				((TElASN1CustomTag)locals.SCntTag).setWriteHeader(false);
				for (locals.I = 0; locals.I <= (Msg.getOCSPResponses().getCount() - 1); locals.I++)
				{
					TSBInteger.assign(0).fpcDeepCopy(locals.CSize);
					Msg.getOCSPResponses().getResponse(locals.I).save(locals.CBuf, 0, locals.CSize);
					locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
					Msg.getOCSPResponses().getResponse(locals.I).save(locals.CBuf, 0, locals.CSize);
					locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
					
					locals.SCntTag.setContent(locals.CBuf);
					byte[][] tempRef_locals_CBuf = new byte[1][];
					system.fpc_initialize_array_dynarr(tempRef_locals_CBuf,0);
					tempRef_locals_CBuf[0] = locals.CBuf;
					SBUtils.releaseArray(tempRef_locals_CBuf);
					locals.CBuf = tempRef_locals_CBuf[0];
					TSBInteger.assign(0).fpcDeepCopy(locals.CSize);
					((TElASN1CustomTag)locals.CTag).saveToBuffer(locals.CBuf, locals.CSize);
					locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
					((TElASN1CustomTag)locals.CTag).saveToBuffer(locals.CBuf, locals.CSize);
					locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
					locals.Hash = $calculateValidationTimestampImprint$2409$hashBuffer(frame, locals.CBuf, 0, TSBInteger.assign(locals.CSize), frame.HashAlgorithm);
					byte[][] tempRef_locals_CBuf2 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempRef_locals_CBuf2,0);
					tempRef_locals_CBuf2[0] = locals.CBuf;
					SBUtils.releaseArray(tempRef_locals_CBuf2);
					locals.CBuf = tempRef_locals_CBuf2[0];
					locals.STag = (TElASN1SimpleTag)locals.RevSeq.getField(locals.RevSeq.addField(false));
					((TElASN1CustomTag)locals.STag).setTagId((byte)4);
					locals.STag.setContent(locals.Hash);
					byte[][] tempRef_locals_Hash2 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempRef_locals_Hash2,0);
					tempRef_locals_Hash2[0] = locals.Hash;
					SBUtils.releaseArray(tempRef_locals_Hash2);
					locals.Hash = tempRef_locals_Hash2[0];
				}
			}
			finally
			{
				Object[] tempVar = new Object[1];
				tempVar[0] = locals.CTag;
				SBUtils.freeAndNil(tempVar);
				locals.CTag = (TElASN1ConstrainedTag)tempVar[0];
			}
			
			// Attribute hashes cover each raw attribute SEQUENCE of a list regenerated by
			// saveUnsignedAttributes, or copied from the signer in preserve mode.
			locals.AttrSeq = (TElASN1ConstrainedTag)locals.Tag.getField(locals.Tag.addField(true));
			((TElASN1CustomTag)locals.AttrSeq).setTagId((byte)48);
			frame.TmpAttrs = new TElPKCS7Attributes();
			try
			{
				if (!frame.$self.FPreserveUnsignedAttributes)
					frame.$self.saveUnsignedAttributes(frame.TmpAttrs);
				else
					frame.$self.FPKCS7Signer.getUnauthenticatedAttributes().copy(frame.TmpAttrs);
				frame.TmpAttrs.recalculateRawAttributeSequences();
				for (locals.I = 0; locals.I <= (frame.TmpAttrs.getCount() - 1); locals.I++)
				{
					locals.CBuf = frame.TmpAttrs.getRawAttributeSequence(locals.I);
					locals.Hash = $calculateValidationTimestampImprint$2409$hashBuffer(frame, locals.CBuf, 0, locals.CBuf != null ? locals.CBuf.length : 0, frame.HashAlgorithm);
					locals.STag = (TElASN1SimpleTag)locals.AttrSeq.getField(locals.AttrSeq.addField(false));
					((TElASN1CustomTag)locals.STag).setTagId((byte)4);
					locals.STag.setContent(locals.Hash);
					byte[][] tempRef_locals_Hash3 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempRef_locals_Hash3,0);
					tempRef_locals_Hash3[0] = locals.Hash;
					SBUtils.releaseArray(tempRef_locals_Hash3);
					locals.Hash = tempRef_locals_Hash3[0];
				}
			}
			finally
			{
				Object[] tempVar2 = new Object[1];
				tempVar2[0] = frame.TmpAttrs;
				SBUtils.freeAndNil(tempVar2);
				frame.TmpAttrs = (TElPKCS7Attributes)tempVar2[0];
			}
			
			// Size query then write pass for the finished index.
			TSBInteger.assign(0).fpcDeepCopy(locals.CSize);
			((TElASN1CustomTag)locals.Tag).saveToBuffer(locals.result, locals.CSize);
			locals.result = (byte[])system.fpc_setlength_dynarr_generic(locals.result, new byte[TSBInteger.assign(locals.CSize)], false, true);
			((TElASN1CustomTag)locals.Tag).saveToBuffer(locals.result, locals.CSize);
			locals.result = (byte[])system.fpc_setlength_dynarr_generic(locals.result, new byte[TSBInteger.assign(locals.CSize)], false, true);
		}
		finally
		{
			Object[] tempVar3 = new Object[1];
			tempVar3[0] = locals.Tag;
			SBUtils.freeAndNil(tempVar3);
			locals.Tag = (TElASN1ConstrainedTag)tempVar3[0];
		}
		return locals.result;
	}
  /**
   * Scratch collections filled by prepareValidator with the message's certificates, CRLs and OCSP
   * responses for the validator; cleared on each prepare and by updateOwner and assign.
   */
  protected TElCustomCertStorage FValCertificates;
  protected TElMemoryCRLStorage FValCRLs;
  protected ArrayList /* of TElOCSPResponse */ FValOCSPs;


/**
 * Checks that every hash listed in an ATS hash index matches a current item: certificate hashes
 * against the message certificates, revocation hashes against its CRLs and OCSP responses,
 * attribute hashes against the signer's unsigned attributes. Unlisted items are allowed; a listed
 * hash without a match, or any exception, gives false.
 */
public static final boolean $calculateValidationTimestampImprint$2409$checkATSHashIndex(SBCMS_fpcNestedvarsClosure861 ParentFrame, TElSignedCMSMessage Msg, TElPKCS7Signer Signer, byte[] ATSHashIndexValue)
{
    byte[] Hash = new byte[0];
    boolean result = false;
    int i = 0;
    int LastIndex = 0;
    TElATSHashIndexProcessor Processor = null;
    TElByteArrayList HashList = null;
    result = false;
    try 
    {
            Processor = new TElATSHashIndexProcessor();
            HashList = new TElByteArrayList();
            try 
            {
            	Processor.load(ATSHashIndexValue, 0, (ATSHashIndexValue != null ? ATSHashIndexValue.length : 0));
            	i = 0;
            	// Hashes use the algorithm named in the index, not frame.HashAlgorithm.
            	LastIndex = Msg.getCertificates().getCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			Hash = Msg.getCertificates().getCertificate(i).getCertificateHash(Processor.getHashAlgorithm());
            			HashList.add(Hash);
            		} 
            		while (LastIndex > i);
            	}
            	
            	i = 0;
            	LastIndex = Processor.getCertHashesCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			if (HashList.indexOf(Processor.getCertHash(i)) < 0)
            				return false;
            		} 
            		while (LastIndex > i);
            	}
            	
            	// The hash list is reused: cleared before the revocation hashes and again before
            	// the attribute hashes.
            	HashList.clear();
            	i = 0;
            	LastIndex = ((TElCustomCRLStorage)Msg.getCRLs()).getCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			Hash = ((TElCustomCRLStorage)Msg.getCRLs()).getCRL(i).getCRLHash(Processor.getHashAlgorithm());
            			HashList.add(Hash);
            		} 
            		while (LastIndex > i);
            	}
            	
            	i = 0;
            	LastIndex = Msg.getOCSPResponses().getCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			Hash = Msg.getOCSPResponses().getResponse(i).getOCSPResponseHash(Processor.getHashAlgorithm());
            			HashList.add(Hash);
            		} 
            		while (LastIndex > i);
            	}
            	
            	i = 0;
            	LastIndex = Processor.getRevInfoHashesCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			if (HashList.indexOf(Processor.getRevInfoHash(i)) < 0)
            				return false;
            		} 
            		while (LastIndex > i);
            	}
            	
            	HashList.clear();
            	// Attribute hashes are computed from a copy of the signer's attributes as stored,
            	// without regeneration.
            	ParentFrame.TmpAttrs = new TElPKCS7Attributes();
            	try 
            	{
            		Signer.getUnauthenticatedAttributes().copy(ParentFrame.TmpAttrs);
            		ParentFrame.TmpAttrs.recalculateRawAttributeSequences();
            		i = 0;
            		LastIndex = ParentFrame.TmpAttrs.getCount() - 1;
            		if (LastIndex >= i)
            		{
            			i--;
            			do 
            			{
            				i++;
            				byte[] RawSequence = ParentFrame.TmpAttrs.getRawAttributeSequence(i);
            				byte[] RawSequenceForLength = ParentFrame.TmpAttrs.getRawAttributeSequence(i);
            				Hash = $calculateValidationTimestampImprint$2409$hashBuffer(ParentFrame, RawSequence, 0, (RawSequenceForLength != null ? RawSequenceForLength.length : 0), Processor.getHashAlgorithm());
            				HashList.add(Hash);
            			} 
            			while (LastIndex > i);
            		}
            		
            	} 
            	finally 
            	{
            		Object[] tempVar = new Object[1];
            		tempVar[0] = ParentFrame.TmpAttrs;
            		SBUtils.freeAndNil(tempVar);
            		ParentFrame.TmpAttrs = (TElPKCS7Attributes)(TObject)tempVar[0];
            	}
            	
            	i = 0;
            	LastIndex = Processor.getAttributeHashesCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			if (HashList.indexOf(Processor.getAttributeHash(i)) < 0)
            				return false;
            		} 
            		while (LastIndex > i);
            	}
            	
            	result = true;
            } 
            finally 
            {
            	Object[] tempVar2 = new Object[1];
            	tempVar2[0] = Processor;
            	SBUtils.freeAndNil(tempVar2);
            	Processor = (TElATSHashIndexProcessor)(TObject)tempVar2[0];
            	Object[] tempVar3 = new Object[1];
            	tempVar3[0] = HashList;
            	SBUtils.freeAndNil(tempVar3);
            	HashList = (TElByteArrayList)(TObject)tempVar3[0];
            }
    } 
    catch (java.lang.Throwable e) 
    {
		// any failure while checking the index counts as a mismatch
    }
    return result;
}

/**
 * Registers every certificate, CRL and OCSP response found in the message with the validator; the
 * scratch collections are cleared first so repeated calls do not add duplicates to them.
 */
protected final void prepareValidator(TElSignedCMSMessage Msg, TElX509CertificateValidator Validator, short Options)
{
    int i = 0;
    int LastIndex = 0;
    FValCertificates.clear();
    FValCRLs.clear();
    ((java.util.ArrayList)FValOCSPs).clear();
    Msg.extractAllValidationElements(FValCertificates, FValCRLs, FValOCSPs);
    Validator.addKnownCertificates(FValCertificates);
    Validator.addKnownCRLs(FValCRLs);
    LastIndex = FValOCSPs.getCount() - 1;
    i = 0;
    
    if (LastIndex >= i)
    {
    	i--;
    	do 
    	{
    		i++;
    		Validator.addKnownOCSPResponses((TElOCSPResponse)FValOCSPs.getItem(i));
    	} 
    	while (LastIndex > i);
    }
    
}

      public final int getCountersignatureCount()
      {
        int result = 0;
result = FCountersignatures.getCount(); 
        return result;
      }      
  
      public final int getTimestampCount()
      {
        int result = 0;
result = FTimestamps.getCount(); 
        return result;
      }      
  
      public final int getContentTimestampCount()
      {
        int result = 0;
result = FContentTimestamps.getCount(); 
        return result;
      }      
  
      public final int getValidationTimestampCount()
      {
        int result = 0;
result = FValidationTimestamps.getCount(); 
        return result;
      }      
  
      /**
       * Returns the signer identifier object held by the PKCS#7 signer itself, not a copy.
       */
      public final TElPKCS7Issuer getSigner()
      {
        TElPKCS7Issuer result = null;
result = FPKCS7Signer.getIssuer(); 
        return result;
      }      
  
      public final byte[] getContent()
      {
        byte[] result = new byte[0];
result = FPKCS7Signer.getContent(); 
        return result;
      }      
  
      /**
       * Returns the hash algorithm constant for the signer's digest OID; a signature-algorithm OID
       * is accepted too and mapped to its hash, and SB_ALGORITHM_UNKNOWN remains when neither
       * lookup succeeds.
       */
      public final int getDigestAlgorithm()
      {
        int result = 0;
result = SBConstants.getHashAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm()); 
if (result == SBConstants.SB_ALGORITHM_UNKNOWN)
{
	result = SBConstants.getSigAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm());
	if (result != SBConstants.SB_ALGORITHM_UNKNOWN)
		result = SBConstants.getHashAlgorithmBySigAlgorithm(result);
}
        return result;
      }      
  
      public final byte[] getEncryptedDigest()
      {
        byte[] result = new byte[0];
result = FPKCS7Signer.getEncryptedDigest(); 
        return result;
      }      
  
      /**
       * Stores the OID for the given hash constant; an existing signature value is not recomputed.
       */
      public final void setDigestAlgorithm(int Value)
      {
FPKCS7Signer.setDigestAlgorithm(SBConstants.getOIDByHashAlgorithm(Value)); 
      }      
  
      public final int getSignatureAlgorithm()
      {
        int result = 0;
result = SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestEncryptionAlgorithm(), false); 
        return result;
      }      
  
      public final boolean getSignedAttributesPresent()
      {
        boolean result = false;
if (FPKCS7Signer.getAuthenticatedAttributes().getCount() <= 0)
{
	result = false;
}
else
	result = true;
        return result;
      }      
  
      /**
       * Stores a copy, whereas getContentType returns the field itself.
       */
      public final void setContentType(byte[] V)
      {
FContentType = SBUtils.cloneArray(V); 
      }      
  
      public final void setContentIdentifier(byte[] V)
      {
FContentIdentifier = SBUtils.cloneArray(V); 
      }      
  
  /**
   * Starts asynchronous PKCS#1 signing: the preparation of internalSign, then signSubject in
   * asynchronous mode, which builds the request into State[0]. The signature stays cssUnsigned
   * until completeAsyncSign stores the signature value. With a null Cert no certificates are added
   * and the algorithm must be configured.
   */
  protected final void initiateAsyncSignPKCS1(TElX509Certificate Cert, TElCustomCertStorage Chain, TElDCParameters Pars, byte[] AdditionalData, TElDCAsyncState[] State)
{
    IElPKCS7SignedDataCommon Data = null;
    int i = 0;
    int LastIndex = 0;
    if (1 != SBUtils.getTimeLen())
		SBCMS.tickCounter();
    if ((!(FSubject instanceof TElCMSSignature)) || ((TElCMSSignature)FSubject).FState.fpcOrdinal() == 0)
    {
    	Data = getSignedData();
    	// Certificates are added only when both the signed data and a certificate exist.
    	if (Data != null && Cert != null)
    	{
    		if ((getSigningOptions() & SBCMS.csoIncludeCertToMessage) == SBCMS.csoIncludeCertToMessage && ((TElCustomCertStorage)Data.getCertificates()).indexOf(Cert) < 0)
    			Data.getCertificates().add(Cert, true);
    		if (Chain != null)
    		{
    			LastIndex = Chain.getCount() - 1;
    			i = 0;
    			if (LastIndex >= i)
    			{
    				i--;
    				do 
    				{
    					i++;
    					if (((TElCustomCertStorage)Data.getCertificates()).indexOf(Chain.getCertificate(i)) < 0)
    						Data.getCertificates().add(Chain.getCertificate(i), true);
    				} 
    				while (LastIndex > i);
    			}
    		}
    	}
    	if (Cert != null && (getSigningOptions() & SBCMS.csoIncludeCertToAttributes) == SBCMS.csoIncludeCertToAttributes)
    	{
    		FSigningCertificate.clear();
    		addSigningCertificateAttribute(Cert);
    	}
    	adjustAttributes();
    	TElDCAsyncState[] States = new TElDCAsyncState[1];
    	States[0] = State[0];
    	signSubject(Cert, false, new TSBCMSRemoteSignCallback(), false, null, true, Pars, AdditionalData, States);
    	State[0] = States[0];
    	FState = TSBCMSSignatureState.cssUnsigned;
    } 
    else
    	throw new EElCMSError(9251, "No signed data found");
}

  /**
   * Starts asynchronous PKCS#7 signing, in which the remote side builds the complete signed
   * message. Only the digest, the signing options, content type, signing time and custom
   * attributes are sent; completeAsyncSign later replaces the base message with the returned one.
   */
  protected final void initiateAsyncSignPKCS7(TElDCParameters Pars, byte[] AdditionalData, TElDCAsyncState[] State)
{
    TSBString TransactionID = new TSBString();
    byte[] Digest = new byte[0];
    byte[] SigID = new byte[0];
    byte[] DataBuf = new byte[0];
    int ContentVersion = 0;
    boolean UseUndefSize = false;
    TElDCPKCS7SignParameters P7Pars;
    int Index = 0;
    if (1 != SBUtils.getTimeLen())
		SBCMS.tickCounter();
    if ((!(FSubject instanceof TElCMSSignature)) || ((TElCMSSignature)FSubject).FState.fpcOrdinal() == 0)
    {
    	adjustAttributes();
    	ContentVersion = 0;
    	UseUndefSize = true;
    	// A message subject sends its content digest (cached as in signSubject) and content
    	// version; a countersignature sends the hash of the parent's encrypted digest with version
    	// 0.
    	if (!(FSubject instanceof TElCMSSignature))
    	{
    		if (FSubject instanceof TElSignedCMSMessage)
    		{
    			if (!FUseCachedDigests)
    				Digest = new byte[0];
    			else
    			Digest = ((TElSignedCMSMessage)FSubject).FContentHash.getHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false));
    			if ((Digest != null ? Digest.length : 0) == 0)
    			{
    				Digest = calculateDigest(((TElSignedCMSMessage)FSubject).FContent);
    				if ((Digest != null ? Digest.length : 0) > 0)
    					((TElSignedCMSMessage)FSubject).FContentHash.setHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false), Digest);
    			} 
    			ContentVersion = ((TElSignedCMSMessage)FSubject).FContentVersion;
    		} 
    	} 
    	else
    		Digest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), ((TElCMSSignature)FSubject).FPKCS7Signer.getEncryptedDigest());
    	P7Pars = new TElDCPKCS7SignParameters();
    	try 
    	{
    		// Each option bit becomes its own request flag; chain inclusion and ignoring timestamp
    		// failures are always on, and timestamping by the remote side is off.
    		P7Pars.setIncludeCertsToSgnData((getSigningOptions() & SBCMS.csoIncludeCertToMessage) == SBCMS.csoIncludeCertToMessage);
    		P7Pars.setIncludeCertChain(true);
    		P7Pars.setInsertSigningCertificateAttr((getSigningOptions() & SBCMS.csoIncludeCertToAttributes) == SBCMS.csoIncludeCertToAttributes);
    		P7Pars.setForceSigningCertificateV2Usage((getSigningOptions() & SBCMS.csoForceSigningCertificateV2Usage) == SBCMS.csoForceSigningCertificateV2Usage);
    		P7Pars.setInsertMessageDigests((getSigningOptions() & SBCMS.csoInsertMessageDigests) == SBCMS.csoInsertMessageDigests);
    		P7Pars.setIgnoreTimestampFailure(true);
    		P7Pars.setInsertSigningTime((getSigningOptions() & SBCMS.csoInsertSigningTime) == SBCMS.csoInsertSigningTime);
    		P7Pars.setInsertContentType((getSigningOptions() & SBCMS.csoInsertContentType) == SBCMS.csoInsertContentType);
    		P7Pars.setUseGeneralizedTimeFormat((getSigningOptions() & SBCMS.csoUseGeneralizedTimeFormat) == SBCMS.csoUseGeneralizedTimeFormat);
    		P7Pars.setSgnDataVersion(ContentVersion);
    		P7Pars.setSigningTime(FSigningTime);
    		if ((FContentType != null ? FContentType.length : 0) <= 0)
    			P7Pars.setContentType(SBUtils.cloneArray(SBPKCS7.SB_OID_PKCS7_DATA));
    		else
    		P7Pars.setContentType(SBUtils.cloneArray(FContentType));
    		P7Pars.setTimestamp(false);
    		P7Pars.setUseUndefSize(UseUndefSize);
    		FCustomSignedAttributes.copy(P7Pars.getCustomSignedAttributes());
    		FCustomUnsignedAttributes.copy(P7Pars.getCustomUnsignedAttributes());
    		SigID = SBUtils.bytesOfString(SBUtils.generateGUID());
    		DataBuf = encodeAsyncData((Class)this.getClass(), SigID, AdditionalData);
    		State[0] = SBDCDef.defaultDCRequestFactory().createPKCS7SignRequest("MainOperation", Digest, SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false), P7Pars, DataBuf, Pars, TransactionID);
    	} 
    	finally 
    	{
    		Object[] tempVar = new Object[1];
    		tempVar[0] = P7Pars;
    		SBUtils.freeAndNil(tempVar);
    		P7Pars = (TElDCPKCS7SignParameters)(TObject)tempVar[0];
    	}
    	
    	
    	// The request identifier is stored as a custom unsigned attribute, as in the PKCS#1 path.
    	Index = FCustomUnsignedAttributes.getCount();
    	FCustomUnsignedAttributes.setCount(Index + 1);
    	FCustomUnsignedAttributes.setAttribute(Index, TByteArrayConst.assign(SBCMS.SB_OID_ELDOS_PKI_CMS_ASYNCID));
    	// 19 = PrintableString
    	FCustomUnsignedAttributes.getValue(Index).add(SBASN1Tree.formatAttributeValue(19, SigID));
    	FState = TSBCMSSignatureState.cssUnsigned;
    } 
    else
    	throw new EElCMSError(9251, "No signed data found");
}

/**
 * Packs the request identifier and caller data as a SEQUENCE of two OCTET STRINGs, first SigID,
 * then ExternalData; decodeAsyncData reverses it.
 */
protected static byte[] encodeAsyncData(Class<? extends TElCMSSignature> c, byte[] SigID, byte[] ExternalData)
{
    byte[] result = new byte[0];
    TElASN1ConstrainedTag Tag = null;
    TElASN1SimpleTag STag = null;
    int Size = 0;
    Tag = new TElASN1ConstrainedTag();
    try 
    {
    	// 48 = constructed SEQUENCE, 4 = OCTET STRING
    	((TElASN1CustomTag)Tag).setTagId((byte)48);
    	STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
    	((TElASN1CustomTag)STag).setTagId((byte)4);
    	STag.setContent(SBUtils.cloneArray(SigID));
    	STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
    	((TElASN1CustomTag)STag).setTagId((byte)4);
    	STag.setContent(SBUtils.cloneArray(ExternalData));
    	Size = 0;
    	byte[][] BufRef = new byte[1][];
    	system.fpc_initialize_array_dynarr(BufRef, 0);
    	BufRef[0] = result;
    	int[] SizeRef = new int[1];
    	SizeRef[0] = Size;
    	Tag.saveToBuffer(BufRef, 0, SizeRef);
    	result = BufRef[0];
    	Size = SizeRef[0];
    	result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
    	byte[][] BufRef2 = new byte[1][];
    	system.fpc_initialize_array_dynarr(BufRef2, 0);
    	BufRef2[0] = result;
    	int[] SizeRef2 = new int[1];
    	SizeRef2[0] = Size;
    	Tag.saveToBuffer(BufRef2, 0, SizeRef2);
    	result = BufRef2[0];
    	Size = SizeRef2[0];
    	result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
    } 
    finally 
    {
        Object[] tempVar = new Object[1];
    	tempVar[0] = Tag;
    	SBUtils.freeAndNil(tempVar);
    	Tag = (TElASN1ConstrainedTag)(TObject)tempVar[0];
    }
    return result;
}
  protected boolean FDestroyPKCS7Signer;
  protected boolean FLiberalMode;
  protected TSBCertificateValidity FValLastValidity;
  protected int FValLastReason;

  protected TSBCMSAdvancedSignatureValidity FLastValidationResult;

  /**
   * Reverses encodeAsyncData. Empty input yields two empty arrays without error; otherwise the
   * buffer must load as a list whose first element is a SEQUENCE of exactly two OCTET STRINGs, and
   * anything else raises EElDCProcessingError.
   */
  protected static void decodeAsyncData(Class<? extends TElCMSSignature> c, byte[] EncodedData, byte[][] SigID, byte[][] ExternalData)
  {
    TElASN1ConstrainedTag Tag;
    boolean Succ;

    Tag = null;
    Succ = false;
    if ((EncodedData != null ? EncodedData.length : 0) <= 0)
    {
      SigID[0] = new byte[0];
      ExternalData[0] = new byte[0];
    }
    else
    {
      Succ = false;
      Tag = new TElASN1ConstrainedTag();
      try
      {
        if (((TElASN1CustomTag) Tag).loadFromBuffer(EncodedData, 0, (EncodedData != null ? EncodedData.length : 0)))
        if (((TElASN1CustomTag) Tag).getIsConstrained() && Tag.getField(0).checkType((byte) 0x30, true))
        if (((TElASN1ConstrainedTag) Tag.getField(0)).getCount() == 2 
          && ((TElASN1ConstrainedTag) Tag.getField(0)).getField(0).checkType((byte) 0x04, false) 
          && ((TElASN1ConstrainedTag) Tag.getField(0)).getField(1).checkType((byte) 0x04, false))
        {
          SigID[0] = SBUtils.cloneArray(((TElASN1SimpleTag) (((TElASN1ConstrainedTag) Tag.getField(0))).getField(0)).getContent());
          ExternalData[0] = SBUtils.cloneArray(((TElASN1SimpleTag) (((TElASN1ConstrainedTag) Tag.getField(0))).getField(1)).getContent());
          Succ = true;
        }
      }
      finally
      {
        Object[] freeBox = new Object[1];
		freeBox[0] = Tag;
		SBUtils.freeAndNil(freeBox);
		Tag = (TElASN1ConstrainedTag) freeBox[0];
      }
      if (!Succ)
      {
        throw new EElDCProcessingError("Invalid async state parameters");
      }
    }
  }

  /**
   * Rebinds this object to a new parent and signer: derived state is cleared, the signer is copied
   * in, state becomes cssSigned, defaults are restored and adjustSignerInfo reparses the
   * attributes.
   */
  protected final void updateOwner(TObject Subject, TElPKCS7Signer PKCS7Signer)
  {
    byte[][] v1;
    byte[][] v2;
    byte[][] v3;

    /* clear signed attribute values as they will be restored from the signature */
    FSignaturePolicy.clear();
    FSigningCertificate.clear();

    /* the custom attribute lists are cleared as well */
    FCustomSignedAttributes.clear();
    FCustomUnsignedAttributes.clear();

    ((TElCMSProperty) FContentHints).setIncluded(false);
    ((TElCMSProperty) FContentReference).setIncluded(false);
    FCommitmentTypeIndication.clear();
    FSignerLocation.clear();
    FCertificateRefs.clear();
    FCertificateValues.clear();
    FRevocationRefs.clear();
    FRevocationValues.clear();
    FSignerAttributes.clear();
    FSignaturePolicyStore.clear();
    clearTimestamps();
    clearValidationTimestamps();
    clearCountersignatures();
    FValCertificates.clear();
    FValCRLs.clear();
    ((java.util.ArrayList) FValOCSPs).clear();

    // The old arrays are released before new empty ones are assigned.
    v1 = new byte[1][];
    v1[0] = FContentType;
    v2 = new byte[1][];
    v2[0] = FContentIdentifier;
    v3 = new byte[1][];
    v3[0] = FMessageDigest;
    SBUtils.releaseArrays(v1, v2, v3);
    FContentType = v1[0];
    FContentIdentifier = v2[0];
    FMessageDigest = v3[0];
    FMimeType = "";

    FPKCS7Signer.reset();
    FPKCS7Signer.assign(PKCS7Signer);
    FSubject = Subject;
    FState = TSBCMSSignatureState.cssSigned;
    /* default values for properties */
    FPublicKeyAlgorithm = 32767;
    FSigningTime = SBUtils.dateTimeFromOADate(0.0);
    FContentType = SBUtils.emptyArray();
    FContentIdentifier = SBUtils.emptyArray();
    FMessageDigest = SBUtils.emptyArray();

    FUsePSS = false;

    FFingerprintAlgorithm = 28929;

    FInternalCertStorage = null;
    FInternalTrustedCertStorage = null;
    FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvUnknown;

    // The public-key algorithm is taken from the signer's signature OID, replacing the 32767
    // default set above.
    FPublicKeyAlgorithm = SBConstants.getPKAlgorithmByOID(FPKCS7Signer.getDigestEncryptionAlgorithm());

    FValLastValidity = TSBCertificateValidity.cvOk;
    FValLastReason = 0;

    adjustSignerInfo();
  }

  public final TElCMSSignature getCountersignature(int Index)
  {
    TElCMSSignature result;

    result = null;
    result = (TElCMSSignature) FCountersignatures.getItem(Index);
    return result;
  }

  public final TElCMSTimestamp getTimestamp(int Index)
  {
    TElCMSTimestamp result;

    result = null;
    result = (TElCMSTimestamp) FTimestamps.getItem(Index);
    return result;
  }

  public final TElCMSTimestamp getContentTimestamp(int Index)
  {
    TElCMSTimestamp result;

    result = null;
    result = (TElCMSTimestamp) FContentTimestamps.getItem(Index);
    return result;
  }

  public final TElCMSTimestamp getValidationTimestamp(int Index)
  {
    TElCMSTimestamp result;

    result = null;
    result = (TElCMSTimestamp) FValidationTimestamps.getItem(Index);
    return result;
  }

  /**
   * Creates an unsigned signature for Subject with SB_OID_SHA1 as digest OID. Its default options
   * additionally include csoForceSigningCertificateV2Usage and csoCheckATSHashIndexElements, which
   * the other two constructors do not set.
   */
  public TElCMSSignature(TObject Subject) 
  {
    super();
    
    FOnBeforeSign = new TSBCMSBeforeSignEvent();
	FOnBeforeVerify = new TSBCMSBeforeVerifyEvent();
	FOnCertificateNeeded = new TSBCMSCertificateNeededEvent();
	FOnIsCertificateTrusted = new TSBCMSCertificateTrustedEvent();
	FOnProgress = new TSBProgressEvent();
	FOnCRLNeeded = new TSBCMSCRLNeededEvent();
	FOnOCSPResponseNeeded = new TSBCMSOCSPResponseNeededEvent();
	FOnItemValidated = new TSBCMSItemValidatedEvent();

    FPKCS7Signer = new TElPKCS7Signer();
    FPKCS7Signer.setDigestAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_SHA1));
    FSubject = Subject;
    FDestroyPKCS7Signer = true;

    FState = TSBCMSSignatureState.cssUnsigned;

    FPublicKeyAlgorithm = 32767;

    FSigningTime = SBUtils.dateTimeFromOADate(0.0);

    FContentType = SBUtils.emptyArray();

    FSignaturePolicy = new TElCMSSignaturePolicy();
    FSigningCertificate = new TElCMSSigningCertificate();
    FContentHints = new TElCMSContentHints();
    FContentIdentifier = SBUtils.emptyArray();
    FContentReference = new TElCMSContentReference();
    FCommitmentTypeIndication = new TElCMSCommitmentTypeIndication();
    FSignerLocation = new TElCMSSignerLocation();
    FCertificateRefs = new TElCMSCertificateRefs();
    FCertificateValues = new TElMemoryCertStorage(null);
    FRevocationRefs = new TElCMSRevocationRefs();
    FCountersignatures = new ArrayList();
    FTimestamps = new ArrayList();
    FContentTimestamps = new ArrayList();
    FValidationTimestamps = new ArrayList();
    FCustomSignedAttributes = new TElPKCS7Attributes();
    FCustomUnsignedAttributes = new TElPKCS7Attributes();
    FRevocationValues = new TElCMSRevocationValues();
    FSignerAttributes = new TElCMSSignerAttributes();
    FSignaturePolicyStore = new TElCMSSignaturePolicyStore();
    FMimeType = "";

    FUsePSS = false;
    FUseCachedDigests = false;

    FFingerprintAlgorithm = 28929;

    FInternalCertStorage = null;
    FInternalTrustedCertStorage = null;
    FMessageDigest = SBUtils.emptyArray();
    FAuthenticodeMode = false;
    FLiberalMode = true;
    FPreserveUnsignedAttributes = false;

    FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvUnknown;

    FSigningOptions = SBCMS.csoInsertSigningTime |
                      SBCMS.csoInsertMessageDigests |
                      SBCMS.csoInsertContentType |
                      SBCMS.csoIncludeCertToMessage |
                      SBCMS.csoIncludeCertToAttributes |
                      SBCMS.csoForceSigningCertificateV2Usage |
                      SBCMS.csoCompareRDNAsStrings |
                      SBCMS.csoCheckATSHashIndexElements;

    FSigningOptions |= SBCMS.csoAnnexKArchiveTimestampV2Mode;

    FValCertificates = new TElMemoryCertStorage();
    FValCRLs = new TElMemoryCRLStorage();
    FValOCSPs = new ArrayList();
    FValLastValidity = TSBCertificateValidity.cvOk;
    FValLastReason = 0;

    // Run on the empty signer, adjustSignerInfo leaves every property in its empty state.
    adjustSignerInfo();
  }

  /**
   * Wraps an existing signer: copies it, marks the signature cssSigned and parses its attributes
   * into properties.
   */
  public TElCMSSignature(TObject Subject, TElPKCS7Signer PKCS7Signer) 
  {
	super();
	
	FOnBeforeSign = new TSBCMSBeforeSignEvent();
	FOnBeforeVerify = new TSBCMSBeforeVerifyEvent();
	FOnCertificateNeeded = new TSBCMSCertificateNeededEvent();
	FOnIsCertificateTrusted = new TSBCMSCertificateTrustedEvent();
	FOnProgress = new TSBProgressEvent();
	FOnCRLNeeded = new TSBCMSCRLNeededEvent();
	FOnOCSPResponseNeeded = new TSBCMSOCSPResponseNeededEvent();
	FOnItemValidated = new TSBCMSItemValidatedEvent();	  
	
    FPKCS7Signer = new TElPKCS7Signer();
    FPKCS7Signer.assign(PKCS7Signer);
    FSubject = Subject;
    FDestroyPKCS7Signer = true;

    FState = TSBCMSSignatureState.cssSigned;

    FPublicKeyAlgorithm = 32767;

    FSigningTime = SBUtils.dateTimeFromOADate(0.0);

    FContentType = SBUtils.emptyArray();

    FSignaturePolicy = new TElCMSSignaturePolicy();
    FSigningCertificate = new TElCMSSigningCertificate();
    FContentHints = new TElCMSContentHints();
    FContentIdentifier = SBUtils.emptyArray();
    FContentReference = new TElCMSContentReference();
    FCommitmentTypeIndication = new TElCMSCommitmentTypeIndication();
    FSignerLocation = new TElCMSSignerLocation();
    FCertificateRefs = new TElCMSCertificateRefs();
    FCertificateValues = new TElMemoryCertStorage(null);
    FRevocationRefs = new TElCMSRevocationRefs();
    FCountersignatures = new ArrayList();
    FTimestamps = new ArrayList();
    FContentTimestamps = new ArrayList();
    FValidationTimestamps = new ArrayList();
    FCustomSignedAttributes = new TElPKCS7Attributes();
    FCustomUnsignedAttributes = new TElPKCS7Attributes();
    FRevocationValues = new TElCMSRevocationValues();
    FSignerAttributes = new TElCMSSignerAttributes();
    FSignaturePolicyStore = new TElCMSSignaturePolicyStore();
    FMessageDigest = SBUtils.emptyArray();

    FUsePSS = false;
    FUseCachedDigests = false;
    FAuthenticodeMode = false;
    FLiberalMode = true;
    FPreserveUnsignedAttributes = false;

    FFingerprintAlgorithm = 28929;
    FMimeType = "";
    FInternalCertStorage = null;
    FInternalTrustedCertStorage = null;
    FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvUnknown;

    FSigningOptions = SBCMS.csoInsertSigningTime |
                      SBCMS.csoInsertMessageDigests |
                      SBCMS.csoInsertContentType |
                      SBCMS.csoIncludeCertToMessage |
                      SBCMS.csoIncludeCertToAttributes |
                      SBCMS.csoCompareRDNAsStrings;

    FSigningOptions |= SBCMS.csoAnnexKArchiveTimestampV2Mode;

    FPublicKeyAlgorithm = SBConstants.getPKAlgorithmByOID(FPKCS7Signer.getDigestEncryptionAlgorithm());
    FValCertificates = new TElMemoryCertStorage();
    FValCRLs = new TElMemoryCRLStorage();
    FValOCSPs = new ArrayList();
    FValLastValidity = TSBCertificateValidity.cvOk;
    FValLastReason = 0;

    adjustSignerInfo();
  }

  /**
   * Parses an encoded SignerInfo. Data must load as one SEQUENCE accepted by processSignerInfo;
   * otherwise the signer is freed and EElCMSError is raised with 9226 when Err is still -1 and
   * 9227 (carrying processSignerInfo's code) otherwise.
   */
  public TElCMSSignature(TObject Subject, byte[] Data) 
  {
    super();
    boolean Success;
    int Err;
    int Err2;
    TElASN1ConstrainedTag Tag;

	FOnBeforeSign = new TSBCMSBeforeSignEvent();
	FOnBeforeVerify = new TSBCMSBeforeVerifyEvent();
	FOnCertificateNeeded = new TSBCMSCertificateNeededEvent();
	FOnIsCertificateTrusted = new TSBCMSCertificateTrustedEvent();
	FOnProgress = new TSBProgressEvent();
	FOnCRLNeeded = new TSBCMSCRLNeededEvent();
	FOnOCSPResponseNeeded = new TSBCMSOCSPResponseNeededEvent();
	FOnItemValidated = new TSBCMSItemValidatedEvent();	  	  
	
	
    FSigningTime = SBUtils.dateTimeFromOADate(0.0);

    FContentType = SBUtils.emptyArray();

    FSignaturePolicy = new TElCMSSignaturePolicy();
    FSigningCertificate = new TElCMSSigningCertificate();
    FContentHints = new TElCMSContentHints();
    FContentIdentifier = SBUtils.emptyArray();
    FContentReference = new TElCMSContentReference();
    FCommitmentTypeIndication = new TElCMSCommitmentTypeIndication();
    FSignerLocation = new TElCMSSignerLocation();
    FCertificateRefs = new TElCMSCertificateRefs();
    FCertificateValues = new TElMemoryCertStorage(null);
    FRevocationRefs = new TElCMSRevocationRefs();
    FCountersignatures = new ArrayList();
    FTimestamps = new ArrayList();
    FContentTimestamps = new ArrayList();
    FValidationTimestamps = new ArrayList();
    FCustomSignedAttributes = new TElPKCS7Attributes();
    FCustomUnsignedAttributes = new TElPKCS7Attributes();
    FRevocationValues = new TElCMSRevocationValues();
    FSignerAttributes = new TElCMSSignerAttributes();
    FSignaturePolicyStore = new TElCMSSignaturePolicyStore();
    FMessageDigest = SBUtils.emptyArray();
    FMimeType = "";

    FUsePSS = false;
    FUseCachedDigests = false;
    FAuthenticodeMode = false;
    FLiberalMode = true;
    FPreserveUnsignedAttributes = false;
    FPKCS7Signer = null;
    FInternalCertStorage = null;
    FInternalTrustedCertStorage = null;
    FFingerprintAlgorithm = 28929;
    FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvUnknown;
    FSigningOptions = SBCMS.csoInsertSigningTime |
                      SBCMS.csoInsertMessageDigests |
                      SBCMS.csoInsertContentType |
                      SBCMS.csoIncludeCertToMessage |
                      SBCMS.csoIncludeCertToAttributes |
                      SBCMS.csoCompareRDNAsStrings;

    FSigningOptions |= SBCMS.csoAnnexKArchiveTimestampV2Mode;

    Success = false;
    Err = -1;
    Tag = TElASN1ConstrainedTag.createInstance();
    try
    {
      if (((TElASN1CustomTag) Tag).loadFromBuffer(Data) && (Tag.getCount() == 1))
      if (Tag.getField(0).checkType((byte) 0x30, true))
      {
        FPKCS7Signer = new TElPKCS7Signer();
        Err = SBPKCS7.processSignerInfo(Tag.getField(0), FPKCS7Signer);
        if (Err == 0)
          Success = true;
      }
    }
    finally
    {
      Object[] freeBox = new Object[1];
      freeBox[0] = Tag;
	  SBUtils.freeAndNil(freeBox);
	  Tag = (TElASN1ConstrainedTag) freeBox[0];
    }

    if (!Success)
    {
      Object[] freeBox = new Object[1];
      freeBox[0] = FPKCS7Signer;
      SBUtils.freeAndNil(freeBox);
      FPKCS7Signer = (TElPKCS7Signer) freeBox[0];
      Err2 = Err;
      if (Err != -1)
      {
        Err = 9227;
      }
      else
      {
        Err = 9226;
      }
      throw new EElCMSError(Err, Err2, "Invalid countersignature");
    }

    FDestroyPKCS7Signer = true;

    FState = TSBCMSSignatureState.cssSigned;

    FSubject = Subject;

    FPublicKeyAlgorithm = SBConstants.getPKAlgorithmByOID(FPKCS7Signer.getDigestEncryptionAlgorithm());
    FValCertificates = new TElMemoryCertStorage();
    FValCRLs = new TElMemoryCRLStorage();
    FValOCSPs = new ArrayList();
    FValLastValidity = TSBCertificateValidity.cvOk;
    FValLastReason = 0;

    adjustSignerInfo();
  }


    /**
     * Frees what the object owns: the signer only when FDestroyPKCS7Signer is set, every property
     * object, the timestamps and countersignatures (freed by the clear methods before their
     * lists), the validation scratch collections and the byte arrays. The parent and internal
     * storages are set to null, not freed.
     */
    public void Destroy() {
      if (FDestroyPKCS7Signer) {
        {
          Object[] v = { FPKCS7Signer };
          SBUtils.freeAndNil(v);
          FPKCS7Signer = (TElPKCS7Signer) v[0];
        }

      }

      {
        Object[] v = { FSignaturePolicy };
        SBUtils.freeAndNil(v);
        FSignaturePolicy = (TElCMSSignaturePolicy) v[0];
      }
      {
        Object[] v = { FSigningCertificate };
        SBUtils.freeAndNil(v);
        FSigningCertificate = (TElCMSSigningCertificate) v[0];
      }
      {
        Object[] v = { FCustomSignedAttributes };
        SBUtils.freeAndNil(v);
        FCustomSignedAttributes = (TElPKCS7Attributes) v[0];
      }
      {
        Object[] v = { FCustomUnsignedAttributes };
        SBUtils.freeAndNil(v);
        FCustomUnsignedAttributes = (TElPKCS7Attributes) v[0];
      }
      {
        Object[] v = { FContentHints };
        SBUtils.freeAndNil(v);
        FContentHints = (TElCMSContentHints) v[0];
      }
      {
        Object[] v = { FContentReference };
        SBUtils.freeAndNil(v);
        FContentReference = (TElCMSContentReference) v[0];
      }
      {
        Object[] v = { FCommitmentTypeIndication };
        SBUtils.freeAndNil(v);
        FCommitmentTypeIndication = (TElCMSCommitmentTypeIndication) v[0];
      }
      {
        Object[] v = { FSignerLocation };
        SBUtils.freeAndNil(v);
        FSignerLocation = (TElCMSSignerLocation) v[0];
      }
      {
        Object[] v = { FCertificateRefs };
        SBUtils.freeAndNil(v);
        FCertificateRefs = (TElCMSCertificateRefs) v[0];
      }
      {
        Object[] v = { FCertificateValues };
        SBUtils.freeAndNil(v);
        FCertificateValues = (TElCustomCertStorage) v[0];
      }
      {
        Object[] v = { FRevocationRefs };
        SBUtils.freeAndNil(v);
        FRevocationRefs = (TElCMSRevocationRefs) v[0];
      }
      {
        Object[] v = { FRevocationValues };
        SBUtils.freeAndNil(v);
        FRevocationValues = (TElCMSRevocationValues) v[0];
      }
      {
        Object[] v = { FSignerAttributes };
        SBUtils.freeAndNil(v);
        FSignerAttributes = (TElCMSSignerAttributes) v[0];
      }
      {
        Object[] v = { FSignaturePolicyStore };
        SBUtils.freeAndNil(v);
        FSignaturePolicyStore = (TElCMSSignaturePolicyStore) v[0];
      }

      clearTimestamps();
      clearValidationTimestamps();
      clearCountersignatures();

      {
        Object[] v = { FTimestamps };
        SBUtils.freeAndNil(v);
        FTimestamps = (ArrayList) v[0];
      }
      {
        Object[] v = { FContentTimestamps };
        SBUtils.freeAndNil(v);
        FContentTimestamps = (ArrayList) v[0];
      }
      {
        Object[] v = { FCountersignatures };
        SBUtils.freeAndNil(v);
        FCountersignatures = (ArrayList) v[0];
      }
      {
        Object[] v = { FValidationTimestamps };
        SBUtils.freeAndNil(v);
        FValidationTimestamps = (ArrayList) v[0];
      }

      {
        Object[] v = { FValCertificates };
        SBUtils.freeAndNil(v);
        FValCertificates = (TElCustomCertStorage) v[0];
      }
      {
        Object[] v = { FValCRLs };
        SBUtils.freeAndNil(v);
        FValCRLs = (TElMemoryCRLStorage) v[0];
      }
      {
        Object[] v = { FValOCSPs };
        SBUtils.freeAndNil(v);
        FValOCSPs = (ArrayList) v[0];
      }

      {
        byte[][] byteArr0 = new byte[1][];
        byte[][] byteArr1 = new byte[1][];
        byte[][] byteArr2 = new byte[1][];
        byteArr0[0] = FContentType;
        byteArr1[0] = FContentIdentifier;
        byteArr2[0] = FMessageDigest;
        SBUtils.releaseArrays(byteArr0, byteArr1, byteArr2);
        FContentType = byteArr0[0];
        FContentIdentifier = byteArr1[0];
        FMessageDigest = byteArr2[0];
      }

      FPKCS7Signer = null;
      FSubject = null;
      FInternalCertStorage = null;
      FInternalTrustedCertStorage = null;
      super.Destroy();
    }
  
	/**
	 * Copies signer and settings from Source, then rebuilds properties, timestamps and
	 * countersignatures from the copied signer with adjustSignerInfo. The custom lists are emptied
	 * first so that step does not duplicate them, and validation storages are reset.
	 */
	public final void assign(TElCMSSignature Source) {
		FPKCS7Signer.assign(Source.FPKCS7Signer);
		FDestroyPKCS7Signer = Source.FDestroyPKCS7Signer;

		FState = Source.FState;
		FPublicKeyAlgorithm = Source.FPublicKeyAlgorithm;
		FSigningTime = Source.FSigningTime;

		FContentType = SBUtils.cloneArray(Source.FContentType);

		clearCountersignatures();
		clearTimestamps();
		clearContentTimestamps();
		clearValidationTimestamps();
		FCustomSignedAttributes.setCount(0);
		FCustomUnsignedAttributes.setCount(0);
		FMessageDigest  = SBUtils.cloneArray(Source.FMessageDigest);
		FUsePSS = Source.FUsePSS;
		FUseCachedDigests = Source.FUseCachedDigests;
		FAuthenticodeMode = Source.FAuthenticodeMode;
		FLiberalMode = Source.FLiberalMode;
		FPreserveUnsignedAttributes = Source.FPreserveUnsignedAttributes;
		FFingerprintAlgorithm = Source.FFingerprintAlgorithm;

		FInternalCertStorage = null;
		FInternalTrustedCertStorage = null;
		FLastValidationResult = Source.FLastValidationResult;
		FSigningOptions = Source.FSigningOptions;
		FValCertificates.clear();
		FValCRLs.clear();
		((java.util.ArrayList)FValOCSPs).clear();
		FValLastValidity = Source.FValLastValidity;
		FValLastReason = Source.FValLastReason;

		FMimeType = Source.FMimeType;
		adjustSignerInfo();
	}
  
    public final int addCountersignature() {
        TElCMSSignature Sig = null;
        int result = 0;

        Sig = new TElCMSSignature(this);
        result = Sig.getSigningOptions();
        // A countersignature created here has this signature as subject and its content-type
        // option removed.
        Sig.setSigningOptions(~SBCMS.csoInsertContentType & result);
        result = FCountersignatures.add(Sig);
        return result;
    }

    public final int addCountersignature(byte[] Signature) {
        TElCMSSignature Sig = null;
        int result = 0;
        Sig = new TElCMSSignature(this, Signature);
        result = FCountersignatures.add(Sig);
        return result;
    }
  
    // may throw EElCMSError
    public final int addTimestamp(TElCustomTSPClient TSPClient) {
    	// Requests a signature timestamp over the hash of the encrypted digest, using the TSP
    	// client's hash algorithm. Returns the index in the timestamp list or -1 when the reply
    	// carried no CMS; a nonzero TSP result raises 9265 and a state other than ordinal 0 raises
    	// 9251.
    	TElTSPReply Reply = new TElTSPReply();
    	byte[] Hash = new byte[0];
    	byte[] Buf = new byte[0];
    	int result = 0;
    	TElHashFunction Func = null;
    	int R = 0;
    	TElCMSTimestamp Timestamp = null;
    	result = -1;

    	if (1 - SBUtils.getTimeLen() != 0) {
    		SBCMS.tickCounter();
    	}

    	if (getState().fpcOrdinal() == 0) {

    		try {
    			Func = new TElHashFunction(TSPClient.getHashAlgorithm(), (TElCustomCryptoProvider) null);
    			try {
    				// the timestamp covers the hash of the signature value
    				Buf = SBUtils.cloneArray(FPKCS7Signer.getEncryptedDigest());
    				Func.update(Buf, 0, (Buf!=null) ?  (Buf.length) : 0);
    				Hash = Func.finish();
    			}
    			finally {
    				Object[] v = { Func };
    				SBUtils.freeAndNil(v);
    				Func = (TElHashFunction) v[0];
    			}

    			R = TSPClient.timestamp(Hash, Reply);
    			if (R != 0) {
    				throw  new EElCMSError(9265, R, "Failed to timestamp signature (error %d)", R);
    			}
    			if (((Reply.ReplyCMS!=null) ?  (Reply.ReplyCMS.length) : 0) > 0) {
    				Timestamp = new TElCMSTimestamp(this, Reply.ReplyCMS);
    				result = FTimestamps.add(Timestamp);
    			}
    		}
    		finally {
    			{
    				byte[][] byteArr0 = new byte[1][];
    				byteArr0[0] = Buf;
    				SBUtils.releaseArray(byteArr0);
    				Buf = byteArr0[0];
    			}
    			{
    				byte[][] byteArr1 = new byte[1][];
    				byteArr1[0] = Hash;
    				SBUtils.releaseArray(byteArr1);
    				Hash = byteArr1[0];
    			}
    		}
    	}
    	else {
    		throw  new EElCMSError(9251, "No signed data found");
    	}
    	return result;
    }

    /**
     * Adds an already obtained timestamp token as a signature timestamp.
     */
    public final int addTimestamp(byte[] Timestamp) {
        TElCMSTimestamp TS = null;
        int result = 0;
        TS = new TElCMSTimestamp(this, Timestamp);
        result = FTimestamps.add(TS);
        return result;
    }

    // may throw EElCMSError
    public final int addContentTimestamp(TElCustomTSPClient TSPClient) {
        // Content timestamps cover the hash of the message content. The parent chain is walked to
        // the message; reaching anything else raises 9251. The state is not checked here, unlike
        // addTimestamp.
        TElTSPReply Reply = new TElTSPReply();
        byte[] Hash = new byte[0];
        int result = 0;
        TElHashFunction Func = null;
        int R = 0;
        TElCMSTimestamp Timestamp = null;
        TObject Obj = null;

        if (1 - SBUtils.getTimeLen() != 0) {
        	SBCMS.tickCounter();
        }

        try {
        	result = -1;

        	// walk up through countersignatures to the owning signed message
        	Obj = FSubject;
        	while((Obj != null) && !(Obj instanceof TElSignedCMSMessage)) {
        		if (Obj instanceof TElCMSSignature) {
        			Obj = ((TElCMSSignature)Obj).FSubject;
        		} else {
        			Obj = null;
        		}
        	}

        	if (Obj != null) {
        		Func = new TElHashFunction(TSPClient.getHashAlgorithm(), (TElCustomCryptoProvider) null);
        		try {
        			// Plain content or raw content is hashed depending on
        			// csoUsePlainContentForTimestampHashes, as in the archive v1 imprint.
        			addToDigest(Func, ((TElSignedCMSMessage)Obj).FContent, (SBCMS.csoUsePlainContentForTimestampHashes & getSigningOptions())==SBCMS.csoUsePlainContentForTimestampHashes);
        			Hash = Func.finish();
        		}
        		finally {
            			{
            				Object[] v = { Func };
            				SBUtils.freeAndNil(v);
            				Func = (TElHashFunction) v[0];
            			}        			
            		}

        		R = TSPClient.timestamp(Hash, Reply);
        		if ( R == 0 ) {
        			if(((Reply.ReplyCMS!=null) ? (Reply.ReplyCMS.length) : 0) > 0) {
        				Timestamp = new TElCMSTimestamp(this, Reply.ReplyCMS);
        				Timestamp.FTimestampType = TSBCMSTimestampType.cvtContent;
        				result = FContentTimestamps.add(Timestamp);
        			}
        		} else {
        			throw new EElCMSError(9265, R, "Failed to timestamp signature (error %d)", R);
        		}
        	} else {
        		throw new EElCMSError(9251, "No signed data found");
        	}
        } finally {
            {
                byte[][] byteArr0 = new byte[1][];
                byteArr0[0] = Hash;
                SBUtils.releaseArray(byteArr0);
                Hash = byteArr0[0];
            }
            
        }
        return result;
    }

    public final int addContentTimestamp(byte[] Timestamp) {
        TElCMSTimestamp TS = null;
        int result = 0;
        TS = new TElCMSTimestamp(this, Timestamp);
        TS.FTimestampType = TSBCMSTimestampType.cvtContent;
        result = FContentTimestamps.add(TS);
        return result;
    }

    /**
     * Adds an extra validation timestamp to the signature.
     *
     * @param TSPClient the TSP client used to obtain the timestamp
     * @param TimestampType the type of the validation timestamp
     * @return Index of the newly created timestamp, or -1 if the reply holds no CMS data
     */
    public final int addValidationTimestamp(TElCustomTSPClient TSPClient, TSBCMSTimestampType TimestampType)
    {
		TElTSPReply Reply = new TElTSPReply();
		byte[] BuggyImprint = new byte[0];
		byte[] AnotherBuggyImprint = new byte[0];
		byte[] Hash = new byte[0];
		byte[] ATSHashIndex = new byte[0];
		byte[] AttrOID = new byte[0];
		int LongSize, ReplyCode, I, Size, Err, i;
		TElCMSTimestamp Timestamp;
		boolean SerializeContent, SerializeCerts;
		TElPKCS7Message Pkcs7Msg;
		IElPKCS7SignedDataCommon Data;

        // Requests a validation timestamp of the given type. Ordinal 0 is rejected, and types
        // other than archive v2 and v3 are refused when an archive v2 timestamp read from the
        // signature already exists. For v2 and v3 the structure is serialised first so the hashed
        // bytes match what will be saved. Returns the new index or -1.
        Timestamp = null;
        Pkcs7Msg = null;
        Data = null;
        LongSize = 0;
        ATSHashIndex = new byte[0];
        if (1L - (SBUtils.getTimeLen() & 0xffffffffL) != 0L)
            SBCMS.tickCounter();
        if (getState().fpcOrdinal() != 0)
            throw new EElCMSError(9251, "No signed data found");
        else if (TimestampType.fpcOrdinal() == 0)
            throw new EElCMSError(9228, "Invalid timestamp type");
        else if (TimestampType.fpcOrdinal() != 4 && TimestampType.fpcOrdinal() != 5)
        {
            for (i = 0; i <= getValidationTimestampCount() - 1; i++)
                if (getValidationTimestamp(i).getTimestampType().fpcOrdinal() == 4
                         && !getValidationTimestamp(i).FNew)
                    throw new EElCMSError(9228, "Only validation timestamps of archival timestamp V2 type can be added to a signature that already contains archival timestamp(s) V2");
        }

        try
        {
            if (TimestampType.fpcOrdinal() == 4 || TimestampType.fpcOrdinal() == 5)
            {
                // to get a correct hash we have to serialize first.
                beforeSave();
                // Order matters: this signature's attributes are written and the signer
                // recalculated before the message's beforeSave, so the message serialises the
                // updated signer.
                FPKCS7Signer.recalculate();
                getMessage().beforeSave();
                SerializeContent = getMessage().FNew;
                // Certificates are re-serialised only when no validation timestamp of ordinal 3 or
                // 4 exists.
                SerializeCerts = true;
                // checking if we have to serialize certificates.
                for (i = 0; i <= getValidationTimestampCount() - 1; i++)
                    if (getValidationTimestamp(i).getTimestampType().fpcOrdinal() == 3
                             || getValidationTimestamp(i).getTimestampType().fpcOrdinal() == 4)
                    {
                        SerializeCerts = false;
                        break;
                    }
                Data = getSignedData();
                if (Data != null)
                    Data.preSerialize(SerializeContent, SerializeCerts);
            }
            // LongSize briefly holds the TSP client's hash algorithm and later the return value.
            LongSize = TSPClient.getHashAlgorithm();

            // the imprint routine returns the buggy imprints and the ATS hash index by reference
            byte[][] buggyRef = new byte[1][]; system.fpc_initialize_array_dynarr(buggyRef, 0); buggyRef[0] = BuggyImprint;
            byte[][] anotherBuggyRef = new byte[1][]; system.fpc_initialize_array_dynarr(anotherBuggyRef, 0); anotherBuggyRef[0] = AnotherBuggyImprint;
            byte[][] atsHashIndexRef = new byte[1][]; system.fpc_initialize_array_dynarr(atsHashIndexRef, 0); atsHashIndexRef[0] = ATSHashIndex;
            // Index -1 includes every archive timestamp and the zero date disables timestamp
            // filtering.
            Hash = calculateValidationTimestampImprint(TimestampType, LongSize, -1,
                system.fpc_enumset_from_string(TSBCMSTimestampType.cvtGeneric, "\u6800").contains(TimestampType), buggyRef, anotherBuggyRef, SBUtils.dateTimeFromOADate(0.0), atsHashIndexRef);
            BuggyImprint = buggyRef[0];
            AnotherBuggyImprint = anotherBuggyRef[0];
            ATSHashIndex = atsHashIndexRef[0];
            // For ESC and archive v2 the BuggyImprint replaces the main imprint unless
            // csoAnnexKArchiveTimestampV2Mode is set; every constructor that sets options includes
            // that flag.
            if (TimestampType.fpcOrdinal() == 1 || TimestampType.fpcOrdinal() == 4)
            {
                if ((getSigningOptions() & SBCMS.csoAnnexKArchiveTimestampV2Mode) == 0)
                    Hash = SBUtils.cloneArray(BuggyImprint);
            }

            // For archive v2 with csoIgnoreDERReqInArchiveTimestamps the unsorted-attribute hash,
            // AnotherBuggyImprint, is sent instead, overriding the previous choice.
            if (TimestampType.fpcOrdinal() == 4)
            {
                if ((getSigningOptions() & SBCMS.csoIgnoreDERReqInArchiveTimestamps) == SBCMS.csoIgnoreDERReqInArchiveTimestamps)
                    Hash = SBUtils.cloneArray(AnotherBuggyImprint);
            }

            // Reset to -1 so an empty reply returns -1.
            LongSize = -1;
            ReplyCode = TSPClient.timestamp(Hash, Reply);
            if (ReplyCode != 0)
                throw new EElCMSError(9265, ReplyCode, "Failed to timestamp signature (error %d)", ReplyCode);
            if ((Reply.ReplyCMS != null ? Reply.ReplyCMS.length : 0) > 0)
            {
                // For archive v3 the ATS hash index used for the imprint is added as an unsigned
                // attribute of the timestamp's first signer, and the reply is re-encoded with it
                // before being parsed.
                if (TimestampType.fpcOrdinal() == 5)
                {
                    // adding ATSHashIndex to the timestamp
                    Pkcs7Msg = new TElPKCS7Message();
                    try
                    {
                        Err = Pkcs7Msg.loadFromBuffer(Reply.ReplyCMS);
                        if (Err != 0)// unable to load
                            throw new EElCMSError(9229, Err, "Invalid timestamp");
                        // The V2 index OID is used unless csoUseATSHashIndexV1 is set.
                        if ((getSigningOptions() & SBCMS.csoUseATSHashIndexV1) != SBCMS.csoUseATSHashIndexV1)
                            AttrOID = TByteArrayConst.assign(SBConstants.SB_OID_ATSHASHINDEXV2);
                        else
                            AttrOID = TByteArrayConst.assign(SBConstants.SB_OID_ATSHASHINDEX);
                        // Content type ordinal 1 goes through getSignedData and ordinal 3 through
                        // getSignedAndEnvelopedData; anything else, or a message without signers,
                        // raises 9229.
                        if (Pkcs7Msg.getContentType().fpcOrdinal() == 1
                                 && Pkcs7Msg.getSignedData().getSignerCount() > 0)
                        {
                            I = Pkcs7Msg.getSignedData().getSigner(0).getUnauthenticatedAttributes().getCount();
                            Pkcs7Msg.getSignedData().getSigner(0).getUnauthenticatedAttributes().setCount(I + 1);
                            Pkcs7Msg.getSignedData().getSigner(0).getUnauthenticatedAttributes().setAttribute(I, AttrOID);
                            Pkcs7Msg.getSignedData().getSigner(0).getUnauthenticatedAttributes().getValue(I).add(ATSHashIndex);
                            // saving it back to the array reply cms; the first pass only reports the size
                            Size = 0;
							byte[][] bufRef = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef, 0); byte[][] bufRef1 = bufRef; bufRef1[0] = Reply.ReplyCMS;
							int[] sizeRef = new int[1]; sizeRef[0] = Size; Pkcs7Msg.saveToBuffer(bufRef1, sizeRef); Reply.ReplyCMS = bufRef1[0]; Size = sizeRef[0];
                            Reply.ReplyCMS = (byte[]) system.fpc_setlength_dynarr_generic(Reply.ReplyCMS, new byte[Size], false, true);
							byte[][] bufRef2 = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef2, 0); byte[][] bufRef3 = bufRef2; bufRef3[0] = Reply.ReplyCMS;
							int[] sizeRef1 = new int[1]; sizeRef1[0] = Size; Pkcs7Msg.saveToBuffer(bufRef3, sizeRef1); Reply.ReplyCMS = bufRef3[0]; Size = sizeRef1[0];
                            Reply.ReplyCMS = (byte[]) system.fpc_setlength_dynarr_generic(Reply.ReplyCMS, new byte[Size], false, true);
                        }
                        else if (Pkcs7Msg.getContentType().fpcOrdinal() == 3
                                     && Pkcs7Msg.getSignedAndEnvelopedData().getSignerCount() > 0)
                        {
                            I = Pkcs7Msg.getSignedAndEnvelopedData().getSigner(0).getUnauthenticatedAttributes().getCount();
                            Pkcs7Msg.getSignedAndEnvelopedData().getSigner(0).getUnauthenticatedAttributes().setCount(I + 1);
                            Pkcs7Msg.getSignedAndEnvelopedData().getSigner(0).getUnauthenticatedAttributes().setAttribute(I, AttrOID);
                            Pkcs7Msg.getSignedAndEnvelopedData().getSigner(0).getUnauthenticatedAttributes().getValue(I).add(ATSHashIndex);
                            // saving it back to the array reply cms; the first pass only reports the size
                            Size = 0;
							byte[][] bufRef = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef, 0); byte[][] bufRef1 = bufRef; bufRef1[0] = Reply.ReplyCMS;
							int[] sizeRef = new int[1]; sizeRef[0] = Size; Pkcs7Msg.saveToBuffer(bufRef1, sizeRef); Reply.ReplyCMS = bufRef1[0]; Size = sizeRef[0];
                            Reply.ReplyCMS = (byte[]) system.fpc_setlength_dynarr_generic(Reply.ReplyCMS, new byte[Size], false, true);
							byte[][] bufRef2 = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef2, 0); byte[][] bufRef3 = bufRef2; bufRef3[0] = Reply.ReplyCMS;
							int[] sizeRef1 = new int[1]; sizeRef1[0] = Size; Pkcs7Msg.saveToBuffer(bufRef3, sizeRef1); Reply.ReplyCMS = bufRef3[0]; Size = sizeRef1[0];
                            Reply.ReplyCMS = (byte[]) system.fpc_setlength_dynarr_generic(Reply.ReplyCMS, new byte[Size], false, true);
                        }
                        else
                            throw new EElCMSError(9229, "Invalid timestamp");
                    }
                    finally
                    {
                        Object[] bufRef2 = new Object[1]; bufRef2[0] = Pkcs7Msg;
						SBUtils.freeAndNil(bufRef2);
						Pkcs7Msg = (TElPKCS7Message)bufRef2[0];
                    }
                }
                // The new timestamp is flagged FNew so beforeSave appends it in preserve mode.
                Timestamp = new TElCMSTimestamp(this, Reply.ReplyCMS);
                Timestamp.FTimestampType = TimestampType;
                Timestamp.FNew = true;
                LongSize = FValidationTimestamps.add(Timestamp);
            }
        }
        finally
        {
			byte[][] bufRef2 = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef2, 0); byte[][] bufRef3 = bufRef2; bufRef3[0] = Hash;
            SBUtils.releaseArray(bufRef3);
			Hash = bufRef3[0];
            byte[][] bufRef4 = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef4, 0); byte[][] bufRef5 = bufRef4; bufRef5[0] = BuggyImprint;
            SBUtils.releaseArray(bufRef5);
			BuggyImprint = bufRef5[0];
            byte[][] bufRef6 = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef6, 0); byte[][] bufRef7 = bufRef6; bufRef7[0] = AnotherBuggyImprint;
            SBUtils.releaseArray(bufRef7);
			AnotherBuggyImprint = bufRef7[0];
        }
        return LongSize;
    }

    /**
     * <p>
     * Adds the complete validation data to the signature.</p>
     *
     *
     * @param Chain the certificate chain of the signer
     * @param CRLs the CRL collection to add
     * @param OCSPResponses OCSP responses to add
     * @param ReferencesOnly if true, only references are included into the signature
     */
    public final void addCompleteValidationData(TElCustomCertStorage Chain, 
        TElMemoryCRLStorage CRLs, ArrayList OCSPResponses, boolean ReferencesOnly)
    {
		ArrayList CRLList, OCSPList;
		TElCertificateLookup Lookup;
		int Idx, Idx1, i, j, k;
		TElX509Certificate IssuerCert;
		ArrayList ProcessedCerts;
		ArrayList CertList;
		ArrayList list;

		CRLList = null;
		OCSPList = null;
		Lookup = null;
		IssuerCert = null;
		ProcessedCerts = null;

		// Revocation refs and values are replaced; certificate refs and values are added to the
		// existing ones.
		FRevocationRefs.clear();
		FRevocationValues.clear();
		FRevocationRefs.setIncluded(false);
		FRevocationValues.setIncluded(false);
		CertList = new ArrayList();
		CRLList = new ArrayList();
		OCSPList = new ArrayList();
		try
		{
			// Locating the signer's issuer
			Lookup = new TElCertificateLookup(null);
			try
			{
				// The signer's issuer is looked up in Chain by subject name equal to the signer's
				// issuer name; without it error 9284 is raised.
				Lookup.setOptions((short)2);
				Lookup.getSubjectRDN().assign(getSigner().getIssuer());
				Lookup.setCriteria(2);
				Idx = Chain.findFirst(Lookup);
			}
			finally
			{
				Object[] bufRef = new Object[1]; bufRef[0] = Lookup;
				SBUtils.freeAndNil(bufRef);
				Lookup = (TElCertificateLookup)bufRef[0];
			}

			if (Idx < 0)
				throw new EElCMSError(9284, "Certificate chain is not complete");

			// adding the first CRL lookup pack
			list = new ArrayList();
			// Pack 0 holds the CRLs issued under the signer's issuer name and the OCSP responses
			// containing a response for the signer; packs 1 onward are built per chain certificate
			// in the loop below.
			for (i = 0; i <= CRLs.getCount() - 1; i++)
				if (SBRDN.compareRDN(CRLs.getCRL(i).getIssuer(), getSigner().getIssuer()))
					list.add(CRLs.getCRL(i));
			CRLList.add(list);

			// adding the first OCSP lookup pack
			list = new ArrayList();
			for (i = 0; i <= OCSPResponses.getCount() - 1; i++)
			{
				Idx1 = ((TElOCSPResponse)OCSPResponses.getItem(i)).findResponse(getSigner(), Chain.getCertificate(Idx));
				if (Idx1 >= 0)
					list.add(OCSPResponses.getItem(i));
			}
			OCSPList.add(list);

			// Creating the certificate reference list
			ProcessedCerts = new ArrayList();
			try
			{
				// Walks from the issuer upward via Chain.getIssuerCertificate until a self-signed
				// certificate, collecting each certificate and its CRL and OCSP pack. A missing
				// issuer before the root raises 9284, a repeated certificate 9283.
				while (true)
				{
					if (Idx < 0)
					{
						// Certificate is not found
						throw new EElCMSError(9284, "Certificate chain is not complete");
					}
					else
					{
						if (ProcessedCerts.indexOf(Chain.getCertificate(Idx)) >= 0)
						{
							// bad chain - references itself
							throw new EElCMSError(9283, "Bad certificate chain");
						}
						CertList.add(Chain.getCertificate(Idx));
						ProcessedCerts.add(Chain.getCertificate(Idx));

						// adding the next CRL lookup pack
						list = new ArrayList();
						for (i = 0; i <= CRLs.getCount() - 1; i++)
							if (SBRDN.compareRDN(CRLs.getCRL(i).getIssuer(), Chain.getCertificate(Idx).getIssuerRDN()))
								list.add(CRLs.getCRL(i));
						CRLList.add(list);
						// k is both the issuer used for this certificate's OCSP pack and the next
						// index; for a certificate that is not self-signed, k below 0 makes the
						// next iteration raise 9284.
						k = Chain.getIssuerCertificate(Chain.getCertificate(Idx));
						if (k < 0)
							IssuerCert = null;
						else
							IssuerCert = Chain.getCertificate(k);

						// adding the next OCSP lookup pack
						list = new ArrayList();
						for (i = 0; i <= OCSPResponses.getCount() - 1; i++)
						{
							Idx1 = ((TElOCSPResponse)OCSPResponses.getItem(i)).findResponse(Chain.getCertificate(Idx), IssuerCert);
							if (Idx1 >= 0)
								list.add(OCSPResponses.getItem(i));
						}
						OCSPList.add(list);
						if (Chain.getCertificate(Idx).getSelfSigned())// self - signed
							break;
						Idx = k;
					}
				}
			}
			finally
			{
				Object[] bufRef = new Object[1]; bufRef[0] = ProcessedCerts;
				SBUtils.freeAndNil(bufRef);
				ProcessedCerts = (ArrayList)bufRef[0];
			}

			// generating references
			FCertificateRefs.setIncluded(true);
			FRevocationRefs.setIncluded(true);
			// Revocation ref 0 belongs to the signer and ref i+1 to chain certificate i, the order
			// validateChain consumes them in. Example: chain [intermediate, root] yields 2
			// certificate refs and 3 revocation refs.
			Idx = FRevocationRefs.add();
			FRevocationRefs.getRevocationRef(Idx).import_((ArrayList)CRLList.getItem(0), (ArrayList)OCSPList.getItem(0));
            for (i = 0; i <= CertList.getCount() - 1; i++)
            {
				Idx = FCertificateRefs.add();
				// Certificate refs are built with hash algorithm 28929.
				FCertificateRefs.getCertID(Idx).import_((TElX509Certificate)CertList.getItem(i), 28929);
				Idx = FRevocationRefs.add();
                FRevocationRefs.getRevocationRef(Idx).import_((ArrayList)CRLList.getItem(i + 1), (ArrayList)OCSPList.getItem(i + 1));
            }
            // adding values if requested
            if (!ReferencesOnly)
            {
				// For values, each chain certificate is added together with the CRLs and OCSP
				// responses of the pack with the same index.
				FRevocationValues.setIncluded(true);
				for (i = 0; i <= CertList.getCount() - 1; i++)
				{
					FCertificateValues.add((TElX509Certificate)CertList.getItem(i), true);
					list = (ArrayList)CRLList.getItem(i);
					for (j = 0; j <= list.getCount() - 1; j++)
					{
						Idx = FRevocationValues.addCRL();
						FRevocationValues.getCRL(Idx).assign((TElAbstractCRL)list.getItem(j));
					}
					list = (ArrayList)OCSPList.getItem(i);
					for (j = 0; j <= list.getCount() - 1; j++)
					{
						Idx = FRevocationValues.addOCSPResponse();
						FRevocationValues.getOCSPResponse(Idx).assign((TElOCSPResponse)list.getItem(j));
					}
				}
            }
		}
		finally
		{
			Object[] bufRef = new Object[1]; bufRef[0] = CertList;
			SBUtils.freeAndNil(bufRef);
			CertList = (ArrayList)bufRef[0];
			bufRef = new Object[1]; bufRef[0] = CRLList;
			SBUtils.freeAndNil(bufRef);
			CRLList = (ArrayList)bufRef[0];
			bufRef = new Object[1]; bufRef[0] = OCSPList;
			SBUtils.freeAndNil(bufRef);
			OCSPList = (ArrayList)bufRef[0];
		}
    }

    /** <p>
    Adds one item of the complete validation data to the signature.</p>
    
    @param Cert An empty certificate object is expected on the first call
    to this method.
    @param CRLs The CRL collection to add
    @param OCSPResponses OCSP Responses to add
    @param ReferencesOnly If true, only references are included into the
    signature. */
    public final void addCompleteValidationDataItem(TElX509Certificate Cert, TElMemoryCRLStorage CRLs, ArrayList OCSPResponses, boolean ReferencesOnly)
    {
		int Idx, Idx1, i;


		// Incremental variant: the first call, with Cert null, adds the signer's revocation ref;
		// each later call adds a certificate ref for Cert and its revocation ref, producing the
		// same layout as addCompleteValidationData.
		FCertificateRefs.setIncluded(true);
		FRevocationRefs.setIncluded(true);
		FRevocationValues.setIncluded(!ReferencesOnly);
		// A non-null Cert while both ref lists are still empty is rejected with 9224.
		if ((FCertificateRefs.getCertIDCount() == 0) && (FRevocationRefs.getRefCount() == 0) && (Cert != null))
			throw new EElCMSError(9224, "Empty certificate object is expected on the first call to this method");

		Idx = FRevocationRefs.add();
		FRevocationRefs.getRevocationRef(Idx).import2(CRLs, OCSPResponses);

		if (Cert != null)
		{
			Idx = FCertificateRefs.add();
			FCertificateRefs.getCertID(Idx).import_(Cert, 28929);
		}

		if (!ReferencesOnly)
		{
			FRevocationValues.setIncluded(true);
			if (Cert != null)
				FCertificateValues.add(Cert, true);
			for (i = 0; i <= CRLs.getCount() - 1; i++)
			{
				Idx1 = FRevocationValues.addCRL();
				FRevocationValues.getCRL(Idx1).assign(CRLs.getCRL(i));
			}
			for (i = 0; i <= OCSPResponses.getCount() - 1; i++)
			{
				Idx1 = FRevocationValues.addOCSPResponse();
				FRevocationValues.getOCSPResponse(Idx1).assign((TElOCSPResponse)OCSPResponses.getItem(i));
			}
		}
    }

    /**
     * Removes a countersignature.
     *
     * @param Index index of the countersignature to be deleted
     */
    public final void removeCountersignature(int Index)
    {

        ((TElCMSSignature)FCountersignatures.getItem(Index)).Free();
        // The countersignature is freed before its slot is removed, so a reference the caller
        // still holds must not be used.
        FCountersignatures.removeAt(Index);
    }

    /**
     * Deletes a timestamp from the signature.
     *
     * @param Index index of the timestamp to be deleted
     */
    public final void removeTimestamp(int Index)
    {

        ((TElCMSTimestamp)FTimestamps.getItem(Index)).Free();
        // The timestamp object is freed before removal, as with countersignatures.
        FTimestamps.removeAt(Index);
    }

    /**
     * Deletes a content timestamp from the signature.
     *
     * @param Index index of the content timestamp to be deleted
     */
    public final void removeContentTimestamp(int Index)
    {

        ((TElCMSTimestamp)FContentTimestamps.getItem(Index)).Free();
        FContentTimestamps.removeAt(Index);
    }
    // Shared state between findSigningCertificate and its storage lookup helper
    private static final class FindSigningCertificateVars {
        /**
         * This signature, whose signer identifier findCertInStorage looks up in every storage
         * along the chain.
         */
        public TElCMSSignature self;
    }

    public final void removeValidationTimestamp(int Index) {
        // Removing a timestamp that came from the parsed signature ends preserve mode, so the next
        // beforeSave regenerates the unsigned attributes; removing one not yet saved keeps the
        // existing list.
        if (!((TElCMSTimestamp) FValidationTimestamps.getItem(Index)).FNew) {
            FPreserveUnsignedAttributes = false;
        }

        ((TElCMSTimestamp) FValidationTimestamps.getItem(Index)).Free();
        FValidationTimestamps.removeAt(Index);
    }

    public final void clearCountersignatures() {
        int Last;
        int Index = 0;
        Last = FCountersignatures.getCount() - 1;
        Index = 0;
        // Each element is freed before the list is cleared; an empty list skips the loop.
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
        // Clearing validation timestamps also ends preserve mode.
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

    /**
     * Signs locally with Cert's private key; Chain, when given, supplies additional certificates
     * for the message.
     */
    public final void sign(TElX509Certificate Cert, TElCustomCertStorage Chain) {
        internalSign(Cert, Chain, false, (TSBCMSRemoteSignCallback) new TSBCMSRemoteSignCallback(), false, null);
    }

    /**
     * Remote signing without external hash calculation: the callback receives the digest to sign.
     */
    public final void signRemote(TElX509Certificate Cert, TSBCMSRemoteSignCallback callback, TObject Param, TElCustomCertStorage Chain) {
        TSBCMSRemoteSignCallback SignCallback = new TSBCMSRemoteSignCallback();
        callback.fpcDeepCopy(SignCallback);

        signRemote(Cert, SignCallback, false, Param, Chain);
    }

    /**
     * Remote signing: the callback produces the signature value; with ExternalHashCalculation it
     * receives the encoded signed attributes instead of a digest.
     */
    public final void signRemote(TElX509Certificate Cert, TSBCMSRemoteSignCallback callback,
                    boolean ExternalHashCalculation, TObject Param, TElCustomCertStorage Chain) {
        TSBCMSRemoteSignCallback SignCallback = new TSBCMSRemoteSignCallback();
        callback.fpcDeepCopy(SignCallback);

        internalSign(Cert, Chain, true, SignCallback, ExternalHashCalculation, Param);
    }

    /**
     * Cryptographic check only, using OnCertificateNeeded to locate the signer certificate; the
     * result is also mapped into FLastValidationResult.
     */
    public final TSBCMSSignatureValidity validate() {
        TSBCMSSignatureValidity csvValid = TSBCMSSignatureValidity.csvValid;
        if ((1L - ((long) (SBUtils.getTimeLen()) & 0xffffffffL)) != 0) {
            SBCMS.tickCounter();
        }

        TSBCMSSignatureValidity result = internalValidate(FOnCertificateNeeded);

        int Ordinal;
        Ordinal = result.fpcOrdinal();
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

    /**
     * Advanced validation without a certificate validator.
     */
    public final TSBCMSAdvancedSignatureValidity validate(short Options) {
        TSBCMSAdvancedSignatureValidity casvValid = TSBCMSAdvancedSignatureValidity.casvValid;
        TSBCMSAdvancedSignatureValidity result = validate(null, Options);

        return result;
    }

    /**
     * Advanced validation: collects all message certificates into a temporary storage, prepares
     * the optional validator, and runs internalValidate with handlers that route through this
     * object's events. The temporary storages are freed and the internal storage fields reset to
     * null afterwards.
     */
    public final TSBCMSAdvancedSignatureValidity validate(TElX509CertificateValidator Validator, short Options) {
        TSBCMSAdvancedSignatureValidity result = TSBCMSAdvancedSignatureValidity.casvValid;
        TElSignedCMSMessage Msg = null;
        if ((1L - ((long) (SBUtils.getTimeLen()) & 0xffffffffL)) != 0) {
            SBCMS.tickCounter();
        }

        Msg = getMessage();
        if (Msg == null) {
            throw new EElCMSError(9251, "No signed message found");
        }

        TElMemoryCertStorage Storage = (TElMemoryCertStorage) new TElMemoryCertStorage(null);
        try {
            TElMemoryCertStorage TrustedStorage = (TElMemoryCertStorage) new TElMemoryCertStorage(null);
            try {
                FInternalCertStorage = Storage;
                FInternalTrustedCertStorage = TrustedStorage;

                Msg.extractAllCertificates(Storage);

                if (Validator != null) {
                    prepareValidator(Msg, Validator, Options);
                }


                // Each handler is created from this object, a method name and that method's
                // parameter types, which must match the corresponding handleChildren method
                // declared in this class.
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
     * Looks for this signature's signer certificate along the parent chain: each signature's
     * certificate values and the internal storage, each timestamp's certificates, and finally the
     * message's certificates and certificate storage. If nothing is found, the handler is asked
     * with a lookup by key identifier or by issuer and serial.
     */
    public final TElX509Certificate findSigningCertificate(TSBCMSCertificateNeededEvent event) {
        final FindSigningCertificateVars frame = new FindSigningCertificateVars();
        TSBCMSCertificateNeededEvent CertNeededHandler = new TSBCMSCertificateNeededEvent();
        event.fpcDeepCopy(CertNeededHandler);

        TElX509Certificate result = null;
        TObject Elem = null;
        TElCertificateLookup EvLookup = null;

        frame.self = this;
        result = null;
        Elem = frame.self;

        while (true) {

            if (Elem instanceof TElCMSSignature) {
                result = findCertInStorage(frame, ((TElCMSSignature) Elem).getCertificateValues());
                if (result != null) {
                    break;
                }

                // The internal storage searched here belongs to this signature, not to the element
                // being visited, and is searched at every signature level.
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
                // The walk ends at the first element that is neither a signature nor a timestamp;
                // a message is searched, anything else ends without a result.
                if (Elem instanceof TElSignedCMSMessage) {
                    result = findCertInStorage(frame, ((TElSignedCMSMessage) Elem).getCertificates());
                    if (result == null) {
                        result = findCertInStorage(frame, ((TElSignedCMSMessage) Elem).getCertStorage());
                    }
                }
                break;
            }
        }

        if (result == null && ((TSBCMSCertificateNeededEvent) CertNeededHandler).method.code != null) {
            EvLookup = (TElCertificateLookup) new TElCertificateLookup(null);
            try {
                EvLookup.setOptions((short) 2);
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
     * Builds a lookup for frame.self's signer identifier and returns the first match in St, or
     * null when St is null or has no match. With csoCompareRDNAsStrings the lookup gets option bit
     * 4 in addition to 2.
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
        result = findSigningCertificate((TSBCMSCertificateNeededEvent) new TSBCMSCertificateNeededEvent(this, "handleCertNeededEmpty",  types_1));

        return result;
    }

    /**
     * PKCS#1 asynchronous signing without DC parameters or additional data.
     */
    public final void initiateAsyncSign(TElX509Certificate Cert, TElCustomCertStorage Chain, TElDCAsyncState[] State) {
        TElDCAsyncState[] States = new TElDCAsyncState[1];
        States[0] = State[0];
        initiateAsyncSignPKCS1(Cert, Chain, null, SBUtils.emptyArray(), States);
        State[0] = States[0];
    }

    /**
     * The signing method comes from Pars: ordinal 1 selects PKCS#7 and 0 PKCS#1; Pars must be
     * non-null here.
     */
    public final void initiateAsyncSign(TElX509Certificate Cert, TElCustomCertStorage Chain, TElDCParameters Pars, TElDCAsyncState[] State) {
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

    /**
     * Delegates to the PKCS#1 overload with no certificate or chain.
     */
    public final void initiateAsyncSign(TElDCAsyncState[] State) {
        TElDCAsyncState[] States = new TElDCAsyncState[1];
        States[0] = State[0];
        initiateAsyncSign(null, null, States);
        State[0] = States[0];
    }

    /**
     * Selects PKCS#7 (ordinal 1) or PKCS#1 (ordinal 0) directly, without certificate, chain or
     * parameters.
     */
    public final void initiateAsyncSign(TSBDCAsyncSignMethod AsyncSignMethod, TElDCAsyncState[] State) {
        switch ((AsyncSignMethod).fpcOrdinal()) {
        case 1:
            {
                TElDCAsyncState[] States = new TElDCAsyncState[1];
                States[0] = State[0];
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

    /**
     * Delegates to the overload that reads the method from Pars, without certificate or chain.
     */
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
        // When Pars is given, its method overrides AsyncSignMethod.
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

	/**
	 * Finishes an asynchronous signature. The state must be of type standard with a pkcs1sig or
	 * pkcs7sig subtype; the first matching response message is used, and an error message raises
	 * its code. For PKCS#1 the returned value becomes this signer's signature once the request
	 * identifier matches; for PKCS#7 the returned message replaces the base message.
	 */
	public final void completeAsyncSign(final TElDCAsyncState AsyncState) {
		byte[] SigID, TmpSigID, RDNValue, OpResult, ExtData;
		TElDCOperationResponseMessage RespMsg;
		int i, Idx, Tag;
		boolean Basic, Extended;
		TElMemoryCertStorage Store;
		TElSignedCMSMessage Msg;
		TElX509Certificate Cert, SigningCert;
		TElPKCS7Message TmpMsg;

		SigID = new byte[0];
		TmpSigID = new byte[0];
		RDNValue = new byte[0];
		OpResult = new byte[0];
		ExtData = new byte[0];
		RespMsg = null;
		i = 0;
		Idx = 0;
		Store = null;
		Msg = null;
		SigningCert = null;
		Cert = null;
		Tag = 0;
		Basic = false;
		Extended = false;
		TmpMsg = null;
		try {
			Basic = AsyncState.subtypePresent("pkcs1sig");
			Extended = AsyncState.subtypePresent("pkcs7sig");
			if ((0 != SBUtils.compareStr(SBStrUtils.lowerCase(AsyncState.getStateType()), SBStrUtils.lowerCase("standard"))) || ((!Basic) && (!Extended))) {
				throw new EElCMSError(131073, "Bad asynchronous state");
			}
			RespMsg = null;
			// Messages are scanned in order; an error message met before a matching response
			// aborts with 131075.
			for (i = 0; i <= AsyncState.getMessages().getCount() - 1; i++) {
				if ((AsyncState.getMessages().getMessage(i) instanceof TElDCOperationResponseMessage)
						&&
							((Basic && (((TElDCOperationResponseMessage)AsyncState.getMessages().getMessage(i)).getOperation().fpcOrdinal() == 1)) ||
							 (Extended && (((TElDCOperationResponseMessage)AsyncState.getMessages().getMessage(i)).getOperation().fpcOrdinal() == 2))
							)
							) {
					RespMsg = (TElDCOperationResponseMessage)AsyncState.getMessages().getMessage(i);
					break;
				}
				else if (AsyncState.getMessages().getMessage(i) instanceof TElDCErrorMessage) {
					throw new EElCMSError(131075, ((TElDCErrorMessage)AsyncState.getMessages().getMessage(i)).getErrorMessage(), ((TElDCErrorMessage)AsyncState.getMessages().getMessage(i)).getCode());
				}
			}
			OpResult = SBDCDef.defaultDCRequestFactory().extractAdditionalData(AsyncState);
			// Without a response or without additional data nothing can be matched to this
			// signature: 131074.
			if ((RespMsg == null) || ((OpResult != null ? OpResult.length : 0) == 0)) {
				throw new EElCMSError(131074, "Bad asynchronous data");
			}
			if ((RespMsg.getOriginalMessage() == null) || (!(RespMsg.getOriginalMessage() instanceof TElDCOperationRequestMessage))) {
				throw new EElCMSError(131074, "Bad asynchronous data");
			}
			{
				{
					byte[][] SigIDRef = new  byte[1][];
					SigIDRef[0] = SigID;
					byte[][] ExtDataRef = new  byte[1][];
					ExtDataRef[0] = ExtData;
					Class SelfClass = TElCMSSignature.this.getClass();
					decodeAsyncData(SelfClass, OpResult, SigIDRef, ExtDataRef);
					SigID = SigIDRef[0];
					ExtData = ExtDataRef[0];
				}
				// The PKCS#7 branch runs only when the PKCS#1 subtype is absent; with both
				// subtypes the PKCS#1 branch runs.
				if (!Basic) {
					if (Extended) {
						TmpMsg = new TElPKCS7Message();
						try {
							if (TmpMsg.loadFromBuffer(RespMsg.getOperationResult()) != 0) {
								throw new EElCMSError(131074, "Bad asynchronous data");
							}
							getMessage().switchBaseMessage(TmpMsg);
						}
						catch (Throwable e) {
							// the temporary message is released only on failure; otherwise it is handed over to the signed message
							Object[] tempVar = new Object[] {TmpMsg};
							SBUtils.freeAndNil(tempVar);
							TmpMsg = (TElPKCS7Message)tempVar[0];
							throw e;
						}
					}
				}
				else {
					// The identifier stored by the initiating call is read back from the signer's
					// unsigned attributes and unwrapped before comparison; a missing attribute
					// leaves it empty and raises 131074 before anything is removed.
					Idx = -1;
					for (i = 0; i <= FPKCS7Signer.getUnauthenticatedAttributes().getCount() - 1; i++) {
						if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBCMS.SB_OID_ELDOS_PKI_CMS_ASYNCID))) {
							TmpSigID = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(0));
							Idx = i;
							break;
						}
					}
					int[] TagRef = new int[1];
					TmpSigID = SBASN1Tree.unformatAttributeValue(TmpSigID, TagRef);
					Tag = TagRef[0];
					if (((TmpSigID != null ? TmpSigID.length : 0) == 0) || (!SBUtils.compareContent(SigID, TmpSigID))) {
						throw new EElCMSError(131074, "Bad asynchronous data");
					}
					// The identifier attribute is removed from both the signer and the custom list
					// so it is not written into the final signature.
					FPKCS7Signer.getUnauthenticatedAttributes().remove(Idx);
					for (i = 0; i <= FCustomUnsignedAttributes.getCount() - 1; i++) {
						if (SBUtils.compareContent(FCustomUnsignedAttributes.getAttribute(i), TByteArrayConst.assign(SBCMS.SB_OID_ELDOS_PKI_CMS_ASYNCID))) {
							FCustomUnsignedAttributes.remove(i);
							break;
						}
					}
					FPKCS7Signer.setEncryptedDigest(RespMsg.getOperationResult());
					Store = new TElMemoryCertStorage(null);
					try {
						SigningCert = null;
						Cert = new TElX509Certificate(null);
						try {
							// Certificates come from the response's key RDN: the first
							// signing-certificate entry becomes SigningCert; other certificate
							// entries are collected only with csoIncludeCertToMessage, and without
							// that option the loop stops after the signing certificate.
							for (i = 0; i <= RespMsg.getKeysRDN().getCount() - 1; i++) {
								RDNValue = RespMsg.getKeysRDN().getValue(i);
								if ((SigningCert == null) && (SBUtils.compareContent(RespMsg.getKeysRDN().getOID(i), TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE)))) {
									SigningCert = new TElX509Certificate(null);
									SigningCert.loadFromBuffer(RDNValue);
									if ((getSigningOptions() & SBCMS.csoIncludeCertToMessage) != SBCMS.csoIncludeCertToMessage) {
										break;
									}
									Store.add(SigningCert, false);
								}
								else if (((getSigningOptions() & SBCMS.csoIncludeCertToMessage) == SBCMS.csoIncludeCertToMessage) && (SBUtils.compareContent(RespMsg.getKeysRDN().getOID(i), TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_CERTIFICATE)))) {
									Cert.loadFromBuffer(RDNValue);
									Store.add(Cert, false);
								}
							}
							// Without a signing certificate the issuer fields cannot be filled:
							// 9252.
							if (SigningCert == null) {
								throw new EElCMSError(9252, "No signing certificate available");
							}
							// Issuer fields come from the returned certificate, since initiation
							// may have run without a certificate.
							adjustIssuerFields(SigningCert);
							{
								// Collected certificates are added to the message when not already
								// present.
								Msg = getMessage();
								for (i = 0; i <= ((TElCustomCertStorage)Store).getCount() - 1; i++) {
									if (Msg.getCertificates().indexOf(((TElCustomCertStorage)Store).getCertificate(i)) < 0) {
										Msg.getCertificates().add(((TElCustomCertStorage)Store).getCertificate(i), false);
									}
								}
							}
						}
						finally {
							Object[] tempVar2 = new Object[] {Cert};
							SBUtils.freeAndNil(tempVar2);
							Cert = (TElX509Certificate)tempVar2[0];
							if (SigningCert != null) {
								Object[] tempVar3 = new Object[] {SigningCert};
								SBUtils.freeAndNil(tempVar3);
								SigningCert = (TElX509Certificate)tempVar3[0];
							}
						}
					}
					finally {
						Object[] tempVar4 = new Object[] {Store};
						SBUtils.freeAndNil(tempVar4);
						Store = (TElMemoryCertStorage)tempVar4[0];
					}
				}
			}
		}
		finally {
	        byte[][] RDNValueRef = new byte[][] {RDNValue};
	        byte[][] SigIDRef = new byte[][] {SigID};
	        byte[][] TmpSigIDRef = new byte[][] {TmpSigID};
	        SBUtils.releaseArrays(RDNValueRef, SigIDRef, TmpSigIDRef);
	        RDNValue = RDNValueRef[0];
	        SigID = SigIDRef[0];
	        TmpSigID = TmpSigIDRef[0];
		}
	}
	
	/**
	 * Returns a copy of the caller data packed into the request, without completing the signature.
	 */
	public static byte[] extractAdditionalDataFromAsyncState(final Class<? extends TElCMSSignature> c, final TElDCAsyncState State) {
		byte[] result = new byte[0];
		byte[] OpResult, SigID, AdditionalData;

		OpResult = new byte[0];
		SigID = new byte[0];
		AdditionalData = new byte[0];
		OpResult = SBDCDef.defaultDCRequestFactory().extractAdditionalData(State);
		{
			byte[][] SigIDRef = new byte[1][];
			SigIDRef[0] = SigID;
			byte[][] AdditionalDataRef = new byte[1][];
			AdditionalDataRef[0] = AdditionalData;
			decodeAsyncData(c, OpResult, SigIDRef, AdditionalDataRef);
			SigID = SigIDRef[0];
			AdditionalData = AdditionalDataRef[0];
		}
		result = SBUtils.cloneArray(AdditionalData);
		byte[][] SigIDRelease = new byte[][] {SigID};
		SBUtils.releaseArray(SigIDRelease);
		SigID = SigIDRelease[0];
		byte[][] AdditionalDataRelease = new byte[][] {AdditionalData};
		SBUtils.releaseArray(AdditionalDataRelease);
		AdditionalData = AdditionalDataRelease[0];
		return result;
	}

	/**
	 * Re-serialises the owning message; getMessage raises 9282 when this signature is not attached
	 * to one.
	 */
	public final void updateCMS() {
		getSignedCMSMessage().beforeSave();
	}

	public int getPublicKeyAlgorithm() {
		int result = 0;
		result = FPublicKeyAlgorithm;
		return result;
	}

	public void setPublicKeyAlgorithm(final int __fpc_newval__) {
		FPublicKeyAlgorithm = __fpc_newval__;
	}

	public int getFingerprintAlgorithm() {
		int result = 0;
		result = FFingerprintAlgorithm;
		return result;
	}

	public void setFingerprintAlgorithm(final int __fpc_newval__) {
		FFingerprintAlgorithm = __fpc_newval__;
	}

	public TElPKCS7Attributes getCustomSignedAttributes() {
		TElPKCS7Attributes result = null;
		result = FCustomSignedAttributes;
		return result;
	}

	public TElPKCS7Attributes getCustomUnsignedAttributes() {
		TElPKCS7Attributes result = null;
		result = FCustomUnsignedAttributes;
		return result;
	}

	public TSBCMSAdvancedSignatureValidity getLastValidationResult() {
		TSBCMSAdvancedSignatureValidity result = TSBCMSAdvancedSignatureValidity.casvValid;
		result = FLastValidationResult;
		return result;
	}

	public TSBCertificateValidity getLastValidatorValidity() {
		TSBCertificateValidity result = TSBCertificateValidity.cvOk;
		result = FValLastValidity;
		return result;
	}

	public int getLastValidatorReason() {
		int result = 0;
		result = FValLastReason;
		return result;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] getContentType() {
		byte[] result = new byte[0];
		result = FContentType;
		return result;
	}

	public Date getSigningTime() {
		Date result = null;
		result = FSigningTime;
		return result;
	}

	public void setSigningTime(final Date __fpc_newval__) {
		FSigningTime = __fpc_newval__;
	}

	public TElCMSSignaturePolicy getSignaturePolicy() {
		TElCMSSignaturePolicy result = null;
		result = FSignaturePolicy;
		return result;
	}

	public TElCMSContentHints getContentHints() {
		TElCMSContentHints result = null;
		result = FContentHints;
		return result;
	}

	public byte[] getContentIdentifier() {
		byte[] result = new byte[0];
		result = FContentIdentifier;
		return result;
	}

	public TElCMSContentReference getContentReference() {
		TElCMSContentReference result = null;
		result = FContentReference;
		return result;
	}

	public TElCMSCommitmentTypeIndication getCommitmentTypeIndication() {
		TElCMSCommitmentTypeIndication result = null;
		result = FCommitmentTypeIndication;
		return result;
	}

	/**
	 * Replaces the property object; the previous one is not freed here, and Destroy frees
	 * whichever object the field holds at that time.
	 */
	public void setCommitmentTypeIndication(final TElCMSCommitmentTypeIndication __fpc_newval__) {
		FCommitmentTypeIndication = __fpc_newval__;
	}

	public TElCMSSignerLocation getSignerLocation() {
		TElCMSSignerLocation result = null;
		result = FSignerLocation;
		return result;
	}

	public TElCMSSigningCertificate getSigningCertificate() {
		TElCMSSigningCertificate result = null;
		result = FSigningCertificate;
		return result;
	}

	public byte[] getMessageDigest() {
		byte[] result = new byte[0];
		result = FMessageDigest;
		return result;
	}

	public String getMimeType() {
		String result = "";
		result = FMimeType;
		return result;
	}

	public void setMimeType(final String __fpc_newval__) {
		FMimeType = __fpc_newval__;
	}

	public TElCMSCertificateRefs getCertificateRefs() {
		TElCMSCertificateRefs result = null;
		result = FCertificateRefs;
		return result;
	}

	public TElCustomCertStorage getCertificateValues() {
		TElCustomCertStorage result = null;
		result = FCertificateValues;
		return result;
	}

	public TElCMSRevocationRefs getRevocationRefs() {
		TElCMSRevocationRefs result = null;
		result = FRevocationRefs;
		return result;
	}

	public TElCMSRevocationValues getRevocationValues() {
		TElCMSRevocationValues result = null;
		result = FRevocationValues;
		return result;
	}

	public TElCMSSignerAttributes getSignerAttributes() {
		TElCMSSignerAttributes result = null;
		result = FSignerAttributes;
		return result;
	}

	public TElCMSSignaturePolicyStore getSignaturePolicyStore() {
		TElCMSSignaturePolicyStore result = null;
		result = FSignaturePolicyStore;
		return result;
	}

	public TSBCMSSignatureState getState() {
		TSBCMSSignatureState result = TSBCMSSignatureState.cssSigned;
		result = FState;
		return result;
	}

	public int getSigningOptions() {
		int result = 0;
		result = FSigningOptions;
		return result;
	}

	public void setSigningOptions(final int __fpc_newval__) {
		FSigningOptions = __fpc_newval__;
	}

	public boolean getUsePSS() {
		boolean result = false;
		result = FUsePSS;
		return result;
	}

	public void setUsePSS(final boolean __fpc_newval__) {
		FUsePSS = __fpc_newval__;
	}

	public boolean getUseCachedDigests() {
		boolean result = false;
		result = FUseCachedDigests;
		return result;
	}

	public void setUseCachedDigests(final boolean __fpc_newval__) {
		FUseCachedDigests = __fpc_newval__;
	}

	public boolean getLiberalMode() {
		boolean result = false;
		result = FLiberalMode;
		return result;
	}

	public void setLiberalMode(final boolean __fpc_newval__) {
		FLiberalMode = __fpc_newval__;
	}

	public boolean getAuthenticodeMode() {
		boolean result = false;
		result = FAuthenticodeMode;
		return result;
	}

	public void setAuthenticodeMode(final boolean __fpc_newval__) {
		FAuthenticodeMode = __fpc_newval__;
	}

	public TSBCMSBeforeSignEvent getOnBeforeSign() {
		TSBCMSBeforeSignEvent result = new TSBCMSBeforeSignEvent();
		FOnBeforeSign.fpcDeepCopy(result);
		return result;
	}

	public void setOnBeforeSign(final TSBCMSBeforeSignEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnBeforeSign);
	}

	public TSBCMSBeforeVerifyEvent getOnBeforeVerify() {
		TSBCMSBeforeVerifyEvent result = new TSBCMSBeforeVerifyEvent();
		FOnBeforeVerify.fpcDeepCopy(result);
		return result;
	}

	public void setOnBeforeVerify(final TSBCMSBeforeVerifyEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnBeforeVerify);
	}

	public TSBCMSCertificateNeededEvent getOnCertificateNeeded() {
		TSBCMSCertificateNeededEvent result = new TSBCMSCertificateNeededEvent();
		FOnCertificateNeeded.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateNeeded(final TSBCMSCertificateNeededEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnCertificateNeeded);
	}

	public TSBCMSCertificateTrustedEvent getOnIsCertificateTrusted() {
		TSBCMSCertificateTrustedEvent result = new TSBCMSCertificateTrustedEvent();
		FOnIsCertificateTrusted.fpcDeepCopy(result);
		return result;
	}

	public void setOnIsCertificateTrusted(final TSBCMSCertificateTrustedEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnIsCertificateTrusted);
	}

	public TSBCMSCRLNeededEvent getOnCRLNeeded() {
		TSBCMSCRLNeededEvent result = new TSBCMSCRLNeededEvent();
		FOnCRLNeeded.fpcDeepCopy(result);
		return result;
	}

	public void setOnCRLNeeded(final TSBCMSCRLNeededEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnCRLNeeded);
	}

	public TSBCMSOCSPResponseNeededEvent getOnOCSPResponseNeeded() {
		TSBCMSOCSPResponseNeededEvent result = new TSBCMSOCSPResponseNeededEvent();
		FOnOCSPResponseNeeded.fpcDeepCopy(result);
		return result;
	}

	// Setters copy the new handler into the existing event field; getters return a copy of it.
	public void setOnOCSPResponseNeeded(TSBCMSOCSPResponseNeededEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(this.FOnOCSPResponseNeeded);
	} 

	public TSBCMSItemValidatedEvent getOnItemValidated() {
		TSBCMSItemValidatedEvent result = new TSBCMSItemValidatedEvent();
		((FpcBaseProcVarType) this.FOnItemValidated).fpcDeepCopy(result);
		return result;
	}

	public void setOnItemValidated(TSBCMSItemValidatedEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(this.FOnItemValidated);
	}

	public TSBProgressEvent getOnProgress() {
		TSBProgressEvent result = new TSBProgressEvent();
		((FpcBaseProcVarType) this.FOnProgress).fpcDeepCopy(result);
		return result;
	}

	public void setOnProgress(TSBProgressEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(this.FOnProgress);
	} 

	/**
	 * Only the event fields are created here; the signer, property objects and lists all remain
	 * null.
	 */
	public TElCMSSignature() {
		this.FOnBeforeSign = new TSBCMSBeforeSignEvent();
		this.FOnBeforeVerify = new TSBCMSBeforeVerifyEvent();
		this.FOnCertificateNeeded = new TSBCMSCertificateNeededEvent();
		this.FOnIsCertificateTrusted = new TSBCMSCertificateTrustedEvent();
		this.FOnProgress = new TSBProgressEvent();
		this.FOnCRLNeeded = new TSBCMSCRLNeededEvent();
		this.FOnOCSPResponseNeeded = new TSBCMSOCSPResponseNeededEvent();
		this.FOnItemValidated = new TSBCMSItemValidatedEvent();
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
