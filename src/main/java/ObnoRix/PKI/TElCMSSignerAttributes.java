/*
 * Reads and writes the value of a CMS signer-attributes property as a DER SEQUENCE whose layout
 * depends on the version's ordinal. getValue builds the encoding from the claimed attributes,
 * certified-attributes binary, attribute certificate type and signed assertions, then caches a
 * copy in FValue. setValue parses an encoding back into those same fields and clears the
 * recalculation flag. Setters that change content set FRecalculateValue, so the next getValue
 * rebuilds instead of returning the cached copy. Ordinal 1 allows optional [0], [1] and [2] parts
 * in that order; any other ordinal holds exactly one of [0] claimed attributes or [1] certified
 * binary.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElPKCS7Attributes;

import org.freepascal.rtl.system;

public class TElCMSSignerAttributes extends TElCMSProperty
{
	/**
	 * Its ordinal picks both the object identifier and the encoding layout: ordinal 1 is the
	 * multi-part form, and any other ordinal is the single-choice form.
	 */
	protected TSBCMSSignerAttributesVersion FVersion;
	/**
	 * Encoded certified attributes, where null or empty means absent; after parsing it holds a
	 * complete element, tag and length included, re-encoded from the parsed tree.
	 */
	protected byte[] FCertifiedAttributesBinary;
	/**
	 * Owned collection, created in the constructor, emptied by clear and freed in Destroy; edits
	 * made through the getter's reference do not by themselves set FRecalculateValue.
	 */
	protected TElPKCS7Attributes FClaimedAttributes;
	/**
	 * Written under [2] only in the ordinal-1 layout and only when non-empty; owned in the same
	 * way as FClaimedAttributes.
	 */
	protected TElPKCS7Attributes FSignedAssertions;
	/**
	 * Content bytes of an object identifier, without tag or length; when non-empty, the ordinal-1
	 * writer wraps the certified binary together with this identifier.
	 */
	protected byte[] FAttributeCertificateType;
	
	/**
	 * Ordinal 1 returns the V2 identifier and every other ordinal the first one, so a version
	 * change alters both this and the value layout.
	 */
	@Override
	protected byte[] getObjectID() 
	{
		{
		byte[] result = new byte[0];
		if (FVersion.fpcOrdinal() != 1)
		{
			result = TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_ATTRIBUTES);
		}
		else
		{
			result = TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_ATTRIBUTESV2);
		}
		return result;
		}
	}
	
	/**
	 * Returns a copy of the cached FValue unless recalculation is flagged; otherwise builds a new
	 * tree, serializes it, stores a copy in FValue and returns the bytes. The flag is not reset
	 * here, so later calls keep rebuilding until setValue runs.
	 */
	@Override
	protected byte[] getValue() 
	{
		{
		byte[] result = new byte[0];
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag Expl = null;
		TElASN1ConstrainedTag Seq = null;
		TElASN1ConstrainedTag ExplInner = null;
		TElASN1ConstrainedTag SeqInner = null;
		TElASN1SimpleTag STag = null;
		int Size = 0;
		if (!FRecalculateValue)
		{
			result = SBUtils.cloneArray(FValue);
		}
		else
		{
			Tag = TElASN1ConstrainedTag.createInstance();
			try
			{
				// Tag itself is the outer SEQUENCE (48), and every branch below adds its parts as
				// children of it.
				Tag.setTagId((byte)(48));
				if (FVersion.fpcOrdinal() != 1)
				{
					// In the single-choice form, an empty binary writes [0] (160) around the
					// claimed-attributes SEQUENCE even when that collection is empty; otherwise
					// the binary becomes the content of a simple [1] (161) tag.
					if ((FCertifiedAttributesBinary != null? FCertifiedAttributesBinary.length : 0) <= 0)
					{
						Expl = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
						Expl.setTagId((byte)(160));
						Seq = (TElASN1ConstrainedTag)(Expl.getField(Expl.addField(true)));
						SBPKCS7Utils.saveAttributes(Seq, FClaimedAttributes, (byte)(48));
					}
					else
					{
						STag = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
						STag.setTagId((byte)(161));
						STag.setContent(FCertifiedAttributesBinary);
					}
				}
				else
				{
					// Each part is optional and is added in [0], [1], [2] order, which setValue
					// relies on when it walks the children by index.
					if (FClaimedAttributes.getCount() > 0)
					{
						Expl = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
						Expl.setTagId((byte)(160));
						Seq = (TElASN1ConstrainedTag)(Expl.getField(Expl.addField(true)));
						SBPKCS7Utils.saveAttributes(Seq, FClaimedAttributes, (byte)(48));
					}
					if ((FCertifiedAttributesBinary != null? FCertifiedAttributesBinary.length : 0) > 0)
					{
						Expl = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
						Expl.setTagId((byte)(161));
						Seq = (TElASN1ConstrainedTag)(Expl.getField(Expl.addField(true)));
						Seq.setTagId((byte)(48));
						// A non-empty certificate type wraps the binary in a [1] sequence holding
						// the type's object identifier, then the binary as encoded (its own tag
						// included); an empty type writes the binary directly under [0].
						if ((FAttributeCertificateType != null? FAttributeCertificateType.length : 0) != 0)
						{
							ExplInner = (TElASN1ConstrainedTag)(Seq.getField(Seq.addField(true)));
							ExplInner.setTagId((byte)(161));
							SeqInner = (TElASN1ConstrainedTag)(ExplInner.getField(ExplInner.addField(true)));
							SeqInner.setTagId((byte)(48));
							STag = (TElASN1SimpleTag)(SeqInner.getField(SeqInner.addField(false)));
							STag.setTagId((byte)(6));
							STag.setContent(FAttributeCertificateType);
							STag = (TElASN1SimpleTag)(SeqInner.getField(SeqInner.addField(false)));
							// The content is emitted raw; with a header this element would wrap
							// the binary's own tag and length in a second one.
							STag.setWriteHeader(false);
							STag.setContent(FCertifiedAttributesBinary);
						}
						else
						{
							STag = (TElASN1SimpleTag)(Seq.getField(Seq.addField(false)));
							STag.setTagId((byte)(160));
							STag.setContent(FCertifiedAttributesBinary);
						}
					}
					if (FSignedAssertions.getCount() > 0)
					{
						Expl = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
						Expl.setTagId((byte)(162));
						Seq = (TElASN1ConstrainedTag)(Expl.getField(Expl.addField(true)));
						SBPKCS7Utils.saveAttributes(Seq, FSignedAssertions, (byte)(48));
					}
				}
				// The first pass reports the required size, the second one writes the data
				Size = 0;
				{
					// saveToBuffer receives the buffer and size through one-element arrays so it
					// can replace both; starting from an empty buffer with Size 0 makes it report
					// the needed length.
					byte[][] ref = new byte[1][];
					system.fpc_initialize_array_dynarr(ref,0);
					ref[0] = result;
					int[] ref1 = new int[1];
					ref1[0] = Size;
					Tag.saveToBuffer(ref, ref1);
					result = ref[0];
					Size = ref1[0];
				}
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
				{
					byte[][] ref2 = new byte[1][];
					system.fpc_initialize_array_dynarr(ref2,0);
					ref2[0] = result;
					int[] ref3 = new int[1];
					ref3[0] = Size;
					Tag.saveToBuffer(ref2, ref3);
					result = ref2[0];
					Size = ref3[0];
				}
				// Trims the buffer to the byte count that the second pass actually wrote.
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
			}
			finally
			{
				{
					// Tag is freed whether or not encoding threw, and FValue is updated only after
					// a successful build.
					Object[] ref4 = new Object[1];
					ref4[0] = Tag;
					SBUtils.freeAndNil(ref4);
					Tag = (TElASN1ConstrainedTag) ref4[0];
				}
			}
			FValue = SBUtils.cloneArray(result);
		}
		return result;
		}
	}
	
	/**
	 * Parses Value into the fields. clear runs first, so an exception leaves them empty or partly
	 * filled, and each checked structural mismatch raises EElCMSError 9240. On success the flag is
	 * cleared, and getValue then returns the cached FValue instead of rebuilding.
	 */
	@Override
	protected void setValue(byte[] Value) 
	{
		{
		Object o = null;
		TElASN1ConstrainedTag Seq = null;
		TElASN1ConstrainedTag InnerSeq = null;
		TElASN1ConstrainedTag OthInnerSeq = null;
		int Size = 0;
		int Idx = 0;
		TElASN1CustomTag CstTag = null;
		clear();
		super.setValue(Value);
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			// loadFromBuffer fills a container, so the encoded SEQUENCE is its first child, and
			// exactly one top-level element is accepted.
			if (!Tag.loadFromBuffer(Value))
			{
				throw new EElCMSError((int)9240, "Invalid signer attributes");
			}
			if ((Tag.getCount() != 1) || (!Tag.getField(0).checkType((byte)(48), true)))
			{
				throw new EElCMSError((int)9240, "Invalid signer attributes");
			}
			Seq = (TElASN1ConstrainedTag)(Tag.getField(0));
			if (FVersion.fpcOrdinal() != 1)
			{
				// The single-choice form needs exactly one child: either [0] holding one SEQUENCE,
				// or [1] holding exactly one child of any type. Anything else throws.
				if ((Seq.getCount() != 1) || (((!Seq.getField(0).checkType((byte)(160), true)) || (((TElASN1ConstrainedTag)(Seq.getField(0))).getCount() != 1) || (!((TElASN1ConstrainedTag)(Seq.getField(0))).getField(0).checkType((byte)(48), true))) && ((!Seq.getField(0).checkType((byte)(161), true)) || (((TElASN1ConstrainedTag)(Seq.getField(0))).getCount() != 1))))
				{
					throw new EElCMSError((int)9240, "Invalid signer attributes");
				}
				if ((Seq.getField(0).checkType((byte)(160), true)) && (((TElASN1ConstrainedTag)(Seq.getField(0))).getCount() == 1) && (((TElASN1ConstrainedTag)(Seq.getField(0))).getField(0).checkType((byte)(48), true)))
				{
					InnerSeq = (TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(Seq.getField(0))).getField(0));
					if (SBPKCS7Utils.processAttributes(InnerSeq, FClaimedAttributes) != 0)
					{
						throw new EElCMSError((int)9240, "Invalid signer attributes");
					}
				}
				else
				{
					// The [1] child is re-encoded with the same size-then-write pattern used in
					// getValue, so the stored binary includes that child's own header.
					Size = 0;
					{
						TElASN1CustomTag ref5 = ((TElASN1ConstrainedTag)(Seq.getField(0)))
									.getField(0);
						byte[][] ref = new byte[1][];
						system.fpc_initialize_array_dynarr(ref,0);
						ref[0] = FCertifiedAttributesBinary;
						int[] ref1 = new int[1];
						ref1[0] = Size;
						ref5.saveToBuffer(ref, ref1);
						FCertifiedAttributesBinary = ref[0];
						Size = ref1[0];
					}
					FCertifiedAttributesBinary = (byte[]) system.fpc_setlength_dynarr_generic(FCertifiedAttributesBinary, new byte[Size], false, true);
					{
						TElASN1CustomTag ref6 = ((TElASN1ConstrainedTag)(Seq.getField(0)))
									.getField(0);
						byte[][] ref2 = new byte[1][];
						system.fpc_initialize_array_dynarr(ref2,0);
						ref2[0] = FCertifiedAttributesBinary;
						int[] ref3 = new int[1];
						ref3[0] = Size;
						ref6.saveToBuffer(ref2, ref3);
						FCertifiedAttributesBinary = ref2[0];
						Size = ref3[0];
					}
					FCertifiedAttributesBinary = (byte[]) system.fpc_setlength_dynarr_generic(FCertifiedAttributesBinary, new byte[Size], false, true);
				}
			}
			else
			{
				// Idx advances past each part that is found, so absent parts are skipped. For
				// children [1], [2], the [0] test fails, [1] matches at index 0 and [2] at index
				// 1. Parts with an unexpected inner shape are ignored rather than rejected, and
				// children after [2] are never examined.
				Idx = 0;
				if ((Seq.getCount() > Idx) && (Seq.getField(Idx).checkType((byte)(160), 
						true)))
				{
					// A [0] without exactly one SEQUENCE child is skipped silently but still
					// consumes its index.
					if ((((TElASN1ConstrainedTag)(Seq.getField(0))).getCount() == 1) && (((TElASN1ConstrainedTag)(Seq.getField(0))).getField(0).checkType((byte)(48), true)))
					{
						InnerSeq = (TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(Seq.getField(0))).getField(0));
						if (SBPKCS7Utils.processAttributes(InnerSeq, FClaimedAttributes) != 0)
						{
							throw new EElCMSError((int)9240, "Invalid signer attributes");
						}
					}
					Idx += 1;
				}
				if ((Seq.getCount() > Idx) && (Seq.getField(Idx).checkType((byte)(161), 
						true)))
				{
					if ((((TElASN1ConstrainedTag)(Seq.getField(Idx))).getCount() == 1) && (((TElASN1ConstrainedTag)(Seq.getField(Idx))).getField(0).checkType((byte)(48), true)))
					{
						InnerSeq = (TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(Seq.getField(Idx))).getField(0));
						if (InnerSeq.getCount() > 0)
						{
							// Inner [0] form: its first child is re-encoded as the certified
							// binary, and the attribute certificate type stays empty.
							if ((InnerSeq.getField(0).checkType((byte)(160), true)) && (((TElASN1ConstrainedTag)(InnerSeq.getField(0))).getCount() > 0))
							{
								CstTag = ((TElASN1ConstrainedTag)(InnerSeq.getField(0))).getField(0);
								Size = 0;
								{
									byte[][] ref7 = new byte[1][];
									system.fpc_initialize_array_dynarr(ref7,0);
									ref7[0] = FCertifiedAttributesBinary;
									int[] ref8 = new int[1];
									ref8[0] = Size;
									CstTag.saveToBuffer(ref7, ref8);
									FCertifiedAttributesBinary = ref7[0];
									Size = ref8[0];
								}
								FCertifiedAttributesBinary = (byte[]) system.fpc_setlength_dynarr_generic(FCertifiedAttributesBinary, new byte[Size], false, true);
								{
									byte[][] ref9 = new byte[1][];
									system.fpc_initialize_array_dynarr(ref9,0);
									ref9[0] = FCertifiedAttributesBinary;
									int[] ref10 = new int[1];
									ref10[0] = Size;
									CstTag.saveToBuffer(ref9, ref10);
									FCertifiedAttributesBinary = ref9[0];
									Size = ref10[0];
								}
								FCertifiedAttributesBinary = (byte[]) system.fpc_setlength_dynarr_generic(FCertifiedAttributesBinary, new byte[Size], false, true);
							}
							else if ((InnerSeq.getField(0).checkType((byte)(161), true)) && (((TElASN1ConstrainedTag)(InnerSeq.getField(0))).getCount() > 0) && (((TElASN1ConstrainedTag)(InnerSeq.getField(0))).getField(0).checkType((byte)(48), true)))
							{
								// Inner [1] form: the first element of this SEQUENCE must be an
								// identifier (6), and any second element becomes the certified
								// binary.
								OthInnerSeq = (TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(InnerSeq.getField(0))).getField(0));
								if ((OthInnerSeq.getCount() > 0) && (OthInnerSeq.getField(0).checkType((byte)(6), 
										false)))
								{
									// Only the identifier's content bytes are kept, matching what
									// getValue writes back under tag 6.
									FAttributeCertificateType = SBUtils.cloneArray(((TElASN1SimpleTag)(OthInnerSeq.getField(0))).getContent());
									if (OthInnerSeq.getCount() > 1)
									{
										CstTag = OthInnerSeq.getField(1);
										Size = 0;
										{
											byte[][] ref11 = new byte[1][];
											system.fpc_initialize_array_dynarr(ref11,0);
											ref11[0] = FCertifiedAttributesBinary;
											int[] ref12 = new int[1];
											ref12[0] = Size;
											CstTag.saveToBuffer(ref11, ref12);
											FCertifiedAttributesBinary = ref11[0];
											Size = ref12[0];
										}
										FCertifiedAttributesBinary = (byte[]) system.fpc_setlength_dynarr_generic(FCertifiedAttributesBinary, new byte[Size], false, true);
										{
											byte[][] ref13 = new byte[1][];
											system.fpc_initialize_array_dynarr(ref13,0);
											ref13[0] = FCertifiedAttributesBinary;
											int[] ref14 = new int[1];
											ref14[0] = Size;
											CstTag.saveToBuffer(ref13, ref14);
											FCertifiedAttributesBinary = ref13[0];
											Size = ref14[0];
										}
										FCertifiedAttributesBinary = (byte[]) system.fpc_setlength_dynarr_generic(FCertifiedAttributesBinary, new byte[Size], false, true);
									}
								}
							}
						}
					}
					Idx += 1;
				}
				// Signed assertions are read only when [2] holds exactly one SEQUENCE; an
				// attribute error inside it throws.
				if ((Seq.getCount() > Idx) && (Seq.getField(Idx).checkType((byte)(162), 
						true)) && (((TElASN1ConstrainedTag)(Seq.getField(Idx))).getCount() == 1) && (((TElASN1ConstrainedTag)(Seq.getField(Idx))).getField(0).checkType((byte)(48), true)))
				{
					InnerSeq = (TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(Seq.getField(Idx))).getField(0));
					if (SBPKCS7Utils.processAttributes(InnerSeq, FSignedAssertions) != 0)
					{
						throw new EElCMSError((int)9240, "Invalid signer attributes");
					}
				}
			}
		}
		finally
		{
			{
				Object[] ref15 = new Object[1];
				ref15[0] = Tag;
				SBUtils.freeAndNil(ref15);
				Tag = (TElASN1ConstrainedTag) ref15[0];
			}
		}
		// Reached only when parsing succeeded, so a failed parse leaves the previous flag in
		// place.
		FRecalculateValue = false;
		}
	}
	
	/**
	 * Stores a copy of V and flags recalculation so that the next getValue encodes it.
	 */
	public final void setCertifiedAttributesBinary(byte[] V)
	{
		FCertifiedAttributesBinary = SBUtils.cloneArray(V);
		FRecalculateValue = true;
	}
	
	/**
	 * Starts at saVersion1 with empty collections and an empty certificate type. The certified
	 * binary stays null until it is set or parsed, and the length checks treat null as empty.
	 */
	public TElCMSSignerAttributes()
	{
		super();
		FClaimedAttributes = new TElPKCS7Attributes();
		FSignedAssertions = new TElPKCS7Attributes();
		FVersion = TSBCMSSignerAttributesVersion.saVersion1;
		FAttributeCertificateType = SBUtils.emptyArray();
	}
	
	/**
	 * Frees the two owned collections and releases the binary before the base class cleanup runs.
	 */
	@Override
	public void Destroy()
	{
		{
			Object[] ref16 = new Object[1];
			ref16[0] = FClaimedAttributes;
			SBUtils.freeAndNil(ref16);
			FClaimedAttributes = (TElPKCS7Attributes) ref16[0];
		}
		{
			Object[] ref17 = new Object[1];
			ref17[0] = FSignedAssertions;
			SBUtils.freeAndNil(ref17);
			FSignedAssertions = (TElPKCS7Attributes) ref17[0];
		}
		{
			byte[][] ref18 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref18,0);
			ref18[0] = FCertifiedAttributesBinary;
			SBUtils.releaseArray(ref18);
			FCertifiedAttributesBinary = ref18[0];
		}
		super.Destroy();
	}
	
	/**
	 * Empties every content field but leaves FVersion and FRecalculateValue unchanged, so a
	 * previously cached FValue is still returned until something flags a rebuild.
	 */
	public final void clear()
	{
		FCertifiedAttributesBinary = SBUtils.emptyArray();
		FClaimedAttributes.setCount(0);
		FSignedAssertions.setCount(0);
		FAttributeCertificateType = SBUtils.emptyArray();
	}
	
	/**
	 * Returns the owned instance itself, not a copy.
	 */
	public TElPKCS7Attributes getClaimedAttributes()
	{
		TElPKCS7Attributes result = null;
		result = FClaimedAttributes;
		return result;
	}
	
	/**
	 * Returns the stored array itself, which is null if nothing has set it yet.
	 */
	public byte[] getCertifiedAttributesBinary()
	{
		byte[] result = new byte[0];
		result = FCertifiedAttributesBinary;
		return result;
	}
	
	/**
	 * Returns the owned instance itself, not a copy.
	 */
	public TElPKCS7Attributes getSignedAssertions()
	{
		TElPKCS7Attributes result = null;
		result = FSignedAssertions;
		return result;
	}
	
	public TSBCMSSignerAttributesVersion getVersion()
	{
		TSBCMSSignerAttributesVersion result = TSBCMSSignerAttributesVersion.saVersion1;
		result = FVersion;
		return result;
	}
	
	/**
	 * Flags recalculation because the version changes both the object identifier and the layout.
	 */
	public void setVersion(TSBCMSSignerAttributesVersion __fpc_newval__) 
	{
		FVersion = __fpc_newval__;
		FRecalculateValue = true;
	}
	
	public byte[] getAttributeCertificateType()
	{
		byte[] result = new byte[0];
		result = FAttributeCertificateType;
		return result;
	}
	
	/**
	 * Keeps the caller's array without copying it, unlike setCertifiedAttributesBinary, and flags
	 * recalculation.
	 */
	public void setAttributeCertificateType(byte[] __fpc_newval__) 
	{
		FAttributeCertificateType = __fpc_newval__;
		FRecalculateValue = true;
	}
	
	static {
		// The helper's body is empty, so this static block does no work when the class loads.
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper() {}
	
}
