/*
 * Holds the sender nonce control attribute as raw bytes and encodes it as one ASN.1 OCTET STRING.
 * saveToBuffer copies the encoding into the caller's buffer when Size allows it, and otherwise
 * returns false. In either case it reports the encoded length through Size. loadFromBuffer accepts
 * only a non-empty value tagged OCTET STRING. getOID returns the attribute identifier, and create
 * builds instances through a class-bound method reference.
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

/**
 * Represents the sender nonce control attribute.
 */
public class TElSenderNonceAttribute extends TElControlAttribute {
  /**
   * Nonce bytes without the ASN.1 header; they start as SBUtils.emptyArray() and are released in
   * Destroy.
   */
  byte[] FNonce = SBUtils.emptyArray();

  static {
    fpc_init_typed_consts_helper();
  }

  @Override
  public byte[] getOID() {
    byte[] result = new byte[0];
    result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_SENDER_NONCE);
    return result;
  }

  public final byte[] getNonce() {
    byte[] result = new byte[0];
    // Returns the stored array itself, so changes the caller makes to it reach this object's
    // state.
    result = FNonce;
    return result;
  }

  public final void setNonce(byte[] Value) {
    FNonce = SBUtils.cloneArray(Value);
  }

  @Override
  public void Destroy() {
    byte[][] cell = new byte[1][];

    system.fpc_initialize_array_dynarr(cell, 0);

    try {
      // The field goes through a one-element cell so releaseArray can replace the reference, and
      // the result is written back to the field.
      cell[0] = FNonce;
      SBUtils.releaseArray(cell);
      FNonce = cell[0];
    }

    finally {
    }
    super.Destroy();
  }

  @Override
  public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
    byte[] Buf = new byte[0];
    boolean result = false;
    Buf = SBASN1.writeOctetString(FNonce);
    try {
      // Size is in and out: the room available on entry, the encoded length on exit. For example,
      // a 16-byte nonce encodes to 18 bytes; with Size 20 it sets Size to 18, copies 18 bytes and
      // returns true, while with Size 10 it sets Size to 18 and returns false without writing.
      if (!TSBInteger.greater(TSBInteger.assign(Buf != null ? Buf.length : 0), Size)) {
        TSBInteger.assign(Buf != null ? Buf.length : 0).fpcDeepCopy(Size);
        result = true;
        // Copies to Buffer from StartIndex.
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
    // nonce unchanged.
    if ((Buf != null ? Buf.length : 0) != 0 && TagID == 4)
      FNonce = Buf;
    else
      throw new EElCertificateRequestError("Control attribute values is corrupted");
  }

  public static TElSenderNonceAttribute create__fpcvirtualclassmethod__(Class c) {
    Object Result = null;

    Result = new TElSenderNonceAttribute();
    return (TElSenderNonceAttribute)Result;
  }

  /**
   * Binds a CreateProcVar to class c and the factory method name, copies it into Result, then
   * calls it through invoke and returns the cast result.
   */
  public static TElSenderNonceAttribute create(Class c) {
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

    public final TElSenderNonceAttribute invoke() {
      TElSenderNonceAttribute result = null;
      Object[] args = new Object[0];
      Object[] xargs = args;

      result = (TElSenderNonceAttribute)invokeObjectFunc(args);
      return result;
    }

  }

}
