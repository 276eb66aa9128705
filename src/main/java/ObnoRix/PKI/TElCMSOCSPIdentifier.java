/*
 * Holds an OCSP responder identifier and a produced-at time, and converts them to and from an
 * ASN.1 SEQUENCE of two fields. The first field is a context tag holding either a responder name
 * ([1]) or a SHA-1 key hash ([2]); the second is a GeneralizedTime. loadFromTag clears the object
 * before parsing, so anything not found in the input keeps its cleared value. saveToTag picks the
 * name form whenever the key hash is empty. The constructor and clear set the time to the same
 * zero OLE date.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElOCSPResponderID;

import org.freepascal.rtl.TObject;

public class TElCMSOCSPIdentifier extends TObject
{
    protected TElOCSPResponderID FResponderID;
    protected java.util.Date FTime;
    
    protected void loadFromTag(TElASN1ConstrainedTag Tag) { 
        TElASN1ConstrainedTag Exp = null;
        TElASN1SimpleTag STag = null;        
        this.clear();
        
        // Accepts only a SEQUENCE (0x30) with exactly two fields: a constructed first field and a
        // GeneralizedTime (tag 24) second field. Anything else raises error 9221, after the object
        // has already been cleared.
        if ((Tag.getTagId() & 0xff) != (((byte)0x30 | 32 | 0x00) & 0xff) || Tag.getCount() != 2 || !Tag.getField(0).getIsConstrained() || !Tag.getField(1).checkType((byte)(24), false))
            throw new EElCMSError(9221, "Invalid OCSP Identifier");
        
		Exp = (TElASN1ConstrainedTag) Tag.getField(0);
        // 0xA1 is the name form and 0xA2 the key-hash form. A first field with any other tag, or
        // with the wrong child count or type, is skipped silently; the responder ID stays empty
        // and no error is raised.
        if (!Exp.checkType((byte)((byte)0xA0 | 32 | 0x01), true))
        {
            if (Exp.checkType((byte)((byte)0xA0 | 32 | 0x02), true) && Exp.getCount() == 1 && Exp.getField(0).checkType((byte)(4), false))
                FResponderID.setSHA1KeyHash(((TElASN1SimpleTag) Exp.getField(0)).getContent());
        }
        else
        {
            if (Exp.getCount() == 1 && Exp.getField(0).checkType((byte)(((byte)0x10 | 32 | 0x00)), true))
                FResponderID.getName().loadFromTag((TElASN1ConstrainedTag)(Exp.getField(0)), false);
        }
		STag = (TElASN1SimpleTag) Tag.getField(1);
        // The time is parsed from the tag's content bytes, read as a GeneralizedTime string.
        FTime = SBUtils.generalizedTimeToDateTime(SBUtils.stringOfBytes(STag.getContent()));
    }
    
    protected void saveToTag(TElASN1ConstrainedTag Tag) { 
        TElASN1ConstrainedTag CTag = null;
        TElASN1ConstrainedTag Exp = null;
        TElASN1SimpleTag STag = null;
        ((TElASN1CustomTag)Tag).setTagId((byte)((byte)0x10 | 32 | 0x00));
        Exp = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
        // A null or zero-length key hash selects the name form, so a cleared identifier is written
        // as [1] with an empty name.
        if ((FResponderID.getSHA1KeyHash() != null ? FResponderID.getSHA1KeyHash().length : 0) <= 0)
        {
            ((TElASN1CustomTag)Exp).setTagId((byte)((byte)0xA0 | 32 | 0x01));
            CTag = (TElASN1ConstrainedTag) Exp.getField(Exp.addField(true));
            FResponderID.getName().saveToTag((TElASN1ConstrainedTag)CTag);
        }
        else
        {
            ((TElASN1CustomTag)Exp).setTagId((byte)((byte)0xA0 | 32 | 0x02));
            STag = (TElASN1SimpleTag) Exp.getField(Exp.addField(false));
            ((TElASN1CustomTag)STag).setTagId((byte)(4));
            // The hash is cloned, so the encoded tag does not share the array held by the
            // responder ID.
            STag.setContent(SBUtils.cloneArray(FResponderID.getSHA1KeyHash()));
        }
		STag = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
        ((TElASN1CustomTag)STag).setTagId((byte)(24));
        STag.setContent(SBUtils.bytesOfString(SBUtils.dateTimeToGeneralizedTime(FTime)));
    }
    
    public TElCMSOCSPIdentifier() {
        super();
        FResponderID = new TElOCSPResponderID();
        // Starts at the zero OLE Automation date, the same value that clear sets.
        FTime = SBUtils.dateTimeFromOADate(0.0);       
    }
    
    public void Destroy() {
        Object[] t1;
		t1 = new Object[1];
		t1[0] = FResponderID;
		// The field goes through a one-element array so that freeAndNil can write a null reference
		// back, which is then copied into FResponderID.
		SBUtils.freeAndNil(t1);
		FResponderID = (TElOCSPResponderID)t1[0];
        t1 = null;
        super.Destroy();
    }
    
    public final void assign(TElCMSOCSPIdentifier Source) {        
        FResponderID.getName().assign(Source.getResponderID().getName());
        FResponderID.setSHA1KeyHash(SBUtils.cloneArray(Source.getResponderID().getSHA1KeyHash()));
        // Name and key hash are copied into the existing responder object, but the time is the
        // same Date reference as the source's.
        FTime = Source.FTime;
    }
    
    public final void clear() {        
        FResponderID.clear();
        FTime = SBUtils.dateTimeFromOADate(0.0);
    }
    
    public TElOCSPResponderID getResponderID() {
        return FResponderID;
    }
    
    public java.util.Date getTime() {
        return FTime;
    }
    
    public void setTime(java.util.Date value) {
        // Stores the caller's Date reference without copying it.
        FTime = value;
    }
    
    static {
        fpc_init_typed_consts_helper();
    }
    
    public static void fpc_init_typed_consts_helper() {
        
    }
}
