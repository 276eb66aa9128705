/*
 * Holds a content type OID and a content payload, and maps them to and from a SEQUENCE { OBJECT
 * IDENTIFIER, [0] { element } }. loadFromTag stores the full encoding of the single wrapped
 * element, header included, as the content bytes. saveToTag writes those bytes back with the
 * header suppressed, so a load followed by a save reproduces the element unchanged. The setters
 * copy their input, while the getters return the stored arrays themselves.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElContentInfo extends TObject {
   byte[] FContentType;

   byte[] FContent;

   protected final void loadFromTag(TElASN1ConstrainedTag Tag) {
      TElASN1ConstrainedTag Ct = null;
      TElASN1CustomTag St;
      int Sz;
      // 128 + 32 is the context-specific class bit plus the constructed bit with tag number 0,
      // that is an explicit [0] wrapper. Any other shape is rejected as invalid request data.
      if (Tag.getIsConstrained() && Tag.getCount() == 2 && Tag.getField(0).checkType((byte) 6, false)
            && Tag.getField(1).checkType((byte) (128 + 32), true)) {
         FContentType = ((TElASN1SimpleTag) Tag.getField(0)).getContent();
         Ct = (TElASN1ConstrainedTag) Tag.getField(1);
         if (Ct.getCount() == 1) {
            St = Ct.getField(0);
            FContent = new byte[0];
            Sz = 0;
            byte[][] toPass0 = new byte[1][];
            system.fpc_initialize_array_dynarr(toPass0, 0);
            byte[][] p0 = toPass0;
            p0[0] = FContent;
            int[] toPass1 = new int[1];
            toPass1[0] = Sz;
            // The first pass uses an empty buffer and a size of 0. Sz is passed by reference
            // through toPass1 and comes back with the length the element needs.
            St.saveToBuffer(p0, 0, toPass1);
            FContent = p0[0];
            Sz = toPass1[0];
            // Resizes to the reported length so the second pass has room to write the element.
            FContent = (byte[]) system.fpc_setlength_dynarr_generic(FContent, new byte[Sz], false, true);
            byte[][] toPass0a = new byte[1][];
            system.fpc_initialize_array_dynarr(toPass0a, 0);
            byte[][] p0a = toPass0a;
            p0a[0] = FContent;
            int[] toPass1a = new int[1];
            toPass1a[0] = Sz;
            St.saveToBuffer(p0a, 0, toPass1a);
            FContent = p0a[0];
            Sz = toPass1a[0];
            // Trims to the size the second pass reports as written.
            FContent = (byte[]) system.fpc_setlength_dynarr_generic(FContent, new byte[Sz], false, true);

         } else {
            throw new EElCertificateRequestError("Invalid full PKI request data");
         }

      } else {
         throw new EElCertificateRequestError("Invalid full PKI request data");
      }

   }

   protected final void saveToTag(TElASN1ConstrainedTag Tag) {
      TElASN1ConstrainedTag Ct = null;
      TElASN1SimpleTag St = null;
      // Forces the target tag to SEQUENCE, whatever id it had before, and appends the two fields.
      Tag.setTagId((byte) 48);
      St = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
      St.setTagId((byte) 6);
      St.setContent(FContentType);
      Ct = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
      Ct.setTagId((byte) (128 + 32));
      St = (TElASN1SimpleTag) Ct.getField(Ct.addField(false));
      // FContent already holds a complete encoded element, so it is written without a header.
      St.setWriteHeader(false);
      St.setContent(FContent);
   }

   public final void setContentType(byte[] V) {
      // Copies the input, so later changes to the caller's array do not affect the stored value.
      FContentType = SBUtils.cloneArray(V);
   }

   public final void setContent(byte[] V) {
      FContent = SBUtils.cloneArray(V);
   }

   public TElContentInfo() {
      FContentType = SBUtils.emptyArray();
      FContent = SBUtils.emptyArray();
   }

   @Override
   public void Destroy() {
      super.Destroy();
   }

   public byte[] getContentType() {
      byte[] result = new byte[0];
      result = FContentType;
      return result;
   }

   public byte[] getContent() {
      byte[] result = new byte[0];
      result = FContent;
      return result;
   }

   static {
      fpc_init_typed_consts_helper();
   }

   public static void fpc_init_typed_consts_helper() {
   }
}
