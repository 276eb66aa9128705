/*
 * CMC control attribute that names one certificate by an issuer general name and an integer serial
 * number. saveToBuffer writes the two as a SEQUENCE. loadFromBuffer checks for exactly that shape
 * before reading both values back into the fields that the getters expose.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElGeneralName;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Store a reference to a specific certificate in the CMC system.
 */
public class TElGetCertificateAttribute extends TElControlAttribute
{
	TElGeneralName FIssuerName = null;
	
	/**
	 * Held as an int and passed through asn1WriteInteger on save and asn1ReadInteger on load.
	 */
	int FSerialNumber = 0;

	static
	{
		fpc_init_typed_consts_helper();
	}
	
	@Override
	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_GET_CERT);
		return result;
	}
	
	public final TElGeneralName getIssuerName()
	{
		TElGeneralName result = null;
		result = FIssuerName;
		return result;
	}
	
	public final void setIssuerName(TElGeneralName Value)
	{
		// Stored as given; Destroy only clears this reference and does not free the object.
		FIssuerName = Value;
	}
	
	public final int getSerialNumber()
	{
		int result = 0;
		result = FSerialNumber;
		return result;
	}
	
	public final void setSerialNumber(int Value)
	{
		FSerialNumber = Value;
	}
	
	
	
	@Override
	public void Destroy()
    {
        // Unlike the name fields of the CRL attribute, the issuer name is dropped here without
        // being freed.
        FIssuerName = null;
        super.Destroy();
    }

	
	@Override
	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		boolean result = false;
		TElASN1SimpleTag STag = null;
		TElASN1ConstrainedTag CTag = TElASN1ConstrainedTag.createInstance();
		try
		{
			CTag.setTagId((byte)0x30); // SEQUENCE
			STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
			// The issuer name must be set before saving. It becomes the first element, followed by
			// the serial INTEGER, which is the order loadFromBuffer checks.
			FIssuerName.saveToTag(STag);
			STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
			SBASN1Tree.asn1WriteInteger(STag, FSerialNumber);
			// Fills Buffer from StartIndex; the success flag and Size come from the tree's own
			// saveToBuffer.
			result = CTag.saveToBuffer(Buffer, StartIndex, Size);
		}
		finally
		{
			Object[] tagRef = new Object[] { CTag };
			SBUtils.freeAndNil(tagRef);
			CTag = (TElASN1ConstrainedTag) tagRef[0];
		}
		return result;
	}
	
	@Override
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{	  
	  
	TElASN1ConstrainedTag SubCT = null;
	TElASN1ConstrainedTag CTag =
	                  TElASN1ConstrainedTag.createInstance();
	    try                        
	        {
	    
			// Each else below only leads into the next statement; because every failing branch
			// throws, the checks simply run in order.
			if (!((TElASN1CustomTag)(CTag)).loadFromBuffer(Buffer, StartIndex, Size))
			{
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			}
			else				
		
	    if ((CTag.getCount() != 1 || !(CTag.getField(0).getIsConstrained())))
	    {
	        throw new EElCertificateRequestError("Control attribute values is corrupted");
	    }
	    else    
	    
	    SubCT = (TElASN1ConstrainedTag)CTag.getField(0);
	    // expects SEQUENCE (0x30) of issuer name and INTEGER (0x02) serial number
	    if ( (!(SubCT.checkType((byte)0x30, true))) ||
	        SubCT.getCount() != 2 ||
	         (!(SubCT.getField(1).checkType((byte)0x02, false))))
	    {
	        // The inner element must be a constrained SEQUENCE with exactly two children, the
	        // second of them an INTEGER; the first child is checked by TElGeneralName.loadFromTag.
	        throw new EElCertificateRequestError("Control attribute values is corrupted");
	    }
	    else
	    
	    
	    FIssuerName = new TElGeneralName();
	    // A fresh name object replaces the field before loading, so on failure the field keeps the
	    // partly loaded name while the exception propagates.
	    if (!FIssuerName.loadFromTag(SubCT.getField(0)))
	    {
	        throw new EElCertificateRequestError("Control attribute values is corrupted");
	    }
	    else
	    
	    
	    FSerialNumber = SBASN1Tree.asn1ReadInteger(((TElASN1SimpleTag)SubCT.getField(1)));
	
        }
	    finally
	    {
	        // The parse tree is freed on success and on every exception above.
	        Object[] tagRef = new Object[] { CTag };
	        SBUtils.freeAndNil(tagRef);
	        CTag = (TElASN1ConstrainedTag) tagRef[0];
	    }

	}

	public static TElGetCertificateAttribute create__fpcvirtualclassmethod__(Class c)
	{
		TElGetCertificateAttribute result = new TElGetCertificateAttribute();
		return result;
	}

	public static TElGetCertificateAttribute create(Class c)
	{
		// Builds a callable for create__fpcvirtualclassmethod__ on class c, copies it into pv and
		// invokes it to obtain the instance.
		__fpc_virtualclassmethod_pv_t786 pv = new __fpc_virtualclassmethod_pv_t786();
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		new __fpc_virtualclassmethod_pv_t786(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		TElGetCertificateAttribute result = pv.invoke();
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	private static final class __fpc_virtualclassmethod_pv_t786 extends FpcBaseProcVarType
	{
		public __fpc_virtualclassmethod_pv_t786(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public __fpc_virtualclassmethod_pv_t786(TMethod meth)
		{
			super(meth);
		}

		public __fpc_virtualclassmethod_pv_t786()
		{
		}

		public final TElGetCertificateAttribute invoke()
		{
			TElGetCertificateAttribute result = null;
			result = (TElGetCertificateAttribute) invokeObjectFunc(new Object[0]);
			return result;
		}
	}

}
