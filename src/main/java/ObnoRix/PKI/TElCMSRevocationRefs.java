/*
 * Holds an ordered list of revocation reference entries and converts it to and from the encoded
 * attribute value, an outer SEQUENCE with one child per entry. setValue parses bytes into entries
 * and marks the cached value as current. add, remove and clear mark it stale, and the next
 * getValue then re-encodes every entry with the current write mode and explicit-tag flag and
 * caches the result in FValue. FList owns the entries, which are freed when removed or cleared.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;

/**
 <b>TElCMSRevocationRefs</b> is the CMS revocation references property, holding
 a list of TElCMSRevocationRef entries.
 */
public class TElCMSRevocationRefs extends TElCMSProperty {
  protected ArrayList FList;

  protected boolean FAddASN1ExplicitTagsForEmptyRecords;

  /**
   * Passed to each entry's saveToTag; the constructor sets it to rrwmWriteAll.
   */
  protected TSBCMSRevocationRefsWriteMode FWriteMode;

	protected byte[] getObjectID() {
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_OID_REVOCATION_REFS);
		return result;
	}

	protected byte[] getValue() {
		byte[] result = new byte[0];
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag Seq = null;
		int position = 0;
		int size = 0;
		// The write mode and the explicit-tag flag take effect only when the value is re-encoded,
		// which happens only while FRecalculateValue is set.
		if (!FRecalculateValue) {
			result = SBUtils.cloneArray(FValue);
		}
		else {
			Tag = TElASN1ConstrainedTag.createInstance();
			try {
				Tag.setTagId((byte) 48);
				// Each entry gets its own constructed child; with no entries the result is an
				// empty SEQUENCE.
				for (position = 0; position <= (getRefCount() - 1); position ++) {
					Seq = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
					getRevocationRef(position).saveToTag(Seq, FAddASN1ExplicitTagsForEmptyRecords, FWriteMode);
				} 
				// first pass obtains the required size, second pass writes the data
				{
					size =  0;
					byte[][] resultBuf = { result };
					int[] sizeBuf = { size };
					Tag.saveToBuffer(resultBuf, sizeBuf);
					result = resultBuf[0];
					size = sizeBuf[0];
					result = (byte[])(org.freepascal.rtl.system.fpc_setlength_dynarr_generic(result, new byte[size], false, true));
				}
				{
					byte[][] resultBuf = { result };
					int[] sizeBuf = { size };
					Tag.saveToBuffer(resultBuf, sizeBuf);
					result = resultBuf[0];
					size = sizeBuf[0];
					result = (byte[])(org.freepascal.rtl.system.fpc_setlength_dynarr_generic(result, new byte[size], false, true));
				}
			}
			finally {
				// Runs in finally so the temporary tree is released even when encoding throws.
				Object[] tempVar = { Tag };
				SBUtils.freeAndNil(tempVar);
				Tag = (TElASN1ConstrainedTag) tempVar[0];
			}
			FValue = SBUtils.cloneArray(result);
		}
		return result;
	}

	protected void setValue(byte[] Value) {
	  Object o = null;
	  TElASN1ConstrainedTag Seq = null;
	  int position = 0;
	  int Index = 0;
		// Clearing first discards the old entries, so if parsing fails the list holds only the
		// entries added before the error.
		clear();
		super.setValue(Value);
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try {
			if (!Tag.loadFromBuffer(Value)) {
				throw new EElCMSError(9218, "Invalid revocation references");
			}
			// The buffer must decode to exactly one top-level SEQUENCE; anything else raises error
			// 9218.
			if ((Tag.getCount() != 1) || (!Tag.getField(0).checkType((byte) 48, true))) {
				throw new EElCMSError(9218, "Invalid revocation references");
			}
			Seq = (TElASN1ConstrainedTag)(Tag.getField(0));
			for (position = 0; position <= (Seq.getCount() - 1); position ++) {
				// Primitive children are skipped, and only constructed ones become entries.
				if (Seq.getField(position).getIsConstrained()) {
					Index = add();
					getRevocationRef(Index).loadFromTag((TElASN1ConstrainedTag)(Seq.getField(position)));
				}
			} 
		}
		finally {
			Object[] tempVar = { Tag };
			SBUtils.freeAndNil(tempVar);
			Tag = (TElASN1ConstrainedTag) tempVar[0];
		}
		// Reset last because clear and add set the flag; if it stayed set, getValue would
		// re-encode instead of returning the cached value.
		FRecalculateValue = false;
	}

	/* Property RefCount Reader */
	
	public final int getRefCount(){
		int result = 0;
		result = FList.getCount();
		return result;
	}
	
	/* Property RevocationRef Reader */
	
	public final TElCMSRevocationRef getRevocationRef(int Index){
		TElCMSRevocationRef result = null;
		result = (TElCMSRevocationRef)(FList.getItem(Index));
		return result;
	}
	
	public TElCMSRevocationRefs() {
		super();
		FList = new ArrayList();
		FWriteMode = TSBCMSRevocationRefsWriteMode.rrwmWriteAll;
		FAddASN1ExplicitTagsForEmptyRecords = false;
	}

	public void Destroy() {
		clear();
		Object[] tempVar = { FList };
		SBUtils.freeAndNil(tempVar);
		FList = (ArrayList) tempVar[0];
		super.Destroy();
	}

	/**
	 * Returns the new entry's index and marks the value stale so the next getValue re-encodes.
	 */
	public final int add() {
		int result = 0;
		result = FList.add(new TElCMSRevocationRef());
		FRecalculateValue = true;
		return result;
	}

	public final void remove(int Index) {
		((TElCMSRevocationRef)(FList.getItem(Index))).Free();
		FList.removeAt(Index);
		FRecalculateValue = true;
	}

	public final void clear() {
	  int position = 0;
		for (position = 0; position <= (FList.getCount() - 1); position ++) {
			((TElCMSRevocationRef)(FList.getItem(position))).Free();
		} 
		((java.util.ArrayList)FList).clear();
		FRecalculateValue = true;
	}

	/* Property AddASN1ExplicitTagsForEmptyRecords Reader */
	
	public boolean getAddASN1ExplicitTagsForEmptyRecords(){
		boolean result = false;
		result = FAddASN1ExplicitTagsForEmptyRecords;
		return result;
	}
	
	/* Property AddASN1ExplicitTagsForEmptyRecords Writer */
	
	public void setAddASN1ExplicitTagsForEmptyRecords(boolean value) {
			FAddASN1ExplicitTagsForEmptyRecords = value;
	}
	
	/* Property WriteMode Reader */
	
	public TSBCMSRevocationRefsWriteMode getWriteMode(){
		TSBCMSRevocationRefsWriteMode result = TSBCMSRevocationRefsWriteMode.rrwmWriteAll;
		result = FWriteMode;
		return result;
	}
	
	/* Property WriteMode Writer */
	
	public void setWriteMode(TSBCMSRevocationRefsWriteMode value) {
			FWriteMode = value;
	}
	

static {
	fpc_init_typed_consts_helper();
}
public static void fpc_init_typed_consts_helper(){
}
}
