/*
 * Models a revocation-request control attribute made of an issuer name, serial number and reason
 * code, plus an optional invalidity date, shared secret and comment. saveToBuffer builds one ASN.1
 * SEQUENCE with the three required fields first, followed by whichever optional fields are set.
 * loadFromBuffer parses that SEQUENCE back, checking each element's tag in order and throwing
 * EElCertificateRequestError on any mismatch. An invalidity date equal to OA date 0.0, an empty
 * secret and an empty comment count as unset and are not written. Destroy frees whatever issuer
 * name is held, whether loadFromBuffer created it or it came through setIssuerName.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TSBInteger;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Specifies the revocation request control attribute.
 */
public class TElRevocationRequestAttribute extends TElControlAttribute {
  TElRelativeDistinguishedName FIssuerName = null;
  int FSerialNumber = 0;
  /**
   * Reason code, written as ENUMERATED; starts at 1.
   */
  int FReason = 1;
  /**
   * OA date 0.0 marks "no invalidity date"; saveToBuffer omits the field while it holds this
   * value.
   */
  Date FInvalidityDate = SBUtils.dateTimeFromOADate(0.0);
  byte[] FSharedSecret = SBUtils.emptyArray();
  String FComment = "";

  static {
    fpc_init_typed_consts_helper();
  }

  @Override
  public byte[] getOID() {
    byte[] result = new byte[0];
    result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_REVOKE_REQUEST);
    return result;
  }

  public final TElRelativeDistinguishedName getIssuerName() {
    TElRelativeDistinguishedName result = null;
    result = FIssuerName;
    return result;
  }

  public final void setIssuerName(TElRelativeDistinguishedName Value) {
    // Stores the reference as is; Destroy later frees this object.
    FIssuerName = Value;
  }

  public final int getSerialNumber() {
    int result = 0;
    result = FSerialNumber;
    return result;
  }

  public final void setSerialNumber(int Value) {
    FSerialNumber = Value;
  }

  public final int getReason() {
    int result = 0;
    result = FReason;
    return result;
  }

  public final void setReason(int Value) {
    FReason = Value;
  }

  public final Date getInvalidityDate() {
    Date result = null;
    result = FInvalidityDate;
    return result;
  }

  public final void setInvalidityDate(Date Value) {
    FInvalidityDate = Value;
  }

  public final byte[] getSharedSecret() {
    byte[] result = new byte[0];
    result = FSharedSecret;
    return result;
  }

  public final void setSharedSecret(byte[] Value) {
    FSharedSecret = SBUtils.cloneArray(Value);
  }

  public final String getComment() {
    String result = "";
    result = FComment;
    return result;
  }

  public final void setComment(String Value) {
    FComment = Value;
  }

  @Override
  public void Destroy() {
    Object[] cell_ = new Object[1];

    try {
      // freeAndNil works through a one-element cell so the field can be written back after the
      // name is freed.
      if (FIssuerName != null) {
        cell_[0] = FIssuerName;
        SBUtils.freeAndNil(cell_);
        FIssuerName = (TElRelativeDistinguishedName)cell_[0];
      }
    }

    finally {
    }
    super.Destroy();
  }

  @Override
  public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
    boolean result = false;
    Object cell = null;
    TElASN1ConstrainedTag CT = null;
    TElASN1SimpleTag STag = null;

    cell = TElASN1ConstrainedTag.createInstance();

    try {
      CT = ((TElASN1ConstrainedTag)cell);
      // Tag 16 with the constructed bit 32 is the universal SEQUENCE; this root tag is the outer
      // SEQUENCE of the encoding.
      CT.setTagId((byte)(16 | 32));
      // addField(true) appends a constructed child; CT now points at that child, which receives
      // the issuer name as the first SEQUENCE element.
      CT = ((TElASN1ConstrainedTag)(CT.getField(CT.addField(true))));
      // FIssuerName must be set before saving, because it is written unconditionally.
      FIssuerName.saveToTag(CT);
      STag = ((TElASN1SimpleTag)(((TElASN1ConstrainedTag)cell).getField(((TElASN1ConstrainedTag)cell).addField(false))));
      SBASN1Tree.asn1WriteInteger(STag, FSerialNumber);
      STag = ((TElASN1SimpleTag)(((TElASN1ConstrainedTag)cell).getField(((TElASN1ConstrainedTag)cell).addField(false))));
      SBASN1Tree.asn1WriteInteger(STag, FReason);
      // The reason is written as INTEGER and then retagged to 10 (ENUMERATED), which is the tag
      // loadFromBuffer checks for.
      STag.setTagId((byte)10);
      if (!FInvalidityDate.equals(SBUtils.dateTimeFromOADate(0.0))) {
        STag = ((TElASN1SimpleTag)(((TElASN1ConstrainedTag)cell).getField(((TElASN1ConstrainedTag)cell).addField(false))));
        // The output of SBASN1.writeGeneralizedTime already carries its own tag and length, so
        // this child's header is switched off. The same holds for the secret and comment below.
        STag.setWriteHeader(false);
        STag.setContent(SBASN1.writeGeneralizedTime(FInvalidityDate));
      }
      if (((FSharedSecret != null) ? FSharedSecret.length : 0) > 0) {
        STag = ((TElASN1SimpleTag)(((TElASN1ConstrainedTag)cell).getField(((TElASN1ConstrainedTag)cell).addField(false))));
        STag.setWriteHeader(false);
        STag.setContent(SBASN1.writeOctetString(FSharedSecret));
      }
      if (((FComment == null) ? 0 : FComment.length()) > 0) {
        STag = ((TElASN1SimpleTag)(((TElASN1ConstrainedTag)cell).getField(((TElASN1ConstrainedTag)cell).addField(false))));
        STag.setWriteHeader(false);
        STag.setContent(SBASN1.writeUTF8String(FComment));
      }
      // The result and the final Size come from the root tag's own saveToBuffer.
      result = ((TElASN1ConstrainedTag)cell).saveToBuffer(Buffer, StartIndex, Size);
    }

    finally {
      // The tag tree is freed even when an encoding step throws.
      Object[] cell_ = new Object[1];
      cell_[0] = cell;
      SBUtils.freeAndNil(cell_);
      cell = cell_[0];
    }
    return result;
  }

  @Override
  public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
    Object cell = null;
    TElASN1ConstrainedTag SubCT = null;
    TElASN1ConstrainedTag CT = null;
    TElASN1CustomTag TTag = null;
    int N = 0;

    cell = TElASN1ConstrainedTag.createInstance();

    try {
      // The buffer loads as a list of top-level elements, so a valid value yields exactly one
      // constructed child: the SEQUENCE that saveToBuffer writes.
      if (!((TElASN1ConstrainedTag)cell).loadFromBuffer(Buffer, StartIndex, Size)) {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      } else if (((TElASN1ConstrainedTag)cell).getCount() != 1 || !((TElASN1ConstrainedTag)cell).getField(0).getIsConstrained()) {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      } else {
        SubCT = ((TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)cell).getField(0)));
        // Three required fields plus up to three optional ones give 3 to 6 elements.
        if (SubCT.getCount() < 3 || SubCT.getCount() > 6) {
          throw new EElCertificateRequestError("Control attribute values is corrupted");
        } else if (!SubCT.getField(0).getIsConstrained()) {
          throw new EElCertificateRequestError("Control attribute values is corrupted");
        } else {
          CT = ((TElASN1ConstrainedTag)(SubCT.getField(0)));
          // The issuer name is rebuilt from the first element, which must be constructed.
          FIssuerName = new TElRelativeDistinguishedName();
          if (!FIssuerName.loadFromTag(CT, false))
            throw new EElCertificateRequestError("Control attribute values is corrupted");
          TTag = SubCT.getField(1);
          // Tag 2 is INTEGER; the serial number is read into an int.
          if (!TTag.checkType((byte)2, false)) {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
          } else {
            FSerialNumber = SBASN1Tree.asn1ReadInteger(((TElASN1SimpleTag)TTag));
            TTag = SubCT.getField(2);
            // Tag 10 is ENUMERATED, matching how saveToBuffer retags the reason.
            if (!TTag.checkType((byte)10, false)) {
              throw new EElCertificateRequestError("Control attribute values is corrupted");
            } else {
              FReason = SBASN1Tree.asn1ReadInteger(((TElASN1SimpleTag)TTag));
              // Optional elements start at index 3. A GeneralizedTime (tag 24) is accepted only at
              // index 3 and an OCTET STRING (tag 4) only at index 3 or 4. Any other element must
              // be a UTF8String (tag 12).
              N = 3;
              while (SubCT.getCount() > N) {
                TTag = SubCT.getField(N);
                // For example, with five elements ending in GeneralizedTime and UTF8String, N=3
                // sets the date. At N=4 the element is not an OCTET STRING, so it falls through to
                // the tag 12 check and sets the comment. A second UTF8String at index 5 would
                // overwrite the first.
                if (N == 3 && TTag.checkType((byte)24, false))
                  FInvalidityDate = SBUtils.generalizedTimeToDateTime(SBUtils.stringOfBytes(((TElASN1SimpleTag)TTag).getContent()));
                else if (N != 3 && N != 4 || !TTag.checkType((byte)4, false))
                  if (!TTag.checkType((byte)12, false))
                    throw new EElCertificateRequestError("Control attribute values is corrupted");
                  else
                    FComment = SBStrUtils.utf8ToStr(((TElASN1SimpleTag)TTag).getContent());
                else
                  FSharedSecret = ((TElASN1SimpleTag)TTag).getContent();
                N++;
              }
            }
          }
        }
      }
    }

    finally {
      // The parsed tree is freed whether parsing succeeds or throws.
      Object[] cell_ = new Object[1];
      cell_[0] = cell;
      SBUtils.freeAndNil(cell_);
      cell = cell_[0];
    }
  }

  public static TElRevocationRequestAttribute create__fpcvirtualclassmethod__(Class c) {
    Object Result = null;

    Result = new TElRevocationRequestAttribute();
    return (TElRevocationRequestAttribute)Result;
  }

  /**
   * Binds a CreateProcVar to class c and the factory method name, copies it into Result, then
   * calls it through invoke and returns the cast result.
   */
  public static TElRevocationRequestAttribute create(Class c) {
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

    public final TElRevocationRequestAttribute invoke() {
      TElRevocationRequestAttribute result = null;
      Object[] args = new Object[0];
      Object[] xargs = args;

      result = (TElRevocationRequestAttribute)invokeObjectFunc(args);
      return result;
    }

  }

}
