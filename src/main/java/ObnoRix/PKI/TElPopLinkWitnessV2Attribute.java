/*
 * Holds a control attribute made of a key-generation algorithm identifier, a MAC algorithm
 * identifier and a witness byte string, and converts it to and from DER through the ASN.1 tag
 * classes. saveToBuffer builds a SEQUENCE of the three values and writes it into the caller's
 * buffer. loadFromBuffer parses a buffer, checks its shape and replaces the three fields. getOID
 * supplies the attribute's identifier from SBConstants, and Destroy frees both algorithm
 * identifiers, so the attribute owns whatever identifier objects are set into it.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPopLinkWitnessV2Attribute extends TElControlAttribute 
{
	/**
	 * Owned by the attribute, since Destroy frees it; saveToBuffer calls saveToTag on it without a
	 * null check, so it must be set before saving.
	 */
	TElAlgorithmIdentifier FKeyGenAlgID = null;
    TElAlgorithmIdentifier FMacAlgID = null;
    /**
     * Starts as SBUtils.emptyArray() rather than null, so saveToBuffer has an array to encode even
     * if setWitness is never called.
     */
    byte[] FWitness = SBUtils.emptyArray();
	

	
	/**
	 * Each call builds the OID bytes with TByteArrayConst.assign from the SBConstants value.
	 */
	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_POP_LINK_WITNESS_V2);
		return result;
	}
	
	
	public final TElAlgorithmIdentifier getKeyGenAlgID()
	{
		TElAlgorithmIdentifier result = null;
		result = FKeyGenAlgID;
		return result;
	}

	
	/**
	 * Stores the reference as passed; Destroy later hands it to freeAndNil, so the caller must not
	 * free it separately.
	 */
	public final void setKeyGenAlgID(TElAlgorithmIdentifier Value)
	{
		FKeyGenAlgID = Value;
	}

	
	public final TElAlgorithmIdentifier getMacAlgID()
	{
		TElAlgorithmIdentifier result = null;
		result = FMacAlgID;
		return result;
	}

	
	
	
	public final void setMacAlgID(TElAlgorithmIdentifier Value)
	{
		FMacAlgID = Value;
	}

	
	/**
	 * Returns the stored array itself, so changes a caller makes to it show up in the next
	 * saveToBuffer.
	 */
	public final byte[] getWitness()
	{
		byte[] result = new byte[0];
		result = FWitness;
		return result;
	}

	
	
	
	public final void setWitness(byte[] Value)
	{
		FWitness = SBUtils.cloneArray(Value);
	}

	
	
	/**
	 * Each identifier goes into a one-element array that serves as a by-reference slot for
	 * freeAndNil, and the field is then set from that slot; null identifiers are skipped, and the
	 * base Destroy runs last.
	 */
	public void Destroy()
	{
		if (FKeyGenAlgID != null)
		{
			Object[] refs;
			refs = new Object[1];
			refs[0] = FKeyGenAlgID;
			SBUtils.freeAndNil(refs);
			FKeyGenAlgID = (TElAlgorithmIdentifier)refs[0];
		}
		if (FMacAlgID != null)
		{
			Object[] refs;
			refs = new Object[1];
			refs[0] = FMacAlgID;
			SBUtils.freeAndNil(refs);
			FMacAlgID = (TElAlgorithmIdentifier)refs[0];
		}
		super.Destroy();
	}
	
	/**
	 * Fields are written in a fixed order: key-gen identifier, MAC identifier, then witness, which
	 * is the only order loadFromBuffer accepts. The result is whatever Tag.saveToBuffer reports
	 * for the given buffer, start and Size.
	 */
	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		boolean result = false;
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag CTag = null;
		TElASN1SimpleTag STag = null;
		Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			CTag = Tag;
			// SEQUENCE
			((TElASN1CustomTag)CTag).setTagId((byte)48);
			
			
			// addField(true) appends a constructed child and returns its index, which getField
			// turns back into the tag the identifier writes itself into.
			CTag = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
			FKeyGenAlgID.saveToTag(CTag);
			
			
			CTag = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
			FMacAlgID.saveToTag(CTag);
			
			
			// The simple child writes no header of its own, so the bytes from
			// SBASN1.writeOctetString, which carry the OCTET STRING's own tag and length, go out
			// as they are.
			STag = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
			((TElASN1CustomTag)STag).setWriteHeader(false);
			STag.setContent(SBASN1.writeOctetString(FWitness));
			// Whether encoding succeeds or throws, the finally block frees the whole tag tree.
			result = Tag.saveToBuffer(Buffer, StartIndex, Size);
		} finally {
			Object[] refs;
			refs = new Object[1];
			refs[0] = Tag;
			SBUtils.freeAndNil(refs);
			Tag = (TElASN1ConstrainedTag)refs[0];
		}
		return result;
	}
	
	/**
	 * The root tag acts as a container for the top-level elements read from the buffer, and
	 * exactly one constructed element is accepted. Shape errors raise EElCertificateRequestError,
	 * and the fields are assigned only after all checks pass, so a buffer that fails the checks
	 * leaves the previous values in place.
	 */
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag SubCT = null;
		TElASN1ConstrainedTag CT = null;
		TElASN1SimpleTag STag = null;
		Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			
			
			if (!((TElASN1CustomTag)Tag).loadFromBuffer(Buffer, StartIndex, Size))
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			if ((Tag.getCount() != 1) || (!Tag.getField(0).getIsConstrained()))
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			SubCT = (TElASN1ConstrainedTag)(Tag.getField(0));
			
			// SEQUENCE, SEQUENCE, OCTET STRING
			if (SubCT.getCount() != 3 || (!SubCT.getField(0).checkType((byte)48, true)) || 
				(!SubCT.getField(1).checkType((byte)48, true)) || (!SubCT.getField(2).checkType((byte)4, false)))
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			
			CT = (TElASN1ConstrainedTag)(SubCT.getField(0));
		
			
			// Each identifier is decoded into a new object by the factory and replaces the field's
			// reference.
			FKeyGenAlgID = (TElAlgorithmIdentifier)(TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, CT));
			CT = (TElASN1ConstrainedTag)(SubCT.getField(1));
			FMacAlgID = (TElAlgorithmIdentifier)(TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, CT));
			STag = (TElASN1SimpleTag)(SubCT.getField(2));
			// The witness becomes the content of the third element as returned by getContent.
			FWitness = (byte[])(STag.getContent());
			
		} finally {
			Object[] refs;
			refs = new Object[1];
			refs[0] = Tag;
			SBUtils.freeAndNil(refs);
			Tag = (TElASN1ConstrainedTag)refs[0];
		}
	}
	
	
	
	public TElPopLinkWitnessV2Attribute() {
		super();
	}
	
	/**
	 * Factory that create finds by name; the body does not use c and builds this class.
	 */
	public static TElPopLinkWitnessV2Attribute create__fpcvirtualclassmethod__(Class c)
	{
		TElPopLinkWitnessV2Attribute Result = null;
		Result = new TElPopLinkWitnessV2Attribute();
		return Result;
	}
	
	/**
	 * Binds create__fpcvirtualclassmethod__ on the given class by name with a Class parameter,
	 * copies that binding into procVar, then invokes it and casts the result.
	 */
	public static TElPopLinkWitnessV2Attribute create(Class c)
	{
		// dispatch to the virtual class constructor of the given class
		ClassMethodProcVar procVar;
		procVar = new ClassMethodProcVar();
		(new ClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{ Class.class })).fpcDeepCopy(procVar);
		TElPopLinkWitnessV2Attribute result = null;
		result = (TElPopLinkWitnessV2Attribute)(procVar.invoke());
		return result;
	}
	
	/**
	 * Empty; the static initializer calls it once when the class loads.
	 */
	public static void fpc_init_typed_consts_helper() {}
	
	/**
	 * Wraps a method binding so invoke can call it with no arguments and return the result as this
	 * attribute type.
	 */
	private static final class ClassMethodProcVar extends FpcBaseProcVarType {
		public ClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
		
		public ClassMethodProcVar(TMethod meth) {
			super(meth);
		}
		
		public ClassMethodProcVar() { }
		
		public final TElPopLinkWitnessV2Attribute invoke() {
			Object[] args = new Object[0];
			return (TElPopLinkWitnessV2Attribute)invokeObjectFunc(args);
		}
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
	
}
