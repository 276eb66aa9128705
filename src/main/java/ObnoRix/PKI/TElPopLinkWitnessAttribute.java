/*
 * Control attribute that carries the POP link witness value as raw bytes and is encoded as an
 * ASN.1 OCTET STRING under the OID from getOID. saveToBuffer and loadFromBuffer convert between
 * the byte field and that encoding. create builds an instance by calling the static factory
 * through a procedure variable.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

// Proof of Possession Link Witness

public class TElPopLinkWitnessAttribute  extends TElControlAttribute
{

	byte[] FPopLinkWitness; 
	public TElPopLinkWitnessAttribute()
	{
			super();
		FPopLinkWitness = SBUtils.emptyArray();
	}

	public byte[] getOID()
	{
			byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_POP_LINK_WITNESS);
		return result;
	}

	public final byte[] getPopLinkWitness()
	{
			byte[] result = new byte[0];
		result = FPopLinkWitness;
		return result;
	}

	public final void setPopLinkWitness(byte[] Value)
	{
		FPopLinkWitness = SBUtils.cloneArray(Value);
	}

	public void Destroy()
	{
		byte[][] stub = new byte[][]{FPopLinkWitness};
		SBUtils.releaseArray(stub);
		 FPopLinkWitness = stub[0];
		super.Destroy();
	}

	/**
	 * Size works both ways: on entry it is the room available, and on return it is the encoded
	 * length. If the encoding does not fit, Size gets the needed length and false is returned
	 * before anything is written, so a caller can retry with a larger buffer. For example, with a
	 * 22-byte encoding and Size 16, the call returns false and Size becomes 22.
	 */
	public boolean saveToBuffer(byte[]Buffer, int StartIndex, TSBInteger Size)
	{
			boolean result = false;
		byte[] Buf = new byte[0];
		Buf = null
;
		result = false;
		Buf = SBASN1.writeOctetString(FPopLinkWitness);
		try
		{
			if (TSBInteger.greater(TSBInteger.assign(Buf!= null ? Buf.length:0), Size))
			{
				TSBInteger.assign(Buf!= null ? Buf.length:0).fpcDeepCopy(Size);
				result = false;
				return result;
			}
			TSBInteger.assign(Buf!= null ? Buf.length:0).fpcDeepCopy(Size);
			result = true;
			// Copies to StartIndex of Buffer.
			SBUtils.sbMove(Buf, 0, Buffer, StartIndex, TSBInteger.assign(Size));
			return result;
		}
		finally
		{
			byte[][] stub = new byte[][]{Buf};
			SBUtils.releaseArray(stub);
			 Buf = stub[0];
		}
	}

	public void loadFromBuffer(byte[]Buffer, int StartIndex, int Size)
	{
		byte[] Buf = new byte[0];
		int TagID = 0;
		Buf = null
;
		TagID = 0;
		int[] tagStub = new int[]{TagID};
		// Only Size bytes from StartIndex are parsed. The value must be a non-empty OCTET STRING
		// (tag 4), so an empty witness is rejected here.
		Buf = SBASN1Tree.asn1ReadSimpleValue(SBStrUtils.sbCopy(Buffer, StartIndex, Size), tagStub);
		TagID = tagStub[0];
		if ((Buf!= null ? Buf.length:0)== 0 || TagID != 4)
			throw new EElCertificateRequestError("Control attribute values is corrupted");
		else
			FPopLinkWitness = Buf;
	}

	public static TElPopLinkWitnessAttribute create__fpcvirtualclassmethod__(Class Self)
	{
			TElPopLinkWitnessAttribute result = null;
		result = new TElPopLinkWitnessAttribute();
		return result;
	}

	/**
	 * Binds create__fpcvirtualclassmethod__ by name on the class passed as Self, invokes it and
	 * returns the instance it yields.
	 */
	public static TElPopLinkWitnessAttribute create(Class Self)
	{
			TElPopLinkWitnessAttribute result = null;
		CreateProcVar stub = new CreateProcVar();
		new CreateProcVar(Self, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(stub);
		result = ((CreateProcVar)(CreateProcVar)stub).invoke();
		return result;
	}

	private final static class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] parameterTypes)
		{
			super(inst, methodName, parameterTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
		}

		public final TElPopLinkWitnessAttribute invoke()
		{
			return (TElPopLinkWitnessAttribute)invokeObjectFunc(new Object[0]);
		}
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
