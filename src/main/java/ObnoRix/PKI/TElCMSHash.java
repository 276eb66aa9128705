/*
 * Represents a hash as an algorithm code, optional algorithm parameters and the hash bytes, and
 * moves it to and from ASN.1 tags. saveToTag writes a SEQUENCE of an AlgorithmIdentifier and an
 * OCTET STRING. loadFromTag accepts that form or a bare OCTET STRING, and maps the identifier's
 * OID back to an algorithm code through SBConstants. The setters and clear change the fields
 * directly, since there is no cached encoding to invalidate.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCMSHash extends TObject
{
    static
    {
        fpc_init_typed_consts_helper();
    }
    /**
     * The caller supplies the tag, and it is overwritten as a SEQUENCE. The algorithm code is
     * turned into an OID first, so FHashAlgorithm must hold a code that getOIDByAlgorithm maps.
     */
    protected final void saveToTag(TElASN1ConstrainedTag Tag)
    {
        TElASN1ConstrainedTag AlgID; 
        TElASN1SimpleTag V;
        AlgID = null;
        V = null;
        Tag.setTagId((byte)48);
        // Added as a constrained field because the AlgorithmIdentifier is itself a nested
        // SEQUENCE.
        AlgID = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
        SBPKCS7Utils.saveAlgorithmIdentifier(AlgID, SBConstants.getOIDByAlgorithm(FHashAlgorithm), FHashAlgorithmParams, ((byte)(0)), true);
        V = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
        V.setTagId((byte)4);
        V.setContent(FHashValue);
    }
    
    protected final void loadFromTag(TElASN1CustomTag Tag)
    {
        byte[] OID;
        TElASN1ConstrainedTag AlgID; 
        TElASN1SimpleTag V;
        OID = new byte[0];
        AlgID = null;
        V = null;
        // Two shapes are accepted: a bare OCTET STRING, handled in the else branch, or a SEQUENCE
        // of exactly two elements, an AlgorithmIdentifier SEQUENCE followed by an OCTET STRING.
        // Any other shape raises the error.
        if (!Tag.checkType((byte)(4), false))
        {
            if (!Tag.getIsConstrained() || ((Tag.getTagId() & 255) != 48) || (((TElASN1ConstrainedTag)(Tag)).getCount() != 2) || !((TElASN1ConstrainedTag)(Tag)).getField(0).checkType((byte)(48), true) || !((TElASN1ConstrainedTag)(Tag)).getField(1).checkType((byte)(4), false))
                throw new EElCMSError((int)9225,"Invalid other hash");
            AlgID = (TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(Tag)).getField(0));
            V = (TElASN1SimpleTag)(((TElASN1ConstrainedTag)(Tag)).getField(1));
            byte[][] oidBox = new byte[1][];
            system.fpc_initialize_array_dynarr(oidBox, 0);
            byte[][] oidBox1 = oidBox;
            oidBox1[0] = OID;
            byte[][] paramsBox = new byte[1][];
            system.fpc_initialize_array_dynarr(paramsBox, 0);
            byte[][] paramsBox1 = paramsBox;
            paramsBox1[0] = FHashAlgorithmParams;
            // The OID and parameters come back through one-element boxes, which let the helper
            // replace both arrays.
            SBPKCS7Utils.processAlgorithmIdentifier(AlgID, oidBox1, paramsBox1, false);
            OID = oidBox1[0];
            FHashAlgorithmParams = paramsBox1[0];
            FHashAlgorithm = SBConstants.getAlgorithmByOID(OID, false);
            byte[][] oidBox2 = new byte[1][];
            system.fpc_initialize_array_dynarr(oidBox2, 0);
            byte[][] oidBox3 = oidBox2;
            oidBox3[0] = OID;
            // The OID is needed only to look up the algorithm code, so it is released right after.
            SBUtils.releaseArray(oidBox3);
            OID = oidBox3[0];
            FHashValue = V.getContent();
        }
        else
        {
            // a bare octet string carries a SHA-1 hash
            FHashAlgorithm = 28929;
            // The parameters are not touched in this branch, so any earlier value stays.
            FHashValue = ((TElASN1SimpleTag)(Tag)).getContent();
        };
    }
    
    public final void setHashAlgorithmParams(byte[] V)
    {
        FHashAlgorithmParams = SBUtils.cloneArray(V);
    }
    
    public final void setHashValue(byte[] V)
    {
        FHashValue = SBUtils.cloneArray(V);
    }
    
    public void Destroy()
    {
        byte[][] paramsBox = new byte[1][];
        system.fpc_initialize_array_dynarr(paramsBox, 0);
        byte[][] paramsBox1 = paramsBox;
        paramsBox1[0] = FHashAlgorithmParams;
        byte[][] valueBox = new byte[1][];
        system.fpc_initialize_array_dynarr(valueBox, 0);
        byte[][] valueBox1 = valueBox;
        valueBox1[0] = FHashValue;
        SBUtils.releaseArrays(paramsBox1, valueBox1);
        FHashAlgorithmParams = paramsBox1[0];
        FHashValue = valueBox1[0];
        super.Destroy();
    }
    
    public final void clear()
    {
        // Sets the algorithm code to the constant 32767 and empties both arrays; unlike Destroy,
        // this leaves the object usable.
        FHashAlgorithm = 32767;
        FHashAlgorithmParams = SBUtils.emptyArray();
        FHashValue = SBUtils.emptyArray();
    }
    protected int FHashAlgorithm;
    public int getHashAlgorithm()
    {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }
    
    public void setHashAlgorithm(int __fpc_newval__)
    {
        FHashAlgorithm = __fpc_newval__;
    }
    protected byte[] FHashAlgorithmParams;
    protected byte[] FHashValue;
    public byte[] getHashAlgorithmParams()
    {
        byte[] result = new byte[0];
        result = FHashAlgorithmParams;
        return result;
    }
    
    public byte[] getHashValue()
    {
        byte[] result = new byte[0];
        result = FHashValue;
        return result;
    }
    
    public static void fpc_init_typed_consts_helper()
    {
    }
}
