/*
 * Models a CMC control attribute that carries a list of body part identifiers as an ASN.1 SEQUENCE
 * of INTEGERs; getOID names the type by a constant from SBConstants. saveToBuffer builds the
 * SEQUENCE from FBodyPartList and writes it at StartIndex. loadFromBuffer rebuilds the list from
 * exactly one top-level SEQUENCE whose children are all INTEGERs, and throws
 * EElCertificateRequestError on any other shape. Destroy releases the list, and create(Class)
 * builds instances through a method reference bound to create__fpcvirtualclassmethod__.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElBatchRequestsAttribute extends TElControlAttribute
{
    static
    {
        fpc_init_typed_consts_helper();
    }

    public TElBatchRequestsAttribute()
    {
        super();
        this.FBodyPartList = new int[0];
    }

    /**
     * Returns the stored array itself, so changes made through the result alter the attribute,
     * whereas the setter stores a clone.
     */
    public final int[] getBodyPartList()
    {
        int[] Result = new int[0];
        Result = this.FBodyPartList;
        return Result;
    }

    public final void setBodyPartList(int[] Value)
    {
        this.FBodyPartList = SBUtils.cloneArray(Value);
    }

    public byte[] getOID()
    {
        byte[] Result = new byte[0];
        Result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_BATCH_REQUESTS);
        return Result;
    }

    public void Destroy()
    {
        int[][] tempArr = new int[1][];
        system.fpc_initialize_array_dynarr(tempArr, 0);
        tempArr[0] = this.FBodyPartList;
        SBUtils.releaseArray(tempArr);
        this.FBodyPartList = tempArr[0];
        super.Destroy();
    }

    /**
     * Each list entry becomes one INTEGER child, in order, so {1, 2} is written as a SEQUENCE of
     * INTEGER 1 and INTEGER 2. An empty or null list gives an empty SEQUENCE. Size goes straight
     * to CTag.saveToBuffer, whose success flag is returned, and CTag is freed either way.
     */
    public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
    {
        boolean Result = false;
        Object V = null;
        TElASN1SimpleTag STag = null;
        int i = 0;
        STag = null;
        i = 0;
        TElASN1ConstrainedTag CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
            // ASN.1 SEQUENCE tag
            CTag.setTagId((byte) 48);
            for (i = 0; i <= ((this.FBodyPartList != null ? this.FBodyPartList.length : 0) - 1); i++)
            {
                // addField returns the index of the new child, and getField fetches that child so
                // it can be filled.
                STag = (TElASN1SimpleTag)(CTag.getField(CTag.addField(false)));
                SBASN1Tree.asn1WriteInteger(STag, this.FBodyPartList[i]);
            }
            Result = CTag.saveToBuffer(Buffer, StartIndex, Size);
            V = null;
        }
        finally
        {
            V = null;
            STag = null;
            Object[] tempObj = new Object[1];
            tempObj[0] = CTag;
            SBUtils.freeAndNil(tempObj);
            CTag = (TElASN1ConstrainedTag)(tempObj[0]);
        }
        return Result;
    }

    public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
    {
        Object V = null;
        TElASN1ConstrainedTag SubCT = null;
        TElASN1SimpleTag STag = null;
        int i = 0;
        int temp = 0;
        SubCT = null;
        STag = null;
        i = 0;
        TElASN1ConstrainedTag CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
            // CTag holds the top-level elements parsed from Size bytes at StartIndex. A parse
            // failure, or any count other than one, counts as corruption.
            if (!CTag.loadFromBuffer(Buffer, StartIndex, Size) || CTag.getCount() != 1)
            {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            SubCT = (TElASN1ConstrainedTag)(CTag.getField(0));
            // ASN.1 SEQUENCE tag
            if (!SubCT.checkType((byte) 48, true))
            {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            // The list is resized to the child count before any child is checked. If an INTEGER
            // check fails partway, FBodyPartList is already at the new length with only the
            // earlier entries read. An empty SEQUENCE yields an empty list.
            this.FBodyPartList = (int[])(system.fpc_setlength_dynarr_generic(this.FBodyPartList, new int[SubCT.getCount()], false, true));
            for (i = 0; i <= (SubCT.getCount() - 1); i++)
            {
                STag = (TElASN1SimpleTag)(SubCT.getField(i));
                // ASN.1 INTEGER tag
                if (!STag.checkType((byte) 2, false))
                {
                    throw new EElCertificateRequestError("Control attribute values is corrupted");
                }
                temp = SBASN1Tree.asn1ReadInteger(STag);
                this.FBodyPartList[i] = temp;
            }
            V = null;
        }
        finally
        {
            V = null;
            SubCT = null;
            STag = null;
            Object[] tempObj = new Object[1];
            tempObj[0] = CTag;
            SBUtils.freeAndNil(tempObj);
            CTag = (TElASN1ConstrainedTag)(tempObj[0]);
        }
    }

    public static TElBatchRequestsAttribute create__fpcvirtualclassmethod__(Class _self)
    {
        TElBatchRequestsAttribute result;
        Object V = null;
        V = null;
        result = new TElBatchRequestsAttribute();
        return result;
    }

    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateProcVar()
        {
            super();
        }

        public final TElBatchRequestsAttribute invoke()
        {
            TElBatchRequestsAttribute result = null;
            Object[] args = new Object[0];
            args = new Object[0];
            result = (TElBatchRequestsAttribute)(invokeObjectFunc(args));
            return result;
        }
    }

    /**
     * Builds the instance the same way as TElAuthenticatedDataAttribute.create. A procedure
     * variable bound by name to create__fpcvirtualclassmethod__, which takes one Class parameter,
     * on _self is copied into a local holder and invoked.
     */
    public static TElBatchRequestsAttribute create(Class _self)
    {
        TElBatchRequestsAttribute result;

        class CreateInternalClass
        {
            private CreateProcVar createLocal;

            public CreateInternalClass()
            {
                createLocal = new CreateProcVar();
            }
        }

        CreateInternalClass local = new CreateInternalClass();
        Object V = null;
        V = null;
        Class[] tempArr = new Class[] {Class.class};
        (new CreateProcVar(_self, "create__fpcvirtualclassmethod__", tempArr)).fpcDeepCopy(local.createLocal);
        result = (TElBatchRequestsAttribute)((local.createLocal).invoke());
        return result;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    /**
     * Body part identifiers, kept in the order in which they are encoded and decoded.
     */
    int[] FBodyPartList;
}
