/*
 * Holds a CMS signature policy store attribute and converts it to and from DER. The attribute
 * names a document specification by OID or URI and carries the policy either as encoded document
 * bytes or as a local URI, chosen by FPolicyStoreType. getValue writes these as a two-element
 * SEQUENCE and caches a copy in the inherited FValue; while FRecalculateValue is unset, it returns
 * a copy of that cache instead, and each setter raises that flag. setValue clears the fields,
 * reads a SEQUENCE of two primitive elements back into them and lowers the flag. Both directions
 * convert the URI strings through UTF-8.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.system;

/**
 * Represents a signature policy store property of the SignedData structure
 */
public class TElCMSSignaturePolicyStore 
	extends TElCMSProperty 
{

	/**
	 * When non-empty this OID takes precedence over FDocSpecURI in getValue.
	 */
	protected byte[] FDocSpecOID;

	protected String FDocSpecURI;

	/**
	 * Written as an OCTET STRING when the store type ordinal is 0.
	 */
	protected byte[] FEncodedPolicyDocument;

	/**
	 * Written as an IA5String when the store type ordinal is non-zero.
	 */
	protected String FPolicyLocalURI;

	protected TSBCMSSignaturePolicyStoreType FPolicyStoreType;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public final void setDocSpecOID(byte[] Value)
	{
		// The array is copied, so later changes to Value do not reach the stored OID.
		FDocSpecOID = SBUtils.cloneArray(Value);
		super.FRecalculateValue = true;
	}

	public final void setDocSpecURI(String Value)
	{
		FDocSpecURI = Value;
		super.FRecalculateValue = true;
	}

	public final void setEncodedPolicyDocument(byte[] Value)
	{
		FEncodedPolicyDocument = SBUtils.cloneArray(Value);
		super.FRecalculateValue = true;
	}

	public final void setPolicyLocalURI(String Value)
	{
		FPolicyLocalURI = Value;
		super.FRecalculateValue = true;
	}

	public TElCMSSignaturePolicyStore()
	{
		super();
		FPolicyStoreType = TSBCMSSignaturePolicyStoreType.pstDocument;
		FDocSpecURI = "";
		FPolicyLocalURI = "";
		// With an empty OID, a fresh object encodes its first element as an IA5String holding the
		// empty URI.
		FDocSpecOID = SBUtils.emptyArray();
		FEncodedPolicyDocument = SBUtils.emptyArray();
	}

	public void Destroy()
	{
		String[] tempstr1 = new String[1];
		system.fpc_initialize_array_unicodestring(tempstr1,0);
		tempstr1[0] = FDocSpecURI;
		SBUtils.releaseString(tempstr1);
		FDocSpecURI = tempstr1[0];
		String[] tempstr2 = new String[1];
		system.fpc_initialize_array_unicodestring(tempstr2,0);
		tempstr2[0] = FPolicyLocalURI;
		SBUtils.releaseString(tempstr2);
		FPolicyLocalURI = tempstr2[0];
		byte[][] tempbuf1 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempbuf1,0);
		tempbuf1[0] = FDocSpecOID;
		SBUtils.releaseArray(tempbuf1);
		FDocSpecOID = tempbuf1[0];
		byte[][] tempbuf2 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempbuf2,0);
		tempbuf2[0] = FEncodedPolicyDocument;
		SBUtils.releaseArray(tempbuf2);
		FEncodedPolicyDocument = tempbuf2[0];
		super.Destroy();
	}

	/**
	 * Unlike the setters, this does not raise FRecalculateValue, so while the flag is unset a call
	 * to clear alone leaves getValue returning the old cached bytes.
	 */
	public final void clear()
	{
		FPolicyStoreType = TSBCMSSignaturePolicyStoreType.pstDocument;
		FDocSpecURI = "";
		FPolicyLocalURI = "";
		FDocSpecOID = SBUtils.emptyArray();
		FEncodedPolicyDocument = SBUtils.emptyArray();
	}

	protected byte[] getObjectID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_OID_SIGNATURE_POLICY_STORE);
		return result;
	}

	protected byte[] getValue()
	{
		byte[] result = new byte[0];
		TElASN1ConstrainedTag Tag = null;
		TElASN1SimpleTag STag = null;
		int size = 0;
		if (!super.FRecalculateValue)
			result = SBUtils.cloneArray(super.FValue);
		else
		{
			Tag = TElASN1ConstrainedTag.createInstance();
			try
			{
				((TElASN1CustomTag) Tag).setTagId((byte) 48);
				STag = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
				// A null or empty OID selects the URI, sent as tag 22 (IA5String) with UTF-8
				// content; otherwise the OID is written under tag 6.
				if ((FDocSpecOID!= null? FDocSpecOID.length : 0) <= 0)
				{
					((TElASN1CustomTag) STag).setTagId((byte) 22);
					STag.setContent(SBStrUtils.strToUTF8(FDocSpecURI));
				}
				else
				{
					((TElASN1CustomTag) STag).setTagId((byte) 6);
					STag.setContent(FDocSpecOID);
				}
				STag = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
				// Ordinal 0 writes the document bytes as an OCTET STRING (tag 4); any other
				// ordinal writes the local URI as tag 22.
				if (FPolicyStoreType.fpcOrdinal() != 0)
				{
					((TElASN1CustomTag) STag).setTagId((byte) 22);
					STag.setContent(SBStrUtils.strToUTF8(FPolicyLocalURI));
				}
				else
				{
					((TElASN1CustomTag) STag).setTagId((byte) 4);
					STag.setContent(FEncodedPolicyDocument);
				}
				// This is a two-pass save: the first call reports the size, result is sized to it,
				// and the second call fills the bytes.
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
			// The cache gets a copy, so callers cannot alter FValue through the returned array,
			// and the flag stays raised here.
			super.FValue = SBUtils.cloneArray(result);
		}
		return result;
	}

	protected void setValue(byte[] Value)
	{
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag Seq = null;
		boolean Processed = false;
		// Clearing first means any field not found in Value keeps its default.
		clear();
		super.setValue(Value);
		Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			// If Value does not parse, no error is raised: the fields stay cleared and the flag is
			// still lowered below.
			if (((TElASN1CustomTag) Tag).loadFromBuffer(Value))
			{
				if (Tag.getCount() != 1 || !Tag.getField(0).checkType((byte) 48, true))
					throw new EElCMSError(9290, "Invalid Signature Policy Store");
				Processed = false;
				Seq = (TElASN1ConstrainedTag) Tag.getField(0);
				// Exactly two primitive elements are required; for example, a constructed second
				// element leads to error 9290.
				if (Seq.getCount() == 2 && !Seq.getField(0).getIsConstrained() && !Seq.getField(1).getIsConstrained())
				{
					// A primitive first element that is neither an OID nor tag 22 is accepted but
					// leaves both specification fields empty.
					if (!Seq.getField(0).checkType((byte) 6, false))
					{
						if (Seq.getField(0).checkType((byte) 22, false))
							FDocSpecURI = SBStrUtils.utf8ToStr(((TElASN1SimpleTag) Seq.getField(0)).getContent());
					}
					else
						FDocSpecOID = SBUtils.cloneArray(((TElASN1SimpleTag) Seq.getField(0)).getContent());
					// Any primitive second element other than an OCTET STRING is taken as a local
					// URI and decoded from UTF-8.
					if (!Seq.getField(1).checkType((byte) 4, false))
					{
						FPolicyStoreType = TSBCMSSignaturePolicyStoreType.pstURI;
						FPolicyLocalURI = SBStrUtils.utf8ToStr(((TElASN1SimpleTag) Seq.getField(1)).getContent());
					}
					else
					{
						FPolicyStoreType = TSBCMSSignaturePolicyStoreType.pstDocument;
						FEncodedPolicyDocument = SBUtils.cloneArray(((TElASN1SimpleTag) Seq.getField(1)).getContent());
					}
					Processed = true;
				}
				if (!Processed)
					throw new EElCMSError(9290, "Invalid Signature Policy Store");
			}
		}
		finally
		{
			Object[] tempbuf1 = new Object[1];
			tempbuf1[0] = Tag;
			SBUtils.freeAndNil(tempbuf1);
			Tag = (TElASN1ConstrainedTag) tempbuf1[0];
		}
		// This line is reached only when no exception was thrown, so after a successful or
		// unparsable read getValue returns the cached FValue instead of re-encoding.
		super.FRecalculateValue = false;
	}

	/**
	 * Returns the held array itself, not a copy.
	 */
	public byte[] getDocSpecOID()
	{
		byte[] result = new byte[0];
		result = FDocSpecOID;
		return result;
	}

	public String getDocSpecURI()
	{
		String result = "";
		result = FDocSpecURI;
		return result;
	}

	public byte[] getEncodedPolicyDocument()
	{
		byte[] result = new byte[0];
		result = FEncodedPolicyDocument;
		return result;
	}

	public String getPolicyLocalURI()
	{
		String result = "";
		result = FPolicyLocalURI;
		return result;
	}

	public TSBCMSSignaturePolicyStoreType getPolicyStoreType()
	{
		TSBCMSSignaturePolicyStoreType result = TSBCMSSignaturePolicyStoreType.pstDocument;
		result = FPolicyStoreType;
		return result;
	}

	public void setPolicyStoreType(TSBCMSSignaturePolicyStoreType newValue)
	{
		// The recalculate flag is raised here, so a cached encoding made before the change is not
		// returned by getValue.
		FPolicyStoreType = newValue;
		super.FRecalculateValue = true;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
