/*
 * Holds a CMS content-reference attribute: a SEQUENCE of a content-type OBJECT IDENTIFIER and two
 * OCTET STRINGs, a content identifier and an originator signature value. The setters clone their
 * input and raise the base recalculate flag. getValue then re-encodes all three fields in that
 * fixed order and caches a copy; with the flag clear, it returns a copy of the cached bytes.
 * setValue goes the other way: it checks the structure strictly and fills the fields from it
 * before clearing the flag.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.system;

public class TElCMSContentReference extends TElCMSProperty
{
    static
    {
        fpc_init_typed_consts_helper();
    }
    protected byte[] getObjectID()
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_REFERENCE);
        return result;
    }
    
    protected byte[] getValue()
    {
        byte[] result = new byte[0];
        TElASN1ConstrainedTag Tag; 
        TElASN1SimpleTag STag;
        int Size;
        Tag = null;
        STag = null;
        Size = 0;
        // With no pending field change, the cached encoding is returned as a copy so callers
        // cannot modify the cache.
        if (!super.FRecalculateValue)
            result = SBUtils.cloneArray(super.FValue);
        else
        {
            Tag = TElASN1ConstrainedTag.createInstance();
            try
            {
                Tag.setTagId((byte)48);
                // The order of OID, identifier and signature is exactly what setValue checks for,
                // so encoding and parsing must change together.
                STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
                STag.setTagId((byte)6);
                STag.setContent(FContentType);
                STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
                STag.setTagId((byte)4);
                STag.setContent(FContentIdentifier);
                STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
                STag.setTagId((byte)4);
                STag.setContent(FOriginatorSignatureValue);
                Size = 0;
                // first pass obtains the required buffer size
                byte[][] resultBox = new byte[1][];
                system.fpc_initialize_array_dynarr(resultBox, 0);
                byte[][] resultBox1 = resultBox;
                resultBox1[0] = result;
                int[] sizeBox = new int[1];
                sizeBox[0] = Size;
                Tag.saveToBuffer(resultBox1, sizeBox);
                result = resultBox1[0];
                Size = sizeBox[0];
                // The first saveToBuffer call only reported the size needed; the buffer is resized
                // to that size so the second call can write into it.
                result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
                byte[][] resultBox2 = new byte[1][];
                system.fpc_initialize_array_dynarr(resultBox2, 0);
                byte[][] resultBox3 = resultBox2;
                resultBox3[0] = result;
                int[] sizeBox1 = new int[1];
                sizeBox1[0] = Size;
                Tag.saveToBuffer(resultBox3, sizeBox1);
                result = resultBox3[0];
                Size = sizeBox1[0];
                result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
            }
            finally
            {
                // Freed in finally so the tag tree is released even when encoding throws.
                Object[] freeBox = new Object[1];
                freeBox[0] = Tag;
                SBUtils.freeAndNil(freeBox);
                Tag = (TElASN1ConstrainedTag)freeBox[0];
            }
            // A separate copy goes into the base cache, leaving the returned array independent;
            // the flag is not cleared here.
            super.FValue = SBUtils.cloneArray(result);
        };
        return result;
    }
    
    protected void setValue(byte[] Value)
    {
        TElASN1ConstrainedTag Tag; 
        TElASN1ConstrainedTag Seq;
        Tag = null;
        Seq = null;
        // The base class receives the raw bytes before they are checked, so its stored value
        // changes even when a check below throws.
        super.setValue(Value);
        Tag = TElASN1ConstrainedTag.createInstance();
        try
        {
            // Unlike content hints, a buffer that fails to load raises an error instead of
            // yielding empty fields.
            if (!Tag.loadFromBuffer(Value))
                throw new EElCMSError((int)9237,"Invalid content reference");
            if (((Tag.getCount() != 1) || !Tag.getField(0).checkType((byte)(48), true)))
                throw new EElCMSError((int)9237,"Invalid content reference");
            Seq = (TElASN1ConstrainedTag)(Tag.getField(0));
            // Exactly three elements are accepted, in the order OBJECT IDENTIFIER (tag 6), OCTET
            // STRING (tag 4), OCTET STRING. A missing element, an extra element or a wrong tag all
            // raise the same error code.
            if ((((Seq.getCount() != 3) || !Seq.getField(0).checkType((byte)(6), false)) || !Seq.getField(1).checkType((byte)(4), false)) || !Seq.getField(2).checkType((byte)(4), false))
                throw new EElCMSError((int)9237,"Invalid content reference");
            // Fields are assigned only after every check passes, so after an error they keep their
            // previous values.
            FContentType = ((TElASN1SimpleTag)(Seq.getField(0))).getContent();
            FContentIdentifier = ((TElASN1SimpleTag)(Seq.getField(1))).getContent();
            FOriginatorSignatureValue = ((TElASN1SimpleTag)(Seq.getField(2))).getContent();
        }
        finally
        {
            Object[] freeBox = new Object[1];
            freeBox[0] = Tag;
            SBUtils.freeAndNil(freeBox);
            Tag = (TElASN1ConstrainedTag)freeBox[0];
        };
        // Not reached when an error is thrown, because the exception leaves the method after the
        // finally block.
        super.FRecalculateValue = false;
    }
    
    public final void setContentType(byte[] Value)
    {
        // Cloning keeps the caller's array separate; the raised flag makes the next getValue
        // rebuild the encoding.
        FContentType = SBUtils.cloneArray(Value);
        super.FRecalculateValue = true;
    }
    
    public final void setContentIdentifier(byte[] Value)
    {
        FContentIdentifier = SBUtils.cloneArray(Value);
        super.FRecalculateValue = true;
    }
    
    public final void setOriginatorSignatureValue(byte[] Value)
    {
        FOriginatorSignatureValue = SBUtils.cloneArray(Value);
        super.FRecalculateValue = true;
    }
    
    public void Destroy()
    {
        byte[][] typeBox = new byte[1][];
        system.fpc_initialize_array_dynarr(typeBox, 0);
        byte[][] typeBox1 = typeBox;
        typeBox1[0] = FContentType;
        byte[][] identBox = new byte[1][];
        system.fpc_initialize_array_dynarr(identBox, 0);
        byte[][] identBox1 = identBox;
        identBox1[0] = FContentIdentifier;
        byte[][] sigBox = new byte[1][];
        system.fpc_initialize_array_dynarr(sigBox, 0);
        byte[][] sigBox1 = sigBox;
        sigBox1[0] = FOriginatorSignatureValue;
        // The three arrays are boxed so releaseArrays can replace each reference, and the results
        // are copied back before the base destructor runs.
        SBUtils.releaseArrays(typeBox1, identBox1, sigBox1);
        FContentType = typeBox1[0];
        FContentIdentifier = identBox1[0];
        FOriginatorSignatureValue = sigBox1[0];
        super.Destroy();
    }
    protected byte[] FContentType;
    protected byte[] FContentIdentifier;
    protected byte[] FOriginatorSignatureValue;
    public byte[] getContentType()
    {
        byte[] result = new byte[0];
        // Returns the stored array itself, as the other two getters also do, so changes to it
        // bypass the recalculate flag.
        result = FContentType;
        return result;
    }
    
    public byte[] getContentIdentifier()
    {
        byte[] result = new byte[0];
        result = FContentIdentifier;
        return result;
    }
    
    public byte[] getOriginatorSignatureValue()
    {
        byte[] result = new byte[0];
        result = FOriginatorSignatureValue;
        return result;
    }
    
    public static void fpc_init_typed_consts_helper()
    {
    }
}
