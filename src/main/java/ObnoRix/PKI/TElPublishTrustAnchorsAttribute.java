/*
 * Holds a CMC control attribute made of a sequence number, a hash algorithm and a list of anchor
 * hashes, and converts it to and from DER bytes. saveToBuffer builds a SEQUENCE tree holding an
 * INTEGER, the algorithm identifier and a SEQUENCE of OCTET STRINGs, then lets that tree write
 * itself. loadFromBuffer parses the same shape back and throws EElCertificateRequestError on any
 * mismatch. Both methods work on a temporary tag tree that is freed in a finally block. The hash
 * algorithm object is freed in Destroy, while the hash array is shared by reference with callers.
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

public class TElPublishTrustAnchorsAttribute extends TElControlAttribute 
{
    /**
     * Written and read as the INTEGER that opens the encoded sequence; it starts at 0.
     */
    int FSeqNumber;
    /**
     * Null until set or loaded, and saveToBuffer calls saveToTag on it, so it must be assigned
     * before saving.
     */
    TElAlgorithmIdentifier FHashAlgorithm;
    /**
     * Each entry becomes one OCTET STRING; an empty array encodes an empty inner SEQUENCE.
     */
    byte[][] FAnchorHashes;

    static
    {
        fpc_init_typed_consts_helper();
    }
    
    @Override
	public byte[] getOID() 
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_TRUSTED_ANCHORS);
        return result;
    }
    
    public final int getSeqNumber() 
    {
        int result = 0;
        result = FSeqNumber;
        return result;
    }
    
    public final void setSeqNumber( int Value ) 
    {
        FSeqNumber = Value;
    }
    
    public final TElAlgorithmIdentifier getHashAlgorithm() 
    {
        TElAlgorithmIdentifier result = null;
        result = FHashAlgorithm;
        return result;
    }
    
    public final void setHashAlgorithm( TElAlgorithmIdentifier Value ) 
    {
        // Stores the reference without copying, and Destroy frees whatever object is held here, so
        // the passed object is freed along with this attribute.
        FHashAlgorithm = Value;
    }
    
    public final byte[][] getAnchorHashes() 
    {
        byte[][] result = new byte[0][];
        // Returns the stored array itself, so changes made by the caller reach the next
        // saveToBuffer.
        result = FAnchorHashes;
        return result;
    }
    
    public final void setAnchorHashes( byte[][] Value ) 
    {
        // A null array is accepted by saveToBuffer, whose loop then writes no hashes.
        FAnchorHashes = Value;
    }
    
    public  TElPublishTrustAnchorsAttribute()
    {
    	super();
    	FSeqNumber = 0;
        FHashAlgorithm = null;
        FAnchorHashes = new byte[0][];
    }
    
    @Override
	public void Destroy() 
    {
        if ( FHashAlgorithm != null )
        {
        	// The one-slot array lets freeAndNil replace the reference, and the slot is then
        	// copied back into the field.
        	Object[] tempObj = new Object[1];
        	tempObj[0] = FHashAlgorithm;
            SBUtils.freeAndNil(tempObj);
            FHashAlgorithm = (TElAlgorithmIdentifier)tempObj[0];
        }
        super.Destroy();
    }
    
    @Override
	public boolean saveToBuffer( byte[] Buffer, int StartIndex, TSBInteger Size ) 
    {
        boolean result = false;
        TElASN1ConstrainedTag CT = null;
        TElASN1SimpleTag STag = null;
        TElASN1ConstrainedTag CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
        	// 48 is the universal SEQUENCE tag (0x30) that wraps all three fields.
        	CTag.setTagId((byte)48);

            STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
            SBASN1Tree.asn1WriteInteger(STag, FSeqNumber);

            // addField(true) adds a constrained child, which the algorithm identifier fills with
            // its own encoding.
            CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
            FHashAlgorithm.saveToTag(CT);

            CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
            CT.setTagId((byte)48);
            for (int i = 0, stop_1 = (FAnchorHashes != null?FAnchorHashes.length:0) - 1; i <= stop_1; i++)
            {
                STag = (TElASN1SimpleTag)CT.getField(CT.addField(false));
                // The simple tag's own header is switched off because the content set below is
                // already a complete OCTET STRING encoding.
                STag.setWriteHeader(false);
                STag.setContent(SBASN1.writeOctetString(FAnchorHashes[i]));
            }
            
            // Size is handed on to the tree, which decides whether Buffer is large enough.
            result = CTag.saveToBuffer(Buffer, StartIndex, Size);
        }
        finally
        {
        	Object[] tempObj2 = new Object[1];
        	tempObj2[0] = CTag;
            SBUtils.freeAndNil(tempObj2);
            CTag = (TElASN1ConstrainedTag)tempObj2[0];
        }
        return result;
    }
    
    @Override
	public void loadFromBuffer( byte[] Buffer, int StartIndex, int Size ) 
    {
        TElASN1ConstrainedTag SubCT = null;
        TElASN1ConstrainedTag CT = null;
        TElASN1SimpleTag STag = null;
        TElASN1ConstrainedTag CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
	        // Exactly one top-level element must be parsed; otherwise the data counts as
	        // corrupted.
	        if (!CTag.loadFromBuffer(Buffer, StartIndex, Size) || CTag.getCount() != 1)
	        {
	            throw new EElCertificateRequestError("Control attribute values is corrupted");
	        }
	
	        SubCT = (TElASN1ConstrainedTag)CTag.getField(0);
	        // Expected shape is SEQUENCE { INTEGER (tag 2), algorithm identifier, SEQUENCE (tag
	        // 48) }; the middle child is not type-checked here and is left to createFromTag.
	        if (! SubCT.checkType((byte)48, true) || SubCT.getCount() != 3 || 
	            ! SubCT.getField(0).checkType((byte)2, false) || 
	            ! SubCT.getField(2).checkType((byte)48, true))
	        {
	            throw new EElCertificateRequestError("Control attribute values is corrupted");
	        }
	        FSeqNumber = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)SubCT.getField(0));
	        FHashAlgorithm = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class,(TElASN1ConstrainedTag)SubCT.getField(1)); 
	        CT = (TElASN1ConstrainedTag)SubCT.getField(2);
	        
	        // Sized from the child count, so an empty inner SEQUENCE yields an empty array rather
	        // than null.
	        FAnchorHashes = new byte[CT.getCount()][];
	        for (int i = 0, stop_2 = CT.getCount() - 1; i <= stop_2; i++)
	        {
	            STag = (TElASN1SimpleTag)CT.getField(i);
	            // Each child must be an OCTET STRING (tag 4). One wrong child aborts the load and
	            // leaves the fields already assigned above in place.
	            if (! STag.checkType((byte)4, false))
	            {
	                throw new EElCertificateRequestError("Control attribute values is corrupted");
	            }
	            FAnchorHashes[i] = STag.getContent();
	        }
        }
        finally
        {
        	// The parse tree is freed whether parsing succeeded or threw.
        	Object[] tempObj16 = new Object[1];
        	tempObj16[0] = CTag;
            SBUtils.freeAndNil(tempObj16);
            CTag = (TElASN1ConstrainedTag)tempObj16[0];
        }
    }

	/**
	 * Target of the name-based lookup in create. It ignores cls and always builds this class.
	 */
	public static TElPublishTrustAnchorsAttribute create__fpcvirtualclassmethod__(
			Class cls) {
		return new TElPublishTrustAnchorsAttribute();
	}

	// Dispatches by name to the class's virtual constructor
	public static TElPublishTrustAnchorsAttribute create(
			Class cls) {
		VirtualClassMethodProcVar mtd = new VirtualClassMethodProcVar();
		// Builds a binding of the named method on cls, deep-copies it into mtd and calls it with
		// no arguments.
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
	    
	    public final TElPublishTrustAnchorsAttribute invoke()
		{
		      TElPublishTrustAnchorsAttribute result = null;
 
		      Object[] params = new Object[0];
		      // Calls the bound method with an empty argument list and casts what it returns.
		      result =  (TElPublishTrustAnchorsAttribute) invokeObjectFunc(params);
		      return result;
		}    
	}
}
