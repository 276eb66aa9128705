/*
 * Holds a PKI response body (control attributes, CMS entries and other messages) and converts it
 * to and from a signed, optionally encrypted CMS message. Saving serializes FPKIResponse, signs it
 * once per certificate in the signing storage, encrypts it when encryption certificates are
 * present, and can add PEM armour. Loading reverses this, fills the issued-certificate and CRL
 * storages, and reports the signatures to the OnSignature handler. FControlAttributes mirrors the
 * body's control sequence index for index, so control attributes are added and removed through
 * this class. Buffer methods use a two-call pattern: a first call reports the needed size and a
 * second fills the buffer.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElMessageEncryptor;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;

import java.io.InputStream;
import java.io.OutputStream;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElFullPKIResponse extends TSBBaseObject
{
	/**
	 * The response body; replaced by a new object on each load and serialized as the signed
	 * content on save.
	 */
	TElPKIResponse FPKIResponse;
	/**
	 * Set by reference and not freed by Destroy; saving needs at least one certificate here, and
	 * loading hands this storage to the signed-message reader.
	 */
	TElCustomCertStorage FSigningCertificates;
	/**
	 * Optional and also not freed here; when null or empty, saving skips encryption.
	 */
	TElCustomCertStorage FEncryptionCertificates;
	/**
	 * Created in the constructor and freed in Destroy; filled from the signed message's
	 * certificates on load and passed to each signature on save.
	 */
	TElCustomCertStorage FIssuedCertificates;
	/**
	 * Receives the signed message's CRLs on load; it is cleared first, so each load replaces the
	 * earlier contents.
	 */
	TElMemoryCRLStorage FIssuerCRLs;
	/**
	 * Called for the signatures while loading; a false return ends the walk.
	 */
	TSBFullPKISignatureEvent FOnSignature = new TSBFullPKISignatureEvent();
	/**
	 * Ordinal 1 selects the PEM branch in saveToBuffer; any other value writes the raw bytes.
	 */
	TSBFullPKIFormat FStoreFormat;
	/**
	 * Parsed wrappers kept at the same indexes as the entries of FPKIResponse's control sequence;
	 * the index-based accessors rely on the two lists staying in step.
	 */
	ArrayList FControlAttributes;

	static {
		fpc_init_typed_consts_helper();
	}

	public final int getControlAttributeCount()
	{
		int i = 0;
		int result;
		result = this.FControlAttributes.getCount();
		return result;
	}

	public final int getCMSCount()
	{
		int i = 0;
		int result;
		result = this.FPKIResponse.getCMSSequence().getCount();
		return result;
	}

	public final int getOtherMessageCount()
	{
		int i = 0;
		int result;
		result = this.FPKIResponse.getOtherMsgSequence().getCount();
		return result;
	}

	/**
	 * Returns the parsed wrapper, not the tagged attribute in the body; an index outside
	 * 0..count-1 throws a checked Exception, which rethrow lets escape without a throws clause.
	 */
	public final TElControlAttribute getControlAttribute(int Index)
	{
		try
		{
			TElControlAttribute result = null;
			result = null;
			if ((Index >= 0) && this.FControlAttributes.getCount() > Index)
			{
				result = (TElControlAttribute)this.FControlAttributes.getItem(Index);
				return result;
			}
			else
				throw new Exception("Index out of range");
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Returns the content info inside the tagged entry; for example, with two entries Index 2
	 * raises "Index out of range".
	 */
	public final TElContentInfo getCMS(int Index)
	{
		try
		{
			TElContentInfo result = null;
			result = null;
			if ((Index >= 0) && this.FPKIResponse.getCMSSequence().getCount() > Index)
			{
				result = ((TElTaggedContentInfo)this.FPKIResponse.getCMSSequence().getItem(Index)).getContentInfo();
				return result;
			}
			else
				throw new Exception("Index out of range");
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	public final TElOtherMsg getOtherMessage(int Index)
	{
		try
		{
			TElOtherMsg result = null;
			result = null;
			if ((Index >= 0) && this.FPKIResponse.getOtherMsgSequence().getCount() > Index)
			{
				result = (TElOtherMsg)this.FPKIResponse.getOtherMsgSequence().getItem(Index);
				return result;
			}
			else
				throw new Exception("Index out of range");
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Starts in binary format with empty issued-certificate and CRL storages; the signing and
	 * encryption storages stay null until set.
	 */
	public TElFullPKIResponse()
	{
		this.FPKIResponse = new TElPKIResponse();
		this.FIssuedCertificates = new TElMemoryCertStorage(null);
		this.FIssuerCRLs = new TElMemoryCRLStorage();
		this.FStoreFormat = TSBFullPKIFormat.fpfBinary;
		this.FControlAttributes = new ArrayList();
	}

	@Override
	public void Destroy()
	{
		TElControlAttribute Attr = null;
		int i = 0;
		// Frees each wrapper before the list itself; the loop visits indexes 0 through stop and is
		// skipped when the list is empty, where stop is -1.
		int stop = this.FControlAttributes.getCount() - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				Attr = (TElControlAttribute)this.FControlAttributes.getItem(i);
				// The reference travels through a one-element array so the called routine can
				// replace it, and the local is read back afterwards.
				Object[] holder = new Object[1]; 
				holder[0] = Attr;
				SBUtils.freeAndNil(holder);
				Attr = (TElControlAttribute)holder[0]; 
			} while (stop > i);
		}
		Object[] holder = new Object[1]; 
		holder[0] = this.FControlAttributes;
		SBUtils.freeAndNil(holder);
		this.FControlAttributes = (ArrayList)holder[0]; 
		Object[] holder1 = new Object[1]; 
		holder1[0] = this.FPKIResponse;
		SBUtils.freeAndNil(holder1);
		this.FPKIResponse = (TElPKIResponse)holder1[0]; 
		Object[] holder2 = new Object[1]; 
		holder2[0] = this.FIssuedCertificates;
		SBUtils.freeAndNil(holder2);
		this.FIssuedCertificates = (TElCustomCertStorage)holder2[0]; 
		super.Destroy();
	}

	/**
	 * Encodes the whole response into Buffer at StartIndex and returns true when it fits. Size
	 * holds the room available on entry and, on a normal return, the encoded length. For example,
	 * 1200 bytes of output with Size 1000 returns false, copies nothing and leaves Size at 1200.
	 * Throws when no signing certificate is set or encryption fails.
	 */
	public final boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		byte[] Buf = new byte[0];
		String S = "";
		boolean result = false;
		TElSignedCMSMessage Signer = null;
		TElMessageEncryptor Encryptor = null;
		TElMemoryCertStorage CertStorage = null;
		TElMemoryStream MS = null;
		TElMemoryStream TS = null;
		int Idx = 0;
		int i = 0;
		int Sz = 0;

		Buf = new byte[0];
		Sz = 0;
		byte[][] bufRef = new byte[1][];
		system.fpc_initialize_array_dynarr(bufRef, 0);
		bufRef[0] = Buf;
		int[] szRef = new int[1];
		szRef[0] = Sz;
		// The first call, with an empty buffer, only reports the body size in szRef; the buffer is
		// then resized and the second call writes the body.
		this.FPKIResponse.saveToBuffer(bufRef, 0, szRef);
		Buf = bufRef[0];
		Sz = szRef[0];
		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true); 
		byte[][] bufRef1 = new byte[1][];
		system.fpc_initialize_array_dynarr(bufRef1, 0);
		bufRef1[0] = Buf;
		int[] szRef1 = new int[1];
		szRef1[0] = Sz;
		this.FPKIResponse.saveToBuffer(bufRef1, 0, szRef1);
		Buf = bufRef1[0];
		Sz = szRef1[0];
		// Trims the buffer when its length differs from what the second call reported.
		if ((Buf != null ? Buf.length : 0) != Sz)
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true); 
		try
		{
			Signer = new TElSignedCMSMessage();
			try
			{
				CertStorage = new TElMemoryCertStorage(null);
				try
				{
					// Copies the certificates into a private storage, so an unset storage and an
					// empty one both lead to the error below.
					if (this.FSigningCertificates != null)
						this.FSigningCertificates.exportTo(CertStorage);
					if (((TElCustomCertStorage)CertStorage).getCount() == 0)
						throw new EElCertificateRequestError("No signing certificates specified");
					((TElCMSMessage)Signer).createNew(Buf, 0, Buf != null ? Buf.length : 0);
					Signer.setContentType(TByteArrayConst.assign(SBConstants.SB_CMC_OID_PKI_RESPONSE));
					((TElCMSMessage)Signer).setUseUndefSize(false);
					i = 0;
					int stop1 = ((TElCustomCertStorage)CertStorage).getCount() - 1;
					i = 0;
					// Adds one signature per signing certificate; for example, two certificates
					// give two signer entries over the same content.
					if (stop1 >= i)
					{
						i--;
						do
						{
							i++;
							Idx = Signer.addSignature();
							// The signed content-type attribute must name PKIResponse; left unset it says id-data.
							Signer.getSignature(Idx).setContentType(TByteArrayConst.assign(SBConstants.SB_CMC_OID_PKI_RESPONSE));
							Signer.getSignature(Idx).sign((TElX509Certificate)((ArrayList)CertStorage.getCertificateList()).getItem(i), this.FIssuedCertificates);
						} while (stop1 > i);
					}
					MS = new TElMemoryStream();
					try
					{
						((TElCMSMessage)Signer).save(MS);
						MS.setPosition(0);
						// Encryption runs only with a non-empty storage; the encrypted bytes are
						// copied back into MS, so the read below takes its data from MS in both
						// cases.
						if ((this.FEncryptionCertificates != null) && this.FEncryptionCertificates.getCount() > 0)
						{
							Encryptor = new TElMessageEncryptor();
							try
							{
								TS = new TElMemoryStream();
								try
								{
									Encryptor.setCertStorage(this.FEncryptionCertificates);
									i = Encryptor.encrypt(MS, TS, 0);
									// A nonzero encrypt result is treated as an error code and
									// placed in the exception text.
									if (i != 0)
									{
										Object[] holder = new Object[1]; 
										holder[0] = i;
										throw new EElCertificateRequestError(SBStrUtils.format("Encryption error %d", holder));
									}
									TS.setPosition(0);
									SBStreams.copyStream(TS, MS, 0, TS.getLength(), true);
									MS.setPosition(0);
								}
								finally
								{
									Object[] holder1 = new Object[1]; 
									holder1[0] = TS;
									SBUtils.freeAndNil(holder1);
									TS = (TElMemoryStream)holder1[0]; 
								}
							}
							finally
							{
								Object[] holder2 = new Object[1]; 
								holder2[0] = Encryptor;
								SBUtils.freeAndNil(holder2);
								Encryptor = (TElMessageEncryptor)holder2[0]; 
							}
						}
						// Buf is replaced by the full contents of MS, which is the signed message
						// or its encrypted form.
						Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)MS.getLength()], false, true); 
						MS.read(Buf, 0, Buf != null ? Buf.length : 0);
					}
					finally
					{
						Object[] holder3 = new Object[1]; 
						holder3[0] = MS;
						SBUtils.freeAndNil(holder3);
						MS = (TElMemoryStream)holder3[0]; 
					}
				}
				finally
				{
					Object[] holder4 = new Object[1]; 
					holder4[0] = CertStorage;
					SBUtils.freeAndNil(holder4);
					CertStorage = (TElMemoryCertStorage)holder4[0]; 
				}
			}
			finally
			{
				Object[] holder5 = new Object[1]; 
				holder5[0] = Signer;
				SBUtils.freeAndNil(holder5);
				Signer = (TElSignedCMSMessage)holder5[0]; 
			}
			if (this.FStoreFormat.fpcOrdinal() == 1)
			{
				// PEM output: wrap the base64 encoded message in armour lines
				String[] holder6 = new String[1];
				system.fpc_initialize_array_unicodestring(holder6, 0);
				holder6[0] = S;
				String[] partsRef = new String[5];
				system.fpc_initialize_array_unicodestring(partsRef, 0);
				partsRef[0] = "-----BEGIN CERTIFICATE RESPONSE-----\r\n";
				// Base64 of the signed, possibly encrypted, message; the armoured text is turned
				// into UTF-8 bytes at the end of this branch.
				partsRef[1] = SBEncoding.base64EncodeArray(Buf, true);
				partsRef[2] = "\r\n";
				partsRef[3] = "-----END CERTIFICATE RESPONSE-----";
				partsRef[4] = "\r\n";
				system.fpc_unicodestr_concat_multi(holder6, partsRef);
				S = holder6[0];
				byte[][] holder7 = new byte[1][];
				system.fpc_initialize_array_dynarr(holder7, 0);
				holder7[0] = Buf;
				// The binary bytes are released before Buf is pointed at the UTF-8 text.
				SBUtils.releaseArray(holder7); 
				Buf = holder7[0];
				Buf = SBStrUtils.strToUTF8(S);
			}
			// Copies only when the encoded length is at most Size; both branches report the needed
			// length through Size, so a caller can resize and call again.
			if (!TSBInteger.greater(TSBInteger.assign(Buf != null ? Buf.length : 0), Size))
			{
				SBUtils.sbMove(Buf, 0, Buffer, StartIndex, Buf != null ? Buf.length : 0);
				TSBInteger.assign(Buf != null ? Buf.length : 0).fpcDeepCopy(Size);
				result = true;
			}
			else
			{
				TSBInteger.assign(Buf != null ? Buf.length : 0).fpcDeepCopy(Size);
				result = false;
			}
		}
		finally
		{
			// Buf is released even when signing or encryption throws.
			byte[][] holder8 = new byte[1][];
			system.fpc_initialize_array_dynarr(holder8, 0);
			holder8[0] = Buf;
			SBUtils.releaseArray(holder8); 
			Buf = holder8[0];
		}
		return result;
	}

	/**
	 * Decodes a response from Size bytes of Buffer starting at StartIndex, replacing the body,
	 * control attributes, issued certificates and CRLs. Decryption is tried first; result 0 means
	 * the decrypted bytes hold the signed message, and result 8193 makes the raw input be used
	 * instead. Any other result throws.
	 */
	public final void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		TElSignedCMSMessage Signer = null;
		TElMessageDecryptor Decryptor = null;
		TElMemoryStream MS = null;
		TElTaggedAttribute Tmp = null;
		TElControlAttribute Attr = null;
		boolean Decrypted = false;
		int I = 0;

		Buf = (byte[])SBUtils.emptyArray();
		Decryptor = new TElMessageDecryptor();
		try
		{
			Decryptor.setCertStorage(this.FEncryptionCertificates);
			Decrypted = false;

			Buf = new byte[0];
			TSBInteger.assign(0).fpcDeepCopy(Sz);
			// Size query: with no output buffer, the decryptor only sets Sz; the buffer is then
			// sized and decryption is repeated.
			Decryptor.decrypt(Buffer, StartIndex, Size, null, 0, Sz);
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
			I = Decryptor.decrypt(Buffer, StartIndex, Size, Buf, 0, Sz);
			switch (I)
			{
				case 0:
				case 8193:
					{
						// Trims Buf to the length from the second call; in the 8193 case Buf is
						// replaced below anyway.
						Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
						if (I != 0)
							Decrypted = false;
						else
							Decrypted = true;
						break;
					}
				default:
					{
						Object[] holder = new Object[1]; 
						holder[0] = I;
						throw new EElCertificateRequestError(SBStrUtils.format("Decryption error %d", holder));
					}
			}			
		}
		finally
		{
			Object[] holder1 = new Object[1]; 
			holder1[0] = Decryptor;
			SBUtils.freeAndNil(holder1);
			Decryptor = (TElMessageDecryptor)holder1[0]; 
		}
		// Copies the input range unchanged; for example, StartIndex 10 and Size 500 copy
		// Buffer[10..509].
		if (Decrypted == false)
		{
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true); 
			SBUtils.sbMove(Buffer, StartIndex, Buf, 0, Size);
		}
		MS = new TElMemoryStream();
		try
		{
			MS.write(Buf, 0, Buf != null ? Buf.length : 0);
			MS.setPosition(0);
			Signer = new TElSignedCMSMessage();
			try
			{
				Signer.setCertStorage(this.FSigningCertificates);
				((TElCMSMessage)Signer).open(MS, null, 0, 0);
				// Cleared first, so certificates from an earlier load do not mix with this one.
				this.FIssuedCertificates.clear();
				I = 0;
				int stop1 = Signer.getSignatureCount() - 1;
				I = 0;
				// Walks the signatures in order and continues while no handler is set or the
				// handler returns true. With three signatures and a handler that returns false on
				// the second, the third never reaches the handler. Certificates are exported
				// before the handler sees each signature.
				if (stop1 >= I)
				{
					I--;
					do
					{						
						I++;
						// The issued certificates travel in the message's certificates (saving passes
						// them as the signing chain), not in a signature's certificate-values attribute.
						Signer.getCertificates().exportTo(this.FIssuedCertificates);
					} while (((this.FOnSignature.method.code == null) || this.FOnSignature.invoke(this, Signer.getSignature(I))) && (stop1 > I));
				}
				this.FIssuerCRLs.clear();
				((TElCustomCRLStorage)(Signer.getCRLs())).exportTo(this.FIssuerCRLs);
				// The signed content, which is the serialized response body, is read out in full
				// into Buf.
				Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)((TElCMSMessage)Signer).getContent().getSize()], false, true); 
				((TElCMSMessage)Signer).getContent().read(Buf, 0, Buf != null ? Buf.length : 0, 0);
			}
			finally
			{
				Object[] holder2 = new Object[1]; 
				holder2[0] = Signer;
				SBUtils.freeAndNil(holder2);
				Signer = (TElSignedCMSMessage)holder2[0]; 
			}
		}
		finally
		{
			Object[] holder3 = new Object[1]; 
			holder3[0] = MS;
			SBUtils.freeAndNil(holder3);
			MS = (TElMemoryStream)holder3[0]; 
		}
		// Old wrappers are removed while the old body still exists, because removeControlAttribute
		// deletes by index from both the body's control sequence and the wrapper list.
		while (this.getControlAttributeCount() > 0)
			this.removeControlAttribute(0);
		SBUtils.freeAndNil(new Object[]{this.FPKIResponse});
		// A new body is created rather than loading into the old one, so no entries from a
		// previous load survive.
		this.FPKIResponse = new TElPKIResponse();
		this.FPKIResponse.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
		I = 0;
		int stop = this.FPKIResponse.getControlSequence().getCount() - 1;
		I = 0;
		// Rebuilds one wrapper per tagged attribute, in the same order, which restores the
		// index-for-index match with the control sequence.
		if (stop >= I)
		{
			I--;
			do
			{
				I++;
				Tmp = (TElTaggedAttribute)this.FPKIResponse.getControlSequence().getItem(I);
				Attr = TElControlAttribute.createInstance(TElControlAttribute.class, Tmp);
				Attr.loadFromTagged(Tmp);
				this.FControlAttributes.add(Attr);
			} while (stop > I);
		}
		byte[][] holder4 = new byte[1][];
		system.fpc_initialize_array_dynarr(holder4, 0);
		holder4[0] = Buf;
		SBUtils.releaseArray(holder4); 
		Buf = holder4[0];
	}

	/**
	 * Reads from the stream's current position to its end, so a caller positioned mid-stream loads
	 * only the remaining bytes.
	 */
	public final void loadFromStream(TElStream Strm)
	{
		byte[] Buf = new byte[0];
		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)(Strm.getLength() - Strm.getPosition())], false, true); 
		Strm.read(Buf, 0, Buf != null ? Buf.length : 0);
		this.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
		byte[][] holder = new byte[1][];
		system.fpc_initialize_array_dynarr(holder, 0);
		holder[0] = Buf;
		SBUtils.releaseArray(holder); 
		Buf = holder[0];
	}

	/**
	 * Calls saveToBuffer twice: the first call, with an empty buffer, returns false and sets Sz to
	 * the needed length, and the second fills a buffer of that size.
	 */
	public final void saveToStream(TElStream Strm)
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];

		Buf = new byte[0];
		TSBInteger.assign(0).fpcDeepCopy(Sz);
		this.saveToBuffer(Buf, 0, Sz);
		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
		this.saveToBuffer(Buf, 0, Sz);
		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
		Strm.write(Buf, 0, Buf != null ? Buf.length : 0);
		byte[][] holder = new byte[1][];
		system.fpc_initialize_array_dynarr(holder, 0);
		holder[0] = Buf;
		SBUtils.releaseArray(holder); 
		Buf = holder[0];
	}

	/**
	 * Reads the whole input stream through streamToBuffer before decoding.
	 */
	public final void loadFromStream(InputStream Strm)
	{
		byte[] Buf = new byte[0];
		Buf = SBUtils.streamToBuffer(Strm, 0);
		this.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
	}

	/**
	 * Uses the same two-call pattern as the TElStream overload; rethrow lets a checked write
	 * exception escape without a throws clause.
	 */
	public final void saveToStream(OutputStream Strm)
	{
		try
		{
			TSBInteger Sz = new TSBInteger();
			byte[] Buf = new byte[0];

			Buf = new byte[0];
			TSBInteger.assign(0).fpcDeepCopy(Sz);
			this.saveToBuffer(Buf, 0, Sz);
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
			this.saveToBuffer(Buf, 0, Sz);
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
			Strm.write(SBUtils.byteArrayToJByteArray(Buf), 0, Buf != null ? Buf.length : 0);
			byte[][] holder = new byte[1][];
			system.fpc_initialize_array_dynarr(holder, 0);
			holder[0] = Buf;
			SBUtils.releaseArray(holder); 
			Buf = holder[0];
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Opens the file with mode 1 and writes the encoded response; the stream is freed even when
	 * saving fails.
	 */
	public final void saveToFile(String FileName)
	{
		TElFileStream FS = null;

		FS = null;
		FS = new TElFileStream(FileName, 1);
		try
		{
			this.saveToStream(FS);
		}
		finally
		{
			Object[] holder = new Object[1]; 
			holder[0] = FS;
			SBUtils.freeAndNil(holder);
			FS = (TElFileStream)holder[0]; 
		}
	}

	/**
	 * Opens the file with mode 0x42 and decodes what loadFromStream reads from it; the stream is
	 * freed even when decoding throws.
	 */
	public final void loadFromFile(String FileName)
	{
		TElFileStream FS = null;

		FS = null;
		FS = new TElFileStream(FileName, 0x42);
		try
		{
			this.loadFromStream(FS);
		}
		finally
		{
			Object[] holder = new Object[1]; 
			holder[0] = FS;
			SBUtils.freeAndNil(holder);
			FS = (TElFileStream)holder[0]; 
		}
	}

	/**
	 * Appends Attr as a new tagged entry of the control sequence and returns its index. Attr is
	 * serialized with the two-call size pattern and stored as a single attribute value. The body
	 * part id is the index plus one, so the first entry gets index 0 and id 1. A new wrapper is
	 * parsed back from the tagged entry and appended, and Attr itself is not stored.
	 */
	public final int addControlAttribute(TElControlAttribute Attr)
	{

		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		int result = 0;
		TElTaggedAttribute TaggedAttr = null;
		TElControlAttribute TmpAttr = null;

		TaggedAttr = null;
		TmpAttr = null;
		Buf = new byte[0];
		TSBInteger.assign(0).fpcDeepCopy(Sz);
		Attr.saveToBuffer(Buf, 0, Sz);
		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
		Attr.saveToBuffer(Buf, 0, Sz);
		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
		TaggedAttr = new TElTaggedAttribute();
		result = this.FPKIResponse.getControlSequence().add(TaggedAttr);
		TaggedAttr.setBodyPartId(result + 1);
		TaggedAttr.setAttrType(Attr.getOID());
		TaggedAttr.getAttrValues().add(new TElAttributeValue(Buf));
		TmpAttr = TElControlAttribute.createInstance(TElControlAttribute.class, TaggedAttr);
		TmpAttr.loadFromTagged(TaggedAttr);
		this.FControlAttributes.add(TmpAttr);
		return result;
	}

	/**
	 * Removes entry Index from both the control sequence and the wrapper list and frees both
	 * objects; using one index for both keeps the lists aligned.
	 */
	public final void removeControlAttribute(int Index)
	{
		try
		{
			TElTaggedAttribute TaggedAttr = null;
			TElControlAttribute Attr = null;

			if ((Index >= 0) && this.FPKIResponse.getControlSequence().getCount() > Index)
			{
				TaggedAttr = (TElTaggedAttribute)this.FPKIResponse.getControlSequence().getItem(Index);
				this.FPKIResponse.getControlSequence().removeAt(Index);
				Object[] holder = new Object[1]; 
				holder[0] = TaggedAttr;
				SBUtils.freeAndNil(holder);
				TaggedAttr = (TElTaggedAttribute)holder[0]; 
				Attr = (TElControlAttribute)this.FControlAttributes.getItem(Index);
				this.FControlAttributes.removeAt(Index);
				Object[] holder1 = new Object[1]; 
				holder1[0] = Attr;
				SBUtils.freeAndNil(holder1);
				Attr = (TElControlAttribute)holder1[0]; 
			}
			else
				throw new Exception("Index out of range");
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Appends a tagged content info whose body part id is its index plus one and returns the
	 * index; CMS and ContentType go to the content info as given.
	 */
	public final int addCMS(byte[] CMS, byte[] ContentType)
	{
		int result = 0;
		TElTaggedContentInfo TaggedContent = null;

		TaggedContent = null;
		TaggedContent = new TElTaggedContentInfo();
		result = this.FPKIResponse.getCMSSequence().add(TaggedContent);
		TaggedContent.setBodyPartId(result + 1);
		TaggedContent.getContentInfo().setContentType(ContentType);
		TaggedContent.getContentInfo().setContent(CMS);
		return result;
	}

	/**
	 * Removes and frees the tagged content at Index; an out-of-range index raises an exception.
	 */
	public final void removeCMS(int Index)
	{
		try
		{
			TElTaggedContentInfo TaggedContent = null;

			if ((Index >= 0) && this.FPKIResponse.getCMSSequence().getCount() > Index)
			{
				TaggedContent = (TElTaggedContentInfo)this.FPKIResponse.getCMSSequence().getItem(Index);
				this.FPKIResponse.getCMSSequence().removeAt(Index);
				Object[] holder = new Object[1]; 
				holder[0] = TaggedContent;
				SBUtils.freeAndNil(holder);
				TaggedContent = (TElTaggedContentInfo)holder[0]; 
			}
			else
				throw new Exception("Index out of range");
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Numbered like addCMS: the index is returned and the body part id is the index plus one.
	 */
	public final int addOtherMsg(byte[] Msg, byte[] ContentType)
	{
		int result = 0;
		TElOtherMsg OtherMsg = null;

		OtherMsg = null;
		OtherMsg = new TElOtherMsg();
		result = this.FPKIResponse.getOtherMsgSequence().add(OtherMsg);
		OtherMsg.setBodyPartId(result + 1);
		OtherMsg.setMsgType(ContentType);
		OtherMsg.setMsgValue(Msg);
		return result;
	}

	public final void removeOtherMsg(int Index)
	{
		try
		{
			TElOtherMsg OtherMsg = null;

			if ((Index >= 0) && this.FPKIResponse.getOtherMsgSequence().getCount() > Index)
			{
				OtherMsg = (TElOtherMsg)this.FPKIResponse.getOtherMsgSequence().getItem(Index);
				this.FPKIResponse.getOtherMsgSequence().removeAt(Index);
				Object[] holder = new Object[1]; 
				holder[0] = OtherMsg;
				SBUtils.freeAndNil(holder);
				OtherMsg = (TElOtherMsg)holder[0]; 
			}
			else
				throw new Exception("Index out of range");
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Returns the body part id of the first stored entry that matches Part, or -1 when nothing
	 * matches or Part is of another type. Control attributes are compared by serializing Part and
	 * each stored entry. A full PKI request is compared by its serialized form against each CMS
	 * entry's raw content, and an other message by its value alone.
	 */
	public final int getBodyPartID(TObject Part)
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		byte[] Buf1 = new byte[0];
		int result = 0;
		TElControlAttribute Ctrl = null;
		TElControlAttribute Ctrl1 = null;
		TElFullPKIRequest CMS = null;
		TElTaggedContentInfo TaggedContent = null;
		TElOtherMsg OtherMsg = null;
		int i = 0;

		result = -1;
		Buf = (byte[])SBUtils.emptyArray();
		Buf1 = (byte[])SBUtils.emptyArray();
		if (Part instanceof TElControlAttribute)
		{
			Ctrl = (TElControlAttribute)Part;
			Buf = new byte[0];
			TSBInteger.assign(0).fpcDeepCopy(Sz);
			Ctrl.saveToBuffer(Buf, 0, Sz);
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
			Ctrl.saveToBuffer(Buf, 0, Sz);
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
			i = 0;
			int stop1 = this.FPKIResponse.getControlSequence().getCount() - 1;
			i = 0;
			if (stop1 >= i)
			{
				i--;
				do
				{
					i++;
					// Each tagged attribute is parsed into a temporary wrapper so it can be
					// re-serialized the same way as Part; the wrapper is freed before a match is
					// returned.
					Ctrl1 = TElControlAttribute.createInstance(TElControlAttribute.class, (TElTaggedAttribute)this.FPKIResponse.getControlSequence().getItem(i));
					if (Ctrl1 != null)
					{
						boolean found = false;
						try
						{
							Ctrl1.loadFromTagged((TElTaggedAttribute)this.FPKIResponse.getControlSequence().getItem(i));
							Buf1 = new byte[0];
							TSBInteger.assign(0).fpcDeepCopy(Sz);
							Ctrl1.saveToBuffer(Buf1, 0, Sz);
							Buf1 = (byte[])system.fpc_setlength_dynarr_generic(Buf1, new byte[TSBInteger.assign(Sz)], false, true); 
							Ctrl1.saveToBuffer(Buf1, 0, Sz);
							Buf1 = (byte[])system.fpc_setlength_dynarr_generic(Buf1, new byte[TSBInteger.assign(Sz)], false, true); 
							if (SBUtils.compareContent(Buf, Buf1))
							{
								result = ((TElTaggedAttribute)this.FPKIResponse.getControlSequence().getItem(i)).getBodyPartId();
								found = true;
							}
						}
						finally
						{
							Object[] holder = new Object[1]; 
							holder[0] = Ctrl1;
							SBUtils.freeAndNil(holder);
							Ctrl1 = (TElControlAttribute)holder[0]; 
						}
						if (found)
							return result;
					}
				} while (stop1 > i);
			}
		}
		else
			if (Part instanceof TElFullPKIRequest)
			{
				CMS = (TElFullPKIRequest)Part;
				Buf = new byte[0];
				TSBInteger.assign(0).fpcDeepCopy(Sz);
				CMS.saveToBuffer(Buf, 0, Sz);
				Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
				CMS.saveToBuffer(Buf, 0, Sz);
				Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true); 
				i = 0;
				int stop = this.FPKIResponse.getCMSSequence().getCount() - 1;
				i = 0;
				if (stop >= i)
				{
					i--;
					do
					{
						i++;
						TaggedContent = (TElTaggedContentInfo)this.FPKIResponse.getCMSSequence().getItem(i);
						if (TaggedContent != null)
						{
							// Only the content bytes are compared, so the content type plays no
							// part in the match.
							Buf1 = TaggedContent.getContentInfo().getContent();
							if (SBUtils.compareContent(Buf, Buf1))
							{
								result = ((TElTaggedContentInfo)this.FPKIResponse.getCMSSequence().getItem(i)).getBodyPartId();
								return result;
							}
						}
					} while (stop > i);
				}
			}
			else
				if (Part instanceof TElOtherMsg)
				{
					OtherMsg = (TElOtherMsg)Part;
					Buf = OtherMsg.getMsgValue();
					i = 0;
					int stop = this.FPKIResponse.getOtherMsgSequence().getCount() - 1;
					i = 0;
					if (stop >= i)
					{
						i--;
						do
						{
							i++;
							OtherMsg = (TElOtherMsg)this.FPKIResponse.getOtherMsgSequence().getItem(i);
							if (OtherMsg != null)
							{
								Buf1 = OtherMsg.getMsgValue();
								if (SBUtils.compareContent(Buf, Buf1))
								{
									result = ((TElOtherMsg)this.FPKIResponse.getOtherMsgSequence().getItem(i)).getBodyPartId();
									return result;
								}
							}
						} while (stop > i);
					}
				}
		// Reached when nothing matched or Part is of another type; both work buffers are released
		// before -1 is returned.
		byte[][] holder = new byte[1][];
		system.fpc_initialize_array_dynarr(holder, 0);
		holder[0] = Buf;
		SBUtils.releaseArray(holder); 
		Buf = holder[0];
		byte[][] holder1 = new byte[1][];
		system.fpc_initialize_array_dynarr(holder1, 0);
		holder1[0] = Buf1;
		SBUtils.releaseArray(holder1); 
		Buf1 = holder1[0];
		return result;
	}

	public TSBFullPKIFormat getStoreFormat()
	{
		TSBFullPKIFormat result = TSBFullPKIFormat.fpfBinary;
		result = this.FStoreFormat;
		return result;
	}

	public void setStoreFormat(TSBFullPKIFormat __fpc_newval__)
	{
		this.FStoreFormat = __fpc_newval__;
	}

	public TElCustomCertStorage getSigningCertificates()
	{
		TElCustomCertStorage result = null;
		result = this.FSigningCertificates;
		return result;
	}

	public void setSigningCertificates(TElCustomCertStorage __fpc_newval__)
	{
		this.FSigningCertificates = __fpc_newval__;
	}

	public TElCustomCertStorage getEncryptionCertificates()
	{
		TElCustomCertStorage result = null;
		result = this.FEncryptionCertificates;
		return result;
	}

	public void setEncryptionCertificates(TElCustomCertStorage __fpc_newval__)
	{
		this.FEncryptionCertificates = __fpc_newval__;
	}

	public TElCustomCertStorage getIssuedCertificates()
	{
		TElCustomCertStorage result = null;
		result = this.FIssuedCertificates;
		return result;
	}

	public TElMemoryCRLStorage getIssuerCRLs()
	{
		TElMemoryCRLStorage result = null;
		result = this.FIssuerCRLs;
		return result;
	}

	/**
	 * Returns a copy of the handler record; changing that copy has no effect here until it is
	 * passed to setOnSignature.
	 */
	public TSBFullPKISignatureEvent getOnSignature()
	{
		TSBFullPKISignatureEvent result = new TSBFullPKISignatureEvent();
		this.FOnSignature.fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies the argument into the field, so later changes to the argument are not seen.
	 */
	public void setOnSignature(TSBFullPKISignatureEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(this.FOnSignature);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	// Rethrows any throwable without having to declare it
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		// The unchecked cast lets a checked exception leave methods that declare none; the return
		// type exists only so callers can write throw rethrow(e).
		throw (T)t;
	}
}
