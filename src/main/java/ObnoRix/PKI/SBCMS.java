/*
 * Holds shared constants and one lookup helper for CMS message handling: signing option bit flags,
 * numeric error codes, error message text, OID byte constants, and a mapping from timestamp type
 * to OID. The static initializer at the end of the class runs after the field initializers above
 * it. It assigns the flag values, fills the two RC2 tables, resets the counter fields and copies a
 * value into each pre-created OID field. getTimestampTypeOID reads only SBConstants, while
 * tickCounter only raises a shared static counter.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

final public class SBCMS
{
	/**
	 * Option bits. The static block sets each to a distinct power of two from 1 to 65536, so
	 * several can be OR-ed into one int and tested with AND. For example, 1 | 4 = 5 carries both
	 * csoInsertMessageDigests and csoInsertContentType. They are not final, so any code can
	 * reassign them.
	 */
	public static int csoInsertMessageDigests;
	public static int csoInsertSigningTime;
	public static int csoInsertContentType;
	public static int csoUseGeneralizedTimeFormat;
	public static int csoIncludeCertToMessage;
	public static int csoIncludeCertToAttributes;
	public static int csoImzagerMIMCompatibility;
	public static int csoForceSigningCertificateV2Usage;
	public static int csoAnnexKArchiveTimestampV2Mode;
	public static int csoDigitPADSSCompatibility;
	public static int csoCompareRDNAsStrings;
	public static int csoIgnoreDERReqInArchiveTimestamps;
	public static int csoSkipEnvContentInfoOnSigArchival;
	public static int csoUseGenericSigAlgorithmOIDs;
	public static int csoUsePlainContentForTimestampHashes;
	public static int csoUseATSHashIndexV1;
	public static int csoCheckATSHashIndexElements;
	/**
	 * Base of the CMS error range, 9216 (0x2400), which fits in a short. Each code below is this
	 * base plus a small offset; for example, SB_CMS_ERROR_INVALID_HASH is 9225 = 9216 + 9.
	 */
	public static final short ERROR_FACILITY_CMS = (short)(9216);
	/**
	 * Offsets 0x01 to 0x19 (9217 to 9241) are named for invalid or malformed structures such as
	 * references, identifiers, attributes and timestamps.
	 */
	public static final int SB_CMS_ERROR_INVALID_CERT_REFS = (int)(9217);
	public static final int SB_CMS_ERROR_INVALID_REVOC_REFS = (int)(9218);
	public static final int SB_CMS_ERROR_INVALID_REVOC_VALS = (int)(9219);
	public static final int SB_CMS_ERROR_INVALID_CRL_ID = (int)(9220);
	public static final int SB_CMS_ERROR_INVALID_OCSP_ID = (int)(9221);
	public static final int SB_CMS_ERROR_INVALID_SIGNER_ID = (int)(9222);
	public static final int SB_CMS_ERROR_INVALID_ALG_ID = (int)(9223);
	public static final int SB_CMS_ERROR_INVALID_PARAMETERS = (int)(9224);
	public static final int SB_CMS_ERROR_INVALID_HASH = (int)(9225);
	public static final int SB_CMS_ERROR_INVALID_SIGN_STRUCT = (int)(9226);
	public static final int SB_CMS_ERROR_INVALID_COUNTERSIGN = (int)(9227);
	public static final int SB_CMS_ERROR_INVALID_TIMESTAMP_TYPE = (int)(9228);
	public static final int SB_CMS_ERROR_INVALID_TIMESTAMP = (int)(9229);
	public static final int SB_CMS_ERROR_INVALID_TIMESTAMP_CMS = (int)(9230);
	public static final int SB_CMS_ERROR_INVALID_TIMESTAMP_ASN1 = (int)(9231);
	public static final int SB_CMS_ERROR_INVALID_PKCS7_IN_DATA = (int)(9232);
	public static final int SB_CMS_ERROR_INVALID_KEY_PARAMS = (int)(9233);
	public static final int SB_CMS_ERROR_INVALID_POLICY_QUAL = (int)(9234);
	public static final int SB_CMS_ERROR_INVALID_SIG_POLICY = (int)(9235);
	public static final int SB_CMS_ERROR_INVALID_CONTENT_HINTS = (int)(9236);
	public static final int SB_CMS_ERROR_INVALID_CONTENT_REFS = (int)(9237);
	public static final int SB_CMS_ERROR_INVALID_SIGNER_LOCATION = (int)(9238);
	public static final int SB_CMS_ERROR_INVALID_SIGNING_CERT = (int)(9239);
	public static final int SB_CMS_ERROR_INVALID_SIGNER_ATTRS = (int)(9240);
	public static final int SB_CMS_ERROR_INVALID_ATS_HASH_INDEX = (int)(9241);
	/**
	 * Offsets 0x20 to 0x26 (9248 to 9254) are named for unsupported algorithms, absent keys,
	 * certificates or signed data, and a wrong content type.
	 */
	public static final int SB_CMS_ERROR_UNSUPPORTED_ALGORITHM = (int)(9248);
	public static final int SB_CMS_ERROR_NO_PRIVATE_KEY = (int)(9249);
	public static final int SB_CMS_ERROR_NO_DECRYPTION_KEY = (int)(9250);
	public static final int SB_CMS_ERROR_NO_SIGNED_DATA = (int)(9251);
	public static final int SB_CMS_ERROR_NO_SIGNING_CERT = (int)(9252);
	public static final int SB_CMS_ERROR_NO_RECIPIENT_CERT = (int)(9253);
	public static final int SB_CMS_ERROR_WRONG_CONTENT_TYPE = (int)(9254);
	/**
	 * Offsets 0x31 to 0x33 (9265 to 9267) are named for timestamping, remote signing and
	 * decryption that ran and failed.
	 */
	public static final int SB_CMS_ERROR_TIMESTAMPING_FAILED = (int)(9265);
	public static final int SB_CMS_ERROR_REMOTE_SIGN_FAILED = (int)(9266);
	public static final int SB_CMS_ERROR_DECRYPTION_FAILED = (int)(9267);
	/**
	 * Offsets 0x41 to 0x4B (9281 to 9291) are named for chain, state, serialization, source,
	 * buffer, template, policy store and signing mode problems. Values between the groups are not
	 * assigned in this class.
	 */
	public static final int SB_CMS_ERROR_UNEXPECTED_END_OF_DATA = (int)(9281);
	public static final int SB_CMS_ERROR_UNEXPECTED_ELEMENT_IN_CHAIN = (int)(9282);
	public static final int SB_CMS_ERROR_DUPLICATE_ELEMENT_IN_CHAIN = (int)(9283);
	public static final int SB_CMS_ERROR_CHAIN_INCOMPLETE = (int)(9284);
	public static final int SB_CMS_ERROR_INCONSISTENT_TIMESTAMP_STATE = (int)(9285);
	public static final int SB_CMS_ERROR_ASN1_SERIALIZATION_FAILED = (int)(9286);
	public static final int SB_CMS_ERROR_CANT_SAVE_TO_SOURCE = (int)(9287);
	public static final int SB_CMS_ERROR_BUFFER_TOO_SMALL = (int)(9288);
	public static final int SB_CMS_ERROR_BAD_TEMPLATE = (int)(9289);
	public static final int SB_CMS_ERROR_INVALID_SIGNATURE_POLICY_STORE = (int)(9290);
	public static final int SB_CMS_ERROR_UNSUPPORTED_SIGNING_MODE = (int)(9291);
	/**
	 * Two 256-byte tables, so any unsigned byte value can index an entry. The static block fills
	 * both from a string literal.
	 */
	static byte[] RC2KeyLength2Identifiers = new byte[256];
	static byte[] RC2Identifiers2KeyLength = new byte[256];
	/**
	 * Message templates. In the usual format-string style, a %d placeholder expects an integer,
	 * such as one of the error codes above, and %s expects a string.
	 */
	static final String SFailedToLoadCMSCode = "Failed to load CMS message, error %d";
	static final String SFailedToSaveCMSCode = "Failed to save CMS message, error %d";
	static final String SFailedToTimestampSignature = "Failed to timestamp signature (error %d)";
	static final String SInvalidTSPCMS = "Invalid TSP CMS (error %d)";
	static final String SPKCS7ReadError = "PKCS7 read error %d";
	static final String SUnsupportedAlgorithmInt = "Unsupported algorithm: %d";
	static final String SUnsupportedAlgorithmStr = "Unsupported algorithm: %s";
	static final String SNoSignedData = "No signed data found";
	static final String SNoSignedAndEnvelopedData = "No signed and enveloped data found";
	static final String SNoSignedMessage = "No signed message found";
	static final String SInvalidCountersignature = "Invalid countersignature";
	static final String SPrivateKeyNotFound = "Private key not found";
	static final String SCannotSaveToSourceStream = "Cannot save message to source stream";
	static final String SInvalidSignerID = "Invalid signer identifier";
	static final String SInvalidOtherHash = "Invalid other hash";
	static final String SInvalidSignaturePolicy = "Invalid signature policy";
	static final String SInvalidPolicyQualifier = "Invalid policy qualifier";
	static final String SInvalidContentHints = "Invalid content hints";
	static final String SInvalidContentReference = "Invalid content reference";
	static final String SInvalidSignerLocation = "Invalid signer location";
	static final String SInvalidCertificateRefs = "Invalid certificate references";
	static final String SInvalidRevocationRefs = "Invalid revocation references";
	static final String SInvalidCRLValidatedID = "Invalid CRL validated ID";
	static final String SInvalidCRLIdentifier = "Invalid CRL Identifier";
	static final String SInvalidResponsesID = "Invalid OCSP responses ID";
	static final String SInvalidOCSPIdentifier = "Invalid OCSP Identifier";
	static final String SInvalidTimestampType = "Invalid timestamp type";
	static final String SInvalidSigningCertificate = "Invalid signing certificate";
	static final String SIncompleteChain = "Certificate chain is not complete";
	static final String SInvalidRevocationValues = "Invalid revocation values";
	static final String SInvalidMessageImprint = "Invalid message imprint";
	static final String SCancelledByUser = "Cancelled by user";
	static final String SESSCertIDSupportsSHA1Only = "ESSCertID type supports only SHA1 hash algorithm";
	static final String SInvalidHashValue = "Invalid hash value";
	static final String SUnknownElementInSignatureChain = "Unknown element in signature chain";
	static final String SBadChain = "Bad certificate chain";
	static final String SUnexpectedEndOfData = "Unexpected end of data";
	static final String SInvalidHashAlgorithm = "Invalid hash algorithm";
	static final String SInternalError = "Internal error";
	static final String SEmptyCertObjectExpectedOnFirstCall = "Empty certificate object is expected on the first call to this method";
	static final String SBadAsyncState = "Bad asynchronous state";
	static final String SBadAsyncData = "Bad asynchronous data";
	static final String SNoSigningCertificate = "No signing certificate available";
	static final String SDCModuleUnavailable = "Distributed Cryptography module is not available";
	static final String SInvalidSignerAttributes = "Invalid signer attributes";
	static final String SInconsistentTimestampState = "Inconsistent timestamp state";
	static final String SArchivalTimestampV2Limitation = "Only validation timestamps of archival timestamp V2 type can be added to a signature that already contains archival timestamp(s) V2";
	static final String SRemoteSigningFailed = "Remote signing failed";
	static final String SInvalidTimestamp = "Invalid timestamp";
	static final String SInvalidATSHashIndex = "Invalid ATSHashIndex attribute";
	static final String SUnsupportedAsyncSignMethod = "Unsupported async signing method";
	static final String SInvalidKeyLength = "Invalid key length";
	static final String SNoRecipientsCertificate = "No recipients certificate found";
	static final String SNoDecryptionKey = "No decryption key found";
	static final String SErrorDecryptionContent = "Error decryption content";
	static final String SBadTemplate = "Bad template";
	static final String SInvalidSignaturePolicyStore = "Invalid Signature Policy Store";
	static final String SUnsupportedSigningMode = "Unsupported signing mode";
	static final String SInvalidStateParameters = "Invalid async state parameters";
	/**
	 * Each OID constant is created at its declaration, so the object already exists when the
	 * static block passes it as the copy target.
	 */
	static TByteArrayConst SB_OID_SPQ_URI = new TByteArrayConst();
	static TByteArrayConst SB_OID_SPQ_UNOTICE = new TByteArrayConst();
	static TByteArrayConst SB_OID_CTI_PROOF_OF_ORIGIN = new TByteArrayConst();
	static TByteArrayConst SB_OID_CTI_PROOF_OF_RECEIPT = new TByteArrayConst();
	static TByteArrayConst SB_OID_CTI_PROOF_OF_DELIVERY = new TByteArrayConst();
	static TByteArrayConst SB_OID_CTI_PROOF_OF_SENDER = new TByteArrayConst();
	static TByteArrayConst SB_OID_CTI_PROOF_OF_APPROVAL = new TByteArrayConst();
	static TByteArrayConst SB_OID_CTI_PROOF_OF_CREATION = new TByteArrayConst();
	static TByteArrayConst SB_OID_ELDOS_PKI_CMS = new TByteArrayConst();
	static TByteArrayConst SB_OID_ELDOS_PKI_CMS_ASYNCID = new TByteArrayConst();
	static TByteArrayConst SB_OID_DC_CMS_SIGNATURE_ID = new TByteArrayConst();
	/**
	 * Counter raised by tickCounter. The static block sets it back to 0 and tickCounterMaxCount
	 * back to 24, the same values these initializers give.
	 */
	static long G_TickCounter = 0;
	static int tickCounterMaxCount = 24;
	
	/**
	 * Maps a timestamp type to the OID bytes of the matching SBConstants entry, keyed on the
	 * enum's ordinal rather than its name.
	 */
	public final static byte[] getTimestampTypeOID(TSBCMSTimestampType TimestampType)
	{
		// Starting value only; every branch of the switch overwrites it.
		byte[] result = new byte[0];
		// Because the switch uses the ordinal, the declaration order of the TSBCMSTimestampType
		// constants decides which OID each type gets. Reordering them changes the result; for
		// example, ordinal 4 currently yields SB_OID_ARCHIVETIMESTAMP2.
		switch (TimestampType.fpcOrdinal())
		{
			case 0:
			{
				result = TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN);
			} break;
			case 1:
			{
				result = TByteArrayConst.assign(SBConstants.SB_OID_ESCTIMESTAMP);
			} break;
			case 2:
			{
				result = TByteArrayConst.assign(SBConstants.SB_OID_CERTCRLTIMESTAMP);
			} break;
			case 3:
			{
				result = TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP);
			} break;
			case 4:
			{
				result = TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP2);
			} break;
			case 5:
			{
				result = TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP3);
			} break;
			case 6:
			{
				result = TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TIMESTAMP);
			} break;
			// Any ordinal outside 0 to 6 returns SBUtils.emptyArray() instead of throwing, so an
			// unknown type produces no exception here.
			default:
			{
				result = SBUtils.emptyArray();
			} break;
		}
		return result;
	}
	
	/**
	 * Adds one to the shared G_TickCounter and returns nothing.
	 */
	final static void tickCounter()
	{
		G_TickCounter++;
	}
	
	/**
	 * Runs once when the class is initialized. Java runs static initializers in textual order, so
	 * every field initializer above has already run by this point.
	 */
	static
	{
		// Each flag doubles the one before, giving bits 0 through 16 with no overlap.
		csoInsertMessageDigests = 1;
		csoInsertSigningTime = 2;
		csoInsertContentType = 4;
		csoUseGeneralizedTimeFormat = 8;
		csoIncludeCertToMessage = 16;
		csoIncludeCertToAttributes = 32;
		csoImzagerMIMCompatibility = 64;
		csoForceSigningCertificateV2Usage = 128;
		csoAnnexKArchiveTimestampV2Mode = 256;
		csoDigitPADSSCompatibility = 512;
		csoCompareRDNAsStrings = 1024;
		csoIgnoreDERReqInArchiveTimestamps = 2048;
		csoSkipEnvContentInfoOnSigArchival = 4096;
		csoUseGenericSigAlgorithmOIDs = 8192;
		csoUsePlainContentForTimestampHashes = 16384;
		csoUseATSHashIndexV1 = 32768;
		csoCheckATSHashIndexElements = 65536;
		// Fills all 256 entries of each RC2 table, starting at offset 0, from the given literal.
		system.fpc_tcon_byte_array_from_string("", RC2KeyLength2Identifiers, 0, 256);
		system.fpc_tcon_byte_array_from_string("", RC2Identifiers2KeyLength, 0, 256);
		// Restores the counter and its limit to their declared values.
		G_TickCounter = 0;
		tickCounterMaxCount = 24;
		
		// Each OID line builds a byte array constant from a literal, passes it through
		// TByteArrayConst.assign, and calls fpcDeepCopy with the field created at declaration as
		// the target. The target must therefore be non-null before this block runs.
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_SPQ_URI);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_SPQ_UNOTICE);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_CTI_PROOF_OF_ORIGIN);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_CTI_PROOF_OF_RECEIPT);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_CTI_PROOF_OF_DELIVERY);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_CTI_PROOF_OF_SENDER);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_CTI_PROOF_OF_APPROVAL);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_CTI_PROOF_OF_CREATION);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_ELDOS_PKI_CMS);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_ELDOS_PKI_CMS_ASYNCID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_DC_CMS_SIGNATURE_ID);
	}
	/**
	 * Private and empty, so calling it has no effect.
	 */
	private static final void finalizeImplicit()
	{
	}
}
