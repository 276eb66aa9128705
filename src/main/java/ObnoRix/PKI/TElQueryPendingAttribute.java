/*
 * Holds one byte string as a CMC query-pending control attribute and converts it to and from a DER
 * OCTET STRING. The value is copied on set but returned by reference on get. saveToBuffer encodes
 * into a temporary array, reports the needed length through Size and copies only when it fits.
 * loadFromBuffer decodes a single simple value and accepts it only when it is a non-empty OCTET
 * STRING, otherwise throwing EElCertificateRequestError.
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

public class TElQueryPendingAttribute extends TElControlAttribute 
{
    /**
     * Starts as an empty array; it is replaced by a copy in the setter and by the decoded content
     * in loadFromBuffer.
     */
    byte[] FQueryPending;

    static
    {
        fpc_init_typed_consts_helper();
    }
    
    @Override
	public byte[] getOID() 
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_QUERY_PENDING);
        return result;
    }
    
    public final byte[] getQueryPending() 
    {
        byte[] result = new byte[0];
        // Returns the stored array itself, not a copy.
        result = FQueryPending;
        return result;
    }
    
    public final void setQueryPending( byte[] Value ) 
    {
        // Cloned so that later changes to the caller's array do not alter the attribute.
        FQueryPending = SBUtils.cloneArray(Value);
    }
    
    public  TElQueryPendingAttribute()
    {
    	super();
    	FQueryPending = SBUtils.emptyArray();
    }
    
    @Override
	public void Destroy() 
    {
        // releaseArray takes the reference through a one-slot array, and the slot is copied back
        // into the field afterwards.
        byte[][] tempObj = new byte[1][];
        tempObj[0] = FQueryPending;
    	SBUtils.releaseArray(tempObj);
        FQueryPending = tempObj[0];
    	super.Destroy();
    }
    
    /**
     * Size is both input and output: on entry it is the free space, and on return it is the
     * encoded length. It returns false without writing when the encoding does not fit, so callers
     * can retry with a larger buffer. The bytes are written from StartIndex.
     */
    @Override
	public boolean saveToBuffer( byte[] Buffer, int StartIndex, TSBInteger Size ) 
    {
        byte[] Buf = new byte[0];
        boolean result = false;
        Buf = SBASN1.writeOctetString(FQueryPending);
        try
        {
	        // The value fits when the encoded length is at most Size. Example: a 3-byte value
	        // encodes to 5 bytes (tag 0x04, length, content); with Size 4 this takes the else
	        // branch, sets Size to 5 and returns false.
	        if (! TSBInteger.greater(TSBInteger.assign((Buf != null?Buf.length:0)), Size))
	        {
	            TSBInteger.assign((Buf != null?Buf.length:0)).fpcDeepCopy(Size);
	            result = true;
	            // Size now equals the encoded length, so exactly that many bytes are copied.
	            SBUtils.sbMove(Buf, 0, Buffer, StartIndex, TSBInteger.assign(Size));
	        }
	        else
	        {
	            TSBInteger.assign((Buf != null?Buf.length:0)).fpcDeepCopy(Size);
	            result = false;
	        }
        }
        finally
        {
    		byte[][] tempObj15 = new byte[1][];
    		tempObj15[0] = Buf;
            // The temporary encoding is released on both branches.
            SBUtils.releaseArray(tempObj15);
            Buf = tempObj15[0];
        }
        return result;
    }
    
    @Override
	public void loadFromBuffer( byte[] Buffer, int StartIndex, int Size ) 
    {
        byte[] Buf = new byte[0];
        int TagID = 0;
        int[] tempInt1 = new int[1];
        tempInt1[0] = TagID;
        // Only the Size bytes from StartIndex are parsed, and the tag number comes back through
        // the one-slot int array.
        Buf = SBASN1Tree.asn1ReadSimpleValue(SBStrUtils.sbCopy(Buffer, StartIndex, Size), tempInt1);
        TagID = tempInt1[0];
        // Tag 4 is OCTET STRING; empty content is rejected as well.
        if (((Buf != null?Buf.length:0) != 0) && (TagID == 4))
        {
            // The decoded array is stored directly, without the cloning the setter does.
            FQueryPending = Buf;
        }
        else
        {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
        }
    }

	public static TElQueryPendingAttribute create__fpcvirtualclassmethod__(
			Class cls) {
		return new TElQueryPendingAttribute();
	}

	// Dispatches by name to the class's virtual constructor
	public static TElQueryPendingAttribute create(
			Class cls) {
		VirtualClassMethodProcVar mtd = new VirtualClassMethodProcVar();
		new VirtualClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(mtd);
		return mtd.invoke();
	}

	public static void fpc_init_typed_consts_helper() {
	    // no typed constants to initialize
	}

	
	private static final class VirtualClassMethodProcVar
	   extends FpcBaseProcVarType
	{
	    public VirtualClassMethodProcVar(Object contxt, String methodName, Class[] signature)
	    {
	        super(contxt, methodName, signature)   ;
	    }
	    public VirtualClassMethodProcVar(final TMethod meth)
	    {
	        super(meth)   ;
	    }
	    public VirtualClassMethodProcVar()
	    {
	        super();
	    }
	    
	    public final TElQueryPendingAttribute invoke()
		{
		      TElQueryPendingAttribute result = null;
 
		      Object[] params = new Object[0];
		      // Invokes the bound method with no arguments and casts the result to this class.
		      result =  (TElQueryPendingAttribute) invokeObjectFunc(params);
		      return result;
		}    
	}
}
