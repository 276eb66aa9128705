/*
 * Holds the identification control attribute, whose value is a byte string, and serializes it as
 * an ASN.1 UTF8String. saveToBuffer follows a size contract: it writes only when the caller's
 * buffer is large enough, and either way it reports the needed size through Size. loadFromBuffer
 * parses one simple ASN.1 value from a slice of the buffer and accepts only a non-empty
 * UTF8String.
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
import org.freepascal.rtl.system;

public class TElIdentificationAttribute extends TElControlAttribute
{
	/**
	 * Starts out empty; the setter stores a clone of the array it is given.
	 */
	byte[] FContent = SBUtils.emptyArray();

	@Override
	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_IDENTIFICATION);
		return result;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it change this attribute.
	 */
	public final byte[] getContent()
	{
		byte[] result = new byte[0];
		result = FContent;
		return result;
	}

	public final void setContent(byte[]  Value)
	{
		// Cloning keeps later changes to the caller's array from reaching the attribute.
		FContent = SBUtils.cloneArray(Value);
	}


	@Override
	public void Destroy()
	{
		super.Destroy();
	}

	@Override
	public boolean saveToBuffer(byte[]  Buffer, int  StartIndex, TSBInteger  Size)
	{
		byte[] Buf = new byte[0];
		boolean result = false;
		Buf = SBASN1.writeUTF8String(FContent);
		// If the encoded length fits within Size, the bytes are copied to StartIndex and true is
		// returned. If not, nothing is written and false is returned. In both cases Size is set to
		// the encoded length; for example, 10 encoded bytes with Size 8 leave Size at 10 so the
		// caller can retry with a bigger buffer.
		if (!TSBInteger.greater(TSBInteger.assign((Buf != null ? Buf.length : 0)),Size))
		{
			TSBInteger.assign((Buf != null ? Buf.length : 0)).fpcDeepCopy(Size);
			result = true;
			SBUtils.sbMove(Buf,0,Buffer,StartIndex,TSBInteger.assign(Size));
		}
		else
		{
			TSBInteger.assign((Buf != null ? Buf.length : 0)).fpcDeepCopy(Size);
			result = false;
		}

		byte[][] bufHolder =  new byte[1][];
		system.fpc_initialize_array_dynarr(bufHolder, 0);
		bufHolder[0] = Buf;
		// The temporary encoding is released through a holder array once it is no longer needed,
		// after the copy.
		SBUtils.releaseArray(bufHolder);
		Buf = bufHolder[0];
		return result;
	}

	@Override
	public void loadFromBuffer(byte[]  Buffer, int  StartIndex, int  Size)
	{
		byte[] Buf = new byte[0];
		int TagID = 0;
		TagID = 0;
		// Only Size bytes from StartIndex are parsed, and the parser's tag comes back through a
		// one-element holder.
		byte[] data =  SBStrUtils.sbCopy(Buffer,StartIndex,Size);
		int[] tagHolder = new int[1];
		tagHolder[0] = TagID;
		Buf = SBASN1Tree.asn1ReadSimpleValue(data, tagHolder);
		TagID = tagHolder[0];
		// 12 is the ASN.1 UTF8String tag
		if ((Buf != null ? Buf.length : 0) == 0 || TagID != 12)
		{
			// A zero-length value is rejected as corrupted, just like a value with the wrong tag.
			throw new EElCertificateRequestError("Control attribute values is corrupted");
		}
		FContent = Buf;
	}

	public static TElIdentificationAttribute create__fpcvirtualclassmethod__(Class cls)
	{
		Object created = null;
		return (created = new TElIdentificationAttribute()) == null ? null : (TElIdentificationAttribute) created;
	}

	/**
	 * Binds an invoker to the static create__fpcvirtualclassmethod__ on cls and calls it with no
	 * arguments to get a new attribute.
	 */
	public static TElIdentificationAttribute create(Class cls)
	{
		CreateInvoker pv = new CreateInvoker();
		Object source = null;
		Class[] argTypes = new Class[1];
		Class[] 
		argTypesCopy =  argTypes;
		argTypesCopy[0] = Class.class;
		((CreateInvoker)((source = new CreateInvoker(cls, "create__fpcvirtualclassmethod__",argTypes)) == null ? null : source)).fpcDeepCopy(pv);
		return pv.invoke();
	}
	
	
	private final static class CreateInvoker extends FpcBaseProcVarType {
		public CreateInvoker(Object inst, String  methodName, Class[] argTypes) {
			super(inst, methodName,argTypes);
		}
		public CreateInvoker(TMethod meth) {
			super(meth);
		}
		public CreateInvoker() {
			super();
		}
		
		public final TElIdentificationAttribute invoke()
		{
			TElIdentificationAttribute result = null;
			Object[] args = new Object[0];
			Object[] 
			argsCopy =  args;
			result = (TElIdentificationAttribute) invokeObjectFunc(args);
			return result;
		}
	};
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
}
