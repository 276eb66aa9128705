package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElAuthenticodeSigner extends TElAuthenticodeProcessor {

	TElStream FStream;
	TChecksumContext FChecksum = new TChecksumContext();
	int FHeaderOffset;
	int FDelta64bit;
	TSBAuthenticodeTimestampNeeded FOnTimestampNeeded = new TSBAuthenticodeTimestampNeeded();
	short FStatementType;
	byte[] FPadding;
	TElSignedCMSMessage FCMSMessage = new TElSignedCMSMessage();
	boolean FOwnStream;

	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Builds the SEQUENCE for the opus-info attribute: [0] holds the description and [1] holds the
	 * URL, each wrapped in an implicit [0] field. It returns an empty array if any field cannot be
	 * added.
	 */
	protected final byte[] formatSignatureInfo(String Description, String URL)
	{
		byte[] result = new byte[0];
		byte[] spare = new byte[0];
		byte[] buf = new byte[0];
		TElASN1ConstrainedTag opus = null;
		TElASN1ConstrainedTag program = null;
		TElASN1SimpleTag url = null;
		int size = 0;
		result = SBUtils.emptyArray();
		opus = TElASN1ConstrainedTag.createInstance();
		try
		{
			opus.setTagId((byte)0x30);
			if (opus.addField(true) == 0)
			{
				program = (TElASN1ConstrainedTag)opus.getField(0);
				program.setTagId((byte)0xA0);
				if (program.addField(false) == 0)
				{
					url = (TElASN1SimpleTag)program.getField(0);
					url.setTagId((byte)0x80);
					spare = SBUtils.emptyArray();
					// The size is the UTF-16 byte count. An empty or null description yields an
					// empty program-name field instead of an encoded one.
					size = (Description == null ? 0 : Description.length()) << 1;
					if (size <= 0)
					{
						url.setContent(SBUtils.emptyArray());
					}
					else
					{
						buf = SBUtils.getBytesUTF16Str(Description);
						byte[][] bufRef = { buf };
						// The UTF-16 bytes are converted to big-endian order before they are
						// stored.
						SBUtils.swapBigEndianWords(bufRef);
						buf = bufRef[0];
						url.setContent(buf);
					}
					if (opus.addField(true) == 1)
					{
						program = (TElASN1ConstrainedTag)opus.getField(1);
						program.setTagId((byte)0xA1);
						if (program.addField(false) == 0)
						{
							url = (TElASN1SimpleTag)program.getField(0);
							url.setTagId((byte)0x80);
							url.setContent(SBUtils.bytesOfString(URL));
							size = 0;
							buf = new byte[0];
							// The first pass only determines the required size
							byte[][] bufRef = { buf };
							int[] sizeRef = { size };
							opus.saveToBuffer(bufRef, sizeRef);
							buf = bufRef[0];
							size = sizeRef[0];
							if (size != 0)
							{
								buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);
								bufRef[0] = buf;
								sizeRef[0] = size;
								opus.saveToBuffer(bufRef, sizeRef);
								buf = bufRef[0];
								size = sizeRef[0];
								buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);
								result = SBUtils.cloneArray(buf);
							}
						}
					}
				}
			}
		}
		finally
		{
			Object[] opusRef = { opus };
			SBUtils.freeAndNil(opusRef);
			byte[][] spareRef = { spare };
			byte[][] bufRef = { buf };
			SBUtils.releaseArrays(spareRef, bufRef);
		}
		return result;
	}
	
	protected final int readPEFile()
	{
		byte[] tmpBuf = new byte[0];
		int result = 0;
		int mzSign = 0;
		int peSign = 0;
		int checksum = 0;
		int signatureOffset = 0;
		int signatureSize = 0;
		int streamPos = 0;
		int wMagic = 0;
		try
		{
			result = 9217;
			try
			{
				tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[4], false, true);
				if (FStream.getLength() >= 64)
				{
					if (FStream.read(tmpBuf, 0, 2) >= 2)
					{
						mzSign = (tmpBuf[0] & 0xff | (tmpBuf[1] & 0xff) << 8) & 0xffff;
						if (mzSign == 0x5A4D)
						{

							FStream.seek(0x3C, TSBSeekOrigin.soFromBeginning);
							if (FStream.read(tmpBuf, 0, 4) >= 4)
							{
								FHeaderOffset = SBAuthenticode.bytesToInt(tmpBuf);
								// The header plus 0xA0 bytes must fit inside the stream. The
								// unsigned compare makes a huge or negative offset fail here.
								if (Integer.compareUnsigned(FHeaderOffset + 0x000000A0, (int)FStream.getLength()) <= 0)
								{
									FStream.seek(FHeaderOffset & 0xffffffffL, TSBSeekOrigin.soFromBeginning);
									if (FStream.read(tmpBuf, 0, 4) >= 4)
									{
										peSign = SBAuthenticode.bytesToInt(tmpBuf);
										if (peSign == 0x00004550)
										{
											streamPos = (int)FStream.getPosition();
											if (FStream.getPosition() + 20 < FStream.getLength())
											{
												FStream.seek(FStream.getPosition() + 20, TSBSeekOrigin.soFromBeginning);
												if (FStream.read(tmpBuf, 0, 2) >= 2)
												{
													wMagic = (tmpBuf[0] & 0xff | (tmpBuf[1] & 0xff) << 8) & 0xffff;
													FDelta64bit = 0;
													// For this optional-header magic the data
													// directories lie 16 bytes further on; FDelta64bit
													// shifts every later offset to the signature fields.
													if (wMagic == 0x020B)
													{
														FDelta64bit = 16;
													}
													FStream.seek(streamPos & 0xffffffffL, TSBSeekOrigin.soFromBeginning);
													// Read header checksum; the value is not used further
													FStream.seek(FHeaderOffset + 88 & 0xffffffffL, TSBSeekOrigin.soFromBeginning);
													FStream.read(tmpBuf, 0, 4);
													checksum = SBAuthenticode.bytesToInt(tmpBuf);
													// Read signature header fields.
													FStream.seek(FHeaderOffset + 152 + FDelta64bit & 0xffffffffL, TSBSeekOrigin.soFromBeginning);
													if (FStream.read(tmpBuf, 0, 4) >= 4)
													{
														signatureOffset = SBAuthenticode.bytesToInt(tmpBuf);
														if (FStream.read(tmpBuf, 0, 4) >= 4)
														{
															signatureSize = SBAuthenticode.bytesToInt(tmpBuf);
															if (signatureOffset != 0)
															{
																// An existing signature entry must be non-empty and
																// lie within the file. Otherwise the read fails with
																// its own code before the check for already-signed
																// images.
																if ((signatureSize == 0) || (Integer.compareUnsigned(signatureOffset + signatureSize, (int)FStream.getLength()) > 0))
																{
																	result = 9225;
																	return result;
																}
															}
															else
															{
																signatureSize = 0;
															}
															// Only images without a signature are accepted
															if (signatureOffset == 0)
															{
																if ((FStream.getLength() & 0xF) != 0)
																{
																	// Pads the image to a 16-byte boundary. A length of
																	// 1000 gives 1000 & 15 = 8, so 8 zero bytes; a
																	// length already on a boundary gets no padding. The
																	// bytes are written only in signFile, but they are
																	// hashed in addAuthenticode.
																	FPadding = (byte[])system.fpc_setlength_dynarr_generic(FPadding, new byte[16 - ((int)FStream.getLength() & 0xF)], false, true);
																	SBUtils.fillChar(FPadding, 0, (byte)((FPadding == null ? 0 : FPadding.length) & 0xff), 0);
																}
																result = 0;
															}
															else
															{
																result = 9232;
															}
														}
														else
														{
															result = 9220;
														}
													}
													else
													{
														result = 9220;
													}
												}
												else
												{
													result = 9220;
												}
											}
											else
											{
												result = 9220;
											}
										}
										else
										{
											result = 9223;
										}
									}
									else
									{
										result = 9220;
									}
								}
								else
								{
									result = 9223;
								}
							}
							else
							{
								result = 9220;
							}
						}
						else
						{
							result = 9222;
						}
					}
					else
					{
						result = 9220;
					}
				}
				else
				{
					result = 9219;
				}
			}
			finally
			{
				// On any failure the stream is closed, so callers never keep a half-read image
				// open.
				if (result != 0)
				{
					closeFile(false);
				}
				byte[][] tmpBufRef = { tmpBuf };
				SBUtils.releaseArray(tmpBufRef);
			}
		}
		catch (Throwable __exception__)
		{
			// Any exception while reading maps to the generic failure code; the finally block has
			// already closed the file.
			result = 9217;
		}
		return result;
	}
	
	protected final int signFile()
	{
		SBAuthenticode_fpcNestedvarsClosure29 nestedVars = new SBAuthenticode_fpcNestedvarsClosure29();
		byte[] spare = new byte[0];
		byte[] sigBuf = new byte[0];
		byte[] tmp = new byte[0];
		int result = 0;
		int i = 0;
		int br = 0;
		int size = 0;
		int signatureOffset = 0;
		int signatureSize = 0;
		int dummy = 0;
		TElMemoryStream msg = null;
		// Only a message that already holds at least one signature is written to the file.
		if (FCMSMessage.getSignatureCount() == 0)
		{
			result = 9235;
			return result;
		}
		msg = new TElMemoryStream();
		result = 9217;
		try
		{
			FCMSMessage.setUseUndefSize(false);
			FCMSMessage.setUseImplicitContent(true);
			FCMSMessage.save(msg);
			// Pads the encoded message to a multiple of 8 bytes; the result is always 1..8, never
			// 0. A length of 100 gives 108 % 8 = 4, so 4 zero bytes; a length of 96 gives 104 % 8
			// = 0, so a full 8 bytes.
			i = (int)(8 - (msg.getLength() + 8) % 8);
			spare = (byte[])system.fpc_setlength_dynarr_generic(spare, new byte[i], false, true);
			SBUtils.fillChar(spare, 0, (byte)(i & 0xff), 0);
			msg.write(spare, 0, i);
			size = (int)msg.getLength();
			sigBuf = (byte[])system.fpc_setlength_dynarr_generic(sigBuf, new byte[size], false, true);
			msg.seek(0, TSBSeekOrigin.soFromBeginning);
			for (i = 0; !(size <= i); )
			{
				br = msg.read(sigBuf, i, size - i);
				if (br == 0 && size > i)
				{
					result = 9217;
					return result;
				}
				i = i + br;
			}
			// The signature block is appended at the current end of the stream, after any
			// alignment padding chosen when the file was read.
			FStream.setPosition(FStream.getLength());
			if ((FPadding == null ? 0 : FPadding.length) > 0)
			{
				FStream.write(FPadding, 0, FPadding == null ? 0 : FPadding.length);
			}
			// This offset is taken after the padding is written, so the directory entry points at
			// the length word and not at the padding.
			signatureOffset = (int)FStream.getPosition();
			// The 8 extra bytes are the two 4-byte fields written just below, the length and the
			// 0x00020200 word, which precede the DER blob.
			signatureSize = size + 8;
			tmp = intToBytes(nestedVars, signatureSize);
			FStream.write(tmp, 0, 4);
			// Every byte written here is also fed to the checksum, because the header checksum
			// must cover the final file content.
			SBAuthenticode.calcChecksum(FChecksum, tmp, 4);
			tmp = intToBytes(nestedVars, 0x00020200);
			FStream.write(tmp, 0, 4);
			SBAuthenticode.calcChecksum(FChecksum, tmp, 4);
			FStream.write(sigBuf, 0, size);
			SBAuthenticode.calcChecksum(FChecksum, sigBuf, size);
			// Patches the signature directory fields, the same 8 bytes that addAuthenticode left
			// out of the digest.
			FStream.setPosition(FHeaderOffset + 152 + FDelta64bit & 0xffffffffL);
			tmp = intToBytes(nestedVars, signatureOffset);
			FStream.write(tmp, 0, 4);
			SBAuthenticode.calcChecksum(FChecksum, tmp, 4);
			tmp = intToBytes(nestedVars, signatureSize);
			FStream.write(tmp, 0, 4);
			SBAuthenticode.calcChecksum(FChecksum, tmp, 4);
			// The header checksum is written last and is not fed to the checksum itself; it is
			// finalized against the full stream length, which includes the appended block.
			FStream.setPosition(FHeaderOffset + 88 & 0xffffffffL);
			dummy = SBAuthenticode.finalizeChecksum(FChecksum, (int)FStream.getLength());
			tmp = intToBytes(nestedVars, dummy);
			FStream.write(tmp, 0, 4);
			result = 0;
		}
		finally
		{
			Object[] msgRef = { msg };
			SBUtils.freeAndNil(msgRef);
			byte[][] spareRef = { spare };
			byte[][] sigBufRef = { sigBuf };
			byte[][] tmpRef = { tmp };
			SBUtils.releaseArrays(spareRef, sigBufRef, tmpRef);
		}
		return result;
	}
	
	/**
	 * Encodes the value as 4 little-endian bytes; nestedVars is not used.
	 */
	public static final byte[] intToBytes(SBAuthenticode_fpcNestedvarsClosure29 nestedVars, int value)
	{
		byte[] result = new byte[0];
		result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[4], false, true);
		result[0] = (byte)((byte)(value & (short)0xFF));
		result[1] = (byte)((byte)(value >>> 8 & (short)0xFF));
		result[2] = (byte)((byte)(value >>> 16 & (short)0xFF));
		result[3] = (byte)((byte)(value >>> 24 & (short)0xFF));
		return result;
	}
	
	protected final boolean seekStream(int Position, boolean SkipDigests, TElHashFunction HashFunction)
	{
		byte[] buffer = new byte[0];
		boolean result = false;
		int left = 0;
		int read = 0;
		try
		{
			buffer = (byte[])system.fpc_setlength_dynarr_generic(buffer, new byte[16384], false, true);
			result = false;
			// The target is an absolute position. Reading stops early and returns false if the
			// stream ends before the target, and exceptions are swallowed the same way. The
			// callers in addAuthenticode ignore the result.
			left = Position - (int)FStream.getPosition();
			try
			{
				while (left > 0)
				{
					// Reads in chunks of up to 16 KB. Every chunk updates the checksum, and the
					// hash only when SkipDigests is false.
					read = FStream.read(buffer, 0, (int)SBUtils.min(left, buffer == null ? 0 : buffer.length));
					if (read == 0)
					{
						return result;
					}
					SBAuthenticode.calcChecksum(FChecksum, buffer, read);
					if (!SkipDigests)
					{
						HashFunction.update(buffer, 0, read);
					}
					left = left - read;
				}
				result = true;
			}
			catch (Throwable __exception__)
			{
			}
		}
		finally
		{
			byte[][] bufferRef = { buffer };
			SBUtils.releaseArray(bufferRef);
		}
		return result;
	}
	
	/**
	 * Without a handler, or if the handler throws, the call reports failure. The reply is copied
	 * out of the handler's result object.
	 */
	protected final void doTimestampNeeded(byte[] Request, byte[][] Reply, boolean[] Succeeded)
	{
		TSBAuthenticodeTimestampNeededResult res = new TSBAuthenticodeTimestampNeededResult();
		try
		{
			if (FOnTimestampNeeded.method.code == null)
			{
				Succeeded[0] = false;
			}
			else
			{
				res.Reply = SBUtils.emptyArray();
				res.Succeeded = false;
				FOnTimestampNeeded.invoke(this, Request, res);
				Reply[0] = SBStrUtils.sbCopy(res.Reply);
				Succeeded[0] = res.Succeeded;
			}
		}
		catch (Throwable __exception__)
		{
			Succeeded[0] = false;
		}
	}
	
	public TElAuthenticodeSigner()
	{
		super();
		FHeaderOffset = 0;
		FPadding = new byte[0];
		FStream = null;
	}
	
	@Override
	public void Destroy()
	{
		closeFile(false);
		Object[] messageRef = { FCMSMessage };
		SBUtils.freeAndNil(messageRef);
		FCMSMessage = (TElSignedCMSMessage)messageRef[0];
		byte[][] paddingRef = { FPadding };
		SBUtils.releaseArray(paddingRef);
		FPadding = paddingRef[0];
		super.Destroy();
	}
	
	// Adds the certificate to the message unless it is already present.
	public final boolean addCertificate(TElX509Certificate Certificate)
	{
		boolean result = false;
		if (!FCMSMessage.getCertificates().isPresent(Certificate))
		{
			FCMSMessage.getCertificates().add(Certificate, false);
		}
		result = true;
		return result;
	}
	
	/**
	 * Hashes the whole image (excluding checksum and signature fields, including padding) and
	 * stores the indirect-data content in the CMS message. It must run after a successful open and
	 * before addSignature.
	 */
	public final boolean addAuthenticode(short DigestAlgorithm)
	{
		byte[] digest = new byte[0];
		byte[] digestOID = new byte[0];
		byte[] buf = new byte[0];
		boolean result = false;
		TElASN1ConstrainedTag tag = null;
		TElASN1ConstrainedTag field = null;
		TElASN1CustomTag param = null;
		TElASN1SimpleTag value = null;
		int size = 0;
		TElHashFunction hashFunction = null;
		try
		{
			result = false;
			digestOID = SBAuthenticode.getACHashAlgOID(DigestAlgorithm);
			if (!TElHashFunction.isAlgorithmSupported(TElHashFunction.class, digestOID, null))
			{
				return result;
			}
			// Calculate image digest and checksum
			hashFunction = new TElHashFunction(digestOID, null);
			try
			{
				// Calculate file checksum, to embed it into the file.
				FStream.seek(0, TSBSeekOrigin.soFromBeginning);
				SBAuthenticode.initializeChecksum(FChecksum);
				// Calculate image digest for authenticode. Checksum is skipped.
				seekStream(FHeaderOffset + 88, false, hashFunction);
				FStream.seek(4, TSBSeekOrigin.soFromCurrent);
				// Skip signature fields.
				seekStream(FHeaderOffset + 152 + FDelta64bit, false, hashFunction);
				FStream.seek(8, TSBSeekOrigin.soFromCurrent);
				// Process all the rest.
				seekStream((int)FStream.getLength(), false, hashFunction);
				// The padding is hashed as if it were already in the file, so the digest matches
				// the image that signFile will write.
				if ((FPadding == null ? 0 : FPadding.length) > 0)
				{
					SBAuthenticode.calcChecksum(FChecksum, FPadding, FPadding == null ? 0 : FPadding.length);
					hashFunction.update(FPadding, 0, FPadding == null ? 0 : FPadding.length);
				}
				// Finalize digest
				digest = hashFunction.finish();
			}
			finally
			{
				Object[] hashFunctionRef = { hashFunction };
				SBUtils.freeAndNil(hashFunctionRef);
				hashFunction = (TElHashFunction)hashFunctionRef[0];
			}
			// Create the Authenticode CMS message
			try
			{
				boolean encoded = false;
				tag = TElASN1ConstrainedTag.createInstance();
				try
				{
					tag.setTagId((byte)0x30);
					if (tag.addField(true) == 0)
					{
						field = (TElASN1ConstrainedTag)tag.getField(0);
						field.setTagId((byte)0x30);
						if (field.addField(false) == 0)
						{
							value = (TElASN1SimpleTag)field.getField(0);
							value.setTagId((byte)0x06);
							value.setContent(TByteArrayConst.assign(SBConstants.SB_OID_SPC_PE_IMAGE_DATA));
							if (field.addField(true) == 1)
							{
								param = field.getField(1);
								param.setTagId((byte)0x30);
								if (((TElASN1ConstrainedTag)param).addField(false) == 0)
								{
									value = (TElASN1SimpleTag)((TElASN1ConstrainedTag)param).getField(0);
									value.setTagId((byte)0x03);
									value.setContent(SBUtils.bytesOfString(AnsistringClass.CreateFromLiteralStringBytes("\0",
									(short)0)));
									if (((TElASN1ConstrainedTag)param).addField(true) == 1)
									{
										param = ((TElASN1ConstrainedTag)param).getField(1);
										param.setTagId((byte)0xA0);
										if (((TElASN1ConstrainedTag)param).addField(true) == 0)
										{
											param = ((TElASN1ConstrainedTag)param).getField(0);
											param.setTagId((byte)0xA2);
											if (((TElASN1ConstrainedTag)param).addField(false) == 0)
											{
												param = ((TElASN1ConstrainedTag)param).getField(0);
												param.setTagId((byte)0x80);
												((TElASN1SimpleTag)param).setContent(TByteArrayConst.assign(SBAuthenticode.SB_AUTHENTICODE_PE_IMAGE_DATA_STAMP));
												if (tag.addField(true) == 1)
												{
													field = (TElASN1ConstrainedTag)tag.getField(1);
													field.setTagId((byte)0x30);
													if (field.addField(true) == 0)
													{
														param = field.getField(0);
														param.setTagId((byte)0x30);
														if (((TElASN1ConstrainedTag)param).addField(false) == 0)
														{
															value = (TElASN1SimpleTag)((TElASN1ConstrainedTag)param).getField(0);
															value.setTagId((byte)0x06);
															value.setContent(digestOID);
															if (((TElASN1ConstrainedTag)param).addField(false) == 1)
															{
																value = (TElASN1SimpleTag)((TElASN1ConstrainedTag)param).getField(1);
																value.setTagId((byte)0x05);
																value.setContent(SBUtils.emptyArray());
																if (field.addField(false) == 1)
																{
																	value = (TElASN1SimpleTag)field.getField(1);
																	value.setTagId((byte)0x04);
																	value.setContent(digest);
																	size = 0;
																	buf = new byte[0];
																	// The first pass only determines the required size
																	byte[][] bufRef = { buf };
																	int[] sizeRef = { size };
																	// The same two-pass encoding as in
																	// formatSignatureInfo. Only a successful second pass
																	// marks the structure as encoded.
																	tag.saveToBuffer(bufRef, sizeRef);
																	buf = bufRef[0];
																	size = sizeRef[0];
																	buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);
																	bufRef[0] = buf;
																	sizeRef[0] = size;
																	boolean saved = tag.saveToBuffer(bufRef, sizeRef);
																	buf = bufRef[0];
																	size = sizeRef[0];
																	if (saved)
																	{
																		encoded = true;
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				finally
				{
					Object[] tagRef = { tag };
					SBUtils.freeAndNil(tagRef);
					tag = (TElASN1ConstrainedTag)tagRef[0];
				}
				// If any nested field could not be added, nothing is stored and the method returns
				// false.
				if (!encoded)
				{
					return result;
				}
				FCMSMessage.createNew(buf, 0, buf == null ? 0 : buf.length);
				FCMSMessage.setContentType(TByteArrayConst.assign(SBConstants.SB_OID_SPC_INDIRECT_DATA));
				FCMSMessage.setContentVersion(1);
				result = true;
			}
			catch (Throwable __exception__)
			{
			}
		}
		finally
		{
			byte[][] digestRef = { digest };
			byte[][] digestOIDRef = { digestOID };
			byte[][] bufRef = { buf };
			SBUtils.releaseArrays(digestRef, digestOIDRef, bufRef);
		}
		return result;
	}
	
	public final int addSignature(String Description, String URL, short Algorithm, TElX509Certificate Signer, boolean AddSigner, boolean AddTimestamp, boolean TrustedTimestamp)
	{
		byte[] spare = new byte[0];
		byte[] digestOID = new byte[0];
		byte[] tspRequest = new byte[0];
		byte[] tspReply = new byte[0];
		byte[] hash = new byte[0];
		byte[] buf = new byte[0];
		int result = 0;
		TElCMSSignature signature = null;
		TElSignedCMSMessage tsMsg = null;
		TElMemoryStream tsMsgStream = null;
		boolean tspSuccess = false;
		int sigNum = 0;
		int index = 0;
		TElHashFunction func = null;
		TElCMSTimestamp timestamp = null;
		try
		{
			tspRequest = SBUtils.emptyArray();
			tspReply = SBUtils.emptyArray();
			result = 9217;
			// A signature needs the content created by addAuthenticode first.
			if (FCMSMessage.getContent().getSize() == 0)
			{
				result = 9234;
				return result;
			}
			if (Signer == null)
			{
				result = 9233;
				return result;
			}
			if (!Signer.getPrivateKeyExists())
			{
				result = 9231;
				return result;
			}
			// The signature is added at once. The outer finally removes it again whenever the
			// result is nonzero, including on early returns and exceptions.
			sigNum = FCMSMessage.addSignature();
			signature = FCMSMessage.getSignature(sigNum);
			try
			{
				signature.getSigner().setSerialNumber(Signer.getSerialNumber());
				signature.getSigner().getIssuer().assign(Signer.getIssuerRDN());
				digestOID = SBAuthenticode.getACHashAlgOID(Algorithm);
				signature.setDigestAlgorithm(SBConstants.getHashAlgorithmByOID(digestOID));
				// Exactly two signed attributes are set: the opus info, and the statement type
				// chosen by FStatementType (nonzero selects the commercial purpose).
				signature.getCustomSignedAttributes().setCount(2);
				signature.getCustomSignedAttributes().setAttribute(0, TByteArrayConst.assign(SBConstants.SB_OID_SPC_SP_OPUS_INFO));
				spare = formatSignatureInfo(Description, URL);
				signature.getCustomSignedAttributes().getValue(0).add(spare);
				signature.getCustomSignedAttributes().setAttribute(1, TByteArrayConst.assign(SBConstants.SB_OID_SPC_STATEMENT_TYPE));
				if (FStatementType != 0)
				{
					spare = SBASN1Tree.formatAttributeValue(6, TByteArrayConst.assign(SBConstants.SB_OID_SPC_COMMERCIAL_SP_KEY_PURPOSE));
					spare = SBASN1.writePrimitive((byte)0x30, spare);
					signature.getCustomSignedAttributes().getValue(1).add(spare);
				}
				else
				{
					spare = SBASN1Tree.formatAttributeValue(6, TByteArrayConst.assign(SBConstants.SB_OID_SPC_INDIVIDUAL_SP_KEY_PURPOSE));
					spare = SBASN1.writePrimitive((byte)0x30, spare);
					signature.getCustomSignedAttributes().getValue(1).add(spare);
				}
				if (AddSigner)
				{
					addCertificate(Signer);
				}
				signature.setAuthenticodeMode(true);
				signature.sign(Signer, null);
				result = 0;
				if (AddTimestamp)
				{
					if (!TrustedTimestamp)
					{
						// Untrusted mode sends a base64 request built from the encrypted digest,
						// terminated by CRLF, and expects a base64 reply.
						tspRequest = SBUtils.bytesOfString(SBEncoding.base64EncodeArray(createTSPRequest(signature.getEncryptedDigest()), true) + "\r\n");
						tspSuccess = false;
						byte[][] replyRef = { tspReply };
						boolean[] successRef = { tspSuccess };
						doTimestampNeeded(tspRequest, replyRef, successRef);
						tspReply = replyRef[0];
						tspSuccess = successRef[0];
						if (!tspSuccess)
						{
							result = 9240;
							return result;
						}
						spare = SBEncoding.base64DecodeArray(SBUtils.stringOfBytes(tspReply));
						tsMsg = new TElSignedCMSMessage();
						tsMsgStream = new TElMemoryStream();
						try
						{
							tsMsgStream.write(spare, 0, spare == null ? 0 : spare.length);
							tsMsgStream.setPosition(0);
							// The result is preset to failure, so an exception while parsing the
							// reply leaves the signature removed.
							result = 9240;
							tsMsg.open(tsMsgStream, null, 0L, 0L);
							if (tsMsg.getSignatureCount() >= 1)
							{
								// Only the first signature of the timestamp reply becomes a
								// countersignature. All of its certificates are merged, with
								// duplicates skipped.
								signature.addCountersignature(tsMsg.getSignature(0).getContent());
								for (index = 0; index <= tsMsg.getCertificates().getCount() - 1; index++)
								{
									addCertificate(tsMsg.getCertificates().getCertificate(index));
								}
								result = 0;
							}
							else
							{
								result = 9240;
							}
						}
						finally
						{
							Object[] tsMsgRef = { tsMsg };
							SBUtils.freeAndNil(tsMsgRef);
							tsMsg = (TElSignedCMSMessage)tsMsgRef[0];
							Object[] tsMsgStreamRef = { tsMsgStream };
							SBUtils.freeAndNil(tsMsgStreamRef);
							tsMsgStream = (TElMemoryStream)tsMsgStreamRef[0];
						}
					}
					else
					{
						if (TElHashFunction.isAlgorithmSupported(TElHashFunction.class, SBAuthenticode.getACHashAlgOID(Algorithm), null))
						{
							func = new TElHashFunction(SBAuthenticode.getACHashAlgOID(Algorithm), null);
							try
							{
								// Trusted mode sends the hash of the encrypted digest, using the
								// signature's digest algorithm, as the request.
								buf = SBUtils.cloneArray(signature.getEncryptedDigest());
								func.update(buf, 0, buf == null ? 0 : buf.length);
								hash = func.finish();
							}
							finally
							{
								Object[] funcRef = { func };
								SBUtils.freeAndNil(funcRef);
								func = (TElHashFunction)funcRef[0];
							}
							tspRequest = hash;
							tspSuccess = false;
							byte[][] replyRef = { tspReply };
							boolean[] successRef = { tspSuccess };
							doTimestampNeeded(tspRequest, replyRef, successRef);
							tspReply = replyRef[0];
							tspSuccess = successRef[0];
							if (!tspSuccess)
							{
								result = 9240;
								return result;
							}
							else
							{
								try
								{
									// Constructing the timestamp object only checks that the reply
									// parses; an exception there is reported as a timestamp
									// failure. The raw reply is then stored as an unsigned
									// attribute.
									timestamp = new TElCMSTimestamp(signature, tspReply);
									Object[] timestampRef = { timestamp };
									SBUtils.freeAndNil(timestampRef);
									timestamp = (TElCMSTimestamp)timestampRef[0];
									signature.getCustomUnsignedAttributes().setCount(1);
									signature.getCustomUnsignedAttributes().setAttribute(0, SBStrUtils.strToOID("1.3.6.1.4.1.311.3.3.1"));
									signature.getCustomUnsignedAttributes().getValue(0).add(tspReply);
									result = 0;
								}
								catch (Throwable __exception__)
								{
									result = 9240;
								}
							}
						}
						else
						{
							result = 9240;
							return result;
						}
					}
				}
			}
			finally
			{
				if (result != 0)
				{
					FCMSMessage.removeSignature(sigNum);
				}
			}
		}
		finally
		{
			byte[][] spareRef = { spare };
			byte[][] tspRequestRef = { tspRequest };
			byte[][] tspReplyRef = { tspReply };
			byte[][] digestOIDRef = { digestOID };
			byte[][] bufRef = { buf };
			SBUtils.releaseArrays(spareRef, tspRequestRef, tspReplyRef, digestOIDRef, bufRef);
		}
		return result;
	}
	
	/**
	 * A stream is freed only if this object opened it; a caller's stream is just released. The CMS
	 * message is replaced, so signatures and content are lost.
	 */
	public final void clear()
	{
		if (FStream != null)
		{
			if (!FOwnStream)
			{
				FStream = null;
			}
			else
			{
				Object[] streamRef = { FStream };
				SBUtils.freeAndNil(streamRef);
				FStream = (TElStream)streamRef[0];
			}
		}
		Object[] messageRef = { FCMSMessage };
		SBUtils.freeAndNil(messageRef);
		FCMSMessage = (TElSignedCMSMessage)messageRef[0];
		FCMSMessage = new TElSignedCMSMessage();
		FHeaderOffset = 0;
		FPadding = new byte[0];
	}
	
	/**
	 * With Apply set, the file is signed first. If signing fails, the stream stays open and the
	 * error code is returned.
	 */
	public final int closeFile(boolean Apply)
	{
		int result = 0;
		if (Apply)
		{
			result = signFile();
			if (result != 0)
			{
				return result;
			}
		}
		clear();
		result = 0;
		return result;
	}
	
	public final int openFile(String FileName)
	{
		int result = 0;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltPKI))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
		{
			SBAuthenticode.tickCounter();
		}
		if (FStream != null)
		{
			closeFile(false);
		}
		try
		{
			// The stream opened here is owned and is freed by clear.
			FStream = new TElFileStream(FileName, (short)28);
			FOwnStream = true;
			result = 9217;
		}
		catch (Throwable __exception__)
		{
			result = 9218;
			return result;
		}
		try
		{
			try
			{
				// If reading fails, the file is closed in the finally block; exceptions are
				// swallowed and the last result is returned.
				result = readPEFile();
			}
			finally
			{
				if (result != 0)
				{
					closeFile(false);
				}
			}
		}
		catch (Throwable __exception__)
		{
		}
		return result;
	}
	
	// Instructs the class to read PE file from the given stream.
	public final int openStream(TElStream Stream)
	{
		int result = 0;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltPKI))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
		{
			SBAuthenticode.tickCounter();
		}
		if (FStream != null)
		{
			closeFile(false);
		}
		// The caller keeps ownership of Stream; clear only drops the reference.
		FStream = Stream;
		FOwnStream = false;
		result = 9217;
		try
		{
			try
			{
				result = readPEFile();
			}
			finally
			{
				if (result != 0)
				{
					closeFile(false);
				}
			}
		}
		catch (Throwable __exception__)
		{
		}
		return result;
	}

	public short getStatementType()
    {
        short result = 0;
        result= FStatementType;
        return result;        
    }

    public void setStatementType(short __fpc_newval__)
    {
        FStatementType = __fpc_newval__;            
    }

    public TSBAuthenticodeTimestampNeeded getOnTimestampNeeded()
    {
        TSBAuthenticodeTimestampNeeded result = new TSBAuthenticodeTimestampNeeded();
        ((FpcBaseProcVarType)(FOnTimestampNeeded)).fpcDeepCopy(result);
        return result;        
    }

    public void setOnTimestampNeeded(TSBAuthenticodeTimestampNeeded __fpc_newval__)
    {
        ((FpcBaseProcVarType)(__fpc_newval__)).fpcDeepCopy(FOnTimestampNeeded);            
    }

	public static void fpc_init_typed_consts_helper()
	{
		
	}
}
