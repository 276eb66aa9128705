/*
 * Wraps one integer and reads or writes it as the content of a single ASN.1 simple tag, rejecting
 * any other tag kind in both directions with EElCertificateRequestError.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

public class TElBodyPartID extends TElBodyPartReference 
{
    int FBodyPartID;

    public final int getBodyPartID()
    {
        int result = 0;
        result = FBodyPartID;
        return result;
    }


    public final void setBodyPartID(int Value)
    {
        FBodyPartID = Value;
    }


    protected void saveToTag(TElASN1CustomTag Tag)
    {
        if (!(Tag instanceof TElASN1SimpleTag))
            throw new EElCertificateRequestError("Wrong ASN.1 tag type");
        SBASN1Tree.asn1WriteInteger((TElASN1SimpleTag)Tag, FBodyPartID);
    }


    protected void loadFromTag(TElASN1CustomTag Tag)
    {
        if (!(Tag instanceof TElASN1SimpleTag))
            throw new EElCertificateRequestError("Wrong ASN.1 tag type");
        FBodyPartID = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag);
    }


    /**
     * A new instance refers to body part 0 until setBodyPartID or loadFromTag changes it.
     */
    public TElBodyPartID()
    {
        FBodyPartID = 0;
    }


    /**
     * Stores the value as given, with no range check.
     */
    public TElBodyPartID(int Value)
    {
        FBodyPartID = Value;
    }


    public void Destroy()
    {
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
