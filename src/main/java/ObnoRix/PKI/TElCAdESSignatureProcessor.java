/*
 * Drives creation, level upgrades, level detection and chain validation of CAdES signatures over
 * one TElCMSSignature and the signed CMS message that holds it. Creation fills default signed
 * attributes, signs locally or through a remote callback, and then adds signature, validation or
 * archival timestamps from caller-supplied TSP clients, firing a before-event ahead of each step.
 * Validation and upgrades all go through performCompleteChainValidation. It recurses into
 * timestamp signers and countersigners and runs a configured X509 validator for each signer. The
 * validator's CRL and OCSP usage callbacks build per-certificate entries in FKnownCertValidations,
 * and used data collects in FCachedRevocationInfo; both grow across calls until setSignature
 * resets them.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.JNI;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElRemoteSigningParams;
import ObnoRix.Base.TElTSPInfo;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBAfterCRLUseEvent;
import ObnoRix.Base.TSBAfterOCSPResponseUseEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.Base.TSBCertificateValidity;

import java.util.Date;
import java.util.EnumSet;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Holds the signature being worked on, plus options that steer validator setup, which validation
 * data gets embedded, and how nested timestamps are treated. An instance is reused across calls,
 * so an option change applies to every later create, upgrade or check on the same signature.
 */
public class TElCAdESSignatureProcessor extends TSBBaseObject 
{
	
	// Properties
	protected TElCMSSignature FSignature;
	/**
	 * Errors from the latest level checks. Each is* method empties the set through
	 * prepareValidation, then adds one flag for each requirement that fails.
	 * validate(ArchivalTimestamp) may also add cerrInvalidATSHashIndex without emptying it.
	 */
	protected EnumSet<TSBCAdESCompatibilityError> FCompatibilityErrors;
	/**
	 * When set, prepareDefaultAttributes adds csoForceSigningCertificateV2Usage and sets
	 * fingerprint algorithm 28932 on the signature. Both constructors turn it on.
	 */
	protected boolean FForceSigningCertificateV2;
	/**
	 * Moment at which chains are validated. The empty date makes collectSingleRevocationInfo use
	 * the current UTC time instead. checkCompletenessOfValidationInfo replaces the value
	 * temporarily and restores it afterwards.
	 */
	protected java.util.Date FValidationMoment;
	/**
	 * Passed straight to the certificate validator's validate call as its complete-chain argument.
	 */
	protected boolean FForceCompleteChainValidation;
	/**
	 * When set, a non-valid result no longer stops recursion or makes create and upgrade methods
	 * raise 9491. collectSingleRevocationInfo also configures the validator leniently and may
	 * swallow validation exceptions.
	 */
	protected boolean FIgnoreChainValidationErrors;
	/**
	 * Signed CMS message that owns FSignature. Its certificates, CRLs and OCSP responses feed the
	 * validator, and in baseline mode it receives the collected values.
	 */
	protected TElSignedCMSMessage FCMS;
	/**
	 * Handler that may replace the freshly configured validator with its own.
	 * doCertValidatorPrepared decides which object is freed afterwards.
	 */
	protected TSBCAdESCertValidatorPreparedEvent FOnCertValidatorPrepared;
	/**
	 * Raised from the finally block of collectSingleRevocationInfo with the last validity and
	 * reason, so it fires even when validation threw.
	 */
	protected TSBCAdESCertValidatorFinishedEvent FOnCertValidatorFinished;
	/**
	 * Raised by sign just before the signature value is computed.
	 */
	protected TSBCAdESBeforeSignEvent FOnBeforeSign;
	/**
	 * Raised before each signature timestamp is requested, with the signature and the TSP client.
	 */
	protected TSBCAdESBeforeAddTimestampEvent FOnBeforeAddTimestamp;
	/**
	 * Raised before each validation or archival timestamp, with the timestamp type that is about
	 * to be added.
	 */
	protected TSBCAdESBeforeAddValidationTimestampEvent FOnBeforeAddValidationTimestamp;
	/**
	 * Supplies the signed hash during remote signing, reached through remoteSignCallback.
	 */
	protected TSBCAdESRemoteSignEvent FOnRemoteSign;
	/**
	 * Caller-filled certificates, CRLs and OCSP responses given to every chain validation as known
	 * data. Its certificates also join the signer-lookup pool. This object creates it and frees it
	 * in Destroy.
	 */
	protected TElCAdESRevocationInfo FCustomRevocationInfo;
	/**
	 * Gathers every certificate, CRL and OCSP response the validator used.
	 * performRecursiveSignatureValidation walks its certificates to find issuers and to copy
	 * values into the signature or the CMS.
	 */
	protected TElCAdESRevocationInfo FCachedRevocationInfo;
	/**
	 * Enables recursion into the signers of signature, content and validation timestamps, and the
	 * validate check on each of those timestamps.
	 */
	protected boolean FDeepTimestampValidation;
	/**
	 * Enables recursion into countersignatures after the timestamps are done.
	 */
	protected boolean FDeepCountersignatureValidation;
	/**
	 * Reset to casvUnknown by the constructors and setSignature.
	 */
	protected TSBCMSAdvancedSignatureValidity FLastValidationResult;
	/**
	 * List of TElCAdESRevocationInfo entries, each holding a checked certificate with the CRLs and
	 * OCSP responses used for it. The after-use handlers fill it. The entries are owned here and
	 * freed by setSignature and Destroy.
	 */
	protected ArrayList FKnownCertValidations;
	/**
	 * Optional trust anchors for the validator. Held by reference and never freed by this class.
	 */
	protected TElCustomCertStorage FTrustedCertificates;
	/**
	 * Feeds the validator's CRL and OCSP switches. Level-compatibility validation turns both on
	 * regardless of this value.
	 */
	protected boolean FPerformRevocationCheck;
	/**
	 * Copied into the validator's offline mode. The deep completeness check forces it on for its
	 * run.
	 */
	protected boolean FOfflineMode;
	/**
	 * When false, a chain certificate with no recorded revocation data stops the reference walk as
	 * asvIncomplete. This happens only when it also has extension flag 0x1000 or 0x2000 and is not
	 * among the trusted certificates.
	 */
	protected boolean FAllowPartialValidationInfo;
	/**
	 * Decides what happens to a signature that already has reference or value attributes together
	 * with validation timestamps. When set, it is left unmodified; when cleared, error 9489 is
	 * raised.
	 */
	protected boolean FSkipValidationTimestampedSignatures;
	/**
	 * Seconds to sleep between the signature timestamp and the collection of revocation data. Zero
	 * skips the sleep.
	 */
	protected int FGracePeriod;
	/**
	 * When set, a timestamp whose validate returns false raises 9490, both during recursion and in
	 * validate(ArchivalTimestamp).
	 */
	protected boolean FReportInvalidTimestamps;
	/**
	 * Whether the signing certificate itself gets a certificate reference and a certificate value
	 * in the issuer walk.
	 */
	protected boolean FAddReferenceToSigningCert;
	/**
	 * Whether chain certificates with no recorded revocation data still get references and values.
	 */
	protected boolean FAddReferencesToIrrevocableCerts;
	/**
	 * Switches reference building from the issuer walk to every certificate held in
	 * FCachedRevocationInfo.
	 */
	protected boolean FAddReferencesToAllUsedCertsAndRevInfo;
	/**
	 * Selects archive timestamp type 3 instead of type 2 in upgradeToA. It also makes
	 * canUpgradeToA accept X-form signatures.
	 */
	protected boolean FUseArchivalTimestampV3;
	/**
	 * Set only while validate(ArchivalTimestamp) checks a type-3 archival timestamp. During that
	 * time, filterValidationInfo drops every certificate, CRL and OCSP response the index does not
	 * list.
	 */
	protected TElATSHashIndexProcessor FCurrATSHashIndexProcessor;
	/**
	 * Makes sign call signRemote with the remoteSignCallback binding instead of local signing.
	 */
	protected boolean FRemoteSigningMode;
	protected TElRemoteSigningParams FRemoteSigningParams;
	
	// Methods
	protected final void prepareValidation() {
		// Every level check starts here. A missing signature therefore surfaces as 9474 before any
		// attribute is read, and errors left by an earlier check are wiped.
		if (FSignature != null) {
			system.fpc_enumset_copy(EnumSet.noneOf(TSBCAdESCompatibilityError.class), FCompatibilityErrors);
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	/**
	 * Checks the basic signed attributes and records one error for each gap, without stopping at
	 * the first failure, so all gaps are listed. BaselineProfileMode adds two requirements: the
	 * signing certificate must be among the CMS certificates, and the signing time must be
	 * non-empty.
	 */
	protected final boolean checkDefaultAttributes(boolean BaselineProfileMode) {
		boolean Result = false;
		boolean Found = false;
		int I = 0;
		Result = true;
		// A null content type counts the same as a zero-length one.
		if ((FSignature.getContentType() == null ? 0 :FSignature.getContentType().length) == 0) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoContentType));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			Result = false;
		}
		if ((FSignature.getMessageDigest() == null ? 0 :FSignature.getMessageDigest().length) == 0) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoMessageDigest));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			Result = false;
		}
		// The signing-certificate attribute must be both present and inside the signed attributes;
		// failing either test gives the same error.
		if (!((TElCMSProperty)(FSignature.getSigningCertificate())).getIncluded() || !((TElCMSProperty)(FSignature.getSigningCertificate())).getSigned()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoSigningCertificate));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			Result = false;
		}
		// A policy store without a signature-policy attribute is flagged as misplaced. Having
		// neither attribute is accepted.
		if ((((TElCMSProperty)(FSignature.getSignaturePolicyStore())).getIncluded() && !((TElCMSProperty)(FSignature.getSignaturePolicy())).getIncluded())) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrMisplacedSigPolicyStore));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			Result = false;
		}
		// The extra baseline rules only add errors; they never clear the ones recorded above.
		if (BaselineProfileMode) {
			if (((TElCMSProperty)(FSignature.getSigningCertificate())).getIncluded()) {
				Found = false;
				// Linear scan that stops at the first CMS certificate the signing-certificate
				// attribute corresponds to. It only runs when the attribute is included, because a
				// missing attribute was already flagged above.
				for (I = 0; I <= FCMS.getCertificates().getCount() - 1; I++) {
					if (FSignature.getSigningCertificate().corresponds(FCMS.getCertificates().getCertificate(I))) {
						Found = true;
						break;
					}
				}
				if (!Found) {
					EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
					set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoSigningCertificate));
					system.fpc_enumset_copy(set, FCompatibilityErrors);
					Result = false;
				}
			}
			if (SBUtils.isEmptyDateTime(FSignature.getSigningTime())) {
				EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
				set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoSigningTime));
				system.fpc_enumset_copy(set, FCompatibilityErrors);
				Result = false;
			}
		}
		return Result;
	}
	
	/**
	 * Replaces the signing options with a fixed base set, so options set earlier are dropped. The
	 * one exception is csoImzagerMIMCompatibility, which is read first and restored. The method
	 * then adds message digests, certificate-in-attributes and signing time, and marks the
	 * signing-certificate attribute as signed.
	 */
	protected final void prepareDefaultAttributes(byte[] ContentType) {
		boolean ImzagerMIMCompatibility = false;
		if (FSignature != null) {
			// The flag is captured before the options are overwritten on the next line; reading it
			// afterwards would always give false.
			ImzagerMIMCompatibility = (FSignature.getSigningOptions() & SBCMS.csoImzagerMIMCompatibility) == SBCMS.csoImzagerMIMCompatibility;
			FSignature.setSigningOptions(SBCMS.csoIncludeCertToMessage | SBCMS.csoUseGeneralizedTimeFormat | SBCMS.csoInsertContentType | SBCMS.csoAnnexKArchiveTimestampV2Mode);
			if (ImzagerMIMCompatibility) {
				FSignature.setSigningOptions(FSignature.getSigningOptions() | SBCMS.csoImzagerMIMCompatibility);
			}
			FSignature.setSigningOptions(FSignature.getSigningOptions() | SBCMS.csoInsertMessageDigests);
			FSignature.setContentType(SBUtils.cloneArray(ContentType));
			FSignature.setSigningOptions(FSignature.getSigningOptions() | SBCMS.csoIncludeCertToAttributes);
			FSignature.setSigningOptions(FSignature.getSigningOptions() | SBCMS.csoInsertSigningTime);
			// The signing time is stamped here, when the attributes are prepared, not when sign
			// runs later.
			FSignature.setSigningTime(SBUtils.utcNow());
			((TElCMSProperty)(FSignature.getSigningCertificate())).setSigned(true);
			if (FForceSigningCertificateV2) {
				FSignature.setSigningOptions(FSignature.getSigningOptions() | SBCMS.csoForceSigningCertificateV2Usage);
				FSignature.setFingerprintAlgorithm(28932);
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	/**
	 * Validates one signature and, recursively, the signers inside its timestamps and
	 * countersignatures, returning the worst result seen. SigUpdated is reset to false on entry
	 * and becomes true once attributes are rewritten. Callers use it to decide whether an
	 * enclosing timestamp needs updateCMS. A non-valid result stops further work unless
	 * FIgnoreChainValidationErrors is set.
	 */
	protected final TSBCAdESSignatureValidity performRecursiveSignatureValidation(TElCMSSignature Signature, TElCustomCertStorage CertStorage, 
		boolean InsertReferences, boolean InsertValues, boolean BaselineProfileMode, boolean LevelCompatibilityCheckValidation, TSBBoolean SigUpdated) {
		TSBCAdESSignatureValidity Result = TSBCAdESSignatureValidity.asvValid;
		TSBBoolean InnerSigUpdated = new TSBBoolean();
		TElX509Certificate Cert = null;
		TElX509Certificate CurrCert = null;
		int Idx = 0;
		int IdxAtt = 0;
		int I = 0;
		int K = 0;
		TElCAdESRevocationInfo CurrRevInfo = null;
		boolean Found = false;
		boolean SkipRefsAndValuesAttrs = false;
		// Closure object passed to chooseWorstValidity, which does not read it.
		SBCAdES_fpcNestedvarsClosure109 nestedVars = new SBCAdES_fpcNestedvarsClosure109();
		TSBCAdESSignatureValidity PartialResult = TSBCAdESSignatureValidity.asvValid;
		TSBCMSSignatureValidity CMSValidity = TSBCMSSignatureValidity.csvValid;
		// InnerSigUpdated is shared by all nested calls below, and each nested call resets it on
		// entry. After a call returns, it therefore reflects only that call.
		TSBBoolean.assign(false).fpcDeepCopy(InnerSigUpdated);
		CurrRevInfo = null;
		TSBBoolean.assign(false).fpcDeepCopy(SigUpdated);
		SkipRefsAndValuesAttrs = false;
		// Applies to a signature that already has any reference or value attribute plus at least
		// one validation timestamp. Such a signature is either refused or left untouched,
		// depending on FSkipValidationTimestampedSignatures. When skipped, insertion is also
		// turned off for the signers nested in its timestamps.
		if ((((TElCMSProperty)(Signature.getCertificateRefs())).getIncluded() || ((TElCMSProperty)(Signature.getRevocationRefs())).getIncluded() ||
			Signature.getCertificateValues().getCount() > 0 || ((TElCMSProperty)(Signature.getRevocationValues())).getIncluded()) && Signature.getValidationTimestampCount() > 0) {
			if (!FSkipValidationTimestampedSignatures) {
				throw new EElCAdESSignatureProcessorError(9489, "Cannot modify a signature that contains validation timestamps");
			} else {
				SkipRefsAndValuesAttrs = true;
			}
		}
		// The certificate pool comes from performCompleteChainValidation: CMS certificates plus
		// custom revocation certificates, after ATS hash-index filtering.
		Cert = getSigningCertificate(Signature, CertStorage);
		if (Cert == null) {
			throw new EElCAdESSignatureProcessorError(9473, "Signing certificate not found");
		}
		// CMS validity ordinal 0 maps to asvValid and ordinal 1 to asvInvalid. Every other ordinal
		// becomes asvIncomplete.
		CMSValidity = Signature.validate();
		switch (CMSValidity.fpcOrdinal()) {
			case 0:
				Result = TSBCAdESSignatureValidity.asvValid;
				break;
			case 1:
				Result = TSBCAdESSignatureValidity.asvInvalid;
				break;
		default:
			Result = TSBCAdESSignatureValidity.asvIncomplete;
			break;
		}
		if (Result == TSBCAdESSignatureValidity.asvValid || FIgnoreChainValidationErrors) {
			// Gathers revocation data for Cert and its issuers into FCachedRevocationInfo. Through
			// the after-use handlers it also fills FKnownCertValidations, and the reference and
			// value steps below read both.
			Result = collectSingleRevocationInfo(FCMS, Cert, FCachedRevocationInfo, LevelCompatibilityCheckValidation);
		}
		if (Result == TSBCAdESSignatureValidity.asvValid || FIgnoreChainValidationErrors) {
			// This test reads as (InsertReferences || InsertValues) &&
			// !SkipRefsAndValuesAttrs. SigUpdated is set to true whenever the
			// block runs, and callers use it to decide whether an enclosing timestamp must
			// re-encode its CMS.
			if ((InsertReferences || InsertValues) && !SkipRefsAndValuesAttrs) {
				TSBBoolean.assign(true).fpcDeepCopy(SigUpdated);
				// Non-baseline mode writes reference and value attributes on the signature itself.
				// Baseline mode leaves the signature's attributes untouched and only puts values
				// into the CMS-level stores.
				if (!BaselineProfileMode) {
					// Without references, both reference attributes are marked absent. With them,
					// existing entries are cleared first, so running an upgrade again rebuilds the
					// lists instead of appending to them.
					if (!InsertReferences) {
						((TElCMSProperty)(Signature.getCertificateRefs())).setIncluded(false);
						((TElCMSProperty)(Signature.getRevocationRefs())).setIncluded(false);
					} else {
						Signature.getCertificateRefs().clear();
						Signature.getRevocationRefs().clear();
						((TElCMSProperty)(Signature.getCertificateRefs())).setIncluded(true);
						((TElCMSProperty)(Signature.getRevocationRefs())).setIncluded(true);
					}
					// When values are not requested, only the revocation-values attribute is
					// switched off. Existing certificate values are left as they are.
					if (!InsertValues) {
						((TElCMSProperty)(Signature.getRevocationValues())).setIncluded(false);
					} else {
						Signature.getCertificateValues().clear();
						Signature.getRevocationValues().clear();
						((TElCMSProperty)(Signature.getRevocationValues())).setIncluded(true);
					}
					if (!FAddReferencesToAllUsedCertsAndRevInfo) {
						// Walks from the signing certificate up through issuers found in
						// FCachedRevocationInfo. The walk ends when no issuer is found there or
						// when the incomplete case below breaks out.
						for (CurrCert = Cert; CurrCert != null; ) {
							Found = false;
							CurrRevInfo = null;
							// Looks for the revocation entry recorded for this certificate, if
							// any, by the CRL or OCSP after-use handlers.
							for (I = 0; I <= FKnownCertValidations.getCount() - 1; I++) {
								if (((TElCustomCertStorage)(((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(I))).getCertificates())).indexOf(CurrCert) >= 0) {
									Found = true;
									CurrRevInfo = (TElCAdESRevocationInfo)(FKnownCertValidations.getItem(I));
									break;
								}
							}
							// Stops the walk as incomplete when all of these hold: the certificate
							// has no recorded revocation data, it has extension flag 0x1000 or
							// 0x2000, it is not a trusted certificate (a null trusted store counts
							// as not trusted), and partial data is not allowed. References already
							// added for lower certificates stay in place.
							if (!Found && ((CurrCert.getExtensions().getIncluded() & 0x1000) == 0x1000 || (CurrCert.getExtensions().getIncluded() & 0x2000) == 0x2000) &&
								(getTrustedCertificates() == null || getTrustedCertificates().indexOf(CurrCert) < 0) && !FAllowPartialValidationInfo) {
								Result = TSBCAdESSignatureValidity.asvIncomplete;
								break;
							}
							// Certificates without revocation data get nothing unless
							// FAddReferencesToIrrevocableCerts is set. The walk still moves on to
							// their issuer.
							if (Found || FAddReferencesToIrrevocableCerts) {
								if (InsertReferences) {
									// The signing certificate gets no certificate reference unless
									// FAddReferenceToSigningCert is set. It still gets a
									// revocation reference on the next line.
									if (Cert != CurrCert || FAddReferenceToSigningCert) {
										IdxAtt = Signature.getCertificateRefs().add();
										Signature.getCertificateRefs().getCertID(IdxAtt).import_(CurrCert, 28929);
									}
									// A revocation-reference entry is appended even when no
									// revocation data was recorded; it is only filled when an
									// entry exists.
									IdxAtt = Signature.getRevocationRefs().add();
									if (CurrRevInfo != null) {
										Signature.getRevocationRefs().getRevocationRef(IdxAtt).import2(CurrRevInfo.getCRLs(), CurrRevInfo.FOCSPResponses);
									}
								}
								if (InsertValues) {
									// The same signing-certificate rule as for references applies
									// to certificate values. The revocation values below are
									// copied for every certificate that has an entry.
									if (Cert != CurrCert || FAddReferenceToSigningCert) {
										Signature.getCertificateValues().add(CurrCert, false);
									}
									if (CurrRevInfo != null) {
										for (I = 0; I <= ((TElCustomCRLStorage)(CurrRevInfo.getCRLs())).getCount() - 1; I++) {
											IdxAtt = Signature.getRevocationValues().addCRL();
											Signature.getRevocationValues().getCRL(IdxAtt).assign(((TElCustomCRLStorage)(CurrRevInfo.getCRLs())).getCRL(I));
										}
										for (I = 0; I <= CurrRevInfo.getOCSPResponseCount() - 1; I++) {
											IdxAtt = Signature.getRevocationValues().addOCSPResponse();
											Signature.getRevocationValues().getOCSPResponse(IdxAtt).assign(CurrRevInfo.getOCSPResponse(I));
										}
									}
								}
							}
							// Moves to the issuer. getIssuerCertificate gives a negative index
							// when no issuer is stored, which ends the loop.
							Idx = ((TElCustomCertStorage)(FCachedRevocationInfo.getCertificates())).getIssuerCertificate(CurrCert);
							if (Idx < 0) {
								CurrCert = null;
							} else {
								CurrCert = ((TElCustomCertStorage)(FCachedRevocationInfo.getCertificates())).getCertificate(Idx);
							}
						}
					} else {
						// Alternative path. Every certificate gathered in FCachedRevocationInfo
						// gets a reference, a revocation reference and, when asked, its values, in
						// storage order. The signing certificate is included, and there is no
						// incomplete check.
						for (I = 0; I <= ((TElCustomCertStorage)(FCachedRevocationInfo.getCertificates())).getCount() - 1; I++) {
							CurrCert = ((TElCustomCertStorage)(FCachedRevocationInfo.getCertificates())).getCertificate(I);
							CurrRevInfo = null;
							for (K = 0; K <= FKnownCertValidations.getCount() - 1; K++) {
								if (((TElCustomCertStorage)(((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(K))).getCertificates())).indexOf(CurrCert) >= 0) {
									CurrRevInfo = (TElCAdESRevocationInfo)(FKnownCertValidations.getItem(K));
									break;
								}
							}
							if (InsertReferences) {
								IdxAtt = Signature.getCertificateRefs().add();
								Signature.getCertificateRefs().getCertID(IdxAtt).import_(CurrCert, 28929);
								IdxAtt = Signature.getRevocationRefs().add();
								if (CurrRevInfo != null) {
									Signature.getRevocationRefs().getRevocationRef(IdxAtt).import2(CurrRevInfo.getCRLs(), CurrRevInfo.FOCSPResponses);
								}
							}
							if (InsertValues) {
								Signature.getCertificateValues().add(CurrCert, false);
								if (CurrRevInfo != null) {
									for (K = 0; K <= ((TElCustomCRLStorage)(CurrRevInfo.getCRLs())).getCount() - 1; K++) {
										IdxAtt = Signature.getRevocationValues().addCRL();
										Signature.getRevocationValues().getCRL(IdxAtt).assign(((TElCustomCRLStorage)(CurrRevInfo.getCRLs())).getCRL(K));
									}
									for (K = 0; K <= CurrRevInfo.getOCSPResponseCount() - 1; K++) {
										IdxAtt = Signature.getRevocationValues().addOCSPResponse();
										Signature.getRevocationValues().getOCSPResponse(IdxAtt).assign(CurrRevInfo.getOCSPResponse(K));
									}
								}
							}
						}
					}
				} else if (InsertValues) {
					// Baseline mode with values. Certificates, CRLs and OCSP responses go into the
					// CMS-level stores instead of signature attributes, and each one is added only
					// when indexOf does not already find it there.
					for (I = 0; I <= ((TElCustomCertStorage)(FCachedRevocationInfo.getCertificates())).getCount() - 1; I++) {
						CurrCert = ((TElCustomCertStorage)(FCachedRevocationInfo.getCertificates())).getCertificate(I);
						CurrRevInfo = null;
						for (K = 0; K <= FKnownCertValidations.getCount() - 1; K++) {
							if (((TElCustomCertStorage)(((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(K))).getCertificates())).indexOf(CurrCert) >= 0) {
								CurrRevInfo = (TElCAdESRevocationInfo)(FKnownCertValidations.getItem(K));
								break;
							}
						}
						if (FCMS.getCertificates().indexOf(CurrCert) < 0) {
							FCMS.getCertificates().add(CurrCert, false);
						}
						if (CurrRevInfo != null) {
							for (K = 0; K <= ((TElCustomCRLStorage)(CurrRevInfo.getCRLs())).getCount() - 1; K++) {
								if (FCMS.getCRLs().indexOf(((TElCustomCRLStorage)(CurrRevInfo.getCRLs())).getCRL(K)) < 0) {
									FCMS.getCRLs().add(((TElCustomCRLStorage)(CurrRevInfo.getCRLs())).getCRL(K));
								}
							}
							for (K = 0; K <= CurrRevInfo.getOCSPResponseCount() - 1; K++) {
								if (FCMS.getOCSPResponses().indexOf(CurrRevInfo.getOCSPResponse(K)) < 0) {
									FCMS.getOCSPResponses().add(CurrRevInfo.getOCSPResponse(K));
								}
							}
						}
					}
				}
			}
			// Timestamp and countersignature recursion is reached only while the result still
			// counts as valid or errors are ignored.
			if (Result == TSBCAdESSignatureValidity.asvValid || FIgnoreChainValidationErrors) {
				if (FReportInvalidTimestamps || FDeepTimestampValidation) {
					for (I = 0; I <= Signature.getTimestampCount() - 1; I++) {
						// An invalid timestamp aborts the whole operation with an exception
						// instead of lowering the result.
						if (FReportInvalidTimestamps && !Signature.getTimestamp(I).validate()) {
							throw new EElCAdESSignatureProcessorError(9490, "Timestamp does not match the timestamped source");
						}
						for (K = 0; K <= Signature.getTimestamp(I).getSignatureCount() - 1; K++) {
							// Nested signers get insertion turned off when this signature is a
							// skipped one, so the timestamps of a skipped signature are not
							// modified either.
							PartialResult = performRecursiveSignatureValidation(Signature.getTimestamp(I).getSignature(K), CertStorage, InsertReferences && !SkipRefsAndValuesAttrs, InsertValues && !SkipRefsAndValuesAttrs, BaselineProfileMode, LevelCompatibilityCheckValidation, InnerSigUpdated);
							// Example: asvValid so far plus asvIncomplete from a timestamp signer
							// gives asvIncomplete. That returns at once unless errors are ignored.
							Result = chooseWorstValidity(nestedVars, Result, PartialResult);
							if (!(Result == TSBCAdESSignatureValidity.asvValid || FIgnoreChainValidationErrors)) {
								return Result;
							}
							// The timestamp's CMS is re-encoded after each nested signer whose
							// attributes changed, so the change is carried into the timestamp that
							// wraps it.
							if (TSBBoolean.assign(InnerSigUpdated)) {
								Signature.getTimestamp(I).updateCMS();
							}
						}
					}
					// Content timestamps get the same validate check, recursion and re-encoding as
					// signature timestamps.
					for (I = 0; I <= Signature.getContentTimestampCount() - 1; I++) {
						if (FReportInvalidTimestamps && !Signature.getContentTimestamp(I).validate()) {
							throw new EElCAdESSignatureProcessorError(9490, "Timestamp does not match the timestamped source");
						}
						for (K = 0; K <= Signature.getContentTimestamp(I).getSignatureCount() - 1; K++) {
							PartialResult = performRecursiveSignatureValidation(Signature.getContentTimestamp(I).getSignature(K), CertStorage, InsertReferences && !SkipRefsAndValuesAttrs, InsertValues && !SkipRefsAndValuesAttrs, BaselineProfileMode, LevelCompatibilityCheckValidation, InnerSigUpdated);
							Result = chooseWorstValidity(nestedVars, Result, PartialResult);
							if (!(Result == TSBCAdESSignatureValidity.asvValid || FIgnoreChainValidationErrors)) {
								return Result;
							}
							if (TSBBoolean.assign(InnerSigUpdated)) {
								Signature.getContentTimestamp(I).updateCMS();
							}
						}
					}
					// Validation timestamps are handled the same way; their signers are validated
					// and, unless skipped, extended too.
					for (I = 0; I <= Signature.getValidationTimestampCount() - 1; I++) {
						if (FReportInvalidTimestamps && !Signature.getValidationTimestamp(I).validate()) {
							throw new EElCAdESSignatureProcessorError(9490, "Timestamp does not match the timestamped source");
						}
						for (K = 0; K <= Signature.getValidationTimestamp(I).getSignatureCount() - 1; K++) {
							PartialResult = performRecursiveSignatureValidation(Signature.getValidationTimestamp(I).getSignature(K), CertStorage, InsertReferences && !SkipRefsAndValuesAttrs, InsertValues && !SkipRefsAndValuesAttrs, BaselineProfileMode, LevelCompatibilityCheckValidation, InnerSigUpdated);
							Result = chooseWorstValidity(nestedVars, Result, PartialResult);
							if (!(Result == TSBCAdESSignatureValidity.asvValid || FIgnoreChainValidationErrors)) {
								return Result;
							}
							if (TSBBoolean.assign(InnerSigUpdated)) {
								Signature.getValidationTimestamp(I).updateCMS();
							}
						}
					}
				}
				// Countersignatures receive the original insertion flags, not the skip-masked
				// ones. No updateCMS step follows them.
				if (FDeepCountersignatureValidation) {
					for (I = 0; I <= Signature.getCountersignatureCount() - 1; I++) {
						PartialResult = performRecursiveSignatureValidation(Signature.getCountersignature(I), CertStorage, InsertReferences, InsertValues, BaselineProfileMode, LevelCompatibilityCheckValidation, InnerSigUpdated);
						Result = chooseWorstValidity(nestedVars, Result, PartialResult);
						if (!(Result == TSBCAdESSignatureValidity.asvValid || FIgnoreChainValidationErrors)) {
							// Unlike the timestamp loops, a bad countersignature result ends only
							// this loop, and the result is returned at the end of the method.
							break;
						}
					}
				}
			}
		}
		return Result;
	}
	
	/**
	 * Ranks asvInvalid above asvIncomplete above asvValid and returns the worse of the two;
	 * parentVars is not read. Examples: asvIncomplete with asvInvalid gives asvInvalid, asvValid
	 * with asvIncomplete gives asvIncomplete, and two asvValid give asvValid.
	 */
	public static final TSBCAdESSignatureValidity chooseWorstValidity(SBCAdES_fpcNestedvarsClosure109 parentVars, TSBCAdESSignatureValidity Res1, TSBCAdESSignatureValidity Res2) {
		TSBCAdESSignatureValidity Result = TSBCAdESSignatureValidity.asvValid;
		if (Res1 == TSBCAdESSignatureValidity.asvInvalid || Res2 == TSBCAdESSignatureValidity.asvInvalid) {
			Result = TSBCAdESSignatureValidity.asvInvalid;
		} else if (Res1 == TSBCAdESSignatureValidity.asvIncomplete || Res2 == TSBCAdESSignatureValidity.asvIncomplete) {
			Result = TSBCAdESSignatureValidity.asvIncomplete;
		} else {
			Result = TSBCAdESSignatureValidity.asvValid;
		}
		return Result;
	}
	
	/**
	 * Entry point for all chain work on FSignature. It builds a temporary certificate pool for
	 * signer lookup and runs the recursive validation from the top-level signature. The pool is
	 * freed in finally, so it never outlives the call, and the top-level updated flag is
	 * discarded.
	 */
	protected final TSBCAdESSignatureValidity performCompleteChainValidation(boolean InsertReferences, boolean InsertValues, boolean BaselineProfileMode, boolean LevelCompatibilityCheckValidation) {
		TSBCAdESSignatureValidity Result = TSBCAdESSignatureValidity.asvValid;
		TElMemoryCertStorage Storage = null;
		TSBBoolean Dummy = new TSBBoolean();
		TSBBoolean.assign(false).fpcDeepCopy(Dummy);
		if (FSignature != null) {
			Storage = new TElMemoryCertStorage(null);
			try {
				// CMS certificates and custom revocation certificates together form the pool from
				// which each signer's certificate is found.
				FCMS.extractAllCertificates(Storage);
				((TElCustomCertStorage)(FCustomRevocationInfo.getCertificates())).exportTo(Storage);
				// During an archive v3 check, this removes certificates not listed in the hash
				// index, so signers can only be resolved from certificates the index covers.
				filterValidationInfo(Storage, null, null);
				Result = performRecursiveSignatureValidation(FSignature, Storage, InsertReferences, InsertValues, BaselineProfileMode, LevelCompatibilityCheckValidation, Dummy);
			} finally {
				Object[] storageRef = new Object[] { Storage };
				SBUtils.freeAndNil(storageRef);
				Storage = (TElMemoryCertStorage) storageRef[0];
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
		return Result;
	}
	
	/**
	 * Validates Cert's chain with a new X509 validator fed every known certificate, CRL and OCSP
	 * response. It then merges what the validator actually used into RevInfo without duplicates.
	 * Result: asvValid for cvOk, asvInvalid for cvInvalid except with reason 32, and asvIncomplete
	 * otherwise, including when a swallowed exception left the chain unvalidated.
	 */
	protected final TSBCAdESSignatureValidity collectSingleRevocationInfo(TElSignedCMSMessage CMS, TElX509Certificate Cert, TElCAdESRevocationInfo RevInfo, boolean LevelCompatibilityCheckValidation) {
		TSBCAdESSignatureValidity Result = TSBCAdESSignatureValidity.asvValid;
		TElX509CertificateValidator CertValidator = null;
		TElMemoryCertStorage KnownCerts = null;
		TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
		int Reason = 0;
		boolean Found = false;
		int I = 0;
		int K = 0;
		TElMemoryCRLStorage KnownCrls = null;
		ArrayList KnownOcsps = null;
		Date VM = null;
		TElX509CertificateValidateResult Params = null;
		if (FSignature != null) {
			// Starting values. If validate throws and the exception is swallowed, these stay in
			// place, and the method returns asvIncomplete with cvChainUnvalidated reported to the
			// finished event.
			Result = TSBCAdESSignatureValidity.asvIncomplete;
			Validity = TSBCertificateValidity.cvChainUnvalidated;
			Reason = 0;
			TSBBoolean ReleaseObj = new TSBBoolean();
			TSBBoolean.assign(true).fpcDeepCopy(ReleaseObj);
			CertValidator = new TElX509CertificateValidator();
			KnownCerts = new TElMemoryCertStorage();
			KnownCrls = new TElMemoryCRLStorage();
			KnownOcsps = new ArrayList();
			try {
				// System certificate stores are used only when JNI is initialized on Windows.
				// System trust is switched off before the prepared handler runs, leaving
				// FTrustedCertificates and any handler changes as the trust sources.
				CertValidator.setUseSystemStorages(JNI.isInitialized() && SBUtils.isWindowsOS());
				CertValidator.setIgnoreSystemTrust(true);
				CertValidator.setCheckCRL(FPerformRevocationCheck);
				CertValidator.setCheckOCSP(FPerformRevocationCheck);
				CertValidator.setOfflineMode(FOfflineMode);
				// Level-compatibility mode is used by the deep level checks. It requires a
				// revocation answer for each certificate, the root included, from CRL or OCSP, and
				// turns off the key-usage, basic-constraint and name-constraint checks.
				if (LevelCompatibilityCheckValidation) {
					CertValidator.setMandatoryCRLCheck(false);
					CertValidator.setMandatoryOCSPCheck(false);
					CertValidator.setMandatoryRevocationCheck(true);
					CertValidator.setCheckCRL(true);
					CertValidator.setCheckOCSP(true);
					CertValidator.setCheckValidityPeriodForTrusted(false);
					CertValidator.setIgnoreCAKeyUsage(true);
					CertValidator.setIgnoreRevocationKeyUsage(true);
					CertValidator.setIgnoreSSLKeyUsage(true);
					CertValidator.setIgnoreCABasicConstraints(true);
					CertValidator.setIgnoreCANameConstraints(true);
					CertValidator.setValidateInvalidCertificates(true);
					CertValidator.setForceCompleteChainValidationForTrusted(true);
					CertValidator.setForceRevocationCheckForRoot(true);
					CertValidator.setImplicitlyTrustSelfSignedCertificates(true);
					CertValidator.setLookupCRLByNameIfDPNotPresent(true);
				}
				// Runs after the level-compatibility block, so these lenient settings win where
				// both set the same option. For example, mandatory revocation checking ends up
				// off.
				if (FIgnoreChainValidationErrors) {
					CertValidator.setMandatoryCRLCheck(false);
					CertValidator.setMandatoryOCSPCheck(false);
					CertValidator.setMandatoryRevocationCheck(false);
					CertValidator.setCheckValidityPeriodForTrusted(false);
					CertValidator.setIgnoreCAKeyUsage(true);
					CertValidator.setValidateInvalidCertificates(true);
					CertValidator.setForceCompleteChainValidationForTrusted(false);
					CertValidator.setImplicitlyTrustSelfSignedCertificates(true);
				}
				// Known data is added only when a CMS is given. With a null CMS, RevInfo, the
				// custom revocation data and the trusted certificates do not reach the validator
				// either.
				if (CMS != null) {
					CMS.extractAllValidationElements(KnownCerts, KnownCrls, KnownOcsps);
					// The ATS hash-index filter applies only to elements taken from the CMS.
					// RevInfo and the custom revocation data added below are not filtered.
					filterValidationInfo(KnownCerts, KnownCrls, KnownOcsps);
					CertValidator.addKnownCertificates(KnownCerts);
					CertValidator.addKnownCRLs(KnownCrls);
					for (I = 0; I <= KnownOcsps.getCount() - 1; I++) {
						CertValidator.addKnownOCSPResponses((TElOCSPResponse)(KnownOcsps.getItem(I)));
					}
					if (RevInfo != null) {
						CertValidator.addKnownCertificates(RevInfo.getCertificates());
						CertValidator.addKnownCRLs(RevInfo.getCRLs());
						for (I = 0; I <= RevInfo.getOCSPResponseCount() - 1; I++) {
							CertValidator.addKnownOCSPResponses(RevInfo.getOCSPResponse(I));
						}
					}
					CertValidator.addKnownCertificates(FCustomRevocationInfo.getCertificates());
					CertValidator.addKnownCRLs(FCustomRevocationInfo.getCRLs());
					for (I = 0; I <= FCustomRevocationInfo.getOCSPResponseCount() - 1; I++) {
						CertValidator.addKnownOCSPResponses(FCustomRevocationInfo.getOCSPResponse(I));
					}
					if (FTrustedCertificates != null) {
						CertValidator.addTrustedCertificates(FTrustedCertificates);
					}
				}
				{TElX509CertificateValidator[] tmp = new TElX509CertificateValidator[1];
				// The one-element array acts as an in/out parameter, so the prepared handler can
				// swap the validator and this method continues with the swapped one.
				tmp[0] = CertValidator;
				doCertValidatorPrepared(tmp, Cert, ReleaseObj);
				CertValidator = tmp[0];}
				// Set after the handler runs, so the handler cannot change these. Caching stays
				// off, and both after-use events point at this object's handlers, which fill
				// FKnownCertValidations.
				CertValidator.setCacheValidationResults(false);
				// The handler is bound by its method name, given as a string, and its parameter
				// types. Renaming handleCertValidatorAfterCRLUse or changing its parameters breaks
				// the binding; the same applies to the OCSP handler on the next line.
				CertValidator.setOnAfterCRLUse(new TSBAfterCRLUseEvent(this , "handleCertValidatorAfterCRLUse", new Class[]{TObject.class, TElX509Certificate.class, TElX509Certificate.class,  TElAbstractCRL.class}  ));
				CertValidator.setOnAfterOCSPResponseUse(new TSBAfterOCSPResponseUseEvent(this , "handleCertValidatorAfterOCSPResponseUse", new Class[]{TObject.class, TElX509Certificate.class, TElX509Certificate.class,  TElOCSPResponse.class}  ));
				try {
					// An empty FValidationMoment means validating as of the current UTC time.
					if (!SBUtils.dateTimeEquals(FValidationMoment, SBUtils.emptyDateTime())) {
						VM = FValidationMoment;
					} else {
						VM = SBUtils.utcNow();
					}
					Params = new TElX509CertificateValidateResult();
					try {
						// Params holds the outcome. Validity and Reason are copied out before
						// Params is freed in the inner finally.
						CertValidator.validate(Cert, null, FForceCompleteChainValidation, VM, Params);
						Validity = Params.Validity;
						Reason = Params.Reason;
					} finally {
						Object[] paramsRef = new Object[] { Params };
						SBUtils.freeAndNil(paramsRef);
						Params = (TElX509CertificateValidateResult) paramsRef[0];
					}
				} catch (Exception e) {
					// Exceptions the default handler marks for rethrow always propagate. Others
					// propagate only when chain errors are not ignored; otherwise Validity stays
					// cvChainUnvalidated.
					if (SBUtils.defaultExceptionHandler(e)) {
						throw e;
					} else {
						if (!FIgnoreChainValidationErrors) {
							throw e;
						}
					}
				}
				// Only cvOk and cvInvalid change the result; every other validity keeps
				// asvIncomplete. cvInvalid with reason 32 also keeps asvIncomplete.
				switch (Validity) {
					case cvOk:
						Result = TSBCAdESSignatureValidity.asvValid;
						break;
					case cvInvalid:
						if (Reason != 32) {
							Result = TSBCAdESSignatureValidity.asvInvalid;
						}
						break;
				}
				// Certificates the validator used are added to RevInfo once each, matched with
				// indexOf.
				for (I = 0; I <= ((TElCustomCertStorage)(CertValidator.getUsedCertificates())).getCount() - 1; I++) {
					if (((TElCustomCertStorage)(RevInfo.getCertificates())).indexOf(((TElCustomCertStorage)(CertValidator.getUsedCertificates())).getCertificate(I)) < 0) {
						RevInfo.getCertificates().add(((TElCustomCertStorage)(CertValidator.getUsedCertificates())).getCertificate(I), false);
					}
				}
				// CRLs are matched with sameCRL rather than indexOf, so an equal CRL held in
				// another object is not added twice.
				for (I = 0; I <= ((TElCustomCRLStorage)(CertValidator.getUsedCRLs())).getCount() - 1; I++) {
					Found = false;
					for (K = 0; K <= ((TElCustomCRLStorage)(RevInfo.getCRLs())).getCount() - 1; K++) {
						if (((TElCustomCRLStorage)(RevInfo.getCRLs())).getCRL(K).sameCRL(((TElCustomCRLStorage)(CertValidator.getUsedCRLs())).getCRL(I), true)) {
							Found = true;
							break;
						}
					}
					if (!Found) {
						RevInfo.getCRLs().add(((TElCustomCRLStorage)(CertValidator.getUsedCRLs())).getCRL(I));
					}
				}
				// OCSP responses are deduplicated with equalsTo, in the same way as the CRLs.
				for (I = 0; I <= CertValidator.getUsedOCSPResponses().getCount() - 1; I++) {
					Found = false;
					for (K = 0; K <= RevInfo.getOCSPResponseCount() - 1; K++) {
						if (((TElOCSPResponse)(CertValidator.getUsedOCSPResponses().getItem(I))).equalsTo(RevInfo.getOCSPResponse(K))) {
							Found = true;
							break;
						}
					}
					if (!Found) {
						RevInfo.addOCSPResponse((TElOCSPResponse)(CertValidator.getUsedOCSPResponses().getItem(I)));
					}
				}
			} finally {
				// The temporary stores are freed, and the finished event fires with the last
				// validity and reason. The validator is freed only if it is still the one created
				// here.
				Object[] certsRef = new Object[] { KnownCerts };
				SBUtils.freeAndNil(certsRef);
				KnownCerts = (TElMemoryCertStorage) certsRef[0];
				Object[] crlsRef = new Object[] { KnownCrls };
				SBUtils.freeAndNil(crlsRef);
				KnownCrls = (TElMemoryCRLStorage) crlsRef[0];
				Object[] ocspsRef = new Object[] { KnownOcsps };
				SBUtils.freeAndNil(ocspsRef);
				KnownOcsps = (ArrayList) ocspsRef[0];
				doCertValidatorFinished(CertValidator, Cert, Validity, Reason);
				if (TSBBoolean.assign(ReleaseObj)) {
					Object[] validatorRef = new Object[] { CertValidator };
					SBUtils.freeAndNil(validatorRef);
					CertValidator = (TElX509CertificateValidator) validatorRef[0];
				}
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
		return Result;
	}
	
	/**
	 * Tells whether the data already present is enough to validate the chain at AValidationMoment
	 * without network access. It forces offline mode and the given moment, runs a
	 * level-compatibility validation that inserts nothing, and restores both settings in finally.
	 * Exceptions the default handler does not mark for rethrow give false.
	 */
	protected final boolean checkCompletenessOfValidationInfo(boolean CheckRefs, boolean CheckValues, boolean InsertRefs, boolean InsertValues, boolean BaselineProfileMode, java.util.Date AValidationMoment) {
		boolean Result = false;
		boolean OldOfflineMode = false;
		Date OldVM = null;
		Result = false;
		try {
			OldOfflineMode = getOfflineMode();
			OldVM = getValidationMoment();
			try {
				setOfflineMode(true);
				setValidationMoment(AValidationMoment);
				// The run still adds used data to FCachedRevocationInfo and FKnownCertValidations,
				// like any other validation.
				if (performCompleteChainValidation(false, false, BaselineProfileMode, true) != TSBCAdESSignatureValidity.asvValid) {
					Result = false;
				} else {
					Result = true;
				}
			} finally {
				setOfflineMode(OldOfflineMode);
				setValidationMoment(OldVM);
			}
		} catch (Exception e) {
			if (SBUtils.defaultExceptionHandler(e)) {
				throw e;
			}
		}
		return Result;
	}
	
	/**
	 * Picks the time used by the deep level checks. Each later validation-timestamp time replaces
	 * the current pick. If that leaves the empty date, signature-timestamp times are used the same
	 * way, and finally the claimed signing time.
	 */
	protected final Date getXLValidationMoment() {
		Date result;
		int I = 0;
		Date Res = SBUtils.emptyDateTime();
		for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
			if (SBUtils.dateTimeAfter(((TElTSPInfo)(FSignature.getValidationTimestamp(I).getInfo())).getTime(), Res)) {
				Res = ((TElTSPInfo)(FSignature.getValidationTimestamp(I).getInfo())).getTime();
			}
		}
		// Signature timestamps are consulted only when the validation timestamps gave no time.
		if (SBUtils.isEmptyDateTime(Res)) {
			for (I = 0; I <= FSignature.getTimestampCount() - 1; I++) {
				if (SBUtils.dateTimeAfter(((TElTSPInfo)(FSignature.getTimestamp(I).getInfo())).getTime(), Res)) {
					Res = ((TElTSPInfo)(FSignature.getTimestamp(I).getInfo())).getTime();
				}
			}
		}
		if (SBUtils.isEmptyDateTime(Res)) {
			Res = FSignature.getSigningTime();
		}
		result = Res;
		return result;
	}
	
	/**
	 * Does nothing unless an archive v3 hash index is loaded. Then it removes in place each
	 * certificate, CRL and OCSP response the index does not list. Any of the three collections may
	 * be null and is then skipped.
	 */
	protected final void filterValidationInfo(TElCustomCertStorage Certificates, TElCustomCRLStorage CRLs, ArrayList OCSPs) {
		int I = 0;
		if (FCurrATSHashIndexProcessor != null) {
			if (Certificates != null) {
				I = 0;
				// The index only advances past kept items, because a removal shifts the rest down.
				// Example: in [A, B, C] with B not indexed, B is removed at index 1, and C, now at
				// index 1, is checked next.
				while (Certificates.getCount() > I) {
					if (!FCurrATSHashIndexProcessor.certPresent(Certificates.getCertificate(I))) {
						Certificates.remove(I);
					} else {
						I++;
					}
				}
			}
			if (CRLs != null) {
				I = 0;
				while (CRLs.getCount() > I) {
					if (!FCurrATSHashIndexProcessor.crlPresent(CRLs.getCRL(I))) {
						CRLs.remove(I);
					} else {
						I++;
					}
				}
			}
			if (OCSPs != null) {
				I = 0;
				while (OCSPs.getCount() > I) {
					if (!FCurrATSHashIndexProcessor.ocspResponsePresent((TElOCSPResponse)(OCSPs.getItem(I)))) {
						OCSPs.removeAt(I);
					} else {
						I++;
					}
				}
			}
		}
	}
	
	/**
	 * Finds the signer's certificate in Certs by issuer and serial number or by subject key
	 * identifier, according to the signer's issuer type. Returns the first match, or null when
	 * none is found.
	 */
	protected final TElX509Certificate getSigningCertificate(TElCMSSignature Sig, TElCustomCertStorage Certs) {
		TElX509Certificate result;
		TElCertificateLookup Lookup = null;
		int Index = 0;
		result = null;
		Lookup = new TElCertificateLookup(null);
		try {
			// Only issuer-type ordinals 0 and 1 set search criteria here.
			switch (Sig.getSigner().getIssuerType().fpcOrdinal()) {
				case 0:
					// issuer and serial number
					Lookup.setCriteria(1025);
					Lookup.getIssuerRDN().assign(Sig.getSigner().getIssuer());
					Lookup.setSerialNumber(SBUtils.cloneArray(Sig.getSigner().getSerialNumber()));
					break;
				case 1:
					// subject key identifier
					Lookup.setCriteria(128);
					Lookup.setSubjectKeyIdentifier(SBUtils.cloneArray(Sig.getSigner().getSubjectKeyIdentifier()));
					break;
			}
			Lookup.setOptions((short) 3);
			Index = Certs.findFirst(Lookup);
			if (Index >= 0) {
				result = Certs.getCertificate(Index);
			}
		} finally {
			Object[] lookupRef = new Object[] { Lookup };
			SBUtils.freeAndNil(lookupRef);
			Lookup = (TElCertificateLookup) lookupRef[0];
		}
		return result;
	}
	
	/**
	 * Lets the prepared handler substitute its own validator. If the handler returns a different
	 * object, the original is freed and the array slot holds the substitute. ReleaseObject then
	 * becomes false, so collectSingleRevocationInfo does not free the substitute. Without a
	 * handler, the validator and the true flag stay as they are.
	 */
	protected final void doCertValidatorPrepared(TElX509CertificateValidator[] CertValidator, TElX509Certificate Cert, TSBBoolean ReleaseObject) {
		TElX509CertificateValidator CV = null;
		TSBBoolean.assign(true).fpcDeepCopy(ReleaseObject);
		CV = CertValidator[0];
		// A null method.code means no handler is assigned; the same test guards every event in
		// this class.
		if (FOnCertValidatorPrepared.method.code != null) {
			CV = FOnCertValidatorPrepared.invoke(this, CV, Cert);
			if (CertValidator[0] != CV) {
				Object[] validatorRef = new Object[] { CertValidator[0] };
				SBUtils.freeAndNil(validatorRef);
				CertValidator[0] = CV;
				TSBBoolean.assign(false).fpcDeepCopy(ReleaseObject);
			}
		}
	}
	
	protected final void doCertValidatorFinished(TElX509CertificateValidator CertValidator, TElX509Certificate Cert, TSBCertificateValidity Validity, int Reason) {
		if (FOnCertValidatorFinished.method.code != null) {
			FOnCertValidatorFinished.invoke(this, CertValidator, Cert, Validity, Reason);
		}
	}
	
	/**
	 * Records that CRL was used to check certificate. The FKnownCertValidations entry that holds
	 * certificate receives the CRL unless indexOf already finds it there. If no entry holds the
	 * certificate, a new one with just this certificate and CRL is appended.
	 */
	protected final void handleCertValidatorAfterCRLUse(TObject sender, TElX509Certificate certificate, TElX509Certificate CACertificate, TElAbstractCRL CRL) {
		int I = 0;
		boolean Found = false;
		TElCAdESRevocationInfo RevInfo = null;
		Found = false;
		// The first entry that holds the certificate wins, so each certificate's data accumulates
		// in one entry.
		for (I = 0; I <= FKnownCertValidations.getCount() - 1; I++) {
			if (((TElCustomCertStorage)(((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(I))).getCertificates())).indexOf(certificate) >= 0) {
				if (((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(I))).getCRLs().indexOf(CRL) < 0) {
					((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(I))).getCRLs().add(CRL);
				}
				Found = true;
				break;
			}
		}
		if (!Found) {
			RevInfo = new TElCAdESRevocationInfo();
			RevInfo.getCertificates().add(certificate, true);
			RevInfo.getCRLs().add(CRL);
			FKnownCertValidations.add(RevInfo);
		}
	}
	
	/**
	 * Same bookkeeping as the CRL handler for OCSP responses, except that duplicates are detected
	 * with equalsTo instead of indexOf.
	 */
	protected final void handleCertValidatorAfterOCSPResponseUse(TObject sender, TElX509Certificate certificate, TElX509Certificate CACertificate, TElOCSPResponse response) {
		int I = 0;
		int K = 0;
		boolean Found = false;
		boolean RespFound = false;
		TElCAdESRevocationInfo RevInfo = null;
		Found = false;
		for (I = 0; I <= FKnownCertValidations.getCount() - 1; I++) {
			if (((TElCustomCertStorage)(((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(I))).getCertificates())).indexOf(certificate) >= 0) {
				RespFound = false;
				for (K = 0; K <= ((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(I))).getOCSPResponseCount() - 1; K++) {
					if (((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(I))).getOCSPResponse(K).equalsTo(response)) {
						RespFound = true;
						break;
					}
				}
				if (!RespFound) {
					((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(I))).addOCSPResponse(response);
				}
				Found = true;
				break;
			}
		}
		if (!Found) {
			RevInfo = new TElCAdESRevocationInfo();
			RevInfo.getCertificates().add(certificate, true);
			RevInfo.addOCSPResponse(response);
			FKnownCertValidations.add(RevInfo);
		}
	}
	
	/**
	 * Signs FSignature with Cert and Chain, locally or through signRemote. The state with ordinal
	 * 0 is refused with 9505. The before-sign handler runs first, after the create methods have
	 * prepared the default attributes.
	 */
	protected final void sign(TElX509Certificate Cert, TElCustomCertStorage Chain) {
		try {
			if (FSignature != null) {
				if (FSignature.getState().fpcOrdinal() != 0) {
					if (FOnBeforeSign.method.code != null) {
						FOnBeforeSign.invoke(this, FSignature, Cert, Chain);
					}
					if (!FRemoteSigningMode) {
						FSignature.sign(Cert, Chain);
					} else {
						// The remote callback is resolved by the method name remoteSignCallback
						// and parameter types. "[B" and "[[B" are the JVM class names of byte[]
						// and byte[][], and Class.forName can throw a checked exception, which the
						// catch below passes on.
						FSignature.signRemote(Cert, new TSBCMSRemoteSignCallback(this , "remoteSignCallback", new Class[]{TObject.class, TObject.class, Class.forName("[B"),  Class.forName("[[B")}  ), FRemoteSigningParams.getExternalHashCalculation(), this, Chain);
					}
				} else {
					throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
				}
			} else {
				throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
			}
		} catch (Throwable thrown) {
			// passes checked exceptions (e.g. from Class.forName) through unchanged
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Blocks the calling thread for FGracePeriod seconds. Example: a value of 5 sleeps 5000 ms.
	 */
	protected final void allowGracePeriod() {
		if (FGracePeriod != 0) {
			SBThreading.sleep(FGracePeriod * 1000);
		}
	}
	
	/**
	 * Returns the signing-time attribute, as claimed by the signer, or the empty date when no
	 * signature is set.
	 */
	public final Date getClaimedSigningTime() {
		Date result;
		if (FSignature == null) {
			result = SBUtils.emptyDateTime();
		} else {
			result = FSignature.getSigningTime();
		}
		return result;
	}
	
	/**
	 * Returns the earliest time among signature timestamps that pass validate, or the empty date
	 * when none pass. Example: valid timestamps at 09:00 and 08:30 give 08:30, and an invalid one
	 * at 08:00 is skipped.
	 */
	public final Date getCertifiedSigningTime() {
		int I = 0;
		Date result = SBUtils.emptyDateTime();
		if (FSignature != null) {
			for (I = 0; I <= FSignature.getTimestampCount() - 1; I++) {
				// validate is last in the condition, so it is only called for a timestamp that
				// would improve the current result.
				if ((SBUtils.dateTimeEquals(result, SBUtils.emptyDateTime()) || SBUtils.dateTimeCompare(result, ((TElTSPInfo)(FSignature.getTimestamp(I).getInfo())).getTime()) > 0) &&
					FSignature.getTimestamp(I).validate()) {
					result = ((TElTSPInfo)(FSignature.getTimestamp(I).getInfo())).getTime();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the latest time among archive type 2 and type 3 validation timestamps that pass
	 * validate. When none qualify, the result stays the empty date.
	 */
	public final Date getLastArchivalTime() {
		int I = 0;
		Date result = SBUtils.emptyDateTime();
		if (FSignature != null) {
			for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
				if ((FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtArchive2 ||
					FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtArchive3) &&
					SBUtils.dateTimeCompare(result, ((TElTSPInfo)(FSignature.getValidationTimestamp(I).getInfo())).getTime()) < 0 &&
					FSignature.getValidationTimestamp(I).validate()) {
					result = ((TElTSPInfo)(FSignature.getValidationTimestamp(I).getInfo())).getTime();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the earliest time among ESC and CertsAndCRLs validation timestamps that pass
	 * validate, or the empty date when none qualify.
	 */
	public final Date getCertifiedValidationTime() {
		int I = 0;
		Date result = SBUtils.emptyDateTime();
		if (FSignature != null) {
			for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
				if ((FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtESC ||
					FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtCertsAndCRLs) &&
					(SBUtils.dateTimeEquals(result, SBUtils.emptyDateTime()) || SBUtils.dateTimeCompare(result, ((TElTSPInfo)(FSignature.getValidationTimestamp(I).getInfo())).getTime()) > 0) &&
					FSignature.getValidationTimestamp(I).validate()) {
					result = ((TElTSPInfo)(FSignature.getValidationTimestamp(I).getInfo())).getTime();
				}
			}
		}
		return result;
	}
	
	/**
	 * Moves the processor to another signature and resets all per-signature state: compatibility
	 * errors, cached revocation data, last result, and the known validation entries. Sig must be
	 * non-null, because its CMS is read at once.
	 */
	public final void setSignature(TElCMSSignature Sig) {
		int I = 0;
		FSignature = Sig;
		FCMS = Sig.getSignedCMSMessage();
		system.fpc_enumset_copy(EnumSet.noneOf(TSBCAdESCompatibilityError.class), FCompatibilityErrors);
		FCachedRevocationInfo.clear();
		FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvUnknown;
		// The entries are owned here, so each is freed before the list is emptied.
		for (I = 0; I <= FKnownCertValidations.getCount() - 1; I++) {
			((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(I))).Free();
		}
		FKnownCertValidations.clear();
	}
	
	/**
	 * Passes the hash to the remote-sign handler and stores its answer in SignedHash[0]. With no
	 * handler, SignedHash is left unchanged. It returns true in both cases.
	 */
	protected final boolean remoteSignCallback(TObject Sender, TObject Param, byte[] Hash, byte[] [] SignedHash) {
		boolean result;
		if (FOnRemoteSign.method.code != null) {
			SignedHash[0] = FOnRemoteSign.invoke(this, Hash);
		}
		result = true;
		return result;
	}
	
	// Constructor-Destructor
	public TElCAdESSignatureProcessor(TElCMSSignature Sig) 
	{
		// Binds to Sig and its CMS and sets defaults. On: signing-certificate v2, complete-chain
		// validation, revocation checks, deep timestamp and countersignature recursion,
		// invalid-timestamp reporting, archive v3, and skipping validation-timestamped signatures.
		// Off: everything else, with an empty validation moment.
		super();
		FCompatibilityErrors = EnumSet.noneOf(TSBCAdESCompatibilityError.class);
		FOnCertValidatorPrepared = new TSBCAdESCertValidatorPreparedEvent();
		FOnCertValidatorFinished = new TSBCAdESCertValidatorFinishedEvent();
		FOnBeforeSign = new TSBCAdESBeforeSignEvent();
		FOnBeforeAddTimestamp = new TSBCAdESBeforeAddTimestampEvent();
		FOnBeforeAddValidationTimestamp = new TSBCAdESBeforeAddValidationTimestampEvent();
		FOnRemoteSign = new TSBCAdESRemoteSignEvent();
		// Sig is dereferenced immediately, so it must not be null. The no-argument constructor
		// followed by setSignature covers the case without a signature.
		FSignature = Sig;
		FCMS = Sig.getSignedCMSMessage();
		FForceSigningCertificateV2 = true;
		FForceCompleteChainValidation = true;
		FValidationMoment = SBUtils.emptyDateTime();
		FIgnoreChainValidationErrors = false;
		FCustomRevocationInfo = new TElCAdESRevocationInfo();
		FCachedRevocationInfo = new TElCAdESRevocationInfo();
		FDeepTimestampValidation = true;
		FDeepCountersignatureValidation = true;
		FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvUnknown;
		FKnownCertValidations = new ArrayList();
		FTrustedCertificates = null;
		FPerformRevocationCheck = true;
		FOfflineMode = false;
		FAllowPartialValidationInfo = false;
		FSkipValidationTimestampedSignatures = true;
		FGracePeriod = 0;
		FReportInvalidTimestamps = true;
		FAddReferenceToSigningCert = false;
		FAddReferencesToIrrevocableCerts = false;
		FAddReferencesToAllUsedCertsAndRevInfo = false;
		FUseArchivalTimestampV3 = true;
		FCurrATSHashIndexProcessor = null;
		FRemoteSigningParams = new TElRemoteSigningParams();
		FRemoteSigningMode = false;
		system.fpc_enumset_copy(EnumSet.noneOf(TSBCAdESCompatibilityError.class), FCompatibilityErrors);
	}
	
	public TElCAdESSignatureProcessor() 
	{
		// Same defaults as the other constructor but with no signature. Operations that test
		// FSignature raise 9474 until setSignature is called.
		super();
		FCompatibilityErrors = EnumSet.noneOf(TSBCAdESCompatibilityError.class);
		FOnCertValidatorPrepared = new TSBCAdESCertValidatorPreparedEvent();
		FOnCertValidatorFinished = new TSBCAdESCertValidatorFinishedEvent();
		FOnBeforeSign = new TSBCAdESBeforeSignEvent();
		FOnBeforeAddTimestamp = new TSBCAdESBeforeAddTimestampEvent();
		FOnBeforeAddValidationTimestamp = new TSBCAdESBeforeAddValidationTimestampEvent();
		FOnRemoteSign = new TSBCAdESRemoteSignEvent();
		FSignature = null;
		FCMS = null;
		FForceSigningCertificateV2 = true;
		FForceCompleteChainValidation = true;
		FValidationMoment = SBUtils.emptyDateTime();
		FIgnoreChainValidationErrors = false;
		FCustomRevocationInfo = new TElCAdESRevocationInfo();
		FCachedRevocationInfo = new TElCAdESRevocationInfo();
		FDeepTimestampValidation = true;
		FDeepCountersignatureValidation = true;
		FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvUnknown;
		FKnownCertValidations = new ArrayList();
		FTrustedCertificates = null;
		FPerformRevocationCheck = true;
		FOfflineMode = false;
		FAllowPartialValidationInfo = false;
		FSkipValidationTimestampedSignatures = true;
		FGracePeriod = 0;
		FReportInvalidTimestamps = true;
		FAddReferenceToSigningCert = false;
		FAddReferencesToIrrevocableCerts = false;
		FAddReferencesToAllUsedCertsAndRevInfo = false;
		FUseArchivalTimestampV3 = true;
		FCurrATSHashIndexProcessor = null;
		FRemoteSigningParams = new TElRemoteSigningParams();
		FRemoteSigningMode = false;
		system.fpc_enumset_copy(EnumSet.noneOf(TSBCAdESCompatibilityError.class), FCompatibilityErrors);
	}
	
	@Override
	public void Destroy() {
		// Frees what this object created: the known validation entries and their list, both
		// revocation infos and the remote signing parameters. The signature, CMS and trusted
		// certificates are only dropped, not freed.
		int I = 0;
		for (I = 0; I <= FKnownCertValidations.getCount() - 1; I++) {
			((TElCAdESRevocationInfo)(FKnownCertValidations.getItem(I))).Free();
		}
		Object[] ref = new Object[] { FKnownCertValidations };
		SBUtils.freeAndNil(ref);
		FKnownCertValidations = (ArrayList) ref[0];
		ref = new Object[] { FCachedRevocationInfo };
		SBUtils.freeAndNil(ref);
		FCachedRevocationInfo = (TElCAdESRevocationInfo) ref[0];
		ref = new Object[] { FCustomRevocationInfo };
		SBUtils.freeAndNil(ref);
		FCustomRevocationInfo = (TElCAdESRevocationInfo) ref[0];
		ref = new Object[] { FRemoteSigningParams };
		SBUtils.freeAndNil(ref);
		FRemoteSigningParams = (TElRemoteSigningParams) ref[0];
		FSignature = null;
		FCMS = null;
		FTrustedCertificates = null;
		super.Destroy();
	}
	
	// Methods
	public final TSBCAdESSignatureValidity validate() {
		TSBCAdESSignatureValidity result;
		// Plain validation inserts nothing. An exception the default handler does not mark for
		// rethrow becomes asvIncomplete instead of propagating.
		try {
			result = performCompleteChainValidation(false, false, false, false);
		} catch (Exception e) {
			if (SBUtils.defaultExceptionHandler(e)) {
				throw e;
			} else {
				result = TSBCAdESSignatureValidity.asvIncomplete;
			}
		}
		return result;
	}
	
	/**
	 * Validates the signature as seen by one archival timestamp. For archive v3, the timestamp's
	 * hash index is loaded so that filterValidationInfo limits validation to the certificates,
	 * CRLs and OCSP responses it covers. Other archival types fall back to validate(). The
	 * timestamp must pass validate unless FReportInvalidTimestamps is off; otherwise 9490 is
	 * raised.
	 */
	public final TSBCAdESSignatureValidity validate(TElCMSTimestamp ArchivalTimestamp) {
		byte[] Buf = new byte[0];
		int I = 0;
		TSBCAdESSignatureValidity result = TSBCAdESSignatureValidity.asvValid;
		// only archival timestamp types (version 1-3) are accepted
		if (ArchivalTimestamp.getTimestampType().fpcOrdinal() < 3 || ArchivalTimestamp.getTimestampType().fpcOrdinal() > 5) {
			throw new EElCAdESSignatureProcessorError(9508, "Only archival timestamps (version 1-3) are accepted by this method");
		}
		if (!FReportInvalidTimestamps || ArchivalTimestamp.validate()) {
			if (ArchivalTimestamp.getTimestampType() == TSBCMSTimestampType.cvtArchive3) {
				// The processor is kept in a field so that filterValidationInfo can reach it
				// during the nested calls. The finally block frees it through freeAndNil, which
				// ends the filtering.
				FCurrATSHashIndexProcessor = new TElATSHashIndexProcessor();
				try {
					// A timestamp without signers skips loading, and validation then runs with an
					// empty processor.
					if (ArchivalTimestamp.getSignatureCount() > 0) {
						for (I = 0; I <= ArchivalTimestamp.getSignature(0).getCustomUnsignedAttributes().getCount() - 1; I++) {
							// The hash index is read from the first signer's unsigned attributes,
							// under either OID (TElCMSSignature writes V2 by default). Only the
							// first matching attribute is used.
							if (SBUtils.compareContent(ArchivalTimestamp.getSignature(0).getCustomUnsignedAttributes().getAttribute(I), TByteArrayConst.assign(SBConstants.SB_OID_ATSHASHINDEX)) ||
								SBUtils.compareContent(ArchivalTimestamp.getSignature(0).getCustomUnsignedAttributes().getAttribute(I), TByteArrayConst.assign(SBConstants.SB_OID_ATSHASHINDEXV2))) {
								Buf = ArchivalTimestamp.getSignature(0).getCustomUnsignedAttributes().getValue(I).getItem(0);
								try {
									// A load failure is recorded as cerrInvalidATSHashIndex, and
									// validation continues with whatever the processor holds.
									FCurrATSHashIndexProcessor.load(Buf, 0, Buf != null ? Buf.length : 0);
								} catch (Exception e) {
									if (SBUtils.defaultExceptionHandler(e)) {
										throw e;
									} else {
										EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
										set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrInvalidATSHashIndex));
										system.fpc_enumset_copy(set, FCompatibilityErrors);
									}
								}
								// An index built with a different hash algorithm from the
								// timestamp's own is discarded by clear.
								if (ArchivalTimestamp.getInfo().getHashAlgorithm() != FCurrATSHashIndexProcessor.getHashAlgorithm()) {
									FCurrATSHashIndexProcessor.clear();
								}
								break;
							}
						}
					}
					try {
						result = performCompleteChainValidation(false, false, false, false);
					} catch (Exception e) {
						if (SBUtils.defaultExceptionHandler(e)) {
							throw e;
						} else {
							result = TSBCAdESSignatureValidity.asvIncomplete;
						}
					}
				} finally {
					Object[] processorRef = new Object[] { FCurrATSHashIndexProcessor };
					SBUtils.freeAndNil(processorRef);
					FCurrATSHashIndexProcessor = (TElATSHashIndexProcessor) processorRef[0];
				}
			} else {
				result = validate();
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9490, "Timestamp does not match the timestamped source");
		}
		return result;
	}
	
	public final void updateValidationInformation(boolean UpdateRefs, boolean UpdateValues) {
		updateValidationInformation(UpdateRefs, UpdateValues, false);
	}
	
	/**
	 * Adds certificate and revocation references and/or values to an existing signature; in
	 * baseline mode, values go to the CMS stores instead. Error 9506 is raised when something is
	 * to be added to a signature that is already X, timestamped XL or A. Error 9491 is raised when
	 * the collected data is not valid and errors are not ignored.
	 */
	public final void updateValidationInformation(boolean UpdateRefs, boolean UpdateValues, boolean BaselineProfileMode) {
		TSBCAdESSignatureValidity V = TSBCAdESSignatureValidity.asvValid;
		if (FSignature != null) {
			// The level checks called here also rewrite the compatibility error set.
			if ((UpdateRefs || UpdateValues) && (isX() || isTimestampedXL() || isA())) {
				throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
			}
			V = performCompleteChainValidation(UpdateRefs, UpdateValues, BaselineProfileMode, false);
			if (V != TSBCAdESSignatureValidity.asvValid && !FIgnoreChainValidationErrors) {
				throw new EElCAdESSignatureProcessorError(9491, "Collected validation information is not complete");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	public final void createBES(TElX509Certificate Cert) {
		createBES(Cert, null, SBUtils.emptyArray());
	}
	
	public final void createBES(TElX509Certificate Cert, TElCustomCertStorage Chain) {
		createBES(Cert, Chain, SBUtils.emptyArray());
	}
	
	/**
	 * Creation requires the signature state with ordinal 1, and other states give 9505. Default
	 * attributes are prepared first, so signing time and options are fixed before the before-sign
	 * handler runs.
	 */
	public final void createBES(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType) {
		if (FSignature.getState().fpcOrdinal() == 1) {
			prepareDefaultAttributes(ContentType);
			sign(Cert, Chain);
		} else {
			throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
		}
	}
	
	public final void createEPES(TElX509Certificate Cert, byte[] PolicyID, int PolicyHashAlg, byte[] PolicyHash) {
		createEPES(Cert, SBUtils.emptyArray(), PolicyID, PolicyHashAlg, PolicyHash);
	}
	
	public final void createEPES(TElX509Certificate Cert, byte[] ContentType, byte[] PolicyID, int PolicyHashAlg, byte[] PolicyHash) {
		int[] EmptyNumbers = new int[0];
		createEPES(Cert, null, ContentType, PolicyID, PolicyHashAlg, PolicyHash, "", "", EmptyNumbers, "");
	}
	
	/**
	 * Same as createBES plus a signed signature-policy attribute carrying the identifier, hash
	 * algorithm and hash. Optional URI and user-notice qualifiers are added when their inputs are
	 * given.
	 */
	public final void createEPES(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, byte[] PolicyID, int PolicyHashAlg, byte[] PolicyHash, String URI, String UNOrganization, int[] UNNumbers, String ExplicitText) {
		int I1 = 0;
		int K = 0;
		int Idx = 0;
		if (FSignature.getState().fpcOrdinal() == 1) {
			prepareDefaultAttributes(ContentType);
			((TElCMSProperty)(FSignature.getSignaturePolicy())).setIncluded(true);
			((TElCMSProperty)(FSignature.getSignaturePolicy())).setSigned(true);
			FSignature.getSignaturePolicy().setPolicyIdentifier(SBUtils.cloneArray(PolicyID));
			// 0x7fff is replaced by 28929 before the hash algorithm is stored.
			if (PolicyHashAlg == 0x7fff) {
				PolicyHashAlg = 28929;
			}
			FSignature.getSignaturePolicy().getPolicyHash().setHashAlgorithm(PolicyHashAlg);
			FSignature.getSignaturePolicy().getPolicyHash().setHashValue(SBUtils.cloneArray(PolicyHash));
			// When every qualifier input is empty or null, signing happens at once and no
			// qualifier is added.
			if ((URI == null ? 0 : URI.length()) <= 0 && (UNOrganization == null ? 0 : UNOrganization.length()) <= 0 && (UNNumbers == null ? 0 : UNNumbers.length) <= 0 && (ExplicitText == null ? 0 : ExplicitText.length()) <= 0) {
				sign(Cert, Chain);
				return;
			}
			if ((URI == null ? 0 : URI.length()) > 0) {
				Idx = FSignature.getSignaturePolicy().addQualifier();
				FSignature.getSignaturePolicy().getQualifier(Idx).setQualifierType(TSBSigPolicyQualifierType.spqtURI);
				FSignature.getSignaturePolicy().getQualifier(Idx).setURI(URI);
			}
			// One user-notice qualifier is built when any of text, organization or numbers is
			// given. Example: organization "X" with numbers {1, 2} and no text gives one notice
			// with organization X, empty text, and notice numbers 1 then 2.
			if ((ExplicitText == null ? 0 : ExplicitText.length()) > 0 || (UNOrganization == null ? 0 : UNOrganization.length()) > 0 || (UNNumbers == null ? 0 : UNNumbers.length) > 0) {
				Idx = FSignature.getSignaturePolicy().addQualifier();
				FSignature.getSignaturePolicy().getQualifier(Idx).setQualifierType(TSBSigPolicyQualifierType.spqtUserNotice);
				FSignature.getSignaturePolicy().getQualifier(Idx).setExplicitText(ExplicitText);
				FSignature.getSignaturePolicy().getQualifier(Idx).setOrganization(UNOrganization);
				for (I1 = 0; I1 <= (UNNumbers == null ? 0 : UNNumbers.length) - 1; I1++) {
					K = FSignature.getSignaturePolicy().getQualifier(Idx).addNoticeNumber();
					FSignature.getSignaturePolicy().getQualifier(Idx).setNoticeNumber(K, UNNumbers[I1]);
				}
			}
			sign(Cert, Chain);
		} else {
			throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
		}
	}
	
	public final void createT(TElX509Certificate Cert, TElCustomTSPClient TSPClient) {
		createT(Cert, null, SBUtils.emptyArray(), TSPClient);
	}
	
	/**
	 * Signs, then requests a signature timestamp from TSPClient. The timestamp is requested only
	 * after sign has produced the signature value it covers.
	 */
	public final void createT(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient) {
		if (FSignature.getState().fpcOrdinal() == 1) {
			prepareDefaultAttributes(ContentType);
			sign(Cert, Chain);
			if (FOnBeforeAddTimestamp.method.code != null) {
				FOnBeforeAddTimestamp.invoke(this, FSignature, TSPClient);
			}
			FSignature.addTimestamp(TSPClient);
		} else {
			throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
		}
	}
	
	public final void createC(TElX509Certificate Cert, TElCustomTSPClient TSPClient) {
		createC(Cert, null, SBUtils.emptyArray(), TSPClient, false);
	}
	
	/**
	 * Builds a T signature, waits the grace period, then collects chain data and writes
	 * references, plus values when InsertCertAndRevValues is set. If the collection is not valid
	 * and errors are not ignored, 9491 is raised and the signature stays signed and timestamped.
	 */
	public final void createC(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, boolean InsertCertAndRevValues) {
		TSBCAdESSignatureValidity V = TSBCAdESSignatureValidity.asvValid;
		createT(Cert, Chain, ContentType, TSPClient);
		allowGracePeriod();
		V = performCompleteChainValidation(true, InsertCertAndRevValues, false, false);
		if (V != TSBCAdESSignatureValidity.asvValid && !FIgnoreChainValidationErrors) {
			throw new EElCAdESSignatureProcessorError(9491, "Collected validation information is not complete");
		}
	}
	
	public final void createXType1(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXType1(Cert, null, SBUtils.emptyArray(), TSPClient, ValidationTSPClient);
	}
	
	/**
	 * Produces a C signature without values, then adds an ESC validation timestamp over it.
	 */
	public final void createXType1(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createC(Cert, Chain, ContentType, TSPClient, false);
		if (FOnBeforeAddValidationTimestamp.method.code != null) {
			FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtESC, ValidationTSPClient);
		}
		FSignature.addValidationTimestamp(ValidationTSPClient, TSBCMSTimestampType.cvtESC);
	}
	
	public final void createXType2(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXType2(Cert, null, SBUtils.emptyArray(), TSPClient, ValidationTSPClient);
	}
	
	/**
	 * Produces a C signature without values, then adds a CertsAndCRLs validation timestamp.
	 */
	public final void createXType2(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createC(Cert, Chain, ContentType, TSPClient, false);
		if (FOnBeforeAddValidationTimestamp.method.code != null) {
			FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtCertsAndCRLs, ValidationTSPClient);
		}
		FSignature.addValidationTimestamp(ValidationTSPClient, TSBCMSTimestampType.cvtCertsAndCRLs);
	}
	
	/**
	 * createX and createXL are the type-1 variants.
	 */
	public final void createX(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXType1(Cert, TSPClient, ValidationTSPClient);
	}
	
	public final void createX(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXType1(Cert, Chain, ContentType, TSPClient, ValidationTSPClient);
	}
	
	public final void createXLType1(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXLType1(Cert, null, SBUtils.emptyArray(), TSPClient, ValidationTSPClient);
	}
	
	/**
	 * Like createXType1, but with certificate and revocation values in the signature before the
	 * ESC timestamp.
	 */
	public final void createXLType1(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createC(Cert, Chain, ContentType, TSPClient, true);
		if (FOnBeforeAddValidationTimestamp.method.code != null) {
			FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtESC, ValidationTSPClient);
		}
		FSignature.addValidationTimestamp(ValidationTSPClient, TSBCMSTimestampType.cvtESC);
	}
	
	public final void createXLType2(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXLType2(Cert, null, SBUtils.emptyArray(), TSPClient, ValidationTSPClient);
	}
	
	/**
	 * Like createXLType1, but with a CertsAndCRLs validation timestamp.
	 */
	public final void createXLType2(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createC(Cert, Chain, ContentType, TSPClient, true);
		if (FOnBeforeAddValidationTimestamp.method.code != null) {
			FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtCertsAndCRLs, ValidationTSPClient);
		}
		FSignature.addValidationTimestamp(ValidationTSPClient, TSBCMSTimestampType.cvtCertsAndCRLs);
	}
	
	public final void createXL(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXLType1(Cert, TSPClient, ValidationTSPClient);
	}
	
	public final void createXL(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXLType1(Cert, Chain, ContentType, TSPClient, ValidationTSPClient);
	}
	
	/**
	 * createXLBase stops after C with values; no validation timestamp is added.
	 */
	public final void createXLBase(TElX509Certificate Cert, TElCustomTSPClient TSPClient) {
		createC(Cert, null, SBUtils.emptyArray(), TSPClient, true);
	}
	
	public final void createXLBase(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient) {
		createC(Cert, Chain, ContentType, TSPClient, true);
	}
	
	/**
	 * The baseline B and T creators are the same as createBES and createT.
	 */
	public final void createBaselineB(TElX509Certificate Cert) {
		createBES(Cert);
	}
	
	public final void createBaselineB(TElX509Certificate Cert, TElCustomCertStorage Chain) {
		createBES(Cert, Chain);
	}
	
	public final void createBaselineB(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType) {
		createBES(Cert, Chain, ContentType);
	}
	
	public final void createBaselineT(TElX509Certificate Cert, TElCustomTSPClient TSPClient) {
		createT(Cert, TSPClient);
	}
	
	public final void createBaselineT(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient) {
		createT(Cert, Chain, ContentType, TSPClient);
	}
	
	public final void createBaselineLT(TElX509Certificate Cert, TElCustomTSPClient TSPClient) {
		createBaselineLT(Cert, null, SBUtils.emptyArray(), TSPClient);
	}
	
	/**
	 * Baseline LT differs from createC by passing BaselineProfileMode. Certificates, CRLs and OCSP
	 * responses are added to the CMS stores, and no reference or value attributes are written.
	 */
	public final void createBaselineLT(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient) {
		TSBCAdESSignatureValidity V = TSBCAdESSignatureValidity.asvValid;
		createBaselineT(Cert, Chain, ContentType, TSPClient);
		allowGracePeriod();
		V = performCompleteChainValidation(true, true, true, false);
		if (V != TSBCAdESSignatureValidity.asvValid && !FIgnoreChainValidationErrors) {
			throw new EElCAdESSignatureProcessorError(9491, "Collected validation information is not complete");
		}
	}
	
	public final void createBaselineLTA(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ArchivalTSPClient) {
		createBaselineLTA(Cert, null, TSPClient, ArchivalTSPClient);
	}
	
	/**
	 * Adds an archive v3 timestamp after the LT steps. The content type is always empty on this
	 * path.
	 */
	public final void createBaselineLTA(TElX509Certificate Cert, TElCustomCertStorage Chain, TElCustomTSPClient TSPClient, TElCustomTSPClient ArchivalTSPClient) {
		TSBCAdESSignatureValidity V = TSBCAdESSignatureValidity.asvValid;
		createBaselineT(Cert, Chain, SBUtils.emptyArray(), TSPClient);
		allowGracePeriod();
		V = performCompleteChainValidation(true, true, true, false);
		if (V != TSBCAdESSignatureValidity.asvValid && !FIgnoreChainValidationErrors) {
			throw new EElCAdESSignatureProcessorError(9491, "Collected validation information is not complete");
		}
		if (FOnBeforeAddValidationTimestamp.method.code != null) {
			FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtArchive3, ArchivalTSPClient);
		}
		FSignature.addValidationTimestamp(ArchivalTSPClient, TSBCMSTimestampType.cvtArchive3);
	}
	
	/**
	 * The Extended creators from here on forward to their unprefixed counterparts with the same
	 * arguments.
	 */
	public final void createExtendedBES(TElX509Certificate Cert) {
		createBES(Cert);
	}
	
	public final void createExtendedBES(TElX509Certificate Cert, TElCustomCertStorage Chain) {
		createBES(Cert, Chain);
	}
	
	public final void createExtendedBES(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType) {
		createBES(Cert, Chain, ContentType);
	}
	
	public final void createExtendedEPES(TElX509Certificate Cert, byte[] PolicyID, int PolicyHashAlg, byte[] PolicyHash) {
		createEPES(Cert, PolicyID, PolicyHashAlg, PolicyHash);
	}
	
	public final void createExtendedEPES(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, byte[] PolicyID, int PolicyHashAlg, byte[] PolicyHash, String URI, String UNOrganization, int[] UNNumbers, String ExplicitText) {
		createEPES(Cert, Chain, ContentType, PolicyID, PolicyHashAlg, PolicyHash, URI, UNOrganization, UNNumbers, ExplicitText);
	}
	
	public final void createExtendedT(TElX509Certificate Cert, TElCustomTSPClient TSPClient) {
		createT(Cert, TSPClient);
	}
	
	public final void createExtendedT(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient) {
		createT(Cert, Chain, ContentType, TSPClient);
	}
	
	public final void createExtendedC(TElX509Certificate Cert, TElCustomTSPClient TSPClient) {
		createC(Cert, TSPClient);
	}
	
	public final void createExtendedC(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, boolean InsertCertAndRevValues) {
		createC(Cert, Chain, ContentType, TSPClient, InsertCertAndRevValues);
	}
	
	public final void createExtendedXType1(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXType1(Cert, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedXType1(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXType1(Cert, Chain, ContentType, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedXType2(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXType2(Cert, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedXType2(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXType2(Cert, Chain, ContentType, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedX(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createX(Cert, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedX(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createX(Cert, Chain, ContentType, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedXLType1(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXLType1(Cert, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedXLType1(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXLType1(Cert, Chain, ContentType, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedXLType2(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXLType2(Cert, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedXLType2(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXLType2(Cert, Chain, ContentType, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedXL(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXL(Cert, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedXL(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		createXL(Cert, Chain, ContentType, TSPClient, ValidationTSPClient);
	}
	
	public final void createExtendedXLBase(TElX509Certificate Cert, TElCustomTSPClient TSPClient) {
		createXLBase(Cert, TSPClient);
	}
	
	public final void createExtendedXLBase(TElX509Certificate Cert, TElCustomCertStorage Chain, byte[] ContentType, TElCustomTSPClient TSPClient) {
		createXLBase(Cert, Chain, ContentType, TSPClient);
	}
	
	public final void createExtendedA(TElX509Certificate Cert, TElCustomTSPClient TSPClient, TElCustomTSPClient ArchivalTSPClient) {
		createExtendedA(Cert, null, TSPClient, ArchivalTSPClient);
	}
	
	/**
	 * Non-baseline counterpart of createBaselineLTA. References and values are written as
	 * signature attributes before the archive v3 timestamp.
	 */
	public final void createExtendedA(TElX509Certificate Cert, TElCustomCertStorage Chain, TElCustomTSPClient TSPClient, TElCustomTSPClient ArchivalTSPClient) {
		TSBCAdESSignatureValidity V = TSBCAdESSignatureValidity.asvValid;
		createExtendedT(Cert, Chain, SBUtils.emptyArray(), TSPClient);
		allowGracePeriod();
		V = performCompleteChainValidation(true, true, false, false);
		if (V != TSBCAdESSignatureValidity.asvValid && !FIgnoreChainValidationErrors) {
			throw new EElCAdESSignatureProcessorError(9491, "Collected validation information is not complete");
		}
		if (FOnBeforeAddValidationTimestamp.method.code != null) {
			FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtArchive3, ArchivalTSPClient);
		}
		FSignature.addValidationTimestamp(ArchivalTSPClient, TSBCMSTimestampType.cvtArchive3);
	}
	
	/**
	 * False once a signature timestamp, C, X, timestamped XL or A form is present. Each level
	 * check it calls resets the compatibility errors, and evaluation stops at the first true one.
	 */
	public final boolean canUpgradeToT() {
		boolean result;
		if (isT() || isC() || isX() || isTimestampedXL() || isA()) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * The C, X and XL upgrades share one rule: they are refused only for X, timestamped XL and A
	 * forms.
	 */
	public final boolean canUpgradeToC() {
		boolean result;
		if (isX() || isTimestampedXL() || isA()) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	public final boolean canUpgradeToX() {
		boolean result;
		if (isX() || isTimestampedXL() || isA()) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	public final boolean canUpgradeToXType1() {
		boolean result = canUpgradeToX();
		return result;
	}
	
	public final boolean canUpgradeToXType2() {
		boolean result = canUpgradeToX();
		return result;
	}
	
	public final boolean canUpgradeToXL() {
		boolean result;
		if (isX() || isTimestampedXL() || isA()) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	public final boolean canUpgradeToXLType1() {
		boolean result = canUpgradeToXL();
		return result;
	}
	
	public final boolean canUpgradeToXLType2() {
		boolean result = canUpgradeToXL();
		return result;
	}
	
	/**
	 * Refused only for an X form that is neither XL nor A while archive v3 is off. Example: a
	 * timestamped signature with references and an ESC timestamp but no values gives false with v3
	 * off and true with v3 on.
	 */
	public final boolean canUpgradeToA() {
		boolean result;
		if (!isXL() && !isA() && isX() && !FUseArchivalTimestampV3) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Always true; the LTA upgrade checks the existing data itself.
	 */
	public final boolean canUpgradeToBaselineLTA() {
		boolean result = false;
		result = true;
		return result;
	}
	
	/**
	 * The extended checks mirror the plain ones through the isExtended aliases, so both sets give
	 * the same answers.
	 */
	public final boolean canUpgradeToExtendedT() {
		boolean result;
		if (isExtendedT() || isExtendedC() || isExtendedX() || isTimestampedExtendedXL() || isExtendedA()) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	public final boolean canUpgradeToExtendedC() {
		boolean result;
		if (isExtendedX() || isTimestampedExtendedXL() || isExtendedA()) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	public final boolean canUpgradeToExtendedX() {
		boolean result;
		if (isExtendedX() || isTimestampedExtendedXL() || isExtendedA()) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	public final boolean canUpgradeToExtendedXType1() {
		boolean result = canUpgradeToExtendedX();
		return result;
	}
	
	public final boolean canUpgradeToExtendedXType2() {
		boolean result = canUpgradeToExtendedX();
		return result;
	}
	
	public final boolean canUpgradeToExtendedXL() {
		boolean result;
		if (isExtendedX() || isTimestampedExtendedXL() || isExtendedA()) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	public final boolean canUpgradeToExtendedXLType1() {
		boolean result = canUpgradeToExtendedXL();
		return result;
	}
	
	public final boolean canUpgradeToExtendedXLType2() {
		boolean result = canUpgradeToExtendedXL();
		return result;
	}
	
	public final boolean canUpgradeToExtendedA() {
		boolean result;
		if (!isExtendedXL() && !isExtendedA() && isExtendedX() && !FUseArchivalTimestampV3) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Adds a signature timestamp to an existing signature. It requires state ordinal 0, whereas
	 * the create methods require ordinal 1.
	 */
	public final void upgradeToT(TElCustomTSPClient TSPClient) {
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				if (canUpgradeToT()) {
					if (!isT()) {
						if (FOnBeforeAddTimestamp.method.code != null) {
							FOnBeforeAddTimestamp.invoke(this, FSignature, TSPClient);
						}
						FSignature.addTimestamp(TSPClient);
					} else {
						throw new EElCAdESSignatureProcessorError(9507, "Cannot upgrade CAdES-T signature to CAdES-T subtype");
					}
				} else {
					throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
				}
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	public final void upgradeToC() {
		upgradeToC(false);
	}
	
	/**
	 * Requires an existing signature timestamp, else 9492, then collects chain data and writes
	 * references, and values when asked. canUpgradeToC runs first; with no signature set,
	 * prepareValidation inside it already raises 9474.
	 */
	public final void upgradeToC(boolean InsertCertAndRevValues) {
		TSBCAdESSignatureValidity V = TSBCAdESSignatureValidity.asvValid;
		if (!canUpgradeToC()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				if (isT()) {
					V = performCompleteChainValidation(true, InsertCertAndRevValues, false, false);
					if (V != TSBCAdESSignatureValidity.asvValid && !FIgnoreChainValidationErrors) {
						throw new EElCAdESSignatureProcessorError(9491, "Collected validation information is not complete");
					}
				} else {
					throw new EElCAdESSignatureProcessorError(9492, "CAdES-C signature MUST contain a signature timestamp attribute");
				}
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	/**
	 * Adds a signature timestamp only when one is missing, waits the grace period after it, then
	 * upgrades to C without values.
	 */
	public final void upgradeToC(TElCustomTSPClient TSPClient) {
		if (canUpgradeToC()) {
			if (!isT()) {
				upgradeToT(TSPClient);
				allowGracePeriod();
			}
			upgradeToC(false);
		} else {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
	}
	
	public final void upgradeToC(TElCustomTSPClient TSPClient, boolean InsertCertAndRevValues) {
		if (canUpgradeToC()) {
			if (!isT()) {
				upgradeToT(TSPClient);
				allowGracePeriod();
			}
			upgradeToC(InsertCertAndRevValues);
		} else {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
	}
	
	public final void upgradeToX(TElCustomTSPClient ValidationTSPClient) {
		upgradeToXType1(ValidationTSPClient);
	}
	
	public final void upgradeToX(TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		upgradeToXType1(TSPClient, ValidationTSPClient);
	}
	
	/**
	 * Ensures C without values when it is missing, then adds an ESC validation timestamp.
	 */
	public final void upgradeToXType1(TElCustomTSPClient ValidationTSPClient) {
		if (!canUpgradeToX()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				if (!isC()) {
					upgradeToC(false);
				}
				if (FOnBeforeAddValidationTimestamp.method.code != null) {
					FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtESC, ValidationTSPClient);
				}
				FSignature.addValidationTimestamp(ValidationTSPClient, TSBCMSTimestampType.cvtESC);
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	/**
	 * This two-client form always calls upgradeToT, which raises 9506 when a signature timestamp
	 * already exists. It therefore needs a signature without one.
	 */
	public final void upgradeToXType1(TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		if (!canUpgradeToX()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		upgradeToT(TSPClient);
		allowGracePeriod();
		upgradeToC(false);
		upgradeToXType1(ValidationTSPClient);
	}
	
	/**
	 * Same flow as the one-client type-1 upgrade, with a CertsAndCRLs validation timestamp.
	 */
	public final void upgradeToXType2(TElCustomTSPClient ValidationTSPClient) {
		if (!canUpgradeToX()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				if (!isC()) {
					upgradeToC(false);
				}
				if (FOnBeforeAddValidationTimestamp.method.code != null) {
					FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtCertsAndCRLs, ValidationTSPClient);
				}
				FSignature.addValidationTimestamp(ValidationTSPClient, TSBCMSTimestampType.cvtCertsAndCRLs);
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	public final void upgradeToXType2(TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		if (!canUpgradeToX()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		upgradeToT(TSPClient);
		allowGracePeriod();
		upgradeToC(false);
		upgradeToXType2(ValidationTSPClient);
	}
	
	public final void upgradeToXL(TElCustomTSPClient ValidationTSPClient) {
		upgradeToXLType1(ValidationTSPClient);
	}
	
	public final void upgradeToXL(TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		upgradeToXLType1(TSPClient, ValidationTSPClient);
	}
	
	/**
	 * Runs the C upgrade with values when references or values are missing. A signature that
	 * already carries both is left unchanged.
	 */
	public final void upgradeToXLBase() {
		if (!canUpgradeToXL()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				// Any one of these triggers the upgrade: not C, no certificate values, or no
				// revocation-values attribute.
				if (!isC() || FSignature.getCertificateValues().getCount() <= 0 || !((TElCMSProperty)(FSignature.getRevocationValues())).getIncluded()) {
					upgradeToC(true);
				}
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	public final void upgradeToXLBase(TElCustomTSPClient TSPClient) {
		if (!canUpgradeToXL()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				if (!isC() || FSignature.getCertificateValues().getCount() <= 0 || !((TElCMSProperty)(FSignature.getRevocationValues())).getIncluded()) {
					upgradeToC(TSPClient, true);
				}
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	/**
	 * Same as upgradeToXLBase, followed by an ESC validation timestamp.
	 */
	public final void upgradeToXLType1(TElCustomTSPClient ValidationTSPClient) {
		if (!canUpgradeToXL()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				if (!isC() || FSignature.getCertificateValues().getCount() <= 0 || !((TElCMSProperty)(FSignature.getRevocationValues())).getIncluded()) {
					upgradeToC(true);
				}
				if (FOnBeforeAddValidationTimestamp.method.code != null) {
					FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtESC, ValidationTSPClient);
				}
				FSignature.addValidationTimestamp(ValidationTSPClient, TSBCMSTimestampType.cvtESC);
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	public final void upgradeToXLType1(TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		if (!canUpgradeToXL()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		upgradeToT(TSPClient);
		allowGracePeriod();
		upgradeToC(true);
		upgradeToXLType1(ValidationTSPClient);
	}
	
	/**
	 * Same as upgradeToXLBase, followed by a CertsAndCRLs validation timestamp.
	 */
	public final void upgradeToXLType2(TElCustomTSPClient ValidationTSPClient) {
		if (!canUpgradeToXL()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				if (!isC() || FSignature.getCertificateValues().getCount() <= 0 || !((TElCMSProperty)(FSignature.getRevocationValues())).getIncluded()) {
					upgradeToC(true);
				}
				if (FOnBeforeAddValidationTimestamp.method.code != null) {
					FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtCertsAndCRLs, ValidationTSPClient);
				}
				FSignature.addValidationTimestamp(ValidationTSPClient, TSBCMSTimestampType.cvtCertsAndCRLs);
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	public final void upgradeToXLType2(TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient) {
		if (!canUpgradeToXL()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		upgradeToT(TSPClient);
		allowGracePeriod();
		upgradeToC(true);
		upgradeToXLType2(ValidationTSPClient);
	}
	
	/**
	 * Adds an archival timestamp, first collecting references and values when the signature is not
	 * yet timestamped XL. The type follows FUseArchivalTimestampV3: v3 when set, v2 otherwise.
	 */
	public final void upgradeToA(TElCustomTSPClient ArchivalTSPClient) {
		TSBCAdESSignatureValidity V = TSBCAdESSignatureValidity.asvValid;
		TSBCMSTimestampType TT = TSBCMSTimestampType.cvtGeneric;
		if (!canUpgradeToA()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				if (!isTimestampedXL()) {
					V = performCompleteChainValidation(true, true, false, false);
					if (V != TSBCAdESSignatureValidity.asvValid && !FIgnoreChainValidationErrors) {
						throw new EElCAdESSignatureProcessorError(9491, "Collected validation information is not complete");
					}
				}
				if (!FUseArchivalTimestampV3) {
					TT = TSBCMSTimestampType.cvtArchive2;
				} else {
					TT = TSBCMSTimestampType.cvtArchive3;
				}
				if (FOnBeforeAddValidationTimestamp.method.code != null) {
					FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TT, ArchivalTSPClient);
				}
				FSignature.addValidationTimestamp(ArchivalTSPClient, TT);
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	/**
	 * Goes through XL type 1 first. When that step succeeds, its ESC timestamp makes
	 * isTimestampedXL true, so upgradeToA then adds only the archival timestamp.
	 */
	public final void upgradeToA(TElCustomTSPClient ValidationTSPClient, TElCustomTSPClient ArchivalTSPClient) {
		if (!canUpgradeToA()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		upgradeToXL(ValidationTSPClient);
		upgradeToA(ArchivalTSPClient);
	}
	
	public final void upgradeToA(TElCustomTSPClient TSPClient, TElCustomTSPClient ValidationTSPClient, TElCustomTSPClient ArchivalTSPClient) {
		if (!canUpgradeToA()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		upgradeToXL(TSPClient, ValidationTSPClient);
		upgradeToA(ArchivalTSPClient);
	}
	
	public final void upgradeToBaselineLTA(TElCustomTSPClient ArchivalTSPClient) {
		upgradeToBaselineLTA(null, ArchivalTSPClient);
	}
	
	/**
	 * Optionally adds a signature timestamp, then collects data in baseline mode unless a deep LT
	 * check already passes offline, and finally adds an archive v3 timestamp. A null TSPClient
	 * skips the signature timestamp.
	 */
	public final void upgradeToBaselineLTA(TElCustomTSPClient TSPClient, TElCustomTSPClient ArchivalTSPClient) {
		TSBCAdESSignatureValidity V = TSBCAdESSignatureValidity.asvValid;
		if (!canUpgradeToBaselineLTA()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				if (TSPClient != null) {
					if (FOnBeforeAddTimestamp.method.code != null) {
						FOnBeforeAddTimestamp.invoke(this, FSignature, TSPClient);
					}
					FSignature.addTimestamp(TSPClient);
				}
				// isBaselineLT(true) runs an offline completeness check at getXLValidationMoment,
				// so data is collected only when the existing set falls short.
				if (!isBaselineLT(true)) {
					V = performCompleteChainValidation(true, true, true, false);
					if (V != TSBCAdESSignatureValidity.asvValid && !FIgnoreChainValidationErrors) {
						throw new EElCAdESSignatureProcessorError(9491, "Collected validation information is not complete");
					}
				}
				if (FOnBeforeAddValidationTimestamp.method.code != null) {
					FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtArchive3, ArchivalTSPClient);
				}
				FSignature.addValidationTimestamp(ArchivalTSPClient, TSBCMSTimestampType.cvtArchive3);
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	public final void upgradeToExtendedA(TElCustomTSPClient ArchivalTSPClient) {
		upgradeToExtendedA(null, ArchivalTSPClient);
	}
	
	/**
	 * Extended counterpart of the baseline LTA upgrade. Data is collected as signature attributes
	 * unless a deep timestamped-XL check passes.
	 */
	public final void upgradeToExtendedA(TElCustomTSPClient TSPClient, TElCustomTSPClient ArchivalTSPClient) {
		TSBCAdESSignatureValidity V = TSBCAdESSignatureValidity.asvValid;
		if (!canUpgradeToExtendedA()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				if (TSPClient != null) {
					if (FOnBeforeAddTimestamp.method.code != null) {
						FOnBeforeAddTimestamp.invoke(this, FSignature, TSPClient);
					}
					FSignature.addTimestamp(TSPClient);
				}
				if (!isTimestampedExtendedXL(true)) {
					V = performCompleteChainValidation(true, true, false, false);
					if (V != TSBCAdESSignatureValidity.asvValid && !FIgnoreChainValidationErrors) {
						throw new EElCAdESSignatureProcessorError(9491, "Collected validation information is not complete");
					}
				}
				if (FOnBeforeAddValidationTimestamp.method.code != null) {
					FOnBeforeAddValidationTimestamp.invoke(this, FSignature, TSBCMSTimestampType.cvtArchive3, ArchivalTSPClient);
				}
				FSignature.addValidationTimestamp(ArchivalTSPClient, TSBCMSTimestampType.cvtArchive3);
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	/**
	 * Checks the upgrade rule and state before delegating; upgradeToA repeats the same checks.
	 */
	public final void archive(TElCustomTSPClient ArchivalTSPClient) {
		if (!canUpgradeToA()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				upgradeToA(ArchivalTSPClient);
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	public final void archiveBaseline(TElCustomTSPClient ArchivalTSPClient) {
		if (!canUpgradeToBaselineLTA()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				upgradeToBaselineLTA(ArchivalTSPClient);
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	public final void archiveExtended(TElCustomTSPClient ArchivalTSPClient) {
		if (!canUpgradeToExtendedA()) {
			throw new EElCAdESSignatureProcessorError(9506, "Signature cannot be upgraded to the specified level");
		}
		if (FSignature != null) {
			if (FSignature.getState().fpcOrdinal() == 0) {
				upgradeToExtendedA(ArchivalTSPClient);
			} else {
				throw new EElCAdESSignatureProcessorError(9505, "Bad signature state");
			}
		} else {
			throw new EElCAdESSignatureProcessorError(9474, "No signature object found");
		}
	}
	
	/**
	 * True when checkDefaultAttributes finds no gap, starting from an empty error set.
	 */
	public final boolean isBES() {
		boolean result;
		prepareValidation();
		result = checkDefaultAttributes(false);
		return result;
	}
	
	/**
	 * Also requires the signature-policy attribute to be present and signed.
	 */
	public final boolean isEPES() {
		boolean result;
		prepareValidation();
		result = checkDefaultAttributes(false);
		if (!((TElCMSProperty)(FSignature.getSignaturePolicy())).getIncluded() || !((TElCMSProperty)(FSignature.getSignaturePolicy())).getSigned()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoSignaturePolicy));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		return result;
	}
	
	/**
	 * Also needs at least one signature timestamp of type cvtGeneric.
	 */
	public final boolean isT() {
		boolean result;
		int I = 0;
		boolean Found = false;
		prepareValidation();
		result = checkDefaultAttributes(false);
		Found = false;
		for (I = 0; I <= FSignature.getTimestampCount() - 1; I++) {
			if (FSignature.getTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtGeneric) {
				Found = true;
				break;
			}
		}
		if (!Found) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoSignatureTimestamp));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		return result;
	}
	
	public final boolean isC() {
		boolean result;
		result = isC(false);
		return result;
	}
	
	/**
	 * T plus both reference attributes. DeepCheck also verifies offline that the existing data
	 * validates the chain at getXLValidationMoment, and records cerrMissingValidationElements when
	 * it does not.
	 */
	public final boolean isC(boolean DeepCheck) {
		boolean result;
		Date VM = null;
		result = isT();
		if (!((TElCMSProperty)(FSignature.getCertificateRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoCertificateReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!((TElCMSProperty)(FSignature.getRevocationRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoRevocationReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		// The deep check runs only when all the shallow checks passed.
		if (result && DeepCheck) {
			VM = getXLValidationMoment();
			result = checkCompletenessOfValidationInfo(true, false, false, false, false, VM);
			if (!result) {
				EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
				set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrMissingValidationElements));
				system.fpc_enumset_copy(set, FCompatibilityErrors);
			}
		}
		return result;
	}
	
	public final boolean isX() {
		boolean result;
		result = isX(false);
		return result;
	}
	
	public final boolean isXType1() {
		boolean result;
		result = isXType1(false);
		return result;
	}
	
	public final boolean isXType2() {
		boolean result;
		result = isXType2(false);
		return result;
	}
	
	/**
	 * C plus an ESC or CertsAndCRLs validation timestamp.
	 */
	public final boolean isX(boolean DeepCheck) {
		boolean result;
		int I = 0;
		boolean Found = false;
		result = isC(DeepCheck);
		Found = false;
		for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
			if (FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtESC ||
				FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtCertsAndCRLs) {
				Found = true;
				break;
			}
		}
		if (!Found) {
			result = false;
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoTimestampedValidationData));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
		}
		return result;
	}
	
	/**
	 * C plus an ESC validation timestamp; a CertsAndCRLs timestamp alone does not count.
	 */
	public final boolean isXType1(boolean DeepCheck) {
		boolean result;
		int I = 0;
		boolean Found = false;
		result = isC(DeepCheck);
		Found = false;
		for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
			if (FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtESC) {
				Found = true;
				break;
			}
		}
		if (!Found) {
			result = false;
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoTimestampedValidationData));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
		}
		return result;
	}
	
	/**
	 * C plus a CertsAndCRLs validation timestamp.
	 */
	public final boolean isXType2(boolean DeepCheck) {
		boolean result;
		int I = 0;
		boolean Found = false;
		result = isC(DeepCheck);
		Found = false;
		for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
			if (FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtCertsAndCRLs) {
				Found = true;
				break;
			}
		}
		if (!Found) {
			result = false;
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoTimestampedValidationData));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
		}
		return result;
	}
	
	public final boolean isXL() {
		boolean result;
		result = isXL(false);
		return result;
	}
	
	public final boolean isXLType1() {
		boolean result;
		result = isXLType1(false);
		return result;
	}
	
	public final boolean isXLType2() {
		boolean result;
		result = isXLType2(false);
		return result;
	}
	
	/**
	 * T plus both reference attributes, certificate values and a revocation-values attribute. No
	 * validation timestamp is required here, unlike isTimestampedXL.
	 */
	public final boolean isXL(boolean DeepCheck) {
		boolean result;
		Date VM = null;
		result = isT();
		if (!((TElCMSProperty)(FSignature.getCertificateRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoCertificateReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!((TElCMSProperty)(FSignature.getRevocationRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoRevocationReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		// Certificate values are tested by count, while the other three attributes are tested by
		// their included flag.
		if (!(FSignature.getCertificateValues().getCount() > 0)) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoCertificateValues));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!((TElCMSProperty)(FSignature.getRevocationValues())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoRevocationValues));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (result && DeepCheck) {
			VM = getXLValidationMoment();
			result = checkCompletenessOfValidationInfo(true, true, false, false, false, VM);
			if (!result) {
				EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
				set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrMissingValidationElements));
				system.fpc_enumset_copy(set, FCompatibilityErrors);
			}
		}
		return result;
	}
	
	/**
	 * XL plus an ESC validation timestamp.
	 */
	public final boolean isXLType1(boolean DeepCheck) {
		boolean result;
		int I = 0;
		boolean Found = false;
		Date VM = null;
		result = isT();
		if (!((TElCMSProperty)(FSignature.getCertificateRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoCertificateReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!((TElCMSProperty)(FSignature.getRevocationRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoRevocationReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!(FSignature.getCertificateValues().getCount() > 0)) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoCertificateValues));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!((TElCMSProperty)(FSignature.getRevocationValues())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoRevocationValues));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		Found = false;
		for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
			if (FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtESC) {
				Found = true;
				break;
			}
		}
		if (!Found) {
			result = false;
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoTimestampedValidationData));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
		}
		if (result && DeepCheck) {
			VM = getXLValidationMoment();
			result = checkCompletenessOfValidationInfo(true, true, false, false, false, VM);
			if (!result) {
				EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
				set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrMissingValidationElements));
				system.fpc_enumset_copy(set, FCompatibilityErrors);
			}
		}
		return result;
	}
	
	/**
	 * XL plus a CertsAndCRLs validation timestamp.
	 */
	public final boolean isXLType2(boolean DeepCheck) {
		boolean result;
		int I = 0;
		boolean Found = false;
		Date VM = null;
		result = isT();
		if (!((TElCMSProperty)(FSignature.getCertificateRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoCertificateReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!((TElCMSProperty)(FSignature.getRevocationRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoRevocationReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!(FSignature.getCertificateValues().getCount() > 0)) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoCertificateValues));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!((TElCMSProperty)(FSignature.getRevocationValues())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoRevocationValues));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		Found = false;
		for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
			if (FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtCertsAndCRLs) {
				Found = true;
				break;
			}
		}
		if (!Found) {
			result = false;
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoTimestampedValidationData));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
		}
		if (result && DeepCheck) {
			VM = getXLValidationMoment();
			result = checkCompletenessOfValidationInfo(true, true, false, false, false, VM);
			if (!result) {
				EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
				set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrMissingValidationElements));
				system.fpc_enumset_copy(set, FCompatibilityErrors);
			}
		}
		return result;
	}
	
	public final boolean isTimestampedXL() {
		boolean result;
		result = isTimestampedXL(false);
		return result;
	}
	
	/**
	 * XL plus either kind of validation timestamp. The upgrade rules and upgradeToA use it to tell
	 * whether validation data is already sealed by a timestamp.
	 */
	public final boolean isTimestampedXL(boolean DeepCheck) {
		boolean result;
		int I = 0;
		boolean Found = false;
		Date VM = null;
		result = isT();
		if (!((TElCMSProperty)(FSignature.getCertificateRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoCertificateReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!((TElCMSProperty)(FSignature.getRevocationRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoRevocationReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!(FSignature.getCertificateValues().getCount() > 0)) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoCertificateValues));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!((TElCMSProperty)(FSignature.getRevocationValues())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoRevocationValues));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		Found = false;
		for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
			if (FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtESC ||
				FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtCertsAndCRLs) {
				Found = true;
				break;
			}
		}
		if (!Found) {
			result = false;
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoTimestampedValidationData));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
		}
		if (result && DeepCheck) {
			VM = getXLValidationMoment();
			result = checkCompletenessOfValidationInfo(true, true, false, false, false, VM);
			if (!result) {
				EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
				set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrMissingValidationElements));
				system.fpc_enumset_copy(set, FCompatibilityErrors);
			}
		}
		return result;
	}
	
	public final boolean isA() {
		boolean result;
		result = isA(false);
		return result;
	}
	
	/**
	 * XL attributes plus at least one archival timestamp; cerrNoArchivalTimestamp is recorded when
	 * none is found.
	 */
	public final boolean isA(boolean DeepCheck) {
		boolean result;
		int I = 0;
		boolean Found = false;
		Date VM = null;
		result = isT();
		if (!((TElCMSProperty)(FSignature.getCertificateRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoCertificateReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!((TElCMSProperty)(FSignature.getRevocationRefs())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoRevocationReferences));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!(FSignature.getCertificateValues().getCount() > 0)) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoCertificateValues));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		if (!((TElCMSProperty)(FSignature.getRevocationValues())).getIncluded()) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoRevocationValues));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		Found = false;
		for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
			// any archival timestamp type (version 1-3)
			if (FSignature.getValidationTimestamp(I).getTimestampType().fpcOrdinal() >= 3 &&
				FSignature.getValidationTimestamp(I).getTimestampType().fpcOrdinal() <= 5) {
				Found = true;
				break;
			}
		}
		if (!Found) {
			result = false;
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoArchivalTimestamp));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
		}
		if (result && DeepCheck) {
			VM = getXLValidationMoment();
			result = checkCompletenessOfValidationInfo(true, true, false, false, false, VM);
			if (!result) {
				EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
				set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrMissingValidationElements));
				system.fpc_enumset_copy(set, FCompatibilityErrors);
			}
		}
		return result;
	}
	
	/**
	 * Uses the baseline rules, which also require the signing certificate in the CMS and a signing
	 * time.
	 */
	public final boolean isBaselineB() {
		boolean result;
		prepareValidation();
		result = checkDefaultAttributes(true);
		return result;
	}
	
	/**
	 * Baseline B plus a cvtGeneric signature timestamp.
	 */
	public final boolean isBaselineT() {
		boolean result;
		int I = 0;
		boolean Found = false;
		prepareValidation();
		result = checkDefaultAttributes(true);
		Found = false;
		for (I = 0; I <= FSignature.getTimestampCount() - 1; I++) {
			if (FSignature.getTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtGeneric) {
				Found = true;
				break;
			}
		}
		if (!Found) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoSignatureTimestamp));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		return result;
	}
	
	public final boolean isBaselineLT() {
		boolean result;
		result = isBaselineLT(false);
		return result;
	}
	
	/**
	 * Baseline T with none of the reference or value attributes, and no validation timestamp other
	 * than archive v3. DeepCheck confirms offline that the data present validates the chain.
	 */
	public final boolean isBaselineLT(boolean DeepCheck) {
		boolean result;
		int I = 0;
		Date VM = null;
		result = isBaselineT();
		if (((TElCMSProperty)(FSignature.getCertificateRefs())).getIncluded() || ((TElCMSProperty)(FSignature.getRevocationRefs())).getIncluded() || FSignature.getCertificateValues().getCount() > 0 || ((TElCMSProperty)(FSignature.getRevocationValues())).getIncluded()) {
			result = false;
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrUnexpectedValidationElements));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
		}
		// Every validation timestamp is checked, so each non-v3 one adds the same error again,
		// which the set absorbs.
		for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
			if (FSignature.getValidationTimestamp(I).getTimestampType() != TSBCMSTimestampType.cvtArchive3) {
				result = false;
				EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
				set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrUnexpectedValidationElements));
				system.fpc_enumset_copy(set, FCompatibilityErrors);
			}
		}
		if (result && DeepCheck) {
			VM = getXLValidationMoment();
			result = checkCompletenessOfValidationInfo(true, true, false, false, true, VM);
			if (!result) {
				EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
				set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrMissingValidationElements));
				system.fpc_enumset_copy(set, FCompatibilityErrors);
			}
		}
		return result;
	}
	
	public final boolean isBaselineLTA() {
		boolean result;
		result = isBaselineLTA(false);
		return result;
	}
	
	/**
	 * LT plus an archive v3 timestamp. DeepCheck is passed through to the LT check.
	 */
	public final boolean isBaselineLTA(boolean DeepCheck) {
		boolean result;
		int I = 0;
		boolean Found = false;
		result = isBaselineLT(DeepCheck);
		Found = false;
		for (I = 0; I <= FSignature.getValidationTimestampCount() - 1; I++) {
			if (FSignature.getValidationTimestamp(I).getTimestampType() == TSBCMSTimestampType.cvtArchive3) {
				Found = true;
				break;
			}
		}
		if (!Found) {
			EnumSet<TSBCAdESCompatibilityError> set = FCompatibilityErrors.clone();
			set.addAll(EnumSet.of(TSBCAdESCompatibilityError.cerrNoArchivalTimestamp));
			system.fpc_enumset_copy(set, FCompatibilityErrors);
			result = false;
		}
		return result;
	}
	
	/**
	 * The Extended checks from here on are aliases for the plain checks and share their error set.
	 */
	public final boolean isExtendedBES() {
		boolean result;
		result = isBES();
		return result;
	}
	
	public final boolean isExtendedEPES() {
		boolean result;
		result = isEPES();
		return result;
	}
	
	public final boolean isExtendedT() {
		boolean result;
		result = isT();
		return result;
	}
	
	public final boolean isExtendedC() {
		boolean result;
		result = isC();
		return result;
	}
	
	public final boolean isExtendedC(boolean DeepCheck) {
		boolean result;
		result = isC(DeepCheck);
		return result;
	}
	
	public final boolean isExtendedX() {
		boolean result;
		result = isX();
		return result;
	}
	
	public final boolean isExtendedXType1() {
		boolean result;
		result = isXType1();
		return result;
	}
	
	public final boolean isExtendedXType2() {
		boolean result;
		result = isXType2();
		return result;
	}
	
	public final boolean isExtendedX(boolean DeepCheck) {
		boolean result;
		result = isX(DeepCheck);
		return result;
	}
	
	public final boolean isExtendedXType1(boolean DeepCheck) {
		boolean result;
		result = isXType1(DeepCheck);
		return result;
	}
	
	public final boolean isExtendedXType2(boolean DeepCheck) {
		boolean result;
		result = isXType2(DeepCheck);
		return result;
	}
	
	public final boolean isExtendedXL() {
		boolean result;
		result = isXL();
		return result;
	}
	
	public final boolean isExtendedXLType1() {
		boolean result;
		result = isXLType1();
		return result;
	}
	
	public final boolean isExtendedXLType2() {
		boolean result;
		result = isXLType2();
		return result;
	}
	
	public final boolean isExtendedXL(boolean DeepCheck) {
		boolean result;
		result = isXL(DeepCheck);
		return result;
	}
	
	public final boolean isExtendedXLType1(boolean DeepCheck) {
		boolean result;
		result = isXLType1(DeepCheck);
		return result;
	}
	
	public final boolean isExtendedXLType2(boolean DeepCheck) {
		boolean result;
		result = isXLType2(DeepCheck);
		return result;
	}
	
	public final boolean isTimestampedExtendedXL() {
		boolean result;
		result = isTimestampedXL();
		return result;
	}
	
	public final boolean isTimestampedExtendedXL(boolean DeepCheck) {
		boolean result;
		result = isTimestampedXL(DeepCheck);
		return result;
	}
	
	public final boolean isExtendedA() {
		boolean result;
		result = isA();
		return result;
	}
	
	public final boolean isExtendedA(boolean DeepCheck) {
		boolean result;
		result = isA(DeepCheck);
		return result;
	}
	
	
	// Properties
	public TElCMSSignature getSignature() {
		TElCMSSignature result = null;
		result = FSignature;
		return result;
	}
	
	/**
	 * Returns a new set filled from the field, so changes made by the caller do not reach the
	 * recorded errors.
	 */
	public EnumSet<TSBCAdESCompatibilityError> getCompatibilityErrors() {
		EnumSet<TSBCAdESCompatibilityError> result = EnumSet.noneOf(TSBCAdESCompatibilityError.class);
		system.fpc_enumset_copy(FCompatibilityErrors, result);
		return result;
	}
	
	public boolean getForceSigningCertificateV2() {
		boolean result = false;
		result = FForceSigningCertificateV2;
		return result;
	}
	
	public void setForceSigningCertificateV2(boolean value) {
		FForceSigningCertificateV2 = value;
	}
	
	public java.util.Date getValidationMoment() {
		java.util.Date result = null;
		result = FValidationMoment;
		return result;
	}
	
	/**
	 * Stored as given. The empty date means the current UTC time at validation.
	 */
	public void setValidationMoment(java.util.Date value) {
		FValidationMoment = value;
	}
	
	public boolean getForceCompleteChainValidation() {
		boolean result = false;
		result = FForceCompleteChainValidation;
		return result;
	}
	
	public void setForceCompleteChainValidation(boolean value) {
		FForceCompleteChainValidation = value;
	}
	
	public boolean getIgnoreChainValidationErrors() {
		boolean result = false;
		result = FIgnoreChainValidationErrors;
		return result;
	}
	
	/**
	 * Affects both the validator configuration and whether create and upgrade methods raise 9491.
	 */
	public void setIgnoreChainValidationErrors(boolean value) {
		FIgnoreChainValidationErrors = value;
	}
	
	public boolean getPerformRevocationCheck() {
		boolean result = false;
		result = FPerformRevocationCheck;
		return result;
	}
	
	public void setPerformRevocationCheck(boolean value) {
		FPerformRevocationCheck = value;
	}
	
	public boolean getOfflineMode() {
		boolean result = false;
		result = FOfflineMode;
		return result;
	}
	
	/**
	 * checkCompletenessOfValidationInfo turns this on temporarily and restores the previous value
	 * in finally.
	 */
	public void setOfflineMode(boolean value) {
		FOfflineMode = value;
	}
	
	public boolean getDeepTimestampValidation() {
		boolean result = false;
		result = FDeepTimestampValidation;
		return result;
	}
	
	public void setDeepTimestampValidation(boolean value) {
		FDeepTimestampValidation = value;
	}
	
	public boolean getDeepCountersignatureValidation() {
		boolean result = false;
		result = FDeepCountersignatureValidation;
		return result;
	}
	
	public void setDeepCountersignatureValidation(boolean value) {
		FDeepCountersignatureValidation = value;
	}
	
	/**
	 * Returns the owned object itself. Certificates, CRLs and OCSP responses added to it are fed
	 * to every later validation and to signer lookup.
	 */
	public TElCAdESRevocationInfo getCustomRevocationInfo() {
		TElCAdESRevocationInfo result = null;
		result = FCustomRevocationInfo;
		return result;
	}
	
	public TElCustomCertStorage getTrustedCertificates() {
		TElCustomCertStorage result = null;
		result = FTrustedCertificates;
		return result;
	}
	
	/**
	 * Stored by reference; Destroy drops it without freeing it.
	 */
	public void setTrustedCertificates(TElCustomCertStorage value) {
		FTrustedCertificates = value;
	}
	
	public boolean getAllowPartialValidationInfo() {
		boolean result = false;
		result = FAllowPartialValidationInfo;
		return result;
	}
	
	public void setAllowPartialValidationInfo(boolean value) {
		FAllowPartialValidationInfo = value;
	}
	
	public boolean getSkipValidationTimestampedSignatures() {
		boolean result = false;
		result = FSkipValidationTimestampedSignatures;
		return result;
	}
	
	public void setSkipValidationTimestampedSignatures(boolean value) {
		FSkipValidationTimestampedSignatures = value;
	}
	
	public int getGracePeriod() {
		int result = 0;
		result = FGracePeriod;
		return result;
	}
	
	/**
	 * Value in seconds; allowGracePeriod multiplies it by 1000 to get the sleep.
	 */
	public void setGracePeriod(int value) {
		FGracePeriod = value;
	}
	
	public boolean getReportInvalidTimestamps() {
		boolean result = false;
		result = FReportInvalidTimestamps;
		return result;
	}
	
	public void setReportInvalidTimestamps(boolean value) {
		FReportInvalidTimestamps = value;
	}
	
	public boolean getAddReferenceToSigningCert() {
		boolean result = false;
		result = FAddReferenceToSigningCert;
		return result;
	}
	
	public void setAddReferenceToSigningCert(boolean value) {
		FAddReferenceToSigningCert = value;
	}
	
	public boolean getAddReferencesToIrrevocableCerts() {
		boolean result = false;
		result = FAddReferencesToIrrevocableCerts;
		return result;
	}
	
	public void setAddReferencesToIrrevocableCerts(boolean value) {
		FAddReferencesToIrrevocableCerts = value;
	}
	
	public boolean getAddReferencesToAllUsedCertsAndRevInfo() {
		boolean result = false;
		result = FAddReferencesToAllUsedCertsAndRevInfo;
		return result;
	}
	
	public void setAddReferencesToAllUsedCertsAndRevInfo(boolean value) {
		FAddReferencesToAllUsedCertsAndRevInfo = value;
	}
	
	public TSBCMSAdvancedSignatureValidity getLastValidationResult() {
		TSBCMSAdvancedSignatureValidity result = TSBCMSAdvancedSignatureValidity.casvValid;
		result = FLastValidationResult;
		return result;
	}
	
	public boolean getUseArchivalTimestampV3() {
		boolean result = false;
		result = FUseArchivalTimestampV3;
		return result;
	}
	
	public void setUseArchivalTimestampV3(boolean value) {
		FUseArchivalTimestampV3 = value;
	}
	
	public boolean getRemoteSigningMode() {
		boolean result = false;
		result = FRemoteSigningMode;
		return result;
	}
	
	public void setRemoteSigningMode(boolean value) {
		FRemoteSigningMode = value;
	}
	
	/**
	 * Owned object; its getExternalHashCalculation value is passed to signRemote.
	 */
	public TElRemoteSigningParams getRemoteSigningParams() {
		TElRemoteSigningParams result = null;
		result = FRemoteSigningParams;
		return result;
	}
	
	/**
	 * Event getters return a new event object filled by fpcDeepCopy, and setters copy the given
	 * event into the existing field. The field object itself is never handed out or replaced.
	 */
	public TSBCAdESCertValidatorPreparedEvent getOnCertValidatorPrepared() {
		TSBCAdESCertValidatorPreparedEvent result = new TSBCAdESCertValidatorPreparedEvent();
		FOnCertValidatorPrepared.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCertValidatorPrepared(TSBCAdESCertValidatorPreparedEvent value) {
		value.fpcDeepCopy(FOnCertValidatorPrepared);
	}
	
	public TSBCAdESCertValidatorFinishedEvent getOnCertValidatorFinished() {
		TSBCAdESCertValidatorFinishedEvent result = new TSBCAdESCertValidatorFinishedEvent();
		FOnCertValidatorFinished.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCertValidatorFinished(TSBCAdESCertValidatorFinishedEvent value) {
		value.fpcDeepCopy(FOnCertValidatorFinished);
	}
	
	public TSBCAdESBeforeSignEvent getOnBeforeSign() {
		TSBCAdESBeforeSignEvent result = new TSBCAdESBeforeSignEvent();
		FOnBeforeSign.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnBeforeSign(TSBCAdESBeforeSignEvent value) {
		value.fpcDeepCopy(FOnBeforeSign);
	}
	
	public TSBCAdESBeforeAddTimestampEvent getOnBeforeAddTimestamp() {
		TSBCAdESBeforeAddTimestampEvent result = new TSBCAdESBeforeAddTimestampEvent();
		FOnBeforeAddTimestamp.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnBeforeAddTimestamp(TSBCAdESBeforeAddTimestampEvent value) {
		value.fpcDeepCopy(FOnBeforeAddTimestamp);
	}
	
	public TSBCAdESBeforeAddValidationTimestampEvent getOnBeforeAddValidationTimestamp() {
		TSBCAdESBeforeAddValidationTimestampEvent result = new TSBCAdESBeforeAddValidationTimestampEvent();
		FOnBeforeAddValidationTimestamp.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnBeforeAddValidationTimestamp(TSBCAdESBeforeAddValidationTimestampEvent value) {
		value.fpcDeepCopy(FOnBeforeAddValidationTimestamp);
	}
	
	public TSBCAdESRemoteSignEvent getOnRemoteSign() {
		TSBCAdESRemoteSignEvent result = new TSBCAdESRemoteSignEvent();
		FOnRemoteSign.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnRemoteSign(TSBCAdESRemoteSignEvent value) {
		value.fpcDeepCopy(FOnRemoteSign);
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper()	{
	}
	/**
	 * Throws any Throwable without a checked-exception declaration. The unchecked cast to the
	 * inferred T lets a checked exception leave sign unchanged, and the RuntimeException return
	 * type allows the throw rethrow(...) form at the call site.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {            throw (T) thrown;}
}
