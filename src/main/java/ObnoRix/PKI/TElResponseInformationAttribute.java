/*
 * Holds the response-information control attribute as raw bytes and converts them to and from one
 * ASN.1 OCTET STRING. saveToBuffer encodes the bytes and copies them into the caller's buffer only
 * when the given size is large enough. In both cases it reports the needed size back through Size.
 * loadFromBuffer reads one simple ASN.1 value and accepts it only if it is a non-empty OCTET
 * STRING. getOID supplies the attribute identifier from a constant, and create builds instances
 * through a method reference bound to the class.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElResponseInformationAttribute extends TElControlAttribute {
  /**
   * Attribute bytes without the ASN.1 header; they start as SBUtils.emptyArray() and are released
   * in Destroy.
   */
  byte[] FResponseInfo = SBUtils.emptyArray();

  static {
    fpc_init_typed_consts_helper();
  }

  @Override
  public byte[] getOID() {
    byte[] result = new byte[0];
    result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_RESPONSE_INFO);
    return result;
  }

  public final byte[] getResponseInfo() {
    byte[] result = new byte[0];
    // Returns the stored array itself, so changes the caller makes to it reach this object's
    // state.
    result = FResponseInfo;
    return result;
  }

  public final void setResponseInfo(byte[] Value) {
    FResponseInfo = SBUtils.cloneArray(Value);
  }

  @Override
  public void Destroy() {
    byte[][] cell = new byte[1][];

    system.fpc_initialize_array_dynarr(cell, 0);

    try {
      // The field goes through a one-element cell so releaseArray can replace the reference, and
      // the result is written back to the field.
      cell[0] = FResponseInfo;
      SBUtils.releaseArray(cell);
      FResponseInfo = cell[0];
    }

    finally {
    }
    super.Destroy();
  }

  @Override
  public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
    byte[] Buf = new byte[0];
    boolean result = false;
    Buf = SBASN1.writeOctetString(FResponseInfo);
    try {
      // Size is in and out: on entry it is the room available from StartIndex, on exit the encoded
      // length. For example, a 3-byte value encodes to 5 bytes (tag, length, content); with Size 4
      // the method sets Size to 5 and returns false without writing, so the caller can retry with
      // a larger buffer.
      if (!TSBInteger.greater(TSBInteger.assign(Buf != null ? Buf.length : 0), Size)) {
        TSBInteger.assign(Buf != null ? Buf.length : 0).fpcDeepCopy(Size);
        result = true;
        // Copies to Buffer starting at StartIndex.
        SBUtils.sbMove(Buf, 0, Buffer, StartIndex, TSBInteger.assign(Size));
      } else {
        TSBInteger.assign(Buf != null ? Buf.length : 0).fpcDeepCopy(Size);
        result = false;
      }
    }

    finally {
      byte[][] cell = new byte[1][];

      system.fpc_initialize_array_dynarr(cell, 0);

      try {
        // Buf is released in finally, so it is freed whether or not the copy happens.
        cell[0] = Buf;
        SBUtils.releaseArray(cell);
        Buf = cell[0];
      }

      finally {
      }
    }
    return result;
  }

  @Override
  public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
    byte[] Buf = new byte[0];
    int TagID = 0;

    TagID = 0;
    int[] tagHolder = new int[] { TagID };
    // Only the Size bytes from StartIndex are copied out and parsed; tagHolder receives the tag
    // that was read.
    Buf = SBASN1Tree.asn1ReadSimpleValue(SBStrUtils.sbCopy(Buffer, StartIndex, Size), tagHolder);
    TagID = tagHolder[0];
    // Tag 4 is the universal OCTET STRING. An empty value or any other tag throws and leaves the
    // field unchanged.
    if ((Buf != null ? Buf.length : 0) != 0 && TagID == 4)
      FResponseInfo = Buf;
    else
      throw new EElCertificateRequestError("Control attribute values is corrupted");
  }

  public static TElResponseInformationAttribute create__fpcvirtualclassmethod__(Class c) {
    Object Result = null;

    Result = new TElResponseInformationAttribute();
    return (TElResponseInformationAttribute)Result;
  }

  /**
   * Binds a CreateProcVar to class c and the factory method name, copies it into Result, then
   * calls it through invoke and returns the cast result.
   */
  public static TElResponseInformationAttribute create(Class c) {
    CreateProcVar Result = new CreateProcVar();
    Object Result1 = null;
    Result1 = new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class });
    ((CreateProcVar)Result1).fpcDeepCopy(Result);
    return Result.invoke();
  }

  public static void fpc_init_typed_consts_helper() {
  }

  private static final class CreateProcVar extends FpcBaseProcVarType {
    public CreateProcVar(Object aObject, String aMethodName, Class[] aTypes) {
      super(aObject, aMethodName, aTypes);
    }

    public CreateProcVar(TMethod aMethod) {
      super(aMethod);
    }

    public CreateProcVar () {
    }

    public final TElResponseInformationAttribute invoke() {
      TElResponseInformationAttribute result = null;
      Object[] args = new Object[0];
      Object[] xargs = args;

      result = (TElResponseInformationAttribute)invokeObjectFunc(args);
      return result;
    }

  }

}
