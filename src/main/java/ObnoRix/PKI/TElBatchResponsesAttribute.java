/*
 * Holds a list of integers and converts it to and from bytes as an ASN.1 SEQUENCE (tag 48) of
 * INTEGER (tag 2) elements, identified by a fixed OID constant. The setter stores a clone of the
 * caller's array. saveToBuffer and loadFromBuffer each build a temporary tag tree and free it in a
 * finally block. Instances come from create, which dispatches by name to a static factory on the
 * requested class.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElBatchResponsesAttribute extends TElControlAttribute 
{
    public byte[] getOID()
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_BATCH_RESPONSES);
        return result;
    }

    int[] FBodyPartList = new int[0];

    /**
     * Returns the stored array itself, not a copy, so a caller that edits it changes what
     * saveToBuffer writes.
     */
    public final int[] getBodyPartList()
    {
        int[] result = new int[0];
        result = FBodyPartList;
        return result;
    }


    /**
     * Cloning keeps later edits to the caller's array from reaching the stored list.
     */
    public final void setBodyPartList(int[] Value)
    {
        FBodyPartList = SBUtils.cloneArray(Value);
    }


    /**
     * Releases the list through a one-element holder so the helper can replace the reference, then
     * writes the holder's value back before the parent cleanup runs.
     */
    public void Destroy()
    {
        {int[][] rlres = new int[1][];system.fpc_initialize_array_dynarr(rlres,0);int[][] array_ref = rlres;array_ref[0] = FBodyPartList;SBUtils.releaseArray(array_ref);FBodyPartList = array_ref[0];}
        super.Destroy();
    }


    /**
     * Adds one INTEGER child per entry to a new SEQUENCE and returns what that tag's own
     * saveToBuffer reports. A null or empty list gives a stop value of -1, so the loop never runs
     * and an empty SEQUENCE is written.
     */
    public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
    {
        boolean result = false;
        TElASN1ConstrainedTag CTag = (TElASN1ConstrainedTag)(null);
        TElASN1SimpleTag STag = (TElASN1SimpleTag)(null);
        int i = 0;
        {CTag = TElASN1ConstrainedTag.createInstance();try {CTag.setTagId((byte) 48);
            {int _stop=(FBodyPartList!= null? FBodyPartList .length:0)-1;int _step=1;i = 0+_step-1;for (;_step > 0 ? i<=_stop : i>=_stop;i+=_step){STag = (TElASN1SimpleTag)(CTag.getField(CTag.addField(false)));SBASN1Tree.asn1WriteInteger(STag, FBodyPartList[i]);}}
            result = CTag.saveToBuffer(Buffer, StartIndex, Size);
        }
        finally { Object[] obj_ref = new Object[1];obj_ref[0] = CTag;SBUtils.freeAndNil(obj_ref);CTag = (TElASN1ConstrainedTag)obj_ref[0]; }
}
        return result;
    }


    /**
     * Requires a successful parse with exactly one top-level element that is a SEQUENCE, and
     * requires every child to be an INTEGER; any mismatch throws EElCertificateRequestError with
     * the same message.
     */
    public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
    {
        TElASN1ConstrainedTag CTag = (TElASN1ConstrainedTag)(null);
        TElASN1ConstrainedTag SubCT = (TElASN1ConstrainedTag)(null);
        TElASN1SimpleTag STag = (TElASN1SimpleTag)(null);
        int i = 0;
        int j = 0;
        {CTag = TElASN1ConstrainedTag.createInstance();try {
            if (!(CTag.loadFromBuffer(Buffer, StartIndex, Size)) || (CTag.getCount() != 1))
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            SubCT = (TElASN1ConstrainedTag)(CTag.getField(0));
            if (!(SubCT.checkType((byte) 48, true)))
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            // The list is sized to the child count before any child is checked, so a failing child
            // leaves it at that size with only the earlier entries filled in by this call.
            FBodyPartList = (int[])system.fpc_setlength_dynarr_generic(FBodyPartList,new int[SubCT.getCount()] , false, true);
            {int _stop=SubCT.getCount()-1;int _step=1;i = 0+_step-1;for (;_step > 0 ? i<=_stop : i>=_stop;i+=_step){{
                STag = (TElASN1SimpleTag)(SubCT.getField(i));
                if (!(STag.checkType((byte) 2, false)))
                    throw new EElCertificateRequestError("Control attribute values is corrupted");
                j = SBASN1Tree.asn1ReadInteger(STag);
                FBodyPartList[i] = j; 
                }
            }
            }
        }
        finally { Object[] obj_ref = new Object[1];obj_ref[0] = CTag;SBUtils.freeAndNil(obj_ref);CTag = (TElASN1ConstrainedTag)obj_ref[0]; }
}
    }


    public static void fpc_init_typed_consts_helper()
    {
    }
    /**
     * Binds a procedure variable to create__fpcvirtualclassmethod__ on the given class, copies it
     * into pv and invokes it, so the class argument decides which factory runs.
     */
    public static TElBatchResponsesAttribute create(Class c)
    {
        TElBatchResponsesAttribute result = null;

        class __fpc_virtualclassmethod_pv_t1070 extends FpcBaseProcVarType
        {
            public final TElBatchResponsesAttribute invoke()
            {
                TElBatchResponsesAttribute result = null;
                result = (TElBatchResponsesAttribute)(((FpcBaseProcVarType)this).invokeObjectFunc(new Object[0]));
                return result;
            }

            public __fpc_virtualclassmethod_pv_t1070(TMethod m)
            {
                super(m);
            }

            public __fpc_virtualclassmethod_pv_t1070(Object Sender, String methodName, Class[] params)
            {
                super(Sender, methodName, params);
            }

            public __fpc_virtualclassmethod_pv_t1070()
            {
            }

        }
        {__fpc_virtualclassmethod_pv_t1070 pv = new __fpc_virtualclassmethod_pv_t1070();new __fpc_virtualclassmethod_pv_t1070((Object)c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);result = pv.invoke();}
        return result;
    }


    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * Ignores its class argument and always builds a plain instance of this class.
     */
    public static TElBatchResponsesAttribute create__fpcvirtualclassmethod__(Class _self)
    {
        TElBatchResponsesAttribute result;

        result = new TElBatchResponsesAttribute();
            
        return result;
    }

}
