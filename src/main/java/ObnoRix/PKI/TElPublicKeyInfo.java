/*
 * Represents a public key as an algorithm identifier plus key bytes, encoded as a context-specific
 * constructed [6] element that holds a SEQUENCE and a BIT STRING. saveToTag fills a tag the caller
 * supplies; loadFromTag checks such a tag and replaces both fields. Destroy frees the algorithm
 * identifier the object holds.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TSBBaseObject;

public class TElPublicKeyInfo extends TSBBaseObject 
{
	TElAlgorithmIdentifier FAlgorithm = null;
	byte[] FPublicKey = new byte[0];
	

	
	public final TElAlgorithmIdentifier getAlgorithm()
	{
		TElAlgorithmIdentifier result = null;
		result = FAlgorithm;
		return result;
	}

	
	/**
	 * Keeps the reference given; Destroy later frees it.
	 */
	public final void setAlgorithm(TElAlgorithmIdentifier Value)
	{
		FAlgorithm = Value;
	}

	
	/**
	 * Returns the stored array itself rather than a copy.
	 */
	public final byte[] getPublicKey()
	{
		byte[] result = new byte[0];
		result = FPublicKey;
		return result;
	}

	
	
	public final void setPublicKey(byte[] Value)
	{
		FPublicKey = SBUtils.cloneArray(Value);
	}

	
	/**
	 * Retags the caller's tag and appends the algorithm and key as its two children; FAlgorithm
	 * must be set, since saveToTag is called on it directly.
	 */
	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1ConstrainedTag CTag = null;
		TElASN1SimpleTag STag = null;
		// context-specific constructed [6] (0xA6)
		((TElASN1CustomTag)Tag).setTagId((byte)-90);
		CTag = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
		FAlgorithm.saveToTag(CTag);
		// The BIT STRING child writes no header of its own, so the encoding from writeBitString
		// goes out as it is.
		STag = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
		((TElASN1CustomTag)STag).setWriteHeader(false);
		STag.setContent(SBASN1.writeBitString(FPublicKey));
	}
	
	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		// [6] { SEQUENCE, BIT STRING }
		if (!((TElASN1CustomTag)Tag).checkType((byte)-90, true) || Tag.getCount() != 2 || 
			(!Tag.getField(0).checkType((byte)48, true)) || 
			(!Tag.getField(1).checkType((byte)3, false)))
			throw new EElCertificateRequestError("Control attribute values is corrupted");
		FAlgorithm = (TElAlgorithmIdentifier)(TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, (TElASN1ConstrainedTag)(Tag.getField(0))));
		// The key bytes follow the BIT STRING's unused-bits octet, which saveToTag writes again.
		FPublicKey = (byte[])(((TElASN1SimpleTag)(Tag.getField(1))).getContent());
		// With the arguments read as start and count, 5 content bytes give (1, 4) and drop the
		// leading octet, while empty content gives (0, 0), so no position past the end is
		// requested.
		FPublicKey = SBUtils.cloneArray(FPublicKey, Math.min(1, FPublicKey.length), Math.max(0, FPublicKey.length - 1));
	}
	
	
	public void Destroy()
	{
		if (FAlgorithm != null)
		{
			Object[] refs;
			refs = new Object[1];
			refs[0] = FAlgorithm;
			SBUtils.freeAndNil(refs);
			FAlgorithm = (TElAlgorithmIdentifier)refs[0];
		}
		super.Destroy();
	}
	
	
	public static void fpc_init_typed_consts_helper() {}
	
	static {
		fpc_init_typed_consts_helper();
	}
	
}
