/*
 * Provides the shared U2F helpers for three jobs: binary device messages, JSON messages for a
 * JavaScript client, and signature checks. For the device, it builds command frames and request
 * messages in which the challenge and application parameters are hashed into fixed 32-byte slots.
 * It also splits device responses back into public key, key handle, certificate, signature or
 * counter, and turns status words into text. The JSON load methods reset their out values, check
 * the "type" field and fill caller-owned collections through private per-element helpers, while
 * the save methods mirror that layout for API version 1.0 or 1.1. Out values travel back through
 * single-element arrays, and temporary hash, JSON and crypto objects are freed in finally blocks.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBPublicKeyCryptoEncoding;
import ObnoRix.Base.TSBPublicKeyVerificationResult;

import org.freepascal.rtl.system;

/**
 * Holds only static constants and methods, so no state is shared between calls.
 */
final public class SBU2FCommon
{
	/**
	 * Facility and category flag values for U2F errors; the numbered codes below are written as
	 * plain literals, not computed from these flags at run time.
	 */
	public final static int ERROR_FACILITY_U2F = 139264;
	public final static short ERROR_U2F_ERROR_FLAG = 2048;
	public final static short ERROR_U2F_SERVER_ERROR_FLAG = 2304;
	public final static short ERROR_U2F_SERVER_ERROR_CLIENT_JSAPI_ERROR_FLAG = 2352;
	public final static short ERROR_U2F_CLIENT_ERROR_FLAG = 2560;
	/**
	 * Library-side failures raised as EElU2FError or EElU2FJSAPIError by the binary parsers and
	 * the JSON loaders below.
	 */
	public final static int SB_U2F_ERROR_INDEX_OUT_OF_BOUNDS = 141313;
	public final static int SB_U2F_ERROR_INVALID_REGISTRATION_RESPONSE_DATA = 141314;
	public final static int SB_U2F_ERROR_REGISTRATION_RESPONSE_DATA_TOO_SMALL = 141315;
	public final static int SB_U2F_ERROR_AUTH_RESPONSE_DATA_TOO_SMALL = 141316;
	public final static int SB_U2F_ERROR_ATTESTATION_CERTIFICATE_PARSE_FAILED = 141317;
	public final static int SB_U2F_ERROR_INVALID_ATTESTATION_CERTIFICATE_TYPE = 141318;
	public final static int SB_U2F_ERROR_INVALID_USER_PUBLIC_KEY = 141319;
	public final static int SB_U2F_ERROR_NO_RESPONSE_DATA = 141320;
	public final static int SB_U2F_ERROR_INVALID_U2F_REGISTER_REQUEST_TYPE = 141321;
	public final static int SB_U2F_ERROR_INVALID_U2F_REGISTER_RESPONSE_TYPE = 141322;
	public final static int SB_U2F_ERROR_INVALID_U2F_AUTH_REQUEST_TYPE = 141323;
	public final static int SB_U2F_ERROR_INVALID_U2F_AUTH_RESPONSE_TYPE = 141324;
	public final static int SB_U2F_ERROR_INVALID_USER_CLASS = 141324;
	/**
	 * Server-side results; zero means success and the rest are nonzero codes.
	 */
	public final static int SB_U2F_SERVER_ERROR_OK = 0x0;
	public final static int SB_U2F_SERVER_ERROR_NO_USERINFO = 141569;
	public final static int SB_U2F_SERVER_ERROR_WRONG_CLIENT_DATATYPE = 141570;
	public final static int SB_U2F_SERVER_ERROR_UNKNOWN_CHALLENGE = 141571;
	public final static int SB_U2F_SERVER_ERROR_WRONG_APPID = 141572;
	public final static int SB_U2F_SERVER_ERROR_INVALID_SIGNATURE = 141573;
	public final static int SB_U2F_SERVER_ERROR_ATTESTATION_CERT_NOT_VALID = 141574;
	public final static int SB_U2F_SERVER_ERROR_ATTESTATION_CERT_NOT_ACCEPTED = 141575;
	public final static int SB_U2F_SERVER_ERROR_KEY_ALREADY_REGISTERED = 141576;
	public final static int SB_U2F_SERVER_ERROR_UNKNOWN_KEY = 141577;
	public final static int SB_U2F_SERVER_ERROR_AUTH_REPLAY_DETECTED = 141578;
	public final static int SB_U2F_SERVER_ERROR_BAD_RESPONSE = 141579;
	public final static int SB_U2F_SERVER_ERROR_BAD_CLIENT_DATA = 141580;
	public final static int SB_U2F_SERVER_ERROR_BAD_SIGNATURE = 141581;
	public final static int SB_U2F_SERVER_ERROR_BAD_REGISTRATION_DATA = 141582;
	public final static int SB_U2F_SERVER_ERROR_BAD_SIGNATURE_DATA = 141583;
	/**
	 * Codes as carried in the JSON "errorCode" field of a client response;
	 * u2FJSAPIErrorToServerError maps them to server codes.
	 */
	public final static int SB_U2F_JSAPI_ERROR_OK = 0;
	public final static int SB_U2F_JSAPI_ERROR_OTHER_ERROR = 1;
	public final static int SB_U2F_JSAPI_ERROR_BAD_REQUEST = 2;
	public final static int SB_U2F_JSAPI_ERROR_CONFIGURATION_UNSUPPORTED = 3;
	public final static int SB_U2F_JSAPI_ERROR_DEVICE_INELIGIBLE = 4;
	public final static int SB_U2F_JSAPI_ERROR_TIMEOUT = 5;
	/**
	 * Each of these equals 141616 plus the matching JSAPI code, so timeout 5 becomes 141621 and
	 * bad request 2 becomes 141618.
	 */
	public final static int SB_U2F_SERVER_ERROR_CLIENT_OTHER_ERROR = 141617;
	public final static int SB_U2F_SERVER_ERROR_CLIENT_BAD_REQUEST = 141618;
	public final static int SB_U2F_SERVER_ERROR_CLIENT_CONFIGURATION_UNSUPPORTED = 141619;
	public final static int SB_U2F_SERVER_ERROR_CLIENT_DEVICE_INELIGIBLE = 141620;
	public final static int SB_U2F_SERVER_ERROR_CLIENT_TIMEOUT = 141621;
	public final static int SB_U2F_CLIENT_ERROR_DEVICE_NOT_OPEN = 141825;
	public final static int SB_U2F_CLIENT_ERROR_WINK_NOT_SUPPORTED = 141826;
	public final static int SB_U2F_CLIENT_ERROR_INVALID_DEVICE_LOCK_TIME = 141827;
	public final static int SB_U2F_CLIENT_ERROR_DEVICE_REPORTED_ERROR = 141828;
	public final static int SB_U2F_CLIENT_ERROR_NO_REGISTERED_DEVICE_FOUND = 141829;
	public final static int SB_U2F_CLIENT_ERROR_NO_U2F_DEVICES = 141830;
	public final static int SB_U2F_CLIENT_ERROR_U2F_DEVICE_NOT_CHOSEN = 141831;
	public final static int SB_U2F_CLIENT_ERROR_UNSUPPORTED_PROTOCOL_VERSION = 141832;
	public final static short MAX_U2F_DEVICE_LOCK_TIME = 30000;
	/**
	 * Command bytes placed at offset 1 of a frame built by u2FFormatRequestMessageFrame.
	 */
	public final static byte U2F_CMD_REGISTER = 1;
	public final static byte U2F_CMD_AUTHENTICATE = 2;
	public final static byte U2F_CMD_VERSION = 3;
	public final static byte U2F_CMD_CHECK_REGISTER = 4;
	public final static byte U2F_CMD_AUTHENTICATE_BATCH = 5;
	public final static byte U2F_CMD_VENDOR_FIRST = (byte)0xC0;
	/**
	 * As a byte, -1 has the bit pattern 0xFF, so the vendor range runs from 0xC0 through 0xFF.
	 */
	public final static byte U2F_CMD_VENDOR_LAST = -1;
	/**
	 * Expected first byte of a registration response; u2FParseRegistrationResponseMessage rejects
	 * any other value.
	 */
	public final static byte U2F_REGISTER_ID = 5;
	public final static byte U2F_REGISTER_HASH_ID = 0;
	public final static byte U2F_AUTH_ENFORCE = 3;
	public final static byte U2F_AUTH_CHECK_ONLY = 7;
	public final static byte U2F_AUTH_FLAG_TUP = 1;
	/**
	 * Status words are compared as unsigned 16-bit values; -28672 is 36864 when masked with 0xffff
	 * and is negative only because a short cannot hold values above 32767.
	 */
	public final static short U2F_SW_NO_ERROR = -28672;
	public final static short U2F_SW_WRONG_DATA = 27264;
	public final static short U2F_SW_CONDITIONS_NOT_SATISFIED = 27013;
	public final static short U2F_SW_COMMAND_NOT_ALLOWED = 27014;
	public final static short U2F_SW_INS_NOT_SUPPORTED = 27904;
	/**
	 * Values for the "typ" field of client data, one for registration and one for authentication.
	 */
	public final static String U2F_REGISTER_TYPE = "navigator.id.finishEnrollment";
	public final static String U2F_AUTHENTICATE_TYPE = "navigator.id.getAssertion";
	public final static String U2F_VERSION = "U2F_V2";
	/**
	 * Transport bit flags summed into a user key's transports value, one bit per transport name in
	 * the JSON "transports" array.
	 */
	public final static short uftBT = 0x1;
	public final static short uftBLE = 0x2;
	public final static short uftNFC = 0x4;
	public final static short uftUSB = 0x8;
	/**
	 * JSAPI layout versions returned by the JSON load methods and passed to the save methods to
	 * pick between flat and per-key fields.
	 */
	public final static short U2F_JSAPI_v1_0 = 0x1;
	public final static short U2F_JSAPI_v1_1 = 0x2;
	/**
	 * The first two are format patterns with %d and %s placeholders; the others are fixed texts
	 * for exceptions and status messages.
	 */
	public static final String SFU2FIndexOutOfBounds = "Index out of bounds (%d).";
	public static final String SFU2FUnsupportedProtocolVersion = "Unsupported U2F protocol version: %s";
	public static final String SU2FDeviceNotOpened = "Device not opened";
	public static final String SU2FClientWinkNotSupported = "Wink command not supported by the device";
	public static final String SU2FInvalidLockTime = "Invalid lock time";
	public static final String SU2FKeyOwnerDeviceNotFound = "No devices, registered on the server, have been found";
	public static final String SU2FNoU2FDevices = "No U2F devices detected";
	public static final String SU2FDeviceNotChosen = "U2F device not specified";
	public static final String SU2FInvalidRegistrationResponseData = "Invalid registration response data";
	public static final String SU2FRegistrationResponseDataTooSmall = "Registration response data is too small";
	public static final String SU2FAuthResponseDataTooSmall = "Authentication response data is too small";
	public static final String SU2FAttestationCertificateParseFailed = "Failed to parse attestation certificate in registration response";
	public static final String SU2FInvalidAttestationCertificateType = "Invalid attestation certificate type";
	public static final String SU2FInvalidUserPublicKey = "Invalid user public key";
	public static final String SU2FMissingResponseData = "Response data is missing";
	public static final String SU2FInvalidU2FRegisterRequestMessageType = "Invalid U2F register request message type";
	public static final String SU2FInvalidU2FRegisterResponseMessageType = "Invalid U2F register response message type";
	public static final String SU2FInvalidU2FSignRequestMessageType = "Invalid U2F sign request message type";
	public static final String SU2FInvalidU2FSignResponseMessageType = "Invalid U2F sign response message type";
	public static final String SU2FStatusWrongData = "The request was rejected due to an invalid key handle";
	public static final String SU2FStatusConditionsNotSatisfied = "The request was rejected due to test-of-user-presence being required";
	public static final String SU2FStatusCommandNotAllowed = "Command not allowed";
	public static final String SU2FStatusINSNotSupported = "INS value not supported";
	/**
	 * Prefix that u2FStatusCodeToMessage puts before the decimal value of a status word it does
	 * not recognise.
	 */
	public static final String SU2FStatusCode = "U2F error, status code: ";

	static final byte U2F_EC_KEY_SIZE = (byte)32;
	/**
	 * 1 + 2 * 32 = 65 bytes: a leading format byte followed by two 32-byte coordinates.
	 */
	static final byte U2F_EC_POINT_SIZE = (byte)(1 + 2 * U2F_EC_KEY_SIZE);
	static final byte U2F_MAX_KH_SIZE = -128;
	static final short U2F_MAX_ATT_CERT_SIZE = 2048;
	static final byte U2F_MAX_EC_SIG_SIZE = 72;
	static final byte U2F_CTR_SIZE = 4;
	static final byte U2F_APPID_SIZE = (byte)32;
	static final byte U2F_CHAL_SIZE = (byte)32;
	/**
	 * Leading byte required on the user public key by u2FVerifyAuthenticationSignature.
	 */
	static final byte U2F_POINT_UNCOMPRESSED = 0x04;
	
	/**
	 * Builds a frame of a 7-byte header followed by Count payload bytes taken from RequestData at
	 * StartIndex.
	 */
	public static final byte[] u2FFormatRequestMessageFrame(byte Cmd, byte P1, byte P2, byte[] RequestData, int StartIndex, int Count) {
		byte[] result = new byte[0];
		result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Count + 7], false, true);
		// Byte 0 is always zero; bytes 1 to 3 carry the command and its two parameters, masked to
		// their low 8 bits.
		result[0] = 0;
		result[1] = (byte)(Cmd & 0xff);
		result[2] = (byte)(P1 & 0xff);
		result[3] = (byte)(P2 & 0xff);
		// Length goes out as three big-endian bytes, so Count 300 gives 0x00, 0x01, 0x2C; only 24
		// bits are written, so counts above 16777215 lose their high bits.
		result[4] = (byte)((Count >>> 16) & 0xff & 0xff);
		result[5] = (byte)((Count >>> 8) & 0xff & 0xff);
		result[6] = (byte)((Count) & 0xff & 0xff);
		// The caller must supply at least StartIndex + Count bytes in RequestData.
		SBUtils.sbMove(RequestData, StartIndex, result, 7 , Count);
		return result;
	}

	/**
	 * Returns the status word found in the last two bytes of the response region.
	 */
	public static final short u2FGetStatusCodeFromResponseMessageFrame(byte[] ResponseData, int StartIndex, int Count) {
		short result;
		// With fewer than two bytes there is no status word, so U2F_SW_WRONG_DATA is returned
		// instead.
		if (Count >= 2) {
			// Reads the word big-endian from the final two bytes; with Count 10 these are the
			// bytes at StartIndex + 8 and StartIndex + 9.
			result = (short)(SBUtils.getWordBEFromByteArray(ResponseData, StartIndex + Count - 2) & 0xffff);
		}
		else
			result = U2F_SW_WRONG_DATA;
		return result;
	}

	/**
	 * Maps the four known error status words to fixed texts; any other word, including the
	 * no-error word, gets the generic prefix and its number.
	 */
	public static final String u2FStatusCodeToMessage(short status) {
		String result = "";
		int StatusCode;
		// Masking with 0xffff keeps a negative short from becoming a negative int, so the
		// comparisons below work on unsigned values.
		StatusCode = (int)status & 0xffff;
		// successive differences between the known status words
		do {
			// StatusCode is reduced step by step: 27013 hits zero here; 27014 leaves 1 and hits
			// zero at the next test; 27264 leaves 251, then 250, then 0; 27904 leaves 891, 890,
			// 640, then 0. Values below 27013 go negative and never reach zero.
			if ((StatusCode -= (int)(U2F_SW_CONDITIONS_NOT_SATISFIED & 0xffff)) == 0) {
				result = SU2FStatusConditionsNotSatisfied;
				break;
			}
			if ((StatusCode -= 1) == 0) {
				result = SU2FStatusCommandNotAllowed;
				break;
			}
			if ((StatusCode -= 250) == 0) {
				result = SU2FStatusWrongData;
				break;
			}
			if ((StatusCode -= 640) == 0) {
				result = SU2FStatusINSNotSupported;
				break;
			}
		}
		while (false);
		// No match leaves result empty, so 36864 becomes "U2F error, status code: 36864".
		if (result.isEmpty()) {
			// The single-element array lets the concat helper write its result back by reference.
			String[] ss = new String[] { result };
			system.fpc_unicodestr_concat(ss, SU2FStatusCode, SBStrUtils.intToStr(status & 0xffff));
			result = ss[0];
		}
		return result;
	}

	/**
	 * Returns 64 bytes: the digest of ChallengeParameter in bytes 0 to 31 and the digest of
	 * ApplicationParameter in bytes 32 to 63.
	 */
	public static final byte[] u2FFormatRegistrationRequestMessage(byte[] ChallengeParameter, byte[] ApplicationParameter) {
		byte[] result = new byte[0];
		
		byte[] Hash = new byte[0];
		TElHashFunction HashFunc = null;
		result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[U2F_CHAL_SIZE + U2F_APPID_SIZE], false, true);
		// Algorithm id 28932 is used for every digest and signature check in this class.
		HashFunc = new TElHashFunction(28932, (TElCustomCryptoProvider)null);
		try {
			HashFunc.update(ChallengeParameter);
			Hash = HashFunc.finish();
			// Only the first U2F_CHAL_SIZE bytes of the digest are copied into the request.
			SBUtils.sbMove(Hash, 0, result, 0, U2F_CHAL_SIZE);
			// Reset lets the same hash object compute the application digest without carrying over
			// the challenge input.
			HashFunc.reset();
			HashFunc.update(ApplicationParameter);
			Hash = HashFunc.finish();
			SBUtils.sbMove(Hash, 0, result, U2F_CHAL_SIZE, U2F_APPID_SIZE);
		}
		finally {
			// Freed in finally so the hash object and digest buffer are released even when hashing
			// throws.
			Object[] os = new Object[] { HashFunc };
			SBUtils.freeAndNil(os);
			HashFunc = (TElHashFunction)os[0];
			byte[][] bs = new byte[][] { Hash };
			SBUtils.releaseArray(bs);
			Hash = bs[0];
		}
		return result;
	}

	/**
	 * Splits a registration response into user public key, key handle, attestation certificate and
	 * signature, each returned through element 0 of its array argument.
	 */
	public static final void u2FParseRegistrationResponseMessage(byte[] Msg, int Count, byte[][] UserPublicKey,
            byte[][] KeyHandle, byte[][]AttestationCertificate, byte[][]Signature) {
		TElASN1ConstrainedTag Tag = null;
		int Pos, Size;
		Pos = 0;
		Size = 0;
		// layout: id, public key point, key handle length, key handle, attestation certificate, signature
		if ((Msg[0] & 0xff) == U2F_REGISTER_ID) {
			// Counts under 100 raise the too-small error before any field past the first byte is
			// read.
			if (Count >= 100) {
				// The user public key is the 65 bytes at offsets 1 to 65.
				UserPublicKey[0] = (byte[])system.fpc_setlength_dynarr_generic(UserPublicKey[0], new byte[U2F_EC_POINT_SIZE], false, true);
				SBUtils.sbMove(Msg, 1, UserPublicKey[0], 0, U2F_EC_POINT_SIZE);
				// The key handle length byte sits at offset 66 and the handle starts at 67; a
				// 64-byte handle therefore needs Count of at least 131, or the invalid-data error
				// is raised.
				if (U2F_EC_POINT_SIZE + 1 + 1 + (Msg[U2F_EC_POINT_SIZE + 1] & 0xff) > Count) {
					throw new EElU2FError(SB_U2F_ERROR_INVALID_REGISTRATION_RESPONSE_DATA, SU2FInvalidRegistrationResponseData);
				}
				KeyHandle[0] = (byte[])system.fpc_setlength_dynarr_generic(KeyHandle[0], new byte[Msg[U2F_EC_POINT_SIZE + 1] & 0xff], false, true);
				SBUtils.sbMove(Msg, U2F_EC_POINT_SIZE + 1 + 1, KeyHandle[0], 0, KeyHandle[0] != null ? KeyHandle[0].length : 0);
				// Pos now points just past the key handle, so it is 131 for a 64-byte handle.
				Pos = U2F_EC_POINT_SIZE + 1 + 1 + (KeyHandle[0] != null ? KeyHandle[0].length : 0);
				Tag = TElASN1ConstrainedTag.createInstance();
				try {
					// Parses one ASN.1 element starting at Pos within the remaining bytes; its
					// encoded size marks where the certificate ends, since the message has no
					// separate length field for it.
					Size = Tag.loadFromBufferSingle(Msg, Pos, Count - Pos);
					// A result of -1 means no complete ASN.1 element could be read at Pos.
					if (Size == -1) {
						throw new EElU2FError(SB_U2F_ERROR_ATTESTATION_CERTIFICATE_PARSE_FAILED, SU2FAttestationCertificateParseFailed);
					}
					AttestationCertificate[0] = (byte[])system.fpc_setlength_dynarr_generic(AttestationCertificate[0], new byte[Size], false, true);
					SBUtils.sbMove(Msg, Pos, AttestationCertificate[0], 0, AttestationCertificate[0] != null ? AttestationCertificate[0].length : 0);
					// Pos moves past the certificate to the start of the signature.
					Pos += (AttestationCertificate[0] != null ? AttestationCertificate[0].length : 0);
				}
				finally {
					Object[] os = new Object[] { Tag };
					SBUtils.freeAndNil(os);
					Tag = (TElASN1ConstrainedTag)os[0];
				}
				// Everything from Pos up to Count is taken as the signature, so Count 300 with Pos
				// 230 gives a 70-byte signature.
				Signature[0] = (byte[])system.fpc_setlength_dynarr_generic(Signature[0], new byte[Count - Pos], false, true);
				SBUtils.sbMove(Msg, Pos, Signature[0], 0, Signature[0] != null ? Signature[0].length : 0);
			} else {
				throw new EElU2FError(SB_U2F_ERROR_REGISTRATION_RESPONSE_DATA_TOO_SMALL, SU2FRegistrationResponseDataTooSmall);
			}
		} else {
			throw new EElU2FError(SB_U2F_ERROR_INVALID_REGISTRATION_RESPONSE_DATA, SU2FInvalidRegistrationResponseData);
		}
	}

	/**
	 * Returns challenge digest, application digest, one key handle length byte and the key handle,
	 * in that order.
	 */
	public static final byte[] u2FFormatAuthRequestMessage(byte[]ChallengeParameter, byte[] ApplicationParameter, byte[] KeyHandle) {
		byte[] result = new byte[0];
		byte[] Hash = new byte[0];
		TElHashFunction HashFunc = null;
		// Size is 65 plus the handle length, so a 64-byte handle gives 129 bytes; a null handle
		// gives 65.
		result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[U2F_CHAL_SIZE + U2F_APPID_SIZE + 1 + (KeyHandle != null ? KeyHandle.length : 0)], false, true);
		HashFunc = new TElHashFunction(28932, (TElCustomCryptoProvider)null);
		try {
			HashFunc.update(ChallengeParameter);
			Hash = HashFunc.finish();
			SBUtils.sbMove(Hash, 0, result, 0, U2F_CHAL_SIZE);
			HashFunc.reset();
			HashFunc.update(ApplicationParameter);
			Hash = HashFunc.finish();
			SBUtils.sbMove(Hash, 0, result, U2F_CHAL_SIZE, U2F_APPID_SIZE);
		}
		finally {
			Object[] os = new Object[] { HashFunc };
			SBUtils.freeAndNil(os);
			HashFunc = (TElHashFunction)os[0];
			byte[][] bs = new byte[][] { Hash };
			SBUtils.releaseArray(bs);
			Hash = bs[0];
		}
		// The length byte at offset 64 keeps only the low 8 bits of the handle length.
		result[U2F_CHAL_SIZE + U2F_APPID_SIZE] = (byte)((KeyHandle != null ? KeyHandle.length : 0) & 0xff);
		// The key handle is copied right after the length byte, from offset 65 on.
		SBUtils.sbMove(KeyHandle, 0, result, U2F_CHAL_SIZE + U2F_APPID_SIZE + 1, KeyHandle != null ? KeyHandle.length : 0);
		return result;
	}

	/**
	 * Splits an authentication response into the presence byte, the counter and the signature.
	 */
	public static final void u2FParseAuthResponseMessage(byte[] Msg, int Count, byte[] userPresence, int[]Counter, byte[][]Signature) {
		// Responses under 10 bytes raise the too-small error.
		if (Count >= 10) {
			// Byte 0 is the user presence byte.
			userPresence[0] = (byte)(Msg[0] & 0xff);
			// The counter is the big-endian 32-bit value in bytes 1 to 4.
			Counter[0] = SBUtils.getDWordBEFromByteArray(Msg, 1);
			// The signature is everything after the first 5 bytes, so Count 75 gives 70 signature
			// bytes.
			Signature[0] = (byte[])system.fpc_setlength_dynarr_generic(Signature[0], new byte[Count - (U2F_CTR_SIZE + 1)], false, true);
			SBUtils.sbMove(Msg, U2F_CTR_SIZE + 1, Signature[0], 0, Signature[0] != null ? Signature[0].length : 0);
		} else {
			throw new EElU2FError(SB_U2F_ERROR_AUTH_RESPONSE_DATA_TOO_SMALL, SU2FAuthResponseDataTooSmall);
		}
	}

	/**
	 * Writes the "typ", "challenge", "cid_pubkey" and "origin" keys as strings and returns the
	 * serialized text.
	 */
	public static final String u2FJSONFormatClientData(String DataType, String Challenge, String Origin, String CIDPubkey) {
		String result = "";
		TElJsonObject Obj = null;
		Obj = new TElJsonObject();
		try {
			Obj.setStringValue("typ", DataType);
			Obj.setStringValue("challenge", Challenge);
			Obj.setStringValue("cid_pubkey", CIDPubkey);
			Obj.setStringValue("origin", Origin);
			result = Obj.getText();
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}

	/**
	 * Same as the string overload, but "cid_pubkey" becomes a nested object whose kty, crv, x and
	 * y members are base64url-encoded byte values.
	 */
	public static final String u2FJSONFormatClientData(String DataType, String Challenge, String Origin, TElU2FJwkKey CIDPubkey) {
		String result = "";
		TElJsonObject Obj = null;
		TElJsonObject ObjPubkey = null;
		Obj = new TElJsonObject();
		try {
			Obj.setStringValue("typ", DataType);
			Obj.setStringValue("challenge", Challenge);
			ObjPubkey = new TElJsonObject();
			// The nested object is attached first and then filled through its reference, so the
			// members set below appear in the output.
			Obj.setObject("cid_pubkey", ObjPubkey);
			ObjPubkey.setStringValue("kty", u2FBase64UrlEncodeBytes(CIDPubkey.getKTY()));
			ObjPubkey.setStringValue("crv", u2FBase64UrlEncodeBytes(CIDPubkey.getCRV()));
			ObjPubkey.setStringValue("x", u2FBase64UrlEncodeBytes(CIDPubkey.getX()));
			ObjPubkey.setStringValue("y", u2FBase64UrlEncodeBytes(CIDPubkey.getY()));
			Obj.setStringValue("origin", Origin);
			result = Obj.getText();
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}

	/**
	 * Reads the four client data fields back into element 0 of each array; only "cid_pubkey" falls
	 * back to an empty string when the key is absent.
	 */
	public static final void u2FJSONParseClientData(String ClientData, String[] DataType, String[] Challenge, String[] Origin, String[] CIDPubkey) {
		TElJsonObject Obj = null;
		Obj = new TElJsonObject();
		try {
			Obj.setText(ClientData);
			DataType[0] = Obj.getStringValue("typ");
			Challenge[0] = Obj.getStringValue("challenge");
			Origin[0] = Obj.getStringValue("origin");
			CIDPubkey[0] = Obj.getStringValue("cid_pubkey", "");
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
	}

	/**
	 * Serializes "challenge", "appID" and "version"; the authentication form below produces the
	 * same keys.
	 */
	public static final String u2FJSONFormatRegistrationChallenge(String Challenge, String AppID, String Version) {
		String result = "";
		TElJsonObject Obj = null;
		result = "";
		Obj = new TElJsonObject();
		try {
			Obj.setStringValue("challenge", Challenge);
			Obj.setStringValue("appID", AppID);
			Obj.setStringValue("version", Version);
			result = Obj.getText();
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}

	/**
	 * Reads the three keys written by u2FJSONFormatRegistrationChallenge into the out arrays.
	 */
	public static final void u2FJSONParseRegistrationChallenge(String RegChallenge, String[] Challenge, String[] AppID, String[] Version) {
		TElJsonObject Obj = null;
		Obj = new TElJsonObject();
		try {
			Obj.setText(RegChallenge);
			Challenge[0] = Obj.getStringValue("challenge");
			AppID[0] = Obj.getStringValue("appID");
			Version[0] = Obj.getStringValue("version");
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
	}

	/**
	 * Uses the same key layout as the registration challenge.
	 */
	public static final String u2FJSONFormatAuthenticationChallenge(String Challenge, String AppID, String Version) {
		String result = "";
		TElJsonObject Obj = null;
		result = "";
		Obj = new TElJsonObject();
		try {
			Obj.setStringValue("challenge", Challenge);
			Obj.setStringValue("appID", AppID);
			Obj.setStringValue("version", Version);
			result = Obj.getText();
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}


	/**
	 * Reads the three keys written by u2FJSONFormatAuthenticationChallenge.
	 */
	public static final void u2FJSONParseAuthenticationChallenge(String AuthChallenge, String[] Challenge, String[] AppID, String[] Version) {
		TElJsonObject Obj = null;
		Obj = new TElJsonObject();
		try {
			Obj.setText(AuthChallenge);
			Challenge[0] = Obj.getStringValue("challenge");
			AppID[0] = Obj.getStringValue("appID");
			Version[0] = Obj.getStringValue("version");
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
	}

	/**
	 * Parses a JSON register request, fills RegisterRequests, UserKeys and AppIDs, and returns the
	 * detected JSAPI version.
	 */
	public static final short u2FJSONLoadU2FRegisterRequest(String U2FRegisterRequest, String[] AppId,
            TElU2FJSRegisterRequests RegisterRequests,
            TElU2FUserKeys UserKeys, TElStringList AppIDs, int[] TimeoutSeconds, int[] RequestID) {
		short result = 0;
		TElJsonObject Obj = null;
		String RequestType = "";
		TElStringList Challenges = null;
		result = U2F_JSAPI_v1_1;
		// Scalar outputs are reset and RegisterRequests is cleared before parsing; UserKeys and
		// AppIDs are only appended to, so the caller must empty them if needed.
		AppId[0] = SBStrUtils.EmptyString;
		TimeoutSeconds[0] = 0;
		RequestID[0] = 0;
		RegisterRequests.clear();
		Obj = new TElJsonObject();
		Challenges = new TElStringList();
		try {
			Obj.setText(U2FRegisterRequest);
			RequestType = Obj.getStringValue("type", "");
			// The compare helper returns 0 on equality, so any other type text is rejected.
			if (system.fpc_unicodestr_compare_equal(RequestType, "u2f_register_request") != 0) {
				throw new EElU2FJSAPIError(SB_U2F_ERROR_INVALID_U2F_REGISTER_REQUEST_TYPE, SU2FInvalidU2FRegisterRequestMessageType);
			}
			AppId[0] = Obj.getStringValue("appID", "");
			// First guess: an empty or missing top-level appID means version 1.0, otherwise 1.1.
			result = (AppId[0] == null ? 0 : AppId[0].length()) <= 0 ? U2F_JSAPI_v1_0 : U2F_JSAPI_v1_1;
			TimeoutSeconds[0] = (int)(Obj.getIntegerValue("timeoutSeconds", 0));
			RequestID[0] = (int)(Obj.getIntegerValue("requestId", 0));
			u2FJSONLoadRegisterRequests(Obj.getArrayIfExists("registerRequests"), RegisterRequests);
			// A "signRequests" array forces 1.0 and wins over "registeredKeys"; with neither array
			// the guess from appID stands. For example, an empty appID with only "registeredKeys"
			// still returns 1.1.
			if (Obj.getArrayIfExists("signRequests") == null) {
				if (Obj.getArrayIfExists("registeredKeys") != null) {
					 result = U2F_JSAPI_v1_1;
					 u2FJSONLoadRegisteredKeys(Obj.getArrayIfExists("registeredKeys"), AppIDs, UserKeys);
				}
			} else {
				result = U2F_JSAPI_v1_0;
				// Per-key challenges go into the local Challenges list, which is freed in finally,
				// so only keys and app IDs reach the caller.
				u2FJSONLoadSignRequests(Obj.getArrayIfExists("signRequests"), Challenges, AppIDs, UserKeys);
			}
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
			Object[] os1 = new Object[] { Challenges };
			SBUtils.freeAndNil(os1);
			Challenges = (TElStringList)os1[0];
		}
		return result;
	}


	/**
	 * Builds a JSON register request in the layout of JSAPIVersion and returns its text.
	 */
	public static final String u2FJSONSaveU2FRegisterRequest(String AppID, TElU2FJSRegisterRequests RegisterRequests,
		TElU2FUserKeys UserKeys, int TimeoutSeconds, int RequestID, short JSAPIVersion) {
		String result = "";
		TElJsonObject Obj = null;
		Obj = new TElJsonObject();
		try {
			Obj.setStringValue("type", "u2f_register_request");
			// Version 1.0 has no top-level appID; in that layout the appID is carried by each
			// register request and each sign request instead.
			if (JSAPIVersion != U2F_JSAPI_v1_0) {
				Obj.setStringValue("appID", AppID);
			}
			Obj.setArray("registerRequests", u2FJSONSaveRegisterRequests(RegisterRequests, JSAPIVersion));
			if (JSAPIVersion != U2F_JSAPI_v1_0) {
				// Keys are written with an empty appID, so u2FJSONSaveRegisteredKey leaves out the
				// per-key appID.
				Obj.setArray("registeredKeys", u2FJSONSaveRegisteredKeys("", UserKeys));
			}
			else {
				// In the 1.0 layout each sign request carries the appID with an empty challenge.
				Obj.setArray("signRequests", u2FJSONSaveSignRequests("", AppID, UserKeys));
			}
			// Timeout and request id are written only when they differ from the 0 defaults the
			// loader uses, so a load after save returns the same values.
			if (TimeoutSeconds > 0) {
				Obj.setIntegerValue("timeoutSeconds", TimeoutSeconds);
			}
			if (RequestID != 0) {
				Obj.setIntegerValue("requestId", RequestID);
			}
			result = Obj.getText();
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}


	/**
	 * Parses a JSON register response, returns either the registration fields or the error fields,
	 * and returns the detected JSAPI version.
	 */
	public static final short u2FJSONLoadU2FRegisterResponse(String U2FRegisterResponse,
            String[] Version, String[] ClientData, byte[][] RegistrationData, int[] ErrorCode, String[] ErrorMessage, int[] RequestID) {
		short result = 0;
		TElJsonObject Obj = null;
		TElJsonObject RespObj = null;
		String ResponseType = "";
		result = U2F_JSAPI_v1_1;
		// All outputs are reset first, so values that the response does not supply come back empty
		// or zero.
		Version[0] = SBStrUtils.EmptyString;
		ClientData[0] = SBStrUtils.EmptyString;
		RegistrationData[0] = SBUtils.emptyArray();
		ErrorCode[0] = 0;
		ErrorMessage[0] = SBStrUtils.EmptyString;
		RequestID[0] = 0;
		Obj = new TElJsonObject();
		try {
			Obj.setText(U2FRegisterResponse);
			ResponseType = Obj.getStringValue("type", "");
			if (system.fpc_unicodestr_compare_equal(ResponseType, "u2f_register_response") != 0) {
				throw new EElU2FJSAPIError(SB_U2F_ERROR_INVALID_U2F_REGISTER_RESPONSE_TYPE, SU2FInvalidU2FRegisterResponseMessageType);
			}
			// A missing "responseData" object raises the no-response-data error.
			RespObj = Obj.getObjectIfExists("responseData");
			if (RespObj == null) {
				throw new EElU2FJSAPIError(SB_U2F_ERROR_NO_RESPONSE_DATA, SU2FMissingResponseData);
			}
			// The presence of "errorCode" alone chooses the error branch over the registration
			// branch.
			if (RespObj.getValueIfExists("errorCode") == null) {
				result = u2FJSONLoadRegisterResponse(RespObj, Version, ClientData, RegistrationData);
			} else {
				// The error branch always reports version 1.1.
				result = u2FJSONLoadError(RespObj, ErrorCode, ErrorMessage);
			}
			// The request id is read in both branches.
			RequestID[0] = (int)(Obj.getIntegerValue("requestId", 0));
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}


	/**
	 * Wraps the registration fields in a "responseData" object under the register response type.
	 */
	public static final String u2FJSONSaveU2FRegisterResponse(String Version, String ClientData, byte[] RegistrationData,
		int RequestID, short JSAPIVersion) {
		String result = "";
		TElJsonObject Obj = null;
		Obj = new TElJsonObject();
		try {
			Obj.setStringValue("type", "u2f_register_response");
			Obj.setObject("responseData", u2FJSONSaveRegisterResponse(Version, ClientData, RegistrationData, JSAPIVersion));
			if (RequestID != 0) {
				Obj.setIntegerValue("requestId", RequestID);
			}
			result = Obj.getText();
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}


	/**
	 * Wraps an error object instead of registration fields under the same response type.
	 */
	public static final String u2FJSONSaveU2FRegisterResponseError(int ErrorCode, String ErrorMessage,
		int RequestID, short JSAPIVersion) {
		String result = "";
		TElJsonObject Obj = null;
		Obj = new TElJsonObject();
		try {
			Obj.setStringValue("type", "u2f_register_response");
			Obj.setObject("responseData", u2FJSONSaveError(ErrorCode, ErrorMessage, JSAPIVersion));
			if (RequestID != 0) {
				Obj.setIntegerValue("requestId", RequestID);
			}
			result = Obj.getText();
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}


	/**
	 * Parses a JSON sign request, fills UserKeys, Challenges and AppIDs, and returns the detected
	 * JSAPI version.
	 */
	public static final short u2FJSONLoadU2FSignRequest(String U2FSignRequest, String[] Challenge, String[] AppId,
            TElU2FUserKeys UserKeys, TElStringList Challenges, TElStringList AppIDs, int[] TimeoutSeconds, int[] RequestID) {
		short result = 0;
		TElJsonObject Obj = null;
		String RequestType = "";
		result = U2F_JSAPI_v1_1;
		// Only the scalar outputs are reset; UserKeys, Challenges and AppIDs are appended to.
		AppId[0] = SBStrUtils.EmptyString;
		Challenge[0] = SBStrUtils.EmptyString;
		TimeoutSeconds[0] = 0;
		RequestID[0] = 0;
		Obj = new TElJsonObject();
		try {
			Obj.setText(U2FSignRequest);
			RequestType = Obj.getStringValue("type", "");
			if (system.fpc_unicodestr_compare_equal(RequestType, "u2f_sign_request") != 0) {
				throw new EElU2FJSAPIError(SB_U2F_ERROR_INVALID_U2F_AUTH_REQUEST_TYPE, SU2FInvalidU2FSignRequestMessageType);
			}
			AppId[0] = Obj.getStringValue("appID", "");
			Challenge[0] = Obj.getStringValue("challenge", "");
			// The first guess is 1.0 only when both appID and challenge are empty; if either is
			// present it is 1.1.
			result = (AppId[0] == null ? 0 : AppId[0].length()) <= 0 && (Challenge[0] == null ? 0 : Challenge[0].length()) <= 0 ? U2F_JSAPI_v1_0 : U2F_JSAPI_v1_1;
			TimeoutSeconds[0] = (int)(Obj.getIntegerValue("timeoutSeconds", 0));
			RequestID[0] = (int)(Obj.getIntegerValue("requestId", 0));
			// As in the register request loader, "signRequests" forces 1.0 and takes precedence
			// over "registeredKeys", which forces 1.1.
			if (Obj.getArrayIfExists("signRequests") == null) {
				if (Obj.getArrayIfExists("registeredKeys") != null) {
					result = U2F_JSAPI_v1_1;
					u2FJSONLoadRegisteredKeys(Obj.getArrayIfExists("registeredKeys"), AppIDs, UserKeys);
				}
			}
			else {
				result = U2F_JSAPI_v1_0;
				u2FJSONLoadSignRequests(Obj.getArrayIfExists("signRequests"), Challenges, AppIDs, UserKeys);
			}
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}


	/**
	 * Builds a JSON sign request in the layout chosen by JSAPIVersion.
	 */
	public static final String u2FJSONSaveU2FSignRequest(String Challenge, String AppID, TElU2FUserKeys UserKeys,
            int TimeoutSeconds, int RequestID, short JSAPIVersion) {
		String result = "";
		TElJsonObject Obj = null;
		Obj = new TElJsonObject();
		try {
			Obj.setStringValue("type", "u2f_sign_request");
			// Version 1.1 puts appID and challenge at the top level; version 1.0 repeats both
			// inside every sign request.
			if (JSAPIVersion != U2F_JSAPI_v1_0) {
				Obj.setStringValue("appID", AppID);
				Obj.setStringValue("challenge", Challenge);
			}
			if (JSAPIVersion != U2F_JSAPI_v1_0) {
				Obj.setArray("registeredKeys", u2FJSONSaveRegisteredKeys("", UserKeys));
			} else {
				Obj.setArray("signRequests", u2FJSONSaveSignRequests(Challenge, AppID, UserKeys));
			}
			if (TimeoutSeconds > 0) {
				Obj.setIntegerValue("timeoutSeconds", TimeoutSeconds);
			}
			if (RequestID != 0) {
				Obj.setIntegerValue("requestId", RequestID);
			}
			result = Obj.getText();
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}


	/**
	 * Parses a JSON sign response into key handle, signature data and client data, or into error
	 * fields, and returns the detected version.
	 */
	public static final short u2FJSONLoadU2FSignResponse(String U2FSignResponse, byte[][] KeyHandle, byte[][] SignatureData,
            String[] ClientData, int[] ErrorCode, String[] ErrorMessage, int[] RequestID) {
		short result = 0;
		TElJsonObject Obj = null;
		TElJsonObject RespObj = null;
		String ResponseType = "";
		result = U2F_JSAPI_v1_1;
		// Outputs are reset so the branch not taken leaves empty or zero values.
		KeyHandle[0] = SBUtils.emptyArray();
		SignatureData[0] = SBUtils.emptyArray();
		ClientData[0] = SBStrUtils.EmptyString;
		ErrorCode[0] = 0;
		ErrorMessage[0] = SBStrUtils.EmptyString;
		RequestID[0] = 0;
		Obj = new TElJsonObject();
		try {
			Obj.setText(U2FSignResponse);
			ResponseType = Obj.getStringValue("type", "");
			if (system.fpc_unicodestr_compare_equal(ResponseType, "u2f_sign_response") != 0) {
				throw new EElU2FJSAPIError(SB_U2F_ERROR_INVALID_U2F_AUTH_RESPONSE_TYPE, SU2FInvalidU2FSignResponseMessageType);
			}
			RespObj = Obj.getObjectIfExists("responseData");
			if (RespObj == null) {
				throw new EElU2FJSAPIError(SB_U2F_ERROR_NO_RESPONSE_DATA, SU2FMissingResponseData);
			}
			if (RespObj.getValueIfExists("errorCode") == null) {
				// The success branch always reports version 1.1.
				result = u2FJSONLoadSignResponse(RespObj, KeyHandle, SignatureData, ClientData);
			}
			else {
				result = u2FJSONLoadError(RespObj, ErrorCode, ErrorMessage);
			}
			RequestID[0] = (int)(Obj.getIntegerValue("requestId", 0));
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}

	/**
	 * Wraps key handle, signature data and client data in a "responseData" object under the sign
	 * response type.
	 */
	public static final String u2FJSONSaveU2FSignResponse(byte[] KeyHandle, byte[] SignatureData,
            String ClientData, int RequestID, short JSAPIVersion) {
		String result = "";
		TElJsonObject Obj = null;
		Obj = new TElJsonObject();
		try {
			Obj.setStringValue("type", "u2f_sign_response");
			Obj.setObject("responseData", u2FJSONSaveSignResponse(KeyHandle, SignatureData, ClientData, JSAPIVersion));
			if (RequestID != 0) {
				Obj.setIntegerValue("requestId", RequestID);
			}
			result = Obj.getText();
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}


	/**
	 * Wraps an error object under the sign response type.
	 */
	public static final String u2FJSONSaveU2FSignResponseError(int ErrorCode, String ErrorMessage,
		int RequestID, short JSAPIVersion) {
		String result = "";
		TElJsonObject Obj = null;
		Obj = new TElJsonObject();
		try {
			Obj.setStringValue("type", "u2f_sign_response");
			Obj.setObject("responseData", u2FJSONSaveError(ErrorCode, ErrorMessage, JSAPIVersion));
			if (RequestID != 0) {
				Obj.setIntegerValue("requestId", RequestID);
			}
			result = Obj.getText();
		}
		finally {
			Object[] os = new Object[] { Obj };
			SBUtils.freeAndNil(os);
			Obj = (TElJsonObject)os[0];
		}
		return result;
	}


	/**
	 * Maps a JSAPI error code to a server error code: 0 maps to OK, 1 to 5 map to their CLIENT
	 * counterparts, and anything else maps to the client other-error code.
	 */
	public static final int u2FJSAPIErrorToServerError(int ErrorCode) {
		int result = 0;
			// Negative codes are treated as the generic client error.
			if (ErrorCode < 0) {
				result = SB_U2F_SERVER_ERROR_CLIENT_OTHER_ERROR;
			} else if (ErrorCode == SB_U2F_JSAPI_ERROR_OK) {
				result = SB_U2F_SERVER_ERROR_OK;
			} else if (ErrorCode == SB_U2F_JSAPI_ERROR_OTHER_ERROR) {
				result = SB_U2F_SERVER_ERROR_CLIENT_OTHER_ERROR;
			} else if (ErrorCode == SB_U2F_JSAPI_ERROR_BAD_REQUEST) {
				result = SB_U2F_SERVER_ERROR_CLIENT_BAD_REQUEST;
			} else if (ErrorCode == SB_U2F_JSAPI_ERROR_CONFIGURATION_UNSUPPORTED) {
				result = SB_U2F_SERVER_ERROR_CLIENT_CONFIGURATION_UNSUPPORTED;
			} else if (ErrorCode == SB_U2F_JSAPI_ERROR_DEVICE_INELIGIBLE) {
				result = SB_U2F_SERVER_ERROR_CLIENT_DEVICE_INELIGIBLE;
			} else if (ErrorCode == SB_U2F_JSAPI_ERROR_TIMEOUT) {
				result = SB_U2F_SERVER_ERROR_CLIENT_TIMEOUT;
			} else {
				result = SB_U2F_SERVER_ERROR_CLIENT_OTHER_ERROR;
			}
		return result;
	}


	/**
	 * Encodes the bytes as base64 and then converts the text to the URL-safe alphabet.
	 */
	public static final String u2FBase64UrlEncodeBytes(byte[] Value) {
		String result = "";
		result = SBEncoding.base64ToBase64Url(SBEncoding.base64EncodeArray(Value, false));
		return result;
	}


	/**
	 * Converts URL-safe base64 back to the standard alphabet before decoding it.
	 */
	public static final byte[] u2FBase64UrlDecodeBytes(String Value) {
		byte[] result = new byte[0];
		result = SBEncoding.base64DecodeArray(SBEncoding.base64UrlToBase64(Value));
		return result;
	}

	/**
	 * Rebuilds the digest of the signed registration data and checks Signature against it with the
	 * attestation certificate's EC key.
	 */
	public static final TSBPublicKeyVerificationResult u2FVerifyRegistrationSignature(byte[] ChallengeParameter,
            byte[] ApplicationParameter, byte[] KeyHandle, byte[] UserPublicKey, byte[] Signature, TElX509Certificate AttestationCertificate) {
		byte[] Hash = new byte[0];
		TElECDSAPublicKeyCrypto Crypto = null;
		TElHashFunction HashFunc = null;
		TElHashFunction HashFunc2 = null;
		TSBPublicKeyVerificationResult result = TSBPublicKeyVerificationResult.pkvrSuccess;
		TElECKeyMaterial KeyMaterial = null;
		// A certificate whose key material is not EC is rejected before any hashing.
		if (!(AttestationCertificate.getKeyMaterial() instanceof TElECKeyMaterial)) {
			throw new EElU2FError(SB_U2F_ERROR_INVALID_ATTESTATION_CERTIFICATE_TYPE, SU2FInvalidAttestationCertificateType);
		}
		// HashFunc accumulates the signed data, while HashFunc2 produces the inner digests that
		// are fed into it.
		HashFunc = new TElHashFunction(28932, (TElCustomCryptoProvider)null);
		HashFunc2 = new TElHashFunction(28932, (TElCustomCryptoProvider)null);
		try {
			// signed data: reserved byte, application hash, challenge hash, key handle, user public key
			Hash = (byte[])system.fpc_setlength_dynarr_generic(Hash, new byte[1], false, true);
			// The signed data starts with a single zero byte.
			Hash[0] = 0x0;
			HashFunc.update(Hash);
			// The application digest comes before the challenge digest here, the reverse of the
			// order in the request messages.
			HashFunc2.update(ApplicationParameter);
			Hash = HashFunc2.finish();
			HashFunc.update(Hash);
			// Reset so that HashFunc2 digests only the challenge parameter.
			HashFunc2.reset();
			HashFunc2.update(ChallengeParameter);
			Hash = HashFunc2.finish();
			HashFunc.update(Hash);
			HashFunc.update(KeyHandle);
			HashFunc.update(UserPublicKey);
			// The final digest covers the zero byte, both digests, the key handle and the user
			// public key, in that order.
			Hash = HashFunc.finish();
		}
		finally {
			Object[] os = new Object[] { HashFunc2 };
			SBUtils.freeAndNil(os);
			HashFunc2 = (TElHashFunction)os[0];
			Object[] os1 = new Object[] { HashFunc };
			SBUtils.freeAndNil(os1);
			HashFunc = (TElHashFunction)os1[0];
		}
		// The cast relies on the type check at the top of the method.
		KeyMaterial = (TElECKeyMaterial)AttestationCertificate.getKeyMaterial();
		Crypto = new TElECDSAPublicKeyCrypto(21, null, null);
		try {
			Crypto.setKeyMaterial(KeyMaterial);
			Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
			Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
			// The input is marked as an already computed digest, so the crypto object does not
			// hash it again; the algorithm id matches the one used above.
			Crypto.setInputIsHash(true);
			Crypto.setHashAlgorithm(28932);
			// The result of verifyDetached is returned as it is.
			result = Crypto.verifyDetached(Hash, 0, Hash != null ? Hash.length : 0, Signature, 0, Signature != null ? Signature.length : 0);
		}
		finally {
			Object[] os = new Object[] { Crypto };
			SBUtils.freeAndNil(os);
			Crypto = (TElECDSAPublicKeyCrypto)os[0];
			byte[][] bs = new byte[][] { Hash };
			SBUtils.releaseArray(bs);
			Hash = bs[0];
		}
		return result;
	}

	/**
	 * Rebuilds the digest of the signed authentication data and checks Signature against the user
	 * public key.
	 */
	public static final TSBPublicKeyVerificationResult u2FVerifyAuthenticationSignature(byte[] ChallengeParameter,
            byte[] ApplicationParameter, byte[] UserPublicKey, byte[] Signature, byte userPresenceFlag, int Counter) {
		// Masking widens the presence byte to an unsigned value from 0 to 255.
		short UserPresence = (short)(userPresenceFlag & 0xff);
		byte[] Hash = new byte[0];
		TElECDSAPublicKeyCrypto Crypto = null;
		TElHashFunction HashFunc = null;
		TElHashFunction HashFunc2 = null;
		TSBPublicKeyVerificationResult result = TSBPublicKeyVerificationResult.pkvrSuccess;
		TElECKeyMaterial KeyMaterial = null;
		// The key must be exactly 65 bytes and start with 0x04; a null key has length 0 and fails
		// the first test, so its element 0 is never read.
		if ((UserPublicKey != null ? UserPublicKey.length : 0) != U2F_EC_POINT_SIZE || (UserPublicKey[0] & 0xff) != U2F_POINT_UNCOMPRESSED) {
			throw new EElU2FError(SB_U2F_ERROR_INVALID_USER_PUBLIC_KEY, SU2FInvalidUserPublicKey);
		}
		HashFunc = new TElHashFunction(28932, (TElCustomCryptoProvider)null);
		HashFunc2 = new TElHashFunction(28932, (TElCustomCryptoProvider)null);
		try {
			// signed data: application hash, user presence byte, counter, challenge hash
			HashFunc2.update(ApplicationParameter);
			// The application digest is the first part of the signed data.
			Hash = HashFunc2.finish();
			HashFunc.update(Hash);
			// The Hash buffer is reused as a 5-byte block holding the presence byte and the
			// counter.
			Hash = (byte[])system.fpc_setlength_dynarr_generic(Hash, new byte[1 + U2F_CTR_SIZE], false, true);
			Hash[0] = (byte)UserPresence;
			// The counter is written big-endian at offset 1, so 258 becomes 00 00 01 02.
			SBUtils.getByteArrayFromDWordBE(Counter, Hash, 1);
			HashFunc.update(Hash);
			HashFunc2.reset();
			HashFunc2.update(ChallengeParameter);
			// The challenge digest is the last part of the signed data.
			Hash = HashFunc2.finish();
			HashFunc.update(Hash);
			Hash = HashFunc.finish();
		}
		finally {
			Object[] os = new Object[] { HashFunc2 };
			SBUtils.freeAndNil(os);
			HashFunc2 = (TElHashFunction)os[0];
			Object[] os1 = new Object[] { HashFunc };
			SBUtils.freeAndNil(os1);
			HashFunc = (TElHashFunction)os1[0];
		}
		// Key material is built from the raw point, unlike the registration check, which takes it
		// from a certificate.
		KeyMaterial = new TElECKeyMaterial();
		Crypto = new TElECDSAPublicKeyCrypto(21, null, null);
		try {
			KeyMaterial.setCurve(25101);
			// X is read from bytes 1 to 32 and Y from bytes 33 to 64, skipping the leading format
			// byte.
			KeyMaterial.importPublicKey(UserPublicKey, 1, U2F_EC_KEY_SIZE, UserPublicKey, 1 + U2F_EC_KEY_SIZE, U2F_EC_KEY_SIZE);
			Crypto.setKeyMaterial(KeyMaterial);
			Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
			Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
			Crypto.setInputIsHash(true);
			Crypto.setHashAlgorithm(28932);
			result = Crypto.verifyDetached(Hash, 0, Hash != null ? Hash.length : 0, Signature, 0, Signature != null ? Signature.length : 0);
		}
		finally {
			Object[] os = new Object[] { Crypto };
			SBUtils.freeAndNil(os);
			Crypto = (TElECDSAPublicKeyCrypto)os[0];
			// This key material was created here, so it is freed here as well.
			Object[] os1 = new Object[] { KeyMaterial };
			SBUtils.freeAndNil(os1);
			KeyMaterial = (TElECKeyMaterial)os1[0];
			byte[][] bs = new byte[][] { Hash };
			SBUtils.releaseArray(bs);
			Hash = bs[0];
		}
		return result;
	}


	/**
	 * Fills UserKey from one JSON key object and returns its "appID" through AppID; a null object
	 * leaves UserKey unchanged and AppID empty.
	 */
	static final void u2FJSONLoadRegisteredKey(TElJsonObject Obj, String[] AppID, TElU2FUserKey UserKey) {
		String s = "";
		TElJsonArray Arr = null;
		int i = 0;
		AppID[0] = SBStrUtils.EmptyString;
		if (Obj != null) {
			UserKey.setVersion(Obj.getStringValue("version", ""));
			// A missing "keyHandle" decodes from an empty string.
			UserKey.setKeyHandle(u2FBase64UrlDecodeBytes(Obj.getStringValue("keyHandle", "")));
			// Transports are reset to 0 and then built up from the names in the array.
			UserKey.setTransports((short)0);
			Arr = Obj.getArrayIfExists("transports");
			if (Arr != null) {
				i = 0;
				for (int stop = Arr.getLength() - 1; i <= stop; i++) {
					s = Arr.getStringValue(i, "");
					if (system.fpc_unicodestr_compare_equal(s, "bt") == 0) {
						// Flags are added, not ORed, so a repeated name adds its value again: two
						// "usb" entries give 16. Unknown names are skipped.
						UserKey.setTransports((short)(UserKey.getTransports() + uftBT));
					} else if (system.fpc_unicodestr_compare_equal(s, "ble") == 0) {
						UserKey.setTransports((short)(UserKey.getTransports() + uftBLE));
					} else if (system.fpc_unicodestr_compare_equal(s, "nfc") == 0) {
						UserKey.setTransports((short)(UserKey.getTransports() + uftNFC));
					} else if (system.fpc_unicodestr_compare_equal(s, "usb") == 0) {
						UserKey.setTransports((short)(UserKey.getTransports() + uftUSB));
					}
				}
			}
			// A missing "appID" gives an empty string.
			AppID[0] = Obj.getStringValue("appID", "");
		}
	}


	/**
	 * Returns a new JSON object for one key; the caller takes ownership, usually by appending it
	 * to an array.
	 */
	static final TElJsonObject u2FJSONSaveRegisteredKey(String AppID, TElU2FUserKey UserKey) {
		TElJsonObject result = null;
		TElStringList Transports = null;
		result = new TElJsonObject();
		result.setStringValue("version", UserKey.getVersion());
		result.setStringValue("keyHandle", u2FBase64UrlEncodeBytes(UserKey.getKeyHandle()));
		// The "transports" array is written only when some flag is set, in the order bt, ble, nfc,
		// usb.
		if (UserKey.getTransports() != 0) {
			Transports = new TElStringList();
			try {
				if ((UserKey.getTransports() & uftBT) == uftBT) {
					Transports.add("bt");
				}
				if ((UserKey.getTransports() & uftBLE) == uftBLE) {
					Transports.add("ble");
				}
				if ((UserKey.getTransports() & uftNFC) == uftNFC) {
					Transports.add("nfc");
				}
				if ((UserKey.getTransports() & uftUSB) == uftUSB) {
					Transports.add("usb");
				}
				// The array is built from the string list, which is then freed in finally.
				result.setArray("transports", new TElJsonArray(Transports));
			}
			finally {
				Object[] os = new Object[] { Transports };
				SBUtils.freeAndNil(os);
				Transports = (TElStringList)os[0];
			}
		}
		// The per-key "appID" is written only when it is non-empty.
		if ((AppID == null ? 0 : AppID.length()) > 0) {
			result.setStringValue("appID", AppID);
		}
		return result;
	}


	/**
	 * Adds one user key and one AppIDs entry per array element, so the two collections stay
	 * aligned by index.
	 */
	static final void u2FJSONLoadRegisteredKeys(TElJsonArray Arr, TElStringList AppIDs, TElU2FUserKeys UserKeys) {
		String AppID = "";
		TElU2FUserKey Key = null;
		int i = 0;
		if (Arr != null) {
			i = 0;
			for (int stop = Arr.getLength() - 1; i <= stop; i++) {
				// The key is added before parsing, so an element that is not an object still
				// produces a key left as created, together with an empty AppIDs entry.
				Key = UserKeys.add();
				// The single-element array carries the app id back out of
				// u2FJSONLoadRegisteredKey.
				String[] appIDRef = new String[] { AppID };
				u2FJSONLoadRegisteredKey(Arr.getObjectIfExists(i), appIDRef, Key);
				AppID = appIDRef[0];
				AppIDs.add(AppID);
			}
		}
	}


	/**
	 * Writes every key with the same AppID; an empty AppID omits the per-key appID.
	 */
	static final TElJsonArray u2FJSONSaveRegisteredKeys(String AppID, TElU2FUserKeys UserKeys) {
		TElJsonArray result = null;
		int i = 0;
		result = new TElJsonArray();
		i = 0;
		for (int stop = UserKeys.getCount() - 1; i <= stop; i++) {
			result.append(u2FJSONSaveRegisteredKey(AppID, UserKeys.getKey(i)));
		}
		return result;
	}


	/**
	 * Fills UserKey from one sign request object and returns its challenge and appID; a null
	 * object leaves UserKey unchanged and both strings empty.
	 */
	static final void u2FJSONLoadSignRequest(TElJsonObject Obj, String[] Challenge, String[] AppID, TElU2FUserKey UserKey) {
		Challenge[0] = SBStrUtils.EmptyString;
		AppID[0] = SBStrUtils.EmptyString;
		if (Obj != null) {
			UserKey.setVersion(Obj.getStringValue("version", ""));
			Challenge[0] = Obj.getStringValue("challenge", "");
			UserKey.setKeyHandle(u2FBase64UrlDecodeBytes(Obj.getStringValue("keyHandle", "")));
			AppID[0] = Obj.getStringValue("appID", "");
		}
	}


	/**
	 * Writes version, challenge, key handle and appID for one key; all four keys are always
	 * present.
	 */
	static final TElJsonObject u2FJSONSaveSignRequest(String Challenge, String AppID, TElU2FUserKey UserKey) {
		TElJsonObject result = null;
		result = new TElJsonObject();
		result.setStringValue("version", UserKey.getVersion());
		result.setStringValue("challenge", Challenge);
		result.setStringValue("keyHandle", u2FBase64UrlEncodeBytes(UserKey.getKeyHandle()));
		result.setStringValue("appID", AppID);
		return result;
	}


	/**
	 * Appends one key, one challenge and one app id per element, keeping UserKeys, Challenges and
	 * AppIDs aligned by index.
	 */
	static final void u2FJSONLoadSignRequests(TElJsonArray Arr, TElStringList Challenges, TElStringList AppIDs, TElU2FUserKeys UserKeys) {
		String Challenge = "";
		String AppID = "";
		TElU2FUserKey Key = null;
		int i = 0;
		if (Arr != null) {
			i = 0;
			for (int stop = Arr.getLength() - 1; i <= stop; i++) {
				Key = UserKeys.add();
				String[] challengeRef = new String[] { Challenge };
				String[] appIDRef = new String[] { AppID };
				u2FJSONLoadSignRequest(Arr.getObjectIfExists(i), challengeRef, appIDRef, Key);
				Challenge = challengeRef[0];
				AppID = appIDRef[0];
				Challenges.add(Challenge);
				AppIDs.add(AppID);
			}
		}
	}


	/**
	 * Writes one sign request per key, each with the same Challenge and AppID.
	 */
	static final TElJsonArray u2FJSONSaveSignRequests(String Challenge, String AppID, TElU2FUserKeys UserKeys) {
		TElJsonArray result = null;
		int i = 0;
		result = new TElJsonArray();
		int stop = UserKeys.getCount() - 1;
		i = 0;
		for (; i <= stop; i++) {
			result.append(u2FJSONSaveSignRequest(Challenge, AppID, UserKeys.getKey(i)));
		}
		return result;
	}


	/**
	 * Copies version, challenge and appID into Req, using empty strings for missing keys.
	 */
	static final void u2FJSONLoadRegisterRequest(TElJsonObject Obj, TElU2FJSRegisterRequest Req) {
		Req.setVersion(Obj.getStringValue("version", ""));
		Req.setChallenge(Obj.getStringValue("challenge", ""));
		Req.setApplicationID(Obj.getStringValue("appID", ""));
	}


	/**
	 * The per-request "appID" is written only in the 1.0 layout; version 1.1 puts it at the top
	 * level.
	 */
	static final TElJsonObject u2FJSONSaveRegisterRequest(TElU2FJSRegisterRequest Req, short JSAPIVersion) {
		TElJsonObject result = null;
		result = new TElJsonObject();
		result.setStringValue("version", Req.getVersion());
		result.setStringValue("challenge", Req.getChallenge());
		if (JSAPIVersion == U2F_JSAPI_v1_0) {
			result.setStringValue("appID", Req.getApplicationID());
		}
		return result;
	}


	/**
	 * Creates, loads and adds one register request per array element.
	 */
	static final void u2FJSONLoadRegisterRequests(TElJsonArray Arr, TElU2FJSRegisterRequests RegisterRequests) {
		TElU2FJSRegisterRequest Req = null;
		int i = 0;
		if (Arr != null) {
			i = 0;
			for (int stop = Arr.getLength() - 1; i <= stop; i++) {
				Req = new TElU2FJSRegisterRequest();
				try {
					u2FJSONLoadRegisterRequest(Arr.getObjectIfExists(i), Req);
					RegisterRequests.add(Req);
				}
				catch (Throwable ee) {
					Object[] os = new Object[] { Req };
					SBUtils.freeAndNil(os);
					Req = (TElU2FJSRegisterRequest)os[0];
					throw ee;
				}
			}
		}
	}


	/**
	 * Writes one object per register request, in collection order.
	 */
	static final TElJsonArray u2FJSONSaveRegisterRequests(TElU2FJSRegisterRequests RegisterRequests, short JSAPIVersion) {
		TElJsonArray result = null;
		int i = 0;
		result = new TElJsonArray();
		int stop = RegisterRequests.getCount() - 1;
		i = 0;
		for (; i <= stop; i++) {
			result.append(u2FJSONSaveRegisterRequest(RegisterRequests.getRegisterRequest(i), JSAPIVersion));
		}
		return result;
	}


	/**
	 * Reads "errorCode" and "errorMessage", with defaults of 0 and empty; it reports version 1.1
	 * in every case.
	 */
	static final short u2FJSONLoadError(TElJsonObject Obj, int[] ErrorCode, String[]ErrorMessage) {
		short result = 0;
		result = U2F_JSAPI_v1_1;
		if (Obj != null) {
			ErrorCode[0] = (int)(Obj.getIntegerValue("errorCode", 0));
			ErrorMessage[0] = Obj.getStringValue("errorMessage", "");
		}
		else {
			ErrorCode[0] = 0;
			ErrorMessage[0] = SBStrUtils.EmptyString;
		}
		return result;
	}


	/**
	 * Always writes "errorCode" and writes "errorMessage" only when it is non-empty; JSAPIVersion
	 * does not change the output.
	 */
	static final TElJsonObject u2FJSONSaveError(int ErrorCode, String ErrorMessage, short JSAPIVersion) {
		TElJsonObject result = null;
		result = new TElJsonObject();
		result.setIntegerValue("errorCode", ErrorCode);
		if ((ErrorMessage == null ? 0 : ErrorMessage.length()) > 0) {
			result.setStringValue("errorMessage", ErrorMessage);
		}
		return result;
	}


	/**
	 * Reads a registration result; an empty or missing "version" is what marks the response as
	 * version 1.0.
	 */
	static final short u2FJSONLoadRegisterResponse(TElJsonObject Obj, String[] Version, String[] ClientData, byte[][] RegistrationData) {
		short result = 0;
		result = U2F_JSAPI_v1_1;
		if (Obj != null) {
			Version[0] = Obj.getStringValue("version", "");
			if ((Version[0] == null ? 0 : Version[0].length()) == 0) {
				result = U2F_JSAPI_v1_0;
			}
			RegistrationData[0] = u2FBase64UrlDecodeBytes(Obj.getStringValue("registrationData", ""));
			// Client data is base64url-decoded and then converted from UTF-8 to a string.
			ClientData[0] = SBStrUtils.utf8ToStr(u2FBase64UrlDecodeBytes(Obj.getStringValue("clientData", "")));
		}
		else {
			Version[0] = SBStrUtils.EmptyString;
			ClientData[0] = SBStrUtils.EmptyString;
			RegistrationData[0] = SBUtils.emptyArray();
		}
		return result;
	}


	/**
	 * Leaves out "version" in the 1.0 layout, which is exactly what makes
	 * u2FJSONLoadRegisterResponse detect 1.0 when it reads the text back.
	 */
	static final TElJsonObject u2FJSONSaveRegisterResponse(String Version, String ClientData, byte[] RegistrationData, short JSAPIVersion) {
		TElJsonObject result = null;
		result = new TElJsonObject();
		if (JSAPIVersion != U2F_JSAPI_v1_0) {
			result.setStringValue("version", Version);
		}
		result.setStringValue("registrationData", u2FBase64UrlEncodeBytes(RegistrationData));
		// Client data is converted to UTF-8 before base64url encoding, the reverse of the loader.
		result.setStringValue("clientData", u2FBase64UrlEncodeBytes(SBStrUtils.strToUTF8(ClientData)));
		return result;
	}


	/**
	 * Decodes the three base64url fields; missing keys decode from empty strings, and the result
	 * is always version 1.1.
	 */
	static final short u2FJSONLoadSignResponse(TElJsonObject Obj, byte[][] KeyHandle, byte[][] SignatureData, String[] ClientData) {
		short result = 0;
		result = U2F_JSAPI_v1_1;
		KeyHandle[0] = u2FBase64UrlDecodeBytes(Obj.getStringValue("keyHandle", ""));
		SignatureData[0] = u2FBase64UrlDecodeBytes(Obj.getStringValue("signatureData", ""));
		ClientData[0] = SBStrUtils.utf8ToStr(u2FBase64UrlDecodeBytes(Obj.getStringValue("clientData", "")));
		return result;
	}


	/**
	 * Writes the three base64url fields in the same form that u2FJSONLoadSignResponse reads.
	 */
	static final TElJsonObject u2FJSONSaveSignResponse(byte[] KeyHandle, byte[] SignatureData, String ClientData, short JSAPIVersion) {
		TElJsonObject result = null;
		result = new TElJsonObject();
		result.setStringValue("keyHandle", u2FBase64UrlEncodeBytes(KeyHandle));
		result.setStringValue("signatureData", u2FBase64UrlEncodeBytes(SignatureData));
		result.setStringValue("clientData", u2FBase64UrlEncodeBytes(SBStrUtils.strToUTF8(ClientData)));
		return result;
	}

}
