/*
 * Holds one signature policy qualifier in one of three forms (a URI, a user notice, or a custom
 * OID with raw data) and converts it to and from an ASN.1 tree. saveToTag writes only the fields
 * that match the qualifier type, inside a SEQUENCE of an OID followed by a value. loadFromTag
 * first clears all state, then picks the form from the OID and fills the matching fields, throwing
 * EElCMSError 9234 when the layout does not fit. Notice numbers live in a list that the add, set,
 * get and remove methods index directly, and the UTF-8 flag decides string tags in both
 * directions.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCMSSigPolicyQualifier extends TObject 
{
	/**
	 * OID bytes read by loadFromTag. Only the custom form writes this back out; the URI and notice
	 * forms write their fixed OIDs instead.
	 */
	protected byte[] FID;
	protected TSBSigPolicyQualifierType FQualifierType;
	protected String FURI;
	protected String FExplicitText;
	protected String FOrganization;
	protected ArrayList FNoticeNumbers;
	/**
	 * Encoded value for the custom form. saveToTag writes it with header output turned off, so
	 * these bytes go out unchanged and must make up the whole value.
	 */
	protected byte[] FCustomData;
	/**
	 * When saving, this picks UTF8String (tag 12) over VisibleString (tag 26) for both
	 * organization and explicit text. When loading, it is set from whichever of those tags was
	 * read last.
	 */
	protected boolean FUseUTF8;

	static
	{
		fpc_init_typed_consts_helper();
	}

	protected final void saveToTag(TElASN1ConstrainedTag Tag) 
	{
		byte[] tmpBuf = new byte[0];
		TElASN1SimpleTag simpleTag = null;
		TElASN1ConstrainedTag constrainedTag = null;
		TElASN1ConstrainedTag seq = null;
		TElASN1ConstrainedTag innerSeq = null;
		int noticeIndex = 0;
		byte[] fmtValue = new byte[0];
		try 
		{
			((TElASN1CustomTag)(Tag)).setTagId((byte)48);
			simpleTag = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
			((TElASN1CustomTag)(simpleTag)).setTagId((byte)6);
			switch (FQualifierType) 
			{
				case spqtURI: 
				{
					simpleTag.setContent(TByteArrayConst.assign(SBCMS.SB_OID_SPQ_URI));
					simpleTag = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
					((TElASN1CustomTag)(simpleTag)).setTagId((byte)22);
					// The URI form puts the string bytes into an IA5String (tag 22).
					tmpBuf = SBUtils.bytesOfString(FURI);
					simpleTag.setContent(tmpBuf);
					byte[][] tmpBufRef = new byte[][] { tmpBuf };
					SBUtils.releaseArray(tmpBufRef);
					tmpBuf = tmpBufRef[0];
				}
				break;
				case spqtUserNotice: 
				{
					simpleTag.setContent(TByteArrayConst.assign(SBCMS.SB_OID_SPQ_UNOTICE));
					constrainedTag = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
					((TElASN1CustomTag)(constrainedTag)).setTagId((byte)48);
					// The organization-and-numbers SEQUENCE is written if either part is present.
					// If there are numbers but no organization, an empty string still goes in
					// front of them, because loadFromTag requires exactly two members here.
					if ((((FOrganization == null) ? 0 : FOrganization.length()) > 0) || (getNoticeNumberCount() > 0)) 
					{
						seq = (TElASN1ConstrainedTag)(constrainedTag.getField(constrainedTag.addField(true)));
						((TElASN1CustomTag)(seq)).setTagId((byte)48);
						simpleTag = (TElASN1SimpleTag)(seq.getField(seq.addField(false)));
						if (FUseUTF8) 
						{

							((TElASN1CustomTag)(simpleTag)).setTagId((byte)12);
							fmtValue = SBStrUtils.strToUTF8(FOrganization);
						}

						else
						{

							((TElASN1CustomTag)(simpleTag)).setTagId((byte)26);
							fmtValue = SBUtils.bytesOfString(FOrganization);
						}

						simpleTag.setContent(fmtValue);
						innerSeq = (TElASN1ConstrainedTag)(seq.getField(seq.addField(true)));
						((TElASN1CustomTag)(innerSeq)).setTagId((byte)48);
						noticeIndex = 0;
						// Each number becomes an INTEGER (tag 2). If the organization is set but
						// the count is 0, the loop is skipped and an empty inner SEQUENCE is
						// written.
						while (noticeIndex <= getNoticeNumberCount() - 1) 
						{
							simpleTag = (TElASN1SimpleTag)(innerSeq.getField(innerSeq.addField(false)));
							((TElASN1CustomTag)(simpleTag)).setTagId((byte)2);
							SBASN1Tree.asn1WriteInteger(simpleTag, ((int)(getNoticeNumber(noticeIndex))));
							noticeIndex++;
						}
					}

					// Explicit text follows as a primitive string and is left out when empty. Its
					// tag is chosen by the same UTF-8 flag used for the organization.
					if ((((FExplicitText == null) ? 0 : FExplicitText.length()) > 0)) 
					{
						simpleTag = (TElASN1SimpleTag)(constrainedTag.getField(constrainedTag.addField(false)));
						if (FUseUTF8) 
						{
							((TElASN1CustomTag)(simpleTag)).setTagId((byte)12);
							fmtValue = SBStrUtils.strToUTF8(FExplicitText);
						}

						else
						{
							((TElASN1CustomTag)(simpleTag)).setTagId((byte)26);
							fmtValue = SBUtils.bytesOfString(FExplicitText);
						}

						simpleTag.setContent(fmtValue);
					}

				}
				break;
				case spqtCustom: 
				{
					// The custom form writes FID as the OID, so FID must hold valid OID content
					// before saving.
					simpleTag.setContent(FID);
					simpleTag = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
					((TElASN1CustomTag)(simpleTag)).setWriteHeader(false);
					simpleTag.setContent(FCustomData);
				}
				break;
			}
		}



		finally
		{

			// Runs even if encoding throws, so the last encoded string buffer is always released.
			byte[][] fmtValueRef = new byte[][] { fmtValue };
			SBUtils.releaseArray(fmtValueRef);
			fmtValue = fmtValueRef[0];

		}


	}
	protected final void loadFromTag(TElASN1ConstrainedTag Tag) 
	{
		int size = 0;
		int noticeIndex = 0;
		int currIndex = 0;
		int index = 0;
		TElASN1ConstrainedTag seq = null;
		TElASN1ConstrainedTag subSeq = null;
		// Clearing comes first, so a failed parse leaves every field reset, except that FID may
		// already hold the OID that was read.
		clear();
		// Only a SEQUENCE with exactly two fields whose first is a primitive OID is accepted; any
		// other shape throws.
		if ((((((TElASN1CustomTag)(Tag)).getTagId() & (int)(0xFF)) == 48) && (Tag.getCount() == 2) && Tag.getField(0).checkType((byte)6, false)))
		{
			FID = ((TElASN1SimpleTag)(Tag.getField(0))).getContent();
			if (SBUtils.compareContent(FID, TByteArrayConst.assign(SBCMS.SB_OID_SPQ_URI))) 
			{
				if (!Tag.getField(1).checkType((byte)22, false)) 
					throw new EElCMSError(9234, "Invalid policy qualifier");

				FURI = SBUtils.stringOfBytes(((TElASN1SimpleTag)(Tag.getField(1))).getContent());
				FQualifierType = TSBSigPolicyQualifierType.spqtURI;
			}

			else if (SBUtils.compareContent(FID, TByteArrayConst.assign(SBCMS.SB_OID_SPQ_UNOTICE))) 
			{
				if (!Tag.getField(1).checkType((byte)48, true)) 
					throw new EElCMSError(9234, "Invalid policy qualifier");

				seq = (TElASN1ConstrainedTag)(Tag.getField(1));
				currIndex = 0;
				// A constructed first member is read as the organization-and-numbers SEQUENCE. A
				// primitive first member leaves currIndex at 0, so a notice holding only text,
				// such as one with count 1, is read as explicit text below.
				if ((seq.getCount() > currIndex) && seq.getField(currIndex).getIsConstrained())				{
					if (!seq.getField(currIndex).checkType((byte)48, true)) 
						throw new EElCMSError(9234, "Invalid policy qualifier");

					subSeq = (TElASN1ConstrainedTag)(seq.getField(currIndex));
					// The inner SEQUENCE must have exactly a primitive organization string
					// followed by a SEQUENCE of numbers.
					if ((subSeq.getCount() != 2) || subSeq.getField(0).getIsConstrained() || !subSeq.getField(1).checkType((byte)48, true)) 
						throw new EElCMSError(9234, "Invalid policy qualifier");

					// This value is overwritten at the explicit-text step if that member exists.
					FUseUTF8 = (((int)(subSeq.getField(0).getTagId())) & (int)(0xFF)) == 12;
					if (FUseUTF8) 
						FOrganization = SBStrUtils.utf8ToStr(((TElASN1SimpleTag)(subSeq.getField(0))).getContent());
					else 
						FOrganization = SBUtils.stringOfBytes(((TElASN1SimpleTag)(subSeq.getField(0))).getContent());
					subSeq = (TElASN1ConstrainedTag)(subSeq.getField(1));
					noticeIndex = 0;
					while (noticeIndex <= subSeq.getCount() - 1) 
					{
						// Members that are not INTEGERs are skipped without error, and each value
						// read is narrowed to int.
						if (subSeq.getField(noticeIndex).checkType((byte)2, false)) 
						{
							index = addNoticeNumber();
							setNoticeNumber(index, (int)(SBASN1Tree.asn1ReadInteger(((TElASN1SimpleTag)(subSeq.getField(noticeIndex))))));
						}

						noticeIndex++;
					}

					currIndex++;
				}

				// Only the member right after the optional SEQUENCE is read; any further members
				// are ignored.
				if (seq.getCount() > currIndex && !seq.getField(currIndex).getIsConstrained())				{
					FUseUTF8 = (((int)(seq.getField(currIndex).getTagId())) & (int)(0xFF)) == 12;
					if (FUseUTF8) 
						FExplicitText = SBStrUtils.utf8ToStr(((TElASN1SimpleTag)(seq.getField(currIndex))).getContent());
					else 
						FExplicitText = SBUtils.stringOfBytes(((TElASN1SimpleTag)(seq.getField(currIndex))).getContent());
				}

				FQualifierType = TSBSigPolicyQualifierType.spqtUserNotice;
			}

			else
			{
				// Any OID other than the two known ones is kept as a custom qualifier, with field
				// 1 serialized into FCustomData.
				size = 0;
				// the first pass only reports the required buffer size
				byte[][] customDataRef = new byte[][] { FCustomData };
				int[] sizeRef = new int[] { size };
				Tag.getField(1).saveToBuffer(customDataRef, sizeRef);
				FCustomData = customDataRef[0];
				size = sizeRef[0];
				// Allocates exactly the size reported by the first call, so the second call can
				// fill the buffer.
				FCustomData = (byte[])system.fpc_setlength_dynarr_generic(FCustomData, new byte[size], false, true);
				customDataRef[0] = FCustomData;
				sizeRef[0] = size;
				Tag.getField(1).saveToBuffer(customDataRef, sizeRef);
				FCustomData = customDataRef[0];
				size = sizeRef[0];
				// Trims the array to the length the second call reports as written.
				FCustomData = (byte[])system.fpc_setlength_dynarr_generic(FCustomData, new byte[size], false, true);
				FQualifierType = TSBSigPolicyQualifierType.spqtCustom;
			}

		}

		else 
			throw new EElCMSError(9234, "Invalid policy qualifier");

	}
	public final int getNoticeNumberCount() 
	{
		int result = 0;
		result = FNoticeNumbers.getCount();
		return result;
	}
	public final void setCustomData(byte[] V) 
	{
		FCustomData = SBUtils.cloneArray(V);
	}
	public final void setID(byte[] V) 
	{
		FID = SBUtils.cloneArray(V);
	}
	/**
	 * The stored item is unboxed to int. A slot created by addNoticeNumber holds null, so it must
	 * be given a value with setNoticeNumber before it is read or saved; otherwise unboxing throws
	 * NullPointerException.
	 */
	public final int getNoticeNumber(int Index) 
	{
		int result = 0;
		result = (Integer)(FNoticeNumbers.getItem(Index));
		return result;
	}
	public final void setNoticeNumber(int Index, int Value) 
	{
		FNoticeNumbers.setItem(Index, Value);
	}
	/**
	 * Starts in the custom form with an empty number list. The arrays and strings stay null until
	 * clear, loadFromTag or the setters assign them.
	 */
	public TElCMSSigPolicyQualifier() 
	{
		FQualifierType = TSBSigPolicyQualifierType.spqtCustom;
		FNoticeNumbers = new ArrayList();
		FUseUTF8 = false;
	}
	/**
	 * Releases the owned list, arrays and strings before the base class teardown runs.
	 */
	@Override
	public void Destroy() 
	{
		Object[] noticeNumbersRef = new Object[] { FNoticeNumbers };
		SBUtils.freeAndNil(noticeNumbersRef);
		FNoticeNumbers = (ArrayList)noticeNumbersRef[0];
		byte[][] idRef = new byte[][] { FID };
		byte[][] customDataRef = new byte[][] { FCustomData };
		SBUtils.releaseArrays(idRef, customDataRef);
		FID = idRef[0];
		FCustomData = customDataRef[0];
		String[] uriRef = new String[] { FURI };
		SBUtils.releaseString(uriRef);
		FURI = uriRef[0];
		String[] explicitTextRef = new String[] { FExplicitText };
		SBUtils.releaseString(explicitTextRef);
		FExplicitText = explicitTextRef[0];
		String[] organizationRef = new String[] { FOrganization };
		SBUtils.releaseString(organizationRef);
		FOrganization = organizationRef[0];
		super.Destroy();
	}
	/**
	 * Returns the object to the custom form, using empty arrays and strings rather than nulls. The
	 * list object is kept and only emptied.
	 */
	public final void clear() 
	{
		clearNoticeNumbers();
		FID = SBUtils.emptyArray();
		FQualifierType = TSBSigPolicyQualifierType.spqtCustom;
		FURI = "";
		FExplicitText = "";
		FOrganization = "";
		FCustomData = SBUtils.emptyArray();
		FUseUTF8 = false;
	}
	/**
	 * Appends a null slot and returns its index, the same pattern loadFromTag follows before
	 * calling setNoticeNumber.
	 */
	public final int addNoticeNumber() 
	{
		int result = 0;
		result = FNoticeNumbers.add(null);
		return result;
	}
	public final void removeNoticeNumber(int Index) 
	{
		FNoticeNumbers.removeAt(Index);
	}
	public final void clearNoticeNumbers() 
	{
		((java.util.ArrayList)(FNoticeNumbers)).clear();
	}
	/**
	 * Returns the stored array itself, so changing it changes the OID this object holds.
	 */
	public byte[] getID()
	{
		byte[] result = new byte[0];
		result = FID;
		return result;
	}

	public TSBSigPolicyQualifierType getQualifierType()
	{
		TSBSigPolicyQualifierType result = TSBSigPolicyQualifierType.spqtURI;
		result = FQualifierType;
		return result;
	}

	public void setQualifierType(TSBSigPolicyQualifierType newValue)
	{
		FQualifierType = newValue;
	}

	public String getURI()
	{
		String result = "";
		result = FURI;
		return result;
	}

	public void setURI(String newValue)
	{
		FURI = newValue;
	}

	public String getExplicitText()
	{
		String result = "";
		result = FExplicitText;
		return result;
	}

	public void setExplicitText(String newValue)
	{
		FExplicitText = newValue;
	}

	public String getOrganization()
	{
		String result = "";
		result = FOrganization;
		return result;
	}

	public void setOrganization(String newValue)
	{
		FOrganization = newValue;
	}

	/**
	 * Returns the stored array itself rather than a copy, so changing it alters what saveToTag
	 * writes for the custom form.
	 */
	public byte[] getCustomData()
	{
		byte[] result = new byte[0];
		result = FCustomData;
		return result;
	}

	public boolean getUseUTF8()
	{
		boolean result = false;
		result = FUseUTF8;
		return result;
	}

	public void setUseUTF8(boolean newValue)
	{
		FUseUTF8 = newValue;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
