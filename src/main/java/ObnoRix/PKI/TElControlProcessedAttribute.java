/*
 * Models the control-processed control attribute as an ordered list of body part references. Each
 * reference is either a TElBodyPartID, encoded as an INTEGER, or a TElBodyPartPath, encoded as a
 * SEQUENCE. saveToBuffer refuses an empty list and writes SEQUENCE { SEQUENCE { references } }.
 * loadFromBuffer clears the list and rebuilds it from that shape. The inherited loadFromTagged
 * reaches loadFromBuffer once getOID matches the tagged attribute's type. The list is created in
 * the constructor and freed in Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElControlProcessedAttribute extends TElControlAttribute {
   /**
    * Ordered references. The add method accepts any TElBodyPartReference, but only the ID and path
    * types are encoded.
    */
   ArrayList FBodyList;

   @Override
   public byte[] getOID() {
      byte[] result = new byte[0];
      // Matching this OID lets the inherited loadFromTagged decode the value.
      result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_CONTROL_PROCESSED);
      return result;
   }

   public final TElBodyPartReference getBodyList(int Index) {
      TElBodyPartReference result;
      result = null;
      // Valid indexes run from 0 to getBodyListCount() - 1. Any other index throws the checked
      // "Index out of range" exception unchanged.
      if ((Index >= 0) && (FBodyList.getCount() > Index)) {
         result = (TElBodyPartReference) FBodyList.getItem(Index);
      } else {
         throw throwUnchecked(new Exception("Index out of range"));
      }
      return result;
   }

   public final int getBodyListCount() {
      int result = 0;
      result = FBodyList.getCount();
      return result;
   }

   public TElControlProcessedAttribute() {
      FBodyList = new ArrayList();
   }

   @Override
   public void Destroy() {
      // Frees the list container through the holder array before the base class cleanup runs.
      Object[] o = new Object[]{FBodyList};
      SBUtils.freeAndNil(o);
      FBodyList = (ArrayList) o[0];
      super.Destroy();
   }

   public final int addBodyPartReference(TElBodyPartReference Ref) {
      int result = 0;
      // Returns the new entry's index. Duplicate entries are not checked for.
      result = FBodyList.add(Ref);
      return result;
   }

   public final void removeBodyPartReferece(int Idx) {
      // Removing an entry shifts every later index down by one.
      if ((Idx >= 0) && (FBodyList.getCount() > Idx)) {
         FBodyList.removeAt(Idx);
      } else {
         throw throwUnchecked(new Exception("Index out of range"));
      }
   }

   @Override
   public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
      boolean result = false;
      TElASN1ConstrainedTag CTag;
      TElASN1ConstrainedTag CT, SubCT = null;
      TElASN1SimpleTag STag;
      TObject body;
      int i, stop;
      result = false;
      CT = null;
      STag = null;
      body = null;
      // An empty list is refused before any tree is built.
      if (FBodyList.getCount() >= 1) {
         CTag = TElASN1ConstrainedTag.createInstance();
         try {
            CTag.setTagId((byte) 48);
            // addField(true) makes the inner SEQUENCE constructed so it can hold the references.
            SubCT = (TElASN1ConstrainedTag) CTag.getField(CTag.addField(true));
            SubCT.setTagId((byte) 48);
            for (i = 0, stop = FBodyList.getCount() - 1; i <= stop; i++) {
               body = (TObject) FBodyList.getItem(i);
               // An ID goes into a primitive child and a path into a constructed child. Entries of
               // any other reference type are written as nothing. For example, [ID, Path] encodes
               // as SEQUENCE { SEQUENCE { INTEGER, SEQUENCE } }.
               if (body instanceof TElBodyPartID) {
                  STag = (TElASN1SimpleTag) SubCT.getField(SubCT.addField(false));
                  ((TElBodyPartID)body).saveToTag(STag);
               } else if (body instanceof TElBodyPartPath) {
                  CT = (TElASN1ConstrainedTag) SubCT.getField(SubCT.addField(true));
                  ((TElBodyPartPath)body).saveToTag(CT);
               }
            }
            // The tree is serialized only after every entry has been added. The finally block
            // releases it on success and on failure.
            result = CTag.saveToBuffer(Buffer, StartIndex, Size);

         } finally {
            Object[] o = new Object[]{CTag};
            SBUtils.freeAndNil(o);
            CTag = (TElASN1ConstrainedTag) o[0];
         }

      } else {
         throw new EElCertificateRequestError("BodyList property should contain at least one value");
      }
      return result;
   }

   @Override
   public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
      TElASN1ConstrainedTag CTag;
      TElASN1ConstrainedTag CT, SubCT = null;
      TElASN1SimpleTag STag;
      TElBodyPartReference BodyRef;
      int i, stop;
      CT = null;
      SubCT = null;
      STag = null;
      BodyRef = null;
      CTag = TElASN1ConstrainedTag.createInstance();
      try {
         // The parsed root must hold exactly one element.
         if (!CTag.loadFromBuffer(Buffer, StartIndex, Size) || CTag.getCount() != 1) {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
         }

         SubCT = (TElASN1ConstrainedTag) CTag.getField(0);
         // Both the outer element and its first field must be constructed SEQUENCEs. Fields after
         // the first are never read.
         if (!SubCT.checkType((byte) 48, true) || !SubCT.getField(0).checkType((byte) 48, true)) {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
         }

         CT = (TElASN1ConstrainedTag) SubCT.getField(0);
         // An empty reference list is rejected, matching the rule in saveToBuffer.
         if (CT.getCount() == 0) {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
         }

         ((java.util.ArrayList)FBodyList).clear();
         // The list is cleared first, so loading replaces the entries. If an element fails
         // partway, the list keeps only the entries read before it.
         for (i = 0, stop = CT.getCount() - 1; i <= stop; i++) {
            // INTEGER (tag 2) becomes a TElBodyPartID, a constructed SEQUENCE becomes a
            // TElBodyPartPath, and anything else throws. For example, fields [INTEGER, SEQUENCE,
            // OCTET STRING] add an ID and a path, then throw on the third field.
            if (!CT.getField(i).checkType((byte) 2, false)) {
               if (!CT.getField(i).checkType((byte) 48, true)) {
                  throw new EElCertificateRequestError("Control attribute values is corrupted");
               }

               BodyRef = new TElBodyPartPath();
               ((TElBodyPartPath)BodyRef).loadFromTag((TElASN1ConstrainedTag) CT.getField(i));
               FBodyList.add(BodyRef);
            } else {
               STag = (TElASN1SimpleTag) CT.getField(i);
               BodyRef = new TElBodyPartID();
               ((TElBodyPartID)BodyRef).loadFromTag(STag);
               FBodyList.add(BodyRef);
            }
         }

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
    * The Class argument is ignored; this always builds this class.
    */
   public static TElControlProcessedAttribute create__fpcvirtualclassmethod__(Class c) {
      TElControlProcessedAttribute result = null;
      result = new TElControlProcessedAttribute();
      return result;
   }

   /**
    * Creates the instance through a procedure variable bound by name to
    * create__fpcvirtualclassmethod__ on the given class.
    */
   public static TElControlProcessedAttribute create(Class c) {
      VirtualClassMethodProcVar procvar;
      procvar = new VirtualClassMethodProcVar();
      TElControlProcessedAttribute result = null;
      new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class<?>[]{Class.class}).fpcDeepCopy(procvar);
      result = (TElControlProcessedAttribute) ((VirtualClassMethodProcVar)procvar).invoke();
      return result;
   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Wraps the reflective call. invoke passes no arguments and casts the result to this class.
    */
   private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
      public VirtualClassMethodProcVar(Object inst, String methodName, Class<?>[] argTypes) {
         super(inst, methodName, argTypes);
      }

      public VirtualClassMethodProcVar(TMethod meth) {
         super(meth);
      }

      public VirtualClassMethodProcVar() {
      }

      public final TElControlProcessedAttribute invoke() {
         return (TElControlProcessedAttribute)this.invokeObjectFunc(new Object[0]);
      }
   }
}
