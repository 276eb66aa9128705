/*
 * Holds a list of certificate identifiers as a CMS property whose value is an encoded SEQUENCE
 * with one entry per identifier. setValue parses incoming bytes into new list entries. getValue
 * either returns a copy of the stored bytes or, when FRecalculateValue is set, rebuilds the
 * SEQUENCE from the current entries. add, remove and clear mark the value for rebuilding, while a
 * finished setValue clears that mark so the parsed bytes are returned unchanged. The list owns its
 * TElCMSSignerIdentifier items and frees them when they are removed.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.system;

public class TElCMSCertificateRefs extends TElCMSProperty 
{
	public static void fpc_init_typed_consts_helper()
	{}

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Items are TElCMSSignerIdentifier objects owned by this list.
	 */
	protected ArrayList FList;
	public TElCMSCertificateRefs()
	{
		super();
		FList = new ArrayList();
	}

	@Override
	protected byte[] getObjectID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_OID_CERTIFICATE_REFS);
		return result;
	}

	@Override
	protected byte[] getValue()
	{
		byte[] result = new byte[0];
		TElASN1ConstrainedTag Tag = null;
		TElASN1SimpleTag STag = null;
		int index = 0;
		int Size = 0;
		if (!super.FRecalculateValue)
		{
			result = SBUtils.cloneArray(super.FValue);
		}
		else
		{
			Tag = TElASN1ConstrainedTag.createInstance();
			try 
			{
				Tag.setTagId((byte)48);
				index = 0;
				for (int stop = getCertIDCount() - 1; index <= stop; index++)
				{
					STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
					// With the header turned off, the entry's saved bytes go into the SEQUENCE
					// without an added tag and length.
					STag.setWriteHeader(false);
					// Each entry is switched to the other-cert-ID form before saving, and this
					// also changes the stored entry itself.
					getCertID(index).setSignerIdentifierType(TSBCMSSignerIdentifierType.sitOtherCertID);
					STag.setContent(getCertID(index).save());
				}
				// first call obtains the required buffer size
				Size = 0;
				byte[][] resultRef = new byte[1][];
				system.fpc_initialize_array_dynarr(resultRef, 0);
				byte[][] resultRef1 = resultRef;
				resultRef1[0] = result;
				int[] sizeRef = new int[1];
				sizeRef[0] = Size;
				Tag.saveToBuffer(resultRef1, sizeRef);
				result = resultRef1[0];
				Size = sizeRef[0];
				// The first saveToBuffer call, given an empty array, reports the size. The array
				// is then sized and the second call fills it.
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
				byte[][] resultRef2 = new byte[1][];
				system.fpc_initialize_array_dynarr(resultRef2, 0);
				byte[][] resultRef3 = resultRef2;
				resultRef3[0] = result;
				int[] sizeRef1 = new int[1];
				sizeRef1[0] = Size;
				Tag.saveToBuffer(resultRef3, sizeRef1);
				result = resultRef3[0];
				Size = sizeRef1[0];
				// Resizing again trims the result to the size reported by the second call.
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
			}
			finally
			{
				Object[] TempObjs = new Object[1];
				TempObjs[0] = Tag;
				SBUtils.freeAndNil(TempObjs);
				Tag = (TElASN1ConstrainedTag)TempObjs[0];
			}
			// A copy is cached in FValue, and the returned array is a separate copy from it.
			super.FValue = SBUtils.cloneArray(result);
		}
		return result;
	}

	@Override
	protected void setValue(byte[] Value)
	{
		byte[] V = new byte[0];
		Object o = null;
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag Seq = null;
		int index = 0;
		int Index = 0;
		int Size = 0;
		// clear frees the previous entries first, so a rejected value leaves no stale entries
		// behind.
		clear();
		super.setValue(Value);
		V = SBUtils.emptyArray();
		Tag = TElASN1ConstrainedTag.createInstance();
		try 
		{
			// The bytes must decode into exactly one top-level constructed SEQUENCE; anything else
			// throws error 9217.
			if (!Tag.loadFromBuffer(Value))
			{
				throw new EElCMSError(9217, "Invalid certificate references");
			}
			if (Tag.getCount() != 1 || !Tag.getField(0).checkType((byte)48, true))
			{
				throw new EElCMSError(9217, "Invalid certificate references");
			}
			Seq = (TElASN1ConstrainedTag)Tag.getField(0);
			index = 0;
			for (int stop = Seq.getCount() - 1; index <= stop; index++)
			{
				Size = 0;
				TElASN1CustomTag field = Seq.getField(index);
				byte[][] vRef = new byte[1][];
				system.fpc_initialize_array_dynarr(vRef, 0);
				byte[][] vRef1 = vRef;
				vRef1[0] = V;
				int[] sizeRef = new int[1];
				sizeRef[0] = Size;
				field.saveToBuffer(vRef1, sizeRef);
				V = vRef1[0];
				Size = sizeRef[0];
				// Each element is re-encoded into V with the same pair of size-then-fill calls,
				// which yields the standalone bytes that load expects.
				V = (byte[]) system.fpc_setlength_dynarr_generic(V, new byte[Size], false, true);
				TElASN1CustomTag field1 = Seq.getField(index);
				byte[][] vRef2 = new byte[1][];
				system.fpc_initialize_array_dynarr(vRef2, 0);
				byte[][] vRef3 = vRef2;
				vRef3[0] = V;
				int[] sizeRef1 = new int[1];
				sizeRef1[0] = Size;
				field1.saveToBuffer(vRef3, sizeRef1);
				V = vRef3[0];
				Size = sizeRef1[0];
				V = (byte[]) system.fpc_setlength_dynarr_generic(V, new byte[Size], false, true);
				// add appends a blank identifier, and Index is its slot.
				Index = add();
				try 
				{
					getCertID(Index).setSignerIdentifierType(TSBCMSSignerIdentifierType.sitOtherCertID);
					getCertID(Index).load(V);
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
						throw e;
					// entries that fail to load are dropped
					remove(Index);
				}
			}
		}
		finally
		{
			Object[] TempObjs = new Object[1];
			TempObjs[0] = Tag;
			SBUtils.freeAndNil(TempObjs);
			Tag = (TElASN1ConstrainedTag)TempObjs[0];
			byte[][] vRef = new byte[1][];
			system.fpc_initialize_array_dynarr(vRef, 0);
			byte[][] vRef1 = vRef;
			vRef1[0] = V;
			SBUtils.releaseArray(vRef1);
			V = vRef1[0];
		}
		// This is reset last because clear, add and remove above all set it. getValue then returns
		// the parsed bytes rather than rebuilding them.
		super.FRecalculateValue = false;
	}

	public final int getCertIDCount()
	{
		int i = 0;
		int result = FList.getCount();
		return result;
	}

	public final TElCMSSignerIdentifier getCertID(int Index)
	{
		TElCMSSignerIdentifier result = null;
		result = (TElCMSSignerIdentifier)FList.getItem(Index);
		return result;
	}

	@Override
	public void Destroy()
	{
		clear();
		Object[] TempObjs = new Object[1];
		TempObjs[0] = FList;
		SBUtils.freeAndNil(TempObjs);
		FList = (ArrayList)TempObjs[0];
		super.Destroy();
	}

	public final int add()
	{
		int i = 0;
		int result = FList.add(new TElCMSSignerIdentifier());
		super.FRecalculateValue = true;
		return result;
	}

	/**
	 * The item is freed before its slot is removed. Index must lie within 0 to count minus 1.
	 */
	public final void remove(int Index)
	{
		((TElCMSSignerIdentifier)FList.getItem(Index)).Free();
		FList.removeAt(Index);
		super.FRecalculateValue = true;
	}

	public final void clear()
	{
		int index = 0;
		int last = FList.getCount() - 1;
		index = 0;
		if (last >= index)
		{
			// Every item is freed before the backing list is emptied.
			do
			{
				((TElCMSSignerIdentifier)FList.getItem(index)).Free();
				index++;
			} while (index <= last);
		}
		((java.util.ArrayList)FList).clear();
		super.FRecalculateValue = true;
	}
}
