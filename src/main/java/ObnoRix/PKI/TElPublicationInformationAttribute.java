/*
 * Holds a control attribute that lists certificate hashes under one hash algorithm, together with
 * a publication-info object, and converts it to and from DER. saveToBuffer writes SEQUENCE { hash
 * algorithm, SEQUENCE OF OCTET STRING, publication info }. loadFromBuffer checks that shape and
 * fills the same fields. The constructor creates the publication-info object, which both methods
 * use in place and Destroy frees. Destroy also frees the hash algorithm identifier, while the hash
 * array is kept as given.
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
import org.freepascal.rtl.system;

public class TElPublicationInformationAttribute extends TElControlAttribute 
{
	/**
	 * Owned and freed by Destroy; saveToBuffer calls saveToTag on it, so it must be set before
	 * saving.
	 */
	TElAlgorithmIdentifier FHashAlgorithm = null;
	/**
	 * Null is accepted when saving, in which case the loop writes an empty inner SEQUENCE.
	 */
	byte[][] FCertHashes;
	/**
	 * Created by the constructor and never replaced; there is no setter, so callers edit it
	 * through getPubInfo.
	 */
	TElPKIPublicationInfo FPubInfo;
	

	
	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_PUBLISH_CERT);
		return result;
	}
	
	
	public final TElAlgorithmIdentifier getHashAlgorithm()
	{
		TElAlgorithmIdentifier result = null;
		result = FHashAlgorithm;
		return result;
	}

	
	public final void setHashAlgorithm(TElAlgorithmIdentifier Value)
	{
		FHashAlgorithm = Value;
	}

	
	/**
	 * Returns the held outer array itself, not a copy.
	 */
	public final byte[][] getCertHashes()
	{
		byte[][] result = new byte[0][];
		system.fpc_initialize_array_dynarr(result, 0);
		result = FCertHashes;
		return result;
	}

	
	
	
	/**
	 * Stores the array as passed, without copying either the outer array or its elements.
	 */
	public final void setCertHashes(byte[][] Value)
	{
		FCertHashes = Value;
	}

	
	public final TElPKIPublicationInfo getPubInfo()
	{
		TElPKIPublicationInfo result = null;
		result = FPubInfo;
		return result;
	}
	
	
	
	/**
	 * Frees the hash identifier only if it is set, but frees FPubInfo without a check because the
	 * constructor creates it.
	 */
	public void Destroy()
	{
		if (FHashAlgorithm != null)
		{
			Object[] refs;
			refs = new Object[1];
			refs[0] = FHashAlgorithm;
			SBUtils.freeAndNil(refs);
			FHashAlgorithm = (TElAlgorithmIdentifier)refs[0];
		}
		Object[] refs;
		refs = new Object[1];
		refs[0] = FPubInfo;
		SBUtils.freeAndNil(refs);
		FPubInfo = (TElPKIPublicationInfo)refs[0];
		super.Destroy();
	}
	
	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		boolean result = false;
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag CTag = null;
		TElASN1SimpleTag STag = null;
		int i = 0;
		Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			CTag = Tag;
			// SEQUENCE
			((TElASN1CustomTag)CTag).setTagId((byte)48);
			
			
			CTag = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
			FHashAlgorithm.saveToTag(CTag);
			
			
			// The second field is a constructed SEQUENCE that receives one OCTET STRING per hash,
			// in array order.
			CTag = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
			((TElASN1CustomTag)CTag).setTagId((byte)48);
			
			
			// The upper bound is the length minus one, with null counted as length 0, so 3 hashes
			// give i = 0..2 and null gives no pass.
			for (i = 0; i <= ((FCertHashes != null)?(FCertHashes.length):0) - 1; i++)
			{
				STag = (TElASN1SimpleTag)(CTag.getField(CTag.addField(false)));
				((TElASN1CustomTag)STag).setWriteHeader(false);
				STag.setContent(SBASN1.writeOctetString(FCertHashes[i]));
			}
			
			// The third field is filled by the publication-info object itself.
			CTag = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
			FPubInfo.saveToTag(CTag);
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
	 * Every rejection raises EElCertificateRequestError. The buffer must hold one top-level
	 * element, a SEQUENCE of exactly three children whose first two are SEQUENCEs, and the third
	 * child is handed to FPubInfo.loadFromTag with no type check here.
	 */
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag SubCT = null;
		TElASN1ConstrainedTag CT = null;
		TElASN1SimpleTag STag = null;
		int i = 0;
		Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			
			
			if (!((TElASN1CustomTag)Tag).loadFromBuffer(Buffer, StartIndex, Size) || (Tag.getCount() != 1))
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			SubCT = (TElASN1ConstrainedTag)(Tag.getField(0));
			
			// SEQUENCE { SEQUENCE, SEQUENCE, ... }
			if (!((TElASN1CustomTag)SubCT).checkType((byte)48, true) || SubCT.getCount() != 3 || 
				(!SubCT.getField(0).checkType((byte)48, true)) || 
				(!SubCT.getField(1).checkType((byte)48, true)))
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			
			FHashAlgorithm = (TElAlgorithmIdentifier)(TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, (TElASN1ConstrainedTag)(SubCT.getField(0))));
			CT = (TElASN1ConstrainedTag)(SubCT.getField(1));
			byte[][] newHashes = new byte[CT.getCount()][];
			system.fpc_initialize_array_dynarr(newHashes, 0);
			// The hash array is resized to the child count of the second SEQUENCE, so 2 children
			// give an array of length 2, filled by index below.
			FCertHashes = (byte[][])system.fpc_setlength_dynarr_generic(FCertHashes, newHashes, false, true);
			for (i = 0; i <= CT.getCount() - 1; i++)
			{
				// Each child must be a primitive OCTET STRING; a wrong tag stops the load and
				// leaves the hashes read so far in FCertHashes.
				STag = (TElASN1SimpleTag)(CT.getField(i));
				// OCTET STRING
				if (!((TElASN1CustomTag)STag).checkType((byte)4, false))
					throw new EElCertificateRequestError("Control attribute values is corrupted");
				FCertHashes[i] = (byte[])(STag.getContent());
			}
			
			CT = (TElASN1ConstrainedTag)(SubCT.getField(2));
			// Loads into the existing publication-info object rather than creating a new one.
			FPubInfo.loadFromTag(CT);
			
		} finally {
			Object[] refs;
			refs = new Object[1];
			refs[0] = Tag;
			SBUtils.freeAndNil(refs);
			Tag = (TElASN1ConstrainedTag)refs[0];
		}
	}
	
	
	
	/**
	 * Starts with an empty hash list and a new publication-info object, so saving, loading and
	 * Destroy can use FPubInfo directly.
	 */
	public TElPublicationInformationAttribute() {
		super();
		
		FCertHashes = new byte[0][];
		system.fpc_initialize_array_dynarr(FCertHashes, 0);
		FPubInfo = new TElPKIPublicationInfo();
	}
	
	/**
	 * Factory that create finds by name; the body does not use c and builds this class.
	 */
	public static TElPublicationInformationAttribute create__fpcvirtualclassmethod__(Class c)
	{
		TElPublicationInformationAttribute Result = null;
		Result = new TElPublicationInformationAttribute();
		return Result;
	}
	
	/**
	 * Binds create__fpcvirtualclassmethod__ on the given class by name, copies the binding into
	 * procVar, then invokes it and casts the result.
	 */
	public static TElPublicationInformationAttribute create(Class c)
	{
		// dispatch to the virtual class constructor of the given class
		ClassMethodProcVar procVar;
		procVar = new ClassMethodProcVar();
		(new ClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{ Class.class })).fpcDeepCopy(procVar);
		TElPublicationInformationAttribute result = null;
		result = (TElPublicationInformationAttribute)(procVar.invoke());
		return result;
	}
	
	/**
	 * Empty; the static initializer calls it once when the class loads.
	 */
	public static void fpc_init_typed_consts_helper() {}
	
	/**
	 * Wraps a method binding so invoke can call it with no arguments and return this attribute
	 * type.
	 */
	private static final class ClassMethodProcVar extends FpcBaseProcVarType {
		public ClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
		
		public ClassMethodProcVar(TMethod meth) {
			super(meth);
		}
		
		public ClassMethodProcVar() { }
		
		public final TElPublicationInformationAttribute invoke() {
			Object[] args = new Object[0];
			return (TElPublicationInformationAttribute)invokeObjectFunc(args);
		}
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
	
}
