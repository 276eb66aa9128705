/*
 * Pairs a hash of a whole CRL with that CRL's identifier, and encodes the pair as an ASN.1
 * SEQUENCE of the hash and an optional identifier. import_ fills both parts from a CRL. crlMatches
 * later recomputes the hash with the stored algorithm and compares it, along with the time and
 * number, against another CRL. Both methods serialize the CRL with two calls: the first learns the
 * size and the second fills a buffer of that size. The hash and identifier objects are owned here
 * and released in Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCMSCRLValidatedID extends TObject 
{
	public static void fpc_init_typed_consts_helper()
	{}

	static
	{
		fpc_init_typed_consts_helper();
	}

	protected TElCMSHash FCRLHash;
	protected TElCMSCRLIdentifier FCRLIdentifier;
	public TElCMSCRLValidatedID()
	{
		super();
		FCRLHash = new TElCMSHash();
		FCRLIdentifier = new TElCMSCRLIdentifier();
	}

	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		// Accepts a SEQUENCE of one or two fields. Field 0 goes to the hash loader. A second field
		// that is not a constructed SEQUENCE leaves the identifier unchanged.
		if ((Tag.getTagId() & 255) == 48 && Tag.getCount() >= 1 && Tag.getCount() <= 2)
		{
			FCRLHash.loadFromTag(Tag.getField(0));
			if (Tag.getCount() > 1 && Tag.getField(1).checkType((byte)48, true))
			{
				FCRLIdentifier.loadFromTag((TElASN1ConstrainedTag)Tag.getField(1));
			}
		}
		else
		{
			throw new EElCMSError(9220, "Invalid CRL validated ID");
		}
	}

	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1ConstrainedTag CTag = null;
		Tag.setTagId((byte)48);
		CTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
		FCRLHash.saveToTag(CTag);
		// The identifier is written only when its issuer has at least one entry, so a freshly
		// cleared identifier produces a one-field SEQUENCE.
		if (FCRLIdentifier.FIssuer.getCount() > 0)
		{
			CTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
			FCRLIdentifier.saveToTag(CTag);
		}
	}

	@Override
	public void Destroy()
	{
		Object[] TempObjs = new Object[1];
		TempObjs[0] = FCRLHash;
		SBUtils.freeAndNil(TempObjs);
		FCRLHash = (TElCMSHash)TempObjs[0];
		TempObjs[0] = FCRLIdentifier;
		SBUtils.freeAndNil(TempObjs);
		FCRLIdentifier = (TElCMSCRLIdentifier)TempObjs[0];
		super.Destroy();
	}

	public final void import_(TElAbstractCRL CRL, int HashAlgorithm)
	{
		byte[] Buf = new byte[0];
		TElHashFunction HashFunc = null;
		int Alg = 0;
		int Size = 0;
		try 
		{
			Alg = HashAlgorithm;
			FCRLHash.FHashAlgorithm = Alg;
			byte[] emptyParams = SBUtils.emptyArray();
			FCRLHash.FHashAlgorithmParams = emptyParams;
			// first call obtains the required buffer size
			Size = 0;
			int[] sizeRef = new int[1];
			sizeRef[0] = Size;
			CRL.saveToBuffer(Buf, sizeRef);
			Size = sizeRef[0];
			// Buf is grown to the reported size. The second call then writes the encoded CRL into
			// it and may update Size to the number of bytes actually written.
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
			int[] sizeRef1 = new int[1];
			sizeRef1[0] = Size;
			CRL.saveToBuffer(Buf, sizeRef1);
			Size = sizeRef1[0];
			HashFunc = new TElHashFunction(Alg, (TElCustomCryptoProvider)null);
			try 
			{
				HashFunc.update(Buf, 0, Size);
				byte[] hashBytes = HashFunc.finish();
				FCRLHash.FHashValue = hashBytes;
			}
			finally
			{
				Object[] TempObjs = new Object[1];
				TempObjs[0] = HashFunc;
				SBUtils.freeAndNil(TempObjs);
				HashFunc = (TElHashFunction)TempObjs[0];
			}
			FCRLIdentifier.FIssuer.assign(CRL.getIssuer());
			Date thisUpdate = CRL.getThisUpdate();
			FCRLIdentifier.FTime = thisUpdate;
			// The value -1 marks the number as absent: saveToTag then omits the INTEGER, and
			// crlMatches accepts any CRL number.
			FCRLIdentifier.FNumber = -1;
		}
		finally
		{
			byte[][] bufRef = new byte[1][];
			system.fpc_initialize_array_dynarr(bufRef, 0);
			byte[][] bufRef1 = bufRef;
			bufRef1[0] = Buf;
			SBUtils.releaseArray(bufRef1);
			Buf = bufRef1[0];
		}
	}

	/**
	 * True when the hash matches and the time equals thisUpdate or is the zero marker. The CRL
	 * number must also match, unless the CRL has no CRL-number extension (bit 4 of getIncluded) or
	 * the stored number is 0 or -1.
	 */
	public final boolean crlMatches(TElAbstractCRL CRL)
	{
		byte[] Buf = new byte[0];
		byte[] HashValue = new byte[0];
		boolean result = false;
		TElHashFunction HashFunc = null;
		int Size = 0;
		try 
		{
			result = false;
			try 
			{
				// first call obtains the required buffer size
				Size = 0;
				int[] sizeRef = new int[1];
				sizeRef[0] = Size;
				CRL.saveToBuffer(Buf, sizeRef);
				Size = sizeRef[0];
				Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
				int[] sizeRef1 = new int[1];
				sizeRef1[0] = Size;
				CRL.saveToBuffer(Buf, sizeRef1);
				Size = sizeRef1[0];
				// The hash is recomputed with the algorithm recorded in FCRLHash, so import_ or a
				// load must have set that algorithm first.
				HashFunc = new TElHashFunction(FCRLHash.FHashAlgorithm, (TElCustomCryptoProvider)null);
				try 
				{
					HashFunc.update(Buf, 0, Size);
					HashValue = HashFunc.finish();
				}
				finally
				{
					Object[] TempObjs = new Object[1];
					TempObjs[0] = HashFunc;
					SBUtils.freeAndNil(TempObjs);
					HashFunc = (TElHashFunction)TempObjs[0];
				}
				// Example: with a stored number of 5 and a CRL whose number extension reads 7, the
				// result is false unless mask 4 of getIncluded is clear. A stored 0 or -1 would
				// accept the 7. A zero date in FTime matches any thisUpdate.
				if (SBUtils.compareContent(HashValue, FCRLHash.FHashValue) && (FCRLIdentifier.FTime.compareTo(CRL.getThisUpdate()) == 0 || FCRLIdentifier.FTime.compareTo(SBUtils.dateTimeFromOADate(0.0)) == 0) && ((CRL.getExtensions().getIncluded() & 4) == 0 || CRL.getExtensions().getCRLNumber().getNumber() == FCRLIdentifier.FNumber || FCRLIdentifier.FNumber == 0 || FCRLIdentifier.FNumber == -1))
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			catch (Exception e)
			{
				// The exception is rethrown only when the default handler asks for it. Otherwise
				// result stays false, and the finally block still releases both buffers.
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
			}
		}
		finally
		{
			byte[][] bufRef = new byte[1][];
			system.fpc_initialize_array_dynarr(bufRef, 0);
			byte[][] bufRef1 = bufRef;
			bufRef1[0] = Buf;
			SBUtils.releaseArray(bufRef1);
			Buf = bufRef1[0];
			byte[][] hashRef = new byte[1][];
			system.fpc_initialize_array_dynarr(hashRef, 0);
			byte[][] hashRef1 = hashRef;
			hashRef1[0] = HashValue;
			SBUtils.releaseArray(hashRef1);
			HashValue = hashRef1[0];
		}
		return result;
	}

	public TElCMSHash getCRLHash()
	{
		TElCMSHash result = null;
		result = FCRLHash;
		return result;
	}

	public TElCMSCRLIdentifier getCRLIdentifier()
	{
		TElCMSCRLIdentifier result = null;
		result = FCRLIdentifier;
		return result;
	}
}
