/*
 * Wraps a certificate request with a body part id for a tagged ASN.1 structure. loadFromTag checks
 * a two-field node and reserializes its second field to bytes, which FCertificationRequest then
 * parses. saveToTag does the reverse: it serializes the request and grafts those bytes, without an
 * added header, after an INTEGER id. The request object is created with the wrapper and freed by
 * Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.system;

public class TElTaggedCertificationRequest extends TSBBaseObject
{

	int FBodyPartId = 0;
	TElCertificateRequest FCertificationRequest = new TElCertificateRequest ();

	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		byte[] Buf = new byte[0];
		TElASN1ConstrainedTag Ct = null;
		int Sz = 0;
		// Requires a constructed tag with an INTEGER followed by a constructed SEQUENCE; anything
		// else throws before the try, so the finally block is not reached.
		if (!((TElASN1CustomTag)Tag).getIsConstrained() || Tag.getCount() != 2 || !Tag.getField(0).checkType((byte)2, false) || !Tag.getField(1).checkType((byte)48, true) )
		{
			throw new EElCertificateRequestError("Invalid full PKI request data");
		}
		try
		{
			FBodyPartId = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag.getField(0));
            Ct = (TElASN1ConstrainedTag) Tag.getField(1);
			Buf = ((byte []) new byte[0]);
			Sz = 0;
			// first call only reports the required size, second fills the buffer
			byte[][] buvar = new byte[1][];
			byte[][] t_ = buvar;
			t_[0] = Buf;
			int[] avar = new int[1];
			avar[0] = Sz;
			Ct.saveToBuffer(buvar, 0, avar);
			Buf = buvar[0];
			Sz = avar[0];
			Buf = ((byte []) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true));
			byte[][] buvar2 = new byte[1][];
			byte[][] t_2 = buvar2;
			t_2[0] = Buf;
			int[] avar2 = new int[1];
			avar2[0] = Sz;
			Ct.saveToBuffer(buvar2, 0, avar2);
			Buf = buvar2[0];
			Sz = avar2[0];
			// Trims to the length the second call reported, so loadFromBuffer receives only the
			// encoded request.
			Buf = ((byte []) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true));
			FCertificationRequest.loadFromBuffer(Buf);
		}
		finally
		{
			byte[][] buvar3 = new byte[1][];
			byte[][] t_3 = buvar3;
			t_3[0] = Buf;
			SBUtils.releaseArray(t_3);
			Buf = t_3[0];
		}
	}

	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		TElASN1ConstrainedTag Ct = null;
		TElASN1SimpleTag St = null;
		((TElASN1CustomTag)Tag).setTagId((byte)-96);
		St = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
		SBASN1Tree.asn1WriteInteger(St,FBodyPartId);
		Buf = ((byte []) new byte[0]);
		TSBInteger.assign(0).fpcDeepCopy(Sz);
        // Same two-pass pattern as in loadFromTag: the call with an empty buffer sets Sz to the
        // size needed, the buffer is grown to it, and the second call fills it.
        FCertificationRequest.saveToBuffer(Buf, Sz);
		Buf = ((byte []) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true));
		FCertificationRequest.saveToBuffer(Buf, Sz);
		Buf = ((byte []) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true));
		try
		{
			Ct = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
			((TElASN1CustomTag)Ct).setWriteHeader(false);
			if (!((TElASN1CustomTag)Ct).loadFromBuffer(Buf, 0,  ((Buf != null) ? Buf.length : 0)))
            {
				throw new EElCertificateRequestError("Wrong parameters set");
            }
		}
		finally
		{
			byte[][] buvar = new byte[1][];
			byte[][] t_ = buvar;
			t_[0] = Buf;
			SBUtils.releaseArray(t_);
			Buf = t_[0];
		}
	}

	public void Destroy()
	{
		Object[] refvar = new Object[1];
		refvar[0] = FCertificationRequest;
		// Frees whichever request is held at the time, including one installed through
		// setCertificationRequest.
		SBUtils.freeAndNil(refvar);
		FCertificationRequest = (TElCertificateRequest) refvar[0];
		super.Destroy();
	}

    public final int getBodyPartId()
    {
        int result = 0;
        result = FBodyPartId;
        return result;
    }

    public final void setBodyPartId(int Value)
    {
        FBodyPartId = Value;
    }

	public final TElCertificateRequest getCertificationRequest()
	{
		TElCertificateRequest result = null;
		result = FCertificationRequest;
		return result;
	}

    public final void setCertificationRequest(TElCertificateRequest Value) 
    {
        // Only the reference is replaced: the previous request is not freed here, and this object
        // takes over the new one, which Destroy will free.
        FCertificationRequest = Value;
    }

	static
	{
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper()
	{
	}

}
