package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;

import java.nio.charset.StandardCharsets;

/**
 * One Authenticode signature of the manager's PE file: a signed CMS message (FMessage) whose
 * content is an SpcIndirectDataContent, the PE image data and the digest of the file. It is
 * either loaded from the file's certificate table or signed anew, and saved back by the manager.
 */
public class TElAuthenticodeSignature extends TSBBaseObject
{
	protected TElAuthenticodeManager FOwner;
	protected TElSignedCMSMessage FMessage;
	/**
	 * The stream a loaded message was read from; the signature owns it.
	 */
	protected TElStream FStream;
	protected TSBAuthenticodeDigestAlgorithm FFileDigestAlgorithm;
	/**
	 * The file digest the signature carries (SpcIndirectDataContent's DigestInfo).
	 */
	protected byte[] FFileDigest;
	protected TElX509Certificate FSigningCertificate;
	protected TSBAuthenticodeStatementType FStatementType;
	protected String FDescription;
	protected String FURL;
	protected boolean FIncludeSigningTime;
	protected TElAuthenticodeTimestamp FTimestamp;
	protected TSBAuthenticodeValidity FValidity;

	public TElAuthenticodeSignature(TElAuthenticodeManager Owner)
	{
		super();
		FOwner = Owner;
		FMessage = null;
		FStream = null;
		FFileDigestAlgorithm = TSBAuthenticodeDigestAlgorithm.acdUnknown;
		FFileDigest = SBUtils.emptyArray();
		FSigningCertificate = null;
		FStatementType = TSBAuthenticodeStatementType.acsUnknown;
		FDescription = "";
		FURL = "";
		FIncludeSigningTime = false;
		FTimestamp = null;
		FValidity = TSBAuthenticodeValidity.acvUnknown;
	}

	/**
	 * Parameters of a new signature; calcSignature makes it.
	 */
	protected final void init(TSBAuthenticodeDigestAlgorithm DigestAlgorithm, TElX509Certificate SigningCertificate, TSBAuthenticodeStatementType StatementType, String Description, String URL, boolean IncludeSigningTime)
	{
		FFileDigestAlgorithm = DigestAlgorithm;
		FSigningCertificate = SigningCertificate;
		FStatementType = StatementType;
		FDescription = Description;
		FURL = URL;
		FIncludeSigningTime = IncludeSigningTime;
	}

	/**
	 * Takes the file digest from the manager, wraps it in an SpcIndirectDataContent and signs
	 * that in Authenticode mode with the opus info (description, URL) and statement type as
	 * signed attributes.
	 */
	protected final void calcSignature()
	{
		byte[] digest;
		byte[] content;
		byte[] value;
		TElCMSSignature sig;
		TElPKCS7Attributes attrs;
		// The digest is stored in FFileDigest only once signing succeeds, so a failed sign keeps
		// the previous digest.
		digest = FOwner.getDigest(FFileDigestAlgorithm);
		// SpcPeImageData: empty flags, file link [0] { [2] { [0] unicode stamp } }
		value = SBASN1.writePrimitive((byte) 0xA0, SBASN1.writePrimitive((byte) 0xA2,
			SBASN1.writePrimitive((byte) 0x80, TByteArrayConst.assign(SBAuthenticode.SB_AUTHENTICODE_PE_IMAGE_DATA_UNICODE_STAMP))));
		// SpcAttributeTypeAndOptionalValue { OID, SpcPeImageData }. The BIT STRING with the single
		// content byte 0 has no unused bits and no flags set.
		value = SBASN1.writeArraySequence(new byte[][] { SBASN1.writeOID(TByteArrayConst.assign(SBConstants.SB_OID_SPC_PE_IMAGE_DATA)),
			SBASN1.writeArraySequence(new byte[][] { SBASN1.writePrimitive((byte) 0x03, new byte[] { 0 }), value }) });
		// The DigestInfo algorithm identifier carries explicit NULL parameters (tag 0x05, empty).
		content = SBASN1.writeArraySequence(new byte[][] { value, SBASN1.writeArraySequence(new byte[][] {
			SBASN1.writeArraySequence(new byte[][] { SBASN1.writeOID(SBAuthenticode.getDigestAlgorithmOID(FFileDigestAlgorithm)), SBASN1.writePrimitive((byte) 0x05, SBUtils.emptyArray()) }),
			SBASN1.writeOctetString(digest) }) });
		// This also frees the stream of a previously loaded message, so a signature signed anew
		// holds no stream.
		freeMessage();
		FMessage = new TElSignedCMSMessage();
		FMessage.createNew(content, 0, content.length);
		FMessage.setContentType(TByteArrayConst.assign(SBConstants.SB_OID_SPC_INDIRECT_DATA));
		FMessage.setContentVersion(1);
		// The SpcIndirectDataContent is embedded in the message, with definite lengths.
		FMessage.setUseImplicitContent(true);
		FMessage.setUseUndefSize(false);
		sig = FMessage.getSignature(FMessage.addSignature());
		sig.setContentType(TByteArrayConst.assign(SBConstants.SB_OID_SPC_INDIRECT_DATA));
		sig.setDigestAlgorithm(SBAuthenticode.getDigestAlgorithm(FFileDigestAlgorithm));
		attrs = sig.getCustomSignedAttributes();
		// Slot 0 is the opus info and slot 1 the statement type.
		attrs.setCount(2);
		attrs.setAttribute(0, TByteArrayConst.assign(SBConstants.SB_OID_SPC_SP_OPUS_INFO));
		// SpcSpOpusInfo { [0] { [0] BMPString programName }, [1] { [0] IA5String url } }, each when given
		value = SBUtils.emptyArray();
		if (FDescription != null && FDescription.length() != 0)
			value = SBASN1.writePrimitive((byte) 0xA0, SBASN1.writePrimitive((byte) 0x80, FDescription.getBytes(StandardCharsets.UTF_16BE)));
		if (FURL != null && FURL.length() != 0)
			value = SBUtils.sbConcatArrays(value, SBASN1.writePrimitive((byte) 0xA1, SBASN1.writePrimitive((byte) 0x80, SBUtils.bytesOfString(FURL))));
		// With neither description nor URL given, an empty SEQUENCE is still written.
		attrs.getValue(0).add(SBASN1.writePrimitive((byte) 0x30, value));
		attrs.setAttribute(1, TByteArrayConst.assign(SBConstants.SB_OID_SPC_STATEMENT_TYPE));
		attrs.getValue(1).add(SBASN1.writeArraySequence(new byte[][] { SBASN1.writeOID(SBAuthenticode.getStatementTypeOID(FStatementType)) }));
		if (FIncludeSigningTime)
			sig.setSigningTime(SBUtils.utcNow());
		else
			sig.setSigningOptions(sig.getSigningOptions() & ~SBCMS.csoInsertSigningTime);
		sig.setAuthenticodeMode(true);
		sig.sign(FSigningCertificate, null);
		FFileDigest = digest;
	}

	/**
	 * Reads a signature from Stream, which the signature keeps. The primary one (from the
	 * certificate table) may be followed by alignment padding, so only its first element is read.
	 */
	protected final void load(TElStream Stream, boolean Primary)
	{
		byte[][] buffer = new byte[1][];
		long count;
		TElCMSSignature sig;
		TElPKCS7Attributes attrs;
		// For a non-primary signature the whole stream is the message. For the primary one, count
		// becomes the length of the first ASN.1 element, so trailing padding is never passed to
		// open.
		count = SBStreams.streamSize(Stream);
		if (Primary)
		{
			SBStreams.streamRewind(Stream);
			SBStreams.streamRead(Stream, buffer, 0, (int) count);
			count = TElASN1ConstrainedTag.createInstance().loadFromBufferSingle(buffer[0], 0, (int) count);
			// A non-positive result means no complete element could be read.
			if (count <= 0)
				throw new EElAuthenticodeError(9223, SBAuthenticode.SAuthenticodeInvalidSignedData);
		}
		SBStreams.streamRewind(Stream);
		freeMessage();
		// Assigned after freeMessage, which frees the previous stream. The message reads from this
		// one, so it must stay open.
		FStream = Stream;
		FMessage = new TElSignedCMSMessage();
		FMessage.open(Stream, null, count, 0);
		if (!SBUtils.compareContent(FMessage.getContentType(), TByteArrayConst.assign(SBConstants.SB_OID_SPC_INDIRECT_DATA)))
			throw new EElAuthenticodeError(9223, SBAuthenticode.SAuthenticodeInvalidContentType);
		// Exactly one signer: validate, save and removeTimestamp all use signature 0.
		if (FMessage.getSignatureCount() != 1)
			throw new EElAuthenticodeError(9223, SBAuthenticode.SAuthenticodeInvalidSignedData);
		readIndirectData();
		sig = FMessage.getSignature(0);
		FSigningCertificate = sig.findSigningCertificate();
		// A countersignature takes precedence, and then no RFC 3161 attribute is examined. In both
		// cases only the first one is loaded.
		if (sig.getCountersignatureCount() != 0)
		{
			FTimestamp = new TElAuthenticodeTimestamp(this, TSBAuthenticodeTimestampType.actLegacy);
			FTimestamp.loadLegacy(sig.getCountersignature(0), sig.getEncryptedDigest());
			FTimestamp.findSigningCertificate(FMessage.getCertificates());
			return;
		}
		attrs = sig.getCustomUnsignedAttributes();
		for (int i = 0; i < attrs.getCount(); i++)
		{
			if (SBUtils.compareContent(attrs.getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SPC_RFC3161_TIMESTAMP)))
			{
				FTimestamp = new TElAuthenticodeTimestamp(this, TSBAuthenticodeTimestampType.actTrusted);
				FTimestamp.loadTrusted(sig, attrs.getValue(i).getItem(0), FMessage.getCertificates());
				return;
			}
		}
	}

	/**
	 * SpcIndirectDataContent { SpcAttributeTypeAndOptionalValue { PE image data OID, value },
	 * DigestInfo { AlgorithmIdentifier, OCTET STRING } }: the file digest algorithm and digest.
	 */
	protected final void readIndirectData()
	{
		byte[] data = new byte[(int) FMessage.getContent().getSize()];
		TElASN1ConstrainedTag root = TElASN1ConstrainedTag.createInstance();
		TElASN1ConstrainedTag seq;
		TElASN1ConstrainedTag item;
		FMessage.getContent().read(data, 0, data.length, 0);
		if (!root.loadFromBuffer(data) || root.getCount() != 1)
			throw new EElAuthenticodeError(9223, SBAuthenticode.SAuthenticodeInvalidStructure);
		seq = constrained(root.getField(0), 2, SBAuthenticode.SAuthenticodeInvalidStructure);
		item = constrained(seq.getField(0), 2, SBAuthenticode.SAuthenticodeInvalidPEImageDataStructure);
		if (!item.getField(0).checkType((byte) 0x06, false) || !SBUtils.compareContent(((TElASN1SimpleTag) item.getField(0)).getContent(), TByteArrayConst.assign(SBConstants.SB_OID_SPC_PE_IMAGE_DATA)))
			throw new EElAuthenticodeError(9223, SBAuthenticode.SAuthenticodeInvalidPEImageDataOID);
		item = constrained(seq.getField(1), 2, SBAuthenticode.SAuthenticodeInvalidStructure);
		if (!item.getField(1).checkType((byte) 0x04, false))
			throw new EElAuthenticodeError(9223, SBAuthenticode.SAuthenticodeInvalidDigest);
		// The digest is taken before the AlgorithmIdentifier, because item is reused for it below.
		FFileDigest = ((TElASN1SimpleTag) item.getField(1)).getContent();
		item = constrained(item.getField(0), 1, SBAuthenticode.SAuthenticodeInvalidStructure);
		if (!item.getField(0).checkType((byte) 0x06, false))
			throw new EElAuthenticodeError(9223, SBAuthenticode.SAuthenticodeInvalidStructure);
		FFileDigestAlgorithm = SBAuthenticode.getAuthenticodeDigestAlgorithm(((TElASN1SimpleTag) item.getField(0)).getContent());
		// Ordinal 0 is rejected as an unsupported algorithm, with its own error code.
		if (FFileDigestAlgorithm.fpcOrdinal() == 0)
			throw new EElAuthenticodeError(9230, SBAuthenticode.SAuthenticodeInvalidAlgorithm);
	}

	/**
	 * Tag as a SEQUENCE of at least MinCount elements, else the error Message.
	 */
	static TElASN1ConstrainedTag constrained(TElASN1CustomTag Tag, int MinCount, String Message)
	{
		// Only a lower bound on the count is checked, so extra elements are accepted.
		if (!Tag.checkType((byte) 0x30, true) || ((TElASN1ConstrainedTag) Tag).getCount() < MinCount)
			throw new EElAuthenticodeError(9223, Message);
		return (TElASN1ConstrainedTag) Tag;
	}

	/**
	 * The encoded message; NestedSignatures go into its nested-signature attribute for this save
	 * only. The primary one is padded with zeros to a multiple of 8 bytes for the certificate
	 * table.
	 */
	protected final byte[] save(TElByteArrayList NestedSignatures, boolean Primary)
	{
		byte[] result;
		int index = -1;
		TElPKCS7Attributes attrs = FMessage.getSignature(0).getCustomUnsignedAttributes();
		TElCustomCertStorage certs = FMessage.getCertificates();
		TElMemoryStream stream = new TElMemoryStream();
		// certificates a timestamp token brought in are the token's, not the message's
		for (int i = certs.getCount() - 1; i >= 0; i--)
		{
			// The removal is permanent; these certificates are not restored after the save.
			if (certs.getCertificate(i).getTag() == SBAuthenticode.AuthenticodeTagMark)
				certs.remove(i);
		}
		if (NestedSignatures != null && NestedSignatures.getCount() != 0)
		{
			// The nested-signature attribute is appended last and removed in the finally block, so
			// the message is unchanged even when save throws.
			index = attrs.getCount();
			attrs.setCount(index + 1);
			attrs.setAttribute(index, TByteArrayConst.assign(SBConstants.SB_OID_SPC_NESTED_SIGNATURE));
			attrs.getValue(index).addRange(NestedSignatures);
		}
		try
		{
			FMessage.save(stream);
		}
		finally
		{
			if (index >= 0)
				attrs.remove(index);
		}
		result = new byte[(int) SBStreams.streamSize(stream)];
		SBStreams.streamRewind(stream);
		byte[][] resultRef = new byte[][] { result };
		SBStreams.streamRead(stream, resultRef, 0, result.length);
		result = resultRef[0];
		// copyOf pads with zeros; for example 1234 bytes become 1240.
		if (Primary && (result.length & 7) != 0)
			result = java.util.Arrays.copyOf(result, (result.length + 7) & ~7);
		return result;
	}

	/**
	 * Compares the file digest the signature carries with the manager's digest of the file, then
	 * checks the CMS signature in Authenticode mode.
	 */
	public final TSBAuthenticodeValidity validate()
	{
		// On a digest mismatch the result is corrupted without checking the CMS signature.
		if (!SBUtils.compareContent(FOwner.getDigest(FFileDigestAlgorithm), FFileDigest))
		{
			FValidity = TSBAuthenticodeValidity.acvCorrupted;
			return FValidity;
		}
		FMessage.getSignature(0).setAuthenticodeMode(true);
		// Ordinals 0 to 2 of the CMS result map one to one; any other result counts as corrupted.
		switch (FMessage.getSignature(0).validate().fpcOrdinal())
		{
			case 0:
				FValidity = TSBAuthenticodeValidity.acvValid;
				break;
			case 1:
				FValidity = TSBAuthenticodeValidity.acvInvalid;
				break;
			case 2:
				FValidity = TSBAuthenticodeValidity.acvNoSigner;
				break;
			default:
				FValidity = TSBAuthenticodeValidity.acvCorrupted;
				break;
		}
		return FValidity;
	}

	/**
	 * Drops the timestamp: the countersignature of a legacy one, the token attribute of a trusted
	 * one. Called by TElAuthenticodeTimestamp.remove.
	 */
	protected final void removeTimestamp()
	{
		TElPKCS7Attributes attrs;
		if (FTimestamp == null)
			return;
		// A legacy timestamp removes countersignature 0, the one load reads. A trusted timestamp
		// removes every token attribute.
		if (FTimestamp.getTimestampType() == TSBAuthenticodeTimestampType.actLegacy)
			FMessage.getSignature(0).removeCountersignature(0);
		else
		{
			attrs = FMessage.getSignature(0).getCustomUnsignedAttributes();
			for (int i = attrs.getCount() - 1; i >= 0; i--)
			{
				if (SBUtils.compareContent(attrs.getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SPC_RFC3161_TIMESTAMP)))
					attrs.remove(i);
			}
		}
		// freeAndNil through the holder array leaves FTimestamp null.
		Object[] freeRef = new Object[] { FTimestamp };
		SBUtils.freeAndNil(freeRef);
		FTimestamp = (TElAuthenticodeTimestamp) freeRef[0];
	}

	public final TSBAuthenticodeDigestAlgorithm getFileDigestAlgorithm()
	{
		return FFileDigestAlgorithm;
	}

	/**
	 * The signer's certificate: the one signed with, or for a loaded signature the one the message
	 * carries for its signer (null when it carries none).
	 */
	public final TElX509Certificate getSigningCertificate()
	{
		return FSigningCertificate;
	}

	/**
	 * The timestamp a loaded signature carries, or null.
	 */
	public final TElAuthenticodeTimestamp getTimestamp()
	{
		return FTimestamp;
	}

	protected final void freeMessage()
	{
		// The message and its source stream are freed together, each field ending null.
		Object[] freeRef = new Object[] { FMessage };
		SBUtils.freeAndNil(freeRef);
		FMessage = (TElSignedCMSMessage) freeRef[0];
		freeRef[0] = FStream;
		SBUtils.freeAndNil(freeRef);
		FStream = (TElStream) freeRef[0];
	}

	@Override
	public void Destroy()
	{
		Object[] freeRef = new Object[] { FTimestamp };
		SBUtils.freeAndNil(freeRef);
		FTimestamp = (TElAuthenticodeTimestamp) freeRef[0];
		freeMessage();
		super.Destroy();
	}
}
