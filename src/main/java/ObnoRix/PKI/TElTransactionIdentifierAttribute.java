/*
 * A CMC control attribute that carries one integer transaction identifier under the
 * SB_CMC_OID_TRANSACTION_ID OID. saveToBuffer writes the value as a single ASN.1 INTEGER, and
 * loadFromBuffer accepts only data that parses to exactly one INTEGER field. create builds
 * instances through a procedure variable that looks up create__fpcvirtualclassmethod__ by name on
 * the given class.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElTransactionIdentifierAttribute extends TElControlAttribute
{
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	@Override
	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_TRANSACTION_ID);
		return result;
	}
	
	int FTransactionId = 0;
	public final int getTransactionId()
	{
		int result = 0;
		result = FTransactionId;
		return result;
	}
	
	public final void setTransactionId(int Value)
	{
		FTransactionId = Value;
	}
	
	/**
	 * The result and the Size output both come from the temporary tag's own saveToBuffer, so
	 * sizing and writing follow that method's rules. The tag is freed in finally, even when
	 * writing fails.
	 */
	@Override
	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		boolean result = false;
		TElASN1SimpleTag STag = TElASN1SimpleTag.createInstance();
		try
		{
			SBASN1Tree .asn1WriteInteger(STag, FTransactionId);
			result = STag.saveToBuffer(Buffer, StartIndex, Size);
		}
		finally
		{
			Object[] Objs = new Object[1];
			Objs[0] = STag;
			SBUtils.freeAndNil(Objs);
			STag = (TElASN1SimpleTag)Objs[0];
		}
		
		return result;
	}
	
	@Override
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		TElASN1SimpleTag STag = null;
		TElASN1ConstrainedTag CTag = TElASN1ConstrainedTag.createInstance();
		try
		{
			// Rejects data that does not parse or that holds a number of fields other than one.
			// For example, an empty container or two INTEGERs raises the error.
			if (!CTag.loadFromBuffer(Buffer, StartIndex, Size) || CTag.getCount() != 1)
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			STag = (TElASN1SimpleTag)CTag.getField(0);
			// 0x02 is the universal INTEGER tag, so a BOOLEAN or OCTET STRING in that position is
			// refused.
			if (!STag.checkType((byte)0x02, false))
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			// The (int) cast keeps only an int's worth of whatever asn1ReadInteger returns.
			FTransactionId = (int)SBASN1Tree .asn1ReadInteger(STag);
		}
		finally
		{
			Object[] Objs = new Object[1];
			Objs[0] = CTag;
			SBUtils.freeAndNil(Objs);
			CTag = (TElASN1ConstrainedTag)Objs[0];
		}
		
	}
	
	/**
	 * Ignores c and always builds a plain TElTransactionIdentifierAttribute.
	 */
	public static TElTransactionIdentifierAttribute create__fpcvirtualclassmethod__(Class c)
	{
		TElTransactionIdentifierAttribute result = new TElTransactionIdentifierAttribute();
		return result;
	}
	
	// dispatches to the create__fpcvirtualclassmethod__ of the given class, looked up by name
	public static TElTransactionIdentifierAttribute create(Class c)
	{
		// The lookup procedure variable is deep-copied into pv before it is invoked, and invoke
		// passes no arguments.
		VirtualCreateProcVar pv = new VirtualCreateProcVar();
		Class[] ArgTypes = new Class[1];
		ArgTypes[0] = Class.class;
		new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", ArgTypes).fpcDeepCopy(pv);
		TElTransactionIdentifierAttribute result = pv.invoke();
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	/**
	 * Wraps the looked-up method so that invoke returns its result already cast to this attribute
	 * type.
	 */
	private static final class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public VirtualCreateProcVar(TMethod meth)
		{
			super(meth);
		}
		
		public VirtualCreateProcVar()
		{
		}
		
		public final TElTransactionIdentifierAttribute invoke()
		{
			TElTransactionIdentifierAttribute result = null;
			Object[] Args = new Object[0];
			result = (TElTransactionIdentifierAttribute)invokeObjectFunc(Args);
			return result;
		}
	}
	
}
