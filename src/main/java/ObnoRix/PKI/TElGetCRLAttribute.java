/*
 * CMC control attribute that asks for a CRL, holding an issuer name, an optional CRL name, an
 * optional time and optional reason flags. saveToBuffer encodes them as a SEQUENCE and emits each
 * optional part only when it is set. loadFromBuffer parses such a SEQUENCE back, deciding which
 * optional field each trailing element fills by its position and tag type. The attribute owns the
 * issuer and CRL name objects and frees them in Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElGeneralName;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TSBInteger;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Store a data for the CMC control attribute used to pick up CRL value.
 */
public class TElGetCRLAttribute extends TElControlAttribute
{
    
    TElRelativeDistinguishedName FIssuerName = null;
    TElGeneralName FCRLName = null;
    /**
     * The default time marks "not set": saveToBuffer leaves out the time element while FTime
     * equals it.
     */
    Date FTime = SBUtils.dateTimeFromOADate(0.0);
    /**
     * Zero means no reasons; saveToBuffer writes the reasons element only for a nonzero value.
     */
    int FReasonFlags = 0;

    static
    {
        fpc_init_typed_consts_helper();
    }
    
    @Override
    public byte[] getOID()
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_GET_CRL);
        return result;
    }
    
    public final TElRelativeDistinguishedName getIssuerName()
    {
        TElRelativeDistinguishedName result = null;
        result = FIssuerName;
        return result;
    }
    
    public final void setIssuerName(TElRelativeDistinguishedName Value)
    {
        // The attribute takes ownership: Destroy frees whatever object is held here, so a caller
        // should not free it separately.
        FIssuerName = Value;
    }
    
    public final TElGeneralName getCRLName()
    {
        TElGeneralName result = null;
        result = FCRLName;
        return result;
    }
    
    public final void setCRLName(TElGeneralName Value)
    {
        // Same ownership as the issuer name; a null value makes saveToBuffer leave out the CRL
        // name.
        FCRLName = Value;
    }
    
    public final Date getTime()
    {
        Date result = null;
        result = FTime;
        return result;
    }
    
    public final void setTime(Date Value)
    {
        // Setting the default value back removes the time element from the encoding.
        FTime = Value;
    }
    
    
    public final int getReasons()
    {
        int result = 0;
        result = FReasonFlags;
        return result;
    }
    
    public final void setReasons(int Value)
    {
        FReasonFlags = Value;
    }
    
    @Override
	public void Destroy() {
            // Frees the owned name objects and nils their fields before the base cleanup runs.
            if (FIssuerName != null) {
                Object[] issuerNameRef = new Object[] { FIssuerName };
                SBUtils.freeAndNil(issuerNameRef);
                FIssuerName = (TElRelativeDistinguishedName) issuerNameRef[0];
            }
            if (FCRLName != null)
            {
                Object[] crlNameRef = new Object[] { FCRLName };
                SBUtils.freeAndNil(crlNameRef);
                FCRLName = (TElGeneralName) crlNameRef[0];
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
            CTag.setTagId((byte)0x30); // SEQUENCE
            CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
            // The issuer name must be set before saving; it always becomes the first element, as
            // loadFromBuffer expects.
            FIssuerName.saveToTag(CT);
            if (FCRLName != null)
            {
                STag = (TElASN1SimpleTag)CTag.getField((int)CTag.addField(false));
                FCRLName.saveToTag(STag);
            }
            // Date.equals compares the exact millisecond value, so only the default marker counts
            // as unset.
            if (!FTime.equals(SBUtils.dateTimeFromOADate(0.0)))
            {
                STag = (TElASN1SimpleTag)CTag.getField((int)CTag.addField(false));
                ((TElASN1CustomTag)STag).setWriteHeader( false);
                // Both optional scalars are written with the tag header turned off, so the element
                // carries only the bytes produced by the encoding helper.
                STag.setContent( SBASN1.writeGeneralizedTime(FTime));
            }
            if (FReasonFlags != 0)
            {
                STag = (TElASN1SimpleTag)CTag.getField((int)CTag.addField(false));
                ((TElASN1CustomTag)STag).setWriteHeader( false);
                STag.setContent( SBCMC.writeReasonFlags(FReasonFlags));
            }
            // Fills Buffer from StartIndex; the success flag and Size both come from the tree's
            // own saveToBuffer.
            result = CTag.saveToBuffer(Buffer, StartIndex, Size);
        }
        finally
        {
            // The temporary tree is freed whether encoding succeeds or throws.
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
        TElASN1ConstrainedTag CT = null;
        TElASN1CustomTag TTag = null;
        int N = 0;
        boolean Skip1 = false;
        
        TElASN1ConstrainedTag CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
	        if (!((TElASN1CustomTag)(CTag)).loadFromBuffer(Buffer, StartIndex, Size))
	        {
	            throw new EElCertificateRequestError("Control attribute values is corrupted");
	        }
	        
	        // The buffer must decode to exactly one constrained element, the getCRL SEQUENCE;
	        // anything else is rejected.
	        if (CTag.getCount() != 1 || !(CTag.getField(0).getIsConstrained()))
	        {
	            throw new EElCertificateRequestError("Control attribute values is corrupted");
	        }
	        SubCT = (TElASN1ConstrainedTag)CTag.getField(0);
	        // One mandatory element plus up to three optional ones gives a count of one to four.
	        if (SubCT.getCount() < 1 || SubCT.getCount() > 4)
	        {
	            throw new EElCertificateRequestError("Control attribute values is corrupted");
	        }
	        if (!(SubCT.getField(0).getIsConstrained()))
	        {
	            throw new EElCertificateRequestError("Control attribute values is corrupted");
	        }
	        CT = (TElASN1ConstrainedTag)SubCT.getField(0);
	        // A new issuer name replaces the field and is loaded from the first element; a load
	        // failure aborts the whole parse.
	        FIssuerName = new TElRelativeDistinguishedName();
	        if (!FIssuerName.loadFromTag(CT, false))
	        {
	            throw new EElCertificateRequestError("Control attribute values is corrupted");
	        }
	        // N indexes the element being decoded. Skip1 records that element 1 was not a CRL
	        // name, so the same element is decoded again as a time or as reasons.
	        N = 1;
	        Skip1 = false;
	        while (SubCT.getCount() > N)
	        {
	            TTag = (TElASN1CustomTag)SubCT.getField(N);
	            //the next tag after the issuer name can be cRLName or time or reasons
	            //the original asn.1 declaration is as follows:
	            //getCRL::=SEQUENCE{
	            //    issuerName       Name,
	            //    cRLName          GeneralName          OPTIONAL,
	            //    time             GeneralizedTime      OPTIONAL,
	            //    reasons          ReasonFlags          OPTIONAL
	            //    }
	            // The first optional tag is tried as cRLName; if that fails, it is decoded as time or reasons.
	
	            if (N != 1 || Skip1)
	            {
	                // Position limits the choice: element 1 or 2 may be a GeneralizedTime, any
	                // other case must be a BIT STRING of reasons, and element 3 can only be
	                // reasons. For example, with [issuer, time, reasons], element 1 fails as a CRL
	                // name and is retried as a time, and element 2 is then read as reasons.
	                switch (N)
	                {
	                    case 1:
	                    case 2:
	                        if (TTag.checkType((byte)0x18, false))
	                        {
	                            //the tag was a generalizedTime
	                            FTime = SBUtils.generalizedTimeToDateTime(SBUtils.stringOfBytes(((TElASN1SimpleTag)TTag).getContent()));
	                            break;
	                        }
	                        // and skip to the next block:
	                    default:
	                        //check for reasons (BIT STRING)
	                        if (TTag.checkType((byte)0x03, false))
	                        {
	                            FReasonFlags = SBCMC.readReasonFlags(((TElASN1SimpleTag)TTag).getContent());
	                        }
	                        else
	                        {
	                            // An element that is neither an allowed GeneralizedTime nor a BIT
	                            // STRING makes the whole attribute corrupt.
	                            throw new EElCertificateRequestError("Control attribute values is corrupted");
	                        }
	                        break;
	                }
	            }
	            else
	            {
	                FCRLName = new TElGeneralName();
	                if (!FCRLName.loadFromTag(TTag))
	                {
	                    // On failure the partly loaded name is freed and the loop repeats with N
	                    // unchanged, so the same element is tried as a time or as reasons.
	                    Object[] crlNameRef = new Object[] { FCRLName };
	                    SBUtils.freeAndNil(crlNameRef);
	                    FCRLName = (TElGeneralName) crlNameRef[0];
	                    Skip1 = true;
	                    continue;
	                }
	            }
	            // Advances only after an element has been consumed.
	            N++;
	        }
        }
        finally
        {
            // Runs on every exit, including the corruption exceptions, so the parse tree is never
            // kept after the call.
            Object[] tagRef = new Object[] { CTag };
            SBUtils.freeAndNil(tagRef);
            CTag = (TElASN1ConstrainedTag) tagRef[0];
        }
    }

    public static TElGetCRLAttribute create__fpcvirtualclassmethod__(Class c)
    {
        TElGetCRLAttribute result = new TElGetCRLAttribute();
        return result;
    }

    public static TElGetCRLAttribute create(Class c)
    {
        // Same factory indirection as the other classes: a callable for
        // create__fpcvirtualclassmethod__ on class c is built, copied into pv and invoked.
        __fpc_virtualclassmethod_pv_t822 pv = new __fpc_virtualclassmethod_pv_t822();
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new __fpc_virtualclassmethod_pv_t822(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        TElGetCRLAttribute result = pv.invoke();
        return result;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    private static final class __fpc_virtualclassmethod_pv_t822 extends FpcBaseProcVarType
    {
        public __fpc_virtualclassmethod_pv_t822(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public __fpc_virtualclassmethod_pv_t822(TMethod meth)
        {
            super(meth);
        }

        public __fpc_virtualclassmethod_pv_t822()
        {
        }

        public final TElGetCRLAttribute invoke()
        {
            TElGetCRLAttribute result = null;
            result = (TElGetCRLAttribute) invokeObjectFunc(new Object[0]);
            return result;
        }
    }

}
