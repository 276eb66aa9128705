/*
 * Holds a collection of revocation data (CRLs, OCSP responses and one optional other-type entry)
 * and converts it to and from a DER-encoded value for a CMS property. getValue builds an ASN.1
 * SEQUENCE with context-tagged [0], [1] and [2] parts from the lists, and setValue parses such a
 * SEQUENCE back into them. The add, remove, clear and other-rev setters set FRecalculateValue so
 * that the next getValue re-encodes the value. setValue clears it so that getValue hands back the
 * stored FValue instead of rebuilding it.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.system;

/**
 * Each entry in FCRLs and FOCSPResponses is created by addCRL or addOCSPResponse and owned by this
 * object; the list index is the handle callers pass to the getters and removers.
 */
public class TElCMSRevocationValues extends TElCMSProperty
{
    
    
    /**
     * Holds TElAbstractCRL objects; clearCRLs and removeCRL call Free on them before dropping them
     * from the list.
     */
    protected ArrayList FCRLs = new ArrayList();
    /**
     * Holds TElOCSPResponse objects; removeOCSPResponse and clearOCSPResponses only remove them
     * from the list.
     */
    protected ArrayList FOCSPResponses = new ArrayList();
    /**
     * Content bytes of the OBJECT IDENTIFIER of the [2] entry; the [2] part is written only when
     * this array is non-empty.
     */
    protected byte[] FOtherRevType;
    /**
     * Complete encoding of the [2] value, including its own tag and length, because it is emitted
     * with the header turned off.
     */
    protected byte[] FOtherRevValues;
    
    static
    {
        fpc_init_typed_consts_helper();
    }
    
    /**
     * Returns a fresh array built by TByteArrayConst.assign, so callers can change it without
     * affecting the constant.
     */
    protected byte[] getObjectID() /* override */
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_OID_REVOCATION_VALUES);
        return result;
    }
    
    public final int getCRLCount()
    {
        int result = 0;
        result = FCRLs.getCount();
        return result;
    }
    
    public final int getOCSPResponseCount()
    {
        int result = 0;
        result = FOCSPResponses.getCount();
        return result;
    }
    
    /**
     * Uses the cached FValue while FRecalculateValue is false; otherwise it rebuilds the tree. For
     * example, two CRLs and one OCSP response give SEQUENCE { [0] { SEQUENCE { crl0, crl1 } }, [1]
     * { SEQUENCE { ocsp0 } } }, and an empty object gives an empty SEQUENCE.
     */
    protected byte[] getValue() /* override */
    {
        TSBInteger Size = new TSBInteger();
        byte[] result = new byte[0];
        byte[] Buf = new byte[0];
        TElASN1ConstrainedTag Tag = null;
        TElASN1ConstrainedTag ExpTag = null;
        TElASN1ConstrainedTag Seq = null;
        TElASN1SimpleTag STag = null;
        int I = 0;
        Buf = SBUtils.emptyArray();
        try
        {
            // A clone is returned so callers cannot change the cached FValue through the result.
            if (FRecalculateValue == false)
                result = SBUtils.cloneArray(FValue);
            else
            {
                // The root tag is owned here and freed in the finally block even when an encoding
                // step throws.
                Tag = TElASN1ConstrainedTag.createInstance();
                try
                {
                    ((TElASN1CustomTag)Tag).setTagId((byte)0x30);
                    if (getCRLCount() > 0)
                    {
                        ExpTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
                        ((TElASN1CustomTag)ExpTag).setTagId((byte)0xA0);
                        Seq = (TElASN1ConstrainedTag)ExpTag.getField(ExpTag.addField(true));
                        ((TElASN1CustomTag)Seq).setTagId((byte)0x30);
                        int last = getCRLCount() - 1;
                        I = 0;
                        if (last >= I)
                        {
                            I--;
                            do
                            {
                                I++;
                                // The header is turned off so the stored bytes, which already hold
                                // the CRL's full encoding, are written without a second tag and
                                // length.
                                STag = (TElASN1SimpleTag)Seq.getField(Seq.addField(false));
                                ((TElASN1CustomTag)STag).setWriteHeader(false);
                                TSBInteger.assign(0).fpcDeepCopy(Size);
                                // first call reports the required size, second call writes the data
                                this.getCRL(I).saveToBuffer(Buf, Size);
                                Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
                                this.getCRL(I).saveToBuffer(Buf, Size);
                                // The second resize trims Buf to the size reported by the write,
                                // because the buffer may still hold a longer value from an earlier
                                // element.
                                Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
                                STag.setContent(Buf);
                            }
                            while (!(last <= I));
                        }
                    }
                    // Same two-pass pattern as the CRL section, under [1], with the optional parts
                    // kept in the order [0], [1], [2].
                    if (getOCSPResponseCount() > 0)
                    {
                        ExpTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
                        ((TElASN1CustomTag)ExpTag).setTagId((byte)0xA1);
                        Seq = (TElASN1ConstrainedTag)ExpTag.getField(ExpTag.addField(true));
                        ((TElASN1CustomTag)Seq).setTagId((byte)0x30);
                        int last = getOCSPResponseCount() - 1;
                        I = 0;
                        if (last >= I)
                        {
                            I--;
                            do
                            {
                                I++;
                                STag = (TElASN1SimpleTag)Seq.getField(Seq.addField(false));
                                ((TElASN1CustomTag)STag).setWriteHeader(false);
                                TSBInteger.assign(0).fpcDeepCopy(Size);
                                // saveBasic writes from offset 0 of Buf and reports the required
                                // size in Size the same way as saveToBuffer does for CRLs.
                                this.getOCSPResponse(I).saveBasic(Buf, 0, Size);
                                Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
                                this.getOCSPResponse(I).saveBasic(Buf, 0, Size);
                                Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
                                STag.setContent(Buf);
                            }
                            while (!(last <= I));
                        }
                    }
                    // The [2] part is keyed on FOtherRevType alone, so FOtherRevValues is written
                    // only when a type is present.
                    if ((FOtherRevType != null ? FOtherRevType.length : 0) > 0)
                    {
                        ExpTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
                        ((TElASN1CustomTag)ExpTag).setTagId((byte)0xA2);
                        Seq = (TElASN1ConstrainedTag)ExpTag.getField(ExpTag.addField(true));
                        ((TElASN1CustomTag)Seq).setTagId((byte)0x30);
                        // First element: an OBJECT IDENTIFIER (tag 0x06) whose content is the
                        // stored FOtherRevType bytes.
                        STag = (TElASN1SimpleTag)Seq.getField(Seq.addField(false));
                        ((TElASN1CustomTag)STag).setTagId((byte)0x06);
                        STag.setContent(FOtherRevType);
                        // Second element: FOtherRevValues written raw, so the array has to carry
                        // its own tag and length.
                        STag = (TElASN1SimpleTag)Seq.getField(Seq.addField(false));
                        ((TElASN1CustomTag)STag).setWriteHeader(false);
                        STag.setContent(FOtherRevValues);
                    }
                    // Same size-query then write sequence for the whole tree; Size is reset to 0
                    // before the first call.
                    TSBInteger.assign(0).fpcDeepCopy(Size);
                    ((TElASN1CustomTag)Tag).saveToBuffer(result, Size);
                    result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[TSBInteger.assign(Size)], false, true);
                    ((TElASN1CustomTag)Tag).saveToBuffer(result, Size);
                    result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[TSBInteger.assign(Size)], false, true);
                }
                finally
                {
                    Object[] tagRef = new Object[1];
                    tagRef[0] = Tag;
                    SBUtils.freeAndNil(tagRef);
                    Tag = (TElASN1ConstrainedTag)tagRef[0];
                }
                // The previous cache is released and replaced by a copy of the new encoding, so
                // the cache and the returned array are separate arrays.
                byte[][] valueRef = new byte[1][];
                valueRef[0] = FValue;
                SBUtils.releaseArray(valueRef);
                FValue = valueRef[0];
                FValue = SBUtils.cloneArray(result);
            }
        }
        finally
        {
            // Buf is a scratch buffer shared by every element; it is released whether encoding
            // succeeds or throws.
            byte[][] bufRef = new byte[1][];
            bufRef[0] = Buf;
            SBUtils.releaseArray(bufRef);
            Buf = bufRef[0];
        }
        return result;
    }
    
    /**
     * Parses a value built like getValue's output, with each of [0], [1] and [2] optional but in
     * that order. An outer tag that fails to load, or anything other than exactly one SEQUENCE,
     * throws EElCMSError 9219. Elements inside a part that fail to load are dropped without an
     * error.
     */
    protected void setValue(byte[] Value) /* override */
    {
        byte[] Buf = new byte[0];
        TElASN1ConstrainedTag Seq = null;
        TElASN1ConstrainedTag Sub = null;
        int CurrIndex = 0;
        int I1 = 0;
        int Size = 0;
        int Index = 0;
        boolean Err = false;
        // Clearing first keeps CRLs and responses from an earlier value from mixing with the newly
        // parsed ones.
        clear();
        super.setValue(Value);
        Buf = SBUtils.emptyArray();
        TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
        try
        {
            if (!((TElASN1CustomTag)Tag).loadFromBuffer(Value))
                throw new EElCMSError(9219, "Invalid revocation values");
            if ((Tag.getCount() != 1) || !Tag.getField(0).checkType((byte)0x30, true))
                throw new EElCMSError(9219, "Invalid revocation values");
            Seq = (TElASN1ConstrainedTag)Tag.getField(0);
            CurrIndex = 0;
            // An empty SEQUENCE is accepted; the object stays empty and the loaded bytes are kept
            // as the value.
            if (Seq.getCount() <= CurrIndex)
            {
                FRecalculateValue = false;
                return;
            }
            // If the first element is not [0], CurrIndex stays put and the same element is tested
            // as [1] and then as [2].
            if (Seq.getField(CurrIndex).checkType((byte)0xA0, true))
            {
                Sub = (TElASN1ConstrainedTag)Seq.getField(CurrIndex);
                // A [0] part that does not hold exactly one SEQUENCE is skipped, but CurrIndex
                // still moves past it.
                if ((Sub.getCount() == 1) && Sub.getField(0).checkType((byte)0x30, true))
                {
                    Sub = (TElASN1ConstrainedTag)Sub.getField(0);
                    int last1 = Sub.getCount() - 1;
                    I1 = 0;
                    if (last1 >= I1)
                    {
                        I1--;
                        do
                        {
                            I1++;
                            Size = 0;
                            byte[][] bufRef = new byte[1][];
                            int[] sizeRef = new int[1];
                            bufRef[0] = Buf;
                            sizeRef[0] = Size;
                            // Each element is re-serialized with its header, giving a standalone
                            // encoding the CRL loader can read; the first call only reports the
                            // size.
                            Sub.getField(I1).saveToBuffer(bufRef, sizeRef);
                            Buf = bufRef[0];
                            Size = sizeRef[0];
                            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
                            bufRef[0] = Buf;
                            sizeRef[0] = Size;
                            Sub.getField(I1).saveToBuffer(bufRef, sizeRef);
                            Buf = bufRef[0];
                            Size = sizeRef[0];
                            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
                            // The CRL is added before loading, so a failed load has to remove it
                            // again at the returned Index.
                            Index = addCRL();
                            try
                            {
                                // A return of 0 from loadFromBuffer counts as success; any other
                                // value marks the entry as bad.
                                if (this.getCRL(Index).loadFromBuffer(Buf, 0, Size) == 0)
                                    Err = false;
                                else
                                    Err = true;
                            }
                            catch (Exception e)
                            {
                                // defaultExceptionHandler decides whether the exception is
                                // rethrown; otherwise the failure is treated like a non-zero load
                                // result.
                                if (SBUtils.defaultExceptionHandler(e))
                                {
                                    throw e;
                                }
                                else
                                    Err = true;
                            }
                            // Removing at Index is correct only because the entry was just
                            // appended and nothing has been added after it.
                            if (Err)
                                removeCRL(Index);
                        }
                        while (!(last1 <= I1));
                    }
                }
                // CurrIndex advances once per [0] part, however many of its CRLs loaded.
                CurrIndex++;
            }
            if (Seq.getCount() <= CurrIndex)
            {
                FRecalculateValue = false;
                return;
            }
            // Parsed like [0], except that OCSP load reports failure only by throwing, so there is
            // no result code to check.
            if (Seq.getField(CurrIndex).checkType((byte)0xA1, true))
            {
                Sub = (TElASN1ConstrainedTag)Seq.getField(CurrIndex);
                if ((Sub.getCount() == 1) && Sub.getField(0).checkType((byte)0x30, true))
                {
                    Sub = (TElASN1ConstrainedTag)Sub.getField(0);
                    int last1 = Sub.getCount() - 1;
                    I1 = 0;
                    if (last1 >= I1)
                    {
                        I1--;
                        do
                        {
                            I1++;
                            Size = 0;
                            byte[][] bufRef = new byte[1][];
                            int[] sizeRef = new int[1];
                            bufRef[0] = Buf;
                            sizeRef[0] = Size;
                            Sub.getField(I1).saveToBuffer(bufRef, sizeRef);
                            Buf = bufRef[0];
                            Size = sizeRef[0];
                            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
                            bufRef[0] = Buf;
                            sizeRef[0] = Size;
                            Sub.getField(I1).saveToBuffer(bufRef, sizeRef);
                            Buf = bufRef[0];
                            Size = sizeRef[0];
                            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
                            Index = addOCSPResponse();
                            try
                            {
                                // The response is loaded from the standalone encoding in Buf,
                                // limited to Size bytes from offset 0.
                                this.getOCSPResponse(Index).load(Buf, 0, Size);
                            }
                            catch (Exception e)
                            {
                                // A failure the handler does not rethrow drops the response just
                                // appended at Index.
                                if (SBUtils.defaultExceptionHandler(e))
                                {
                                    throw e;
                                }
                                else
                                    removeOCSPResponse(Index);
                            }
                        }
                        while (!(last1 <= I1));
                    }
                }
                CurrIndex++;
            }
            if (Seq.getCount() <= CurrIndex)
            {
                FRecalculateValue = false;
                return;
            }
            // [2] is the last part looked at; any elements after it are ignored.
            if (Seq.getField(CurrIndex).checkType((byte)0xA2, true))
            {
                Sub = (TElASN1ConstrainedTag)Seq.getField(CurrIndex);
                if ((Sub.getCount() == 1) && Sub.getField(0).checkType((byte)0x30, true))
                {
                    Sub = (TElASN1ConstrainedTag)Sub.getField(0);
                    // The [2] SEQUENCE needs exactly two elements, the first of them an OBJECT
                    // IDENTIFIER; otherwise the other-rev fields keep their earlier contents.
                    if ((Sub.getCount() == 2) && Sub.getField(0).checkType((byte)0x06, false))
                    {
                        // Only the OID content is kept, matching getValue, which writes
                        // FOtherRevType as the content of a new 0x06 tag.
                        FOtherRevType = ((TElASN1SimpleTag)Sub.getField(0)).getContent();
                        Size = 0;
                        byte[][] bufRef = new byte[1][];
                        int[] sizeRef = new int[1];
                        bufRef[0] = Buf;
                        sizeRef[0] = Size;
                        // The second element is saved with its header, matching the raw write with
                        // the header turned off in getValue.
                        Sub.getField(1).saveToBuffer(bufRef, sizeRef);
                        Buf = bufRef[0];
                        Size = sizeRef[0];
                        Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
                        bufRef[0] = Buf;
                        sizeRef[0] = Size;
                        Sub.getField(1).saveToBuffer(bufRef, sizeRef);
                        Buf = bufRef[0];
                        Size = sizeRef[0];
                        Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
                        FOtherRevValues = SBUtils.cloneArray(Buf);
                    }
                }
            }
        }
        finally
        {
            // Frees the parse tree and the scratch buffer even when a malformed value throws.
            Object[] tagRef = new Object[1];
            tagRef[0] = Tag;
            SBUtils.freeAndNil(tagRef);
            Tag = (TElASN1ConstrainedTag)tagRef[0];
            byte[][] bufRef = new byte[1][];
            bufRef[0] = Buf;
            SBUtils.releaseArray(bufRef);
            Buf = bufRef[0];
        }
        // Marks the loaded bytes as current, so getValue returns them without re-encoding.
        FRecalculateValue = false;
    }
    
    /**
     * Stores a copy, so later changes to the caller's array do not affect the encoding.
     */
    public final void setOtherRevType(byte[] Value)
    {
        FOtherRevType = SBUtils.cloneArray(Value);
        FRecalculateValue = true;
    }
    
    /**
     * Stores a copy and marks the value for re-encoding, like setOtherRevType.
     */
    public final void setOtherRevValues(byte[] Value)
    {
        FOtherRevValues = SBUtils.cloneArray(Value);
        FRecalculateValue = true;
    }
    
    /**
     * Returns the stored object itself, so changes made to it are seen by the next getValue
     * rebuild.
     */
    public final TElAbstractCRL getCRL(int Index)
    {
        TElAbstractCRL result = null;
        result = (TElAbstractCRL)FCRLs.getItem(Index);
        return result;
    }
    
    public final TElOCSPResponse getOCSPResponse(int Index)
    {
        TElOCSPResponse result = null;
        result = (TElOCSPResponse)FOCSPResponses.getItem(Index);
        return result;
    }
    
    /**
     * The CRLs are freed and both lists emptied before the lists themselves are released, because
     * clearCRLs still uses FCRLs.
     */
    public void Destroy()
    {
        clearCRLs();
        clearOCSPResponses();
        Object[] crlsRef = new Object[1];
        crlsRef[0] = FCRLs;
        SBUtils.freeAndNil(crlsRef);
        FCRLs = (ArrayList)crlsRef[0];
        Object[] responsesRef = new Object[1];
        responsesRef[0] = FOCSPResponses;
        SBUtils.freeAndNil(responsesRef);
        FOCSPResponses = (ArrayList)responsesRef[0];
        byte[][] revTypeRef = new byte[1][];
        revTypeRef[0] = FOtherRevType;
        byte[][] revValuesRef = new byte[1][];
        revValuesRef[0] = FOtherRevValues;
        SBUtils.releaseArrays(revTypeRef, revValuesRef);
        FOtherRevType = revTypeRef[0];
        FOtherRevValues = revValuesRef[0];
        super.Destroy();
    }
    
    /**
     * Appends an empty CRL for the caller to fill in and returns its list index.
     */
    public final int addCRL()
    {
        int result = 0;
        // The CRL is created with a null argument; its contents are set afterwards through the
        // returned index.
        result = FCRLs.add(new TElAbstractCRL(null));
        FRecalculateValue = true;
        return result;
    }
    
    public final int addOCSPResponse()
    {
        int result = 0;
        result = FOCSPResponses.add(new TElOCSPResponse());
        FRecalculateValue = true;
        return result;
    }
    
    /**
     * Calls Free on the CRL before removing it; indexes after Index move down by one.
     */
    public final void removeCRL(int Index)
    {
        ((TElAbstractCRL)FCRLs.getItem(Index)).Free();
        FCRLs.removeAt(Index);
        FRecalculateValue = true;
    }
    
    /**
     * Only removes the entry from the list, with no Free call; later indexes move down by one.
     */
    public final void removeOCSPResponse(int Index)
    {
        FOCSPResponses.removeAt(Index);
        FRecalculateValue = true;
    }
    
    /**
     * Calls Free on each CRL in index order, then empties the list in one step.
     */
    public final void clearCRLs()
    {
        int I = 0;
        int last = FCRLs.getCount() - 1;
        I = 0;
        if (last >= I)
        {
            I--;
            do
            {
                I++;
                ((TElAbstractCRL)FCRLs.getItem(I)).Free();
            }
            while (!(last <= I));
        }
        FCRLs.clear();
        FRecalculateValue = true;
    }
    
    /**
     * Empties the list without calling Free on the responses.
     */
    public final void clearOCSPResponses()
    {
        FOCSPResponses.clear();
        FRecalculateValue = true;
    }
    
    /**
     * Resets only the two lists; FOtherRevType and FOtherRevValues keep their values.
     */
    public final void clear()
    {
        clearCRLs();
        clearOCSPResponses();
        FRecalculateValue = true;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getOtherRevType() {
        return FOtherRevType;
    }

    public byte[] getOtherRevValues() {
        return FOtherRevValues;
    }

    /**
     * Called from the static initializer; its body is empty.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }
}
