/*
 * Holds a session's slot ID, state, flags and device error as four long integers, written and read
 * back in that order.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElDynStruct;

public class TPKCS11SessionInfo extends TElDynStruct
{
  
  public long slotID;
  public long state;
  public long flags;
  public long ulDeviceError;
  
  public TPKCS11SessionInfo(final int Alignment, final int PointerSize, final int LongIntSize)
  {
    super(Alignment, PointerSize, LongIntSize);
    // Every field is a long integer, so that size is the widest field.
    super.FMaxFieldLength  = LongIntSize;
  }
  
  public TPKCS11SessionInfo()
  {
  }
  
  @Override
  public void Destroy()
  {
    super.Destroy();
  }
  
  protected void doSerialize()
  {
    // This field order defines the layout and must stay in step with doDeserialize.
    super.writeLongInt(slotID);
    super.writeLongInt(state);
    super.writeLongInt(flags);
    super.writeLongInt(ulDeviceError);
  }
  
  protected void doDeserialize()
  {
    slotID = super.readLongInt();
    state = super.readLongInt();
    flags = super.readLongInt();
    ulDeviceError = super.readLongInt();
  }
  
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper()
  {
  }
  
  
};
