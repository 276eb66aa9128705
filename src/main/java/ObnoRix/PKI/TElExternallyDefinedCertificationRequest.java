/*
 * Holds a body part id, a message type object identifier and an opaque message value, and converts
 * them to and from a three-field ASN.1 constrained tag. loadFromTag checks the tag's shape and
 * then reads it into the three private fields. saveToTag rebuilds a tag from those fields in the
 * same field order, so a value read in can be written back out.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Store a context-specific externally defined certification request
 */
public class TElExternallyDefinedCertificationRequest extends TObject
{

	
	int FBodyPartId = 0;
	byte[] FMessageType = SBUtils.emptyArray();
	byte[] FMessageValue = SBUtils.emptyArray();

    static
    {
        fpc_init_typed_consts_helper();
    }
    
    public final int getBodyPartId()
    {
        int result = 0;
        result = FBodyPartId;
        return result;
    }
    
    public final void setBodyPartId(int Value)
    {
        FBodyPartId = Value;
    }
    
    public final byte[] getMessageType()
    {
        byte[] result = new byte[0];
        result = FMessageType;
        return result;
    }
    
    public final void setMessageType(byte[] Value)
    {
        FMessageType = SBUtils.cloneArray(Value);
    }
    
    public final byte[] getMessageValue()
    {
        byte[] result = new byte[0];
        result = FMessageValue;
        return result;
    }
    
    public final void setMessageValue(byte[] Value)
    {
        FMessageValue = SBUtils.cloneArray(Value);
    }
    
    
    protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1CustomTag Ct = null;
		int Sz = 0;
		// expects INTEGER (0x02) body part id and OBJECT IDENTIFIER (0x06) message type
		if (!((TElASN1CustomTag)Tag).getIsConstrained() || Tag.getCount() != 3 || !Tag.getField(0).checkType((byte)2, false) || 
			!Tag.getField(1).checkType((byte)6, false))
		{
			// Any tag that is not constrained, has other than three fields, or has the wrong first
			// two types is rejected before a field is assigned, so a failed load leaves the
			// previous values in place.
			throw new EElCertificateRequestError("Invalid full PKI request data");
		}
        
        FBodyPartId = SBASN1Tree.asn1ReadInteger(((TElASN1SimpleTag)Tag.getField(0)));
        Ct = Tag.getField(1);
		// The message type keeps the raw content bytes of the OID tag, which saveToTag writes back
		// under tag type 6.
		FMessageType = ((TElASN1SimpleTag)Ct).getContent();
        Ct = Tag.getField(2);
		FMessageValue = new byte[0];
        Sz = 0;
		// first call obtains the required size, second call writes the data
		byte[][] valueRef = new byte[][] { FMessageValue };
		int[] sizeRef = new int[] { Sz };
		Ct.saveToBuffer(valueRef, 0, sizeRef);
		FMessageValue = valueRef[0];
		Sz = sizeRef[0];
		// Sizes the buffer to the length the first pass reported. The second pass fills it, and
		// the final resize trims to the length it actually wrote, so FMessageValue ends up holding
		// the serialized third field.
		FMessageValue = (byte[]) system.fpc_setlength_dynarr_generic(FMessageValue, new byte[Sz], false, true);
		valueRef = new byte[][] { FMessageValue };
		sizeRef = new int[] { Sz };
		Ct.saveToBuffer(valueRef, 0, sizeRef);
		FMessageValue = valueRef[0];
		Sz = sizeRef[0];
		FMessageValue = (byte[]) system.fpc_setlength_dynarr_generic(FMessageValue, new byte[Sz], false, true);
	}
    
    protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1ConstrainedTag Ct = null;
		TElASN1SimpleTag St = null;
		((TElASN1CustomTag)Tag).setTagId((byte)162);
		
		// Fields are appended in the order loadFromTag expects: the INTEGER body part id, then the
		// OID message type, then the message value.
		St = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
		SBASN1Tree.asn1WriteInteger(St, FBodyPartId);
        St = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
		((TElASN1CustomTag)(St)).setTagId((byte)6);
		St.setContent(FMessageType);

		Ct = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
		((TElASN1CustomTag)(Ct)).setWriteHeader(false);
		// The stored message value is parsed back into a constrained field with its header turned
		// off. If the bytes cannot be parsed, this throws after the first two fields have already
		// been added to the tag.
		if (!((TElASN1CustomTag)(Ct)).loadFromBuffer(FMessageValue, 0, FMessageValue != null ? FMessageValue.length : 0))
		{
			throw new EElCertificateRequestError("Wrong parameters set");
		}
	}
    
    @Override
	public void Destroy() {

        super.Destroy();

    }

    public static void fpc_init_typed_consts_helper()
    {
    }
    
}
