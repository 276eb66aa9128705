/*
 * Holds the minimum key size, maximum key size and flags of one mechanism, serialized as three
 * long integers in that order.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

public class TPKCS11MechanismInfo extends TElDynStruct
{
  
  public long ulMinKeySize;
  public long ulMaxKeySize;
  public long flags;
  
  public TPKCS11MechanismInfo(final int Alignment, final int PointerSize, final int LongIntSize)
  {
    super(Alignment, PointerSize, LongIntSize);
    // The width bound uses the larger of the long-integer and pointer sizes, although every field
    // here is a long integer.
    super.FMaxFieldLength  = (int) SBUtils.max(LongIntSize, PointerSize);
  }
  
  public TPKCS11MechanismInfo()
  {
  }
  
  @Override
  public void Destroy()
  {
    super.Destroy();
  }
  
  protected void doSerialize()
  {
    super.writeLongInt(ulMinKeySize);
    super.writeLongInt(ulMaxKeySize);
    super.writeLongInt(flags);
  }
  
  protected void doDeserialize()
  {
    // Reads the fields in the same order doSerialize writes them.
    ulMinKeySize = super.readLongInt();
    ulMaxKeySize = super.readLongInt();
    flags = super.readLongInt();
  }
  
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper()
  {
  }
  
  
};
