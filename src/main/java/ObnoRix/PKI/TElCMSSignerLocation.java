/*
 * Encodes and decodes a CMS signer location property: a SEQUENCE that holds an optional country
 * name, an optional locality name and an optional list of postal address lines, each kept as a
 * TElASN1DirectoryString. getValue builds an ASN.1 tag tree from the three fields and serializes
 * it. setValue first empties the fields through clear(), then parses the bytes back into them. The
 * inherited FRecalculateValue flag links the two: clear and the add and remove methods set it, and
 * getValue rebuilds the encoding only while it is set, otherwise returning cloneArray of the
 * cached FValue. The object owns its three members, creating them in the constructor and freeing
 * them in Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.system;

public class TElCMSSignerLocation extends TElCMSProperty 
{
    
    /**
     * Country part. It is written under context tag [0] only when its FValue is non-null and
     * non-empty; clear() resets it to an empty string.
     */
    protected TElASN1DirectoryString FCountryName;
    
    /**
     * Locality part, handled like the country but under context tag [1].
     */
    protected TElASN1DirectoryString FLocalityName;
    
    // Holds TElASN1DirectoryString items
    protected ArrayList FPostalAddress;
    
    static
    {
        fpc_init_typed_consts_helper();
    }
    
    /**
     * Identifies the attribute type by converting the SB_OID_SIGNER_LOCATION constant to bytes
     * through TByteArrayConst.assign.
     */
    protected byte[] getObjectID()
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_LOCATION);
        return result;
    }
    
    /**
     * Builds SEQUENCE { [0] country, [1] locality, [2] SEQUENCE of lines }, leaving out any part
     * that is empty, and serializes the tree into result.
     */
    protected byte[] getValue()
    {
        byte[] result = new byte[0];
        TElASN1ConstrainedTag Tag = null;
        TElASN1ConstrainedTag ExpCTag = null;
        TElASN1ConstrainedTag Seq = null;
        TElASN1SimpleTag ExpTag = null;
        TElASN1SimpleTag STag = null;
        int I1 = 0;
        int Size = 0;
        // While nothing has been marked for re-encoding, the cached FValue is handed back through
        // cloneArray instead of building a new tree.
        if (!super.FRecalculateValue)
        {
            result = SBUtils.cloneArray(super.FValue);
            return result;
        }
        Tag = TElASN1ConstrainedTag.createInstance();
        try
        {
            ((TElASN1CustomTag)Tag).setTagId((byte)0x30);
            if (FCountryName.FValue != null && FCountryName.FValue.length() > 0)
            {
                // The country becomes a simple field tagged [0] whose content is the complete
                // encoding from FCountryName.encode(), so the string keeps its own tag inside the
                // explicit wrapper.
                ExpTag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
                ((TElASN1CustomTag)ExpTag).setTagId((byte)0xA0);
                ExpTag.setContent(FCountryName.encode());
            }
            if (FLocalityName.FValue != null && FLocalityName.FValue.length() > 0)
            {
                ExpTag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
                ((TElASN1CustomTag)ExpTag).setTagId((byte)0xA1);
                ExpTag.setContent(FLocalityName.encode());
            }
            // The postal lines need two constrained levels: the [2] wrapper and, inside it, a
            // SEQUENCE that takes one element per line.
            if (FPostalAddress.getCount() > 0)
            {
                ExpCTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
                ((TElASN1CustomTag)ExpCTag).setTagId((byte)0xA2);
                Seq = (TElASN1ConstrainedTag)ExpCTag.getField(ExpCTag.addField(true));
                ((TElASN1CustomTag)Seq).setTagId((byte)0x30);
                // At most six postal address lines are written
                int stmp8 = (int)SBUtils.min(FPostalAddress.getCount() - 1, 5L);
                for (I1 = 0; I1 <= stmp8; I1++)
                {
                    // Header writing is switched off for each line element, and the element's
                    // content is the full output of that line's encode().
                    STag = (TElASN1SimpleTag)Seq.getField(Seq.addField(false));
                    ((TElASN1CustomTag)STag).setWriteHeader(false);
                    STag.setContent(((TElASN1DirectoryString)FPostalAddress.getItem(I1)).encode());
                }
            }
            // The first call yields the required size, the second one writes the data
            Size = 0;
            // The one-element holder arrays stand in for by-reference parameters: saveToBuffer may
            // replace Res[0] and the size slot, and both are read back after each call.
            byte[][] arrHolderLocal1 = new byte[1][];
            system.fpc_initialize_array_dynarr(arrHolderLocal1, 0);
            byte[][] Res = arrHolderLocal1;
            Res[0] = result;
            int[] sizeHolderLocal2 = new int[1];
            sizeHolderLocal2[0] = Size;
            ((TElASN1CustomTag)Tag).saveToBuffer(/* var */ Res, /* var */ sizeHolderLocal2);
            result = Res[0];
            Size = sizeHolderLocal2[0];
            // result is resized to the size reported by the first pass before the second pass
            // writes into it.
            result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
            byte[][] arrHolderLocal3 = new byte[1][];
            system.fpc_initialize_array_dynarr(arrHolderLocal3, 0);
            byte[][] Res1 = arrHolderLocal3;
            Res1[0] = result;
            int[] sizeHolderLocal4 = new int[1];
            sizeHolderLocal4[0] = Size;
            ((TElASN1CustomTag)Tag).saveToBuffer(/* var */ Res1, /* var */ sizeHolderLocal4);
            result = Res1[0];
            Size = sizeHolderLocal4[0];
            // After the second pass, result is resized once more to the size saveToBuffer
            // reported.
            result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
        }
        finally
        {
            // The tag tree is freed in finally, so it is released even when encoding throws.
            SBUtils.freeAndNil(new Object[]{ Tag });
        }
        // FValue is updated with the latest encoding so that the cached path above returns it.
        super.FValue = SBUtils.cloneArray(result);
        return result;
    }
    
    /**
     * Parses a signer location. It throws EElCMSError 9238 when the buffer does not load, when the
     * top level is not exactly one SEQUENCE, or when that SEQUENCE has more than three elements.
     * Parts are matched in order, and CurrIndex moves past each element that is consumed.
     */
    protected void setValue(byte[] Value)
    {
        byte[] V = new byte[0];
        TElASN1ConstrainedTag Seq = null;
        TElASN1ConstrainedTag Exp = null;
        int Size = 0;
        int CurrIndex = 0;
        int Index = 0;
        int I1 = 0;
        // Clearing first keeps values from an earlier decode or earlier edits out of the result,
        // so only Value determines the fields.
        clear();
        super.setValue(Value);
        TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
        try
        {
            boolean stmpOr0 = false;
            stmpOr0 = !(((TElASN1CustomTag)Tag).loadFromBuffer(Value));
            if (stmpOr0 || (Tag.getCount() != 1) || !Tag.getField(0).checkType((byte)0x30, true))
                throw new EElCMSError(9238, (String)"Invalid signer location");
            Seq = (TElASN1ConstrainedTag)Tag.getField(0);
            // There are at most three elements, one for each optional part.
            if (Seq.getCount() > 3)
                throw new EElCMSError(9238, (String)"Invalid signer location");
            CurrIndex = 0;
            // An empty SEQUENCE returns here and leaves every field empty.
            if (Seq.getCount() <= CurrIndex)
                return;
            // Each name is accepted in two forms: an explicit [0] wrapper, or a bare primitive
            // string.
            if (!Seq.getField(CurrIndex).checkType((byte)0xA0, true))
            {
                if (!Seq.getField(CurrIndex).getIsConstrained())
                {
                    // These four universal tags are PrintableString, UniversalString, UTF8String
                    // and BMPString. Any other element leaves CurrIndex unchanged, so it is tried
                    // as the locality next. Example: in a SEQUENCE holding only a constructed [1],
                    // the [0] check fails, the element is constrained, CurrIndex stays 0, and the
                    // locality branch then matches it.
                    switch (Seq.getField(CurrIndex).getTagId() & 0xFF)
                    {
                        case 0x13:
                        case 0x1C:
                        case 0x0C:
                        case 0x1E:
                        	FCountryName.decode((TElASN1SimpleTag)Seq.getField(CurrIndex));
                            CurrIndex++;
                            break;
                    }
                }
            }
            else
            {
                // The wrapper is decoded only when it holds exactly one primitive child. Otherwise
                // nothing is stored, but CurrIndex still advances past the wrapper.
                Exp = (TElASN1ConstrainedTag)Seq.getField(CurrIndex);
                if (Exp.getCount() == 1)
                {
                    if (!Exp.getField(0).getIsConstrained())
                    {
                        // The inner element is serialized back to bytes with the same
                        // size-then-write passes, so that FCountryName.decode receives its
                        // encoding as a byte array.
                        Size = 0;
                        byte[][] arrHolderLocal5 = new byte[1][];
                        system.fpc_initialize_array_dynarr(arrHolderLocal5, 0);
                        byte[][] Res = arrHolderLocal5;
                        Res[0] = V;
                        int[] sizeHolderLocal6 = new int[1];
                        sizeHolderLocal6[0] = Size;
                        ((TElASN1CustomTag)Exp.getField(0)).saveToBuffer(/* var */ Res, /* var */ sizeHolderLocal6);
                        V = Res[0];
                        Size = sizeHolderLocal6[0];
                        V = (byte[])system.fpc_setlength_dynarr_generic(V, new byte[Size], false, true);
                        byte[][] arrHolderLocal7 = new byte[1][];
                        system.fpc_initialize_array_dynarr(arrHolderLocal7, 0);
                        byte[][] Res1 = arrHolderLocal7;
                        Res1[0] = V;
                        int[] sizeHolderLocal8 = new int[1];
                        sizeHolderLocal8[0] = Size;
                        ((TElASN1CustomTag)Exp.getField(0)).saveToBuffer(/* var */ Res1, /* var */ sizeHolderLocal8);
                        V = Res1[0];
                        Size = sizeHolderLocal8[0];
                        V = (byte[])system.fpc_setlength_dynarr_generic(V, new byte[Size], false, true);
                        FCountryName.decode(V);
                        byte[][] arrHolderLocal9 = new byte[1][];
                        system.fpc_initialize_array_dynarr(arrHolderLocal9, 0);
                        byte[][] Res2 = arrHolderLocal9;
                        Res2[0] = V;
                        // V is released after decoding because the same variable is reused for the
                        // locality and the postal lines.
                        SBUtils.releaseArray(Res2);
                        V = Res2[0];
                    }
                }
                CurrIndex++;
            }
            if (Seq.getCount() <= CurrIndex)
                return;
            // The locality follows the same two-form rule as the country, with [1] in place of
            // [0].
            if (!Seq.getField(CurrIndex).checkType((byte)0xA1, true))
            {
                if (!Seq.getField(CurrIndex).getIsConstrained())
                {
                    switch (Seq.getField(CurrIndex).getTagId() & 0xFF)
                    {
                        case 0x13:
                        case 0x1C:
                        case 0x0C:
                        case 0x1E:
                        	FLocalityName.decode((TElASN1SimpleTag)Seq.getField(CurrIndex));
                            CurrIndex++;
                            break;
                    }
                }
            }
            else
            {
                // As with the country, a [1] wrapper that does not hold exactly one primitive
                // child is skipped while CurrIndex still advances.
                Exp = (TElASN1ConstrainedTag)Seq.getField(CurrIndex);
                if (Exp.getCount() == 1)
                {
                    if (!Exp.getField(0).getIsConstrained())
                    {
                        Size = 0;
                        byte[][] arrHolderLocal10 = new byte[1][];
                        system.fpc_initialize_array_dynarr(arrHolderLocal10, 0);
                        byte[][] Res = arrHolderLocal10;
                        Res[0] = V;
                        int[] sizeHolderLocal11 = new int[1];
                        sizeHolderLocal11[0] = Size;
                        ((TElASN1CustomTag)Exp.getField(0)).saveToBuffer(/* var */ Res, /* var */ sizeHolderLocal11);
                        V = Res[0];
                        Size = sizeHolderLocal11[0];
                        V = (byte[])system.fpc_setlength_dynarr_generic(V, new byte[Size], false, true);
                        byte[][] arrHolderLocal12 = new byte[1][];
                        system.fpc_initialize_array_dynarr(arrHolderLocal12, 0);
                        byte[][] Res1 = arrHolderLocal12;
                        Res1[0] = V;
                        int[] sizeHolderLocal13 = new int[1];
                        sizeHolderLocal13[0] = Size;
                        ((TElASN1CustomTag)Exp.getField(0)).saveToBuffer(/* var */ Res1, /* var */ sizeHolderLocal13);
                        V = Res1[0];
                        Size = sizeHolderLocal13[0];
                        V = (byte[])system.fpc_setlength_dynarr_generic(V, new byte[Size], false, true);
                        FLocalityName.decode(V);
                        byte[][] arrHolderLocal14 = new byte[1][];
                        system.fpc_initialize_array_dynarr(arrHolderLocal14, 0);
                        byte[][] Res2 = arrHolderLocal14;
                        Res2[0] = V;
                        SBUtils.releaseArray(Res2);
                        V = Res2[0];
                    }
                }
                CurrIndex++;
            }
            if (Seq.getCount() <= CurrIndex)
                return;
            // The postal part may be a [2] wrapper around a SEQUENCE, or a bare SEQUENCE. An
            // element matching neither is ignored.
            if (!Seq.getField(CurrIndex).checkType((byte)0xA2, true))
            {
                if (Seq.getField(CurrIndex).checkType((byte)0x30, true))
                {
                    // Seq is reassigned to the inner sequence; the outer one is not read again
                    // because the postal lines are the last part.
                    Seq = (TElASN1ConstrainedTag)Seq.getField(CurrIndex);
                    int stmp15 = Seq.getCount() - 1;
                    // Unlike getValue, this loop applies no limit of six. Every primitive entry
                    // becomes a line and constrained entries are skipped. Example: a bare SEQUENCE
                    // of eight strings yields eight lines, and a later re-encode writes only six
                    // of them.
                    for (I1 = 0; I1 <= stmp15; I1++)
                    {
                        if (!Seq.getField(I1).getIsConstrained())
                        {
                            Size = 0;
                            byte[][] arrHolderLocal16 = new byte[1][];
                            system.fpc_initialize_array_dynarr(arrHolderLocal16, 0);
                            byte[][] Res = arrHolderLocal16;
                            Res[0] = V;
                            int[] sizeHolderLocal17 = new int[1];
                            sizeHolderLocal17[0] = Size;
                            ((TElASN1CustomTag)Seq.getField(I1)).saveToBuffer(/* var */ Res, /* var */ sizeHolderLocal17);
                            V = Res[0];
                            Size = sizeHolderLocal17[0];
                            V = (byte[])system.fpc_setlength_dynarr_generic(V, new byte[Size], false, true);
                            byte[][] arrHolderLocal18 = new byte[1][];
                            system.fpc_initialize_array_dynarr(arrHolderLocal18, 0);
                            byte[][] Res1 = arrHolderLocal18;
                            Res1[0] = V;
                            int[] sizeHolderLocal19 = new int[1];
                            sizeHolderLocal19[0] = Size;
                            ((TElASN1CustomTag)Seq.getField(I1)).saveToBuffer(/* var */ Res1, /* var */ sizeHolderLocal19);
                            V = Res1[0];
                            Size = sizeHolderLocal19[0];
                            V = (byte[])system.fpc_setlength_dynarr_generic(V, new byte[Size], false, true);
                            // A new empty line is appended, which also sets FRecalculateValue, and
                            // the returned index is used to decode into that line.
                            Index = addPostalAddressLine();
                            ((TElASN1DirectoryString)getPostalAddressLine(Index)).decode(V);
                            byte[][] arrHolderLocal20 = new byte[1][];
                            system.fpc_initialize_array_dynarr(arrHolderLocal20, 0);
                            byte[][] Res2 = arrHolderLocal20;
                            Res2[0] = V;
                            SBUtils.releaseArray(Res2);
                            V = Res2[0];
                        }
                    }
                }
            }
            else
            {
                // Lines are read only when the [2] wrapper has exactly one child and that child is
                // a SEQUENCE; otherwise no line is added.
                Exp = (TElASN1ConstrainedTag)Seq.getField(CurrIndex);
                if (Exp.getCount() == 1)
                {
                    if (Exp.getField(0).checkType((byte)0x30, true))
                    {
                        Seq = (TElASN1ConstrainedTag)Exp.getField(0);
                        int stmp21 = Seq.getCount() - 1;
                        for (I1 = 0; I1 <= stmp21; I1++)
                        {
                            if (!Seq.getField(I1).getIsConstrained())
                            {
                                Size = 0;
                                byte[][] arrHolderLocal23 = new byte[1][];
                                system.fpc_initialize_array_dynarr(arrHolderLocal23, 0);
                                byte[][] Res = arrHolderLocal23;
                                Res[0] = V;
                                int[] sizeHolderLocal24 = new int[1];
                                sizeHolderLocal24[0] = Size;
                                ((TElASN1CustomTag)Seq.getField(I1)).saveToBuffer(/* var */ Res, /* var */ sizeHolderLocal24);
                                V = Res[0];
                                Size = sizeHolderLocal24[0];
                                V = (byte[])system.fpc_setlength_dynarr_generic(V, new byte[Size], false, true);
                                byte[][] arrHolderLocal25 = new byte[1][];
                                system.fpc_initialize_array_dynarr(arrHolderLocal25, 0);
                                byte[][] Res1 = arrHolderLocal25;
                                Res1[0] = V;
                                int[] sizeHolderLocal26 = new int[1];
                                sizeHolderLocal26[0] = Size;
                                ((TElASN1CustomTag)Seq.getField(I1)).saveToBuffer(/* var */ Res1, /* var */ sizeHolderLocal26);
                                V = Res1[0];
                                Size = sizeHolderLocal26[0];
                                V = (byte[])system.fpc_setlength_dynarr_generic(V, new byte[Size], false, true);
                                Index = addPostalAddressLine();
                                ((TElASN1DirectoryString)getPostalAddressLine(Index)).decode(V);
                                byte[][] arrHolderLocal27 = new byte[1][];
                                system.fpc_initialize_array_dynarr(arrHolderLocal27, 0);
                                byte[][] Res2 = arrHolderLocal27;
                                Res2[0] = V;
                                SBUtils.releaseArray(Res2);
                                V = Res2[0];
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            SBUtils.freeAndNil(new Object[]{ Tag });
        }
        // Only reached when all three parts were examined
        super.FRecalculateValue = false;
    }
    
    /**
     * The count can exceed six, while getValue writes at most six lines.
     */
    public final int getPostalAddressLineCount()
    {
        int result = 0;
        result = FPostalAddress.getCount();
        return result;
    }
    
    /**
     * Index is passed straight to FPostalAddress.getItem with no range check here.
     */
    public final TElASN1DirectoryString getPostalAddressLine(int Index)
    {
        TElASN1DirectoryString result = null;
        result = (TElASN1DirectoryString)FPostalAddress.getItem(Index);
        return result;
    }
	
    /**
     * Clears the lines first, then frees each owned member through freeAndNil, which leaves the
     * field null, and finally runs the inherited teardown. The object must not be used after this.
     */
    public void Destroy()
    {
        clear();
        Object[] tmpObjects = new Object[]{ FCountryName };
        SBUtils.freeAndNil(tmpObjects);
        FCountryName = (TElASN1DirectoryString)tmpObjects[0];
        tmpObjects = new Object[]{ FLocalityName };
        SBUtils.freeAndNil(tmpObjects);
        FLocalityName = (TElASN1DirectoryString)tmpObjects[0];
        tmpObjects = new Object[]{ FPostalAddress };
        SBUtils.freeAndNil(tmpObjects);
        FPostalAddress = (ArrayList)tmpObjects[0];
        super.Destroy();
    }
    
    /**
     * Empty names are what getValue treats as absent, so after clear() the next encoding is an
     * empty SEQUENCE.
     */
    public final void clear()
    {
        FCountryName.FValue = ((String)"");
        FLocalityName.FValue = ((String)"");
        clearPostalAddressLines();
        super.FRecalculateValue = true;
    }
    
    /**
     * Returns the value given by FPostalAddress.add, which setValue uses as the index for
     * getPostalAddressLine.
     */
    public final int addPostalAddressLine()
    {
        int result = 0;
        result = FPostalAddress.add(new TElASN1DirectoryString());
        super.FRecalculateValue = true;
        return result;
    }
    
    /**
     * Marks the value for re-encoding after the line at Index is removed.
     */
    public final void removePostalAddressLine(int Index)
    {
        FPostalAddress.removeAt(Index);
        super.FRecalculateValue = true;
    }
    
    /**
     * Marks the value for re-encoding once every line has been removed.
     */
    public final void clearPostalAddressLines()
    {
        ((java.util.ArrayList<?>)FPostalAddress).clear();
        super.FRecalculateValue = true;
    }
    
    /**
     * Returns the owned object itself, not a copy; Destroy frees it.
     */
    public TElASN1DirectoryString getCountryName()
    {
        return FCountryName;
    }

    
    public TElASN1DirectoryString getLocalityName()
    {
        return FLocalityName;
    }

	
    /**
     * All three members are created here because clear, getValue and setValue dereference them
     * without null checks.
     */
    public TElCMSSignerLocation()
    {
        super();
        FCountryName = new TElASN1DirectoryString();
        FLocalityName = new TElASN1DirectoryString();
        FPostalAddress = new ArrayList();
    }

    /**
     * Has an empty body and is run once by the static initializer.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

}
