/*
 * Wraps registration information bytes as a CMC control attribute and serializes them as one OCTET
 * STRING. The setter clones its input and the getter returns the stored array. saveToBuffer
 * compares the encoded length with the caller's Size, always reports that length back and writes
 * only when it fits. loadFromBuffer reads a single simple value from the given slice and throws
 * EElCertificateRequestError when the tag is not OCTET STRING or the content is empty.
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

/// CMS certificate management registration information control attribute. 
public class TElRegistrationInformationAttribute extends TElControlAttribute 
{
    /**
     * Initialised to an empty array; setRegInfo and loadFromBuffer replace it.
     */
    byte[] FRegInfo;

    static
    {
        fpc_init_typed_consts_helper();
    }
    
    @Override
	public byte[] getOID() 
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_REG_INFO);
        return result;
    }
    
    /// The registration information.
    public final byte[] getRegInfo() 
    {
        byte[] result = new byte[0];
        // The internal array is returned, so edits made through it change what is saved next.
        result = FRegInfo;
        return result;
    }
    
    public final void setRegInfo( byte[] Value ) 
    {
        // A clone is kept so the caller can reuse its array.
        FRegInfo = SBUtils.cloneArray(Value);
    }
    
    public  TElRegistrationInformationAttribute()
    {
    	super();
    	FRegInfo = SBUtils.emptyArray();
    }
    
    @Override
	public void Destroy() 
    {
        // releaseArray gets the field through a one-slot array and may replace it. The slot is
        // copied back before the base Destroy runs.
        byte[][] tempObj = new byte[1][];
        tempObj[0] = FRegInfo;
    	SBUtils.releaseArray(tempObj);
        FRegInfo = tempObj[0];
    	super.Destroy();
    }
    
    /**
     * Size is in-out: on return it always holds the encoded length, so a false result tells the
     * caller how large the buffer must be. On success the encoding is copied to Buffer from
     * StartIndex.
     */
    @Override
	public boolean saveToBuffer( byte[] Buffer, int StartIndex, TSBInteger Size ) 
    {
        byte[] Buf = new byte[0];
        boolean result = false;
        Buf = SBASN1.writeOctetString(FRegInfo);
        try
        {
	        // Succeeds when Size is at least the encoded length. With 0 registration bytes the
	        // encoding is 2 bytes, so any Size of 2 or more succeeds and Size becomes 2.
	        if (! TSBInteger.greater(TSBInteger.assign((Buf != null?Buf.length:0)), Size))
	        {
	            TSBInteger.assign((Buf != null?Buf.length:0)).fpcDeepCopy(Size);
	            result = true;
	            // Copies exactly the encoded length, which Size was just set to.
	            SBUtils.sbMove(Buf, 0, Buffer, StartIndex, TSBInteger.assign(Size));
	        }
	        else
	        {
	            // Size is raised to the needed length so the caller can allocate a larger buffer
	            // and retry.
	            TSBInteger.assign((Buf != null?Buf.length:0)).fpcDeepCopy(Size);
	            result = false;
	        }
        }
        finally
        {
    		byte[][] tempObj15 = new byte[1][];
    		tempObj15[0] = Buf;
            // Frees the temporary encoding on either branch.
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
        // sbCopy limits parsing to Size bytes from StartIndex, and asn1ReadSimpleValue writes the
        // tag id into tempInt1.
        Buf = SBASN1Tree.asn1ReadSimpleValue(SBStrUtils.sbCopy(Buffer, StartIndex, Size), tempInt1);
		TagID = tempInt1[0];
        // Accepts only a non-empty value with tag 4, the OCTET STRING tag.
        if (((Buf != null?Buf.length:0) != 0) && (TagID == 4))
        {
            // Stored without cloning, unlike setRegInfo.
            FRegInfo = Buf;
        }
        else
        {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
        }
    }

	public static TElRegistrationInformationAttribute create__fpcvirtualclassmethod__(
			Class cls) {
		return new TElRegistrationInformationAttribute();
	}

	// Dispatches by name to the class's virtual constructor
	public static TElRegistrationInformationAttribute create(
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
	    
	    public final TElRegistrationInformationAttribute invoke()
		{
		      TElRegistrationInformationAttribute result = null;
 
		      Object[] params = new Object[0];
		      // Invokes the bound method with no arguments and casts the result to this class.
		      result =  (TElRegistrationInformationAttribute) invokeObjectFunc(params);
		      return result;
		}    
	}
}
