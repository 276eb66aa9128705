/*
 * Holds four ordered lists of message parts (control attributes, requests, CMS content infos and
 * other messages) and converts them to and from one ASN.1 SEQUENCE that wraps four inner SEQUENCEs
 * in that fixed order. saveToBuffer builds a temporary tag tree, lets each item write itself into
 * its own child tag, then serializes the tree. loadFromBuffer checks the shape first, then builds
 * one new item per child and appends it to the matching list. The object owns every item in the
 * lists, and Destroy frees them together with the lists.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.TObject;

public class TElPKIData extends TSBBaseObject 
{
	/**
	 * Items here must be TElTaggedAttribute instances, since Destroy and saveToBuffer cast each
	 * one to that type; the same holds for the next three lists with TElTaggedRequest,
	 * TElTaggedContentInfo and TElOtherMsg.
	 */
	ArrayList FControlSequence = new ArrayList();
	ArrayList FReqSequence = new ArrayList();
	ArrayList FCMSSequence = new ArrayList();
	ArrayList FOtherMsgSequence = new ArrayList();

	/**
	 * Frees every item of all four lists before freeing the lists themselves; an item of the wrong
	 * type makes its cast throw partway through this loop.
	 */
	@Override
	public void Destroy()
	{
		TObject O = null;
		int i = 0;
		for (i = 0; i <= FControlSequence.getCount() - 1; i++)
		{
			O = (TElTaggedAttribute)(FControlSequence.getItem(i));
			Object[] Holder = new Object[1];
			Holder[0] = O;
			SBUtils.freeAndNil(Holder);
			O = (TObject)Holder[0];
		}
		for (i = 0; i <= FReqSequence.getCount() - 1; i++)
		{
			O = (TElTaggedRequest)(FReqSequence.getItem(i));
			Object[] Holder = new Object[1];
			Holder[0] = O;
			SBUtils.freeAndNil(Holder);
			O = (TObject)Holder[0];
		}
		for (i = 0; i <= FCMSSequence.getCount() - 1; i++)
		{
			O = (TElTaggedContentInfo)(FCMSSequence.getItem(i));
			Object[] Holder = new Object[1];
			Holder[0] = O;
			SBUtils.freeAndNil(Holder);
			O = (TObject)Holder[0];
		}
		for (i = 0; i <= FOtherMsgSequence.getCount() - 1; i++)
		{
			O = (TElOtherMsg)(FOtherMsgSequence.getItem(i));
			Object[] Holder = new Object[1];
			Holder[0] = O;
			SBUtils.freeAndNil(Holder);
			O = (TObject)Holder[0];
		}
		Object[] Holder = new Object[1];
		Holder[0] = FControlSequence;
		SBUtils.freeAndNil(Holder);
		FControlSequence = (ArrayList)Holder[0];
		Holder[0] = FReqSequence;
		SBUtils.freeAndNil(Holder);
		FReqSequence = (ArrayList)Holder[0];
		Holder[0] = FCMSSequence;
		SBUtils.freeAndNil(Holder);
		FCMSSequence = (ArrayList)Holder[0];
		Holder[0] = FOtherMsgSequence;
		SBUtils.freeAndNil(Holder);
		FOtherMsgSequence = (ArrayList)Holder[0];
		super.Destroy();
	}

	/**
	 * Buffer and Size are one-element holders passed straight to the tag tree's own saveToBuffer,
	 * which supplies the boolean result; the temporary tree is freed in the finally block whether
	 * or not writing succeeds.
	 */
	public final boolean saveToBuffer(byte[][] Buffer, int StartIndex, int[] Size)
	{
		boolean result = false;
		TElASN1ConstrainedTag Ct = null;
		TElASN1ConstrainedTag Sub = null;
		TElASN1ConstrainedTag El = null;
		TElTaggedAttribute CS = null;
		TElTaggedRequest RS = null;
		TElTaggedContentInfo MS = null;
		TElOtherMsg OS = null;
		int i = 0;
		Ct = TElASN1ConstrainedTag.createInstance();
		try
		{
			((TElASN1CustomTag)Ct).setTagId((byte)(0x10 | 0x20));
			Sub = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Ct.getField(Ct.addField(true)));
			((TElASN1CustomTag)Sub).setTagId((byte)(0x10 | 0x20));
			// Each item gets a fresh constrained child and fills in its own tag and contents. An
			// empty list still yields an empty inner SEQUENCE, so the output always holds four
			// inner SEQUENCEs, which is the shape loadFromBuffer insists on.
			for (i = 0; i <= FControlSequence.getCount() - 1; i++)
			{
				El = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Sub.getField(Sub.addField(true)));
				CS = (TElTaggedAttribute)(FControlSequence.getItem(i));
				CS.saveToTag(El);
			}
			Sub = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Ct.getField(Ct.addField(true)));
			((TElASN1CustomTag)Sub).setTagId((byte)(0x10 | 0x20));
			for (i = 0; i <= FReqSequence.getCount() - 1; i++)
			{
				El = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Sub.getField(Sub.addField(true)));
				RS = (TElTaggedRequest)(FReqSequence.getItem(i));
				RS.saveToTag(El);
			}
			Sub = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Ct.getField(Ct.addField(true)));
			((TElASN1CustomTag)Sub).setTagId((byte)(0x10 | 0x20));
			for (i = 0; i <= FCMSSequence.getCount() - 1; i++)
			{
				El = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Sub.getField(Sub.addField(true)));
				MS = (TElTaggedContentInfo)(FCMSSequence.getItem(i));
				MS.saveToTag(El);
			}
			Sub = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Ct.getField(Ct.addField(true)));
			((TElASN1CustomTag)Sub).setTagId((byte)(0x10 | 0x20));
			for (i = 0; i <= FOtherMsgSequence.getCount() - 1; i++)
			{
				El = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Sub.getField(Sub.addField(true)));
				OS = (TElOtherMsg)(FOtherMsgSequence.getItem(i));
				OS.saveToTag(El);
			}
			result = Ct.saveToBuffer(Buffer, StartIndex, Size);
		}
		finally
		{
			Object[] Holder = new Object[1];
			Holder[0] = Ct;
			SBUtils.freeAndNil(Holder);
			Ct = (TElASN1ConstrainedTag)Holder[0];
		}
		return result;
	}

	/**
	 * Parsed items are appended to the lists without clearing them first, so loading twice into
	 * the same object doubles their contents. Every shape error throws EElCertificateRequestError
	 * with the same message.
	 */
	public final void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		TElASN1ConstrainedTag Ct = null;
		TElASN1ConstrainedTag Sub = null;
		TElTaggedAttribute CS = null;
		TElTaggedRequest RS = null;
		TElTaggedContentInfo MS = null;
		TElOtherMsg OS = null;
		int i = 0;
		Ct = TElASN1ConstrainedTag.createInstance();
		try
		{
			if (!((TElASN1CustomTag)Ct).loadFromBuffer(Buffer, StartIndex, Size))
				throw new EElCertificateRequestError("Invalid full PKI request data");
			// The parsed root is only a container: the PKI data must be its first field and must
			// be constructed, and any further fields of the root are ignored.
			if (Ct.getCount() == 0 || !Ct.getField(0).getIsConstrained())
				throw new EElCertificateRequestError("Invalid full PKI request data");
			Ct = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Ct.getField(0));
			// Requires exactly four fields, each a SEQUENCE, matching what saveToBuffer writes;
			// for example three inner SEQUENCEs, or a fourth field that is an INTEGER, is rejected
			// here before any item is built.
			if (!((TElASN1CustomTag)Ct).checkType((byte)(0x10 | 0x20), true) || Ct.getCount() != 4 || !Ct.getField(0).checkType((byte)(0x10 | 0x20), true) || !Ct.getField(1).checkType((byte)(0x10 | 0x20), true) || !Ct.getField(2).checkType((byte)(0x10 | 0x20), true) || !Ct.getField(3).checkType((byte)(0x10 | 0x20), true))
				throw new EElCertificateRequestError("Invalid full PKI request data");
			Sub = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Ct.getField(0));
			for (i = 0; i <= Sub.getCount() - 1; i++)
			{
				CS = new TElTaggedAttribute();
				try
				{
					CS.loadFromTag((TElASN1ConstrainedTag)Sub.getField(i));
					FControlSequence.add(CS);
				}
				catch (Throwable $exception)
				{
					// The failing item is not yet in a list, so it is freed here before the
					// exception is passed on; items appended from earlier entries stay in the
					// lists.
					Object[] Holder = new Object[1];
					Holder[0] = CS;
					SBUtils.freeAndNil(Holder);
					CS = (TElTaggedAttribute)Holder[0];
					throw $exception;
				}
			}
			Sub = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Ct.getField(1));
			for (i = 0; i <= Sub.getCount() - 1; i++)
			{
				RS = new TElTaggedRequest();
				try
				{
					RS.loadFromTag((TElASN1ConstrainedTag)Sub.getField(i));
					FReqSequence.add(RS);
				}
				catch (Throwable $exception)
				{
					Object[] Holder = new Object[1];
					Holder[0] = RS;
					SBUtils.freeAndNil(Holder);
					RS = (TElTaggedRequest)Holder[0];
					throw $exception;
				}
			}
			Sub = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Ct.getField(2));
			for (i = 0; i <= Sub.getCount() - 1; i++)
			{
				MS = new TElTaggedContentInfo();
				try
				{
					MS.loadFromTag((TElASN1ConstrainedTag)Sub.getField(i));
					FCMSSequence.add(MS);
				}
				catch (Throwable $exception)
				{
					Object[] Holder = new Object[1];
					Holder[0] = MS;
					SBUtils.freeAndNil(Holder);
					MS = (TElTaggedContentInfo)Holder[0];
					throw $exception;
				}
			}
			Sub = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Ct.getField(3));
			for (i = 0; i <= Sub.getCount() - 1; i++)
			{
				OS = new TElOtherMsg();
				try
				{
					OS.loadFromTag((TElASN1ConstrainedTag)Sub.getField(i));
					FOtherMsgSequence.add(OS);
				}
				catch (Throwable $exception)
				{
					Object[] Holder = new Object[1];
					Holder[0] = OS;
					SBUtils.freeAndNil(Holder);
					OS = (TElOtherMsg)Holder[0];
					throw $exception;
				}
			}
		}
		finally
		{
			Object[] Holder = new Object[1];
			Holder[0] = Ct;
			SBUtils.freeAndNil(Holder);
			Ct = (TElASN1ConstrainedTag)Holder[0];
		}
	}

	/**
	 * Returns the live list rather than a copy, so callers add or remove items directly, and
	 * anything they add is later freed by Destroy.
	 */
	public ArrayList getControlSequence()
	{
		ArrayList result = null;
		result = FControlSequence;
		return result;
	}

	public ArrayList getReqSequence()
	{
		ArrayList result = null;
		result = FReqSequence;
		return result;
	}

	public ArrayList getCMSSequence()
	{
		ArrayList result = null;
		result = FCMSSequence;
		return result;
	}

	public ArrayList getOtherMsgSequence()
	{
		ArrayList result = null;
		result = FOtherMsgSequence;
		return result;
	}

	/**
	 * The static block only calls the empty helper below, so loading the class does no further
	 * setup.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
