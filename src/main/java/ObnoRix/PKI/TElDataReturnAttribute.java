/*
 * Holds one byte array as a CMC control attribute value, identified by the data-return OID, and
 * converts it to and from a DER OCTET STRING. saveToBuffer encodes the field and copies it out
 * only when it fits. loadFromBuffer accepts only a non-empty OCTET STRING. Destroy releases the
 * array before the base class teardown.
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

public class TElDataReturnAttribute extends TElControlAttribute
{
	byte[] FDataReturn = SBUtils.emptyArray();

	@Override
	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_DATA_RETURN);
		return result;
	}

	public final byte[] getDataReturn()
	{
		byte[] result = new byte[0];
		// Returns the stored reference itself, while the setter stores what SBUtils.cloneArray
		// returns.
		result = FDataReturn;
		return result;
	}
	
	public final void setDataReturn(byte[] Value)
	{
		FDataReturn = SBUtils.cloneArray(Value);
	}
	
	@Override
	public void Destroy()
	{
		// Java has no var parameters, so the field goes through a one-element holder and is read
		// back after releaseArray.
		byte[][] DataRef = new byte[][]{FDataReturn};
		SBUtils.releaseArray(DataRef);
		FDataReturn = DataRef[0];
		super.Destroy();
	}
	
	@Override
	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		boolean result = false;
		byte[] Buf = new byte[0];
		try 
		{
			result = false;
			Buf = SBASN1.writeOctetString(FDataReturn);
			// Size is the capacity on entry and is overwritten with the encoded length in both
			// branches, so a false result tells the caller how many bytes to supply. For example,
			// a 3-byte value encodes to 5 bytes (tag, length, content); with Size 4 the method
			// returns false and Size becomes 5.
			if (TSBInteger.greater(TSBInteger.assign(/*Length*/(Buf != null ? Buf.length : 0)), Size))
			{
				TSBInteger.assign(/*Length*/(Buf != null ? Buf.length : 0)).fpcDeepCopy(Size);
				result = false;
				return result;
			}
			TSBInteger.assign(/*Length*/((Buf != null) ? Buf.length : 0)).fpcDeepCopy(Size);
			result = true;
			// Copies exactly Size bytes, now equal to the encoded length, so Buffer must hold that
			// many bytes from StartIndex onward.
			SBUtils.sbMove(Buf, 0, Buffer, StartIndex, TSBInteger.assign(Size));
		}
		finally
		{
			byte[][] BufRef = new byte[][]{Buf};
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
		return result;
	}
	
	@Override
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		int TagID = 0;
		byte[] Buf = new byte[0];
		TagID = 0;
		int[] TagIDRef = new int[]{TagID};
		Buf = SBASN1Tree.asn1ReadSimpleValue(SBStrUtils.sbCopy(Buffer, StartIndex, Size), TagIDRef);
		TagID = TagIDRef[0];
		// Empty content is rejected, along with any tag other than OCTET STRING (4).
		if (/*Length*/(Buf != null ? Buf.length : 0) == 0 || TagID != /*OCTET STRING*/4)
		{
			throw new EElCertificateRequestError("Control attribute values is corrupted");
		}
		FDataReturn = Buf;
	}

	/**
	 * Ignores c and always builds a plain instance of this class.
	 */
	public static TElDataReturnAttribute create__fpcvirtualclassmethod__(Class c) {
		return new TElDataReturnAttribute();
	}
	// Dispatches to create__fpcvirtualclassmethod__ of the given class reference.
	public static TElDataReturnAttribute create(Class c)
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

	    public final TElDataReturnAttribute invoke()
	    {
	      TElDataReturnAttribute result = null;
					
		Object[] args = new Object[0];
	    result = (TElDataReturnAttribute)invokeObjectFunc(args);
	      return result;
	    }
	  }
					

		final ClassMethodProcVar pv = new ClassMethodProcVar();
	  // Binds against c by method name and a Class parameter type and copies the binding into pv.
	  // invoke passes an empty argument array and casts what comes back.
	  new ClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new java.lang.Class[]{Class.class}).fpcDeepCopy(pv);
		final TElDataReturnAttribute result = pv.invoke();
		return result;
	}
	static { fpc_init_typed_consts_helper(); }
	public static void fpc_init_typed_consts_helper() { }
}
