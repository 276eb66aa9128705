/*
 * Carries a CMC encrypted proof-of-possession value: a tagged request, a content info, two
 * algorithm identifiers and a witness byte string, exchanged as a DER SEQUENCE of five elements in
 * that order. saveToBuffer writes each owned object into its own constrained child of a new tag
 * tree and adds the witness as a pre-encoded OCTET STRING. loadFromBuffer checks the element count
 * and the types of the last three children, then builds new objects from the first four. Destroy
 * frees each non-null object, so the attribute owns whatever its setters or loadFromBuffer give
 * it.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElEncryptedPopAttribute extends TElControlAttribute
{
	TElTaggedRequest FRequest;
	TElContentInfo FCMS;
	TElAlgorithmIdentifier FPOPAlgID;
	TElAlgorithmIdentifier FWitnessAlgID;
	byte[] FWitness;

	public TElEncryptedPopAttribute()
	{
		super();
		// All four object fields start null. Destroy tests each one before freeing, so a partly
		// filled attribute can still be destroyed.
		FRequest = null;
		FCMS = null;
		FPOPAlgID = null;
		FWitnessAlgID = null;
		FWitness = SBUtils.emptyArray();
	}
	
	@Override
	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_ENCRYPTED_POP);
		return result;
	}

	public final TElTaggedRequest getRequest()
	{
		TElTaggedRequest result = null;
		result = FRequest;
		return result;
	}
	
	public final void setRequest(TElTaggedRequest Value)
	{
		// Stores the reference as given. Destroy frees it, so the caller hands over ownership.
		FRequest = Value;
	}
	
	public final TElContentInfo getCMS()
	{
		TElContentInfo result = null;
		result = FCMS;
		return result;
	}
	
	public final void setCMS(TElContentInfo Value)
	{
		FCMS = Value;
	}
	
	public final TElAlgorithmIdentifier getPOPAlgID()
	{
		TElAlgorithmIdentifier result = null;
		result = FPOPAlgID;
		return result;
	}
	
	public final void setPOPAlgID(TElAlgorithmIdentifier Value)
	{
		FPOPAlgID = Value;
	}
	
	public final TElAlgorithmIdentifier getWitnessAlgID()
	{
		TElAlgorithmIdentifier result = null;
		result = FWitnessAlgID;
		return result;
	}
	
	public final void setWitnessAlgID(TElAlgorithmIdentifier Value)
	{
		FWitnessAlgID = Value;
	}
	
	public final byte[] getWitness()
	{
		byte[] result = new byte[0];
		result = FWitness;
		return result;
	}
	
	public final void setWitness(byte[] Value)
	{
		FWitness = SBUtils.cloneArray(Value);
	}
	
	@Override
	public void Destroy()
	{
		if (FRequest != null)
		{
			Object[] RequestRef = new Object[]{FRequest};
			SBUtils.freeAndNil(RequestRef);
			FRequest = (TElTaggedRequest)RequestRef[0];
		}
		if (FCMS != null)
		{
			Object[] CMSRef = new Object[]{FCMS};
			SBUtils.freeAndNil(CMSRef);
			FCMS = (TElContentInfo)CMSRef[0];
		}
		if (FPOPAlgID != null)
		{
			Object[] AlgRef = new Object[]{FPOPAlgID};
			SBUtils.freeAndNil(AlgRef);
			FPOPAlgID = (TElAlgorithmIdentifier)AlgRef[0];
		}
		if (FWitnessAlgID != null)
		{
			Object[] AlgRef = new Object[]{FWitnessAlgID};
			SBUtils.freeAndNil(AlgRef);
			FWitnessAlgID = (TElAlgorithmIdentifier)AlgRef[0];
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
			CTag.setTagId((byte)/*UnivTag*/48);
			CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
			// All four objects must be set before saving. The order of these calls fixes the
			// element order that loadFromBuffer expects: request, content info, POP algorithm,
			// witness algorithm.
			FRequest.saveToTag(CT);
			CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
			FCMS.saveToTag(CT);
			CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
			FPOPAlgID.saveToTag(CT);
			CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
			FWitnessAlgID.saveToTag(CT);
			STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
			// The witness content is already a full OCTET STRING encoding from writeOctetString,
			// so the child writes no header of its own.
			STag.setWriteHeader(false);
			STag.setContent(SBASN1.writeOctetString(FWitness));
			// The result and Size come from CTag.saveToBuffer. The finally block frees the tree
			// even if one of the saveToTag calls throws.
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
			// The parsed root must hold exactly one constrained element, the SEQUENCE.
			if ((CTag.getCount() != 1) || (!CTag.getField(0).getIsConstrained()))
			{
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			}
			SubCT = (TElASN1ConstrainedTag)CTag.getField(0);
			// Exactly five children are required. Children 2 and 3 must be constructed SEQUENCEs
			// (48) and child 4 an OCTET STRING. Children 0 and 1 are only cast to constrained tags
			// and parsed by their own loadFromTag.
			if ((SubCT.getCount() != 5) || (!SubCT.getField(2).checkType((byte)/*UnivTag*/48, true)) || 
				(!SubCT.getField(3).checkType((byte)/*UnivTag*/48, true)) || (!SubCT.getField(4).checkType((byte)/*OCTET STRING*/4, false)))
			{
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			}
			CT = (TElASN1ConstrainedTag)SubCT.getField(0);
			// New objects are built from the children and assigned to the fields, so Destroy will
			// later free them.
			FRequest = new TElTaggedRequest();
			FRequest.loadFromTag(CT);
			CT = (TElASN1ConstrainedTag)SubCT.getField(1);
			FCMS = new TElContentInfo();
			FCMS.loadFromTag(CT);
			CT = (TElASN1ConstrainedTag)SubCT.getField(2);
			FPOPAlgID = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, CT);
			CT = (TElASN1ConstrainedTag)SubCT.getField(3);
			FWitnessAlgID = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, CT);
			STag = (TElASN1SimpleTag)SubCT.getField(4);
			FWitness = STag.getContent();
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
	public static TElEncryptedPopAttribute create__fpcvirtualclassmethod__(Class c) {
		return new TElEncryptedPopAttribute();
	}
	// Dispatches to create__fpcvirtualclassmethod__ of the given class reference.
	public static TElEncryptedPopAttribute create(Class c)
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

	    public final TElEncryptedPopAttribute invoke()
	    {
	      TElEncryptedPopAttribute result = null;
					
		Object[] args = new Object[0];
	    result = (TElEncryptedPopAttribute)invokeObjectFunc(args);
	      return result;
	    }
	  }
					

		final ClassMethodProcVar pv = new ClassMethodProcVar();
	  // Binds against c by method name and a Class parameter type and copies the binding into pv.
	  // invoke passes an empty argument array and casts the result.
	  new ClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new java.lang.Class[]{Class.class}).fpcDeepCopy(pv);
		final TElEncryptedPopAttribute result = pv.invoke();
		return result;
	}
	static { fpc_init_typed_consts_helper(); }
	public static void fpc_init_typed_consts_helper() { }
}
