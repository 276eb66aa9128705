package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElX509Certificate;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * A CMS signer info seen through typed properties. The PKCS#7 signer holds the raw attributes, and
 * adjustSignerInfo sorts them into the fields below.
 */
public class TElCMSSignature extends TObject {

protected TElPKCS7Signer FPKCS7Signer;
protected ArrayList FCountersignatures;
protected ArrayList FTimestamps;
protected ArrayList FContentTimestamps;
protected ArrayList FValidationTimestamps;
protected TElPKCS7Attributes FCustomSignedAttributes;
protected TElPKCS7Attributes FCustomUnsignedAttributes;
protected byte[] FContentType;
protected String FMimeType;
protected Date FSigningTime;
protected TElCMSSignaturePolicy FSignaturePolicy;
protected TElCMSSigningCertificate FSigningCertificate;
protected TElCMSContentHints FContentHints;
protected byte[] FContentIdentifier;
protected TElCMSContentReference FContentReference;
protected TElCMSCommitmentTypeIndication FCommitmentTypeIndication;
protected TElCMSSignerLocation FSignerLocation;
protected TElCMSCertificateRefs FCertificateRefs;
protected TElCustomCertStorage FCertificateValues;
protected TElCMSRevocationRefs FRevocationRefs;
protected TElCMSRevocationValues FRevocationValues;
protected byte[] FMessageDigest;
protected TElCMSSignerAttributes FSignerAttributes;
protected TElCMSSignaturePolicyStore FSignaturePolicyStore;
protected boolean FPreserveUnsignedAttributes;

// Sorts the unsigned and signed attributes of the PKCS#7 signer into the signature's typed
// properties and timestamp lists; attributes that are not recognized go to the custom lists.
protected final void adjustSignerInfo() {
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

    // Everything filled from the unsigned attributes is reset first, so a repeated call does not
    // append a second copy of counter signatures, timestamps or certificate values.
    clearCountersignatures();
    clearTimestamps();
    FCertificateRefs.clear();
    FCertificateValues.clear();
    FSignaturePolicyStore.clear();
    // Marked absent after clearing, so the store reads as not included unless the loop finds its
    // attribute.
    FSignaturePolicyStore.setIncluded(false);
    clearValidationTimestamps();

    // With no unsigned attributes the loop body never runs and every collection stays as just
    // cleared.
    for (i = 0; i <= FPKCS7Signer.getUnauthenticatedAttributes().getCount() - 1; i++) {
        recognized = false;
        // Each value becomes a nested signature parsed with this one as parent. An item that fails
        // to parse is dropped. The attribute counts as recognized once any item parsed, and goes
        // to the custom list only if none did.
        if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_COUNTER_SIGNATURE))) {
            for (j = 0; j <= FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                // preserve original copy
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(j));
                try {
                    countersignature = new TElCMSSignature(this, data);
                    FCountersignatures.add(countersignature);
                    recognized = true;
                } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
                // Only the clone is released here, after every item, parsed or not; the value in
                // the signer's attribute list is not passed to the release.
                byte[][] dataRef = new byte[1][];
                dataRef[0] = data;
                SBUtils.releaseArray(dataRef);
                data = dataRef[0];
            }

        }
        else if (SBUtils.compareContent(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN))) {
            for (j = 0; j <= FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(j));
                try {
                    // Signature timestamps keep the type the constructor gives them; only
                    // validation and content timestamps get an explicit type after parsing.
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
            try {
                // Only the first value of the attribute is read; further values are ignored. If
                // setValue throws and the handler swallows it, recognized stays false and the
                // attribute is kept as custom.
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
            try {
                data = SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(0));
                tag = TElASN1ConstrainedTag.createInstance();
                try {
                    if (tag.loadFromBuffer(data)) {
                        // Tag 48 is a constructed SEQUENCE. The value must decode to exactly one
                        // such SEQUENCE, and each child is read as one certificate encoding.
                        // Otherwise nothing is added.
                        if ((tag.getCount() == 1) && tag.getField(0).checkType((byte)48, true)) {
                            tag2 = (TElASN1ConstrainedTag)(tag.getField(0));
                            for (l = 0; l <= tag2.getCount() - 1; l++) {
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
                                // Trims data to the count the second save reports, so the
                                // certificate is loaded from this field's encoding only and not
                                // from leftover bytes.
                                data = (byte[])system.fpc_setlength_dynarr_generic(data, new byte[size], false, true);

                                cert = new TElX509Certificate(null);
                                try {
                                    // Each certificate is guarded on its own, so one that fails to
                                    // load or add is skipped and the rest of the SEQUENCE is still
                                    // read.
                                    try {
                                        cert.loadFromBuffer(data);
                                        FCertificateValues.add(cert, true);
                                    } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
                                }
                                finally {
                                    // The local certificate is freed on every path after the add,
                                    // so this method keeps no reference to it.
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
                // Recognized is set once the buffer was read, even when it did not hold a single
                // SEQUENCE or no certificate loaded. Such an attribute never reaches the custom
                // list. Only an exception from the enclosing block leaves it unrecognized.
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
            // ESC, certs-and-CRLs and all three archive kinds share FValidationTimestamps.
            // FTimestampType, set right after parsing, is what tells them apart.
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
                    // Raised only when an archive timestamp of this kind parses. This method never
                    // lowers the flag, so it stays set across later calls.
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
        // An unrecognized attribute is copied whole: its OID and every value are cloned into a new
        // slot at the end of the custom list.
        if (!recognized) {
            FCustomUnsignedAttributes.setCount(FCustomUnsignedAttributes.getCount() + 1);
            m = FCustomUnsignedAttributes.getCount() - 1;
            FCustomUnsignedAttributes.setAttribute(m, SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getAttribute(i)));
            // Empties the new slot's value list so it holds exactly the values copied below.
            FCustomUnsignedAttributes.getValue(m).clear();
            for (j = 0; j <= FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getCount() - 1; j++) {
                FCustomUnsignedAttributes.getValue(m).add(SBUtils.cloneArray(FPKCS7Signer.getUnauthenticatedAttributes().getValue(i).getItem(j)));
            }

        }
    }


    // signed attributes
    FSigningCertificate.clear();
    // OLE Automation date 0.0 is the reset value. It also remains when the signing-time value is
    // neither UTCTime nor GeneralizedTime.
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
                // Signed values are not cloned before reading. data is replaced by the result of
                // asn1ReadSimpleValue, and that result is what gets released below.
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
        
                // The value for contentType consists of a single object identifier.
                int[] tagRef = new int[1];
                tagRef[0] = valueType;
                data = SBASN1Tree.asn1ReadSimpleValue(data, tagRef);
                valueType = tagRef[0];
                // Tag 6 is an OBJECT IDENTIFIER. Any other tag leaves recognized false, so the
                // attribute goes to the custom list.
                if (valueType == 6) {
                    // Cloned because data is released right after this branch.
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
                // 0x17 and 0x18 are the ASN.1 UTCTime and GeneralizedTime tags. For any other tag
                // FSigningTime keeps its reset value, yet recognized is still set, so the
                // attribute is not kept as custom.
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
                // Both signing-certificate versions write into the one FSigningCertificate. If a
                // signer carries both, the one later in attribute order wins.
                FSigningCertificate.setSigningCertificateType(TSBCMSSigningCertificateType.sctESSSigningCertificate);
                FSigningCertificate.setValue(data);
                FSigningCertificate.setIncluded(true);
                FSigningCertificate.setSigned(true);
                recognized = true;
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
            // A failed parse clears the whole property, including a value set by an earlier
            // signing-certificate attribute. The attribute is then kept as custom.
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
                // 0xC is the UTF8String tag. A value of any other type is kept as custom, and
                // FMimeType is left as it was.
                if (valueType == 0xC /* usUTF8String */) {
                    FMimeType = SBStrUtils.utf8ToStr(data);
                    recognized = true;
                }
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        else if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_IDENTIFIER))) {
            // This branch has no try, so a read error here leaves the method whatever the shared
            // handler would decide. The remaining attributes are then not processed.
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
                // Commitment type takes the entire value list, while the other single-value
                // branches read only item 0.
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
                // Any OID other than the V2 one reaching this branch means version 1 signer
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
            // Content timestamps are parsed from the signer's values directly, without clone or
            // release, and tagged cvtContent. As with counter signatures, a failing item is
            // dropped if any other item parsed.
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
                // On a read failure FMessageDigest keeps the empty value set by the reset above.
                data = FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0);
                int[] tagRef = new int[1];
                FMessageDigest = SBASN1Tree.unformatAttributeValue(data, tagRef);
                valueType = tagRef[0];
            } catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e;} }
        }
        // As for unsigned attributes, the OID and every value are cloned into a new slot appended
        // to the custom list.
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
}
