/*
 * Holds a slot record: a 64-byte description, a 32-byte manufacturer ID, a flags word, and
 * hardware and firmware version structures. The record is serialized in that order, with
 * alignment, pointer and integer widths taken from the constructor. Destroy releases the nested
 * structures and arrays before the base cleanup.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

import org.freepascal.rtl.system;

public class TPKCS11SlotInfo extends TElDynStruct
{
  
  public byte[] slotDescription;
  public byte[] manufacturerID;
  public int flags;
  public TPKCS11Version hardwareVersion;
  public TPKCS11Version firmwareVersion;
  
  public TPKCS11SlotInfo(final int Alignment, final int PointerSize, final int LongIntSize)
  {
    super(Alignment, PointerSize, LongIntSize);
    hardwareVersion = new TPKCS11Version(Alignment, PointerSize, LongIntSize);
    firmwareVersion = new TPKCS11Version(Alignment, PointerSize, LongIntSize);
    // These sizes must agree with readArray(64) and readArray(32) in doDeserialize, or the fields
    // after them are read from the wrong offsets.
    slotDescription = (byte [])system.fpc_setlength_dynarr_generic(slotDescription, new byte[64], false, true);
    manufacturerID = (byte [])system.fpc_setlength_dynarr_generic(manufacturerID, new byte[32], false, true);
    flags = 0;
    // The widest field is the long-integer size.
    super.FMaxFieldLength  = LongIntSize;
  }
  
  /**
   * Leaves every field at its Java default, so both version structures are null.
   */
  public TPKCS11SlotInfo()
  {
  }
  
  @Override
  public void Destroy()
  {
    // Frees the two version structures through freeAndNil and releases both byte arrays in a
    // single releaseArrays call. The results are copied back to the fields before super.Destroy
    // runs.
    final Object[] hardwareVersion_ref_0 = new Object[1];
    hardwareVersion_ref_0[0] = hardwareVersion;
    SBUtils.freeAndNil(hardwareVersion_ref_0);
    hardwareVersion = (TPKCS11Version) hardwareVersion_ref_0[0];
    final Object[] firmwareVersion_ref_1 = new Object[1];
    firmwareVersion_ref_1[0] = firmwareVersion;
    SBUtils.freeAndNil(firmwareVersion_ref_1);
    firmwareVersion = (TPKCS11Version) firmwareVersion_ref_1[0];
    final byte[][] slotDescription_ref_2 = new byte[1][];
    system.fpc_initialize_array_dynarr(slotDescription_ref_2, 0);
    final byte[][] slotDescription_ref = slotDescription_ref_2;
    slotDescription_ref[0] = slotDescription;
    final byte[][] manufacturerID_ref_3 = new byte[1][];
    system.fpc_initialize_array_dynarr(manufacturerID_ref_3, 0);
    final byte[][] manufacturerID_ref = manufacturerID_ref_3;
    manufacturerID_ref[0] = manufacturerID;
    SBUtils.releaseArrays(slotDescription_ref, manufacturerID_ref);
    slotDescription = slotDescription_ref[0];
    manufacturerID = manufacturerID_ref[0];
    super.Destroy();
  }
  
  protected void doSerialize()
  {
    super.writeArray(slotDescription);
    super.writeArray(manufacturerID);
    // The mask writes the int as unsigned. For example, flags 0x80000000, which is -2147483648, is
    // written as 2147483648 and cast back to the same int on reading.
    super.writeLongInt(flags & 0xFFFFFFFFL);
    super.writeStruct(hardwareVersion);
    super.writeStruct(firmwareVersion);
  }
  
  protected void doDeserialize()
  {
    // Each read replaces the array with a new one of the fixed size, while the version structures
    // are filled in place.
    slotDescription = super.readArray( 64 );
    manufacturerID = super.readArray( 32 );
    flags = (int) super.readLongInt();
    super.readStruct(hardwareVersion);
    super.readStruct(firmwareVersion);
  }
  
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper()
  {
  }
  
  
};
