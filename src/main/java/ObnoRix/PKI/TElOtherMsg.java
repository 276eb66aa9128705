package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBBaseObject;

/**
 * An other message body part: SEQUENCE { bodyPartID INTEGER, otherMsgType OBJECT IDENTIFIER,
 * otherMsgValue ANY }. The value is kept as its complete DER encoding.
 */
public class TElOtherMsg extends TSBBaseObject
{
	int FBodyPartId = 0;
	byte[] FMsgType = SBUtils.emptyArray();
	byte[] FMsgValue = SBUtils.emptyArray();

	/**
	 * Accepts only INTEGER, OBJECT IDENTIFIER and one more field; anything else throws.
	 */
	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		int[] Sz = new int[]{0};
		// Single-element arrays serve as out-parameters for saveToBuffer.
		byte[][] Buf = new byte[][]{new byte[0]};
		// The fields must be a SEQUENCE (48) of exactly an INTEGER (2), an OBJECT IDENTIFIER (6)
		// and one more field of any kind.
		if (!Tag.checkType((byte)48, true) || Tag.getCount() != 3 || !Tag.getField(0).checkType((byte)2, false) || !Tag.getField(1).checkType((byte)6, false))
			throw new EElCertificateRequestError("Invalid full PKI request data");
		FBodyPartId = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag.getField(0));
		// Only the content of the OID is kept, without tag or length. saveToTag puts tag 6 back.
		FMsgType = ((TElASN1SimpleTag)Tag.getField(1)).getContent();
		// first call reports the size, second writes the value with its header
		Tag.getField(2).saveToBuffer(Buf, 0, Sz);
		Tag.getField(2).saveToBuffer(Buf, 0, Sz);
		// Sz[0] is the written length, and only that many bytes of the buffer are kept.
		FMsgValue = SBUtils.cloneArray(Buf[0], 0, Sz[0]);
	}

	/**
	 * The value is written with its header suppressed, so it must already be complete DER.
	 */
	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1SimpleTag St = null;
		Tag.setTagId((byte)48);
		St = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
		SBASN1Tree.asn1WriteInteger(St, FBodyPartId);
		St = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
		St.setTagId((byte)6);
		St.setContent(FMsgType);
		St = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
		// Writing with the header suppressed lets a value of any tag round-trip unchanged.
		St.setWriteHeader(false);
		St.setContent(FMsgValue);
	}

	public final int getBodyPartId()
	{
		return FBodyPartId;
	}

	public final void setBodyPartId(int Value)
	{
		FBodyPartId = Value;
	}

	public final byte[] getMsgType()
	{
		return FMsgType;
	}

	public final void setMsgType(byte[] Value)
	{
		FMsgType = SBUtils.cloneArray(Value);
	}

	public final byte[] getMsgValue()
	{
		// Returns the field itself, so changing the array changes the message.
		return FMsgValue;
	}

	public final void setMsgValue(byte[] Value)
	{
		FMsgValue = SBUtils.cloneArray(Value);
	}
}
