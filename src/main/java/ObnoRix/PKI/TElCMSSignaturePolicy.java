/*
 * Holds a CMS signature policy attribute and converts it to and from its DER encoding. The
 * attribute is either an explicit policy (a policy OID, a policy hash and a list of qualifier
 * objects) or the implied form. The setters and the qualifier methods raise the inherited
 * FRecalculateValue flag. While that flag is raised, getValue rebuilds the encoding from the
 * fields and caches a copy in FValue; while it is unset, getValue returns a copy of that cache.
 * setValue clears the fields, parses the bytes into them and lowers the flag only after reading a
 * full explicit policy, and Destroy frees the qualifiers and hash that this object owns.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.system;

/**
 * Represents a signature policy property of the signed SignedData structure.
 */
public class TElCMSSignaturePolicy 
	extends TElCMSProperty 
{

	/**
	 * Content bytes of the policy OID; the setter stores a copy, while setValue stores the parsed
	 * content as returned by the tag.
	 */
	protected byte[] FPolicyIdentifier;

	/**
	 * Created in the constructor and freed in Destroy; it fills the second element of the explicit
	 * encoding.
	 */
	protected TElCMSHash FPolicyHash;

	/**
	 * Holds TElCMSSigPolicyQualifier objects owned by this object, which removeQualifier,
	 * clearQualifiers and Destroy free before dropping them.
	 */
	protected ArrayList FQualifiers;

	/**
	 * When true, getValue ignores the other fields and writes only a NULL.
	 */
	protected boolean FImplied;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public final int getQualifierCount()
	{
		int result;
		result = 0;
		result = FQualifiers.getCount();
		return result;
	}

	/**
	 * The array is copied, so later changes to Value do not reach the stored identifier.
	 */
	public final void setPolicyIdentifier(byte[] Value)
	{
		FPolicyIdentifier = SBUtils.cloneArray(Value);
		super.FRecalculateValue = true;
	}

	public final void setImplied(boolean Value)
	{
		FImplied = Value;
		super.FRecalculateValue = true;
	}

	/**
	 * Returns the stored object itself; nothing here raises the recalculate flag when it is
	 * changed.
	 */
	public final TElCMSSigPolicyQualifier getQualifier(int Index)
	{
		TElCMSSigPolicyQualifier result;
		result =  (TElCMSSigPolicyQualifier) FQualifiers.getItem(Index);
		return result;
	}

	public TElCMSSignaturePolicy()
	{
		FQualifiers = new ArrayList();
		FPolicyHash = new TElCMSHash();
	}

	public void Destroy()
	{
		clearQualifiers();
		Object[] tempbuf2 = new Object[1];
		tempbuf2[0] = FQualifiers;
		SBUtils.freeAndNil(tempbuf2);
		FQualifiers = (ArrayList) tempbuf2[0];
		Object[] tempbuf3 = new Object[1];
		tempbuf3[0] = FPolicyHash;
		SBUtils.freeAndNil(tempbuf3);
		FPolicyHash = (TElCMSHash) tempbuf3[0];
		byte[][] tempbuf1 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempbuf1,0);
		tempbuf1[0] = FPolicyIdentifier;
		SBUtils.releaseArray(tempbuf1);
		FPolicyIdentifier = tempbuf1[0];
		super.Destroy();
	}

	/**
	 * Appends an empty qualifier and returns its list index, the index that getQualifier and
	 * removeQualifier take.
	 */
	public final int addQualifier()
	{
		int result;
		result = 0;
		result = FQualifiers.add(new TElCMSSigPolicyQualifier());
		super.FRecalculateValue = true;
		return result;
	}

	/**
	 * After removal the later qualifiers shift down by one index.
	 */
	public final void removeQualifier(int Index)
	{
		((TElCMSSigPolicyQualifier) FQualifiers.getItem(Index)).Free();
		FQualifiers.removeAt(Index);
		super.FRecalculateValue = true;
	}

	public final void clearQualifiers()
	{
		{
			int stop0 = FQualifiers.getCount() - 1;
			int index = 0;
			// The guard skips the loop for an empty list, where stop0 is -1.
			if (index <= stop0)
			do
			{
				((TElCMSSigPolicyQualifier) FQualifiers.getItem(index)).Free();
				index++;
			}
			while(index <= stop0);
		}
		((java.util.ArrayList) FQualifiers).clear();
		super.FRecalculateValue = true;
	}

	/**
	 * The hash object is reset in place, not replaced, so references obtained from getPolicyHash
	 * stay valid.
	 */
	public final void clear()
	{
		clearQualifiers();
		FPolicyIdentifier = SBUtils.emptyArray();
		FImplied = false;
		FPolicyHash.clear();
		super.FRecalculateValue = true;
	}

	protected byte[] getObjectID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_OID_SIGNATURE_POLICY);
		return result;
	}

	protected byte[] getValue()
	{
		byte[] result = new byte[0];
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag HashTag = null;
		TElASN1ConstrainedTag Seq = null;
		TElASN1ConstrainedTag QualSeq = null;
		TElASN1SimpleTag STag = null;
		int index = 0;
		int size = 0;
		// The flag is not lowered in this method, so every call re-encodes until setValue
		// completes an explicit policy.
		if (!super.FRecalculateValue)
			result = SBUtils.cloneArray(super.FValue);
		else
		{
			if (!FImplied)
			{
				Tag = TElASN1ConstrainedTag.createInstance();
				try
				{
					((TElASN1CustomTag) Tag).setTagId((byte) 48);
					STag = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
					((TElASN1CustomTag) STag).setTagId((byte) 6);
					STag.setContent(FPolicyIdentifier);
					HashTag = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
					FPolicyHash.saveToTag(HashTag);
					// With no qualifiers the third element is left out, giving a two-element
					// sequence that setValue accepts.
					if (getQualifierCount() > 0)
					{
						Seq = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
						((TElASN1CustomTag) Seq).setTagId((byte) 48);
						{
							int stop0 = getQualifierCount() - 1;
							index = 0;
							if (index <= stop0)
							do
							{
								QualSeq = (TElASN1ConstrainedTag) Seq.getField(Seq.addField(true));
								getQualifier(index).saveToTag(QualSeq);
								index++;
							}
							while(index <= stop0);
						}
					}
					// The first saveToBuffer call, with an empty buffer and size 0, reports the
					// needed size; result is then sized to it, and the second call writes the
					// bytes.
					size = 0;
					byte[][] tempbuf1 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempbuf1,0);
					tempbuf1[0] = result;
					int[] tempbuf2 = new int[1];
					tempbuf2[0] = size;
					((TElASN1CustomTag) Tag).saveToBuffer(tempbuf1, tempbuf2);
					result = tempbuf1[0];
					size = tempbuf2[0];
					result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[size],false,true);
					byte[][] tempbuf3 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempbuf3,0);
					tempbuf3[0] = result;
					int[] tempbuf4 = new int[1];
					tempbuf4[0] = size;
					((TElASN1CustomTag) Tag).saveToBuffer(tempbuf3, tempbuf4);
					result = tempbuf3[0];
					size = tempbuf4[0];
					result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[size],false,true);
				}
				finally
				{
					Object[] tempbuf5 = new Object[1];
					tempbuf5[0] = Tag;
					SBUtils.freeAndNil(tempbuf5);
					Tag = (TElASN1ConstrainedTag) tempbuf5[0];
				}
			}
			else
			{
				// The implied form is a DER NULL: tag 5 followed by length 0.
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[2],false,true);
				result[0] = (byte) 5;
				result[1] = 0;
			}
			super.FValue = SBUtils.cloneArray(result);
		}
		return result;
	}

	protected void setValue(byte[] Value)
	{
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag Seq = null;
		int qualIndex = 0;
		int stop = 0;
		int newIndex;
		boolean processed = false;
		// clear raises the flag, so it stays raised if parsing throws or the policy is implied.
		clear();
		super.setValue(Value);
		Tag = TElASN1ConstrainedTag.createInstance();
		processed = false;
		try
		{
			if (!((TElASN1CustomTag) Tag).loadFromBuffer(Value))
				throw new EElCMSError(9235, "Invalid signature policy");
			if (Tag.getCount() != 1)
				throw new EElCMSError(9235, "Invalid signature policy");
			FImplied = Tag.getField(0).checkType((byte) 5, false);
			// an implied policy leaves the value to be recalculated
			if (!FImplied)
			{
				if (!Tag.getField(0).checkType((byte) 48, true))
					throw new EElCMSError(9235, "Invalid signature policy");
				else
				{
					Seq = (TElASN1ConstrainedTag) Tag.getField(0);
					// Accepts two or three elements (OID, hash sequence, optional qualifier
					// sequence); a four-element sequence raises error 9235.
					if (Seq.getCount() < 2 || Seq.getCount() > 3)
						throw new EElCMSError(9235, "Invalid signature policy");
					if (!Seq.getField(0).checkType((byte) 6, false) || !Seq.getField(1).checkType((byte) 48, true))
						throw new EElCMSError(9235, "Invalid signature policy");
					FPolicyIdentifier = ((TElASN1SimpleTag) Seq.getField(0)).getContent();
					FPolicyHash.loadFromTag(((TElASN1ConstrainedTag) Seq.getField(1)));
					if (Seq.getCount() == 3)
					{
						if (!Seq.getField(2).checkType((byte) 48, true))
							throw new EElCMSError(9235, "Invalid signature policy");
						Seq = (TElASN1ConstrainedTag) Seq.getField(2);
						{
							stop = Seq.getCount() - 1;
							qualIndex = 0;
							if (qualIndex <= stop)
							do
							{
								if (!Seq.getField(qualIndex).checkType((byte) 48, true))
									throw new EElCMSError(9235, "Invalid signature policy");
								newIndex = addQualifier();
								try
								{
									getQualifier(newIndex).loadFromTag(((TElASN1ConstrainedTag) Seq.getField(qualIndex)));
								}
								catch (Exception e)
								{
									// If defaultExceptionHandler returns false, the half-loaded
									// qualifier is removed and the remaining ones still load;
									// otherwise the exception propagates.
									if (SBUtils.defaultExceptionHandler(e))
										throw e;
									removeQualifier(newIndex);
								}
								qualIndex++;
							}
							while(qualIndex <= stop);
						}
					}
					processed = true;
				}
			}
		}
		finally
		{
			Object[] tempbuf1 = new Object[1];
			tempbuf1[0] = Tag;
			SBUtils.freeAndNil(tempbuf1);
			Tag = (TElASN1ConstrainedTag) tempbuf1[0];
		}
		// Lowering the flag here lets getValue return the cached bytes for a fully read explicit
		// policy.
		if (processed)
			super.FRecalculateValue = false;
	}

	/**
	 * Returns the held array itself, not a copy.
	 */
	public byte[] getPolicyIdentifier()
	{
		byte[] result = new byte[0];
		result = FPolicyIdentifier;
		return result;
	}

	public TElCMSHash getPolicyHash()
	{
		TElCMSHash result = null;
		result = FPolicyHash;
		return result;
	}

	public boolean getImplied()
	{
		boolean result = false;
		result = FImplied;
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
