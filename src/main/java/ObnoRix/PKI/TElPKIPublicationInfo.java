/*
 * Stores an integer action and a list of TElSinglePubInfo entries, and reads or writes them as an
 * ASN.1 SEQUENCE of an INTEGER followed by an optional SEQUENCE of entries. Entries are created
 * through addInfo, owned by this object, and freed by removeInfo or Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBBaseObject;

public class TElPKIPublicationInfo extends TSBBaseObject 
{
	ArrayList FPubInfos = new ArrayList();
	int FAction = 0;

	public final int getAction()
	{
		int result = 0;
		result = FAction;
		return result;
	}

	public final void setAction(int Value)
	{
		FAction = Value;
	}

	/**
	 * Index must lie in 0..getCount()-1; otherwise a checked Exception is thrown and passed out
	 * through rethrow without being declared.
	 */
	public final TElSinglePubInfo getInfo(int Index)
	{
		try
		{
			TElSinglePubInfo result = null;
			if (Index >= 0 && FPubInfos.getCount() > Index)
				result = (TElSinglePubInfo)(FPubInfos.getItem(Index));
			else
				throw new Exception("Index out of range");
			return result;
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	public final int getCount()
	{
		int result = 0;
		result = FPubInfos.getCount();
		return result;
	}

	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1ConstrainedTag CTag = null;
		TElASN1ConstrainedTag CT = null;
		TElASN1SimpleTag STag = null;
		int i = 0;
		// Accepts a SEQUENCE of one or two fields: a primitive INTEGER (tag 0x2) for the action,
		// then optionally a SEQUENCE of entries. An action alone, or an action plus a list,
		// passes; three fields, or a second field that is not a SEQUENCE, fail.
		if (!((TElASN1CustomTag)Tag).checkType((byte)(0x10 | 0x20), true) || Tag.getCount() < 1 || Tag.getCount() > 2 || !Tag.getField(0).checkType((byte)0x2, false) || Tag.getCount() == 2 && !Tag.getField(1).checkType((byte)(0x10 | 0x20), true))
			throw new EElCertificateRequestError("Control attribute values is corrupted");
		STag = (TElASN1SimpleTag)(Tag.getField(0));
		FAction = SBASN1Tree.asn1ReadInteger(STag);
		if (Tag.getCount() == 2)
		{
			CTag = (TElASN1ConstrainedTag)(Tag.getField(1));
			for (i = 0; i <= CTag.getCount() - 1; i++)
			{
				CT = (TElASN1ConstrainedTag)(CTag.getField(i));
				// addInfo returns the new entry's index, which getInfo uses to reach that entry so
				// it can parse its own child tag; entries are appended after any already present.
				getInfo(addInfo()).loadFromTag(CT);
			}
		}
	}

	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1ConstrainedTag CTag = null;
		TElASN1ConstrainedTag CT = null;
		TElASN1SimpleTag STag = null;
		int i = 0;
		Tag.setTagId((byte)(0x10 | 0x20));
		STag = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
		SBASN1Tree.asn1WriteInteger(STag, FAction);
		// The entry list is written only when the action is nonzero and at least one entry exists;
		// with action 0 and three entries only the INTEGER is written, so a later loadFromTag of
		// that tag yields no entries.
		if (FAction != 0 && FPubInfos.getCount() > 0)
		{
			CTag = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
			((TElASN1CustomTag)CTag).setTagId((byte)(0x10 | 0x20));
			for (i = 0; i <= FPubInfos.getCount() - 1; i++)
			{
				CT = (TElASN1ConstrainedTag)(CTag.getField(CTag.addField(true)));
				((TElSinglePubInfo)(FPubInfos.getItem(i))).saveToTag(CT);
			}
		}
	}

	/**
	 * Frees each entry before freeing the list that holds them.
	 */
	@Override
	public void Destroy()
	{
		TElSinglePubInfo O = null;
		int i = 0;
		for (i = 0; i <= FPubInfos.getCount() - 1; i++)
		{
			O = ((TElSinglePubInfo)(FPubInfos.getItem(i)));
			Object[] Holder = new Object[1];
			Holder[0] = O;
			SBUtils.freeAndNil(Holder);
			O = (TElSinglePubInfo)Holder[0];
		}
		Object[] Holder = new Object[1];
		Holder[0] = FPubInfos;
		SBUtils.freeAndNil(Holder);
		FPubInfos = (ArrayList)Holder[0];
		super.Destroy();
	}

	/**
	 * Returns the value the list's add reports, which loadFromTag treats as the new entry's index.
	 */
	public final int addInfo()
	{
		int result = 0;
		result = FPubInfos.add(new TElSinglePubInfo());
		return result;
	}

	/**
	 * The entry is freed before its slot is removed from the list; an index outside
	 * 0..getCount()-1 throws instead and changes nothing.
	 */
	public final void removeInfo(int Idx)
	{
		try
		{
			TElSinglePubInfo O = null;
			if (Idx >= 0 && FPubInfos.getCount() > Idx)
			{
				O = (TElSinglePubInfo)(FPubInfos.getItem(Idx));
				Object[] Holder = new Object[1];
				Holder[0] = O;
				SBUtils.freeAndNil(Holder);
				O = (TElSinglePubInfo)Holder[0];
				FPubInfos.removeAt(Idx);
			}
			else
				throw new Exception("Index out of range");
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
