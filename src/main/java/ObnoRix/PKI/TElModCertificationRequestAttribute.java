/*
 * Encodes and decodes a control attribute, identified by SB_CMC_OID_MOD_CERT_TEMPLATE, that holds
 * a body part path, a list of certificate reference integers, a replace flag and a certificate
 * template. saveToBuffer writes these four, in that order, as one SEQUENCE. loadFromBuffer checks
 * the four tag types before it rebuilds every field. This instance owns the path and template
 * objects, exposes them only through getters and releases them in Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElModCertificationRequestAttribute extends TElControlAttribute {
/**
 * This class has no setter for it, so callers change the returned object in place. loadFromBuffer
 * puts a new object here, so references taken earlier no longer show the loaded value; the same
 * holds for FCertTemplate.
 */
TElBodyPartPath  FPKIDataReference=new TElBodyPartPath(); //TElBodyPartPath
int[] FCertReferences=new int[0];
/**
 * Defaults to true and is always written as an ASN.1 BOOLEAN, third in the sequence.
 */
boolean FReplace=true;
TElCertTemplate FCertTemplate=new TElCertTemplate();//TElCertTemplate

@Override
public byte[] getOID() {
  byte[] result = new byte[0];
  result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_MOD_CERT_TEMPLATE);
  return result;
}

public final TElBodyPartPath getPKIDataReference() {
  TElBodyPartPath result = null;
  result = FPKIDataReference;
  return result;
}

public final int[] getCertReferences() {
  int[] result = new int[0];
  result = FCertReferences;
  return result;
}

public final void setCertReferences(int[] Value) {
  FCertReferences = SBUtils.cloneArray(Value);
}

public final boolean getReplace() {
  boolean result = false;
  result = FReplace;
  return result;
}

public final void setReplace(boolean Value) {
   FReplace = Value;
}

public final TElCertTemplate getCertTemplate() {
  TElCertTemplate result = null;
  result = FCertTemplate;
  return result;
}

@Override
public void Destroy() { 
  {
    // Each owned object goes through a one-element array so freeAndNil can replace the reference,
    // and the slot is then copied back into the field.
    Object[] a4 = new Object[1];
    a4[0] = FPKIDataReference;
    SBUtils.freeAndNil(a4);
    FPKIDataReference = (TElBodyPartPath)(a4[0]);
  }
  {
    Object[] a5 = new Object[1];
    a5[0] = FCertTemplate;
    SBUtils.freeAndNil(a5);
    FCertTemplate = (TElCertTemplate)(a5[0]);
  }
  super.Destroy();
}

@Override
public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
  boolean result = false;
  TElASN1ConstrainedTag CTag=null;
  TElASN1ConstrainedTag CT=null;
  TElASN1SimpleTag STag=null;
  int i = 0;
  CTag = TElASN1ConstrainedTag.createInstance();
  try
  {
    ((TElASN1CustomTag)(CTag)).setTagId( (byte)(48));
    CT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(CTag.getField(CTag.addField(true))))));
    // The path writes itself into a constructed child, which loadFromBuffer expects to be a
    // SEQUENCE in position 0.
    FPKIDataReference.saveToTag(CT);
    CT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(CTag.getField(CTag.addField(true))))));
    ((TElASN1CustomTag)(CT)).setTagId( (byte)(48));
    // The loop runs zero times when the array is null or empty, which leaves an empty SEQUENCE in
    // position 1.
    for (i=0; i<=((FCertReferences==null)?0:FCertReferences.length)-1; i++)
    {
      STag = ((TElASN1SimpleTag)(((TElASN1SimpleTag)(CT.getField(CT.addField(false))))));
      SBASN1Tree.asn1WriteInteger(STag, FCertReferences[i]);
    }
    STag = ((TElASN1SimpleTag)(((TElASN1SimpleTag)(CTag.getField(CTag.addField(false))))));
    SBASN1Tree.asn1WriteBoolean(STag, FReplace);
    CT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(CTag.getField(CTag.addField(true))))));
    // The template is written last, which matches position 3 in loadFromBuffer.
    FCertTemplate.saveToTag(CT);
    result = CTag.saveToBuffer(Buffer, StartIndex, Size);
  }
  finally
  {
    {
      Object[] a6 = new Object[1];
      a6[0] = CTag;
      SBUtils.freeAndNil(a6);
      CTag = (TElASN1ConstrainedTag)(a6[0]);
    }
  }
  return result;
}

@Override
public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
  TElASN1ConstrainedTag CTag=null;
  TElASN1ConstrainedTag SubCT=null;
  TElASN1ConstrainedTag CT=null;
  TElASN1SimpleTag STag=null;
  int i = 0;
  CTag = TElASN1ConstrainedTag.createInstance();
  try
  {
    // Loading must succeed and yield exactly one top-level element, or the corrupted-value error
    // is thrown after CTag is freed.
    if ((!((TElASN1CustomTag)(CTag)).loadFromBuffer(Buffer, StartIndex, Size)) || (CTag.getCount() != 1))
    {
      throw new EElCertificateRequestError("Control attribute values is corrupted");
    }
    SubCT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(CTag.getField(0)))));
    // Requires a SEQUENCE with exactly four children: SEQUENCE, SEQUENCE, a primitive BOOLEAN (1)
    // and SEQUENCE; the count is checked before any child is indexed.
    if (((!((TElASN1CustomTag)(SubCT)).checkType( (byte)(48), true)) || (SubCT.getCount() != 4)) || ((!SubCT.getField(0).checkType( (byte)(48), true) || !SubCT.getField(1).checkType( (byte)(48), true)) || (!SubCT.getField(2).checkType( (byte)(1), false) || !SubCT.getField(3).checkType( (byte)(48), true))))
    {
      throw new EElCertificateRequestError("Control attribute values is corrupted");
    }
    // A fresh path object replaces the one held before and is then filled from child 0.
    FPKIDataReference = new TElBodyPartPath();
    FPKIDataReference.loadFromTag(SubCT.getField(0));
    CT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(SubCT.getField(1)))));
    // Sized to the inner SEQUENCE's child count, so an empty SEQUENCE gives an empty array.
    FCertReferences = ((int[])(system.fpc_setlength_dynarr_generic(FCertReferences,
      new int[CT.getCount()],
      false,
      true)));
    for (i=0; i<=CT.getCount() - 1; i++)
    {
      STag = ((TElASN1SimpleTag)(((TElASN1SimpleTag)CT.getField(i))));
      // Every reference must be a primitive INTEGER (tag 2), or the whole value is rejected. By
      // this point the path field has already been replaced.
      if (!STag.checkType( (byte)(2), false))
      {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }
      FCertReferences[i] = SBASN1Tree.asn1ReadInteger(STag);
    }
    STag = ((TElASN1SimpleTag)(((TElASN1SimpleTag)SubCT.getField(2))));
    // Child 2 has already been checked to be a BOOLEAN.
    FReplace = SBASN1Tree.asn1ReadBoolean(STag);
    CT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(SubCT.getField(3)))));
    // As with the path, a new template object is created and filled, replacing the one held
    // before.
    FCertTemplate = new TElCertTemplate();
    FCertTemplate.loadFromTag(CT);
  }
  finally
  {
    {
      Object[] a7 = new Object[1];
      a7[0] = CTag;
      SBUtils.freeAndNil(a7);
      CTag = (TElASN1ConstrainedTag)(a7[0]);
    }
  }
}

/**
 * Ignores c and returns a new instance of this class.
 */
public static TElModCertificationRequestAttribute create__fpcvirtualclassmethod__(Class c) {
  TElModCertificationRequestAttribute result = new TElModCertificationRequestAttribute();
  return result;
}

// Virtual constructor: calls create__fpcvirtualclassmethod__ of the given class by reflection
public static TElModCertificationRequestAttribute create(Class c) {
  CreateProcVar pv = new CreateProcVar();
  Class[] argTypes = new Class[1];
  argTypes[0] = Class.class;
  // The proc var bound to c's static factory is deep-copied into pv, and pv is then invoked with
  // no arguments.
  new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
  TElModCertificationRequestAttribute result = pv.invoke();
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

  public final TElModCertificationRequestAttribute invoke() {
    TElModCertificationRequestAttribute result = null;
    Object[] args = new Object[0];
    result = (TElModCertificationRequestAttribute)(invokeObjectFunc(args));
    return result;
  }
}
}
