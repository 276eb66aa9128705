/*
 * Carries a CMC decrypted proof-of-possession value: a body part id, an algorithm identifier and a
 * POP byte string, exchanged as one DER SEQUENCE in that order. saveToBuffer builds an ASN.1 tag
 * tree of INTEGER, algorithm identifier and OCTET STRING under that SEQUENCE and lets the tree
 * serialize itself. loadFromBuffer parses the same shape and rejects any other layout with
 * EElCertificateRequestError. The algorithm identifier is freed in Destroy, so any object passed
 * to setPOPAlgID is released together with the attribute.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElDecryptedPopAttribute extends TElControlAttribute
{
	int FBodyPartId;
	TElAlgorithmIdentifier FPOPAlgID;
	byte[] FPOP;

	public TElDecryptedPopAttribute()
	{
		super();
		FBodyPartId = 0;
		FPOPAlgID = null;
		FPOP = SBUtils.emptyArray();
	}
	
	@Override
	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_DECRYPTED_POP);
		return result;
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
	
	public final TElAlgorithmIdentifier getPOPAlgID()
	{
		TElAlgorithmIdentifier result = null;
		result = FPOPAlgID;
		return result;
	}
	
	public final void setPOPAlgID(TElAlgorithmIdentifier Value)
	{
		// Stores the reference without copying it. Destroy frees it later, so the caller should
		// not free it separately.
		FPOPAlgID = Value;
	}
	
	public final byte[] getPOP()
	{
		byte[] result = new byte[0];
		result = FPOP;
		return result;
	}
	
	public final void setPOP(byte[] Value)
	{
		FPOP = SBUtils.cloneArray(Value);
	}
	
	@Override
	public void Destroy()
	{
		// The constructor leaves the identifier null, so it is freed only when one was set or
		// loaded.
		if (FPOPAlgID != null)
		{
			Object[] AlgRef = new Object[]{FPOPAlgID};
			SBUtils.freeAndNil(AlgRef);
			FPOPAlgID = (TElAlgorithmIdentifier)AlgRef[0];
		}
		super.Destroy();
	}
	
	@Override
	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		boolean result = false;
		TElASN1ConstrainedTag CT = null;
		TElASN1SimpleTag STag = null;
		TElASN1ConstrainedTag CTag = TElASN1ConstrainedTag.createInstance();
		try 
		{
			result = false;
			// 48 is the universal SEQUENCE tag (0x30), which has the constructed bit set.
			CTag.setTagId((byte)/*UnivTag*/48);
			STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
			SBASN1Tree.asn1WriteInteger(STag, FBodyPartId);
			CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
			// FPOPAlgID must be set before saving. It writes itself into the constrained child
			// that was just added, between the INTEGER and the OCTET STRING.
			FPOPAlgID.saveToTag(CT);
			STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
			// writeOctetString already yields a complete tag, length and content, so header
			// writing is switched off to avoid wrapping the bytes a second time.
			STag.setWriteHeader(false);
			STag.setContent(SBASN1.writeOctetString(FPOP));
			// Size follows the in/out convention of CTag.saveToBuffer. The finally block frees the
			// tag tree whether saving succeeds, fails or throws.
			result = CTag.saveToBuffer(Buffer, StartIndex, Size);
		}
		finally
		{
			Object[] TagRef = new Object[]{CTag};
			SBUtils.freeAndNil(TagRef);
			CTag = (TElASN1ConstrainedTag)TagRef[0];
		}
		return result;
	}
	
	@Override
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		TElASN1ConstrainedTag SubCT = null;
		TElASN1ConstrainedTag CT = null;
		TElASN1SimpleTag STag = null;
		TElASN1ConstrainedTag CTag = TElASN1ConstrainedTag.createInstance();
		try 
		{
			if (!CTag.loadFromBuffer(Buffer, StartIndex, Size))
			{
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			}
			// The parsed root must hold exactly one constrained element, the SEQUENCE whose
			// children are read below.
			if ((CTag.getCount() != 1) || (!CTag.getField(0).getIsConstrained()))
			{
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			}
			SubCT = (TElASN1ConstrainedTag)CTag.getField(0);
			// Only the first and last positions are type-checked. The middle child is cast to a
			// constrained tag and left for TElAlgorithmIdentifier.createFromTag to validate.
			if ((SubCT.getCount() != 3) || (!SubCT.getField(0).checkType((byte)/*INTEGER*/2, false)) || 
				(!SubCT.getField(2).checkType((byte)/*OCTET STRING*/4, false)))
			{
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			}
			STag = (TElASN1SimpleTag)SubCT.getField(0);
			FBodyPartId = SBASN1Tree.asn1ReadInteger(STag);
			CT = (TElASN1ConstrainedTag)SubCT.getField(1);
			FPOPAlgID = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, CT);
			STag = (TElASN1SimpleTag)SubCT.getField(2);
			FPOP = STag.getContent();
		}
		finally
		{
			Object[] TagRef = new Object[]{CTag};
			SBUtils.freeAndNil(TagRef);
			CTag = (TElASN1ConstrainedTag)TagRef[0];
		}
	}

	/**
	 * Ignores c and always builds a plain instance of this class.
	 */
	public static TElDecryptedPopAttribute create__fpcvirtualclassmethod__(Class c) {
		return new TElDecryptedPopAttribute();
	}
	// Dispatches to create__fpcvirtualclassmethod__ of the given class reference.
	public static TElDecryptedPopAttribute create(Class c)
	{
	  final class ClassMethodProcVar extends FpcBaseProcVarType
	  {
	    public ClassMethodProcVar(Object inst, String methodName, java.lang.Class[] params) {
	      super(inst, methodName, params);
	    }

	    public ClassMethodProcVar(TMethod meth) {
	      super(meth);
	    }

	    public ClassMethodProcVar()
	    {
	    }

	    public final TElDecryptedPopAttribute invoke()
	    {
	      TElDecryptedPopAttribute result = null;
					
		Object[] args = new Object[0];
	    result = (TElDecryptedPopAttribute)invokeObjectFunc(args);
	      return result;
	    }
	  }
					

		final ClassMethodProcVar pv = new ClassMethodProcVar();
	  // Binds against c by method name and a Class parameter type and copies the binding into pv.
	  // invoke then passes an empty argument array and casts the result.
	  new ClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new java.lang.Class[]{Class.class}).fpcDeepCopy(pv);
		final TElDecryptedPopAttribute result = pv.invoke();
		return result;
	}
	static { fpc_init_typed_consts_helper(); }
	public static void fpc_init_typed_consts_helper() { }
}
