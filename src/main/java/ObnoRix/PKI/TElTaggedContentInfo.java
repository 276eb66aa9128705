/*
 * Pairs a body part id with a content info object inside a two-field ASN.1 structure, handing the
 * second field to TElContentInfo for both parsing and writing. The content info object is owned by
 * this wrapper and freed in Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBBaseObject;

public class TElTaggedContentInfo extends TSBBaseObject
{

	int FBodyPartId = 0;
	TElContentInfo FContentInfo = new TElContentInfo ();

	public void Destroy()
	{
		Object[] refvar = new Object[1];
		refvar[0] = FContentInfo;
		SBUtils.freeAndNil(refvar);
		FContentInfo = (TElContentInfo) refvar[0];
		super.Destroy();
	}

	public final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1ConstrainedTag Ct = null;
		// Accepts only a constructed tag whose fields are an INTEGER and a constructed SEQUENCE;
		// anything else throws without changing this object.
		if (!((TElASN1CustomTag)Tag).getIsConstrained() || Tag.getCount() != 2 || !Tag.getField(0).checkType((byte)2, false) || !Tag.getField(1).checkType((byte)48, true) )
		{
			throw new EElCertificateRequestError("Invalid full PKI request data");
		}
		FBodyPartId = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag.getField(0));
        Ct = (TElASN1ConstrainedTag) Tag.getField(1);
		FContentInfo.loadFromTag(Ct);
	}

	public final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1ConstrainedTag Ct = null;
		TElASN1SimpleTag St = null;
		((TElASN1CustomTag)Tag).setTagId((byte)48);
		St = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
		SBASN1Tree.asn1WriteInteger(St,FBodyPartId);
        // Adds an empty constructed field and lets the content info object fill it as the second
        // entry.
        Ct = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
		FContentInfo.saveToTag(Ct);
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

	public TElContentInfo getContentInfo()
	{
		TElContentInfo result = null;
		result = FContentInfo;
		return result;
	}

	public void setContentInfo(TElContentInfo value)
	{
		FContentInfo = value;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper()
	{
	}

}
