/*
 * Holds a CMC status-info-v2 control attribute and converts it to and from DER through the
 * library's ASN.1 tag tree. The attribute has a status integer, a list of body part references, an
 * optional status string and one optional element that is fail info, pending info or extended fail
 * info. saveToBuffer builds a SEQUENCE from the fields and serializes it. loadFromBuffer checks
 * the shape of the parsed tree, then passes the optional element to readOtherStatusInfo. That
 * method dispatches to readFailInfo, readPendInfo or readExtendedFailInfo, each of which sets
 * exactly one of the three Has flags. LoadFrame is how those static readers reach the instance
 * being loaded.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCMCStatusInfoV2Attribute extends TElControlAttribute {

	/**
	 * Status value, written as the first INTEGER of the sequence.
	 */
	int FCMCStatus;// integer

	/**
	 * Holds TElBodyPartReference items; Destroy frees each one, and saveToBuffer refuses to encode
	 * an empty list.
	 */
	ArrayList FBodyList;
	/**
	 * Written only when it is non-null and non-empty.
	 */
	String FStatusString;// string
	/**
	 * The three Has flags select the optional element on save, checked in order: fail, then
	 * pending, then extended fail; the first one set wins.
	 */
	boolean FHasFailInfo;
	boolean FHasPendInfo;
	boolean FHasExtendedFailInfo;
	int FFailInfo;// integer
	/**
	 * saveToBuffer reads this without a null check whenever FHasPendInfo is set and FHasFailInfo
	 * is not, so it must be assigned in that case.
	 */
	TElPendInfo FPendInfo;
	TElExtendedFailInfo FExtendedFailInfo;

	/**
	 * Lets the static read methods write into the instance that loadFromBuffer is filling.
	 */
	static final class LoadFrame {
		TElCMCStatusInfoV2Attribute self; // outer class frame reference
	}

	@Override
	public byte[] getOID() {
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_STATUS_INFO_V2);
		return result;
	}

	public final int getCMCStatus() {
		int result = 0;
		result = FCMCStatus;
		return result;
	}

	final void setCMSStatus(int Value) {
		FCMCStatus = Value;
	}

	/**
	 * An out-of-range index throws a checked Exception through sneakyThrow, even though no throws
	 * clause is declared.
	 */
	public final TElBodyPartReference getBodyList(int Index) {
		TElBodyPartReference result = null;
		result = null;
		if ((Index >= 0) && (FBodyList.getCount() > Index)) {
			result = (TElBodyPartReference) FBodyList.getItem(Index);
		} else {
			throw sneakyThrow(new Exception("Index out of range"));
		}
		return result;
	}

	public final int getBodyListCount() {
		int idx = 0;
		int result = FBodyList.getCount();
		return result;
	}

	/**
	 * Shrinking removes entries from the tail; growing appends null entries. Example: count 5,
	 * Value 2 gives last = 2, so idx runs 0..2 and three removals leave 2. Growing 1 to 3 gives
	 * last = 1, so two nulls are appended. Equal counts give last = -1 and nothing changes.
	 */
	final void setBodyListCount(int Value) {
		int idx = 0;
		if (FBodyList.getCount() >= Value) {
			int last = FBodyList.getCount() - Value - 1;
			if (last >= 0) {
				idx = -1;
				do {
					idx += 1;
					FBodyList.removeAt(FBodyList.getCount() - 1);
				} while (!(idx == last));
			}
		} else {
			int last = Value - FBodyList.getCount() - 1;
			if (last >= 0) {
				idx = -1;
				do {
					idx += 1;
					FBodyList.add(null);
				} while (!(idx == last));
			}
		}

	}

	public final String getStatusString() {
		String result = "";
		result = FStatusString;
		return result;
	}

	public final void setStatusString(String Value) {
		FStatusString = Value;
	}

	public final boolean getHasPendInfo() {
		boolean result = false;
		result = FHasPendInfo;
		return result;
	}

	public final void setHasPendInfo(boolean Value) {
		FHasPendInfo = Value;
	}

	public final boolean getHasFailInfo() {
		boolean result = false;
		result = FHasFailInfo;
		return result;
	}

	public final void setHasFailInfo(boolean Value) {
		FHasFailInfo = Value;
	}

	public final boolean getHasExtendedFailInfo() {
		boolean result = false;
		result = FHasExtendedFailInfo;
		return result;
	}

	public final void setHasExtendedFailInfo(boolean Value) {
		FHasExtendedFailInfo = Value;
	}

	public final int getFailInfo() {
		int result = 0;
		result = FFailInfo;
		return result;
	}

	public final void setFailInfo(int Value) {
		FFailInfo = Value;
	}

	public final TElPendInfo getPendInfo() {
		TElPendInfo result = null;
		result = FPendInfo;
		return result;
	}

	public final void setPendInfo(TElPendInfo Value) {
		FPendInfo = Value;
	}

	public final TElExtendedFailInfo getExtendedFailInfo() {
		TElExtendedFailInfo result = null;
		result = FExtendedFailInfo;
		return result;
	}

	public final void setExtendedFailInfo(TElExtendedFailInfo Value) {
		FExtendedFailInfo = Value;
	}

	public TElCMCStatusInfoV2Attribute() {
		super();
		FCMCStatus = 0;
		FBodyList = new ArrayList();
		FStatusString = "";
		FHasFailInfo = false;
		FHasPendInfo = false;
		FHasExtendedFailInfo = false;
		FFailInfo = 0;
		FPendInfo = null;
		FExtendedFailInfo = null;
	}

	/**
	 * Frees every body reference, then the list, then the pending and extended fail objects, and
	 * finally runs the inherited teardown.
	 */
	@Override
	public void Destroy() {
		int idx = 0;
		TElBodyPartReference body = null;

		// The guard keeps the do-while from running once on an empty list.
		if ((FBodyList.getCount() - 1) >= 0) {
			idx = -1;
			do {
				idx += 1;
				body = (TElBodyPartReference) FBodyList.getItem(idx);
				{
					Object[] t = new Object[1];
					t[0] = body;
					SBUtils.freeAndNil(t);
					body = (TElBodyPartReference) t[0];
				}
			} while (!(idx == FBodyList.getCount() - 1));
		}
		{
			Object[] t = new Object[1];
			t[0] = FBodyList;
			SBUtils.freeAndNil(t);
			FBodyList = (ArrayList) t[0];
		}
		if (FPendInfo != null) {
			{
				Object[] t = new Object[1];
				t[0] = FPendInfo;
				SBUtils.freeAndNil(t);
				FPendInfo = (TElPendInfo) t[0];
			}
		}
		if (FExtendedFailInfo != null) {
			{
				Object[] t = new Object[1];
				t[0] = FExtendedFailInfo;
				SBUtils.freeAndNil(t);
				FExtendedFailInfo = (TElExtendedFailInfo) t[0];
			}
		}
		super.Destroy();
	}

	/**
	 * Builds SEQUENCE { status, SEQUENCE of body refs, [status string], [one optional element] }
	 * and serializes it into Buffer.
	 */
	@Override
	public boolean saveToBuffer(byte[] Buffer, int StartIndex,
			TSBInteger Size) {
		boolean result = false;
		Object B = null;
		TElASN1ConstrainedTag CTag = null;
		TElASN1ConstrainedTag CT = null;
		TElASN1ConstrainedTag SubCT = null;
		TElASN1SimpleTag STag = null;
		TObject body = null;
		int idx = 0;
		result = false;
		CTag = TElASN1ConstrainedTag.createInstance();
		try {
			// 0x30 is the universal SEQUENCE tag.
			CTag.setTagId((byte) 0x30);
			STag = (TElASN1SimpleTag) CTag.getField(CTag.addField(false));
			SBASN1Tree.asn1WriteInteger(STag, FCMCStatus);
			// An empty body list raises EElCertificateRequestError before anything is serialized.
			if (FBodyList.getCount() != 0) {
				CT = (TElASN1ConstrainedTag) CTag.getField(CTag
						.addField(true));
				CT.setTagId((byte) 0x30);
				if ((FBodyList.getCount() - 1) >= 0) {
					idx = -1;
					do {
						idx += 1;
						body = (TObject) FBodyList.getItem(idx);
						// IDs become simple fields and paths become nested constrained fields.
						// Entries of any other type, including nulls added by setBodyListCount,
						// add nothing to the sequence.
						if (body instanceof TElBodyPartID) {
							STag = (TElASN1SimpleTag) CT.getField(CT
									.addField(false));
							((TElBodyPartID) body).saveToTag(STag);
						} else {
							if (body instanceof TElBodyPartPath) {
								SubCT = (TElASN1ConstrainedTag) CT
										.getField(CT.addField(true));
								((TElBodyPartPath) body).saveToTag(SubCT);
							}
						}
					} while (!(idx == FBodyList.getCount() - 1));
				}

			} else {
				throw new EElCertificateRequestError(
						"BodyList property should contain at least one value");
			}

			// Null is treated as an empty string, so the field is then omitted.
			int len = FStatusString == null ? 0 : FStatusString.length();

			if (len > 0) {
				STag = (TElASN1SimpleTag) CTag.getField(CTag
						.addField(false));
				// The content already comes from SBASN1.writeUTF8String, so this tag emits no
				// header of its own.
				STag.setWriteHeader(false);
				STag.setContent(SBASN1.writeUTF8String(FStatusString));
			}

			if (FHasFailInfo) {
				STag = (TElASN1SimpleTag) CTag.getField(CTag
						.addField(false));
				SBASN1Tree.asn1WriteInteger(STag, FFailInfo);
			} else {
				if (FHasPendInfo) {
					CT = (TElASN1ConstrainedTag) CTag.getField(CTag
							.addField(true));
					CT.setTagId((byte) 0x30);
					STag = (TElASN1SimpleTag) CT.getField(CT.addField(false));
					STag.setWriteHeader(false);
					STag.setContent(SBASN1.writeOctetString(FPendInfo.getPendToken()));
					STag = (TElASN1SimpleTag) CT
							.getField(CT.addField(false));
					STag.setWriteHeader(false);
					STag.setContent(SBASN1.writeGeneralizedTime(FPendInfo.getPendTime()));
				} else {
					if (FHasExtendedFailInfo) {
						CT = (TElASN1ConstrainedTag) CTag.getField(CTag
								.addField(true));
						CT.setTagId((byte) 0x30);
						STag = (TElASN1SimpleTag) CT.getField(CT.addField(false));
						// 0x06 is the OBJECT IDENTIFIER tag.
						STag.setTagId((byte) 0x06);
						STag.setContent(FExtendedFailInfo.getFailInfoOID());
						STag = (TElASN1SimpleTag) CT
								.getField(CT.addField(false));
						STag.setWriteHeader(false);
						// The value is written headerless, so FailInfoValue must hold a complete
						// encoded element. readExtendedFailInfo stores exactly that.
						STag.setContent(FExtendedFailInfo.getFailInfoValue());
					}
				}
			}

			result = CTag.saveToBuffer(Buffer, StartIndex, Size);
		} finally {
			{
				Object[] t = new Object[1];
				t[0] = CTag;
				SBUtils.freeAndNil(t);
				CTag = (TElASN1ConstrainedTag) t[0];
			}
		}
		return result;
	}

	@Override
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
		LoadFrame Frame = new LoadFrame();
		Frame.self = this;

		Object B = null;
		TElASN1ConstrainedTag CTag = null;
		TElASN1ConstrainedTag SubCTag = null;
		TElASN1ConstrainedTag CT = null;
		TElASN1ConstrainedTag SubCT = null;
		TElASN1SimpleTag STag = null;
		TElASN1CustomTag TTag = null;
		TElBodyPartReference BodyRef = null;
		boolean CheckOtherStatusInfo = false;
		int idx = 0;

		CTag = TElASN1ConstrainedTag.createInstance();
		try {
			// The buffer must parse into exactly one top-level element.
			if (!CTag.loadFromBuffer(Buffer, StartIndex, Size)
					|| (CTag.getCount() != 1)) {
				throw new EElCertificateRequestError(
						"Control attribute values is corrupted");
			}
			if (!CTag.getField(0).getIsConstrained()) {
				throw new EElCertificateRequestError(
						"Control attribute values is corrupted");
			}

			SubCTag = (TElASN1ConstrainedTag) CTag.getField(0);
			// Expects a SEQUENCE of 2 to 4 children: status, body list, then up to two optional
			// elements.
			if (!SubCTag.checkType((byte) 0x30, true)
					|| ((SubCTag.getCount() < 2) || (SubCTag.getCount() > 4))) {
				throw new EElCertificateRequestError(
						"Control attribute values is corrupted");
			}
			if (SubCTag.getField(0).getIsConstrained()) {
				throw new EElCertificateRequestError(
						"Control attribute values is corrupted");
			}

			STag = (TElASN1SimpleTag) SubCTag.getField(0);
			// 0x02 is INTEGER.
			if (!STag.checkType((byte) 0x02, false)) {
				throw new EElCertificateRequestError(
						"Control attribute values is corrupted");
			}

			Frame.self.FCMCStatus = SBASN1Tree.asn1ReadInteger(STag);

			if (!((TElASN1ConstrainedTag) SubCTag.getField(1)).getIsConstrained()) {
				throw new EElCertificateRequestError(
						"Control attribute values is corrupted");
			}

			CT = (TElASN1ConstrainedTag) SubCTag.getField(1);
			if (!CT.checkType((byte) 0x30, true)) {
				throw new EElCertificateRequestError(
						"Control attribute values is corrupted");
			}

			// Loaded references replace any already present.
			Frame.self.FBodyList.clear();
			// An empty body list sequence is accepted here and leaves FBodyList empty.
			if ((CT.getCount() - 1) >= 0) {
				idx = -1;
				do {
					idx += 1;
					// An INTEGER becomes a body part ID and a SEQUENCE becomes a body part path.
					// Any other element rejects the whole value.
					if (CT.getField(idx).checkType((byte) 0x02, false)) {
						STag = (TElASN1SimpleTag) CT.getField(idx);
						BodyRef = new TElBodyPartID();
						((TElBodyPartID) BodyRef).loadFromTag(STag);
						Frame.self.FBodyList.add(BodyRef);
					} else {
						if (CT.getField(idx).checkType((byte) 0x30, true)) {
							SubCT = (TElASN1ConstrainedTag) CT.getField(idx);
							BodyRef = new TElBodyPartPath();
							((TElBodyPartPath) BodyRef).loadFromTag(SubCT);
							Frame.self.FBodyList.add(BodyRef);
						} else {
							throw new EElCertificateRequestError(
									"Control attribute values is corrupted");
						}
					}
				} while (!(idx == CT.getCount() - 1));
			}

			// A third element tagged UTF8String (0x0C) is the status string; any other third
			// element is read as the optional element. Example: with four children whose third is
			// an INTEGER, the third sets fail info and the fourth is never read.
			if (SubCTag.getCount() > 2) {
				TTag = (TElASN1CustomTag) SubCTag.getField(2);
				if (!TTag.checkType((byte) 0x0C, false)) {
					CheckOtherStatusInfo = false;
					readOtherStatusInfo(Frame, TTag);
				}

				else {
					CheckOtherStatusInfo = true;
					STag = (TElASN1SimpleTag) TTag;
					Frame.self.FStatusString = SBStrUtils
							.utf8ToStr(STag.getContent());

				}

				// Only after a status string can a fourth child hold the optional element.
				if (CheckOtherStatusInfo && (SubCTag.getCount() == 4)) {
					readOtherStatusInfo(Frame, (TElASN1CustomTag) SubCTag
							.getField(3));
				}
			}

		} finally {
			{
				Object[] t = new Object[1];
				t[0] = CTag;
				SBUtils.freeAndNil(t);
				CTag = (TElASN1ConstrainedTag) t[0];
			}
		}
	}

	/**
	 * Reads the fail INTEGER and makes fail info the only selected choice.
	 */
	public static final void readFailInfo(final TElCMCStatusInfoV2Attribute.LoadFrame Frame,
			final TElASN1SimpleTag Tag) {
		Frame.self.FFailInfo = SBASN1Tree.asn1ReadInteger(Tag);
		Frame.self.FHasPendInfo = false;
		Frame.self.FHasFailInfo = true;
		Frame.self.FHasExtendedFailInfo = false;
	}

	/**
	 * Expects an OCTET STRING token followed by a GeneralizedTime. The flags change only after
	 * both have parsed.
	 */
	public static final void readPendInfo(final TElCMCStatusInfoV2Attribute.LoadFrame Frame,
			final TElASN1ConstrainedTag Tag) {
		TElASN1SimpleTag STag = null;

		Frame.self.FPendInfo = new TElPendInfo();
		try {
			STag = (TElASN1SimpleTag) Tag.getField(0);
			// 0x04 is OCTET STRING.
			if (!STag.checkType((byte) 0x04, false)) {
				throw new EElCertificateRequestError(
						"Control attribute values is corrupted");
			}
			Frame.self.FPendInfo.FPendToken = STag.getContent();

			STag = (TElASN1SimpleTag) Tag.getField(1);

			// 0x18 is GeneralizedTime; its bytes are turned into text before they are converted to
			// a date-time.
			if (!STag.checkType((byte) 0x18, false)) {
				throw new EElCertificateRequestError(
						"Control attribute values is corrupted");
			}

			Frame.self.FPendInfo.FPendTime = SBUtils.generalizedTimeToDateTime(SBUtils
					.stringOfBytes(STag.getContent()));

			Frame.self.FHasPendInfo = true;
			Frame.self.FHasFailInfo = false;
			Frame.self.FHasExtendedFailInfo = false;
		} catch (final Throwable e) {
			{
				Object[] t = new Object[1];
				t[0] = Frame.self.FPendInfo;
				SBUtils.freeAndNil(t);
				Frame.self.FPendInfo = (TElPendInfo) t[0];
			}
			throw e;
		}
	}

	/**
	 * Stores the OID and the full re-encoding of the second child, so saveToBuffer can write the
	 * value back verbatim.
	 */
	public static final void readExtendedFailInfo(final TElCMCStatusInfoV2Attribute.LoadFrame Frame,
			final TElASN1ConstrainedTag Tag) {
		byte[] buf = new byte[0];
		TElASN1SimpleTag STag = null;
		TElASN1CustomTag CTag = null;
		int size = 0;

		Frame.self.FExtendedFailInfo = new TElExtendedFailInfo();
		try {
			STag = (TElASN1SimpleTag) Tag.getField(0);
			// The first child must be an OBJECT IDENTIFIER.
			if (!STag.checkType((byte) 0x06, false)) {
				throw new EElCertificateRequestError(
						"Control attribute values is corrupted");
			}
			Frame.self.FExtendedFailInfo.setFailInfoOID(STag.getContent());

			CTag = (TElASN1CustomTag) Tag.getField(1);
			buf = new byte[0];
			size = 0;
			// first pass only obtains the required size
			{
				byte[][] Arg1Ref = new byte[1][];
				system.fpc_initialize_array_dynarr(Arg1Ref, 0);
				Arg1Ref[0] = buf;
				int[] Arg2Ref = new int[1];
				Arg2Ref[0] = size;
				CTag.saveToBuffer(Arg1Ref, 0, Arg2Ref);
				buf = Arg1Ref[0];
				size = Arg2Ref[0];
			}

			// Allocates the size reported by the sizing pass before the real write.
			buf = (byte[]) system.fpc_setlength_dynarr_generic(buf,
					new byte[size], false, true);

			{
				byte[][] Arg1Ref = new byte[1][];
				system.fpc_initialize_array_dynarr(Arg1Ref, 0);
				Arg1Ref[0] = buf;
				int[] Arg2Ref = new int[1];
				Arg2Ref[0] = size;
				CTag.saveToBuffer(Arg1Ref, 0, Arg2Ref);
				buf = Arg1Ref[0];
				size = Arg2Ref[0];
			}

			// Trims the array to the byte count that the second pass reports.
			buf = (byte[]) system.fpc_setlength_dynarr_generic(buf,
					new byte[size], false, true);

			Frame.self.FExtendedFailInfo.setFailInfoValue(buf);
			{
				byte[][] Arg1Ref = new byte[1][];
				system.fpc_initialize_array_dynarr(Arg1Ref, 0);
				Arg1Ref[0] = buf;
				SBUtils.releaseArray(Arg1Ref);
				buf = Arg1Ref[0];
			}

			// Extended fail info becomes the only selected choice.
			Frame.self.FHasPendInfo = false;
			Frame.self.FHasFailInfo = false;
			Frame.self.FHasExtendedFailInfo = true;
		} catch (final Throwable e) {
			{
				Object[] t = new Object[1];
				t[0] = Frame.self.FExtendedFailInfo;
				SBUtils.freeAndNil(t);
				Frame.self.FExtendedFailInfo = (TElExtendedFailInfo) t[0];
			}
			throw e;
		}
	}

	/**
	 * An INTEGER means fail info. A two-element SEQUENCE starting with an OCTET STRING means
	 * pending info, and one starting with an OID means extended fail info. Any other tag type
	 * leaves every field unchanged.
	 */
	public static final void readOtherStatusInfo(final TElCMCStatusInfoV2Attribute.LoadFrame Frame,
			final TElASN1CustomTag Tag) {
		TElASN1ConstrainedTag CT = null;

		if (Tag.checkType((byte) 0x02, false)) {
			readFailInfo(Frame, (TElASN1SimpleTag) Tag);
		} else {
			if (Tag.checkType((byte) 0x30, true)) {
				CT = (TElASN1ConstrainedTag) Tag;
				// A SEQUENCE of any other length is rejected.
				if (CT.getCount() != 2) {
					throw new EElCertificateRequestError(
							"Control attribute values is corrupted");
				}
				if (!CT.getField(0).checkType((byte) 0x04, false)) {
					if (CT.getField(0).checkType((byte) 0x06, false)) {
						readExtendedFailInfo(Frame, CT);
					} else {
						throw new EElCertificateRequestError(
								"Control attribute values is corrupted");
					}
				} else {
					readPendInfo(Frame, CT);
				}
			}
		}
	}

	/**
	 * Returns the index at which the list stored Ref.
	 */
	public final int addBodyPartReference(TElBodyPartReference Ref) {
		int idx = 0;
		int result = FBodyList.add(Ref);
		return result;
	}

	/**
	 * Only takes the entry out of the list; Destroy will no longer free it.
	 */
	public final void removeBodyPartReferece(int Idx) {
		if ((Idx >= 0) && (FBodyList.getCount() > Idx)) {
			FBodyList.removeAt(Idx);
		} else {
			throw sneakyThrow(new Exception("Index out of range"));
		}

	}

	/**
	 * Public setter that forwards to setCMSStatus.
	 */
	public final void setCMCStatus(int Value) {
		setCMSStatus(Value);
	}

	/**
	 * Static factory target that create looks up by name.
	 */
	public static TElCMCStatusInfoV2Attribute create__fpcvirtualclassmethod__(
			Class cls) {
		Object result = null;
		result = new TElCMCStatusInfoV2Attribute();
		return (TElCMCStatusInfoV2Attribute) result;
	}

	/**
	 * Binds a VirtualCreateProc to the factory named create__fpcvirtualclassmethod__ on cls,
	 * copies it into e, and invokes e with no arguments.
	 */
	public static TElCMCStatusInfoV2Attribute create(
			Class cls) {
		TElCMCStatusInfoV2Attribute result = null;
		VirtualCreateProc e = new VirtualCreateProc();
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		VirtualCreateProc v = new VirtualCreateProc(cls, "create__fpcvirtualclassmethod__", argTypes);
		v.fpcDeepCopy(e);
		result = e.invoke();
		return result;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure makes this cast unchecked, so a checked exception passes through
		// undeclared. Callers write throw sneakyThrow(...) so the compiler sees the statement end
		// in a throw.
		throw (T) thrown;
	}

	/**
	 * Typed wrapper over FpcBaseProcVarType whose invoke casts the result to this attribute class.
	 */
	private static final class VirtualCreateProc extends FpcBaseProcVarType {

		public VirtualCreateProc(Object inst, String methodName,
				Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProc(TMethod meth) {
			super(meth);
		}

		public VirtualCreateProc() {
			super();
		}

		public final TElCMCStatusInfoV2Attribute invoke() {
			TElCMCStatusInfoV2Attribute result = null;
			Object[] args = new Object[0];
			result = (TElCMCStatusInfoV2Attribute) invokeObjectFunc(args);
			return result;
		}
	}

	static {
		// Runs the typed-constant initialiser, which is empty in this class, once when the class
		// loads.
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() {
	}


}
