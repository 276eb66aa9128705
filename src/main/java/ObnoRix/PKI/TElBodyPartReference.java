/*
 * Serves as the base for body part references: both encoding methods throw "Not implemented" here,
 * so only subclasses that override them, such as TElBodyPartID and TElBodyPartPath, can be saved
 * or loaded.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElASN1CustomTag;

import org.freepascal.rtl.TObject;

public class TElBodyPartReference extends TObject 
{
    protected void saveToTag(TElASN1CustomTag Tag)
    {
        throw new EElCertificateRequestError("Not implemented");
    }


    protected void loadFromTag(TElASN1CustomTag Tag)
    {
        throw new EElCertificateRequestError("Not implemented");
    }


    protected static void fpc_init_typed_consts_helper()
    {
    }
    static
    {
        fpc_init_typed_consts_helper();
    }

}
