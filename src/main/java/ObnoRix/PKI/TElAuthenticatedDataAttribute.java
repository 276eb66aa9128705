/*
 * Models a CMC control attribute whose whole value is one ASN.1 INTEGER, held in FAuthPublish, and
 * getOID names the attribute type by a constant from SBConstants. saveToBuffer encodes the integer
 * as a single INTEGER tag. loadFromBuffer parses it back and throws EElCertificateRequestError on
 * anything other than exactly one top-level INTEGER, so the two methods round-trip the same value.
 * create(Class) builds instances indirectly: it binds a method reference to
 * create__fpcvirtualclassmethod__ on the given class and invokes it.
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

public class TElAuthenticatedDataAttribute extends TElControlAttribute
{
    static
    {
        fpc_init_typed_consts_helper();
    }

    public TElAuthenticatedDataAttribute()
    {
        super();
        // Zero is the value encoded if the setter is never called and nothing is loaded.
        this.FAuthPublish = 0;
    }

    public final int getAuthPublish()
    {
        int Result = 0;
        Result = this.FAuthPublish;
        return Result;
    }

    public final void setAuthPublish(int Value)
    {
        this.FAuthPublish = Value;
    }

    public byte[] getOID()
    {
        byte[] Result = new byte[0];
        Result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_AUTH_DATA);
        return Result;
    }

    /**
     * Encodes FAuthPublish into a temporary simple tag and lets that tag write itself at
     * StartIndex. Size is passed straight through, and the result is the tag's own success flag.
     * The finally block frees the tag whether writing succeeds, fails or throws.
     */
    public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
    {
        boolean Result = false;
        Object V = null;
        TElASN1SimpleTag STag = null;
        STag = TElASN1SimpleTag.createInstance();
        try
        {
            SBASN1Tree.asn1WriteInteger(STag, this.FAuthPublish);
            Result = STag.saveToBuffer(Buffer, StartIndex, Size);
            V = null;
        }
        finally
        {
            V = null;
            Object[] tempObj = new Object[1];
            tempObj[0] = STag;
            SBUtils.freeAndNil(tempObj);
            STag = (TElASN1SimpleTag)(tempObj[0]);
        }
        return Result;
    }

    /**
     * FAuthPublish is replaced only after both checks pass, so on a corrupt buffer the previous
     * value stays and the EElCertificateRequestError propagates after CTag is freed.
     */
    public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
    {
        Object V = null;
        TElASN1ConstrainedTag CTag = null;
        TElASN1SimpleTag STag = null;
        CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
            // CTag is a container for the top-level elements parsed from Size bytes at StartIndex.
            // A parse failure, or any count other than one, is treated as corruption; two
            // concatenated INTEGERs are an example.
            if (!CTag.loadFromBuffer(Buffer, StartIndex, Size) || CTag.getCount() != 1)
            {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            STag = (TElASN1SimpleTag)(CTag.getField(0));
            // ASN.1 INTEGER tag
            if (!STag.checkType((byte) 2, false))
            {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            this.FAuthPublish = SBASN1Tree.asn1ReadInteger(STag);
            V = null;
        }
        finally
        {
            V = null;
            Object[] tempObj = new Object[1];
            tempObj[0] = CTag;
            SBUtils.freeAndNil(tempObj);
            CTag = (TElASN1ConstrainedTag)(tempObj[0]);
        }
    }

    public static TElAuthenticatedDataAttribute create__fpcvirtualclassmethod__(Class _self)
    {
        TElAuthenticatedDataAttribute result;
        Object V = null;
        V = null;
        result = new TElAuthenticatedDataAttribute();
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

        public final TElAuthenticatedDataAttribute invoke()
        {
            TElAuthenticatedDataAttribute result = null;
            Object[] args = new Object[0];
            args = new Object[0];
            result = (TElAuthenticatedDataAttribute)(invokeObjectFunc(args));
            return result;
        }
    }

    /**
     * Binds a procedure variable by name to the static create__fpcvirtualclassmethod__, which
     * takes one Class parameter, resolved against _self. It copies that variable into the local
     * holder and invokes it, so the object comes from that class method rather than from a
     * constructor call here.
     */
    public static TElAuthenticatedDataAttribute create(Class _self)
    {
        TElAuthenticatedDataAttribute result;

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
        result = (TElAuthenticatedDataAttribute)((local.createLocal).invoke());
        return result;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    /**
     * The integer carried by the attribute; it is set through setAuthPublish or loadFromBuffer and
     * read by saveToBuffer.
     */
    int FAuthPublish;
}
