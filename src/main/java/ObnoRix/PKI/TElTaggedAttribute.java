/*
 * Holds one tagged attribute: a body part id, an attribute type in OBJECT IDENTIFIER form, and a
 * list of raw encoded values. loadFromTag checks an ASN.1 SEQUENCE-like node of exactly three
 * fields and copies each element of its SET out as bytes. saveToTag rebuilds the same three-field
 * layout, re-parsing each stored value into the SET. The object owns the value objects in its list
 * and frees them in Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElTaggedAttribute extends TSBBaseObject
{

	int FBodyPartId = 0;
	byte[] FAttrType = SBUtils.emptyArray();
	/**
	 * Holds TElAttributeValue items only, because Destroy casts every entry to that type before
	 * freeing it.
	 */
	ArrayList FAttrValues = new ArrayList();

	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		byte[] Buf = new byte[0];
		TElASN1ConstrainedTag Ct = null;
		TElAttributeValue V = null;
		int Sz = 0;
		int i = 0;
		// Requires a constructed tag with exactly three fields: INTEGER, OBJECT IDENTIFIER and a
		// constructed SET. Any other shape throws before any field changes.
		if (!((TElASN1CustomTag)Tag).getIsConstrained() || Tag.getCount() != 3 || !Tag.getField(0).checkType((byte)2, false) || !Tag.getField(1).checkType((byte)6, false) || !Tag.getField(2).checkType((byte)49, true) )
		{
			throw new EElCertificateRequestError("Invalid full PKI request data");
		}
		FBodyPartId = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag.getField(0));
		FAttrType = ((TElASN1SimpleTag)Tag.getField(1)).getContent();
		Ct = (TElASN1ConstrainedTag) Tag.getField(2);
		// New values are appended, so loading into an object that already has values keeps the old
		// ones.
		for (i = 0; i <= ((Ct.getCount() - 1)); i++)
		{
			try
			{
				Sz = 0;
				Buf = ((byte []) new byte[0]);
				// first call only reports the required size, second fills the buffer
				byte[][] buvar = new byte[1][];
				byte[][] t_ = buvar;
				t_[0] = Buf;
				int[] avar = new int[1];
				avar[0] = Sz;
				Ct.getField(i).saveToBuffer(buvar, 0, avar);
				Buf = buvar[0];
				Sz = avar[0];
				Buf = ((byte []) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true));
				byte[][] buvar2 = new byte[1][];
				byte[][] t_2 = buvar2;
				t_2[0] = Buf;
				int[] avar2 = new int[1];
				avar2[0] = Sz;
				Ct.getField(i).saveToBuffer(buvar2, 0, avar2);
				Buf = buvar2[0];
				Sz = avar2[0];
				// Trims the buffer to the length the second call reported, so each value holds
				// only the bytes actually written.
				Buf = ((byte []) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true));
				V = new TElAttributeValue();
				V.setValue(Buf);
				FAttrValues.add(V);
			}
			finally
			{
				byte[][] buvar3 = new byte[1][];
				byte[][] t_3 = buvar3;
				t_3[0] = Buf;
				// Runs for every element, even when one of them throws.
				SBUtils.releaseArray(t_3);
				Buf = t_3[0];
			}
		}
	}

	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1ConstrainedTag Ct = null;
		TElASN1ConstrainedTag ValueTag = null;
		TElASN1SimpleTag St = null;
		TElAttributeValue V = null;
		int i = 0;
		((TElASN1CustomTag)Tag).setTagId((byte)48);
		St = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
		SBASN1Tree.asn1WriteInteger(St,FBodyPartId);
		St = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
		((TElASN1CustomTag)St).setTagId((byte)6);
		St.setContent(FAttrType);
        Ct = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
		((TElASN1CustomTag)Ct).setTagId((byte)49);
		// Each stored value is parsed back into a header-less field, so its bytes go into the SET
		// exactly as stored.
		for (i = 0; i <= ((FAttrValues.getCount() - 1)); i++)
		{
			V = (TElAttributeValue) FAttrValues.getItem(i);
			ValueTag = (TElASN1ConstrainedTag) Ct.getField(Ct.addField(true));
			((TElASN1CustomTag)ValueTag).setWriteHeader(false);
			// A null value is passed with length 0. If parsing fails the method throws, leaving
			// the fields added so far in Tag.
			if (!((TElASN1CustomTag)ValueTag).loadFromBuffer(V.getValue(), 0,  ((V.getValue() != null) ? V.getValue().length : 0)))
            {
				throw new EElCertificateRequestError("Wrong parameters set");
            }
		}
	}

	public final void setAttrType(byte[] V)
	{
		// Stores a copy, so later changes to the caller's array do not affect this object, whereas
		// getAttrType returns the internal array itself.
		FAttrType = SBUtils.cloneArray(V);
	}

	public void Destroy()
	{
		TElAttributeValue V = null;
		int i = 0;
		// The values are freed first, then the list that holds them.
		for (i = 0; i <= ((FAttrValues.getCount() - 1)); i++)
		{
			V = (TElAttributeValue) FAttrValues.getItem(i);
			Object[] refvar = new Object[1];
			refvar[0] = V;
			SBUtils.freeAndNil(refvar);
			V = (TElAttributeValue) refvar[0];
		}
		Object[] refvar2 = new Object[1];
		refvar2[0] = FAttrValues;
		SBUtils.freeAndNil(refvar2);
		FAttrValues = (ArrayList) refvar2[0];
		super.Destroy();
	}

	public int getBodyPartId()
	{
		int result = 0;
		result = FBodyPartId;
		return result;
	}

	public void setBodyPartId(int value)
	{
		FBodyPartId = value;
	}

	public byte[] getAttrType()
	{
		byte[] result = ((byte []) new byte[0]);
		result = FAttrType;
		return result;
	}

	public ArrayList getAttrValues()
	{
		ArrayList result = null;
		result = FAttrValues;
		return result;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper()
	{
	}

}
