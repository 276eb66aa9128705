/*
 * Acts as the relying-party side of a U2F registration and sign-in exchange, holding an
 * application ID, a user collection and a certificate-validation callback. Each generate method
 * draws a fresh random challenge, stores it on the given user and wraps it in JSON with the
 * application ID. Each verify method parses the client's reply, checks that its type, the stored
 * challenge and the origin match, and verifies the signature through SBU2FCommon. A generate call
 * must therefore come before the matching verify call for the same user, and the application ID
 * must equal the origin the client reports. On success the verify methods return 0.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidateEvent;
import ObnoRix.Base.TSBCertificateValidity;

import org.freepascal.rtl.system;

public class TElU2FServer extends TSBBaseObject {
	/**
	 * Compared as a whole string with the origin parsed from client data, and embedded in every
	 * challenge and request. The constructor does not set it, so it stays null until
	 * setApplicationID is called.
	 */
	protected String FApplicationID;

	/**
	 * Created in the constructor and freed in Destroy. The verify methods do not consult it; they
	 * work only on the TElU2FUser passed in.
	 */
	protected TElU2FUsers FUsers;

	/**
	 * Allocated empty in the constructor. While its method code is null, doCertificateValidate
	 * accepts no attestation certificate.
	 */
	protected TSBCertificateValidateEvent FOnCertificateValidate;

	/**
	 * Fills a 16-byte buffer from SBRandom, encodes it as Base64URL and stores the text on the
	 * user, replacing any earlier challenge. Only the most recent challenge therefore passes the
	 * equality check in the verify methods. The raw bytes are handed to SBUtils.releaseArray, and
	 * only the encoded text is returned.
	 */
	protected final String generateChallenge(TElU2FUser User) {
		String result = "";

		byte[] Buf = new byte[0];
		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[16], false, true);
		SBRandom.sbRndGenerate(Buf, Buf != null ? Buf.length : 0);
		result = SBU2FCommon.u2FBase64UrlEncodeBytes(Buf);
		User.setChallenge(result);
		byte[][] __LocalArrayBuf = new byte[1][];
		system.fpc_initialize_array_dynarr(__LocalArrayBuf, 0);
		try {
			__LocalArrayBuf[0] = Buf;
			SBUtils.releaseArray(__LocalArrayBuf);
		} finally {
			Buf = __LocalArrayBuf[0];
		}
		return result;
	}

	/**
	 * Writes its decision into the caller's Validate holder instead of returning it. The holder is
	 * set to false first, so with no handler assigned the answer stays false and
	 * verifyRegistrationResponse stops with 141575.
	 */
	protected void doCertificateValidate(TElX509Certificate Certificate, TSBBoolean Validate) {
		TElX509CertificateValidateResult Res = null;
		TSBBoolean.assign(false).fpcDeepCopy(Validate);
		if (((TSBCertificateValidateEvent) FOnCertificateValidate).method.code != null) {

			Res = new TElX509CertificateValidateResult();
			// The result starts as cvInvalid, so a handler that returns without changing it
			// rejects the certificate.
			Res.Validity = TSBCertificateValidity.cvInvalid;
			Res.Reason = 0;
			((TSBCertificateValidateEvent) FOnCertificateValidate).invoke(this, Certificate, Res);
			// Only a validity whose ordinal is 0 counts as accepted; any other value leaves
			// Validate false.
			TSBBoolean.assign((Res.Validity.fpcOrdinal() == 0)).fpcDeepCopy(Validate);
		}
	}

	/**
	 * Creates an empty event holder and user collection. The application ID still has to be set
	 * before any challenge is generated.
	 */
	public TElU2FServer() {
		super();
		FOnCertificateValidate = new TSBCertificateValidateEvent();
		FUsers = new TElU2FUsers();
	}

	/**
	 * Releases the user collection through freeAndNil before the base destructor runs. The field
	 * takes back whatever freeAndNil leaves in the one-slot array.
	 */
	@Override
	public void Destroy() {
		Object[] os = new Object[1];
		os[0] = FUsers;
		SBUtils.freeAndNil(os);
		FUsers = (TElU2FUsers) os[0];
		super.Destroy();
	}

	/**
	 * Returns an empty string for a null user without drawing a challenge. Otherwise the new
	 * challenge, the application ID and the fixed version "U2F_V2" go to the JSON formatter.
	 */
	public final String generateRegistrationChallenge(TElU2FUser User) {
		String result = "";
		if (User != null) {

			result = SBU2FCommon.u2FJSONFormatRegistrationChallenge(generateChallenge(User), getApplicationID(), "U2F_V2");
		} else {

			result = "";
		}
		return result;
	}

	/**
	 * Delegates with JSAPIVersion 2.
	 */
	public final String generateRegisterRequest(TElU2FUser User) {
		String result = "";
		result = generateRegisterRequest(User, (short) 2);
		return result;
	}

	/**
	 * Builds a one-element request list carrying the application ID, a fresh challenge and
	 * "U2F_V2", then serializes it together with the user's stored keys. The list is freed in the
	 * finally block even when serialization throws. A null user yields an empty string and leaves
	 * any stored challenge untouched.
	 */
	public final String generateRegisterRequest(TElU2FUser User, short JSAPIVersion) {
		String result = "";
		TElU2FJSRegisterRequest Request = null;
		TElU2FJSRegisterRequests Requests = null;
		if (User != null) {
			Requests = new TElU2FJSRegisterRequests();
			try {
				Request = new TElU2FJSRegisterRequest();
				Requests.add(Request);
				Request.setApplicationID(getApplicationID());
				Request.setChallenge(generateChallenge(User));
				Request.setVersion("U2F_V2");
				result = SBU2FCommon.u2FJSONSaveU2FRegisterRequest(getApplicationID(), Requests, User.getKeys(), 0, 0,
						JSAPIVersion);
			} finally {
				Object[] os = new Object[1];
				os[0] = Requests;
				SBUtils.freeAndNil(os);
				Requests = (TElU2FJSRegisterRequests) os[0];
			}
		} else {

			result = "";
		}
		return result;
	}

	/**
	 * Runs the registration checks in a fixed order and returns the code of the first one that
	 * fails: null user 141569, unparseable client data 141580, wrong type 141570, challenge
	 * mismatch 141571, origin mismatch 141572, unparseable registration data 141582, key already
	 * known 141576, unloadable certificate 141574, certificate rejected 141575, bad signature
	 * 141573, signature check threw 141581. The license check runs before all of these and throws
	 * instead of returning a code. Only when every check passes is the key stored and 0 returned.
	 */
	public final int verifyRegistrationResponse(TElU2FUser User, String Version, String ClientData, byte[] RegistrationData) {
		int result = 0;
		TSBBoolean Validate = new TSBBoolean();
		String DataType = "";
		String Challenge = "";
		String Origin = "";
		String CIDPubkey = "";
		byte[] UserPublicKey = new byte[0];
		byte[] KeyHandle = new byte[0];
		byte[] AttestationCert = new byte[0];
		byte[] Signature = new byte[0];
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(1)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (User == null) {
			result = 141569;
			return result;
		}

		TElX509Certificate AttestationCertificate = null;
		DataType = "";
		Challenge = "";
		Origin = "";
		CIDPubkey = "";
		// Each out-parameter is passed as a one-slot array so the parser can write into it. Any
		// exception from parsing becomes 141580 instead of propagating.
		try {
			String[] DataTypeRef = new String[1];
			system.fpc_initialize_array_unicodestring(DataTypeRef, 0);
			DataTypeRef[0] = DataType;
			String[] ChallengeRef = new String[1];
			system.fpc_initialize_array_unicodestring(ChallengeRef, 0);
			ChallengeRef[0] = Challenge;
			String[] OriginRef = new String[1];
			system.fpc_initialize_array_unicodestring(OriginRef, 0);
			OriginRef[0] = Origin;
			String[] CIDPubkeyRef = new String[1];
			system.fpc_initialize_array_unicodestring(CIDPubkeyRef, 0);
			CIDPubkeyRef[0] = CIDPubkey;
			SBU2FCommon.u2FJSONParseClientData(ClientData, DataTypeRef, ChallengeRef, OriginRef, CIDPubkeyRef);
			DataType = DataTypeRef[0];
			Challenge = ChallengeRef[0];
			Origin = OriginRef[0];
			CIDPubkey = CIDPubkeyRef[0];
		} catch (Throwable e) {
			result = 141580;
			return result;
		}
		// The type must be exactly the enrollment string, so client data carrying
		// "navigator.id.getAssertion" is refused here.
		if (system.fpc_unicodestr_compare_equal(DataType, "navigator.id.finishEnrollment") != 0) {
			result = 141570;
			return result;
		}
		// Compares against the challenge that generateChallenge last stored on this user. A reply
		// to an older challenge, or to another user's challenge, fails.
		if (system.fpc_unicodestr_compare_equal(User.getChallenge(), Challenge) != 0) {
			result = 141571;
			return result;
		}
		if (system.fpc_unicodestr_compare_equal(Origin, getApplicationID()) != 0) {
			result = 141572;
			return result;
		}
		try {
			byte[][] UserPublicKeyRef = new byte[1][];
			system.fpc_initialize_array_dynarr(UserPublicKeyRef, 0);
			UserPublicKeyRef[0] = UserPublicKey;
			byte[][] KeyHandleRef = new byte[1][];
			system.fpc_initialize_array_dynarr(KeyHandleRef, 0);
			KeyHandleRef[0] = KeyHandle;
			byte[][] AttestationCertRef = new byte[1][];
			system.fpc_initialize_array_dynarr(AttestationCertRef, 0);
			AttestationCertRef[0] = AttestationCert;
			byte[][] SignatureRef = new byte[1][];
			system.fpc_initialize_array_dynarr(SignatureRef, 0);
			SignatureRef[0] = Signature;
			// A null RegistrationData is passed with length 0.
			SBU2FCommon.u2FParseRegistrationResponseMessage(RegistrationData, RegistrationData != null ? RegistrationData.length : 0, UserPublicKeyRef, KeyHandleRef,
					AttestationCertRef, SignatureRef);
			UserPublicKey = UserPublicKeyRef[0];
			KeyHandle = KeyHandleRef[0];
			AttestationCert = AttestationCertRef[0];
			Signature = SignatureRef[0];
		} catch (Throwable e) {
			result = 141582;
			return result;
		}
		try {
			// The duplicate check runs in two passes: first by public key with an empty handle,
			// then by handle with an empty key. A hit on either returns 141576, and nothing is
			// added.
			if ((User.getKeys().lookup(SBUtils.emptyArray(), UserPublicKey)) != null) {
				result = 141576;
				return result;
			}
			if ((User.getKeys().lookup(KeyHandle, SBUtils.emptyArray())) != null) {
				result = 141576;
				return result;
			}
			AttestationCertificate = new TElX509Certificate(null);
			try {
				// Any non-zero status from loadFromBufferAuto is replaced by 141574, so that
				// status itself never reaches the caller.
				result = AttestationCertificate.loadFromBufferAuto(AttestationCert, 0, AttestationCert != null ? AttestationCert.length : 0, "");
				if (result != 0) {
					result = 141574;
					return result;
				}
				// Reset before the callback so that a value left from earlier cannot count as
				// acceptance.
				TSBBoolean.assign(false).fpcDeepCopy(Validate);
				doCertificateValidate(AttestationCertificate, Validate);
				if (TSBBoolean.not(Validate)) {
					result = 141575;
					return result;
				}
				try {
					// Both the client data text and the origin are converted to UTF-8 before the
					// check, and the signature is checked against the attestation certificate. Any
					// non-zero ordinal from the check gives 141573.
					if (SBU2FCommon.u2FVerifyRegistrationSignature(SBStrUtils.strToUTF8(ClientData), SBStrUtils.strToUTF8(Origin), KeyHandle, UserPublicKey, Signature,
							AttestationCertificate).fpcOrdinal() != 0) {
						result = 141573;
						return result;
					}
				} catch (Throwable e) {
					result = 141581;
					return result;
				}
				// A null or empty Version stores the key through the overload without a version;
				// otherwise the version is stored with it. The counter starts at 0, so the first
				// sign-in must report a counter of at least 1.
				if ((Version == null ? 0 : Version.length()) <= 0) {
					User.getKeys().add(KeyHandle, UserPublicKey, 0);
				} else {
					User.getKeys().add(KeyHandle, UserPublicKey, 0, Version);
				}
				result = 0;
			} finally {
				// Frees the certificate on every path after it was created, including the early
				// returns above.
				Object[] os = new Object[1];
				os[0] = AttestationCertificate;
				SBUtils.freeAndNil(os);
				AttestationCertificate = (TElX509Certificate) os[0];
			}
		} finally {
			// Runs on every exit after the duplicate check begins, releasing the four parsed byte
			// arrays through SBUtils.releaseArrays.
			byte[][] UserPublicKeyRef = new byte[1][];
			system.fpc_initialize_array_dynarr(UserPublicKeyRef, 0);
			UserPublicKeyRef[0] = UserPublicKey;
			byte[][] KeyHandleRef = new byte[1][];
			system.fpc_initialize_array_dynarr(KeyHandleRef, 0);
			KeyHandleRef[0] = KeyHandle;
			byte[][] AttestationCertRef = new byte[1][];
			system.fpc_initialize_array_dynarr(AttestationCertRef, 0);
			AttestationCertRef[0] = AttestationCert;
			byte[][] SignatureRef = new byte[1][];
			system.fpc_initialize_array_dynarr(SignatureRef, 0);
			SignatureRef[0] = Signature;
			SBUtils.releaseArrays(UserPublicKeyRef, KeyHandleRef, AttestationCertRef, SignatureRef);
			UserPublicKey = UserPublicKeyRef[0];
			KeyHandle = KeyHandleRef[0];
			AttestationCert = AttestationCertRef[0];
			Signature = SignatureRef[0];
		}
		return result;
	}

	/**
	 * Parses the JSON response into version, client data and registration bytes, and any exception
	 * becomes 141579. A non-zero client error code is mapped through u2FJSAPIErrorToServerError
	 * and returned without running the checks. Otherwise the four-argument overload does the work.
	 */
	public final int verifyRegistrationResponse(TElU2FUser User, String U2FRegisterResponse) {
		int result = 0;
		String Version = "";
		String ClientData = "";
		String ErrorMessage = "";
		int ErrorCode = 0;
		int RequestID = 0;
		byte[] RegistrationData = new byte[0];
		Version = "";
		ClientData = "";
		ErrorMessage = "";
		RegistrationData = SBUtils.emptyArray();
		ErrorCode = 0;
		RequestID = 0;
		try {
			String[] VersionRef = new String[1];
			system.fpc_initialize_array_unicodestring(VersionRef, 0);
			VersionRef[0] = Version;
			String[] ClientDataRef = new String[1];
			system.fpc_initialize_array_unicodestring(ClientDataRef, 0);
			ClientDataRef[0] = ClientData;
			byte[][] RegistrationDataRef = new byte[1][];
			system.fpc_initialize_array_dynarr(RegistrationDataRef, 0);
			RegistrationDataRef[0] = RegistrationData;
			int[] ErrorCodeRef = new int[1];
			ErrorCodeRef[0] = ErrorCode;
			String[] ErrorMessageRef = new String[1];
			system.fpc_initialize_array_unicodestring(ErrorMessageRef, 0);
			ErrorMessageRef[0] = ErrorMessage;
			int[] RequestIDRef = new int[1];
			RequestIDRef[0] = RequestID;
			SBU2FCommon.u2FJSONLoadU2FRegisterResponse(U2FRegisterResponse, VersionRef, ClientDataRef, RegistrationDataRef, ErrorCodeRef, ErrorMessageRef,
					RequestIDRef);
			Version = VersionRef[0];
			ClientData = ClientDataRef[0];
			RegistrationData = RegistrationDataRef[0];
			ErrorCode = ErrorCodeRef[0];
			ErrorMessage = ErrorMessageRef[0];
			RequestID = RequestIDRef[0];
		} catch (Throwable e) {
			result = 141579;
			return result;
		}
		if (ErrorCode != 0) {
			result = SBU2FCommon.u2FJSAPIErrorToServerError(ErrorCode);
		} else {
			result = verifyRegistrationResponse(User, Version, ClientData, RegistrationData);
		}
		return result;
	}

	/**
	 * Mirrors generateRegistrationChallenge but formats an authentication challenge, again
	 * replacing the user's stored challenge.
	 */
	public final String generateAuthChallenge(TElU2FUser User) {
		String result = "";
		if (User != null) {
			result = SBU2FCommon.u2FJSONFormatAuthenticationChallenge(generateChallenge(User), getApplicationID(), "U2F_V2");
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Delegates with JSAPIVersion 2.
	 */
	public final String generateAuthRequest(TElU2FUser User) {
		String result = "";
		result = generateAuthRequest(User, (short) 2);
		return result;
	}

	/**
	 * Serializes a fresh challenge together with the user's stored keys; a null user gives an
	 * empty string.
	 */
	public final String generateAuthRequest(TElU2FUser User, short JSAPIVersion) {
		String result = "";
		if (User != null) {
			result = SBU2FCommon.u2FJSONSaveU2FSignRequest(generateChallenge(User), getApplicationID(), User.getKeys(), 0, 0,
					JSAPIVersion);
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Returns 141569 for a null user and 141577 when KeyHandle matches none of the user's keys.
	 * The client data checks then mirror registration, but with the type
	 * "navigator.id.getAssertion". The parsed counter must be strictly greater than the stored
	 * one. Only after the signature verifies against the stored public key is the new counter
	 * saved and 0 returned, so a failed attempt leaves the stored counter unchanged.
	 */
	public final int verifyAuthResponse(TElU2FUser User, String ClientData, byte[] AuthData, byte[] KeyHandle) {
		int result = 0;
		TElU2FUserKey UserKey = null;
		String DataType = "";
		String Challenge = "";
		String Origin = "";
		String CIDPubkey = "";
		short UserPresence = 0;
		int Counter = 0;
		byte[] Signature = new byte[0];
		if (User != null) {
			// Looks up the key by handle alone, with an empty public key.
			UserKey = User.getKeys().lookup(KeyHandle, SBUtils.emptyArray());
			if (UserKey != null) {
				DataType = "";
				Challenge = "";
				Origin = "";
				CIDPubkey = "";
				try {
					String[] DataTypeRef = new String[1];
					system.fpc_initialize_array_unicodestring(DataTypeRef, 0);
					DataTypeRef[0] = DataType;
					String[] ChallengeRef = new String[1];
					system.fpc_initialize_array_unicodestring(ChallengeRef, 0);
					ChallengeRef[0] = Challenge;
					String[] OriginRef = new String[1];
					system.fpc_initialize_array_unicodestring(OriginRef, 0);
					OriginRef[0] = Origin;
					String[] CIDPubkeyRef = new String[1];
					system.fpc_initialize_array_unicodestring(CIDPubkeyRef, 0);
					CIDPubkeyRef[0] = CIDPubkey;
					SBU2FCommon.u2FJSONParseClientData(ClientData, DataTypeRef, ChallengeRef, OriginRef, CIDPubkeyRef);
					DataType = DataTypeRef[0];
					Challenge = ChallengeRef[0];
					Origin = OriginRef[0];
					CIDPubkey = CIDPubkeyRef[0];
				} catch (Throwable e) {
					result = 141580;
					return result;
				}
				if (system.fpc_unicodestr_compare_equal(DataType, "navigator.id.getAssertion") != 0) {
					result = 141570;
					return result;
				}
				if (system.fpc_unicodestr_compare_equal(User.getChallenge(), Challenge) != 0) {
					result = 141571;
					return result;
				}
				if (system.fpc_unicodestr_compare_equal(Origin, getApplicationID()) != 0) {
					result = 141572;
					return result;
				}
				try {
					byte[] UserPresenceRef = new byte[1];
					UserPresenceRef[0] = (byte) UserPresence;
					int[] CounterRef = new int[1];
					CounterRef[0] = Counter;
					byte[][] SignatureRef = new byte[1][];
					system.fpc_initialize_array_dynarr(SignatureRef, 0);
					SignatureRef[0] = Signature;
					// A null AuthData is passed with length 0, and any parse exception becomes
					// 141583.
					SBU2FCommon.u2FParseAuthResponseMessage(AuthData, AuthData != null ? AuthData.length : 0, UserPresenceRef, CounterRef, SignatureRef);
					// The masked widening keeps a flag byte of 0x80 or above positive; for
					// example, byte -127 becomes 129.
					UserPresence = (short) (UserPresenceRef[0] & 0xFF);
					Counter = CounterRef[0];
					Signature = SignatureRef[0];
				} catch (Throwable e) {
					result = 141583;
					return result;
				}

				// Example: a stored 5 and a new 6 flip to -2147483643 and -2147483642, so the
				// check passes. A stored 0xFFFFFFFF flips to 2147483647 while a new 1 flips to
				// -2147483647, so that reply is refused with 141578. An equal counter is refused
				// as well.
				try {
					// unsigned comparison: the device counter has to grow with every authentication
					if ((UserKey.getCounter() ^ 0x80000000) >= (Counter ^ 0x80000000)) {
						result = 141578;
						return result;
					} else {
						try {
							if (SBU2FCommon.u2FVerifyAuthenticationSignature(SBStrUtils.strToUTF8(ClientData), SBStrUtils.strToUTF8(Origin), UserKey.getPublicKey(), Signature,
									(byte) UserPresence, Counter).fpcOrdinal() != 0) {
								result = 141573;
								return result;
							}
						} catch (Throwable e) {
							result = 141581;
							return result;
						}
						// Saved only after the signature check, so a reply with a bad signature
						// cannot advance the counter.
						UserKey.setCounter(Counter);
						result = 0;
					}
				} finally {
					// Releases the signature bytes on every exit after parsing.
					byte[][] SignatureRef = new byte[1][];
					system.fpc_initialize_array_dynarr(SignatureRef, 0);
					SignatureRef[0] = Signature;
					SBUtils.releaseArray(SignatureRef);
					Signature = SignatureRef[0];
				}
			} else {
				result = 141577;
			}
		} else {
			result = 141569;
		}
		return result;
	}

	/**
	 * Parses the JSON sign response into key handle, signature data and client data, and a parse
	 * exception becomes 141579. A non-zero client error code is mapped through
	 * u2FJSAPIErrorToServerError. Otherwise the four-argument overload checks the reply, with
	 * SignatureData passed as its AuthData.
	 */
	public final int verifyAuthResponse(TElU2FUser User, String U2FSignResponse) {
		int result = 0;
		byte[] KeyHandle = new byte[0];
		byte[] SignatureData = new byte[0];
		String ClientData = "";
		int ErrorCode = 0;
		String ErrorMessage = "";
		int RequestID = 0;
		try {
			byte[][] KeyHandleRef = new byte[1][];
			system.fpc_initialize_array_dynarr(KeyHandleRef, 0);
			KeyHandleRef[0] = KeyHandle;
			byte[][] SignatureDataRef = new byte[1][];
			system.fpc_initialize_array_dynarr(SignatureDataRef, 0);
			SignatureDataRef[0] = SignatureData;
			String[] ClientDataRef = new String[1];
			system.fpc_initialize_array_unicodestring(ClientDataRef, 0);
			ClientDataRef[0] = ClientData;
			int[] ErrorCodeRef = new int[1];
			ErrorCodeRef[0] = ErrorCode;
			String[] ErrorMessageRef = new String[1];
			system.fpc_initialize_array_unicodestring(ErrorMessageRef, 0);
			ErrorMessageRef[0] = ErrorMessage;
			int[] RequestIDRef = new int[1];
			RequestIDRef[0] = RequestID;
			SBU2FCommon.u2FJSONLoadU2FSignResponse(U2FSignResponse, KeyHandleRef, SignatureDataRef, ClientDataRef, ErrorCodeRef, ErrorMessageRef,
					RequestIDRef);
			KeyHandle = KeyHandleRef[0];
			SignatureData = SignatureDataRef[0];
			ClientData = ClientDataRef[0];
			ErrorCode = ErrorCodeRef[0];
			ErrorMessage = ErrorMessageRef[0];
			RequestID = RequestIDRef[0];
		} catch (Throwable e) {
			result = 141579;
			return result;
		}
		if (ErrorCode != 0) {
			result = SBU2FCommon.u2FJSAPIErrorToServerError(ErrorCode);
		} else {
			result = verifyAuthResponse(User, ClientData, SignatureData, KeyHandle);
		}
		return result;
	}

	public String getApplicationID() {
		String result = "";
		result = FApplicationID;
		return result;
	}

	public void setApplicationID(String value) {
		FApplicationID = value;
	}

	/**
	 * Returns the collection itself, which this server creates and frees in Destroy.
	 */
	public TElU2FUsers getUsers() {
		TElU2FUsers result = null;
		result = FUsers;
		return result;
	}

	/**
	 * Returns a new event object filled from the stored one by fpcDeepCopy, not the stored field.
	 */
	public TSBCertificateValidateEvent getOnCertificateValidate() {
		TSBCertificateValidateEvent result = new TSBCertificateValidateEvent();
		((TSBCertificateValidateEvent) FOnCertificateValidate).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies the given event into the stored holder instead of replacing the field, so the holder
	 * created in the constructor stays in place.
	 */
	public void setOnCertificateValidate(TSBCertificateValidateEvent value) {
		((TSBCertificateValidateEvent) value).fpcDeepCopy(FOnCertificateValidate);
	}

	static {
		// Runs the empty helper once when the class is initialized.
		fpc_init_typed_consts_helper();
	};

	public static void fpc_init_typed_consts_helper() {
	}
}
