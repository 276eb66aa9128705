/*
 * Encodes and decodes a certificate-request control attribute that carries a hash algorithm
 * identifier, a MAC algorithm identifier and a witness byte string, and reports
 * SB_CMC_OID_IDENTITY_PROOF_V2 as its OID. saveToBuffer writes an ASN.1 SEQUENCE holding the two
 * identifiers and then the witness. loadFromBuffer checks that same three-part shape before it
 * fills the fields. Each call builds its own tag tree and frees it in a finally block, while
 * Destroy releases the identifier objects the fields hold.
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

public class TElIdentityProofV2Attribute extends TElControlAttribute {
/**
 * Starts null and is set by setHashAlgID or loadFromBuffer; saveToBuffer dereferences it, so it
 * must be set before any save, and the same holds for FMacAlgID.
 */
TElAlgorithmIdentifier FHashAlgID=null;// TElAlgorithmIdentifier
TElAlgorithmIdentifier FMacAlgID=null;// TElAlgorithmIdentifier
byte[] FWitness=SBUtils.emptyArray();

@Override
public byte[] getOID() {
  byte[] result = new byte[0];
  result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_IDENTITY_PROOF_V2);
  return result;
}

public final TElAlgorithmIdentifier getHashAlgID() {
  TElAlgorithmIdentifier result = null;
  result = FHashAlgID;
  return result;
}

public final void setHashAlgID(TElAlgorithmIdentifier Value) {
   FHashAlgID = Value;
}

public final TElAlgorithmIdentifier getMacAlgID() {
  TElAlgorithmIdentifier result = null;
  result = FMacAlgID;
  return result;
}

public final void setMacAlgID(TElAlgorithmIdentifier Value) {
   FMacAlgID = Value;
}

public final byte[] getWitness() {
  byte[] result = new byte[0];
  result = FWitness;
  return result;
}

public final void setWitness(byte[] Value) {
  FWitness = SBUtils.cloneArray(Value);
}

@Override
public void Destroy() { 
  if (FHashAlgID != null)
  {
    // The field goes through a one-element array so freeAndNil can replace the reference, and the
    // slot is copied back so the field holds whatever the helper left there.
    Object[] a0 = new Object[1];
    a0[0] = FHashAlgID;
    SBUtils.freeAndNil(a0);
    FHashAlgID = (TElAlgorithmIdentifier)(a0[0]);
  }
  if (FMacAlgID != null)
  {
    Object[] a1 = new Object[1];
    a1[0] = FMacAlgID;
    SBUtils.freeAndNil(a1);
    FMacAlgID = (TElAlgorithmIdentifier)(a1[0]);
  }
  super.Destroy();
}

@Override
public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
  boolean result = false;
  TElASN1ConstrainedTag CTag=null;// TElASN1ConstrainedTag
  TElASN1ConstrainedTag CT=null;
  TElASN1SimpleTag STag=null;// TElASN1SimpleTag
  CTag = TElASN1ConstrainedTag.createInstance();
  try
  {
    ((TElASN1CustomTag)(CTag)).setTagId( (byte)(48));
    // addField(true) appends a constructed child and returns its index, and the identifier then
    // writes itself into that child; hash is written before MAC because loadFromBuffer reads them
    // in that order.
    CT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(CTag.getField(CTag.addField(true))))));
    FHashAlgID.saveToTag(CT);
    CT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(CTag.getField(CTag.addField(true))))));
    FMacAlgID.saveToTag(CT);
    STag = ((TElASN1SimpleTag)(((TElASN1SimpleTag)(CTag.getField(CTag.addField(false))))));
    ((TElASN1CustomTag)(STag)).setWriteHeader(false);
    STag.setContent(SBASN1.writeOctetString(FWitness));
    // The result is the tag tree's own save result, and CTag is freed in the finally block whether
    // this returns or throws.
    result = CTag.saveToBuffer(Buffer, StartIndex, Size);
  }
  finally
  {
    {
      Object[] a2 = new Object[1];
      a2[0] = CTag;
      SBUtils.freeAndNil(a2);
      CTag = (TElASN1ConstrainedTag)(a2[0]);
    }
  }
  return result;
}

@Override
public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
  TElASN1ConstrainedTag CTag=null;// TElASN1ConstrainedTag
  TElASN1ConstrainedTag SubCT=null;// TElASN1ConstrainedTag
  TElASN1ConstrainedTag CT=null;// TElASN1ConstrainedTag
  TElASN1SimpleTag STag=null;// TElASN1SimpleTag
  CTag = TElASN1ConstrainedTag.createInstance();
  try
  {
    // The buffer must parse and yield exactly one top-level element, or the corrupted-value error
    // is thrown after CTag is freed.
    if ((!((TElASN1CustomTag)(CTag)).loadFromBuffer(Buffer, StartIndex, Size)) || (CTag.getCount() != 1))
    {
      throw new EElCertificateRequestError("Control attribute values is corrupted");
    }
    // This is checked before the cast below, so a primitive top-level element raises the
    // corrupted-value error instead of a cast failure.
    if (!CTag.getField(0).getIsConstrained())
    {
      throw new EElCertificateRequestError("Control attribute values is corrupted");
    }
    SubCT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(CTag.getField(0)))));
    // The count test runs first and short-circuits, so fields 0 to 2 are indexed only when exactly
    // three exist; they must be two constructed SEQUENCEs (48) and a primitive OCTET STRING (4).
    if (((SubCT.getCount() != 3) || (!SubCT.getField(0).checkType( (byte)(48), true))) || ((!SubCT.getField(1).checkType( (byte)(48), true)) || (!SubCT.getField(2).checkType( (byte)(4), false))))
    {
      throw new EElCertificateRequestError("Control attribute values is corrupted");
    }
    CT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(SubCT.getField(0)))));
    // A new identifier object is built from each tag and replaces the object held before.
    FHashAlgID = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class,
      CT);
    CT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(SubCT.getField(1)))));
    FMacAlgID = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class,
      CT);
    STag = ((TElASN1SimpleTag)(((TElASN1SimpleTag)(SubCT.getField(2)))));
    FWitness = STag.getContent();
  }
  finally
  {
    {
      Object[] a3 = new Object[1];
      a3[0] = CTag;
      SBUtils.freeAndNil(a3);
      CTag = (TElASN1ConstrainedTag)(a3[0]);
    }
  }
}

/**
 * Ignores c and returns a new instance of this class.
 */
public static TElIdentityProofV2Attribute create__fpcvirtualclassmethod__(Class c) {
  TElIdentityProofV2Attribute result = new TElIdentityProofV2Attribute();
  return result;
}

// Virtual constructor: calls create__fpcvirtualclassmethod__ of the given class by reflection
public static TElIdentityProofV2Attribute create(Class c) {
  CreateProcVar pv = new CreateProcVar();
  Class[] argTypes = new Class[1];
  argTypes[0] = Class.class;
  // The proc var bound to c's static factory is deep-copied into pv, and pv is then invoked with
  // no arguments.
  new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
  TElIdentityProofV2Attribute result = pv.invoke();
  return result;
}

static {
  fpc_init_typed_consts_helper();
}


public static void fpc_init_typed_consts_helper() {
    
}

private static final class CreateProcVar extends FpcBaseProcVarType {
  public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public CreateProcVar(TMethod meth) {
    super(meth);
  }

  public CreateProcVar() {
  }

  public final TElIdentityProofV2Attribute invoke() {
    TElIdentityProofV2Attribute result = null;
    Object[] args = new Object[0];
    result = (TElIdentityProofV2Attribute)(invokeObjectFunc(args));
    return result;
  }
}

}
