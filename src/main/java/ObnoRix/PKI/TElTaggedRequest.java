/*
 * Holds one of three alternative certification request forms: a tagged request object, raw CRMF
 * message bytes, or an externally defined request. loadFromTag picks the form from the
 * context-specific constructed tag number [0], [1] or [2] and fills only that field. saveToTag and
 * getType use the same order: tagged request first, then non-empty CRMF bytes, then the external
 * request. Destroy frees the two object-valued forms; the byte array needs no freeing.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElTaggedRequest extends TSBBaseObject
{
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Precedence example: a tagged request together with 10 CRMF bytes reports trtPKCS10, because
	 * the null check on the tagged request comes first; with neither set, the external request
	 * decides between trtExternal and trtUnknown.
	 */
	final TSBTaggedRequestType getType()
	{
		TSBTaggedRequestType result = TSBTaggedRequestType.trtUnknown;
		if (FTaggedCertificationRequest == null)
		{
			if ((FCertReqMsg != null?FCertReqMsg.length : 0) > 0)
				result = TSBTaggedRequestType.trtCRMF;
			else 
			{
				if (getExternallyDefinedCertificationRequest() == null)
					result = TSBTaggedRequestType.trtUnknown;
				else
					result = TSBTaggedRequestType.trtExternal;
			}
		}
		else
			result = TSBTaggedRequestType.trtPKCS10;
		return result;
	}
	
	TElTaggedCertificationRequest FTaggedCertificationRequest = null;
	public final TElTaggedCertificationRequest getTaggedCertificationRequest()
	{
		TElTaggedCertificationRequest result = null;
		result = FTaggedCertificationRequest;
		return result;
	}
	
	public final void setTaggedCertificationRequest(TElTaggedCertificationRequest Value)
	{
		FTaggedCertificationRequest = Value;
	}
	
	/**
	 * Empty means no CRMF message is present. Every length check here counts null as zero, so null
	 * and empty behave alike.
	 */
	byte[] FCertReqMsg = SBUtils.emptyArray();
	public final byte[] getCertReqMsg()
	{
		byte[] result = new byte[0];
		result = FCertReqMsg;
		return result;
	}
	
	public final void setCertReqMsg(byte[] Value)
	{
		FCertReqMsg = SBUtils.cloneArray(Value);
	}
	
	TElExternallyDefinedCertificationRequest FExternallyDefinedCertificationRequest = null;
	public final TElExternallyDefinedCertificationRequest getExternallyDefinedCertificationRequest()
	{
		TElExternallyDefinedCertificationRequest result = null;
		result = FExternallyDefinedCertificationRequest;
		return result;
	}
	
	public final void setExternallyDefinedCertificationRequest(TElExternallyDefinedCertificationRequest Value)
	{
		FExternallyDefinedCertificationRequest = Value;
	}
	
	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		int Sz = 0;
		// 0x80 marks the context-specific class and 0x20 marks a constructed tag, so the low bits
		// select [0], [1] or [2]. Only the first matching branch runs, and fields belonging to the
		// other forms keep their previous values.
		if (Tag.checkType((byte)(0x80 | 0x20 | 0x00), true))
		{
			FTaggedCertificationRequest = new TElTaggedCertificationRequest();
			FTaggedCertificationRequest.loadFromTag(Tag);
		}
		else
		{
			if (Tag.checkType((byte)(0x80 | 0x20 | 0x01), true))
			{
				// first pass obtains the required size, second pass writes the data
				FCertReqMsg = new byte[0];
				Sz = 0;
				// saveToBuffer takes the buffer and the size through one-element arrays, so both
				// are copied back into FCertReqMsg and Sz after each call.
				byte[][] BufRef = new byte[1][];
				system.fpc_initialize_array_dynarr(BufRef, 0);
				byte[][] Buf = BufRef;
				Buf[0] = FCertReqMsg;
				int[] SzRef = new int[1];
				SzRef[0] = Sz;
				Tag.saveToBuffer(Buf, 0, SzRef);
				FCertReqMsg = Buf[0];
				Sz = SzRef[0];
				// Sz from the first pass sizes the array. The second call fills it and may report
				// a smaller size, and the final setlength trims the array to that size.
				FCertReqMsg = (byte[])system.fpc_setlength_dynarr_generic(FCertReqMsg, new byte[Sz], false, true);
				byte[][] BufRef2 = new byte[1][];
				system.fpc_initialize_array_dynarr(BufRef2, 0);
				byte[][] Buf2 = BufRef2;
				Buf2[0] = FCertReqMsg;
				int[] SzRef2 = new int[1];
				SzRef2[0] = Sz;
				Tag.saveToBuffer(Buf2, 0, SzRef2);
				FCertReqMsg = Buf2[0];
				Sz = SzRef2[0];
				FCertReqMsg = (byte[])system.fpc_setlength_dynarr_generic(FCertReqMsg, new byte[Sz], false, true);
			}
			else
			{
				if (Tag.checkType((byte)(0x80 | 0x20 | 0x02), true))
				{
					// The object is created here when FExternallyDefinedCertificationRequest is not
					// yet set before loading a [2] tag.
					if (FExternallyDefinedCertificationRequest == null)
						FExternallyDefinedCertificationRequest = new TElExternallyDefinedCertificationRequest();
					FExternallyDefinedCertificationRequest.loadFromTag(Tag);
				}
				else
					throw new EElCertificateRequestError("Invalid full PKI request data");
			}
		}
	}
	
	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		if (FTaggedCertificationRequest == null)
		{
			// Both halves of this test come down to the same thing: the CRMF length, with null
			// counted as zero, is 0.
			if ((FCertReqMsg != null?FCertReqMsg.length : 0) == 0 || !((FCertReqMsg != null?FCertReqMsg.length : 0) > 0))
			{
				if (FExternallyDefinedCertificationRequest == null)
					throw new EElCertificateRequestError("Wrong parameters set");
				FExternallyDefinedCertificationRequest.saveToTag(Tag);
			}
			else
			{
				// The stored bytes are a complete encoded tag, so they must parse back. Loading
				// makes them a field; with both headers off, the fields of that tag are written
				// under [1], so a later load sees them as CRMF.
				Tag.setTagId((byte)(0x80 | 0x20 | 0x01));
				TElASN1ConstrainedTag Ct = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
				Ct.setWriteHeader(false);
				// The bytes must parse into exactly one field, and that field must be constrained.
				// For example, a primitive OCTET STRING, or two concatenated tags, raises the
				// error.
				if (!Ct.loadFromBuffer(FCertReqMsg, 0, (int)(FCertReqMsg != null?FCertReqMsg.length : 0)) || Ct.getCount() != 1 || !Ct.getField(0).getIsConstrained())
					throw new EElCertificateRequestError("Wrong parameters set");
				Ct.getField(0).setWriteHeader(false);
			}
		}
		else
			FTaggedCertificationRequest.saveToTag(Tag);
	}
	
	/**
	 * Only the tagged and external request objects are released. Each one goes through a
	 * one-element array so that whatever freeAndNil leaves in the slot is written back to the
	 * field.
	 */
	@Override
	public void Destroy()
	{
		if (FTaggedCertificationRequest != null)
		{
			Object[] Objs = new Object[1];
			Objs[0] = FTaggedCertificationRequest;
			SBUtils.freeAndNil(Objs);
			FTaggedCertificationRequest = (TElTaggedCertificationRequest)Objs[0];
		}
		
		if (FExternallyDefinedCertificationRequest != null)
		{
			Object[] Objs2 = new Object[1];
			Objs2[0] = FExternallyDefinedCertificationRequest;
			SBUtils.freeAndNil(Objs2);
			FExternallyDefinedCertificationRequest = (TElExternallyDefinedCertificationRequest)Objs2[0];
		}
		
		super.Destroy();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	/**
	 * Public entry point to the package-private getType. It adds no logic of its own.
	 */
	public final TSBTaggedRequestType getRequestType()
	{
		TSBTaggedRequestType result = TSBTaggedRequestType.trtUnknown;
		result = getType();
		return result;
	}
}
