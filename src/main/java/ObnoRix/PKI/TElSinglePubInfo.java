/*
 * Holds one publication-info entry, made up of a method integer and an optional general-name
 * location. It reads and writes this entry as an ASN.1 SEQUENCE. loadFromTag checks the layout and
 * throws EElCertificateRequestError on any mismatch. saveToTag writes the location only when it is
 * set, so one or two fields are produced.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElGeneralName;
import ObnoRix.Base.TSBBaseObject;

public class TElSinglePubInfo extends TSBBaseObject {
    int FPubMethod;
    TElGeneralName FPubLocation;

    public final int getPubMethod() {
        int result;
        result = 0;
        result = FPubMethod;
        return result;
    }

    public final void setPubMethod(int Value) {
        FPubMethod = Value;
    }

    public final TElGeneralName getPubLocation() {
        TElGeneralName result;
        result = null;
        result = FPubLocation;
        return result;
    }

    public final void setPubLocation(TElGeneralName Value) {
        FPubLocation = Value;
    }

    /**
     * Accepts a SEQUENCE of one or two fields whose first field is an INTEGER; a count of 3 fails.
     * FPubMethod and FPubLocation may already be assigned when a later check fails and the
     * exception is thrown.
     */
    protected final void loadFromTag(TElASN1ConstrainedTag Tag) {
        TElASN1SimpleTag STag;
        boolean Result;
        Result = false;
        STag = null;

        // SEQUENCE (0x30) holding one or two fields
        Result = Tag.checkType((byte) 48, true) && (Tag.getCount() >= 1) && (Tag.getCount() <= 2);

        if (Result) {
            // Reading the publication method, an INTEGER (0x02)

            Result = Result && (Tag.getField(0).checkType((byte) 2, false));

            if (Result) {
                STag = (TElASN1SimpleTag) Tag.getField(0);
                FPubMethod = SBASN1Tree.asn1ReadInteger(STag);

                if (Tag.getCount() == 2) {
                    FPubLocation = new TElGeneralName();
                    Result = Result && (FPubLocation.loadFromTag(Tag.getField(1)));
                }
            }
        }

        if (!Result)    {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
        }        
    }

    /**
     * Writes the integer as the first field and appends the location as the second only when it is
     * non-null, matching the 1 or 2 field counts that loadFromTag accepts.
     */
    protected final void saveToTag(TElASN1ConstrainedTag Tag)   {
        TElASN1SimpleTag STag;
        STag = null;
        Tag.setTagId((byte) 48);
        STag = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
        SBASN1Tree.asn1WriteInteger(STag, FPubMethod);

        if (FPubLocation != null) {
            STag = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
            FPubLocation.saveToTag(STag);
        }
    }

    /**
     * The location is owned by this object and freed with it.
     */
    public void Destroy()   {
        if (FPubLocation != null) {
            Object[] pubLocationRef = new Object[] {FPubLocation};
            SBUtils.freeAndNil(pubLocationRef);
            FPubLocation = (TElGeneralName) pubLocationRef[0];
        }
        super.Destroy();
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }
}
