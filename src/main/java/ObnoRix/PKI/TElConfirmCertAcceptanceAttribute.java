/*
 * Models the confirm-certificate-acceptance control attribute as an issuer general name plus an
 * integer serial number, and converts it to and from the attribute's DER value. saveToBuffer
 * builds a temporary ASN.1 tree holding SEQUENCE { issuer, INTEGER serial } and serializes it.
 * loadFromBuffer parses the same shape, checks it, and fills both fields. Because getOID returns
 * this attribute's OID, the inherited loadFromTagged passes a matching tagged attribute's single
 * value to loadFromBuffer.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElGeneralName;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElConfirmCertAcceptanceAttribute extends TElControlAttribute {
   /**
    * Issuer name. It is null after construction, is replaced by loadFromBuffer, and is freed by
    * Destroy.
    */
   TElGeneralName FIssuerName;

   /**
    * Serial number written as the ASN.1 INTEGER; it defaults to 0.
    */
   int FSerialNumber;

   @Override
   public byte[] getOID() {
      byte[] result = new byte[0];
      // The base class loadFromTagged compares the tagged attribute's type with this value, so
      // this override is what lets loading reach loadFromBuffer.
      result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_CONFIRM_CERT_ACCEPTANCE);
      return result;
   }

   public final TElGeneralName getIssuerName() {
      TElGeneralName result = null;
      result = FIssuerName;
      return result;
   }

   public final void setIssuerName(TElGeneralName Value) {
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

   public TElConfirmCertAcceptanceAttribute() {
      FIssuerName = null;
      FSerialNumber = 0;
   }

   @Override
   public void Destroy() {
      // The name is freed only when one is set. The one-element holder lets freeAndNil update the
      // reference, which is then copied back into the field.
      if (FIssuerName != null) {
         Object[] o = new Object[]{FIssuerName};
         SBUtils.freeAndNil(o);
         FIssuerName = (TElGeneralName) o[0];
      }

      super.Destroy();
   }

   /**
    * The issuer name must be assigned before calling this, because it is dereferenced without a
    * null check. The return value and the final Size come straight from the tree's own
    * saveToBuffer.
    */
   @Override
   public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
      boolean result = false;
      TElASN1ConstrainedTag CTag;
      TElASN1SimpleTag STag;
      CTag = TElASN1ConstrainedTag.createInstance();
      try {
         CTag.setTagId((byte) 48);
         // addField(false) appends a primitive child, and the general name writes its own encoding
         // into it.
         STag = (TElASN1SimpleTag) CTag.getField(CTag.addField(false));
         FIssuerName.saveToTag(STag);
         STag = (TElASN1SimpleTag) CTag.getField(CTag.addField(false));
         SBASN1Tree.asn1WriteInteger(STag, FSerialNumber);
         result = CTag.saveToBuffer(Buffer, StartIndex, Size);

      } finally {
         // Runs even when encoding throws, so the temporary tree is released on every path.
         Object[] o = new Object[]{CTag};
         SBUtils.freeAndNil(o);
         CTag = (TElASN1ConstrainedTag) o[0];
      }

      return result;
   }

   @Override
   public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
      TElASN1ConstrainedTag CTag;
      TElASN1ConstrainedTag SubCT = null;
      CTag = TElASN1ConstrainedTag.createInstance();
      try {
         // Every structural check throws the same EElCertificateRequestError, so a caller cannot
         // tell which check failed.
         if (!CTag.loadFromBuffer(Buffer, StartIndex, Size)) {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
         }

         // The parsed root is a container, so the value must decode to exactly one top-level
         // constructed element.
         if (CTag.getCount() != 1 || !CTag.getField(0).getIsConstrained()) {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
         }

         SubCT = (TElASN1ConstrainedTag) CTag.getField(0);
         // Requires a constructed SEQUENCE with exactly two fields whose second field is a
         // primitive INTEGER (tag 2). Validation of the first field is left to
         // TElGeneralName.loadFromTag.
         if (!SubCT.checkType((byte) 48, true) || SubCT.getCount() != 2 || !SubCT.getField(1).checkType((byte) 2, false)) {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
         }

         FIssuerName = new TElGeneralName();
         if (!FIssuerName.loadFromTag(SubCT.getField(0))) {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
         }

         // Read only after the issuer name has been accepted. The cast is safe because checkType
         // above required a primitive tag.
         FSerialNumber = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag) SubCT.getField(1));

      } finally {
         Object[] o = new Object[]{CTag};
         SBUtils.freeAndNil(o);
         CTag = (TElASN1ConstrainedTag) o[0];
      }

   }

   static {
      fpc_init_typed_consts_helper();
   }

   public static void fpc_init_typed_consts_helper() {
   }

   /**
    * The Class argument is ignored; this always builds the base type of this class.
    */
   public static TElConfirmCertAcceptanceAttribute create__fpcvirtualclassmethod__(Class c) {
      TElConfirmCertAcceptanceAttribute result = null;
      result = new TElConfirmCertAcceptanceAttribute();
      return result;
   }

   /**
    * Binds a procedure variable to c and the method name create__fpcvirtualclassmethod__, copies
    * it into procvar and invokes it. The method is therefore found by name through the class that
    * was passed in, not called directly.
    */
   public static TElConfirmCertAcceptanceAttribute create(Class c) {
      VirtualClassMethodProcVar procvar;
      procvar = new VirtualClassMethodProcVar();
      TElConfirmCertAcceptanceAttribute result = null;
      new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class<?>[]{Class.class}).fpcDeepCopy(procvar);
      result = (TElConfirmCertAcceptanceAttribute) ((VirtualClassMethodProcVar)procvar).invoke();
      return result;
   }

   private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
      public VirtualClassMethodProcVar(Object inst, String methodName, Class<?>[] argTypes) {
         super(inst, methodName, argTypes);
      }

      public VirtualClassMethodProcVar(TMethod meth) {
         super(meth);
      }

      public VirtualClassMethodProcVar() {
      }

      public final TElConfirmCertAcceptanceAttribute invoke() {
         return (TElConfirmCertAcceptanceAttribute)this.invokeObjectFunc(new Object[0]);
      }
   }
}
