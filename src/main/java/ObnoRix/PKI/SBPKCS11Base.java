/*
 * Exposes the PKCS#11 (Cryptoki) call set to Java as static methods that take a module handle hLib
 * first, forward the call to the native JNI bridge and return the module's raw CK_RV code, where 0
 * means success. Output values travel in one-element long arrays: a wrapper copies element 0 into
 * a private temporary, lets the native call update it, then copies it back, so callers read
 * results from the array they passed. Nonzero codes can be turned into exceptions by
 * pkcs11CheckError, which names the code with getPKCS11ErrorNameByCode and the function with
 * getPKCS11FunctionNameByCode. Shared static state covers option flags and messages, identifier
 * byte strings filled once at class load and used by decodeErrorInfo, a converter created on first
 * use, and one module list.
 */
package ObnoRix.PKI;

import ObnoRix.Base.JNI;
import ObnoRix.Base.JNI$CK_C_INITIALIZE_ARGS;
import ObnoRix.Base.JNI$PKCS11NotifyProc;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElRelativeDistinguishedName;

import org.freepascal.rtl.system;

/**
 * Final class whose members are all static; state shared between calls lives in the static fields
 * below, some of which are set up by the static initializer.
 */
public final class SBPKCS11Base {

	public static final long nfNone = 0;
	public static final long nfSurrender = 1;
	/**
	 * User types passed as userType to c_Login; the values 0 and 1 match the PKCS#11 CKU_SO and
	 * CKU_USER codes, so they reach the module unchanged.
	 */
	public static final long utSecurityOfficer = 0;
	public static final long utUser = 1;
	/**
	 * Key type codes 0 to 3, in the same order and with the same values as PKCS#11 CKK_RSA,
	 * CKK_DSA, CKK_DH and CKK_EC.
	 */
	public static final long ktRSA = 0;
	public static final long ktDSA = 1;
	public static final long ktDH = 2;
	public static final long ktEC = 3;
	/**
	 * Session states 0 to 4, matching the PKCS#11 CKS_* values found in the state field that
	 * c_GetSessionInfo fills in.
	 */
	public static final long stROPublicSession = 0;
	public static final long stROUserFunctions = 1;
	public static final long stRWPublicSession = 2;
	public static final long stRWUserFunctions = 3;
	public static final long stRWSOFunctions = 4;
	/**
	 * Token property indexes; FIRST and LAST bound the inclusive range 0 to 4, and every named
	 * property lies inside it.
	 */
	public static final byte SB_TOKEN_PROP_FIRST = 0;
	public static final byte SB_TOKEN_PROP_TOKEN_ATTR_UNSUPPORTED = 0;
	public static final byte SB_TOKEN_PROP_REQUIRES_KEYS_TO_BE_ADDED_PRIOR_TO_CERTS = 1;
	public static final byte SB_TOKEN_PROP_REQUIRES_SENSITIVE_FLAG_FOR_PRIVATE_KEY = 2;
	public static final byte SB_TOKEN_PROP_REQUIRES_EXTRACTABLE_FLAG_FOR_PRIVATE_KEY = 3;
	public static final byte SB_TOKEN_PROP_SUPPORTS_MODIFIABLE_FLAG_FOR_OBJECTS = 4;
	public static final byte SB_TOKEN_PROP_LAST = 4;
	public static final byte SB_PROCACCESS_FLG_AUTO = 0;
	public static final byte SB_PROCACCESS_FLG_AUTO_RELAXED = 1;
	public static final byte SB_PROCACCESS_FLG_GETFUNCTIONLIST = 2;
	public static final byte SB_PROCACCESS_FLG_GETPROCADDRESS = 3;
	public static final int SB_PKCS11_ON_DEMAND_SESSION_HANDLE_START = 251658241;
	/**
	 * Option bits, each a distinct power of two from 1 to 512, so several combine with bitwise OR
	 * into one value and are tested with AND; for example pcsoOnDemandMode | pcsoUniqueIDs gives
	 * 12.
	 */
	public static short pcsoAutoRefreshSlotInfo = 1;
	public static short pcsoCreatePublicKeyObjects = 2;
	public static short pcsoOnDemandMode = 4;
	public static short pcsoUniqueIDs = 8;
	public static short pcsoNoSessionLevelNotifications = 16;
	public static short pcsoWeakenedKeySearchCriteria = 32;
	public static short pcsoNoImplicitSlotInfoUpdates = 64;
	public static short pcsoInitTemplateForFind = 128;
	public static short pcsoUseSystemProcAddresses = 256;
	public static short pcsoAutoDetectStructAlignment = 512;
	/**
	 * Message texts; those containing %d or %s are patterns for SBStrUtils.format, as
	 * pkcs11CheckError does with text equal to SPKCS11FunctionErrorStr.
	 */
	public static final String SPKCS11ProviderNotOpened = "PKCS#11 storage is not opened";
	public static final String SNoPKCS11ProviderSpecified = "No PKCS#11 provider DLL has been specified";
	public static final String SPKCS11ProviderNoFunctions = "PKCS#11 provider DLL doesn't export all required functions";
	public static final String SPKCS11ProviderNotFound = "PKCS#11 provider DLL could not be found or loaded";
	public static final String SPKCS11ProviderError = "PKCS#11 provider DLL function returned fatal error";
	public static final String SIndexOutOfBounds = "Index out of bounds";
	public static final String SPKCS11Error = "PKCS#11 error";
	public static final String SInvalidAttributeValue = "Invalid object attribute value";
	public static final String SPKCS11FunctionError = "PKCS#11 error in function #%d";
	public static final String SPKCS11FunctionErrorStr = "PKCS#11 error %s in function %s";
	public static final String SAlgorithmDoesNotSupportEncryption = "Certificate algorithm (%d) does not support encryption";
	public static final String SAlgorithmDoesNotSupportSigning = "Certificate algorithm (%d) does not support signing";
	public static final String SInternalError = "Internal error";
	public static final String SNotPKCS11Certificate = "Not a PKCS#11 certificate";
	public static final String SObjectDoesNotBelongToSession = "Object does not belong to any PKCS #11 session";
	public static final String SUnsupportedObjectType = "Unsupported object type";
	public static final String SBufferTooSmall = "Buffer is too small";
	public static final String SObjectNotFound = "Object not found";
	public static final String SNumberOfSlotsChanged = "Number of available slots changed";
	public static final String SNotInOnDemandMode = "The session is running in non on-demand mode";
	public static final String SOnlyOneSessionAllowedInOnDemandMode = "Only one session is allowed in on-demand mode";
	public static final String SAlreadyLoggedIn = "Already logged in";
	public static final String SNotLoggedIn = "Not logged in";
	public static final String SReadOnlySessionsOnlyAllowedInOnDemandMode = "Read-only sessions are only allowed in on-demand mode";
	public static final String SUpdateFailedObjectsChanged = "Update failed (one or more objects have been modified outside the application)";
	public static final String SNotImplemented = "Not implemented";
	public static final String SPKCS11AutoDetectFailed = "PKCS#11 structures alignment autodetection failed";
	/**
	 * Identifiers that decodeErrorInfo looks up to pick the method name, error text and error
	 * class out of a decoded attribute set; their bytes are filled in by the static initializer.
	 */
	public static TByteArrayConst SB_OID_PKCS11_LASTERRORMTD = new TByteArrayConst();
	public static TByteArrayConst SB_OID_PKCS11_LASTERRORSTR = new TByteArrayConst();
	public static TByteArrayConst SB_OID_PKCS11_LASTERRORCLASS = new TByteArrayConst();
	/**
	 * Single shared module list, created when the class loads and handed out by
	 * getPKCS11ModuleList.
	 */
	public static TElPKCS11ModuleList ModuleList = new TElPKCS11ModuleList();
	/**
	 * Null until the first call of pkcs11AlgorithmConverter, which creates and keeps it.
	 */
	static TElPKCS11AlgorithmConverter GlobalPKCS11AlgorithmConverter;
	/**
	 * Notification callback object, assigned once in the static initializer.
	 */
	static JNI$PKCS11NotifyProc PKCS11NotifyCallbackEvent;
	/**
	 * Byte constants for module load parameters; the static initializer fills the first three of
	 * this group.
	 */
	static TByteArrayConst SB_LOADEXTMODULEPAR_NSS_PARAMS = new TByteArrayConst();
	static TByteArrayConst SB_LOADEXTMODULEPAR_NO_IMPLICIT_SLOTINFOUPDATES = new TByteArrayConst();
	static TByteArrayConst SB_LOADEXTMODULEPAR_USE_SYSTEM_PROC_ADDRESSES = new TByteArrayConst();
	static TByteArrayConst SB_LOADEXTMODULEPAR_ALIGNMENT = new TByteArrayConst();
	static TByteArrayConst SB_LOADEXTMODULEPAR_PTR_SIZE = new TByteArrayConst();
	static TByteArrayConst SB_LOADEXTMODULEPAR_LONGINT_SIZE = new TByteArrayConst();

	static {
		// Each constant is built by wrapping the bytes of a string and copying them into the field
		// object created at its declaration, so the field reference itself never changes.
		TByteArrayConst.assign(SBUtils.bytesOfString("lastpkcs11drverrormtd@eldos.com"))
				.fpcDeepCopy(SB_OID_PKCS11_LASTERRORMTD);
		TByteArrayConst.assign(SBUtils.bytesOfString("lastpkcs11drverror@eldos.com"))
				.fpcDeepCopy(SB_OID_PKCS11_LASTERRORSTR);
		TByteArrayConst.assign(SBUtils.bytesOfString("lastpkcs11drverrorcls@eldos.com"))
				.fpcDeepCopy(SB_OID_PKCS11_LASTERRORCLASS);
		TByteArrayConst.assign(SBUtils.bytesOfString("nss-params@eldos.com"))
				.fpcDeepCopy(SB_LOADEXTMODULEPAR_NSS_PARAMS);
		TByteArrayConst.assign(SBUtils.bytesOfString("no-implicit-slotinfoupdates@eldos.com"))
				.fpcDeepCopy(SB_LOADEXTMODULEPAR_NO_IMPLICIT_SLOTINFOUPDATES);
		TByteArrayConst.assign(SBUtils.bytesOfString("use-system-proc-addresses@eldos.com"))
				.fpcDeepCopy(SB_LOADEXTMODULEPAR_USE_SYSTEM_PROC_ADDRESSES);
		// Created at class load, before any static method of the class can run.
		PKCS11NotifyCallbackEvent = new PKCS11NotifyCallback();
	}
	/**
	 * Lazy singleton: the first call builds the converter and registers it through
	 * SBUtils.registerGlobalObject, and later calls return that same instance.
	 */
	public static final TElPKCS11AlgorithmConverter pkcs11AlgorithmConverter() {
		TElPKCS11AlgorithmConverter result = null;
		
		if (GlobalPKCS11AlgorithmConverter == null) {
			GlobalPKCS11AlgorithmConverter = new TElPKCS11AlgorithmConverter();
			SBUtils.registerGlobalObject(GlobalPKCS11AlgorithmConverter);
		}
		result = GlobalPKCS11AlgorithmConverter;
		return result;
	}
	
	/**
	 * Turns a fixed-width PKCS#11 text field into a string: it scans back from position MaxLength
	 * past trailing spaces (byte 32) and zero bytes, keeps the bytes before them and decodes those
	 * as UTF-8. MaxLength must not exceed the buffer length, or the first read falls outside the
	 * array.
	 */
	public static final String getPKCS11String(byte[] Buffer, int MaxLength) {
		String result = "";
		int ch;
		byte[] Buf;
		int i;
		
		// Works on a copy of the buffer; a null Buffer becomes an empty array, which still fails
		// at the first read when MaxLength is 1 or more.
		byte[] bufTemp = new byte[Buffer != null ? Buffer.length : 0];
		system.fpc_copy_shallow_array(Buffer, bufTemp, -1, -1);
		Buffer = bufTemp;
		
		result = "";
		Buf = new byte[0];
		i = 0;
		i = MaxLength;
		// Example with MaxLength 5 and the bytes "ab" followed by three spaces: i starts at 6, the
		// loop reads indexes 4, 3 and 2 (spaces) and then 1 ('b'), stops with i = 2, and the
		// result is "ab".
		if (i >= 1) {
			// strip trailing spaces and zero bytes
			++i;
			// The i > 1 test ends the scan once it reaches the first byte, so index 0 is never
			// stripped.
			do {
				--i;
				ch = Buffer[i - 1] & 0xff;
			} while (((ch == 32) || (ch == 0)) && (i > 1));
		}
		// Reached only when MaxLength is 0 or negative, since any MaxLength of 1 or more leaves i
		// at 1 or above; the result is an empty string.
		if (i <= 0) {
			result = "";
		}
		else {
			// Takes the first i bytes; bytes past MaxLength are never looked at.
			Buf = SBUtils.cloneArray(Buffer, 0, i);
			result = SBStrUtils.utf8ToStr(Buf);
		}
		return result;
	}

	/**
	 * Loads a module library through the native bridge and returns its handle; relaxed and flags
	 * go to the native side unchanged. The handle is the hLib that the c_ wrappers below take as
	 * their first argument, and it is later passed to unloadExternalModule.
	 */
	public static final long loadExternalModule(String fileName, boolean relaxed, int flags) {
		long result = JNI.loadExternalModule(fileName, relaxed, flags);
		return result;
	}
	
	/**
	 * Releases a handle obtained from loadExternalModule; there is no return code to check.
	 */
	public static final void unloadExternalModule(long hModule) {
		JNI.unloadExternalModule(hModule);
	}
	
	/**
	 * Like the other wrappers without output arrays, it passes its arguments straight through and
	 * returns the module's CK_RV; nothing is checked here, so a caller can hand the code to
	 * pkcs11CheckError to turn a failure into an exception.
	 */
	public static final long c_CancelFunction(long hLib, long hSession) {
		long result = 0L;
		
		result = JNI.c_CancelFunction(hLib, hSession);
		return result;
	}
	
	/**
	 * Closes every session the application has open on the given slot, whereas c_CloseSession
	 * closes a single session handle.
	 */
	public static final long c_CloseAllSessions(long hLib, long slotId) {
		long result = 0L;
		
		result = JNI.c_CloseAllSessions(hLib, slotId);
		return result;
	}
	
	public static final long c_CloseSession(long hLib, long hSession) {
		long result = 0L;
		
		result = JNI.c_CloseSession(hLib, hSession);
		return result;
	}
	
	/**
	 * Copies an object by handle, applying the ulCount template attributes to the copy; the new
	 * object's handle comes back in phNewObject[0].
	 */
	public static final long c_CopyObject(long hLib, long hSession, long hObject, JNI$Pointer pTemplate, long ulCount, long[] phNewObject) {
		long result = 0L;
		long[] phNewObjectTemp = new long[1];

		// phNewObject must be non-null and have at least one element, or this line throws before
		// the module is called.
		phNewObjectTemp[0] = phNewObject[0];
		result = JNI.c_CopyObject(hLib, hSession, hObject, pTemplate, ulCount, phNewObjectTemp);
		// Copied back even when the call fails, so on a nonzero result the array holds whatever
		// the native side left in the temporary.
		phNewObject[0] = phNewObjectTemp[0];
		return result;
	}
	
	/**
	 * Creates an object from a template of ulCount attributes, such as one built with
	 * pkcs11AddAttribute, and returns its handle in phObject[0].
	 */
	public static final long c_CreateObject(long hLib, long hSession, JNI$Pointer pTemplate, long ulCount, long[] phObject) {
		long result = 0L;
		long[] phObjectTemp = new long[1];

		phObjectTemp[0] = phObject[0];
		result = JNI.c_CreateObject(hLib, hSession, pTemplate, ulCount, phObjectTemp);
		phObject[0] = phObjectTemp[0];
		return result;
	}
	
	/**
	 * Single-part decryption after c_DecryptInit. pulDataLen[0] works both ways: on entry it is
	 * the capacity of pData, and on return it is the length written or, under the PKCS#11 rule,
	 * the length needed when pData is null or too small (CKR_BUFFER_TOO_SMALL in the second case).
	 */
	public static final long c_Decrypt(long hLib, long hSession, JNI$Pointer pEncryptedData, long ulEncryptedDataLen, JNI$Pointer pData, long[] pulDataLen) {
		long result = 0L;
		long[] pulDataLenTemp = new long[1];

		pulDataLenTemp[0] = pulDataLen[0];
		result = JNI.c_Decrypt(hLib, hSession, pEncryptedData, ulEncryptedDataLen, pData, pulDataLenTemp);
		pulDataLen[0] = pulDataLenTemp[0];
		return result;
	}
	
	/**
	 * Decrypts a part and feeds the plaintext to the active digest in one call; the plaintext
	 * length returns in pulPartLen[0] the same two-way as in c_Decrypt.
	 */
	public static final long c_DecryptDigestUpdate(long hLib, long hSession, JNI$Pointer pEncryptedPart, long ulEncryptedPartLen, JNI$Pointer pPart, long[] pulPartLen) {
		long result = 0L;
		long[] pulPartLenTemp = new long[1];

		pulPartLenTemp[0] = pulPartLen[0];
		result = JNI.c_DecryptDigestUpdate(hLib, hSession, pEncryptedPart, ulEncryptedPartLen, pPart, pulPartLenTemp);
		pulPartLen[0] = pulPartLenTemp[0];
		return result;
	}
	
	/**
	 * Ends a multi-part decryption started by c_DecryptInit and continued with c_DecryptUpdate;
	 * pulLastPartLen[0] returns the size of the last plaintext piece.
	 */
	public static final long c_DecryptFinal(long hLib, long hSession, JNI$Pointer pLastPart, long[] pulLastPartLen) {
		long result = 0L;
		long[] pulLastPartLenTemp = new long[1];

		pulLastPartLenTemp[0] = pulLastPartLen[0];
		result = JNI.c_DecryptFinal(hLib, hSession, pLastPart, pulLastPartLenTemp);
		pulLastPartLen[0] = pulLastPartLenTemp[0];
		return result;
	}
	
	/**
	 * Starts a decryption with the mechanism structure at pMechanism and key handle hKey; it must
	 * come before c_Decrypt or c_DecryptUpdate on the same session.
	 */
	public static final long c_DecryptInit(long hLib, long hSession, JNI$Pointer pMechanism, long hKey) {
		long result = 0L;
		
		result = JNI.c_DecryptInit(hLib, hSession, pMechanism, hKey);
		return result;
	}
	
	/**
	 * Decrypts one part of a multi-part operation; the length written to pulPartLen[0] can differ
	 * from ulEncryptedPartLen because the module may hold back data between parts.
	 */
	public static final long c_DecryptUpdate(long hLib, long hSession, JNI$Pointer pEncryptedPart, long ulEncryptedPartLen, JNI$Pointer pPart, long[] pulPartLen) {
		long result = 0L;
		long[] pulPartLenTemp = new long[1];

		pulPartLenTemp[0] = pulPartLen[0];
		result = JNI.c_DecryptUpdate(hLib, hSession, pEncryptedPart, ulEncryptedPartLen, pPart, pulPartLenTemp);
		pulPartLen[0] = pulPartLenTemp[0];
		return result;
	}
	
	/**
	 * Decrypts a part and feeds the result to the active verification in one call; output length
	 * is handled as in c_DecryptUpdate.
	 */
	public static final long c_DecryptVerifyUpdate(long hLib, long hSession, JNI$Pointer pEncryptedPart, long ulEncryptedPartLen, JNI$Pointer pPart, long[] pulPartLen) {
		long result = 0L;
		long[] pulPartLenTemp = new long[1];

		pulPartLenTemp[0] = pulPartLen[0];
		result = JNI.c_DecryptVerifyUpdate(hLib, hSession, pEncryptedPart, ulEncryptedPartLen, pPart, pulPartLenTemp);
		pulPartLen[0] = pulPartLenTemp[0];
		return result;
	}
	
	/**
	 * Derives a new key from hBaseKey with the given mechanism and a template of ulAttributeCount
	 * attributes; the new key's handle returns in phKey[0].
	 */
	public static final long c_DeriveKey(long hLib, long hSession, JNI$Pointer pMechanism, long hBaseKey, JNI$Pointer pTemplate, long ulAttributeCount, long[] phKey) {
		long result = 0L;
		long[] phKeyTemp = new long[1];

		phKeyTemp[0] = phKey[0];
		result = JNI.c_DeriveKey(hLib, hSession, pMechanism, hBaseKey, pTemplate, ulAttributeCount, phKeyTemp);
		phKey[0] = phKeyTemp[0];
		return result;
	}
	
	/**
	 * Destroys one object by handle; the result code is the only output.
	 */
	public static final long c_DestroyObject(long hLib, long hSession, long hObject) {
		long result = 0L;
		
		result = JNI.c_DestroyObject(hLib, hSession, hObject);
		return result;
	}
	
	/**
	 * One-shot digest of ulDataLen bytes after c_DigestInit; pulDigestLen[0] carries capacity in
	 * and produced or required length out, as in c_Decrypt.
	 */
	public static final long c_Digest(long hLib, long hSession, JNI$Pointer pData, long ulDataLen, JNI$Pointer pDigest, long[] pulDigestLen) {
		long result = 0L;
		long[] pulDigestLenTemp = new long[1];

		pulDigestLenTemp[0] = pulDigestLen[0];
		result = JNI.c_Digest(hLib, hSession, pData, ulDataLen, pDigest, pulDigestLenTemp);
		pulDigestLen[0] = pulDigestLenTemp[0];
		return result;
	}
	
	/**
	 * Feeds a part to both the active digest and the active encryption; the encrypted output
	 * length returns in pulEncryptedPartLen[0].
	 */
	public static final long c_DigestEncryptUpdate(long hLib, long hSession, JNI$Pointer pPart, long ulPartLen, JNI$Pointer pEncryptedPart, long[] pulEncryptedPartLen) {
		long result = 0L;
		long[] pulEncryptedPartLenTemp = new long[1];

		pulEncryptedPartLenTemp[0] = pulEncryptedPartLen[0];
		result = JNI.c_DigestEncryptUpdate(hLib, hSession, pPart, ulPartLen, pEncryptedPart, pulEncryptedPartLenTemp);
		pulEncryptedPartLen[0] = pulEncryptedPartLenTemp[0];
		return result;
	}
	
	/**
	 * Finishes a multi-part digest; under PKCS#11 a call with a null pDigest only reports the
	 * needed length in pulDigestLen[0].
	 */
	public static final long c_DigestFinal(long hLib, long hSession, JNI$Pointer pDigest, long[] pulDigestLen) {
		long result = 0L;
		long[] pulDigestLenTemp = new long[1];

		pulDigestLenTemp[0] = pulDigestLen[0];
		result = JNI.c_DigestFinal(hLib, hSession, pDigest, pulDigestLenTemp);
		pulDigestLen[0] = pulDigestLenTemp[0];
		return result;
	}
	
	/**
	 * Starts a digest; it must precede c_Digest, c_DigestUpdate, c_DigestKey and c_DigestFinal on
	 * the session.
	 */
	public static final long c_DigestInit(long hLib, long hSession, JNI$Pointer pMechanism) {
		long result = 0L;
		
		result = JNI.c_DigestInit(hLib, hSession, pMechanism);
		return result;
	}
	
	/**
	 * Adds the value of a secret key object, given by handle, to the running digest, so the key
	 * bytes never pass through Java.
	 */
	public static final long c_DigestKey(long hLib, long hSession, long hKey) {
		long result = 0L;
		
		result = JNI.c_DigestKey(hLib, hSession, hKey);
		return result;
	}
	
	/**
	 * Adds ulPartLen bytes at pPart to the running digest; there is no output until c_DigestFinal.
	 */
	public static final long c_DigestUpdate(long hLib, long hSession, JNI$Pointer pPart, long ulPartLen) {
		long result = 0L;
		
		result = JNI.c_DigestUpdate(hLib, hSession, pPart, ulPartLen);
		return result;
	}
	
	/**
	 * One-shot encryption after c_EncryptInit; pulEncryptedDataLen[0] carries capacity in and
	 * produced or required length out.
	 */
	public static final long c_Encrypt(long hLib, long hSession, JNI$Pointer pData, long ulDataLen, JNI$Pointer pEncryptedData, long[] pulEncryptedDataLen) {
		long result = 0L;
		long[] pulEncryptedDataLenTemp = new long[1];

		pulEncryptedDataLenTemp[0] = pulEncryptedDataLen[0];
		result = JNI.c_Encrypt(hLib, hSession, pData, ulDataLen, pEncryptedData, pulEncryptedDataLenTemp);
		pulEncryptedDataLen[0] = pulEncryptedDataLenTemp[0];
		return result;
	}
	
	/**
	 * Ends a multi-part encryption and returns any data the module still held back; its length
	 * comes in pulLastEncryptedPartLen[0].
	 */
	public static final long c_EncryptFinal(long hLib, long hSession, JNI$Pointer pLastEncryptedPart, long[] pulLastEncryptedPartLen) {
		long result = 0L;
		long[] pulLastEncryptedPartLenTemp = new long[1];

		pulLastEncryptedPartLenTemp[0] = pulLastEncryptedPartLen[0];
		result = JNI.c_EncryptFinal(hLib, hSession, pLastEncryptedPart, pulLastEncryptedPartLenTemp);
		pulLastEncryptedPartLen[0] = pulLastEncryptedPartLenTemp[0];
		return result;
	}
	
	/**
	 * Starts an encryption with the mechanism at pMechanism and key hKey on the session.
	 */
	public static final long c_EncryptInit(long hLib, long hSession, JNI$Pointer pMechanism, long hKey) {
		long result = 0L;
		
		result = JNI.c_EncryptInit(hLib, hSession, pMechanism, hKey);
		return result;
	}
	
	/**
	 * Encrypts one part; the amount written can differ from ulPartLen when the mechanism holds
	 * back partial blocks until later calls.
	 */
	public static final long c_EncryptUpdate(long hLib, long hSession, JNI$Pointer pPart, long ulPartLen, JNI$Pointer pEncryptedPart, long[] pulEncryptedPartLen) {
		long result = 0L;
		long[] pulEncryptedPartLenTemp = new long[1];

		pulEncryptedPartLenTemp[0] = pulEncryptedPartLen[0];
		result = JNI.c_EncryptUpdate(hLib, hSession, pPart, ulPartLen, pEncryptedPart, pulEncryptedPartLenTemp);
		pulEncryptedPartLen[0] = pulEncryptedPartLenTemp[0];
		return result;
	}
	
	/**
	 * Ends use of the module; PKCS#11 requires the reserved argument to be empty (0 here), and
	 * c_Initialize has to succeed again before further calls on hLib.
	 */
	public static final long c_Finalize(long hLib, long reserved) {
		long result = 0L;
		
		result = JNI.c_Finalize(hLib, reserved);
		return result;
	}
	
	/**
	 * Fetches up to ulMaxObjectCount matching handles into the array at phObject; the number
	 * actually written returns in pulObjectCount[0], and 0 means no more matches.
	 */
	public static final long c_FindObjects(long hLib, long hSession, JNI$Pointer phObject, long ulMaxObjectCount, long[] pulObjectCount) {
		long result = 0L;
		long[] pulObjectCountTemp = new long[1];

		pulObjectCountTemp[0] = pulObjectCount[0];
		result = JNI.c_FindObjects(hLib, hSession, phObject, ulMaxObjectCount, pulObjectCountTemp);
		pulObjectCount[0] = pulObjectCountTemp[0];
		return result;
	}
	
	/**
	 * Closes the search started by c_FindObjectsInit; a new search on the same session can only
	 * start after this.
	 */
	public static final long c_FindObjectsFinal(long hLib, long hSession) {
		long result = 0L;
		
		result = JNI.c_FindObjectsFinal(hLib, hSession);
		return result;
	}
	
	/**
	 * Starts a search for objects matching ulCount template attributes; with ulCount 0 every
	 * object visible to the session matches. Call order is init, then c_FindObjects as often as
	 * needed, then c_FindObjectsFinal.
	 */
	public static final long c_FindObjectsInit(long hLib, long hSession, JNI$Pointer pTemplate, long ulCount) {
		long result = 0L;
		
		result = JNI.c_FindObjectsInit(hLib, hSession, pTemplate, ulCount);
		return result;
	}
	
	/**
	 * Generates a secret key from the mechanism and template; its handle returns in phKey[0].
	 */
	public static final long c_GenerateKey(long hLib, long hSession, JNI$Pointer pMechanism, JNI$Pointer pTemplate, long ulCount, long[] phKey) {
		long result = 0L;
		long[] phKeyTemp = new long[1];

		phKeyTemp[0] = phKey[0];
		result = JNI.c_GenerateKey(hLib, hSession, pMechanism, pTemplate, ulCount, phKeyTemp);
		phKey[0] = phKeyTemp[0];
		return result;
	}
	
	/**
	 * Generates a key pair from two separate templates; the two handle arrays are copied in and
	 * back independently, so each must have at least one element.
	 */
	public static final long c_GenerateKeyPair(long hLib, long hSession, JNI$Pointer pMechanism, JNI$Pointer pPublicKeyTemplate, long ulPublicKeyAttributeCount, JNI$Pointer pPrivateKeyTemplate, long ulPrivateKeyAttributeCount, long[] phPublicKey, long[] phPrivateKey) {
		long result = 0L;
		long[] phPublicKeyTemp = new long[1];
		long[] phPrivateKeyTemp = new long[1];

		phPublicKeyTemp[0] = phPublicKey[0];
		phPrivateKeyTemp[0] = phPrivateKey[0];
		result = JNI.c_GenerateKeyPair(hLib, hSession, pMechanism, pPublicKeyTemplate, ulPublicKeyAttributeCount, pPrivateKeyTemplate, ulPrivateKeyAttributeCount, phPublicKeyTemp, phPrivateKeyTemp);
		phPublicKey[0] = phPublicKeyTemp[0];
		phPrivateKey[0] = phPrivateKeyTemp[0];
		return result;
	}
	
	/**
	 * Fills ulRandomLen bytes at pRandomData with random data from the token; no length is
	 * returned.
	 */
	public static final long c_GenerateRandom(long hLib, long hSession, JNI$Pointer pRandomData, long ulRandomLen) {
		long result = 0L;
		
		result = JNI.c_GenerateRandom(hLib, hSession, pRandomData, ulRandomLen);
		return result;
	}
	
	/**
	 * Reads attributes into the template in place. Under PKCS#11 an entry with a null value
	 * pointer gets its needed length in ulValueLen, so a first call can size the buffers and a
	 * second fetch the values.
	 */
	public static final long c_GetAttributeValue(long hLib, long hSession, long hObject, JNI$Pointer pTemplate, long ulCount) {
		long result = 0L;
		
		result = JNI.c_GetAttributeValue(hLib, hSession, hObject, pTemplate, ulCount);
		return result;
	}
	
	/**
	 * Parallel-function status query; the result code is the only output.
	 */
	public static final long c_GetFunctionStatus(long hLib, long hSession) {
		long result = 0L;
		
		result = JNI.c_GetFunctionStatus(hLib, hSession);
		return result;
	}
	
	/**
	 * Writes general module information into the structure at pInfo; its fixed-width text fields
	 * can be read with getPKCS11String.
	 */
	public static final long c_GetInfo(long hLib, JNI$Pointer pInfo) {
		long result = 0L;
		
		result = JNI.c_GetInfo(hLib, pInfo);
		return result;
	}
	
	/**
	 * Writes details of the mechanism with the given type on slotId into the structure at pInfo.
	 */
	public static final long c_GetMechanismInfo(long hLib, long slotId, long type, JNI$Pointer pInfo) {
		long result = 0L;
		
		result = JNI.c_GetMechanismInfo(hLib, slotId, type, pInfo);
		return result;
	}
	
	/**
	 * Lists a slot's mechanism types; a call with a null list returns only the count in
	 * pulCount[0], after which the caller allocates and calls again.
	 */
	public static final long c_GetMechanismList(long hLib, long slotId, JNI$Pointer pMechanismList, long[] pulCount) {
		long result = 0L;
		long[] pulCountTemp = new long[1];

		pulCountTemp[0] = pulCount[0];
		result = JNI.c_GetMechanismList(hLib, slotId, pMechanismList, pulCountTemp);
		pulCount[0] = pulCountTemp[0];
		return result;
	}
	
	/**
	 * Returns the size of object hObject in pulSize[0].
	 */
	public static final long c_GetObjectSize(long hLib, long hSession, long hObject, long[] pulSize) {
		long result = 0L;
		long[] pulSizeTemp = new long[1];

		pulSizeTemp[0] = pulSize[0];
		result = JNI.c_GetObjectSize(hLib, hSession, hObject, pulSizeTemp);
		pulSize[0] = pulSizeTemp[0];
		return result;
	}
	
	/**
	 * Saves the state of the active operation into pOperationState, with pulOperationStateLen[0]
	 * working both ways like the other length arrays; c_SetOperationState restores it.
	 */
	public static final long c_GetOperationState(long hLib, long hSession, JNI$Pointer pOperationState, long[] pulOperationStateLen) {
		long result = 0L;
		long[] pulOperationStateLenTemp = new long[1];

		pulOperationStateLenTemp[0] = pulOperationStateLen[0];
		result = JNI.c_GetOperationState(hLib, hSession, pOperationState, pulOperationStateLenTemp);
		pulOperationStateLen[0] = pulOperationStateLenTemp[0];
		return result;
	}
	
	public static final long c_GetSessionInfo(long hLib, long hSession, JNI$Pointer pInfo) {
		long result = 0L;
		
		result = JNI.c_GetSessionInfo(hLib, hSession, pInfo);
		return result;
	}
	
	/**
	 * Fills slot information for slotId into the structure at pInfo.
	 */
	public static final long c_GetSlotInfo(long hLib, long slotId, JNI$Pointer pInfo) {
		long result = 0L;
		
		result = JNI.c_GetSlotInfo(hLib, slotId, pInfo);
		return result;
	}
	
	/**
	 * Lists slot ids; with tokenPresent true only slots holding a token are counted. Sizing works
	 * through pulCount[0] in two calls, as in c_GetMechanismList.
	 */
	public static final long c_GetSlotList(long hLib, boolean tokenPresent, JNI$Pointer pSlotList, long[] pulCount) {
		long result = 0L;
		long[] pulCountTemp = new long[1];

		pulCountTemp[0] = pulCount[0];
		result = JNI.c_GetSlotList(hLib, tokenPresent, pSlotList, pulCountTemp);
		pulCount[0] = pulCountTemp[0];
		return result;
	}
	
	/**
	 * Fills token information for slotId into pInfo; PKCS#11 pads its label and other text fields
	 * with spaces, which getPKCS11String strips.
	 */
	public static final long c_GetTokenInfo(long hLib, long slotId, JNI$Pointer pInfo) {
		long result = 0L;
		
		result = JNI.c_GetTokenInfo(hLib, slotId, pInfo);
		return result;
	}
	
	/**
	 * Must be the first call on a loaded module, since the other c_ calls on hLib depend on it
	 * having succeeded; a second call without c_Finalize gives CKR_CRYPTOKI_ALREADY_INITIALIZED.
	 */
	public static final long c_Initialize(long hLib, JNI$CK_C_INITIALIZE_ARGS initArgs) {
		long result = 0L;
		
		result = JNI.c_Initialize(hLib, initArgs);
		return result;
	}
	
	/**
	 * Sets the normal user's PIN; ulPinLen is the number of bytes at pPin.
	 */
	public static final long c_InitPIN(long hLib, long hSession, JNI$Pointer pPin, long ulPinLen) {
		long result = 0L;
		
		result = JNI.c_InitPIN(hLib, hSession, pPin, ulPinLen);
		return result;
	}
	
	/**
	 * Initializes the token in slotId with the security officer PIN and the label at pLabel.
	 */
	public static final long c_InitToken(long hLib, long slotId, JNI$Pointer pPin, long ulPinLen, JNI$Pointer pLabel) {
		long result = 0L;
		
		result = JNI.c_InitToken(hLib, slotId, pPin, ulPinLen, pLabel);
		return result;
	}
	
	/**
	 * Logs in as userType, utSecurityOfficer or utUser, with ulPinLen PIN bytes at pPin.
	 */
	public static final long c_Login(long hLib, long hSession, long userType, JNI$Pointer pPin, long ulPinLen) {
		long result = 0L;
		
		result = JNI.c_Login(hLib, hSession, userType, pPin, ulPinLen);
		return result;
	}
	
	/**
	 * Ends the login state for the application that owns the session.
	 */
	public static final long c_Logout(long hLib, long hSession) {
		long result = 0L;
		
		result = JNI.c_Logout(hLib, hSession);
		return result;
	}
	
	/**
	 * Opens a session on slotId; pApplication and notify go to the native side for callbacks, and
	 * the new session handle returns in phSession[0].
	 */
	public static final long c_OpenSession(long hLib, long slotId, long flags, Object pApplication, JNI$PKCS11NotifyProc notify, long[] phSession) {
		long result = 0L;
		long[] phSessionTemp = new long[1];

		phSessionTemp[0] = phSession[0];
		result = JNI.c_OpenSession(hLib, slotId, flags, pApplication, notify, phSessionTemp);
		phSession[0] = phSessionTemp[0];
		return result;
	}
	
	/**
	 * Mixes ulSeedLen seed bytes into the token's generator; a token without this support answers
	 * CKR_RANDOM_SEED_NOT_SUPPORTED.
	 */
	public static final long c_SeedRandom(long hLib, long hSession, JNI$Pointer pSeed, long ulSeedLen) {
		long result = 0L;
		
		result = JNI.c_SeedRandom(hLib, hSession, pSeed, ulSeedLen);
		return result;
	}
	
	/**
	 * Writes the ulCount attributes of the template into object hObject.
	 */
	public static final long c_SetAttributeValue(long hLib, long hSession, long hObject, JNI$Pointer pTemplate, long ulCount) {
		long result = 0L;
		
		result = JNI.c_SetAttributeValue(hLib, hSession, hObject, pTemplate, ulCount);
		return result;
	}
	
	/**
	 * Restores a state saved by c_GetOperationState; the two key handles supply keys that the
	 * saved state does not contain.
	 */
	public static final long c_SetOperationState(long hLib, long hSession, JNI$Pointer pOperationState, long ulOperationStateLen, long hEncryptionKey, long hAuthenticationKey) {
		long result = 0L;
		
		result = JNI.c_SetOperationState(hLib, hSession, pOperationState, ulOperationStateLen, hEncryptionKey, hAuthenticationKey);
		return result;
	}
	
	/**
	 * Changes the PIN of the logged-in user from the old value to the new one, each passed with
	 * its own byte length.
	 */
	public static final long c_SetPIN(long hLib, long hSession, JNI$Pointer pOldPin, long ulOldLen, JNI$Pointer pNewPin, long ulNewLen) {
		long result = 0L;
		
		result = JNI.c_SetPIN(hLib, hSession, pOldPin, ulOldLen, pNewPin, ulNewLen);
		return result;
	}
	
	/**
	 * One-shot signature over ulDataLen bytes after c_SignInit; the signature length comes in
	 * pulSignatureLen[0], carrying capacity in and produced or required length out.
	 */
	public static final long c_Sign(long hLib, long hSession, JNI$Pointer pData, long ulDataLen, JNI$Pointer pSignature, long[] pulSignatureLen) {
		long result = 0L;
		long[] pulSignatureLenTemp = new long[1];

		pulSignatureLenTemp[0] = pulSignatureLen[0];
		result = JNI.c_Sign(hLib, hSession, pData, ulDataLen, pSignature, pulSignatureLenTemp);
		pulSignatureLen[0] = pulSignatureLenTemp[0];
		return result;
	}
	
	/**
	 * Feeds a part to both the active signature and the active encryption; the encrypted output
	 * length returns in pulEncryptedPartLen[0].
	 */
	public static final long c_SignEncryptUpdate(long hLib, long hSession, JNI$Pointer pPart, long ulPartLen, JNI$Pointer pEncryptedPart, long[] pulEncryptedPartLen) {
		long result = 0L;
		long[] pulEncryptedPartLenTemp = new long[1];

		pulEncryptedPartLenTemp[0] = pulEncryptedPartLen[0];
		result = JNI.c_SignEncryptUpdate(hLib, hSession, pPart, ulPartLen, pEncryptedPart, pulEncryptedPartLenTemp);
		pulEncryptedPartLen[0] = pulEncryptedPartLenTemp[0];
		return result;
	}
	
	/**
	 * Finishes a multi-part signature started with c_SignInit and fed by c_SignUpdate; the
	 * signature length arrives in pulSignatureLen[0].
	 */
	public static final long c_SignFinal(long hLib, long hSession, JNI$Pointer pSignature, long[] pulSignatureLen) {
		long result = 0L;
		long[] pulSignatureLenTemp = new long[1];

		pulSignatureLenTemp[0] = pulSignatureLen[0];
		result = JNI.c_SignFinal(hLib, hSession, pSignature, pulSignatureLenTemp);
		pulSignatureLen[0] = pulSignatureLenTemp[0];
		return result;
	}
	
	/**
	 * Starts a signature with a mechanism and key; it must precede c_Sign, or c_SignUpdate
	 * followed by c_SignFinal.
	 */
	public static final long c_SignInit(long hLib, long hSession, JNI$Pointer pMechanism, long hKey) {
		long result = 0L;
		
		result = JNI.c_SignInit(hLib, hSession, pMechanism, hKey);
		return result;
	}
	
	/**
	 * Produces a signature from which the data can be recovered; c_SignRecoverInit must come
	 * first.
	 */
	public static final long c_SignRecover(long hLib, long hSession, JNI$Pointer pData, long ulDataLen, JNI$Pointer pSignature, long[] pulSignatureLen) {
		long result = 0L;
		long[] pulSignatureLenTemp = new long[1];

		pulSignatureLenTemp[0] = pulSignatureLen[0];
		result = JNI.c_SignRecover(hLib, hSession, pData, ulDataLen, pSignature, pulSignatureLenTemp);
		pulSignatureLen[0] = pulSignatureLenTemp[0];
		return result;
	}
	
	/**
	 * Starts a signature with data recovery on the session.
	 */
	public static final long c_SignRecoverInit(long hLib, long hSession, JNI$Pointer pMechanism, long hKey) {
		long result = 0L;
		
		result = JNI.c_SignRecoverInit(hLib, hSession, pMechanism, hKey);
		return result;
	}
	
	/**
	 * Adds a part to the running signature; it produces no output.
	 */
	public static final long c_SignUpdate(long hLib, long hSession, JNI$Pointer pPart, long ulPartLen) {
		long result = 0L;
		
		result = JNI.c_SignUpdate(hLib, hSession, pPart, ulPartLen);
		return result;
	}
	
	/**
	 * Unwraps the key bytes at pWrappedKey with hUnwrappingKey into a new object built from the
	 * template; its handle returns in phKey[0].
	 */
	public static final long c_UnwrapKey(long hLib, long hSession, JNI$Pointer pMechanism, long hUnwrappingKey, JNI$Pointer pWrappedKey, long ulWrappedKeyLen, JNI$Pointer pTemplate, long ulAttributeCount, long[] phKey) {
		long result = 0L;
		long[] phKeyTemp = new long[1];

		phKeyTemp[0] = phKey[0];
		result = JNI.c_UnwrapKey(hLib, hSession, pMechanism, hUnwrappingKey, pWrappedKey, ulWrappedKeyLen, pTemplate, ulAttributeCount, phKeyTemp);
		phKey[0] = phKeyTemp[0];
		return result;
	}
	
	/**
	 * One-shot check of a signature of ulSignatureLen bytes; the result code alone is the verdict,
	 * 0 for valid and CKR_SIGNATURE_INVALID for a mismatch.
	 */
	public static final long c_Verify(long hLib, long hSession, JNI$Pointer pData, long ulDataLen, JNI$Pointer pSignature, long ulSignatureLen) {
		long result = 0L;
		
		result = JNI.c_Verify(hLib, hSession, pData, ulDataLen, pSignature, ulSignatureLen);
		return result;
	}
	
	/**
	 * Finishes a multi-part verification; the result code is the verdict.
	 */
	public static final long c_VerifyFinal(long hLib, long hSession, JNI$Pointer pSignature, long ulSignatureLen) {
		long result = 0L;
		
		result = JNI.c_VerifyFinal(hLib, hSession, pSignature, ulSignatureLen);
		return result;
	}
	
	/**
	 * Starts a verification with a mechanism and key handle.
	 */
	public static final long c_VerifyInit(long hLib, long hSession, JNI$Pointer pMechanism, long hKey) {
		long result = 0L;
		
		result = JNI.c_VerifyInit(hLib, hSession, pMechanism, hKey);
		return result;
	}
	
	/**
	 * Checks a signature and returns the data recovered from it, with its length in pulDataLen[0].
	 */
	public static final long c_VerifyRecover(long hLib, long hSession, JNI$Pointer pSignature, long ulSignatureLen, JNI$Pointer pData, long[] pulDataLen) {
		long result = 0L;
		long[] pulDataLenTemp = new long[1];

		pulDataLenTemp[0] = pulDataLen[0];
		result = JNI.c_VerifyRecover(hLib, hSession, pSignature, ulSignatureLen, pData, pulDataLenTemp);
		pulDataLen[0] = pulDataLenTemp[0];
		return result;
	}
	
	/**
	 * Starts a verification with data recovery on the session.
	 */
	public static final long c_VerifyRecoverInit(long hLib, long hSession, JNI$Pointer pMechanism, long hKey) {
		long result = 0L;
		
		result = JNI.c_VerifyRecoverInit(hLib, hSession, pMechanism, hKey);
		return result;
	}
	
	/**
	 * Adds a part to the running verification.
	 */
	public static final long c_VerifyUpdate(long hLib, long hSession, JNI$Pointer pPart, long ulPartLen) {
		long result = 0L;
		
		result = JNI.c_VerifyUpdate(hLib, hSession, pPart, ulPartLen);
		return result;
	}
	
	/**
	 * Waits for or polls for a slot event, depending on flags; the id of the slot with the event
	 * comes back in pSlot[0].
	 */
	public static final long c_WaitForSlotEvent(long hLib, long flags, long[] pSlot, long reserved) {
		long result = 0L;
		long[] pSlotTemp = new long[1];

		pSlotTemp[0] = pSlot[0];
		result = JNI.c_WaitForSlotEvent(hLib, flags, pSlotTemp, reserved);
		pSlot[0] = pSlotTemp[0];
		return result;
	}
	
	/**
	 * Encrypts the key hKey with hWrappingKey; the wrapped bytes go to pWrappedKey and their
	 * length to pulWrappedKeyLen[0], which works both ways, so a null buffer first asks for the
	 * size.
	 */
	public static final long c_WrapKey(long hLib, long hSession, JNI$Pointer pMechanism, long hWrappingKey, long hKey, JNI$Pointer pWrappedKey, long[] pulWrappedKeyLen) {
		long result = 0L;
		long[] pulWrappedKeyLenTemp = new long[1];

		pulWrappedKeyLenTemp[0] = pulWrappedKeyLen[0];
		result = JNI.c_WrapKey(hLib, hSession, pMechanism, hWrappingKey, hKey, pWrappedKey, pulWrappedKeyLenTemp);
		pulWrappedKeyLen[0] = pulWrappedKeyLenTemp[0];
		return result;
	}
	
	/**
	 * Turns a CK_RV into an exception: 0 returns at once, and any other value throws
	 * EElPKCS11Error with a message naming the code and the function. Example: ResultCode 7 gives
	 * "PKCS#11 error CKR_ARGUMENTS_BAD in function " followed by the name that FunctionCode
	 * indexes.
	 */
	public static final void pkcs11CheckError(long hLib, int FunctionCode, long ResultCode) {
		Object[] Args;

		if (ResultCode == 0L) {
			return;
		}
		Args = new Object[2];
		{ Args[0] = getPKCS11ErrorNameByCode(ResultCode); };
		{ Args[1] = getPKCS11FunctionNameByCode(FunctionCode); };
		// The cast to int keeps only the low 32 bits of ResultCode for the exception's code, while
		// the message is built from the full long value.
		throw new EElPKCS11Error(SBStrUtils.format("PKCS#11 error %s in function %s", Args), (int)ResultCode, false);
	}
	
	/**
	 * Maps a CK_RV to its CKR_* name by walking a chain: each step compares what is left of the
	 * code with the gap to the next named value and otherwise subtracts that gap, so names are
	 * tried in ascending code order. Negative codes, and codes that fall between or beyond the
	 * named values, end in the fallback at the bottom.
	 */
	public static final String getPKCS11ErrorNameByCode(long Code) {
		String result = "";
		long errorCode;
		long code1;
		long code2;
		long code3;
		long code4;
		long code5;
		long code6;
		long code7;
		long code8;
		long code9;
		long code10;
		long code11;
		long code12;
		long code13;
		long code14;
		long code15;
		long code16;
		long code17;
		long code18;
		long code19;
		long code20;
		long code21;
		long code22;
		long code23;
		long code24;
		long code25;
		long code26;
		long code27;
		long code28;
		long code29;
		long code30;
		long code31;
		long code32;
		long code33;
		long code34;
		long code35;
		long code36;
		long code37;
		long code38;
		long code39;
		long code40;
		long code41;
		long code42;
		long code43;
		long code44;
		long code45;
		long code46;
		long code47;
		long code48;
		long code49;
		long code50;
		long code51;
		long code52;
		long code53;
		long code54;
		long code55;
		long code56;
		long code57;
		long code58;
		long code59;
		long code60;
		long code61;
		long code62;
		long code63;
		long code64;
		long code65;
		long code66;
		long code67;
		long code68;
		long code69;
		long code70;
		long code71;
		long code72;
		long code73;
		long code74;
		long code75;
		long code76;
		long code77;
		long code78;
		long code79;
		long code80;
		long code81;
		long code82;
		long code83;
		long code84;
		long code85;
		long code86;
		long code87;
		long code88;
		long code89;
		long code90;
		long code91;
		long code92;
		long code93;
		long code94;
		long code95;
		long code96;
		long code97;
		long code98;
		long code99;
		long code100;
		long code101;
		long code102;
		long code103;
		long code104;
		long code105;
		long code106;
		long code107;
		long code108;
		long code109;
		long code110;
		long code111;
		long code112;
		long code113;
		long code114;
		long code115;
		long code116;
		long code117;
		long code118;
		long code119;
		long code120;
		long code121;
		long code122;
		long code123;
		long code124;
		long code125;
		long code126;
		long code127;
		long code128;
		long code129;
		long code130;
		long code131;
		long code132;
		long code133;
		long code134;
		long code135;
		long code136;
		long code137;
		long code138;
		long code139;
		long code140;
		long code141;
		long code142;
		long code143;
		long code144;
		long code145;
		long code146;
		long code147;
		long code148;
		long code149;
		long code150;
		long code151;
		long code152;
		long code153;
		long code154;
		long code155;
		long code156;
		long code157;
		long code158;
		long code159;
		long code160;
		long code161;
		long code162;
		long code163;
		long code164;
		long code165;
		long code166;
		String[] concatArr;

		result = "";
		// Trace for Code 3: the first step leaves 2, the second leaves 1, and the third test sees
		// 1 and returns CKR_SLOT_ID_INVALID.
		errorCode = Code;
		// each step subtracts the gap to the next known CKR_* value
		if (errorCode >= 0L) {
			if (errorCode == 0L) {
				result = "CKR_OK";
				return result;
			}
			code1 = errorCode;
			code2 = errorCode - 1L;
			if (code1 == 1L) {
				result = "CKR_CANCEL";
				return result;
			}
			code3 = code2;
			code4 = code2 - 1L;
			if (code3 == 1L) {
				result = "CKR_HOST_MEMORY";
				return result;
			}
			code5 = code4;
			code6 = code4 - 1L;
			if (code5 == 1L) {
				result = "CKR_SLOT_ID_INVALID";
				return result;
			}
			code7 = code6;
			code8 = code6 - 2L;
			// The gap of 2 skips over a value with no name here; Code 4 reaches this test with 1,
			// leaves -1, and since every later gap is positive and the remainder only falls, it
			// never matches again.
			if (code7 == 2L) {
				result = "CKR_GENERAL_ERROR";
				return result;
			}
			code9 = code8;
			code10 = code8 - 1L;
			if (code9 == 1L) {
				result = "CKR_FUNCTION_FAILED";
				return result;
			}
			code11 = code10;
			code12 = code10 - 1L;
			if (code11 == 1L) {
				result = "CKR_ARGUMENTS_BAD";
				return result;
			}
			code13 = code12;
			code14 = code12 - 1L;
			if (code13 == 1L) {
				result = "CKR_NO_EVENT";
				return result;
			}
			code15 = code14;
			code16 = code14 - 1L;
			if (code15 == 1L) {
				result = "CKR_NEED_TO_CREATE_THREADS";
				return result;
			}
			code17 = code16;
			code18 = code16 - 1L;
			if (code17 == 1L) {
				result = "CKR_CANT_LOCK";
				return result;
			}
			code19 = code18;
			code20 = code18 - 6L;
			if (code19 == 6L) {
				result = "CKR_ATTRIBUTE_READ_ONLY";
				return result;
			}
			code21 = code20;
			code22 = code20 - 1L;
			if (code21 == 1L) {
				result = "CKR_ATTRIBUTE_SENSITIVE";
				return result;
			}
			code23 = code22;
			code24 = code22 - 1L;
			if (code23 == 1L) {
				result = "CKR_ATTRIBUTE_TYPE_INVALID";
				return result;
			}
			code25 = code24;
			code26 = code24 - 1L;
			if (code25 == 1L) {
				result = "CKR_ATTRIBUTE_VALUE_INVALID";
				return result;
			}
			code27 = code26;
			code28 = code26 - 13L;
			if (code27 == 13L) {
				result = "CKR_DATA_INVALID";
				return result;
			}
			code29 = code28;
			code30 = code28 - 1L;
			if (code29 == 1L) {
				result = "CKR_DATA_LEN_RANGE";
				return result;
			}
			code31 = code30;
			code32 = code30 - 15L;
			if (code31 == 15L) {
				result = "CKR_DEVICE_ERROR";
				return result;
			}
			code33 = code32;
			code34 = code32 - 1L;
			if (code33 == 1L) {
				result = "CKR_DEVICE_MEMORY";
				return result;
			}
			code35 = code34;
			code36 = code34 - 1L;
			if (code35 == 1L) {
				result = "CKR_DEVICE_REMOVED";
				return result;
			}
			code37 = code36;
			code38 = code36 - 14L;
			if (code37 == 14L) {
				result = "CKR_ENCRYPTED_DATA_INVALID";
				return result;
			}
			code39 = code38;
			code40 = code38 - 1L;
			if (code39 == 1L) {
				result = "CKR_ENCRYPTED_DATA_LEN_RANGE";
				return result;
			}
			code41 = code40;
			code42 = code40 - 15L;
			if (code41 == 15L) {
				result = "CKR_FUNCTION_CANCELED";
				return result;
			}
			code43 = code42;
			code44 = code42 - 1L;
			if (code43 == 1L) {
				result = "CKR_FUNCTION_NOT_PARALLEL";
				return result;
			}
			code45 = code44;
			code46 = code44 - 3L;
			if (code45 == 3L) {
				result = "CKR_FUNCTION_NOT_SUPPORTED";
				return result;
			}
			code47 = code46;
			code48 = code46 - 12L;
			if (code47 == 12L) {
				result = "CKR_KEY_HANDLE_INVALID";
				return result;
			}
			code49 = code48;
			code50 = code48 - 2L;
			if (code49 == 2L) {
				result = "CKR_KEY_SIZE_RANGE";
				return result;
			}
			code51 = code50;
			code52 = code50 - 1L;
			if (code51 == 1L) {
				result = "CKR_KEY_TYPE_INCONSISTENT";
				return result;
			}
			code53 = code52;
			code54 = code52 - 1L;
			if (code53 == 1L) {
				result = "CKR_KEY_NOT_NEEDED";
				return result;
			}
			code55 = code54;
			code56 = code54 - 1L;
			if (code55 == 1L) {
				result = "CKR_KEY_CHANGED";
				return result;
			}
			code57 = code56;
			code58 = code56 - 1L;
			if (code57 == 1L) {
				result = "CKR_KEY_NEEDED";
				return result;
			}
			code59 = code58;
			code60 = code58 - 1L;
			if (code59 == 1L) {
				result = "CKR_KEY_INDIGESTIBLE";
				return result;
			}
			code61 = code60;
			code62 = code60 - 1L;
			if (code61 == 1L) {
				result = "CKR_KEY_FUNCTION_NOT_PERMITTED";
				return result;
			}
			code63 = code62;
			code64 = code62 - 1L;
			if (code63 == 1L) {
				result = "CKR_KEY_NOT_WRAPPABLE";
				return result;
			}
			code65 = code64;
			code66 = code64 - 1L;
			if (code65 == 1L) {
				result = "CKR_KEY_UNEXTRACTABLE";
				return result;
			}
			code67 = code66;
			code68 = code66 - 6L;
			if (code67 == 6L) {
				result = "CKR_MECHANISM_INVALID";
				return result;
			}
			code69 = code68;
			code70 = code68 - 1L;
			if (code69 == 1L) {
				result = "CKR_MECHANISM_PARAM_INVALID";
				return result;
			}
			code71 = code70;
			code72 = code70 - 17L;
			if (code71 == 17L) {
				result = "CKR_OBJECT_HANDLE_INVALID";
				return result;
			}
			code73 = code72;
			code74 = code72 - 14L;
			if (code73 == 14L) {
				result = "CKR_OPERATION_ACTIVE";
				return result;
			}
			code75 = code74;
			code76 = code74 - 1L;
			if (code75 == 1L) {
				result = "CKR_OPERATION_NOT_INITIALIZED";
				return result;
			}
			code77 = code76;
			code78 = code76 - 15L;
			if (code77 == 15L) {
				result = "CKR_PIN_INCORRECT";
				return result;
			}
			code79 = code78;
			code80 = code78 - 1L;
			if (code79 == 1L) {
				result = "CKR_PIN_INVALID";
				return result;
			}
			code81 = code80;
			code82 = code80 - 1L;
			if (code81 == 1L) {
				result = "CKR_PIN_LEN_RANGE";
				return result;
			}
			code83 = code82;
			code84 = code82 - 1L;
			if (code83 == 1L) {
				result = "CKR_PIN_EXPIRED";
				return result;
			}
			code85 = code84;
			code86 = code84 - 1L;
			if (code85 == 1L) {
				result = "CKR_PIN_LOCKED";
				return result;
			}
			code87 = code86;
			code88 = code86 - 12L;
			if (code87 == 12L) {
				result = "CKR_SESSION_CLOSED";
				return result;
			}
			code89 = code88;
			code90 = code88 - 1L;
			if (code89 == 1L) {
				result = "CKR_SESSION_COUNT";
				return result;
			}
			code91 = code90;
			code92 = code90 - 2L;
			if (code91 == 2L) {
				result = "CKR_SESSION_HANDLE_INVALID";
				return result;
			}
			code93 = code92;
			code94 = code92 - 1L;
			if (code93 == 1L) {
				result = "CKR_SESSION_PARALLEL_NOT_SUPPORTED";
				return result;
			}
			code95 = code94;
			code96 = code94 - 1L;
			if (code95 == 1L) {
				result = "CKR_SESSION_READ_ONLY";
				return result;
			}
			code97 = code96;
			code98 = code96 - 1L;
			if (code97 == 1L) {
				result = "CKR_SESSION_EXISTS";
				return result;
			}
			code99 = code98;
			code100 = code98 - 1L;
			if (code99 == 1L) {
				result = "CKR_SESSION_READ_ONLY_EXISTS";
				return result;
			}
			code101 = code100;
			code102 = code100 - 1L;
			if (code101 == 1L) {
				result = "CKR_SESSION_READ_WRITE_SO_EXISTS";
				return result;
			}
			code103 = code102;
			code104 = code102 - 8L;
			if (code103 == 8L) {
				result = "CKR_SIGNATURE_INVALID";
				return result;
			}
			code105 = code104;
			code106 = code104 - 1L;
			if (code105 == 1L) {
				result = "CKR_SIGNATURE_LEN_RANGE";
				return result;
			}
			code107 = code106;
			code108 = code106 - 15L;
			if (code107 == 15L) {
				result = "CKR_TEMPLATE_INCOMPLETE";
				return result;
			}
			code109 = code108;
			code110 = code108 - 1L;
			if (code109 == 1L) {
				result = "CKR_TEMPLATE_INCONSISTENT";
				return result;
			}
			code111 = code110;
			code112 = code110 - 15L;
			if (code111 == 15L) {
				result = "CKR_TOKEN_NOT_PRESENT";
				return result;
			}
			code113 = code112;
			code114 = code112 - 1L;
			if (code113 == 1L) {
				result = "CKR_TOKEN_NOT_RECOGNIZED";
				return result;
			}
			code115 = code114;
			code116 = code114 - 1L;
			if (code115 == 1L) {
				result = "CKR_TOKEN_WRITE_PROTECTED";
				return result;
			}
			code117 = code116;
			code118 = code116 - 14L;
			if (code117 == 14L) {
				result = "CKR_UNWRAPPING_KEY_HANDLE_INVALID";
				return result;
			}
			code119 = code118;
			code120 = code118 - 1L;
			if (code119 == 1L) {
				result = "CKR_UNWRAPPING_KEY_SIZE_RANGE";
				return result;
			}
			code121 = code120;
			code122 = code120 - 1L;
			if (code121 == 1L) {
				result = "CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT";
				return result;
			}
			code123 = code122;
			code124 = code122 - 14L;
			if (code123 == 14L) {
				result = "CKR_USER_ALREADY_LOGGED_IN";
				return result;
			}
			code125 = code124;
			code126 = code124 - 1L;
			if (code125 == 1L) {
				result = "CKR_USER_NOT_LOGGED_IN";
				return result;
			}
			code127 = code126;
			code128 = code126 - 1L;
			if (code127 == 1L) {
				result = "CKR_USER_PIN_NOT_INITIALIZED";
				return result;
			}
			code129 = code128;
			code130 = code128 - 1L;
			if (code129 == 1L) {
				result = "CKR_USER_TYPE_INVALID";
				return result;
			}
			code131 = code130;
			code132 = code130 - 1L;
			if (code131 == 1L) {
				result = "CKR_USER_ANOTHER_ALREADY_LOGGED_IN";
				return result;
			}
			code133 = code132;
			code134 = code132 - 1L;
			if (code133 == 1L) {
				result = "CKR_USER_TOO_MANY_TYPES";
				return result;
			}
			code135 = code134;
			code136 = code134 - 11L;
			if (code135 == 11L) {
				result = "CKR_WRAPPED_KEY_INVALID";
				return result;
			}
			code137 = code136;
			code138 = code136 - 2L;
			if (code137 == 2L) {
				result = "CKR_WRAPPED_KEY_LEN_RANGE";
				return result;
			}
			code139 = code138;
			code140 = code138 - 1L;
			if (code139 == 1L) {
				result = "CKR_WRAPPING_KEY_HANDLE_INVALID";
				return result;
			}
			code141 = code140;
			code142 = code140 - 1L;
			if (code141 == 1L) {
				result = "CKR_WRAPPING_KEY_SIZE_RANGE";
				return result;
			}
			code143 = code142;
			code144 = code142 - 1L;
			if (code143 == 1L) {
				result = "CKR_WRAPPING_KEY_TYPE_INCONSISTENT";
				return result;
			}
			code145 = code144;
			code146 = code144 - 11L;
			if (code145 == 11L) {
				result = "CKR_RANDOM_SEED_NOT_SUPPORTED";
				return result;
			}
			code147 = code146;
			code148 = code146 - 1L;
			if (code147 == 1L) {
				result = "CKR_RANDOM_NO_RNG";
				return result;
			}
			code149 = code148;
			code150 = code148 - 47L;
			if (code149 == 47L) {
				result = "CKR_BUFFER_TOO_SMALL";
				return result;
			}
			code151 = code150;
			code152 = code150 - 16L;
			if (code151 == 16L) {
				result = "CKR_SAVED_STATE_INVALID";
				return result;
			}
			code153 = code152;
			code154 = code152 - 16L;
			if (code153 == 16L) {
				result = "CKR_INFORMATION_SENSITIVE";
				return result;
			}
			code155 = code154;
			code156 = code154 - 16L;
			if (code155 == 16L) {
				result = "CKR_STATE_UNSAVEABLE";
				return result;
			}
			code157 = code156;
			code158 = code156 - 16L;
			if (code157 == 16L) {
				result = "CKR_CRYPTOKI_NOT_INITIALIZED";
				return result;
			}
			code159 = code158;
			code160 = code158 - 1L;
			if (code159 == 1L) {
				result = "CKR_CRYPTOKI_ALREADY_INITIALIZED";
				return result;
			}
			code161 = code160;
			code162 = code160 - 15L;
			if (code161 == 15L) {
				result = "CKR_MUTEX_BAD";
				return result;
			}
			code163 = code162;
			code164 = code162 - 1L;
			if (code163 == 1L) {
				result = "CKR_MUTEX_NOT_LOCKED";
				return result;
			}
			code165 = code164;
			// The largest gap in the chain; any value past this last entry is left nonzero and
			// falls through to the fallback.
			code166 = code164 - 2147483232L;
			if (code165 == 2147483232L) {
				result = "CKR_SBPKCS11PROXY_UNHANDLED_EXCEPTION";
				return result;
			}
		}
		// Fallback for unnamed codes: result is still empty here, and the concatenation stores "#"
		// followed by the decimal Code, so -1 becomes "#-1" and 4 becomes "#4".
		concatArr = new String[1];
		{ system.fpc_initialize_array_unicodestring(concatArr, 0); };
		{ concatArr[0] = result; };
		{ system.fpc_unicodestr_concat(concatArr, "#", SBStrUtils.intToStr(Code)); };
		{ result = concatArr[0]; };
		return result;
	}
	
	/**
	 * Appends one attribute to the array held in Attributes[0], which serves as a by-reference
	 * slot: the array is regrown by one, a new entry is built with the given alignment, pointer
	 * size and integer size, and its type, value pointer and length are set. A null Attributes[0]
	 * becomes a one-element array; each call copies the array, so n additions make about n²/2
	 * element copies.
	 */
	public static final void pkcs11AddAttribute(TPKCS11Attribute[][] Attributes, long _type, JNI$Pointer pValue, long ulValueLen, int Alignment, int PointerSize, int LongIntSize) {
		int OldLen;
		TPKCS11Attribute attribute;

		OldLen = 0;
		OldLen = (Attributes[0] != null) ? Attributes[0].length : 0;
		Attributes[0] = (TPKCS11Attribute[])system.fpc_setlength_dynarr_generic(Attributes[0], new TPKCS11Attribute[OldLen + 1], false, true);
		attribute = new TPKCS11Attribute(Alignment, PointerSize, LongIntSize);
		Attributes[0][OldLen] = attribute;
		Attributes[0][OldLen]._type = _type;
		Attributes[0][OldLen].pValue = pValue;
		Attributes[0][OldLen].ulValueLen = ulValueLen;
	}
	
	/**
	 * Reads extended error details from the Size bytes of Buffer starting at StartIndex: they must
	 * decode to exactly one element with tag 48 (the ASN.1 SEQUENCE tag), which is loaded as a
	 * distinguished-name set and searched for the three SB_OID_PKCS11_LASTERROR* identifiers. The
	 * outputs are cleared first, so a failed check returns false with all three empty.
	 */
	public static final boolean decodeErrorInfo(byte[] Buffer, int StartIndex, int Size, String[] MethodName, String[] ErrorStr, String[] ErrorClassName) {
		boolean result = false;
		TElASN1ConstrainedTag Tag = null;
		TElRelativeDistinguishedName Rdn = null;
		Object[] TagTemp = new Object[1];
		Object[] RdnTemp = new Object[1];

		MethodName[0] = "";
		ErrorStr[0] = "";
		ErrorClassName[0] = "";
		result = false;
		Tag = TElASN1ConstrainedTag.createInstance();
		try {
			{ TagTemp[0] = Tag; };
			// If loading fails, result stays false and the finally block still releases the tag.
			if (((TElASN1CustomTag)Tag).loadFromBuffer(Buffer, StartIndex, Size)) {
				if (Tag.getCount() == 1) {
					if (Tag.getField(0).checkType((byte)48, true)) {
						Rdn = new TElRelativeDistinguishedName();
						try {
							{ RdnTemp[0] = Rdn; };
							Rdn.loadFromTag((TElASN1ConstrainedTag)Tag.getField(0), false);
							// Each value is decoded from UTF-8; the order is method name, error
							// text, error class.
							MethodName[0] = SBStrUtils.utf8ToStr(Rdn.getFirstValueByOID(TByteArrayConst.assign(SB_OID_PKCS11_LASTERRORMTD)));
							ErrorStr[0] = SBStrUtils.utf8ToStr(Rdn.getFirstValueByOID(TByteArrayConst.assign(SB_OID_PKCS11_LASTERRORSTR)));
							ErrorClassName[0] = SBStrUtils.utf8ToStr(Rdn.getFirstValueByOID(TByteArrayConst.assign(SB_OID_PKCS11_LASTERRORCLASS)));
							// Set only after all three reads, so an exception from any of them
							// leaves result false and propagates after both finally blocks have
							// run.
							result = true;
						} finally {
							// Release goes through the one-element holder, and the local is then
							// reassigned from it so it matches what freeAndNil left there.
							SBUtils.freeAndNil(RdnTemp);
							Rdn = (TElRelativeDistinguishedName)(RdnTemp[0]);
						}
					}
				}
			}
		} finally {
			SBUtils.freeAndNil(TagTemp);
			Tag = (TElASN1ConstrainedTag)(TagTemp[0]);
		}
		return result;
	}
	
	/**
	 * Returns the shared static list, the same instance on each call for as long as ModuleList is
	 * not reassigned.
	 */
	public static final TElPKCS11ModuleList getPKCS11ModuleList() {
		TElPKCS11ModuleList result = null;
		
		result = ModuleList;
		return result;
	}
	
	static final long getNextInternalSessionHandle() {
		long result = 0L;
		
		result = 1L;
		return result;
	}
	
	/**
	 * Looks up a function name by index in SBPKCS11Common.PKCS11_FuncNames for indexes 0 to 67;
	 * any other value, including a negative one, gives "UNKNOWN" instead of reaching the array.
	 */
	static final String getPKCS11FunctionNameByCode(int Code) {
		String result = "";
		int index;

		result = "";
		index = Code;
		if (index >= 0 && index <= 67) {
			result = SBPKCS11Common.PKCS11_FuncNames[Code];
		}
		else {
			result = "UNKNOWN";
		}
		return result;
	}
	
	private static final void SBPKCS11BASE_$$_finalize() {
		try {
			Object[] holder = new Object[1];
			holder[0] = ModuleList;
			SBUtils.freeAndNil(holder);
			ModuleList = (TElPKCS11ModuleList)holder[0];
		}
		catch (Throwable e) {
			
		}
	}
}
