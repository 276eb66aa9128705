/*
 * Reads and writes one revocation reference entry as a SEQUENCE holding up to three optional
 * context-tagged parts: [0] a list of CRL identifiers, [1] a list of OCSP response identifiers,
 * and [2] an other reference made of an OID and an encoded value. loadFromTag walks the parts in
 * that fixed order, creates one child identifier object per inner SEQUENCE, and hands the parsing
 * to that child. saveToTag rebuilds the same layout and uses the write mode to choose which lists
 * to emit. The two lists own their child objects, and removeCRLID, removeOCSPID, the clear methods
 * and Destroy free each child before dropping it.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElOCSPResponse;

import org.freepascal.rtl.TObject;

/**
A single revocation reference of the TElCMSRevocationRefs property: CRL identifiers,
 OCSP response identifiers and an optional other revocation reference.
*/
public class TElCMSRevocationRef extends TObject {
  /**
   * OID content bytes of the other revocation reference; saveToTag writes the [2] part only when
   * this is non-empty.
   */
  protected byte[] FOtherRevType;

  /**
   * Encoded value of the other reference with its own tag and length, so saveToTag can emit it
   * without adding a header.
   */
  protected byte[] FOtherRevRefs;
  
  /**
   * Owns TElCMSCRLValidatedID items and is created in the constructor, whereas FOCSPIDs is created
   * at its declaration.
   */
  protected ArrayList FCRLIDs;

  protected ArrayList FOCSPIDs = new ArrayList();

	/**
	 * Accepts only a SEQUENCE (low byte 0x30) with at most three children, otherwise raises error
	 * 9218. The parts are optional but must keep their order: CurrIndex advances only when the
	 * expected tag is found, so if [0] is absent, [1] is read at index 0. A part whose inner
	 * nesting is not exactly one SEQUENCE inside one SEQUENCE is skipped without an error but
	 * still uses up its index.
	 */
	protected final void loadFromTag(TElASN1ConstrainedTag Tag) {
	  int CurrIndex = 0;
	  TElASN1ConstrainedTag CTag = null;
	  int loopIndex = 0;
	  int Index = 0;
	  int size = 0;
		if ((!((Tag.getTagId() & 255) == 48)) || (Tag.getCount() > 3)) {
			throw new EElCMSError(9218, "Invalid revocation references");
		}
		CurrIndex = 0;
		if (Tag.getCount() > CurrIndex) {
			if (Tag.getField(CurrIndex).checkType((byte) -96, true)) {
				CTag = (TElASN1ConstrainedTag)(Tag.getField(CurrIndex));
				if ((CTag.getCount() == 1) && (CTag.getField(0).checkType((byte) 48, true))) {
					CTag = (TElASN1ConstrainedTag)(CTag.getField(0));
					if ((CTag.getCount() == 1) && (CTag.getField(0).checkType((byte) 48, true))) {
						CTag = (TElASN1ConstrainedTag)(CTag.getField(0));
						// Each SEQUENCE child becomes one CRL identifier, and children of other
						// types are ignored.
						for (loopIndex = 0; loopIndex <= (CTag.getCount() - 1); loopIndex ++) {
							if (CTag.getField(loopIndex).checkType((byte) 48, true)) {
								Index = addCRLID();
								try {
									getCRLID(Index).loadFromTag((TElASN1ConstrainedTag)(CTag.getField(loopIndex)));
								} catch (Exception e) {
								// If the shared handler does not rethrow, the partly loaded entry
								// is removed, so a malformed identifier is dropped instead of
								// staying in the list.
								if (SBUtils.defaultExceptionHandler(e)) throw e;
									removeCRLID(Index);
								}
							}
						} 
					} 
				} 
				CurrIndex ++;
			}
			if (Tag.getCount() > CurrIndex) {
				if (Tag.getField(CurrIndex).checkType((byte) -95, true)) {
					CTag = (TElASN1ConstrainedTag)(Tag.getField(CurrIndex));
					if ((CTag.getCount() == 1) && (CTag.getField(0).checkType((byte) 48, true))) {
						CTag = (TElASN1ConstrainedTag)(CTag.getField(0));
						if ((CTag.getCount() == 1) && (CTag.getField(0).checkType((byte) 48, true))) {
							CTag = (TElASN1ConstrainedTag)(CTag.getField(0));
							for (loopIndex = 0; loopIndex <= (CTag.getCount() - 1); loopIndex ++) {
								if (CTag.getField(loopIndex).checkType((byte) 48, true)) {
									Index = addOCSPID();
									try {
										getOCSPID(Index).loadFromTag((TElASN1ConstrainedTag)(CTag.getField(loopIndex)));
									} catch (Exception e) {
									if (SBUtils.defaultExceptionHandler(e)) throw e;
										removeOCSPID(Index);
									}
								}
							} 
						} 
					} 
					CurrIndex ++;
				}
				if (Tag.getCount() > CurrIndex) {
					if (Tag.getField(CurrIndex).checkType((byte) -94, true)) {
						CTag = (TElASN1ConstrainedTag)(Tag.getField(CurrIndex));
						if ((CTag.getCount() == 1) && (CTag.getField(0).checkType((byte) 48, true))) {
							CTag = (TElASN1ConstrainedTag)(CTag.getField(0));
							// Requires exactly an OID followed by one value of any type; otherwise
							// the [2] part is ignored and both fields keep their earlier values.
							if ((CTag.getCount() == 2) && (CTag.getField(0).checkType((byte) 6, false))) {
								FOtherRevType = ((TElASN1SimpleTag)(CTag.getField(0))).getContent();
								// first pass obtains the required size, second pass writes the data
								{
									size =  0;
									byte[][] refsBuf = { FOtherRevRefs };
									int[] sizeBuf = { size };
									// saveToBuffer encodes the value together with its tag and
									// length, which matches the header-less write in saveToTag.
									CTag.getField(1).saveToBuffer(refsBuf, sizeBuf);
									FOtherRevRefs = refsBuf[0];
									size = sizeBuf[0];
									FOtherRevRefs = (byte[])(org.freepascal.rtl.system.fpc_setlength_dynarr_generic(FOtherRevRefs, new byte[size], false, true));
								}
								{
									byte[][] refsBuf = { FOtherRevRefs };
									int[] sizeBuf = { size };
									CTag.getField(1).saveToBuffer(refsBuf, sizeBuf);
									FOtherRevRefs = refsBuf[0];
									size = sizeBuf[0];
									FOtherRevRefs = (byte[])(org.freepascal.rtl.system.fpc_setlength_dynarr_generic(FOtherRevRefs, new byte[size], false, true));
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Emits the [0] and [1] parts, each wrapping a SEQUENCE inside a SEQUENCE around the
	 * identifiers, then the [2] part only when the mode ordinal is 0.
	 */
	protected final void saveToTag(TElASN1ConstrainedTag Tag, boolean AddASN1ExplicitTagsForEmptyRecords, TSBCMSRevocationRefsWriteMode WriteMode) {
	  TElASN1ConstrainedTag Seq = null;
	  TElASN1ConstrainedTag Sub = null;
	  TElASN1ConstrainedTag CTag = null;
	  TElASN1SimpleTag STag = null;
	  int position = 0;
	  boolean WriteCRL = false;
	  boolean WriteOCSP = false;
		Tag.setTagId((byte) 48);
		// A list is written when the mode ordinal is 0, when the mode selects that list (1 for
		// CRLs, 2 for OCSP), or when the other list is empty. Example: ordinal 1 with 2 CRL IDs
		// and 3 OCSP IDs writes only the CRLs; ordinal 2 with 4 CRL IDs and no OCSP IDs still
		// writes the CRLs.
		if ((WriteMode.fpcOrdinal() == 0) || (WriteMode.fpcOrdinal() == 1) || (getOCSPIDCount() == 0)) {
			WriteCRL = true;
		}
		if ((WriteMode.fpcOrdinal() == 0) || (WriteMode.fpcOrdinal() == 2) || (getCRLIDCount() == 0)) {
			WriteOCSP = true;
		}
		// By operator precedence this reads as (WriteCRL and non-empty) or the flag. With the flag
		// set, the [0] wrapper is emitted even when WriteCRL is false, and it stays empty because
		// the loop below is guarded separately.
		if ((WriteCRL) && (getCRLIDCount() > 0) || (AddASN1ExplicitTagsForEmptyRecords)) {
			Seq = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
			Seq.setTagId((byte) -96);
			Sub = (TElASN1ConstrainedTag)(Seq.getField(Seq.addField(true)));
			Sub.setTagId((byte) 48);
			Sub = (TElASN1ConstrainedTag)(Sub.getField(Sub.addField(true)));
			Sub.setTagId((byte) 48);
			if (WriteCRL) {
				for (position = 0; position <= (getCRLIDCount() - 1); position ++) {
					CTag = (TElASN1ConstrainedTag)(Sub.getField(Sub.addField(true)));
					getCRLID(position).saveToTag(CTag);
				} 
			}
		}
		if ((WriteOCSP) && (getOCSPIDCount() > 0) || (AddASN1ExplicitTagsForEmptyRecords)) {
			Seq = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
			Seq.setTagId((byte) -95);
			Sub = (TElASN1ConstrainedTag)(Seq.getField(Seq.addField(true)));
			Sub.setTagId((byte) 48);
			Sub = (TElASN1ConstrainedTag)(Sub.getField(Sub.addField(true)));
			Sub.setTagId((byte) 48);
			if (WriteOCSP) {
				for (position = 0; position <= (getOCSPIDCount() - 1); position ++) {
					CTag = (TElASN1ConstrainedTag)(Sub.getField(Sub.addField(true)));
					getOCSPID(position).saveToTag(CTag);
				} 
			}
		}
		if ((WriteMode.fpcOrdinal() == 0)) {
			if (((FOtherRevType != null) ? FOtherRevType.length : 0) > 0) {
				Seq = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
				Seq.setTagId((byte) -94);
				Sub = (TElASN1ConstrainedTag)(Seq.getField(Seq.addField(true)));
				Sub.setTagId((byte) 48);
				STag = (TElASN1SimpleTag)(Sub.getField(Sub.addField(false)));
				STag.setTagId((byte) 6);
				STag.setContent(FOtherRevType);
				STag = (TElASN1SimpleTag)(Sub.getField(Sub.addField(false)));
				// The stored bytes already carry their own tag and length, so no extra header is
				// written.
				STag.setWriteHeader(false);
				STag.setContent(FOtherRevRefs);
			}
		}
	}

	/* Property OtherRevType Reader */
	
	public byte[] getOtherRevType() { return FOtherRevType; }	

	/* Property OtherRevRefs Reader */
	
	public byte[] getOtherRevRefs() { return FOtherRevRefs; }	

	/* Property CRLIDCount Reader */
	
	public final int getCRLIDCount(){
		int result = 0;
		result = FCRLIDs.getCount();
		return result;
	}
	
	/* Property OCSPIDCount Reader */
	
	public final int getOCSPIDCount(){
		int result = 0;
		result = FOCSPIDs.getCount();
		return result;
	}
	
	/* Property OtherRevType Writer */
	
	public final void setOtherRevType(byte[] V) {
			FOtherRevType = SBUtils.cloneArray(V);
	}
	
	/* Property OtherRevRefs Writer */
	
	public final void setOtherRevRefs(byte[] V) {
			FOtherRevRefs = SBUtils.cloneArray(V);
	}
	
	/* Property CRLIDs Reader */
	
	public final TElCMSCRLValidatedID getCRLID(int Index){
		TElCMSCRLValidatedID result = null;
		result = (TElCMSCRLValidatedID)(FCRLIDs.getItem(Index));
		return result;
	}
	
	/* Property OCSPIDs Reader */
	
	public final TElCMSOCSPResponsesID getOCSPID(int Index){
		TElCMSOCSPResponsesID result = null;
		result = (TElCMSOCSPResponsesID)(FOCSPIDs.getItem(Index));
		return result;
	}
	
	public TElCMSRevocationRef() {
		super();
		FCRLIDs = new ArrayList();
	}

	/**
	 * The children are freed before the lists that hold them, and the byte arrays are released
	 * last, just before the base teardown.
	 */
	public void Destroy() {
		clearOCSPIDs();
		clearCRLIDs();
		Object[] tempVar = { FOCSPIDs };
		SBUtils.freeAndNil(tempVar);
		FOCSPIDs = (ArrayList) tempVar[0];
		Object[] tempVar2 = { FCRLIDs };
		SBUtils.freeAndNil(tempVar2);
		FCRLIDs = (ArrayList) tempVar2[0];
		byte[][] tempArr4 = { FOtherRevType };
		byte[][] tempArr5 = { FOtherRevRefs };
		SBUtils.releaseArrays(tempArr4,tempArr5);
		FOtherRevType = tempArr4[0];
		FOtherRevRefs = tempArr5[0];
		super.Destroy();
	}

	public final int addCRLID() {
		int result = 0;
		result = FCRLIDs.add(new TElCMSCRLValidatedID());
		return result;
	}

	public final int addOCSPID() {
		int result = 0;
		result = FOCSPIDs.add(new TElCMSOCSPResponsesID());
		return result;
	}

	/**
	 * Frees the child before removing its slot; every later index then shifts down by one.
	 */
	public final void removeCRLID(int Index) {
		((TElCMSCRLValidatedID)(FCRLIDs.getItem(Index))).Free();
		FCRLIDs.removeAt(Index);
	}

	public final void removeOCSPID(int Index) {
		((TElCMSOCSPResponsesID)(FOCSPIDs.getItem(Index))).Free();
		FOCSPIDs.removeAt(Index);
	}

	public final void clearCRLIDs() {
	  int position = 0;
		for (position = 0; position <= (FCRLIDs.getCount() - 1); position ++) {
			((TElCMSCRLValidatedID)(FCRLIDs.getItem(position))).Free();
		} 
		((java.util.ArrayList)FCRLIDs).clear();
	}

	public final void clearOCSPIDs() {
	  int position = 0;
		for (position = 0; position <= (FOCSPIDs.getCount() - 1); position ++) {
			((TElCMSOCSPResponsesID)(FOCSPIDs.getItem(position))).Free();
		} 
		((java.util.ArrayList)FOCSPIDs).clear();
	}

	/**
	 * Appends one identifier per CRL and one per OCSP response and keeps any existing entries;
	 * each new entry is filled by its own import_ with the constant 28929 passed through
	 * unchanged.
	 */
	public final void import_(ArrayList CRLList, ArrayList OCSPList) {
	  TElAbstractCRL Crl = null;
	  TElOCSPResponse Ocsp = null;
	  int position = 0;
	  int Index = 0;
		for (position = 0; position <= (CRLList.getCount() - 1); position ++) {
			Crl = (TElAbstractCRL)(CRLList.getItem(position));
			Index = addCRLID();
			((TElCMSCRLValidatedID)(FCRLIDs.getItem(Index))).import_(Crl, 28929);
		} 
		for (position = 0; position <= (OCSPList.getCount() - 1); position ++) {
			Ocsp = (TElOCSPResponse)(OCSPList.getItem(position));
			Index = addOCSPID();
			((TElCMSOCSPResponsesID)(FOCSPIDs.getItem(Index))).import_(Ocsp, 28929);
		} 
	}

	/**
	 * Same as import_, but reads the CRLs by index from a memory storage instead of from a list.
	 */
	public final void import2(TElMemoryCRLStorage CRLs, ArrayList OCSPList) {
	  TElAbstractCRL Crl = null;
	  TElOCSPResponse Ocsp = null;
	  int position = 0;
	  int Index = 0;
		for (position = 0; position <= (CRLs.getCount() - 1); position ++) {
			Crl = CRLs.getCRL(position);
			Index = addCRLID();
			((TElCMSCRLValidatedID)(FCRLIDs.getItem(Index))).import_(Crl, 28929);
		} 
		for (position = 0; position <= (OCSPList.getCount() - 1); position ++) {
			Ocsp = (TElOCSPResponse)(OCSPList.getItem(position));
			Index = addOCSPID();
			((TElCMSOCSPResponsesID)(FOCSPIDs.getItem(Index))).import_(Ocsp, 28929);
		} 
	}

static {
	fpc_init_typed_consts_helper();
}
public static void fpc_init_typed_consts_helper(){
}
}
