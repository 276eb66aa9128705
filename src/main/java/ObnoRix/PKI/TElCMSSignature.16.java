package ObnoRix.PKI;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBDCPKIConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCErrorMessage;
import ObnoRix.Base.TElDCOperationRequestMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCMSCertificateNeededEvent;
import ObnoRix.Base.TSBCertificateValidity;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * One signer inside a signed CMS message. It holds the underlying PKCS#7 signer, the custom signed
 * and unsigned attributes, the signing options and the event handlers. It can also finish a
 * signature whose private-key operation was done asynchronously.
 */
public class TElCMSSignature extends TObject {
	protected TElPKCS7Signer FPKCS7Signer;
	protected TElPKCS7Attributes FCustomSignedAttributes;
	protected TElPKCS7Attributes FCustomUnsignedAttributes;
	
	protected TSBCMSSignatureState FState;
	protected int FPublicKeyAlgorithm;
	protected int FSigningOptions;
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
	
	protected TSBCMSBeforeSignEvent FOnBeforeSign;
	protected TSBCMSBeforeVerifyEvent FOnBeforeVerify;
	protected TSBCMSCertificateNeededEvent FOnCertificateNeeded;
	protected TSBCMSCertificateTrustedEvent FOnIsCertificateTrusted;
	protected TSBCMSCRLNeededEvent FOnCRLNeeded;
	protected TSBCMSOCSPResponseNeededEvent FOnOCSPResponseNeeded;
	
	protected boolean FUsePSS;
	protected boolean FUseCachedDigests;
	protected int FFingerprintAlgorithm;

	protected TSBCMSAdvancedSignatureValidity FLastValidationResult;
	protected boolean FAuthenticodeMode, FLiberalMode;
	protected TSBCertificateValidity FValLastValidity;
	protected int FValLastReason;

	/**
	 * Finishes an asynchronous signature from the state returned by the signing side. The state
	 * type must be "standard" in any letter case, and it must carry the "pkcs1sig" or "pkcs7sig"
	 * subtype. If both subtypes are present, the pkcs1sig path is taken and the pkcs7sig path is
	 * skipped. Errors use code 131073 for a bad state, 131074 for bad or mismatched data, 131075
	 * for an error reported by the signing side, and 9252 when no signing certificate comes back.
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
			// Messages are scanned in order, and the first response whose operation matches the
			// subtype wins (ordinal 1 for pkcs1sig, 2 for pkcs7sig). An error message met before
			// that response aborts with its text and code. One placed after the response is never
			// seen.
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
			// Both a matching response and non-empty additional data are required. Without the
			// additional data there is no signature ID to check the response against.
			if ((RespMsg == null) || ((OpResult != null ? OpResult.length : 0) == 0)) {
				throw new EElCMSError(131074, "Bad asynchronous data");
			}
			// The response must point back to the operation request it answers. Anything else is
			// treated as bad data.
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
				if (!Basic) {
					if (Extended) {
						TmpMsg = new TElPKCS7Message();
						try {
							// For pkcs7sig the operation result is a whole PKCS#7 message. It
							// replaces the base message of this signature's signed message.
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
					Idx = -1;
					// Looks up the async ID that was left in the unauthenticated attributes when
					// signing started. Only its first value is used.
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
					// If the attribute was absent, TmpSigID stays empty and this check throws. So
					// the removal below never runs with Idx still -1. A response whose ID differs
					// from the stored one is rejected, so a result cannot be attached to the wrong
					// pending signature.
					if (((TmpSigID != null ? TmpSigID.length : 0) == 0) || (!SBUtils.compareContent(SigID, TmpSigID))) {
						throw new EElCMSError(131074, "Bad asynchronous data");
					}
					// The placeholder ID is removed from both the signer and the custom unsigned
					// attributes. Otherwise it would be written into the finished signature.
					FPKCS7Signer.getUnauthenticatedAttributes().remove(Idx);
					for (i = 0; i <= FCustomUnsignedAttributes.getCount() - 1; i++) {
						if (SBUtils.compareContent(FCustomUnsignedAttributes.getAttribute(i), TByteArrayConst.assign(SBCMS.SB_OID_ELDOS_PKI_CMS_ASYNCID))) {
							FCustomUnsignedAttributes.remove(i);
							break;
						}
					}
					// For pkcs1sig the operation result is the raw signature value and is stored
					// as is.
					FPKCS7Signer.setEncryptedDigest(RespMsg.getOperationResult());
					Store = new TElMemoryCertStorage(null);
					try {
						SigningCert = null;
						Cert = new TElX509Certificate(null);
						try {
							for (i = 0; i <= RespMsg.getKeysRDN().getCount() - 1; i++) {
								RDNValue = RespMsg.getKeysRDN().getValue(i);
								// Only the first entry with the signing-certificate OID is taken
								// as the signing certificate.
								if ((SigningCert == null) && (SBUtils.compareContent(RespMsg.getKeysRDN().getOID(i), TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE)))) {
									SigningCert = new TElX509Certificate(null);
									SigningCert.loadFromBuffer(RDNValue);
									// Without csoIncludeCertToMessage no certificate is added to
									// the message. The loop stops once the signing certificate is
									// found. Later entries, including further certificates, are
									// ignored.
									if ((getSigningOptions() & SBCMS.csoIncludeCertToMessage) != SBCMS.csoIncludeCertToMessage) {
										break;
									}
									Store.add(SigningCert, false);
								}
								else if (((getSigningOptions() & SBCMS.csoIncludeCertToMessage) == SBCMS.csoIncludeCertToMessage) && (SBUtils.compareContent(RespMsg.getKeysRDN().getOID(i), TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_CERTIFICATE)))) {
									// One certificate object is reloaded for every certificate
									// entry, so each entry overwrites the previous content.
									Cert.loadFromBuffer(RDNValue);
									Store.add(Cert, false);
								}
							}
							if (SigningCert == null) {
								throw new EElCMSError(9252, "No signing certificate available");
							}
							// The signer's issuer fields are derived from the signing certificate
							// returned with the response, not from any certificate set before
							// signing.
							adjustIssuerFields(SigningCert);
							{
								Msg = getMessage();
								for (i = 0; i <= ((TElCustomCertStorage)Store).getCount() - 1; i++) {
									// A certificate already in the message is not added again, so
									// repeated entries in the response give no duplicates.
									if (Msg.getCertificates().indexOf(((TElCustomCertStorage)Store).getCertificate(i)) < 0) {
										Msg.getCertificates().add(((TElCustomCertStorage)Store).getCertificate(i), false);
									}
								}
							}
						}
						finally {
							// The temporary certificates and the store are freed on every path,
							// including failures, after their certificates have been copied into
							// the message.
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
	        // The byte arrays holding the signature IDs and certificate data are released even
	        // when an exception is thrown.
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
	 * Returns a copy of the extra data the signing side packed into the async state, next to the
	 * signature ID. The decoded temporaries are released before returning. Nothing in the state is
	 * checked here, unlike in completeAsyncSign.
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
	 * Writes this signer's current settings and attributes back into the owning signed CMS message
	 * before it is saved.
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

	/**
	 * Event getters return a deep copy. Changing the returned value does not change the handler
	 * stored here.
	 */
	public TSBCMSBeforeSignEvent getOnBeforeSign() {
		TSBCMSBeforeSignEvent result = new TSBCMSBeforeSignEvent();
		FOnBeforeSign.fpcDeepCopy(result);
		return result;
	}

	/**
	 * The new handler is deep-copied into the existing field, not stored by reference.
	 */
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

}
