/*
 * Holds a full PKI response as three ordered lists (control attributes, tagged CMS content infos
 * and other messages) and converts it to and from an ASN.1 tree. saveToBuffer builds an outer
 * SEQUENCE (tag 48) with one SEQUENCE per list, and each item writes itself with saveToTag.
 * loadFromBuffer expects exactly that shape and rebuilds each item with loadFromTag. The getters
 * hand out the live lists, so items added through them are owned by this object and freed in
 * Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.TObject;

/**
*
* Class representing the full PKI response.
*
 */

public class TElPKIResponse  extends TSBBaseObject
{

	/**
	 * The control sequence and content values ID-controls in the PKI response
	 */
	ArrayList FControlSequence;

	/**
	 * CMS content values in the response
	 */
	ArrayList FCMSSequence;

	/**
	 * Other message values in the response
	 */
	ArrayList FOtherMsgSequence; 
	public TElPKIResponse()
	{
			super();
		this.FControlSequence = new ArrayList();
		this.FCMSSequence = new ArrayList();
		this.FOtherMsgSequence = new ArrayList();
	}

	/**
	 * Frees every item in the three lists, then the lists themselves, then runs the parent's
	 * Destroy. Each loop casts items to the type that loadFromBuffer stores in that list, so any
	 * other object placed in a list fails the cast here.
	 */
	public void Destroy()
	{
		TObject item = null;
		int cnt = 0; 
		int i = 0;
		cnt = this.FControlSequence.getCount() - 1;
		for (i = 0; i <= cnt; i++)
		{
			item = (TElTaggedAttribute)this.FControlSequence.getItem(i);
			// The one-element array carries the reference into freeAndNil, and whatever it leaves
			// in the slot is copied back afterwards.
			Object[] stub = new Object[]{item};
			SBUtils.freeAndNil(stub);
			 item = (TObject)stub[0];
		}
		cnt = this.FCMSSequence.getCount() - 1;
		for (i = 0; i <= cnt; i++)
		{
			item = (TElTaggedContentInfo)this.FCMSSequence.getItem(i);
			Object[] stub = new Object[]{item};
			SBUtils.freeAndNil(stub);
			 item = (TObject)stub[0];
		}
		cnt = this.FOtherMsgSequence.getCount() - 1;
		for (i = 0; i <= cnt; i++)
		{
			item = (TElOtherMsg)this.FOtherMsgSequence.getItem(i);
			Object[] stub = new Object[]{item};
			SBUtils.freeAndNil(stub);
			 item = (TObject)stub[0];
		}
		Object[] stub0 = new Object[]{this.FControlSequence};
		SBUtils.freeAndNil(stub0);
		 this.FControlSequence = (ArrayList)stub0[0];
		Object[] stub1 = new Object[]{this.FCMSSequence};
		SBUtils.freeAndNil(stub1);
		 this.FCMSSequence = (ArrayList)stub1[0];
		Object[] stub2 = new Object[]{this.FOtherMsgSequence};
		SBUtils.freeAndNil(stub2);
		 this.FOtherMsgSequence = (ArrayList)stub2[0];
		super.Destroy();
	}

	/**
	 * Buffer and Size are one-element arrays so changes the root tag's saveToBuffer makes to them
	 * reach the caller, and its result is returned as is. The temporary tree is freed in finally
	 * even if an item's saveToTag throws.
	 */
	public final boolean saveToBuffer(byte[] []Buffer, int StartIndex, int []Size)
	{
			boolean result = false;
		TElASN1CustomTag Tmp;
		TElASN1ConstrainedTag Ct;
		TElASN1ConstrainedTag Sub;
		TElASN1ConstrainedTag El;
		TElTaggedAttribute CS;
		TElTaggedContentInfo MS;
		TElOtherMsg OS;
		int I = 0;
		Tmp = null;
		Ct = null;
		Sub = null;
		El = null;
		CS = null;
		MS = null;
		OS = null;
		result = false;
		Ct = TElASN1ConstrainedTag.createInstance();
		try
		{
			// The three child SEQUENCEs are added in a fixed order (control, CMS, other), which is
			// the order loadFromBuffer reads back by index.
			Ct.setTagId((byte)((byte)48));
			Tmp = Ct.getField(Ct.addField(true));
			Sub = (TElASN1ConstrainedTag)Tmp;
			Sub.setTagId((byte)((byte)48));
			// An empty list still adds an empty SEQUENCE, so the root always has the three
			// children the loader requires.
			for (I = 0; I <= FControlSequence.getCount() - 1; I++)
			{
				Tmp = Sub.getField(Sub.addField(true));
				El = (TElASN1ConstrainedTag)Tmp;
				CS = (TElTaggedAttribute)FControlSequence.getItem(I);
				CS.saveToTag(El);
			}
			Tmp = Ct.getField(Ct.addField(true));
			Sub = (TElASN1ConstrainedTag)Tmp;
			Sub.setTagId((byte)((byte)48));
			for (I = 0; I <= FCMSSequence.getCount() - 1; I++)
			{
				Tmp = Sub.getField(Sub.addField(true));
				El = (TElASN1ConstrainedTag)Tmp;
				MS = (TElTaggedContentInfo)FCMSSequence.getItem(I);
				MS.saveToTag(El);
			}
			Tmp = Ct.getField(Ct.addField(true));
			Sub = (TElASN1ConstrainedTag)Tmp;
			Sub.setTagId((byte)((byte)48));
			for (I = 0; I <= FOtherMsgSequence.getCount() - 1; I++)
			{
				Tmp = Sub.getField(Sub.addField(true));
				El = (TElASN1ConstrainedTag)Tmp;
				OS = (TElOtherMsg)FOtherMsgSequence.getItem(I);
				OS.saveToTag(El);
			}
			byte[][] stub0 = new byte[][]{Buffer[0]};
			int[] stub1 = new int[]{Size[0]};
			 result = Ct.saveToBuffer(((byte[][])stub0), StartIndex, ((int[])stub1));
			Buffer[0] = stub0[0];
			Size[0] = stub1[0];
			return result;
		}
		finally
		{
			Object[] stub2 = new Object[]{Ct};
			SBUtils.freeAndNil(stub2);
			 Ct = (TElASN1ConstrainedTag)stub2[0];
		}
	}

	/**
	 * New items are appended to the current lists, which are not cleared first. Any mismatch in
	 * structure raises EElCertificateRequestError.
	 */
	public final void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		TElASN1CustomTag Tmp;
		TElASN1ConstrainedTag Ct;
		TElASN1ConstrainedTag Sub;
		TElTaggedAttribute CS;
		TElTaggedContentInfo MS;
		TElOtherMsg OS;
		int I = 0;
		Tmp = null;
		Ct = null;
		Sub = null;
		CS = null;
		MS = null;
		OS = null;
		Ct = TElASN1ConstrainedTag.createInstance();
		try
		{
			// The buffer must decode into at least one tag, and only the first top-level tag is
			// used.
			if (!Ct.loadFromBuffer(Buffer, StartIndex, Size) || Ct.getCount()== 0)
				throw new EElCertificateRequestError("Invalid full PKI request data");
			Tmp = Ct.getField(0);
			if (!Tmp.getIsConstrained())
				throw new EElCertificateRequestError("Invalid full PKI request data");
			Ct = (TElASN1ConstrainedTag)Tmp;
			// Requires exactly three children, each a SEQUENCE. For example, data with only two
			// lists is rejected before any item is created.
			if (!Ct.checkType((byte)((byte)48), true) || Ct.getCount()!= 3 || !Ct.getField(0).checkType((byte)((byte)48), true) ||
				!Ct.getField(1).checkType((byte)((byte)48), true) || !Ct.getField(2).checkType((byte)((byte)48), true))
				throw new EElCertificateRequestError("Invalid full PKI request data");
			Sub = (TElASN1ConstrainedTag)Ct.getField(0);
			for (I = 0; I <= Sub.getCount() - 1; I++)
			{
				CS = null
;
				// If loadFromTag throws, the partly built item is freed before rethrowing. Items
				// already added from earlier entries stay in the lists.
				try
				{
					CS = new TElTaggedAttribute();
					CS.loadFromTag((TElASN1ConstrainedTag)Sub.getField(I));
					FControlSequence.add(CS);
				}
				catch (Throwable e)
				{
					if (CS!= null)
						{
							Object[] stub = new Object[]{CS};
							SBUtils.freeAndNil(stub);
							CS = (TElTaggedAttribute)stub[0];
						}
					throw e;
				}
			}
			Sub = (TElASN1ConstrainedTag)Ct.getField(1);
			for (I = 0; I <= Sub.getCount() - 1; I++)
			{
				MS = null
;
				try
				{
					MS = new TElTaggedContentInfo();
					MS.loadFromTag((TElASN1ConstrainedTag)Sub.getField(I));
					FCMSSequence.add(MS);
				}
				catch (Throwable e)
				{
					if (MS!= null)
						{
							Object[] stub = new Object[]{MS};
							SBUtils.freeAndNil(stub);
							MS = (TElTaggedContentInfo)stub[0];
						}
					throw e;
				}
			}
			Sub = (TElASN1ConstrainedTag)Ct.getField(2);
			for (I = 0; I <= Sub.getCount() - 1; I++)
			{
				OS = null
;
				try
				{
					OS = new TElOtherMsg();
					OS.loadFromTag((TElASN1ConstrainedTag)Sub.getField(I));
					FOtherMsgSequence.add(OS);
				}
				catch (Throwable e)
				{
					if (OS!= null)
						{
							Object[] stub = new Object[]{OS};
							SBUtils.freeAndNil(stub);
							OS = (TElOtherMsg)stub[0];
						}
					throw e;
				}
			}
		}
		finally
		{
			Object[] stub0 = new Object[]{Ct};
			SBUtils.freeAndNil(stub0);
			 Ct = (TElASN1ConstrainedTag)stub0[0];
		}
	}

	/**
	 * The control sequence and content values ID-controls in the PKI response
	 */
	public ArrayList getControlSequence()
	{
			// Returns the list itself, not a copy.
			ArrayList result = null;
		result = FControlSequence;
		return result;
	}

	/**
	 * CMS content values in the response
	 */
	public ArrayList getCMSSequence()
	{
			ArrayList result = null;
		result = FCMSSequence;
		return result;
	}

	/**
	 * Other message values in the response
	 */
	public ArrayList getOtherMsgSequence()
	{
			ArrayList result = null;
		result = FOtherMsgSequence;
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
