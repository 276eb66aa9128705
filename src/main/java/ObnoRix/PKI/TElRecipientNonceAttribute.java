/*
 * Keeps a nonce as a byte string for a CMC recipient-nonce control attribute and moves it to and
 * from an encoded OCTET STRING. setNonce stores a copy, while getNonce hands out the internal
 * array. Saving encodes first, then writes the length to Size and copies the bytes only if Buffer
 * has room. Loading parses one simple ASN.1 value from the given range and throws
 * EElCertificateRequestError unless it is a non-empty OCTET STRING.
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

public class TElRecipientNonceAttribute extends  TElControlAttribute 
{
    /**
     * Empty after construction, so saving before any set writes an OCTET STRING with no content
     * bytes.
     */
    byte[] FNonce;

    static
    {
        fpc_init_typed_consts_helper();
    }
    
    @Override
    public byte[] getOID() 
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_RECIPIENT_NONCE);
        return result;
    }
    
    public final byte[] getNonce() 
    {
        byte[] result = new byte[0];
        // No copy is made, so the caller shares the stored bytes.
        result = FNonce;
        return result;
    }
    
    public final void setNonce( byte[] Value ) 
    {
        // Copying keeps the stored nonce independent of the caller's array.
        FNonce = SBUtils.cloneArray(Value);
    }
    
    public  TElRecipientNonceAttribute()
    {
    	super();
    	FNonce = SBUtils.emptyArray();
    }
    
    @Override
	public void Destroy() 
    {
        // The one-slot array serves as a by-reference argument to releaseArray, and its result is
        // written back to the field.
        byte[][] tempObj = new byte[1][];
        tempObj[0] = FNonce;
    	SBUtils.releaseArray(tempObj);
        FNonce = tempObj[0];
    	super.Destroy();
    }
    
    /**
     * On return Size holds the needed length, whether or not the copy took place. It returns false
     * and writes nothing if the buffer is smaller than the encoding. The output starts at
     * Buffer[StartIndex].
     */
    @Override
	public boolean saveToBuffer( byte[] Buffer, int StartIndex, TSBInteger Size ) 
    {
        byte[] Buf = new byte[0];
        boolean result = false;
        Buf = SBASN1.writeOctetString(FNonce);
        try
        {
	        // Proceeds when the encoding is no longer than Size. For a 16-byte nonce the encoding
	        // is 18 bytes: a Size of 20 succeeds and is lowered to 18, while a Size of 10 fails
	        // and is raised to 18.
	        if (! TSBInteger.greater(TSBInteger.assign((Buf != null?Buf.length:0)), Size))
	        {
	        	TSBInteger.assign((Buf != null?Buf.length:0)).fpcDeepCopy(Size);
	            result = true;
	            // Copies Size bytes, which after the line above equals the encoding length.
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
            // Runs on success and failure alike to release the temporary encoding.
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
        // Parses a copy of Size bytes starting at StartIndex, and the tag id is returned through
        // tempInt1.
        Buf = SBASN1Tree.asn1ReadSimpleValue(SBStrUtils.sbCopy(Buffer, StartIndex, Size), tempInt1);
        TagID = tempInt1[0];
        // Requires tag 4 (OCTET STRING) and at least one content byte.
        if (((Buf != null?Buf.length:0) != 0) && (TagID == 4))
        {
            // Assigned as returned by the parser, bypassing the copy that setNonce makes.
            FNonce = Buf;
        }
        else
        {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
        }
    }

	public static TElRecipientNonceAttribute create__fpcvirtualclassmethod__(
			Class cls) {
		return new TElRecipientNonceAttribute();
	}

	// Dispatches by name to the class's virtual constructor
	public static TElRecipientNonceAttribute create(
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
	    
	    public final TElRecipientNonceAttribute invoke()
		{
		      TElRecipientNonceAttribute result = null;
 
		      Object[] params = new Object[0];
		      // Calls the method bound by create with an empty parameter array.
		      result =  (TElRecipientNonceAttribute) invokeObjectFunc(params);
		      return result;
		}    
	}
}
