/*
 * Holds an information record made of two nested version structures, two 32-byte byte fields and a
 * flags word. It converts the record to and from a byte layout whose alignment, pointer and
 * integer widths come from the constructor. doSerialize and doDeserialize walk the fields in the
 * same order. Destroy frees the nested structures and releases the arrays before the base cleanup.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

import org.freepascal.rtl.system;

public class TPKCS11Info extends TElDynStruct
{
  
  public TPKCS11Version cryptokiVersion;
  public byte[] manufacturerID;
  public int flags;
  public byte[] libraryDescription;
  public TPKCS11Version libraryVersion;
  
  public TPKCS11Info(final int Alignment, final int PointerSize, final int LongIntSize)
  {
    super(Alignment, PointerSize, LongIntSize);
    cryptokiVersion = new TPKCS11Version(Alignment, PointerSize, LongIntSize);
    libraryVersion = new TPKCS11Version(Alignment, PointerSize, LongIntSize);
    // Both byte fields start at 32 bytes, so serialization writes fixed-size fields that
    // readArray(32) reads back at the same size.
    manufacturerID = (byte [])system.fpc_setlength_dynarr_generic(manufacturerID, new byte[32], false, true);
    libraryDescription = (byte [])system.fpc_setlength_dynarr_generic(libraryDescription, new byte[32], false, true);
    flags = 0;
    // The widest field is the long-integer size.
    super.FMaxFieldLength  = LongIntSize;
  }
  
  /**
   * Leaves every field at its Java default, so both version structures are null.
   */
  public TPKCS11Info()
  {
  }
  
  protected void doSerialize()
  {
    super.writeStruct(cryptokiVersion);
    super.writeArray(manufacturerID);
    // flags is an int, and the mask writes it as unsigned. For example, -1 is written as
    // 4294967295, and the int cast in doDeserialize turns it back into -1.
    super.writeLongInt(flags & 0xFFFFFFFFL);
    super.writeArray(libraryDescription);
    super.writeStruct(libraryVersion);
  }
  
  protected void doDeserialize()
  {
    super.readStruct(cryptokiVersion);
    manufacturerID = super.readArray( 32 );
    flags = (int) super.readLongInt();
    libraryDescription = super.readArray( 32 );
    super.readStruct(libraryVersion);
  }
  
  @Override
  public void Destroy()
  {
    // Frees each version structure through freeAndNil and writes the returned reference back into
    // its field.
    final Object[] cryptokiVersion_ref_0 = new Object[1];
    cryptokiVersion_ref_0[0] = cryptokiVersion;
    SBUtils.freeAndNil(cryptokiVersion_ref_0);
    cryptokiVersion = (TPKCS11Version)cryptokiVersion_ref_0[0];
    final Object[] libraryVersion_ref_1 = new Object[1];
    libraryVersion_ref_1[0] = libraryVersion;
    SBUtils.freeAndNil(libraryVersion_ref_1);
    libraryVersion = (TPKCS11Version)libraryVersion_ref_1[0];
    final byte[][] manufacturerID_ref_2 = new byte[1][];
    system.fpc_initialize_array_dynarr(manufacturerID_ref_2, 0);
    final byte[][] manufacturerID_ref = manufacturerID_ref_2;
    manufacturerID_ref[0] = manufacturerID;
    final byte[][] libraryDescription_ref_3 = new byte[1][];
    system.fpc_initialize_array_dynarr(libraryDescription_ref_3, 0);
    final byte[][] libraryDescription_ref = libraryDescription_ref_3;
    libraryDescription_ref[0] = libraryDescription;
    // Both arrays are released in one call, and the values it leaves are copied back into the
    // fields.
    SBUtils.releaseArrays(manufacturerID_ref, libraryDescription_ref);
    manufacturerID = manufacturerID_ref[0];
    libraryDescription = libraryDescription_ref[0];
    super.Destroy();
  }
  
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper()
  {
  }
  
  
};
