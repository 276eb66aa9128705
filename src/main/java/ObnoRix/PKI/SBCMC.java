/*
 * Holds the shared pieces of the certificate-management message code: byte codes for status,
 * failure detail and publication, exception message texts, text markers for encoded requests and
 * responses, and a static registry that maps control-attribute OIDs to the classes that implement
 * them. The static initializer builds the registry once through initialize and
 * createAttributesMap. createAttributeByOID then scans it and creates an instance of the matching
 * class, and freeAttributesMap releases it and clears the flag so it can be built again. Two
 * helpers convert reason flags to and from an ASN.1 BIT STRING, and readTime turns a UTCTime or
 * GeneralizedTime tag into a Date.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import java.util.Date;

/**
 * Every member is static, so callers use the class name and never need an instance.
 */
final public class SBCMC {

	/**
	 * Byte codes numbered 0 to 7 in declaration order, one distinct value per status.
	 */
	public static final byte SB_CMC_STATUS_SUCCESS = (byte)0;
	public static final byte SB_CMC_STATUS_RESERVED = (byte)1;
	public static final byte SB_CMC_STATUS_FAILED = (byte)2;
	public static final byte SB_CMC_STATUS_PENDING = (byte)3;
	public static final byte SB_CMC_STATUS_NO_SUPPORT = (byte)4;
	public static final byte SB_CMC_STATUS_CONFIRM_REQUIRED = (byte)5;
	public static final byte SB_CMC_STATUS_POP_REQUIRED = (byte)6;
	public static final byte SB_CMC_STATUS_PARTIAL = (byte)7;

	/**
	 * Byte codes numbered 0 to 13, one distinct value per failure detail.
	 */
	public static final byte SB_CMC_FAIL_INFO_BAD_ALG = (byte)0;
	public static final byte SB_CMC_FAIL_INFO_BAD_MESSAGE_CHECK = (byte)1;
	public static final byte SB_CMC_FAIL_INFO_BAD_REQUEST = (byte)2;
	public static final byte SB_CMC_FAIL_INFO_BAD_TIME = (byte)3;
	public static final byte SB_CMC_FAIL_INFO_BAD_CERT_ID = (byte)4;
	public static final byte SB_CMC_FAIL_INFO_UNSUPPORTED_EXT = (byte)5;
	public static final byte SB_CMC_FAIL_INFO_MUST_ARCHIVE_KEYS = (byte)6;
	public static final byte SB_CMC_FAIL_INFO_BAD_IDENTITY = (byte)7;
	public static final byte SB_CMC_FAIL_INFO_POP_REQUIRED = (byte)8;
	public static final byte SB_CMC_FAIL_INFO_POP_FAILED = (byte)9;
	public static final byte SB_CMC_FAIL_INFO_NO_KEY_REUSE = (byte)10;
	public static final byte SB_CMC_FAIL_INFO_INTERNAL_CA_ERROR = (byte)11;
	public static final byte SB_CMC_FAIL_INFO_TRY_LATER = (byte)12;
	public static final byte SB_CMC_FAIL_INFO_AUTH_DATA_FAIL = (byte)13;

	public static final byte ppaDontPublish = (byte)0;
	public static final byte ppaPleasePublish = (byte)1;

	public static final byte ppmDontCare = (byte)0;
	public static final byte ppmX500 = (byte)1;
	public static final byte ppmWeb = (byte)2;
	public static final byte ppmLDAP = (byte)3;

	/**
	 * Message texts passed to exceptions; readTime raises SWrongAttribute when a tag holds neither
	 * time type.
	 */
	final static String SNotImplemented = "Not implemented";
	final static String SWrongTagType = "Wrong ASN.1 tag type";
	final static String SValidityNotSet = "At least one of NotBefore and NotAfter values must be present";
	final static String SDummySigner = "Dummy Signer";
	final static String SExceptionInvalidFormat = "Invalid full PKI request data";
	final static String SExceptionWrongParametersSet = "Wrong parameters set";
	final static String SIndexOutOfRange = "Index out of range";
	final static String SWrongAttribute = "Control attribute values is corrupted";
	final static String SBodyListMissing = "BodyList property should contain at least one value";
	final static String SBodyPartPathMissing = "BodyPartPath property should contain at least one value";
	final static String SNoSigningCertificates = "No signing certificates specified";
	final static String SWrongCertificateRequestIndex = "Wrong certificate request index (possibly non-PKCS#10 request referenced)";
	/**
	 * The %d placeholder needs an integer code supplied when the message is formatted.
	 */
	final static String SEncryptionError = "Encryption error %d";
	final static String SDecryptionError = "Decryption error %d";

	/**
	 * Marker lines written before and after the encoded body of a request or a response.
	 */
	final static String BEGIN_CERT_REQ = "-----BEGIN NEW CERTIFICATE REQUEST-----";
    final static String END_CERT_REQ = "-----END NEW CERTIFICATE REQUEST-----";
    final static String BEGIN_CERT_RESP = "-----BEGIN CERTIFICATE RESPONSE-----";
    final static String END_CERT_RESP = "-----END CERTIFICATE RESPONSE-----";
	
	/**
	 * Set once the registry list exists. It stops createAttributesMap from building a second list
	 * and tells freeAttributesMap whether there is anything to release.
	 */
	static boolean bIsInited = false;
	// registry of control attribute OIDs and their implementing classes
	static ArrayList AttrMap;

	/**
	 * Safe to call again, because createAttributesMap returns at once while the registry exists.
	 * After freeAttributesMap, a call rebuilds the registry.
	 */
	static public final void initialize()
	{
		createAttributesMap();
	}

	// the unit's initialization section: the registry is filled when the unit is first used
	static
	{
		initialize();
	}

	/**
	 * Appends without checking for an existing entry with the same OID. Because lookups stop at
	 * the first match, a later duplicate would never be reached.
	 */
	static final void registerAttributeControl(byte[] OID,Class<? extends TElControlAttribute > Cls)
	{
		Object o = null;
		TElAttrControlRecord   Rec;

		Rec = new   TElAttrControlRecord();
		Rec.setOID( OID);
		Rec.setCls(Cls);
		AttrMap.add(Rec);
	}

	/**
	 * Fills the registry in a fixed order, one record for each OID constant. That order is also
	 * the order in which createAttributeByOID searches.
	 */
	static final void createAttributesMap()
	{
		if (bIsInited)
			return;
		AttrMap =   new ArrayList();
		// The flag is raised before any record is added, so it already reads true while the list
		// is still being filled.
		bIsInited = true;

		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_STATUS_INFO), TElCMCStatusInfoAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_IDENTIFICATION), TElIdentificationAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_IDENTITY_PROOF), TElIdentityProofAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_DATA_RETURN), TElDataReturnAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_TRANSACTION_ID), TElTransactionIdentifierAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_SENDER_NONCE), TElSenderNonceAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_RECIPIENT_NONCE), TElRecipientNonceAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_ADD_EXTENSIONS), TElAddExtensionsAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_ENCRYPTED_POP), TElEncryptedPopAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_DECRYPTED_POP), TElDecryptedPopAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_LRA_POP_WITNESS), TElLraPopWitnessAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_GET_CERT), TElGetCertificateAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_GET_CRL), TElGetCRLAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_REVOKE_REQUEST), TElRevocationRequestAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_REG_INFO), TElRegistrationInformationAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_RESPONSE_INFO), TElResponseInformationAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_QUERY_PENDING), TElQueryPendingAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_POP_LINK_RANDOM), TElPopLinkRandomAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_POP_LINK_WITNESS), TElPopLinkWitnessAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_POP_LINK_WITNESS_V2), TElPopLinkWitnessV2Attribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_CONFIRM_CERT_ACCEPTANCE), TElConfirmCertAcceptanceAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_STATUS_INFO_V2), TElCMCStatusInfoV2Attribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_TRUSTED_ANCHORS), TElPublishTrustAnchorsAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_AUTH_DATA), TElAuthenticatedDataAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_BATCH_REQUESTS), TElBatchRequestsAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_BATCH_RESPONSES), TElBatchResponsesAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_PUBLISH_CERT), TElPublicationInformationAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_MOD_CERT_TEMPLATE), TElModCertificationRequestAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_CONTROL_PROCESSED), TElControlProcessedAttribute.class);
		registerAttributeControl(TByteArrayConst.assign(SBConstants.SB_CMC_OID_IDENTITY_PROOF_V2), TElIdentityProofV2Attribute.class);

	}

	/**
	 * Releases every record and then the list. Clearing the flag afterwards lets a later
	 * initialize build a fresh registry.
	 */
	static final void freeAttributesMap()
	{
		TElAttrControlRecord  Rec = null;

		if (bIsInited)
		{
			for (int i = 0; i <= AttrMap.getCount() - 1; i++)
			{
				Rec = (TElAttrControlRecord)AttrMap.getItem(i);
				
				{
					// freeAndNil takes a one-element array so it can replace the reference it
					// frees, and the result is copied back from the array.
					Object[] os = new Object[1];
					os[0] = Rec;
					SBUtils.freeAndNil(os);
					Rec = (TElAttrControlRecord)os[0];
				}
			}

			{
				Object[] os = new Object[1];
				os[0] = AttrMap;
				SBUtils.freeAndNil(os);
				AttrMap = (ArrayList) os[0];
			}
			
			bIsInited = false;

		}
	}

	/**
	 * Searches the records in registration order and compares each stored OID byte by byte with
	 * the argument. The first match gives the class to create. An unknown OID leaves the result
	 * null, so callers must handle a null attribute.
	 */
	static final TElControlAttribute createAttributeByOID(byte[] OID)
	{
		TElControlAttribute result = null;

		TElAttrControlRecord  Rec = null;

		result = null;
		for (int i = 0; i <= AttrMap.getCount() - 1; i++)
		{
			Rec = (TElAttrControlRecord)AttrMap.getItem(i);
			if (SBUtils.compareMem(Rec.getOID(), OID))
			{

				// The class is instantiated only on a match, so a failed search creates nothing.
				result = TElControlAttribute.create(Rec.getCls());

				break;
			}
		}

		return result;
	}

	/**
	 * Maps each flag bit to a bit-string mask. Bit 0 maps to 0x01, bits 1 to 6 map in reverse to
	 * 0x40 down to 0x02, and bits 7 to 10 keep their own values 0x80 to 0x400. For example, Flags
	 * = 2 (bit 1) gives B1 = 0x40, which is written as the single byte 0x40.
	 */
	static final byte[] writeReasonFlags(int Flags)
	{
		byte[] result = new byte[0];

		int B1 = 0;

		B1 = 0;
		if ((Flags & (1 << 10)) == (1 << 10))
			B1 = (B1 | (0x400)) & 0xFFFF;
		if ((Flags & (1 << 9)) == (1 << 9))
			B1 = (B1 | (0x200)) & 0xFFFF;
		if ((Flags & (1 << 8)) == (1 << 8))
			B1 = (B1 | (0x100)) & 0xFFFF;
		if ((Flags & (1 << 7)) == (1 << 7))
			B1 = (B1 | (0x80)) & 0xFFFF;
		if ((Flags & (1 << 0)) == (1 << 0))
			B1 = (B1 | (1)) & 0xFFFF;
		if ((Flags & (1 << 1)) == (1 << 1))
			B1 = (B1 | (0x40)) & 0xFFFF;
		if ((Flags & (1 << 2)) == (1 << 2))
			B1 = (B1 | (0x20)) & 0xFFFF;
		if ((Flags & (1 << 3)) == (1 << 3))
			B1 = (B1 | (0x10)) & 0xFFFF;
		if ((Flags & (1 << 4)) == (1 << 4))
			B1 = (B1 | (0x08)) & 0xFFFF;
		if ((Flags & (1 << 5)) == (1 << 5))
			B1 = (B1 | (0x04)) & 0xFFFF;
		if ((Flags & (1 << 6)) == (1 << 6))
			B1 = (B1 | (0x02)) & 0xFFFF;

		// A value that fits in 8 bits is written as one byte; anything larger is written as two
		// bytes, high byte first. For example, Flags = 256 (bit 8) gives B1 = 0x100, written as
		// the bytes 0x01 0x00.
		if (B1 <= 0xFF)
			result = SBASN1.writeBitString(SBUtils.getByteArrayFromByte((byte)(B1 & 0xFF)));
		else
			result = SBASN1.writeBitString(SBUtils.getByteArrayFromWordBE((short)B1));

		return result;
	}

	/**
	 * Reverses the bit mapping for masks 0x02 through 0x400 and returns an integer of flag bits.
	 * Content bytes beyond the second are ignored.
	 */
	static final int readReasonFlags(byte[] Buf)
	{
		int result = 0;

		int B1 = 0;

		// Buf is taken to hold the unused-bits count at index 0 and the content from index 1. A
		// buffer that is null, empty or one byte long reads as no flags. Two content bytes are
		// read big-endian, as writeReasonFlags writes them.
		if ((Buf != null ? Buf.length : 0) <= 2)
		{
			if ((Buf != null ? Buf.length : 0) != 2)
				B1 = 0;
			else
				B1 = Buf[1] & 0xFF;
		}
		else
			B1 = ((((int)(Buf[1] & 0xFF)) << 8) | Buf[2] & 0xFF) & 0xFFFF;

		result = 0;
		if ((B1 & 0x400) == 0x400)
			result |= (1 << 10);
		if ((B1 & 0x200) == 0x200)
			result |= (1 << 9);
		if ((B1 & 0x100) == 0x100)
			result |= (1 << 8);
		if ((B1 & 0x80) == 0x80)
			result |= (1 << 7);
		// The mask order is reversed here as in writeReasonFlags, so Buf = {0x00, 0x40} gives B1 =
		// 0x40 and a result of 2 (bit 1).
		if ((B1 & 0x40) == 0x40)
			result |= (1 << 1);
		if ((B1 & 0x20) == 0x20)
			result |= (1 << 2);
		if ((B1 & 0x10) == 0x10)
			result |= (1 << 3);
		if ((B1 & 0x08) == 0x08)
			result |= (1 << 4);
		if ((B1 & 0x04) == 0x04)
			result |= (1 << 5);
		if ((B1 & 0x02) == 0x02)
			result |= (1 << 6);

		return result;
	}

	/**
	 * Accepts only the two ASN.1 time types. Any other tag raises EElCertificateRequestError
	 * instead of returning null.
	 */
	static final Date readTime(TElASN1CustomTag Tag)
	{
		Date result = null;

		// UTCTime is tried first and GeneralizedTime second. Each branch casts to a simple tag and
		// reads its content bytes as a string before parsing it.
		if (!Tag.checkType((byte)23 /*SB_ASN1_UTCTIME*/, false))
		{
			if (!Tag.checkType((byte)24 /*SB_ASN1_GENERALIZEDTIME*/, false))
				throw  new EElCertificateRequestError(SWrongAttribute);
			result = SBUtils.generalizedTimeToDateTime(SBUtils.stringOfBytes ( ((TElASN1SimpleTag)(Tag)).getContent()));
		}
		else
			result = SBUtils.utcTimeToDateTime(SBUtils.stringOfBytes ( ((TElASN1SimpleTag)Tag).getContent()), false);

		return result;
	}

	
}
