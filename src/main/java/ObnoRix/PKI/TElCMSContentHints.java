/*
 * Keeps a CMS content-hints attribute both as ASN.1 bytes and as a parsed description and content
 * type, and converts between the two forms on demand. setValue parses incoming bytes into the
 * fields and clears the base recalculate flag. The setters change a field and raise that flag.
 * getValue then either returns a copy of the cached bytes or rebuilds a SEQUENCE of an optional
 * UTF8String and an OBJECT IDENTIFIER and caches it.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.system;

public class TElCMSContentHints extends TElCMSProperty
{
    static
    {
        fpc_init_typed_consts_helper();
    }
    protected byte[] getObjectID()
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_HINTS);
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
        // While the flag is clear the cached encoding is still valid, so a copy is returned and
        // callers cannot alter the cache through it.
        if (!super.FRecalculateValue)
            result = SBUtils.cloneArray(super.FValue);
        else
        {
            Tag = TElASN1ConstrainedTag.createInstance();
            try
            {
                Tag.setTagId((byte)48);
                
                int descLength;
                if (FContentDescription == null)
                	descLength = 0;
                else descLength = FContentDescription.length(); 
                
                // The description is optional: a null or empty one omits the UTF8String (tag 12),
                // so the SEQUENCE holds only the OBJECT IDENTIFIER (tag 6).
                if (descLength > 0)
                {
                    STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
                    STag.setTagId((byte)12);
                    STag.setContent(SBStrUtils.strToUTF8(FContentDescription));
                }
                STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
                STag.setTagId((byte)6);
                STag.setContent(FContentType);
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
                // Resizes the buffer to the size the first pass reported, so the second
                // saveToBuffer call has room to write the encoding.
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
                Object[] freeBox = new Object[1];
                freeBox[0] = Tag;
                // Released in finally so the tag tree is freed even when encoding throws; the box
                // lets freeAndNil replace the reference.
                SBUtils.freeAndNil(freeBox);
                Tag = (TElASN1ConstrainedTag)freeBox[0];
            }
            // The base cache gets its own copy, so changes to the returned array do not reach it;
            // the recalculate flag is left as it is.
            super.FValue = SBUtils.cloneArray(result);
        }
        return result;
    }
    
    protected void setValue(byte[] Value)
    {
        TElASN1ConstrainedTag Tag; 
        TElASN1ConstrainedTag Seq;
        int CurrIndex;
        Tag = null;
        Seq = null;
        CurrIndex = 0;
        // Fields are cleared first. Elements missing from the input, or a buffer that fails to
        // load (which raises no error here), therefore leave an empty description and content
        // type.
        FContentDescription = "";
        FContentType = SBUtils.emptyArray();
        super.setValue(Value);
        Tag = TElASN1ConstrainedTag.createInstance();
        try
        {
            if (Tag.loadFromBuffer(Value))
            {
                if (((Tag.getCount() != 1) || !Tag.getField(0).checkType((byte)(48), true)))
                    throw new EElCMSError((int)9236,"Invalid content hints");
                CurrIndex = 0;
                Seq = (TElASN1ConstrainedTag)(Tag.getField(0));
                // CurrIndex walks the elements in order. For [UTF8String "x", OID] the description
                // becomes "x" and the OID is read from index 1. For [OID] alone, CurrIndex stays 0
                // and the OID is read from index 0.
                if (Seq.getCount() > CurrIndex)
                {
                    if (Seq.getField(CurrIndex).checkType((byte)(12), false))
                    {
                        FContentDescription = SBStrUtils.utf8ToStr(((TElASN1SimpleTag)(Seq.getField(CurrIndex))).getContent());
                        CurrIndex++;
                    };
                };
                if (Seq.getCount() > CurrIndex)
                {
                    if (Seq.getField(CurrIndex).checkType((byte)(6), false))
                    {
                        FContentType = ((TElASN1SimpleTag)(Seq.getField(CurrIndex))).getContent();
                    };
                };
            };
        }
        finally
        {
            Object[] freeBox = new Object[1];
            freeBox[0] = Tag;
            SBUtils.freeAndNil(freeBox);
            Tag = (TElASN1ConstrainedTag)freeBox[0];
        };
        // The fields now match the bytes given to the base setValue, so getValue returns the
        // cached copy instead of re-encoding.
        super.FRecalculateValue = false;
    }
    
    public final void setContentDescription(String Value)
    {
        FContentDescription = Value;
        super.FRecalculateValue = true;
    }
    
    public final void setContentType(byte[] Value)
    {
        // Cloned so later changes by the caller do not reach the stored value; raising the flag
        // makes the next getValue rebuild the encoding.
        FContentType = SBUtils.cloneArray(Value);
        super.FRecalculateValue = true;
    }
    
    /**
     * Each reference goes through a one-element box so the release helper can replace it, and the
     * result is copied back before the base destructor runs.
     */
    public void Destroy()
    {
        String[] descBox = new String[1];
        system.fpc_initialize_array_unicodestring(descBox, 0);
        String[] descBox1 = descBox;
        descBox1[0] = FContentDescription;
        SBUtils.releaseString(descBox1);
        FContentDescription = descBox1[0];
        byte[][] typeBox = new byte[1][];
        system.fpc_initialize_array_dynarr(typeBox, 0);
        byte[][] typeBox1 = typeBox;
        typeBox1[0] = FContentType;
        SBUtils.releaseArray(typeBox1);
        FContentType = typeBox1[0];
        super.Destroy();
    }
    protected String FContentDescription;
    protected byte[] FContentType;
    public String getContentDescription()
    {
        String result = "";
        result = FContentDescription;
        return result;
    }
    
    public byte[] getContentType()
    {
        byte[] result = new byte[0];
        // Returns the stored array itself, so changing it alters the property without raising the
        // recalculate flag.
        result = FContentType;
        return result;
    }
    
    public static void fpc_init_typed_consts_helper()
    {
    }
}
