/*
 * Holds one attribute record with a type, a value pointer and a value length, and converts it to
 * and from a byte layout whose pointer and integer widths come from the constructor.
 */
package ObnoRix.PKI;

import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBDynStruct;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

public class TPKCS11Attribute extends TElDynStruct
{
  
  public JNI$Pointer pValue;
  public long ulValueLen;
  public long _type;
  
  public TPKCS11Attribute(final int Alignment, final int PointerSize, final int LongIntSize)
  {
    super(Alignment, PointerSize, LongIntSize);
    pValue  = SBDynStruct.nullPtr();
    // The widest field is the larger of the long-integer and pointer sizes.
    super.FMaxFieldLength  = (int) SBUtils.max(LongIntSize, PointerSize);
  }
  
  public TPKCS11Attribute()
  {
  }
  
  @Override
  public void Destroy()
  {
    super.Destroy();
  }
  
  protected void doSerialize()
  {
    // The write order of type, pointer and length must match doDeserialize.
    super.writeLongInt(_type);
    super.writePtr(pValue);
    super.writeLongInt(ulValueLen);
  }
  
  protected void doDeserialize()
  {
    _type = super.readLongInt();
    pValue = super.readPtr();
    ulValueLen = super.readLongInt();
  }
  
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper()
  {
  }
  
  
};
