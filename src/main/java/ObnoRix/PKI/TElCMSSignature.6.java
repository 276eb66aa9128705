package ObnoRix.PKI;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCMSCertificateNeededEvent;
import ObnoRix.Base.TSBCMSSignatureValidity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TElCMSSignature extends TObject
{
	/* Strips an OCTET STRING (tag 0x04) header when its length byte matches the remaining data. */
	public static final byte[] $internalValidate$2367$decodeDigest($SBCMS$$_fpc_nestedvars$853 parentFp, byte[] Value)
	{
		byte[] result = new byte[0];
		int Len;
		Len = 0;
		if ((Value != null ? Value.length : 0) < 2 || (Value[0] & 0xFF) != 0x04) {
			// Every path returns a copy, so the caller's array is never handed back.
			result = SBUtils.cloneArray(Value);
		} else {
			// Only a single length byte is read. For example, 04 03 AA BB CC has a length of 3 and
			// 5 - 2 = 3 remaining bytes, so AA BB CC is returned. 04 05 AA BB CC does not match
			// and comes back whole.
			Len = Value[1] & 0xFF;
			if ((Value != null ? Value.length : 0) - 2 != Len) {
				result = SBUtils.cloneArray(Value);
			} else {
				result = SBUtils.cloneArray(Value, 2, (Value != null ? Value.length : 0) - 2);
			}
		}
		return result;
	}
	
	
	protected final TSBCMSAdvancedSignatureValidity internalValidate(TElCustomCertStorage AvailCerts, TElCustomCertStorage TrustedCerts, TSBCMSCertificateNeededEvent certNeededEvent, TSBCMSCertificateTrustedEvent certTrustedEvent, TSBCMSCRLNeededEvent crlNeededEvent, TSBCMSOCSPResponseNeededEvent ocspNeededEvent, TSBCMSItemValidatedEvent itemValidatedEvent, short Options, TElX509CertificateValidator Validator)
	{
		$SBCMS$$_fpc_nestedvars$854 nestedVars = new $SBCMS$$_fpc_nestedvars$854();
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
		// The storages passed in temporarily replace the instance's own storages, so the
		// parameterless internalValidate and the nested helpers search them. The finally block
		// always restores the previous pair, even on an exception or a nested call.
		OldInternalCertStorage = nestedVars.$self.FInternalCertStorage;
		OldInternalTrustedCertStorage = nestedVars.$self.FInternalTrustedCertStorage;
		nestedVars.$self.FInternalCertStorage = AvailCerts;
		nestedVars.$self.FInternalTrustedCertStorage = TrustedCerts;
		try {
			V = nestedVars.$self.internalValidate(nestedVars.CertNeededHandler);
			// Only ordinals 0 to 3 are mapped. Any other value leaves FLastValidationResult as it
			// was before this call.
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
			// A failure from the core check becomes the result. Later gated checks then leave it
			// alone.
			if (nestedVars.$self.FLastValidationResult.fpcOrdinal() != 0) {
				result = nestedVars.$self.FLastValidationResult;
			}
			Lookup = new TElCertificateLookup(null);
			try {
				Lookup.setOptions((short)2);
				// A signer identified by key identifier is looked up with the criteria paired with
				// setSubjectKeyIdentifier. Otherwise the lookup matches on issuer name and serial
				// number. Only the first match in the storage is used.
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
				// The lookup is freed through a holder array so the local ends up null. This runs
				// even if findFirst throws.
				Object[] lookupHolder = new Object[1];
				lookupHolder[0] = Lookup;
				SBUtils.freeAndNil(lookupHolder);
				Lookup = (TElCertificateLookup)lookupHolder[0];
			}
			if (Index < 0) {
				// This overwrites any earlier failure. The expiry, chain, countersignature and
				// timestamp checks only change result while it is still casvValid.
				nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvSignerNotFound;
				result = nestedVars.$self.FLastValidationResult;
			} else {
				nestedVars.Cert = nestedVars.$self.FInternalCertStorage.getCertificate(Index);
				// A zero signing time counts as absent, so the validity-period check is skipped.
				// The bounds are inclusive: a signing time equal to ValidFrom or ValidTo passes.
				// The check runs only while result is still valid.
				if (SBUtils.dateTimeToOADate(nestedVars.$self.getSigningTime()) != 0 && (nestedVars.Options & 0x04) == 0x04 && result.fpcOrdinal() == 0 && (nestedVars.$self.getSigningTime().compareTo(nestedVars.Cert.getValidFrom()) < 0 || nestedVars.$self.getSigningTime().compareTo(nestedVars.Cert.getValidTo()) > 0)) {
					nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvCertificateExpired;
					result = nestedVars.$self.FLastValidationResult;
				}
				if ((nestedVars.Options & 0x02) == 0x02 && result.fpcOrdinal() == 0) {
					nestedVars.$self.FLastValidationResult = $internalValidate$2367$validateChain(nestedVars, nestedVars.Cert, true, -1, SBUtils.dateTimeFromOADate(0));
					result = nestedVars.$self.FLastValidationResult;
				}
			}
			// With option bit 0x10, a signature without any timestamp fails. This also overwrites
			// an earlier failure.
			if ((nestedVars.Options & 0x10) == 0x10 && nestedVars.$self.getTimestampCount() == 0) {
				nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvTimestampInfoNotFound;
				result = nestedVars.$self.FLastValidationResult;
			}
			// With option bit 0x01, countersignatures and timestamp signatures are validated
			// recursively. Each receives the same storages, handlers and options.
			if ((nestedVars.Options & 0x01) == 0x01) {
				for (I = 0; I <= nestedVars.$self.getCountersignatureCount() - 1; I++) {
					PartialResult = nestedVars.$self.getCountersignature(I).internalValidate(AvailCerts, TrustedCerts, nestedVars.CertNeededHandler, nestedVars.CertTrustHandler, nestedVars.CRLNeededHandler, nestedVars.OCSPResponseNeededHandler, nestedVars.ItemValidatedHandler, nestedVars.Options, nestedVars.Validator);
					if (result.fpcOrdinal() == 0 && PartialResult.fpcOrdinal() != 0) {
						nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvBadCountersignature;
						result = nestedVars.$self.FLastValidationResult;
					}
				}
				for (I = 0; I <= nestedVars.$self.getTimestampCount() - 1; I++) {
					// The item-validated handler receives Valid before it is tested. The check
					// below reads Valid only after the handler returns.
					TSBBoolean.assign(nestedVars.$self.getTimestamp(I).validate()).fpcDeepCopy(Valid);
					$internalValidate$2367$doValidateItem(nestedVars, TSBCMSItemType.citTimestamp, nestedVars.$self.getTimestamp(I), Valid);
					if (result.fpcOrdinal() == 0 && TSBBoolean.not(Valid)) {
						nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvBadTimestamp;
						result = nestedVars.$self.FLastValidationResult;
					}
					// A failing signature inside a timestamp is reported as a bad timestamp, not
					// as a bad countersignature.
					for (J = 0; J <= nestedVars.$self.getTimestamp(I).getSignatureCount() - 1; J++) {
						PartialResult = nestedVars.$self.getTimestamp(I).getSignature(J).internalValidate(AvailCerts, TrustedCerts, nestedVars.CertNeededHandler, nestedVars.CertTrustHandler, nestedVars.CRLNeededHandler, nestedVars.OCSPResponseNeededHandler, nestedVars.ItemValidatedHandler, nestedVars.Options, nestedVars.Validator);
						if (result.fpcOrdinal() == 0 && PartialResult.fpcOrdinal() != 0) {
							nestedVars.$self.FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvBadTimestamp;
							result = nestedVars.$self.FLastValidationResult;
						}
					}
				}
				// Validation timestamps follow the same rules and are reported to the handler as
				// citTimestamp items.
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
	
	
	public static final void $internalValidate$2367$doValidateItem($SBCMS$$_fpc_nestedvars$854 parentFp, TSBCMSItemType ItemType, TObject Item, TSBBoolean Valid)
	{
		// The handler is invoked only when one is assigned. Otherwise nothing happens.
		if (((TSBCMSItemValidatedEvent)parentFp.ItemValidatedHandler).method.code != null) {
			((TSBCMSItemValidatedEvent)parentFp.ItemValidatedHandler).invoke(parentFp.$self, ItemType, Item, Valid);
		}
	}
	
	
	public static final TElAbstractCRL $internalValidate$2367$findCRLByID($SBCMS$$_fpc_nestedvars$854 parentFp, TElCMSCRLValidatedID ID, TElX509Certificate CheckedCert)
	{
		TElAbstractCRL result = null;
		int I;
		I = 0;
		result = null;
		// Embedded revocation values are searched first, and the first matching CRL wins.
		for (I = 0; I <= parentFp.$self.getRevocationValues().getCRLCount() - 1; I++) {
			if (ID.crlMatches(parentFp.$self.getRevocationValues().getCRL(I))) {
				result = parentFp.$self.getRevocationValues().getCRL(I);
				break;
			}
		}
		// The CRL-needed handler is asked only when no embedded CRL matches. A CRL it returns that
		// does not match ID yields null.
		if (result == null && ((TSBCMSCRLNeededEvent)parentFp.CRLNeededHandler).method.code != null) {
			result = ((TSBCMSCRLNeededEvent)parentFp.CRLNeededHandler).invoke(parentFp.$self, ID, CheckedCert);
			if (result != null && !ID.crlMatches(result)) {
				result = null;
			}
		}
		return result;
	}
	
	
	public static final TElOCSPResponse $internalValidate$2367$findOCSPByID($SBCMS$$_fpc_nestedvars$854 parentFp, TElCMSOCSPResponsesID ID, TElX509Certificate CheckedCert)
	{
		TElOCSPResponse result = null;
		int I;
		I = 0;
		result = null;
		// Embedded OCSP responses are searched first, and the first match wins.
		for (I = 0; I <= parentFp.$self.getRevocationValues().getOCSPResponseCount() - 1; I++) {
			if (ID.ocspResponseMatches(parentFp.$self.getRevocationValues().getOCSPResponse(I))) {
				result = parentFp.$self.getRevocationValues().getOCSPResponse(I);
				break;
			}
		}
		// The OCSP-needed handler is asked only when no embedded response matches. A response that
		// does not match ID yields null.
		if (result == null && ((TSBCMSOCSPResponseNeededEvent)parentFp.OCSPResponseNeededHandler).method.code != null) {
			result = ((TSBCMSOCSPResponseNeededEvent)parentFp.OCSPResponseNeededHandler).invoke(parentFp.$self, ID, CheckedCert);
			if (result != null && !ID.ocspResponseMatches(result)) {
				result = null;
			}
		}
		return result;
	}
	
}
