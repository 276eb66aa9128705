package ObnoRix.PKI;

import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBDynStruct;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

/**
 * CK_MECHANISM: the mechanism type, a pointer to its parameter and the parameter's length, in
 * that serialized order.
 */
public class SB_CK_MECHANISM extends TElDynStruct
{
  public long mechanism;
  public JNI$Pointer pParameter;
  public long ulParameterLen;

  public SB_CK_MECHANISM(final int Alignment, final int PointerSize, final int LongIntSize)
  {
    super(Alignment, PointerSize, LongIntSize);
    pParameter = SBDynStruct.nullPtr();
    // Every field is a long or a pointer, so the larger of the two sizes is the widest field.
    super.FMaxFieldLength = (int) SBUtils.max(LongIntSize, PointerSize);
  }

  /**
   * The write order is the field layout; reordering these changes the serialized struct.
   */
  protected void doSerialize()
  {
    super.writeLongInt(mechanism);
    super.writePtr(pParameter);
    super.writeLongInt(ulParameterLen);
  }
}
