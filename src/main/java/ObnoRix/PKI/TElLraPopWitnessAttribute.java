/*
 * Encodes and decodes a control attribute, identified by SB_CMC_OID_LRA_POP_WITNESS, that carries
 * one body part id and a list of body ids. saveToBuffer writes a SEQUENCE holding an INTEGER and a
 * nested SEQUENCE of INTEGERs. loadFromBuffer checks that shape and refills both fields. Each call
 * builds and frees its own tag tree, and Destroy releases the id array.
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

public class TElLraPopWitnessAttribute extends TElControlAttribute {
int FBodyPartId;
/**
 * Starts empty; a null or empty array is saved as an empty inner SEQUENCE.
 */
int[] FBodyIds = new int[0];

@Override
public byte[] getOID() {
  byte[] result = new byte[0];
  result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_LRA_POP_WITNESS);
  return result;
}

public final int getBodyPartId() {
  int result = 0;
  result = FBodyPartId;
  return result;
}

public final void setBodyPartId(int Value) {
   FBodyPartId = Value;
}

public final int[] getBodyIds() {
  int[]  result = new int[0];
  result = FBodyIds;
  return result;
}

public final void setBodyIds(int[] Value) {
  FBodyIds = SBUtils.cloneArray(Value);
}

@Override
public void Destroy() { 
  {
    // The array goes through a one-element holder so releaseArray can replace the reference, and
    // the holder's slot is then stored back in the field.
    int[][] bodyIdsRef = new int[1][];
    bodyIdsRef[0] = FBodyIds;
    SBUtils.releaseArray(bodyIdsRef);
    FBodyIds = bodyIdsRef[0];
  }
  super.Destroy();
}

@Override
public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
  boolean result = false;
  TElASN1ConstrainedTag CTag=null;// TElASN1ConstrainedTag
  TElASN1ConstrainedTag CT=null;// TElASN1ConstrainedTag
  TElASN1SimpleTag STag=null;// TElASN1SimpleTag
  int i = 0;
  CTag = TElASN1ConstrainedTag.createInstance();
  try
  {
    ((TElASN1CustomTag)(CTag)).setTagId( (byte)(48));
    STag = ((TElASN1SimpleTag)(((TElASN1SimpleTag)(CTag.getField(CTag.addField(false))))));
    // The body part id goes first, ahead of the list, which matches field 0 as loadFromBuffer
    // reads it.
    SBASN1Tree.asn1WriteInteger(STag, FBodyPartId);
    CT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(CTag.getField(CTag.addField(true))))));
    ((TElASN1CustomTag)(CT)).setTagId( (byte)(48));
    // The upper bound is the length minus one, or -1 when the array is null or empty, so no
    // INTEGER is added in that case.
    for (i=0; i<=((FBodyIds==null)?0:FBodyIds.length)-1; i++)
    {
      STag = ((TElASN1SimpleTag)(((TElASN1SimpleTag)(CT.getField(CT.addField(false))))));
      SBASN1Tree.asn1WriteInteger(STag, FBodyIds[i]);
    }
    result = CTag.saveToBuffer(Buffer, StartIndex, Size);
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
  return result;
}

@Override
public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
  TElASN1ConstrainedTag CTag=null;// TElASN1ConstrainedTag
  TElASN1ConstrainedTag SubCT=null;// TElASN1ConstrainedTag
  TElASN1ConstrainedTag CT=null;// TElASN1ConstrainedTag
  TElASN1SimpleTag STag=null;// TElASN1SimpleTag
  int i = 0;
  CTag = TElASN1ConstrainedTag.createInstance();
  try
  {
    if (!((TElASN1CustomTag)(CTag)).loadFromBuffer(Buffer, StartIndex, Size))
    {
      throw new EElCertificateRequestError("Control attribute values is corrupted");
    }
    // There must be exactly one top-level element, and it must be constructed; this is checked
    // before the cast below.
    if ((CTag.getCount() != 1) || !CTag.getField(0).getIsConstrained())
    {
      throw new EElCertificateRequestError("Control attribute values is corrupted");
    }
    SubCT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(CTag.getField(0)))));
    // The outer element must itself be a SEQUENCE (48) with exactly two children, an INTEGER (2)
    // and then a SEQUENCE; the count is checked before either child is indexed.
    if (!((TElASN1CustomTag)(SubCT)).checkType( (byte)(48), true) || (SubCT.getCount() != 2) || (!SubCT.getField(0).checkType( (byte)(2), false) || !SubCT.getField(1).checkType( (byte)(48), true)))
    {
      throw new EElCertificateRequestError("Control attribute values is corrupted");
    }
    FBodyPartId = SBASN1Tree.asn1ReadInteger(((TElASN1SimpleTag)(SubCT.getField(0))));
    CT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(SubCT.getField(1)))));
    // The array is resized to the inner SEQUENCE's child count before any child is read, so an
    // empty SEQUENCE gives an empty array.
    FBodyIds = ((int[])(system.fpc_setlength_dynarr_generic(FBodyIds,
      new int[CT.getCount()],
      false,
      true)));
    for (i=0; i<=CT.getCount() - 1; i++)
    {
      // Constructed children are skipped rather than rejected, and primitive ones are read as
      // integers with no tag check. With three children where the second is constructed, the array
      // has length 3 and this loop never writes index 1.
      if (CT.getField(i).getIsConstrained())
      {
        continue;
      }
      STag = ((TElASN1SimpleTag)(((TElASN1SimpleTag)CT.getField(i))));
      FBodyIds[i] = SBASN1Tree.asn1ReadInteger(STag);
    }
  }
  finally
  {
    {
      Object[] a8 = new Object[1];
      a8[0] = CTag;
      SBUtils.freeAndNil(a8);
      CTag = (TElASN1ConstrainedTag)(a8[0]);
    }
  }
}

/**
 * Ignores c and returns a new instance of this class.
 */
public static TElLraPopWitnessAttribute create__fpcvirtualclassmethod__(Class c) {
  TElLraPopWitnessAttribute result = new TElLraPopWitnessAttribute();
  return result;
}

// Virtual constructor: calls create__fpcvirtualclassmethod__ of the given class by reflection
public static TElLraPopWitnessAttribute create(Class c) {
  CreateProcVar pv = new CreateProcVar();
  Class[] argTypes = new Class[1];
  argTypes[0] = Class.class;
  // The proc var bound to c's static factory is deep-copied into pv, and pv is then invoked with
  // no arguments.
  new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
  TElLraPopWitnessAttribute result = pv.invoke();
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

  public final TElLraPopWitnessAttribute invoke() {
    TElLraPopWitnessAttribute result = null;
    Object[] args = new Object[0];
    result = (TElLraPopWitnessAttribute)(invokeObjectFunc(args));
    return result;
  }
}

}
