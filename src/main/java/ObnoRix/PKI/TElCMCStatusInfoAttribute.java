/*
 * Encodes and decodes a CMC status-info control attribute as an ASN.1 SEQUENCE. The SEQUENCE holds
 * an INTEGER status, a SEQUENCE of INTEGER body ids, an optional UTF8String status text, and an
 * optional choice of either an INTEGER failure code or a pending SEQUENCE of an OCTET STRING token
 * and a GeneralizedTime. saveToBuffer builds that tree from the fields and serialises it.
 * loadFromBuffer parses a buffer, checks each element's universal tag and fills the same fields.
 * It hands the optional choice to readOtherStatusInfo, which calls readFailInfo or readPendInfo
 * through a closure object carrying the instance; each of these sets one flag and clears the
 * other.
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
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElCMCStatusInfoAttribute
    extends TElControlAttribute
{
    /**
     * Body ids written as the inner SEQUENCE of INTEGERs; saveToBuffer throws when this is null or
     * empty.
     */
    int[] FBodyList;
    String FStatusString;
    boolean FHasFailInfo;
    boolean FHasPendInfo;

    /**
     * Returns the field itself, so changes made to the returned array alter what saveToBuffer
     * later writes.
     */
    public final int[] getBodyList()
    {
        int[] result = new int[0];
        result = FBodyList;
        return result;
    }

    public final void setBodyList(int[] Value)
    {
        FBodyList = SBUtils.cloneArray(Value);
    }

    @Override
    public byte[] getOID()
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_STATUS_INFO);
        return result;
    }

    public final String getStatusString()
    {
        String result = "";
        result = FStatusString;
        return result;
    }

    public final void setStatusString(String Value)
    {
        FStatusString = Value;
    }

    public final boolean getHasPendInfo()
    {
        boolean result = false;
        result = FHasPendInfo;
        return result;
    }

    public final void setHasPendInfo(boolean Value)
    {
        FHasPendInfo = Value;
    }

    public final boolean getHasFailInfo()
    {
        boolean result = false;
        result = FHasFailInfo;
        return result;
    }

    public final void setHasFailInfo(boolean Value)
    {
        FHasFailInfo = Value;
    }

    /**
     * Written by saveToBuffer only when HasFailInfo is true; the constructor starts it at 0.
     */
    public final int getFailInfo()
    {
        int result = 0;
        result = FFailInfo;
        return result;
    }

    public final void setFailInfo(int Value)
    {
        FFailInfo = Value;
    }

    /**
     * The returned object is the same one Destroy passes to freeAndNil.
     */
    public final TElPendInfo getPendInfo()
    {
        TElPendInfo result = null;
        result = FPendInfo;
        return result;
    }

    /**
     * Stores the reference as given; saveToBuffer reads its token and time only when HasPendInfo
     * is true and HasFailInfo is false.
     */
    public final void setPendInfo(TElPendInfo Value)
    {
        FPendInfo = Value;
    }

    /**
     * Releases the pending info, if any, before the base class teardown; the one-element array
     * passes the field by reference and whatever freeAndNil leaves there is copied back.
     */
    @Override
    public void Destroy()
    {
        if (FPendInfo != null)
        {

            Object[] __o = { FPendInfo };
            SBUtils.freeAndNil(__o);
            FPendInfo = (TElPendInfo) (__o[0]);
        }
        super.Destroy();
    }

    /**
     * Builds a temporary tag tree and returns whatever its saveToBuffer returns. For example,
     * status 0, body list {1, 2}, empty text and both flags false give SEQUENCE { INTEGER 0,
     * SEQUENCE { INTEGER 1, INTEGER 2 } }.
     */
    @Override
    public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
    {
        boolean result = false;
        Object __o1 = null;
        TElASN1ConstrainedTag CT;
        TElASN1SimpleTag STag;

        CT = null;
        STag = null;
        result = false;
        TElASN1ConstrainedTag CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
            CTag.setTagId((byte) 48);
            STag = (TElASN1SimpleTag) (CTag.getField(CTag.addField(false)));
            SBASN1Tree.asn1WriteInteger(STag, FCMCStatus);

            // The check runs before anything is serialised, so an empty body list aborts with an
            // exception and Buffer is left untouched.
            if ((FBodyList == null? 0 : FBodyList.length) == 0)
                throw new EElCertificateRequestError(
                    "BodyList property should contain at least one value");

            CT = (TElASN1ConstrainedTag) (CTag.getField(CTag.addField(true)));
            CT.setTagId((byte) 48);

            // The loop counter is 1-based, hence the i-1 index into the array.
            for (int i = 1; i <= (FBodyList == null? 0 : FBodyList.length);  i++)
            {
                STag = (TElASN1SimpleTag) (CT.getField(CT.addField(false)));
                SBASN1Tree.asn1WriteInteger(STag, FBodyList[i-1]);
            }
            // A null or empty string adds no element, so the optional text is omitted rather than
            // encoded as a zero-length UTF8String.
            if ((FStatusString == null? 0 : FStatusString.length()) > 0)
            {
                STag = (TElASN1SimpleTag) (CTag.getField(CTag.addField(false)));
                // The tag's own header is disabled and the bytes from writeUTF8String are used as
                // the element's content unchanged.
                STag.setWriteHeader(false);
                STag.setContent(SBASN1.writeUTF8String(FStatusString));
            }
            // If both flags are set, only the failure code is written, because the pending branch
            // is reached only when HasFailInfo is false.
            if (FHasFailInfo)
            {
                STag = (TElASN1SimpleTag) (CTag.getField(CTag.addField(false)));
                SBASN1Tree.asn1WriteInteger(STag, FFailInfo);
            }
            else 
                if (FHasPendInfo)
                {
                    // The pending SEQUENCE gets its token first and its time second, the same
                    // order readPendInfo expects.
                    CT = (TElASN1ConstrainedTag) (CTag.getField(CTag.addField(true)));
                    CT.setTagId((byte) 48);
                    STag = (TElASN1SimpleTag) (CT.getField(CT.addField(
                        false)));
                    STag.setWriteHeader(false);
                    STag.setContent(SBASN1.writeOctetString(FPendInfo.
                        getPendToken()));
                    STag = (TElASN1SimpleTag) (CT.getField(CT.addField(
                        false)));
                    STag.setWriteHeader(false);
                    STag.setContent(SBASN1.writeGeneralizedTime(FPendInfo.
                        getPendTime()));
                }
            result = CTag.saveToBuffer(Buffer, StartIndex, Size);
        }
        finally
        {

            // Runs even when the empty-body-list exception is thrown, so the temporary tree is
            // always released.
            Object[] __o = { CTag };
            SBUtils.freeAndNil(__o);
            CTag = (TElASN1ConstrainedTag) (__o[0]);
        }
        return result;
    }

    /**
     * Parses exactly one outer SEQUENCE. Any shape or tag mismatch throws
     * EElCertificateRequestError. Optional parts missing from the input do not reset StatusString,
     * the flags, FailInfo or PendInfo, so values from before the call remain.
     */
    @Override
    public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
    {
        // shared state for the nested read* helpers
        SBCMC_fpcNestedvarsClosure293 _fp = new SBCMC_fpcNestedvarsClosure293();
        Object __o = null;
        TElASN1ConstrainedTag SubCT, CT;
        TElASN1SimpleTag STag;
        TElASN1CustomTag TTag;
        int i;
        boolean CheckOtherStatusInfo;

        SubCT = null;
        CT = null;
        STag = null;
        TTag = null;
        CheckOtherStatusInfo = false;
        _fp.self = this;
        TElASN1ConstrainedTag CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
            if (!CTag.loadFromBuffer(Buffer, StartIndex, Size))
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");
            // The buffer must decode to a single constructed element, which is the status-info
            // SEQUENCE itself.
            if (CTag.getCount() != 1 || !CTag.getField(0).getIsConstrained())
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");
            SubCT = (TElASN1ConstrainedTag) (CTag.getField(0));
            // At least a primitive status and a constructed body list must be present before
            // either is read.
            if (SubCT.getCount() < 2 || SubCT.getField(0).
                getIsConstrained() || !SubCT.getField(1).getIsConstrained())
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");
            STag = (TElASN1SimpleTag) (SubCT.getField(0));
            if (!STag.checkType((byte) 2, false))
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");
            _fp.self.FCMCStatus = SBASN1Tree.asn1ReadInteger(STag);
            CT = (TElASN1ConstrainedTag) (SubCT.getField(1));
            if (!CT.checkType((byte) 48, true))
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");

            // Resizes the body list to the element count of the inner SEQUENCE, so the list length
            // always matches the input, including nested elements.
            _fp.self.FBodyList = (int[]) system.fpc_setlength_dynarr_generic(_fp.self.FBodyList,
        new int[CT.getCount()], false, true);
            for (i = 0; i <= CT.getCount() - 1; i++)
            {
                // Constructed entries are not read, so their slots receive no value from the
                // input.
                if (CT.getField(i).getIsConstrained())
                    continue;
                STag = (TElASN1SimpleTag) (CT.getField(i));
                _fp.self.FBodyList[i] = SBASN1Tree.asn1ReadInteger(STag);
            }

            // Field 2 is either the status text or, if it is not a UTF8String (tag 12), the
            // fail/pend choice itself.
            if (SubCT.getCount() > 2)
            {
                TTag = (TElASN1CustomTag) (SubCT.getField(2));
                if (!TTag.checkType((byte) 12, false))
                    readOtherStatusInfo(_fp, TTag);
                else
                {
                    CheckOtherStatusInfo = true;
                    STag = (TElASN1SimpleTag) (TTag);
                    _fp.self.FStatusString = SBStrUtils.utf8ToStr(STag.
                        getContent());
                }
                // A fourth field is examined only after a status text was found. With three fields
                // where the third is the choice, nothing further is read.
                if (CheckOtherStatusInfo && SubCT.getCount() == 4)
                    readOtherStatusInfo(_fp,
                        (TElASN1CustomTag) (SubCT.getField(3)));
            }
        }
        finally
        {
            Object[] __o2 = { CTag };
            SBUtils.freeAndNil(__o2);
            CTag = (TElASN1ConstrainedTag) (__o2[0]);
        }
    }

    /**
     * Stores the failure code and makes failure the active choice by clearing the pending flag.
     */
    public static final void readFailInfo(SBCMC_fpcNestedvarsClosure293 _fp, TElASN1SimpleTag Tag)
    {
        _fp.self.FFailInfo = SBASN1Tree.asn1ReadInteger(Tag);
        _fp.self.FHasPendInfo = false;
        _fp.self.FHasFailInfo = true;
    }

    /**
     * Expects Tag to hold at least two fields: an OCTET STRING token followed by a
     * GeneralizedTime. On success it makes pending the active choice.
     */
    public static final void readPendInfo(SBCMC_fpcNestedvarsClosure293 _fp, TElASN1ConstrainedTag Tag)
    {
        TElASN1SimpleTag STag;

        STag = null;
        // A fresh object replaces the field before validation, so a failed read leaves the field
        // holding whatever freeAndNil leaves there.
        _fp.self.FPendInfo = new TElPendInfo();
        try
        {
            STag = (TElASN1SimpleTag) (Tag.getField(0));
            if (!STag.checkType((byte) 4, false))
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");
            _fp.self.FPendInfo.FPendToken = STag.getContent();
            STag = (TElASN1SimpleTag) (Tag.getField(1));
            // The time must carry tag 24 (GeneralizedTime); its raw content bytes are turned into
            // a string before conversion.
            if (!STag.checkType((byte) 24, false))
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");
            _fp.self.FPendInfo.FPendTime = SBUtils.generalizedTimeToDateTime(SBUtils.
                stringOfBytes(STag.getContent()));
            _fp.self.FHasPendInfo = true;
            _fp.self.FHasFailInfo = false;
        }
        catch (Throwable __ex)
        {
            {

                // Releases the partly filled pending info and rethrows the original exception.
                Object[] __o3 = { _fp.self.FPendInfo };
                SBUtils.freeAndNil(__o3);
                _fp.self.FPendInfo = (TElPendInfo) (__o3[0]);
            }
            throw __ex;
        }
    }

    /**
     * An INTEGER element becomes the failure code and a SEQUENCE element becomes the pending info.
     * An element of any other type is ignored without error and leaves the previous values
     * unchanged.
     */
    public static final void readOtherStatusInfo(SBCMC_fpcNestedvarsClosure293 _fp, TElASN1CustomTag Tag)
    {
        TElASN1ConstrainedTag CT = null;
        if (Tag.checkType((byte) 2, false))
        {
            readFailInfo(_fp, (TElASN1SimpleTag)Tag);
        }
        else if (Tag.checkType((byte) 48, true))
        {
            CT = (TElASN1ConstrainedTag)Tag;
            // The pending SEQUENCE must have exactly two elements, with an OCTET STRING first;
            // readPendInfo checks the second.
            if (CT.getCount() != 2)
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");
            if (!CT.getField(0).checkType((byte) 4, false))
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");
            readPendInfo(_fp, CT);
        }
    }

    int FCMCStatus;
    int FFailInfo;
    TElPendInfo FPendInfo;

    public final int getCMCStatus()
    {
        int result;

        result = FCMCStatus;
        return result;
    }

    /**
     * Routes through setCMSStatus, which performs the actual store.
     */
    public final void setCMCStatus(int Value)
    {
        setCMSStatus(Value);
    }

    final void setCMSStatus(int Value)
    {
        FCMCStatus = Value;
    }

    /**
     * Ignores _cls and always returns a new TElCMCStatusInfoAttribute; create reaches it by name.
     */
    public static TElCMCStatusInfoAttribute create__fpcvirtualclassmethod__(Class _cls)
    {
        TElCMCStatusInfoAttribute result;
        Object __o1 = null;

        result = (TElCMCStatusInfoAttribute) (new TElCMCStatusInfoAttribute());
        return result;
    }

    /**
     * Procedure-variable wrapper used by create to call a static factory and cast its result to
     * this class.
     */
    private static final class VirtualClassMethodPv
        extends
            FpcBaseProcVarType
    {
        public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodPv(TMethod meth)
        {
            super(meth);
        }

        public VirtualClassMethodPv() {}

        public final TElCMCStatusInfoAttribute invoke()
        {
            TElCMCStatusInfoAttribute result;

            Object[] __params = {  };
            result = (TElCMCStatusInfoAttribute)invokeObjectFunc(__params);
            return result;
        }
    }

    /**
     * Binds a procedure variable to the static method named create__fpcvirtualclassmethod__ on
     * _cls, with one Class parameter type, then returns the object its invoke call yields.
     */
    public static TElCMCStatusInfoAttribute create(Class _cls)
    {
        TElCMCStatusInfoAttribute result;
        VirtualClassMethodPv procVar1 = new VirtualClassMethodPv();
        Object __o = null;

        Class[] argTypes = { Class.class };
        ((VirtualClassMethodPv)(new VirtualClassMethodPv(_cls, "create__fpcvirtualclassmethod__", argTypes))).fpcDeepCopy(procVar1);
        result = procVar1.invoke();
        return result;
    }

    /**
     * Starts with an empty body list and empty text, so saveToBuffer throws until a body list is
     * set.
     */
    public TElCMCStatusInfoAttribute()
    {
        super();
        FBodyList = new int[0];
        FStatusString = "";
        FHasFailInfo = false;
        FHasPendInfo = false;
        FFailInfo = 0;
        FPendInfo = null;
    }

    /**
     * Empty; the static initialiser still calls it when the class is loaded.
     */
    public static void fpc_init_typed_consts_helper()
    {

    }

    static
    {
        fpc_init_typed_consts_helper();
    }
}
