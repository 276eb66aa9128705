/*
 * Holds a sequence of integers and writes it into a caller-supplied constrained tag as a SEQUENCE
 * (tag 48) of INTEGER children, reading it back child by child in the same order. Unlike
 * TElBodyPartID it needs a constrained tag, and saving refuses an empty path.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.system;

public class TElBodyPartPath extends TElBodyPartReference 
{
    int[] FBodyPartPath;

    /**
     * Returns the stored array itself, so edits by the caller change the stored path.
     */
    public final int[] getBodyPartPath()
    {
        int[] result = new int[0];
        result = FBodyPartPath;
        return result;
    }


    public final void setBodyPartPath(int[] Value)
    {
        FBodyPartPath = SBUtils.cloneArray(Value);
    }


    /**
     * The empty-path check runs before the tag-type check, so an empty path fails with the "at
     * least one value" message even when the tag is also of the wrong kind.
     */
    protected void saveToTag(TElASN1CustomTag Tag)
    {
        TElASN1ConstrainedTag CTag = (TElASN1ConstrainedTag)(null);
        TElASN1SimpleTag STag = (TElASN1SimpleTag)(null);
        int i = 0;
        if ((FBodyPartPath!= null? FBodyPartPath .length:0) == 0)
            throw new EElCertificateRequestError("BodyPartPath property should contain at least one value");
        if (!(Tag instanceof TElASN1ConstrainedTag))
            throw new EElCertificateRequestError("Wrong ASN.1 tag type");
        CTag = (TElASN1ConstrainedTag)(Tag);
        CTag.setTagId((byte) 48);
        {int _stop=(FBodyPartPath!= null? FBodyPartPath .length:0)-1;int _step=1;i = 0+_step-1;for (;_step > 0 ? i<=_stop : i>=_stop;i+=_step){STag = (TElASN1SimpleTag)(CTag.getField(CTag.addField(false)));SBASN1Tree.asn1WriteInteger(STag, FBodyPartPath[i]);}}
    }


    /**
     * Reads every child of the container as an integer, in order, into an array sized to the child
     * count; an empty container yields an empty path, which saveToTag would then refuse.
     */
    protected void loadFromTag(TElASN1CustomTag Tag)
    {
        TElASN1ConstrainedTag CTag = (TElASN1ConstrainedTag)(null);
        TElASN1SimpleTag STag = (TElASN1SimpleTag)(null);
        int i = 0;
        int j = 0;
        if (!(Tag instanceof TElASN1ConstrainedTag))
            throw new EElCertificateRequestError("Wrong ASN.1 tag type");
        CTag = (TElASN1ConstrainedTag)(Tag);
        FBodyPartPath = (int[])system.fpc_setlength_dynarr_generic(FBodyPartPath,new int[CTag.getCount()] , false, true);
        {int _stop=CTag.getCount()-1;int _step=1;i = 0+_step-1;for (;_step > 0 ? i<=_stop : i>=_stop;i+=_step){{
            STag = (TElASN1SimpleTag)(CTag.getField(i));
            j = SBASN1Tree.asn1ReadInteger(STag);
            FBodyPartPath[i] = j; 
            }
        }
        }
    }


    public TElBodyPartPath()
    {
        super();
        // Starts empty, so saving before a path is set throws.
        FBodyPartPath = new int[0];
    }


    /**
     * Stores the given array as is, without the clone that setBodyPartPath makes, so the caller
     * and this object share it.
     */
    public TElBodyPartPath(int[] Value)
    {
        super();
        FBodyPartPath = Value;
    }


    public void Destroy()
    {
        {int[][] rlres = new int[1][];system.fpc_initialize_array_dynarr(rlres,0);int[][] array_ref = rlres;array_ref[0] = FBodyPartPath;SBUtils.releaseArray(array_ref);FBodyPartPath = array_ref[0];}
        super.Destroy();
    }


    public static void fpc_init_typed_consts_helper()
    {
    }
    static
    {
        fpc_init_typed_consts_helper();
    }

}
