/*
 * Reads a PE executable from a stream or file, pulls out its Authenticode signature block with any
 * nested signatures, and writes the file back with that block rewritten in place, appended or
 * stripped. open resets state through close and runs readStream. readStream checks the DOS and PE
 * headers and records the header offset, the stored checksum and the security directory entry. It
 * then parses any block and makes one calcStream pass that caches file digests and both checksums.
 * save and addSignature rely on that shared state and guard it with checkLoaded and checkReadOnly;
 * FBuffer exists only for the length of one pass.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBProgressEvent;

import org.freepascal.rtl.system;

public class TElAuthenticodeManager extends TSBBaseObject
{
	/**
	 * Progress handler; doProgress calls it only when its method code is set.
	 */
	protected TSBProgressEvent FOnProgress;
	/**
	 * Cached file digests indexed by digest algorithm ordinal 0 to 10. They are filled by
	 * finishHashes during open and on demand by getDigest, and released by clearDigests.
	 */
	protected byte[][] FDigests = new byte[11][];

	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElAuthenticodeManager()
	{
		super();
		system.fpc_initialize_array_dynarr(FDigests, 0);
		FOnProgress = new TSBProgressEvent();
		FActualChecksum = 0;
		FBaseChecksum = new TElAuthenticodeChecksum();
		FBuffer = new byte[0];
		// Default chunk size in bytes; calcStream and both save paths allocate FBuffer with this
		// length for the duration of one pass.
		FBufferSize = 102400;
		FPadding = new byte[0];
		FPEDelta64Bit = 0;
		FPEHeaderOffset = 0;
		FPESignatureOffset = 0;
		FPESignatureSize = 0;
		// Starts read-only so signatures cannot be changed before a file is loaded; readStream
		// sets the real value.
		FReadOnly = true;
		FSignatures = new ArrayList();
		FSpecifiedChecksum = 0;
		FStream = null;
		FStreamOwned = false;
	}
	
	/**
	 * The stream is not owned, so close later only forgets it. The result comes from readStream:
	 * an unsigned PE file still loads but returns false.
	 */
	public boolean open(TElStream Stream)
	{
		boolean result;
		// Runs first so a previously owned stream is freed and the last file's signatures, digests
		// and offsets are dropped before any new header is read.
		close();
		if (SBStreams.streamPosition(Stream) != 0)
		{
			SBStreams.streamRewind(Stream);
		}
		FStream = Stream;
		FStreamOwned = false;
		result = readStream(Stream);
		return result;
	}
	
	public boolean open(String FileName)
	{
		boolean result;
		close();
		// This stream is owned, so clear frees it on the next open, close or Destroy.
		FStream = new TElFileStream(FileName, 66);
		FStreamOwned = true;
		result = readStream(FStream);
		return result;
	}
	
	public final void save(TElStream NewStream)
	{
		checkLoaded();
		// A nonzero offset means the file already had a signature block. Changing it requires that
		// block to end the file. Remaining signatures are then rewritten at the old offset; with
		// none left, the block is cut off and the directory entry zeroed.
		if (FPESignatureOffset != 0)
		{
			checkReadOnly();
			if (FSignatures.getCount() != 0)
			{
				saveSignedFile(FStream, NewStream, false);
			}
			else
			{
				saveUnsignedFile(FStream, NewStream, true);
			}
		}
		else
		{
			// With no existing block no read-only check is made: added signatures are appended
			// after the padding from calcPadding, or the file is copied with only its checksum
			// corrected.
			if (FSignatures.getCount() != 0)
			{
				saveSignedFile(FStream, NewStream, true);
			}
			else
			{
				saveUnsignedFile(FStream, NewStream, false);
			}
		}
	}
	
	public final void save(final String NewFileName)
	{
		TElFileStream fileStream = null;
		checkLoaded();
		// The file stream is freed in the finally block even when save throws.
		fileStream = new TElFileStream(NewFileName, 65);
		try
		{
			save(fileStream);
		}
		finally
		{
			Object[] freeRef = new Object[] { fileStream };
			SBUtils.freeAndNil(freeRef);
			fileStream = (TElFileStream) freeRef[0];
		}
	}
	
	public final void close()
	{
		clear();
	}
	
	/**
	 * Every validation failure raises error 9217. The signature is computed at once and appended
	 * to the list. It becomes the outer signature only if the list was empty; otherwise
	 * assembleSignatures saves it as a nested one. On failure the new object is freed and the
	 * exception rethrown, leaving the list unchanged.
	 */
	public final TElAuthenticodeSignature addSignature(TSBAuthenticodeDigestAlgorithm DigestAlgorithm, TElX509Certificate SigningCertificate, TSBAuthenticodeStatementType StatementType, final String Description, final String URL, boolean IncludeSigningTime)
	{
		TElAuthenticodeSignature newSig = null;
		checkLoaded();
		checkReadOnly();
		if (DigestAlgorithm.fpcOrdinal() == 0)
			throw new EElAuthenticodeError(9217, "Invalid algorithm or unsupported algorithm");
		if (StatementType.fpcOrdinal() == 0)
			throw new EElAuthenticodeError(9217, "Statement type cannot have \"unknown\" value");
		if (SigningCertificate == null)
			throw new EElAuthenticodeError(9217, "Signing certificate cannot be null/nil");
		if (!SigningCertificate.getPrivateKeyExists())
			throw new EElAuthenticodeError(9217, "The signing certificate must have its private key available");
		newSig = new TElAuthenticodeSignature(this);
		try
		{
			newSig.init(DigestAlgorithm, SigningCertificate, StatementType, Description, URL, IncludeSigningTime);
			newSig.calcSignature();
		}
		catch(Throwable exception)
		{
			Object[] freeRef = new Object[] { newSig };
			SBUtils.freeAndNil(freeRef);
			newSig = (TElAuthenticodeSignature) freeRef[0];
			throw exception;
		}
		FSignatures.add(newSig);
		return newSig;
	}
	
	/**
	 * Removes and then reinserts, so NewIndex counts positions in the shortened list; moving index
	 * 0 to 2 in a list of three puts that signature last. Only index 0 is saved as the outer
	 * signature.
	 */
	public final void moveSignature(int CurrentIndex, int NewIndex)
	{
		TElAuthenticodeSignature signature = null;
		if (NewIndex != CurrentIndex)
		{
			checkReadOnly();
			signature = getSignatures(CurrentIndex);
			FSignatures.remove(CurrentIndex);
			FSignatures.add(NewIndex,signature);
		}
	}
	
	public final void removeSignature(int Index)
	{
		checkReadOnly();
		// The signature goes to freeAndNil through the protected overload, so references obtained
		// earlier from getSignatures must not be used afterwards.
		removeSignature(getSignatures(Index));
	}
	
	public final void removeSignatures()
	{
		// Empties the list without the read-only check that removeSignature makes; a later save
		// still performs that check when the file had a block.
		clearSignatures();
	}
	
	/**
	 * Checksum over every byte of the file except the 4-byte stored checksum field, computed
	 * during open; compare it with getSpecifiedChecksum to see whether the header value is
	 * current.
	 */
	public int getActualChecksum()
	{
		int result = 0;
		result = FActualChecksum;
		return result;
	}

	
	public boolean getReadOnly()
	{
		boolean result = false;
		result = FReadOnly;
		return result;
		
	}
	
	public final TElAuthenticodeSignature getSignatures(int Index)
	{
		TElAuthenticodeSignature result = null;
		result = getSignature(Index);
		return result;
	}

	
	public final int getSignatureCount()
	{
		int result = 0;
		result = FSignatures.getCount();
		return result;
	}

	
	/**
	 * Value read from the header at PE header offset plus 88.
	 */
	public int getSpecifiedChecksum()
	{
		int result = 0;
		result = FSpecifiedChecksum;
		return result;
	}

	
	public int getBufferSize()
	{
		int result = 0;
		result = FBufferSize;
		return result;
	}
	

	/**
	 * Takes effect at the next pass, which allocates FBuffer with this length; the chunk loops
	 * only advance with a positive size.
	 */
	public void setBufferSize(final int value)
	{
		FBufferSize = value;
	}

	
	public TSBProgressEvent getOnProgress()
	{
		// Callers get their own object filled through fpcDeepCopy; changing it does not alter the
		// handler in use.
		TSBProgressEvent result = new TSBProgressEvent();
		FOnProgress.fpcDeepCopy(result);
		return result;
	}
	

	public void setOnProgress(final TSBProgressEvent value)
	{
		value.fpcDeepCopy(FOnProgress);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	/**
	 * Index 0 is the outer signature written into the file; later entries are saved as its nested
	 * signatures.
	 */
	protected ArrayList FSignatures;
	protected TElStream FStream;
	/**
	 * True only when open created the stream from a file name.
	 */
	protected boolean FStreamOwned;
	protected boolean FReadOnly;
	/**
	 * Holds an unsigned 32-bit value in an int, hence the & 0xffffffffL masks wherever it becomes
	 * a position; zero means nothing is loaded.
	 */
	protected int FPEHeaderOffset;
	/**
	 * Offset and size come from the security directory entry and are both zero for an unsigned
	 * file.
	 */
	protected int FPESignatureOffset;
	protected int FPESignatureSize;
	/**
	 * 16 for PE32+ files and 0 otherwise; added to every security directory position.
	 */
	protected int FPEDelta64Bit;
	protected int FSpecifiedChecksum;
	protected int FActualChecksum;
	protected int FBufferSize;
	protected byte[] FBuffer;
	/**
	 * Empty unless the file is unsigned and its size is not a multiple of 16.
	 */
	protected byte[] FPadding;
	/**
	 * Fed during open with every byte except the checksum field, the security directory entry and
	 * the signature block, so saveUnsignedFile can finish it without reading the file again.
	 */
	protected TElAuthenticodeChecksum FBaseChecksum;
	
	/**
	 * Computes the digest of FStream for one algorithm on first request, over the same byte ranges
	 * calcStream hashes, and caches it until clearDigests runs. The returned array comes from
	 * SBUtils.cloneArray of the cached entry.
	 */
	protected final byte[] getDigest(TSBAuthenticodeDigestAlgorithm DigestAlgorithm)
	{
		byte[] result = new byte[0];
		TElHashFunction[] tempArr = new TElHashFunction[0];
		TElHashFunction[][] tempRef = null;
		Object[] freeRef = null;
		if (DigestAlgorithm.fpcOrdinal() == 0)
			throw new EElAuthenticodeError(9217, "Invalid algorithm or unsupported algorithm");
		if (FDigests[DigestAlgorithm.fpcOrdinal()] == null || FDigests[DigestAlgorithm.fpcOrdinal()].length == 0)
		{
			tempRef = new TElHashFunction[][] { tempArr };
			SBAuthenticode.hfaSetLength(tempRef, 1);
			tempArr = tempRef[0];
			tempArr[0] = new TElHashFunction(SBAuthenticode.getDigestAlgorithm(DigestAlgorithm), (TElCustomCryptoProvider) null);
			try
			{
				// Passing no checksum and false for the base checksum keeps this extra pass from
				// changing FActualChecksum or FBaseChecksum.
				calcStream(FStream, null, false, tempArr);
				FDigests[DigestAlgorithm.fpcOrdinal()] = tempArr[0].finish();
			}
			finally
			{
				freeRef = new Object[] { tempArr[0] };
				SBUtils.freeAndNil(freeRef);
				tempArr[0] = (TElHashFunction) freeRef[0];
				tempRef = new TElHashFunction[][] { tempArr };
				SBAuthenticode.hfaSetLength(tempRef, 0);
				tempArr = tempRef[0];
			}
		}
		result = SBUtils.cloneArray(FDigests[DigestAlgorithm.fpcOrdinal()]);
		return result;
	}

	protected final void checkLoaded()
	{
		// Loaded means a stream is held and a nonzero PE header offset was read from it.
		if ((FStream == null) || (FPEHeaderOffset == 0))
			throw new EElAuthenticodeError(9224, "No PE file open");
	}
	
	protected final void checkReadOnly()
	{
		// FReadOnly is false only after readStream found either no signature block or one ending
		// exactly at the file end.
		if (FReadOnly == true)
			throw new EElAuthenticodeError(9225, "Authenticode block is not at the file end so, it's not safe to remove it");
	}
	
	/**
	 * Maps each hash back to its Authenticode algorithm and stores the finished digest in the
	 * matching FDigests slot; null entries are skipped and the starting value of alg is always
	 * overwritten before use.
	 */
	protected final void finishHashes(TElHashFunction[] Hashes)
	{
		
		int i;
		int j;
		TSBAuthenticodeDigestAlgorithm alg;
		
		j = Hashes.length;
		if (j != 0)
		{
			alg = TSBAuthenticodeDigestAlgorithm.acdUnknown;
			for (i = 0; i < j; i++)
			{
				if (Hashes[i] != null)
				{
					alg = SBAuthenticode.getAuthenticodeDigestAlgorithm(Hashes[i].getAlgorithm());
					FDigests[alg.fpcOrdinal()] = Hashes[i].finish();
				}
			}
		}

	}
	
	/**
	 * Gives each distinct file digest algorithm among the loaded signatures a slot in a compact
	 * hash array, then makes a single pass computing those digests and the full checksum. For
	 * example, signatures using algorithms A, B and A map A to slot 0 and B to slot 1, so total is
	 * 2 and two hash objects are created.
	 */
	protected final void calcStream(TElStream Stream)
	{
		
		int i;
		int total;
		int[] hashIndices = new int[11];
		TSBAuthenticodeDigestAlgorithm alg;
		TElHashFunction[] hashes = new TElHashFunction[0];
		TElHashFunction[][] hashesRef = null;
		TElAuthenticodeChecksum checksum = null;
		Object[] freeRef = null;
		
		total = 0;
		// With no signatures hashIndices stays all zero. That is harmless because total stays 0,
		// the hash array is empty and the fill loop below is skipped.
		if (FSignatures.getCount() != 0)
		{
			// -1 marks an algorithm that no signature needs.
			for (i = 0; i <= 10; i++)
			{
				alg = (TSBAuthenticodeDigestAlgorithm) TSBAuthenticodeDigestAlgorithm.fpcValueOf(i);
				hashIndices[alg.fpcOrdinal()] = -1;
			}
			for (i = 0; i < FSignatures.getCount(); i++)
			{
				if (hashIndices[((TElAuthenticodeSignature)FSignatures.getItem(i)).getFileDigestAlgorithm().fpcOrdinal()] < 0)
				{
					hashIndices[((TElAuthenticodeSignature)FSignatures.getItem(i)).getFileDigestAlgorithm().fpcOrdinal()] = total;
					total++;
				}
			}
		}
		hashesRef = new TElHashFunction[][] { hashes };
		SBAuthenticode.hfaSetLength(hashesRef, total);
		hashes = hashesRef[0];
		checksum = new TElAuthenticodeChecksum();
		try
		{
			if (hashes.length != 0)
			{
				for (i = 0; i <= 10; i++)
				{
					alg = (TSBAuthenticodeDigestAlgorithm) TSBAuthenticodeDigestAlgorithm.fpcValueOf(i);
					if (hashIndices[alg.fpcOrdinal()] >= 0)
					{
						hashes[hashIndices[alg.fpcOrdinal()]] = new TElHashFunction(SBAuthenticode.getDigestAlgorithm(alg), (TElCustomCryptoProvider) null);
					}
				}
			}
			
			// CalcBaseChecksum true makes this same pass also feed FBaseChecksum.
			calcStream(Stream, checksum, true, hashes);
			// Finishing with the stream size covers the whole file except the stored checksum
			// field.
			FActualChecksum = checksum.finish((int) SBStreams.streamSize(Stream));
			finishHashes(hashes);
		}
		finally
		{
			// Hash objects and the checksum are freed even when hashing fails or the progress
			// handler cancels.
			for (i = 0; i < hashes.length; i++)
			{
				freeRef = new Object[] { hashes[i] };
				SBUtils.freeAndNil(freeRef);
				hashes[i] = (TElHashFunction) freeRef[0];
			}
			freeRef = new Object[] { checksum };
			SBUtils.freeAndNil(freeRef);
			checksum = (TElAuthenticodeChecksum) freeRef[0];
		}
	}
	
	/**
	 * The handler receives Total before Current. Setting cancel aborts with error 9218, which
	 * travels out of open, save or getDigest.
	 */
	protected final void doProgress(long Current, long Total)
	{
		TSBBoolean cancel = new TSBBoolean();
		TSBBoolean.assign(false).fpcDeepCopy(cancel);
		if (FOnProgress.method.code != null)
		{
			FOnProgress.invoke(this, Total, Current, cancel);
			if (TSBBoolean.assign(cancel))
				throw new EElAuthenticodeError(9218, "Operation cancelled");
		}
	}
	
	protected final TElAuthenticodeSignature getSignature(int Index)
	{
		TElAuthenticodeSignature result = null;
		result = TElAuthenticodeSignature.class.cast(ArrayList.class.cast(FSignatures).getItem(Index));
		return result;
	}
	
	/**
	 * Clamps NewIndex into the list: with three signatures 7 becomes 2 and -1 becomes 0. A
	 * signature not in the list is ignored, and the index overload still applies the read-only
	 * check.
	 */
	protected final void moveSignature(TElAuthenticodeSignature Signature, int NewIndex)
	{
		int curIndex = FSignatures.indexOf(Signature);
		if (curIndex >= 0)
		{
			if (NewIndex < 0)
				NewIndex = 0;
			else if (NewIndex >= FSignatures.getCount())
				NewIndex = FSignatures.getCount() - 1;
			moveSignature(curIndex, NewIndex);
		}
	}
	
	protected final void removeSignature(TElAuthenticodeSignature Signature)
	{
		// Removed from the list before being freed, so the list never holds a freed object.
		FSignatures.remove(Signature);
		Object[] freeRef = new Object[] { Signature };
		SBUtils.freeAndNil(freeRef);
		Signature = (TElAuthenticodeSignature) freeRef[0];
	}
	
	protected final void clearSignatures()
	{
		TElAuthenticodeSignature tempSignature;
		Object[] freeRef = null;
		// Each slot is set to null before its object is freed, and the list is emptied afterwards.
		for (int i = 0; i < FSignatures.getCount(); i++)
		{
			tempSignature = TElAuthenticodeSignature.class.cast(ArrayList.class.cast(FSignatures).getItem(i));
			ArrayList.class.cast(FSignatures).setItem(i, null);
			freeRef = new Object[] { tempSignature };
			SBUtils.freeAndNil(freeRef);
			tempSignature = (TElAuthenticodeSignature) freeRef[0];
		}
		ArrayList.class.cast(FSignatures).clear();
	}
	
	/**
	 * Releases every cached digest so getDigest recomputes for the next file.
	 */
	protected final void clearDigests()
	{
		TSBAuthenticodeDigestAlgorithm alg;
		byte[][] digestRef = new byte[1][];
		for (int i = 0; i <= 10; i++)
		{
			alg = (TSBAuthenticodeDigestAlgorithm) TSBAuthenticodeDigestAlgorithm.fpcValueOf(i);
			digestRef[0] = FDigests[alg.fpcOrdinal()];
			SBUtils.releaseArray(digestRef);
			FDigests[alg.fpcOrdinal()] = digestRef[0];
		}
	}
	
	/**
	 * Returns all per-file state to the not-loaded values, with FReadOnly back to true. An
	 * external stream is only forgotten; a stream opened from a file name is freed.
	 */
	protected final void clear()
	{
		byte[][] arrayRef = new byte[1][];
		clearSignatures();
		clearDigests();
		FActualChecksum = 0;
		FBaseChecksum.clear();
		arrayRef[0] = FBuffer;
		SBUtils.releaseArray(arrayRef);
		FBuffer = arrayRef[0];
		arrayRef[0] = FPadding;
		SBUtils.releaseArray(arrayRef);
		FPadding = arrayRef[0];
		FPEDelta64Bit = 0;
		FPEHeaderOffset = 0;
		FPESignatureOffset = 0;
		FPESignatureSize = 0;
		FReadOnly = true;
		FSpecifiedChecksum = 0;
		if (!FStreamOwned)
		{
			FStream = null;
		}
		else
		{
			Object[] freeRef = new Object[] { FStream };
			SBUtils.freeAndNil(freeRef);
			FStream = (TElStream) freeRef[0];
		}
	}
	
	/**
	 * Returns true only when a signature block was found and parsed. Any header or block error
	 * throws, which leaves the manager partly filled until the next close or open.
	 */
	protected final boolean readStream(TElStream Stream)
	{
		boolean result;
		byte[] tempBytes= new byte[0];
		byte[][] tempRef = new byte[1][];

		// The license checks run before any byte is read and throw EElLicenseError when the
		// package is not enabled.
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(1))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if ((SBUtils.getTimeLen() & 0xffffffffL) != 1L)
		{
			SBAuthenticode.tickCounter();
		}
		
		result = false;
		// 64 bytes is the least needed to read the header offset stored at position 60.
		if (SBStreams.streamSize(Stream) < 64)
			throw new EElAuthenticodeError(9219, "File size is too small, so it is not a correct EXE-file");
		tempBytes = new byte[4];
		
		tempRef[0] = tempBytes;
		SBStreams.streamRead(Stream, tempRef, 0, 2);
		tempBytes = tempRef[0];
		
		if (tempBytes[0] != 0x4D /* 'M' */ || tempBytes[1] != 0x5A /* 'Z' */)
			throw new EElAuthenticodeError(9220, "The file seems not to be a valid EXE-file as it doesn't contain a correct MZ stamp");
		// e_lfanew: offset of the PE header
		SBStreams.streamSetPosition(Stream, 60);
		tempRef[0] = tempBytes;
		SBStreams.streamRead(Stream, tempRef, 0, 4);
		tempBytes = tempRef[0];
		FPEHeaderOffset = SBAuthenticode.bytesToUInt32(tempBytes, 0);
		// The offset is compared as unsigned: a header at 128 needs a file of at least 288 bytes
		// so the fields read below exist.
		if (((FPEHeaderOffset + 160) & 0xffffffffL) > SBStreams.streamSize(Stream))
			throw new EElAuthenticodeError(9221, "PE header offset %d is greater then file size %d", FPEHeaderOffset + 160,(int) SBStreams.streamSize(Stream));
		SBStreams.streamSetPosition(Stream, FPEHeaderOffset & 0xffffffffL);
		tempRef[0] = tempBytes;
		SBStreams.streamRead(Stream, tempRef, 0, 4);
		tempBytes = tempRef[0];
		if (tempBytes[0] != 80 || tempBytes[1] != 69 || tempBytes[2] != 0x0 || tempBytes[3] != 0x0)
			throw new EElAuthenticodeError(9221, "The file seems not to be a valid PE-file as it doesn't contain a correct PE stamp");
		// Skips the 20-byte COFF file header after the 4-byte stamp to reach the optional header
		// magic.
		if (!( (SBStreams.streamPosition(Stream) + 20) < SBStreams.streamSize(Stream) ))
			throw new EElAuthenticodeError(9219, "File size is too small, so it is not a correct EXE-file");
		SBStreams.streamSetPosition(Stream, SBStreams.streamPosition(Stream) + 20);
		tempRef[0] = tempBytes;
		SBStreams.streamRead(Stream, tempRef, 0, 2);
		tempBytes = tempRef[0];

		// optional header magic 0x20B: PE32+ has a larger header before the data directories
		if ((tempBytes[0] == 11) && (tempBytes[1] == 2))
		{
			FPEDelta64Bit = 8 * 2;
		}
		SBStreams.streamSetPosition(Stream, (FPEHeaderOffset + 88) & 0xffffffffL);
		tempRef[0] = tempBytes;
		SBStreams.streamRead(Stream, tempRef, 0, 4);
		tempBytes = tempRef[0];
		// The checksum field sits at the same place for PE32 and PE32+, so FPEDelta64Bit is not
		// added; for a header at 128 it is at 216.
		FSpecifiedChecksum = SBAuthenticode.bytesToUInt32(tempBytes, 0);
		// security (certificate table) data directory entry
		SBStreams.streamSetPosition(Stream, (FPEHeaderOffset + 152 + FPEDelta64Bit) & 0xffffffffL);
		tempRef[0] = tempBytes;
		SBStreams.streamRead(Stream, tempRef, 0, 4);
		tempBytes = tempRef[0];
		// Offset and size are read back to back from the same entry.
		FPESignatureOffset = SBAuthenticode.bytesToUInt32(tempBytes, 0);
		tempRef[0] = tempBytes;
		SBStreams.streamRead(Stream, tempRef, 0, 4);
		tempBytes = tempRef[0];
		FPESignatureSize = SBAuthenticode.bytesToUInt32(tempBytes, 0);
		// A nonzero offset needs a nonzero size and a block that fits in the file. A zero offset
		// forces the size to zero so later code ignores whatever size was stored.
		if (FPESignatureOffset != 0)
		{
			if ( (FPESignatureSize == 0) || (((FPESignatureOffset + FPESignatureSize) & 0xffffffffL) > SBStreams.streamSize(Stream)) )
				throw new EElAuthenticodeError(9223, "Signature parameters are invalid");
		}
		else
			FPESignatureSize = 0;
		if (FPESignatureOffset != 0)
		{
			SBStreams.streamSetPosition(Stream, FPESignatureOffset & 0xffffffffL);
			tempBytes = new byte[FPESignatureSize];
			tempRef[0] = tempBytes;
			SBStreams.streamRead(Stream, tempRef, 0, FPESignatureSize);
			tempBytes = tempRef[0];
			parseAuthenticode(tempBytes);
			result = true;
		}
		tempBytes = null;
		// A block that does not end the file keeps it read-only, because both save paths cut or
		// rewrite the file at the block's offset and would lose anything after it. An unsigned
		// file is always writable.
		if (result)
		{
			if (((FPESignatureOffset + FPESignatureSize) & 0xffffffffL) != SBStreams.streamSize(Stream))
				FReadOnly = true;
			else
				FReadOnly = false;
		}
		else
			FReadOnly = false;
		// calcPadding must run before calcStream, since for an unsigned file the hashes also cover
		// the padding bytes.
		calcPadding();
		calcStream(Stream);
		return result;

	}
	
	/**
	 * Each entry is one nested signature's encoded bytes, loaded into its own signature after the
	 * outer one. Each signature is added to the list before loading so order is kept. On a load
	 * error it is removed and freed, and the exception is rethrown only when
	 * defaultExceptionHandler says so, so the remaining entries can still load.
	 */
	protected final void loadNestedAuthenticode(TElByteArrayList Storage)
	{
		TElMemoryStream stream = null;
		TElAuthenticodeSignature nestedSig = null;
		Object[] freeRef = null;
		for (int i = 0; i < Storage.getCount(); i++)
		{
			stream = new TElMemoryStream();
			try
			{
				SBStreams.streamWrite(stream, Storage.getItem(i), 0, Storage.getItem(i).length);
				SBStreams.streamRewind(stream);
				nestedSig = new TElAuthenticodeSignature(this);
				try
				{
					FSignatures.add(nestedSig);
					nestedSig.load(stream, false);
					// Clearing the local reference keeps the outer handler from freeing a stream
					// already handed to load.
					stream = null;
				}
				catch (Exception exception)
				{
					FSignatures.remove(nestedSig);
					freeRef = new Object[] { nestedSig };
					SBUtils.freeAndNil(freeRef);
					nestedSig = (TElAuthenticodeSignature) freeRef[0];
					if (SBUtils.defaultExceptionHandler(exception))
						throw exception;
				}
			}
			catch (Throwable exception)
			{
				freeRef = new Object[] { stream };
				SBUtils.freeAndNil(freeRef);
				stream = (TElMemoryStream) freeRef[0];
				throw exception;
			}
		}
	}
	
	/**
	 * Buffer is the raw security block: a 4-byte length that must equal the buffer length, a
	 * 4-byte revision and type word, then the PKCS#7 data from byte 8. Malformed blocks raise
	 * error 9223.
	 */
	protected final void parseAuthenticode(byte[] Buffer)
	{
		TElMemoryStream stream = null;
		int signatureLength;
		TElPKCS7Attributes unsAttrs = null;
		TElAuthenticodeSignature authenticode = null;
		Object[] freeRef = null;
		int i;
		
		if (Buffer.length > 8)
		{
			signatureLength = SBAuthenticode.bytesToUInt32(Buffer, 0);
			if (Buffer.length == signatureLength)
			{
				// WIN_CERTIFICATE revision 0x0200, type PKCS#7 signed data
				if (SBAuthenticode.bytesToUInt32(Buffer, 4) == 131584)
				{
					stream = new TElMemoryStream();
					try
					{
						SBStreams.streamWrite(stream, Buffer, 8, signatureLength - 8);
						SBStreams.streamRewind(stream);
						authenticode = new TElAuthenticodeSignature(this);
						try
						{
							authenticode.load(stream, true);
							// The stream now belongs to the signature, so the finally block is
							// given null instead.
							stream = null;
							FSignatures.add(authenticode);
						}
						catch(Throwable exception)
						{
							freeRef = new Object[] { authenticode };
							SBUtils.freeAndNil(freeRef);
							authenticode = (TElAuthenticodeSignature) freeRef[0];
							throw exception;
						}
					}
					finally
					{
						freeRef = new Object[] { stream };
						SBUtils.freeAndNil(freeRef);
						stream = (TElMemoryStream) freeRef[0];
					}
					// Nested-signature attributes of the outer signature become separate list
					// entries and are removed from its unsigned attributes; assembleSignatures
					// supplies them again from the list at save time. i advances only when nothing
					// was removed, since a removal shifts the next attribute into slot i.
					unsAttrs = authenticode.FMessage.getSignature(0).getCustomUnsignedAttributes();
					i = 0;
					while (i < unsAttrs.getCount())
					{
						if (SBUtils.compareContent(unsAttrs.getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_SPC_NESTED_SIGNATURE)))
						{
							loadNestedAuthenticode(unsAttrs.getValue(i));
							unsAttrs.remove(i);
						}
						else
							i++;
					}
				}
				else
					throw new EElAuthenticodeError(9223, "There is no \"magic\" number, the signature must be corrupted");
			}
			else
				throw new EElAuthenticodeError(9223, "Actual signature size differs from the size stored in the signature");
		}
		else
			throw new EElAuthenticodeError(9223, "Signature section is too small, so it must be corrupted");
	}
	
	/**
	 * Copies from FromStream's current position up to EndPosition in chunks of at most
	 * FBuffer.length, feeding Checksum when given and reporting the reached position after each
	 * chunk. The caller must have allocated FBuffer; nothing is copied if the source is already at
	 * or past EndPosition. For example, 250000 bytes with a 102400-byte buffer go as 102400,
	 * 102400 and 45200.
	 */
	protected final void copyStreamPart(TElStream FromStream, TElStream ToStream, long EndPosition, long Total, TElAuthenticodeChecksum Checksum)
	{
		int toProcess;
		int readySize;
		byte[][] bufferRef = new byte[1][];
		toProcess = (int) (EndPosition - SBStreams.streamPosition(FromStream));
		while (toProcess > 0)
		{
			readySize = (int) SBUtils.min(toProcess, FBuffer.length);
			bufferRef[0] = FBuffer;
			SBStreams.streamRead(FromStream, bufferRef, 0, readySize);
			FBuffer = bufferRef[0];
			if (Checksum != null)
				Checksum.update(FBuffer, 0, readySize);
			SBStreams.streamWrite(ToStream, FBuffer, 0, readySize);
			toProcess -= readySize;
			doProgress(EndPosition - toProcess, Total);
		}
	}
	
	/**
	 * Serializes signatures 1 and later on their own, then has the first signature save itself
	 * with those blobs as nested data; with one signature nestedSigs stays null. Needs at least
	 * one signature, which save ensures before choosing saveSignedFile.
	 */
	protected final byte[] assembleSignatures(TElStream OriginalStream)
	{
		byte[] result = new byte[0];
		int i;
		TElAuthenticodeSignature sig = null;
		byte[] buffer = new byte[0];
		TElByteArrayList nestedSigs = null;
		nestedSigs = null;
		
		try
		{
			if (FSignatures.getCount() > 1)
			{
				nestedSigs = new TElByteArrayList();
				for (i = 1; i <= FSignatures.getCount() - 1; i++)
				{
					sig = TElAuthenticodeSignature.class.cast(FSignatures.getItem(i));
					buffer = sig.save(null, false);
					nestedSigs.add(buffer);
					buffer = null;
				}
			}
			result = TElAuthenticodeSignature.class.cast(FSignatures.getItem(0)).save(nestedSigs, true);
		}
		finally
		{
			Object[] freeRef = new Object[] { nestedSigs };
			SBUtils.freeAndNil(freeRef);
			nestedSigs = (TElByteArrayList) freeRef[0];
		}
		return result;
	}
	
	/**
	 * Feeds one byte range to each non-null target, so a single read serves the actual checksum,
	 * the base checksum and every digest.
	 */
	protected final void calcBuffer(byte[] Buffer, int Offset, int Size, TElAuthenticodeChecksum Checksum1, TElAuthenticodeChecksum Checksum2, TElHashFunction[] Hashes)
	{
		int i;
		if (Checksum1 != null)
			Checksum1.update(Buffer, Offset, Size);
		if (Checksum2 != null)
			Checksum2.update(Buffer, Offset, Size);
		for (i = 0; i <= Hashes.length - 1; i++)
		{
			if (Hashes[i] != null)
				Hashes[i].update(Buffer, Offset, Size);
		}
	}
	
	protected final void calcBuffer(byte[] Buffer, TElAuthenticodeChecksum Checksum1, TElAuthenticodeChecksum Checksum2, TElHashFunction[] Hashes)
	{
		calcBuffer(Buffer, 0, Buffer.length, Checksum1, Checksum2, Hashes);
	}
	
	/**
	 * Same chunked walk as copyStreamPart, but the bytes only go through calcBuffer and nothing is
	 * written.
	 */
	protected final void calcPart(TElStream Stream, long ToPosition, long Total, TElAuthenticodeChecksum Checksum1, TElAuthenticodeChecksum Checksum2, TElHashFunction[] Hashes)
	{
		int toGo;
		int ToRead;
		byte[][] bufferRef = new byte[1][];
		toGo = (int) (ToPosition - SBStreams.streamPosition(Stream));
		while (toGo > 0)
		{
			ToRead = (int) SBUtils.min(toGo, FBuffer.length);
			bufferRef[0] = FBuffer;
			SBStreams.streamRead(Stream, bufferRef, 0, ToRead);
			FBuffer = bufferRef[0];
			calcBuffer(FBuffer, 0, ToRead, Checksum1, Checksum2, Hashes);
			toGo -= ToRead;
			doProgress(ToPosition - toGo, Total);
		}
	}
	
	/**
	 * Only acts on unsigned files; a signed file keeps FPadding as clear left it. A 1000-byte file
	 * has remainder 8, so 8 padding bytes put a new block at 1008.
	 */
	protected final void calcPadding()
	{
		long streamSizeVal;
		if (FPESignatureOffset == 0)
		{
			streamSizeVal = SBStreams.streamSize(FStream);
			// a new signature block is placed on a 16-byte boundary
			if ((streamSizeVal & 0xF) != 0)
			{
				FPadding = new byte[(int) (16 - (streamSizeVal & 0xF))];
				SBUtils.fillChar(FPadding, 0, (byte) (FPadding.length & 0xff), 0);
			}
			else
			{
				FPadding = new byte[0];
			}
		}
	}
	
	/**
	 * Splits the file at the checksum field, the security directory entry and the signature block.
	 * Checksum gets every byte but the 4 checksum bytes, while Hashes and the base checksum also
	 * skip the entry and the block. For a PE32 header at 128, bytes 0 to 215 are hashed, 216 to
	 * 219 skipped, 220 to 279 hashed, 280 to 287 go only to Checksum, and hashing resumes at 288.
	 */
	protected final void calcStream(TElStream Stream, TElAuthenticodeChecksum Checksum, boolean CalcBaseChecksum, TElHashFunction[] Hashes)
	{
		long streamSizeVal;
		long currentPos;
		TElAuthenticodeChecksum bChecksum = null;
		TElHashFunction[] noHashes = new TElHashFunction[0];
		TElHashFunction[][] noHashesRef = null;
		FBuffer = new byte[FBufferSize];
		try
		{
			if (CalcBaseChecksum)
				bChecksum = FBaseChecksum;
			noHashesRef = new TElHashFunction[][] { noHashes };
			SBAuthenticode.hfaSetLength(noHashesRef, 0);
			noHashes = noHashesRef[0];
			SBStreams.streamRewind(Stream);
			streamSizeVal = SBStreams.streamSize(Stream);
			doProgress(0, streamSizeVal);
			// the checksum field and the security directory entry are excluded from the hashes
			currentPos = (FPEHeaderOffset + 88) & 0xffffffffL;
			calcPart(Stream, currentPos, streamSizeVal, Checksum, bChecksum, Hashes);
			// The stored checksum is stepped over without feeding any target.
			SBStreams.streamSkip(Stream, 4);
			currentPos = (FPEHeaderOffset + 152 + FPEDelta64Bit) & 0xffffffffL;
			calcPart(Stream, currentPos, streamSizeVal, Checksum, bChecksum, Hashes);
			currentPos = (FPEHeaderOffset + 152 + FPEDelta64Bit + 8) & 0xffffffffL;
			// The directory entry goes only to Checksum; noHashes keeps it out of the digests.
			calcPart(Stream, currentPos, streamSizeVal, Checksum, null, noHashes);
			if (FPESignatureOffset != 0)
			{
				currentPos = FPESignatureOffset & 0xffffffffL;
				calcPart(Stream, currentPos, streamSizeVal, Checksum, bChecksum, Hashes);
				currentPos = SBStreams.streamSize(Stream);
				calcPart(Stream, currentPos, streamSizeVal, Checksum, null, noHashes);
			}
			else
			{
				currentPos = SBStreams.streamSize(Stream);
				calcPart(Stream, currentPos, streamSizeVal, Checksum, bChecksum, Hashes);
				// An unsigned file is hashed as if already padded, matching where saveSignedFile
				// later writes the padding; the padding feeds no checksum.
				if (FPadding != null && FPadding.length != 0)
					calcBuffer(FPadding, null, null, Hashes);
			}
		}
		finally
		{
			byte[][] bufferRef = new byte[][] { FBuffer };
			SBUtils.releaseArray(bufferRef);
			FBuffer = bufferRef[0];
		}
	}
	
	/**
	 * Writes the file with a new security block from assembleSignatures. With NewAuthenticode
	 * false the old block at FPESignatureOffset is replaced in place; otherwise the block goes
	 * after the original bytes and FPadding. newSignatureSize counts the 8-byte header, so a
	 * 3000-byte blob gives 3008. That value goes both into the directory entry and into the
	 * block's own length field, which parseAuthenticode checks on reading.
	 */
	protected final void saveSignedFile(TElStream OriginalStream, TElStream NewStream, boolean NewAuthenticode)
	{
		byte[] signatures = new byte[0];
		int newSignatureOffset;
		int newSignatureSize;
		byte[] temp = new byte[0];
		TElAuthenticodeChecksum newChecksum = null;
		int dummy;
		long delta;
		newSignatureOffset = 0;
		newSignatureSize = 0;
		signatures = assembleSignatures(OriginalStream);
		if(NewAuthenticode == false)
		{
			newSignatureOffset = FPESignatureOffset;
		}
		else
		{
			newSignatureOffset = (int)SBStreams.streamSize(OriginalStream) + (FPadding != null ? FPadding.length : 0);
		}
		newSignatureSize = signatures.length + 8;
		FBuffer = new byte[FBufferSize];
		newChecksum = new TElAuthenticodeChecksum();
		try
		{
			SBStreams.streamRewind(OriginalStream);
			// Final output length, used as the progress total and as the length handed to the
			// checksum finish.
			delta = (newSignatureOffset + newSignatureSize) & 0xffffffffL;
			doProgress(0, delta);
			copyStreamPart(OriginalStream, NewStream, (FPEHeaderOffset + 88) & 0xffffffffL, delta, newChecksum);
			SBStreams.streamSkip(OriginalStream, 4);
			// placeholder for the checksum, written at the end
			temp = SBAuthenticode.uInt32ToBytes(0);
			SBStreams.streamWrite(NewStream, temp);
			temp = null;
			copyStreamPart(OriginalStream, NewStream, (FPEHeaderOffset + 152 + FPEDelta64Bit) & 0xffffffffL, delta, newChecksum);
			// The old directory entry is skipped in the source; the new offset and size replace it
			// and are fed to the checksum.
			SBStreams.streamSkip(OriginalStream, 8);
			temp = SBAuthenticode.uInt32ToBytes(newSignatureOffset);
			SBStreams.streamWrite(NewStream, temp);
			newChecksum.update(temp);
			temp = null;
			temp = SBAuthenticode.uInt32ToBytes(newSignatureSize);
			SBStreams.streamWrite(NewStream, temp);
			newChecksum.update(temp);
			temp = null;
			if (!NewAuthenticode)
			{
				// Copying stops at the old offset; checkReadOnly in save ensured the old block
				// ended the file, so nothing past it is lost.
				copyStreamPart(OriginalStream, NewStream, newSignatureOffset & 0xffffffffL, delta, newChecksum);
			}
			else
			{
				copyStreamPart(OriginalStream, NewStream, SBStreams.streamSize(OriginalStream), delta, newChecksum);
				if (FPadding != null && FPadding.length != 0)
				{
					SBStreams.streamWrite(NewStream, FPadding);
					newChecksum.update(FPadding);
				}
			}
			temp = SBAuthenticode.uInt32ToBytes(newSignatureSize);
			SBStreams.streamWrite(NewStream, temp);
			newChecksum.update(temp);
			temp = null;
			// WIN_CERTIFICATE revision 0x0200, type PKCS#7 signed data
			temp = SBAuthenticode.uInt32ToBytes(131584);
			SBStreams.streamWrite(NewStream, temp);
			newChecksum.update(temp);
			temp = null;
			doProgress((newSignatureOffset + 8) & 0xffffffffL, delta);
			SBStreams.streamWrite(NewStream, signatures);
			newChecksum.update(signatures);
			doProgress((newSignatureOffset + newSignatureSize) & 0xffffffffL, delta);
			// NewStream must be seekable: after all data is written it returns to header plus 88
			// to overwrite the zero placeholder with the finished checksum.
			SBStreams.streamSetPosition(NewStream, (FPEHeaderOffset + 88) & 0xffffffffL);
			dummy = newChecksum.finish((int)delta);
			temp = SBAuthenticode.uInt32ToBytes(dummy);
			SBStreams.streamWrite(NewStream, temp);

			temp = null;
		}
		finally
		{
			Object[] freeRef = new Object[] { newChecksum };
			SBUtils.freeAndNil(freeRef);
			newChecksum = (TElAuthenticodeChecksum) freeRef[0];
			byte[][] bufferRef = new byte[][] { FBuffer };
			SBUtils.releaseArray(bufferRef);
			FBuffer = bufferRef[0];
			signatures = null;
		}
	}
	
	/**
	 * Copies the original without any signature, reusing FBaseChecksum from open instead of
	 * reading the file twice. Without RemoveAuthenticode the whole file is copied and the checksum
	 * field is rewritten only when the stored value differs. With it, the output stops at the old
	 * block offset, the directory entry is zeroed, and the checksum is finished with that shorter
	 * length.
	 */
	protected final void saveUnsignedFile(TElStream OriginalStream, TElStream NewStream, boolean RemoveAuthenticode)
	{
		byte[] bytes = new byte[0];
		int newChecksum;
		SBStreams.streamRewind(OriginalStream);
		FBuffer = new byte[FBufferSize];
		long length;
		try
		{
			if (!RemoveAuthenticode)
			{
				length = SBStreams.streamSize(OriginalStream);
				doProgress(0, length);
				newChecksum = FBaseChecksum.finish((int)SBStreams.streamSize(OriginalStream));
				if (FSpecifiedChecksum != newChecksum)
				{
					copyStreamPart(OriginalStream, NewStream, (FPEHeaderOffset + 88) & 0xffffffffL, length, null);
					bytes = SBAuthenticode.uInt32ToBytes(newChecksum);
					SBStreams.streamWrite(NewStream, bytes);
					bytes = null;
					SBStreams.streamSkip(OriginalStream, 4);
					copyStreamPart(OriginalStream, NewStream, SBStreams.streamSize(OriginalStream), length, null);
				}
				else
				{
					copyStreamPart(OriginalStream, NewStream, SBStreams.streamSize(OriginalStream), length, null);
				}
			}
			else
			{
				length = FPESignatureOffset & 0xffffffffL;
				doProgress(0, length);
				// FBaseChecksum never saw the directory entry or the block, so finishing it at the
				// block offset covers only the bytes this branch writes.
				newChecksum = FBaseChecksum.finish(FPESignatureOffset);
				copyStreamPart(OriginalStream, NewStream, (FPEHeaderOffset + 88) & 0xffffffffL, length, null);
				bytes = SBAuthenticode.uInt32ToBytes(newChecksum);
				SBStreams.streamWrite(NewStream, bytes);
				bytes = null;
				SBStreams.streamSkip(OriginalStream, 4);
				copyStreamPart(OriginalStream, NewStream, (FPEHeaderOffset + 152 + FPEDelta64Bit) & 0xffffffffL, length, null);
				// clear the security directory entry
				bytes = SBAuthenticode.uInt32ToBytes(0);
				SBStreams.streamWrite(NewStream, bytes);
				SBStreams.streamWrite(NewStream, bytes);
				bytes = null;
				SBStreams.streamSkip(OriginalStream, 8);
				copyStreamPart(OriginalStream, NewStream, FPESignatureOffset & 0xffffffffL, length, null);
			}
		}
		finally
		{
			byte[][] bufferRef = new byte[][] { FBuffer };
			SBUtils.releaseArray(bufferRef);
			FBuffer = bufferRef[0];
		}
	}
	
	@Override
	public void Destroy()
	{
		// clear runs first so the owned stream and the signatures are freed while FSignatures and
		// FBaseChecksum, which clear uses, still exist.
		clear();
		Object[] freeRef = new Object[] { FSignatures };
		SBUtils.freeAndNil(freeRef);
		FSignatures = (ArrayList) freeRef[0];
		freeRef = new Object[] { FBaseChecksum };
		SBUtils.freeAndNil(freeRef);
		FBaseChecksum = (TElAuthenticodeChecksum) freeRef[0];
		super.Destroy();
	}

}
