/*
 * Models a CMS signing-certificate attribute that holds a list of signer identifiers and converts
 * between that list and its DER value. getValue builds the encoding from the list only when the
 * base class recalculate flag is set; otherwise it returns a copy of the cached FValue. setValue
 * parses DER back into a fresh list and clears that flag, while addCertID, removeCertID, clear and
 * setSigningCertificateType set it so the next getValue re-encodes. The signing certificate type
 * picks both the object identifier and each entry's identifier type, so it should be set before
 * setValue parses data.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.system;

public class TElCMSSigningCertificate extends TElCMSProperty 
{
	/**
	 * Owns its TElCMSSignerIdentifier entries: removeCertID, clear, clearCertIDs and Destroy free
	 * them.
	 */
	protected ArrayList FCertIDs;

	/**
	 * Ordinal 0 is the constructor default; getValue and setValue map ordinal 0 to sitESSCertID, 2
	 * to sitESSCertIDV2 and any other ordinal to sitOtherCertID.
	 */
	protected TSBCMSSigningCertificateType FSigningCertificateType;

	static {
		fpc_init_typed_consts_helper();
	}

	/**
	 * Ordinal 0 selects the signing certificate OID; any other ordinal, including the ones whose
	 * entries use sitOtherCertID, selects the V2 OID.
	 */
	protected byte[] getObjectID() {
		byte[] result = new byte[0];
		
		if (FSigningCertificateType.fpcOrdinal() != 0) {
			result = TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_CERTIFICATEV2);
		} else {
			result = TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_CERTIFICATE);
		}
		return result;
	}
	
	protected byte[] getValue() {
		byte[] result = new byte[0];
		
		byte[] data = new byte[0];
		TElASN1ConstrainedTag Tag = null,
						Seq = null;
		TElASN1SimpleTag simpleTag;
		int i, 
			count,
			last;

		// A value loaded by setValue with no later change is returned as stored, not re-encoded.
		if (!super.FRecalculateValue) {
			result = SBUtils.cloneArray(super.FValue);
		} else {
			Tag = TElASN1ConstrainedTag.createInstance();
			try {
				((TElASN1CustomTag)Tag).setTagId((byte)0x30);
				// Builds an outer SEQUENCE around an inner SEQUENCE, and each cert ID becomes one
				// element of the inner one, e.g. two IDs give 30 .. { 30 .. { id0, id1 } }.
				Seq = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
				((TElASN1CustomTag)Seq).setTagId((byte)0x30);
				last = getCertIDCount() - 1;
				i = -1;
				if (last >= 0)
					do {
						i++;
						// The identifier type is forced on each entry before save so that its
						// encoding matches the attribute version.
						if (FSigningCertificateType.fpcOrdinal() != 0) {
							if (FSigningCertificateType.fpcOrdinal() != 2) {
								getCertID(i).setSignerIdentifierType(TSBCMSSignerIdentifierType.sitOtherCertID);
							} else {
								getCertID(i).setSignerIdentifierType(TSBCMSSignerIdentifierType.sitESSCertIDV2);
							}
						} else {
							getCertID(i).setSignerIdentifierType(TSBCMSSignerIdentifierType.sitESSCertID);
						}
						data = getCertID(i).save();
						simpleTag = ((TElASN1SimpleTag)Seq.getField(Seq.addField(false)));
						((TElASN1CustomTag)simpleTag).setWriteHeader(false);
						simpleTag.setContent(data);
						byte[][] dataRef = new byte[][] { data };
						SBUtils.releaseArray(dataRef);
						data = dataRef[0];
					} while (i < last);

				count = 0;
				// first pass obtains the required size, second pass writes the data
				byte[][] resultRef = new byte[][] { result };
				int[] countRef = new int[] { count };
				((TElASN1CustomTag)Tag).saveToBuffer(resultRef, countRef);
				result = resultRef[0];
				count = countRef[0];
				// Sizes the buffer to the length reported by the first call; after the second call
				// the buffer is trimmed to the count actually written.
				result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[count], false, true);
				byte[][] resultRef2 = new byte[][] { result };
				int[] countRef2 = new int[] { count };
				((TElASN1CustomTag)Tag).saveToBuffer(resultRef2, countRef2);
				result = resultRef2[0];
				count = countRef2[0];
				result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[count], false, true);
			} finally {
				Object[] tagRef = new Object[] { Tag };
				SBUtils.freeAndNil(tagRef);
				Tag = (TElASN1ConstrainedTag)tagRef[0];
			}

			// Caches a copy so the returned array and the cache are separate objects.
			super.FValue = SBUtils.cloneArray(result);
		}
		return result;
	}
	
	protected void setValue(byte[] Value) {
		byte[] buf = new byte[0];
		TElASN1CustomTag psCerts = null;
		TElASN1ConstrainedTag Tag = null,
							Seq = null;
		int i, count, certIdx, last;

		// Old entries are discarded first so that a parse replaces the list rather than appending
		// to it.
		clear();
		super.setValue(Value);
		Tag = TElASN1ConstrainedTag.createInstance();
		try {
			if (!((TElASN1CustomTag)Tag).loadFromBuffer(Value)) {
				throw new EElCMSError(9239, "Invalid signing certificate");
			}

			// The buffer must hold exactly one SEQUENCE, which in turn holds one or two elements
			// whose first is the SEQUENCE of cert IDs; a second element is accepted but never
			// read.
			if ((Tag.getCount() != 1) ||
				!Tag.getField(0).checkType((byte)0x30, true)
				) {
				throw new EElCMSError(9239, "Invalid signing certificate");
			}

			Seq = (TElASN1ConstrainedTag)Tag.getField(0);
			if ((Seq.getCount() < 1) || (Seq.getCount() > 2) ||
				!Seq.getField(0).checkType((byte)0x30, true)
				) {
				throw new EElCMSError(9239, "Invalid signing certificate");
			}

			Seq = (TElASN1ConstrainedTag)Seq.getField(0);
			last = Seq.getCount() - 1;
			i = -1;
			if (last >= 0)
				do {
					i++;

					count = 0;
					// Each element is re-serialized to its own bytes so the signer identifier can
					// load from a standalone buffer.
					psCerts = Seq.getField(i);
					byte[][] bufRef = new byte[][] { buf };
					int[] countRef = new int[] { count };
					((TElASN1CustomTag)psCerts).saveToBuffer(bufRef, countRef);
					buf = bufRef[0];
					count = countRef[0];
					buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[count], false, true);
					psCerts = Seq.getField(i);
					byte[][] bufRef2 = new byte[][] { buf };
					int[] countRef2 = new int[] { count };
					psCerts.saveToBuffer(bufRef2, countRef2);
					buf = bufRef2[0];
					count = countRef2[0];
					buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[count], false, true);
					certIdx = addCertID();
					if (getSigningCertificateType().fpcOrdinal() != 0) {
						if (getSigningCertificateType().fpcOrdinal() != 2) {
							getCertID(certIdx).FSignerIdentifierType = TSBCMSSignerIdentifierType.sitOtherCertID;
						} else {
							getCertID(certIdx).FSignerIdentifierType = TSBCMSSignerIdentifierType.sitESSCertIDV2;
						}
					} else {
						getCertID(certIdx).FSignerIdentifierType = TSBCMSSignerIdentifierType.sitESSCertID;
					}

					// An entry that fails to load is dropped unless defaultExceptionHandler asks
					// for a rethrow, so one bad entry need not abort the whole parse.
					try {
						getCertID(certIdx).load(buf);
					} catch (Exception tempException) {
						if (SBUtils.defaultExceptionHandler(tempException)) {
							throw tempException;
						}
						removeCertID(certIdx);
					}
					byte[][] releaseRef = new byte[][] { buf };
					SBUtils.releaseArray(releaseRef);
					buf = releaseRef[0];
				} while (i < last);

		} finally {
			Object[] tagRef = new Object[] { Tag };
			SBUtils.freeAndNil(tagRef);
			Tag = (TElASN1ConstrainedTag)tagRef[0];
		}

		// Must come last: clear and addCertID set the flag, and leaving it set would make getValue
		// re-encode instead of returning the parsed bytes.
		super.FRecalculateValue = false;
	}

	public final int getCertIDCount() {
		int result = 0;
		result = FCertIDs.getCount();
		return result;
	}

	public final TElCMSSignerIdentifier getCertID(int Index) {
		TElCMSSignerIdentifier result = null;
		result = (TElCMSSignerIdentifier)FCertIDs.getItem(Index);
		return result;
	}

	public TElCMSSigningCertificate() {
		super();
		FCertIDs = new ArrayList();
		
		FSigningCertificateType = TSBCMSSigningCertificateType.sctESSSigningCertificate;
	}
	
	public void Destroy() {
		clear();
		Object[] certIDsRef = new Object[] { FCertIDs };
		SBUtils.freeAndNil(certIDsRef);
		FCertIDs = (ArrayList)certIDsRef[0];
		super.Destroy();
	}

	/**
	 * Frees every entry, then empties the list and marks the value for re-encoding; the effect is
	 * the same as clearCertIDs.
	 */
	public final void clear() {
		int i, last;
		last = FCertIDs.getCount() - 1;
		i = -1;
		if (last >= 0)
			do {
				i++;
				((TElCMSSignerIdentifier)FCertIDs.getItem(i)).Free();
			} while (i < last);

		((java.util.ArrayList)FCertIDs).clear();
		super.FRecalculateValue = true;
	}

	public final int addCertID() {
		int result;
		result = 0;
		result = FCertIDs.add(new TElCMSSignerIdentifier());
		super.FRecalculateValue = true;
		return result;
	}

	public final void removeCertID(int Index) {
		((TElCMSSignerIdentifier)FCertIDs.getItem(Index)).Free();
		FCertIDs.removeAt(Index);
		super.FRecalculateValue = true;
	}

	public final void clearCertIDs() {
		int i, last;
		last = FCertIDs.getCount() - 1;
		i = -1;
		if (last >= 0)
			do {
				i++;
				((TElCMSSignerIdentifier)FCertIDs.getItem(i)).Free();
			} while (i < last);

		((java.util.ArrayList)FCertIDs).clear();
		super.FRecalculateValue = true;
	}

	/**
	 * Only the first entry is compared, and an empty list gives false.
	 */
	public final boolean corresponds(TElX509Certificate Cert) {
		boolean result = false;
		if (FCertIDs.getCount() <= 0) {
			result = false;
		} else {
			result = ((TElCMSSignerIdentifier)FCertIDs.getItem(0)).corresponds(Cert);
		}
		return result;
	}
	
	public TSBCMSSigningCertificateType getSigningCertificateType() {
		TSBCMSSigningCertificateType result = TSBCMSSigningCertificateType.sctESSSigningCertificate;
		result = FSigningCertificateType;
		return result;
	}
	
	public void setSigningCertificateType(TSBCMSSigningCertificateType value) {
		FSigningCertificateType = value;
		super.FRecalculateValue = true;
	}

	public static void fpc_init_typed_consts_helper() {}

}
