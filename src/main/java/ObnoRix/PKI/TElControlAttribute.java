/*
 * Base type for CMC control attributes that wraps a tagged attribute and its values.
 * createInstance asks SBCMC for the subclass that matches the tagged attribute's OID and falls
 * back to this base class. loadFromTagged must then be called: it keeps the tagged attribute for
 * getValue and getValueCount, and decodes its value through loadFromBuffer only when the OID
 * matches getOID. In the base class, saveToBuffer and loadFromBuffer throw "Not implemented".
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElControlAttribute extends TSBBaseObject {
   /**
    * Source attribute passed to loadFromTagged. Destroy only drops this reference and does not
    * free the object.
    */
   TElTaggedAttribute FTaggedAttr;

   public final byte[] getValue(int Index) {
      byte[] result;
      result = new byte[0];
      // Unlike getValueCount, this assumes loadFromTagged has run, because FTaggedAttr is
      // dereferenced without a null check.
      if ((Index >= 0) && (FTaggedAttr.getAttrValues().getCount() > Index)) {
         result = ((TElAttributeValue) FTaggedAttr.getAttrValues().getItem(Index)).getValue();
      } else {
         // Rethrows the checked Exception unchanged through throwUnchecked, so callers receive it
         // without a declared throws clause.
         throw throwUnchecked(new Exception("Index out of range"));
      }
      return result;
   }

   public final int getValueCount() {
      int result = 0;
      if (FTaggedAttr != null) {
         result = FTaggedAttr.getAttrValues().getCount();
      } else {
         result = 0;
      }
      return result;
   }

   /**
    * Subclasses override this to return their own OID, which loadFromTagged uses to decide whether
    * to decode.
    */
   public byte[] getOID() {
      byte[] result = new byte[0];
      result = SBUtils.emptyArray();
      return result;
   }

   public TElControlAttribute() {
      FTaggedAttr = null;
   }

   @Override
   public void Destroy() {
      FTaggedAttr = null;
      super.Destroy();
   }

   /**
    * The class argument is not used. The method only constructs the object; its values are filled
    * later by loadFromTagged.
    */
   public static TElControlAttribute createInstance(Class<? extends TElControlAttribute> c, TElTaggedAttribute Tagged) {
      TElControlAttribute result = null;
      result = SBCMC.createAttributeByOID(Tagged.getAttrType());
      if (result == null) {
         result = new TElControlAttribute();
      }
      return result;
   }

   public void loadFromTagged(TElTaggedAttribute Tagged) {
      TElAttributeValue V = null;
      // Stored before any checks, so raw values stay readable even when nothing is decoded,
      // including for unrecognized attributes.
      FTaggedAttr = Tagged;
      // Zero values, several values, or a type that differs from getOID all leave the object
      // undecoded, and no error is raised.
      if (Tagged.getAttrValues().getCount() != 1) {
      } else {
         if (!SBUtils.compareMem(Tagged.getAttrType(), getOID())) {
         } else {
            V = (TElAttributeValue) Tagged.getAttrValues().getItem(0);
            byte[] value = V.getValue();
            // A null value is passed on as a length of 0.
            loadFromBuffer(value, 0, value != null ? value.length : 0);
         }

      }

   }

   /**
    * Subclasses override this pair; calling either one on the base class always throws.
    */
   public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
      boolean result = false;
      throw new EElCertificateRequestError("Not implemented");
   }

   public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
      throw new EElCertificateRequestError("Not implemented");
   }

   static {
      fpc_init_typed_consts_helper();
   }

   public static void fpc_init_typed_consts_helper() {
   }

   public static TElControlAttribute create__fpcvirtualclassmethod__(Class<? extends TElControlAttribute> c) {
      TElControlAttribute result = null;
      result = new TElControlAttribute();
      return result;
   }

   /**
    * Creates the instance through a procedure variable bound by name to
    * create__fpcvirtualclassmethod__ on the given class.
    */
   public static TElControlAttribute create(Class<? extends TElControlAttribute> c) {
      VirtualClassMethodProcVar procvar;
      procvar = new VirtualClassMethodProcVar();
      TElControlAttribute result = null;
      new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class<?>[]{Class.class}).fpcDeepCopy(procvar);
      result = (TElControlAttribute) ((VirtualClassMethodProcVar)procvar).invoke();
      return result;
   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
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

      public final TElControlAttribute invoke() {
         return (TElControlAttribute)this.invokeObjectFunc(new Object[0]);
      }
   }
}
