/* Stand-in for ObnoRix.Base.TElCustomCryptoObject (absent here): a non-key object (data,
   certificate) held by a crypto provider, possibly in one of its key containers. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCustomCryptoObject extends TObject {
    protected TElCustomCryptoProvider FCryptoProvider;
    protected TElCustomCryptoKeyContainer FKeyContainer;

    public TElCustomCryptoObject() {
    }

    public TElCustomCryptoObject(TElCustomCryptoProvider CryptoProvider) {
        FCryptoProvider = CryptoProvider;
    }

    public TElCustomCryptoProvider getCryptoProvider() {
        return FCryptoProvider;
    }

    public TElCustomCryptoKeyContainer getKeyContainer() {
        return FKeyContainer;
    }

    public void reset() {
    }

    public TElCustomCryptoObject clone(TElCPParameters Params) {
        throw TElCustomCryptoKey.unsupported();
    }

    /** The object type (one of the SBCryptoProv.SB_OBJTYPE_* names). */
    public byte[] getObjectType() {
        return getObjectProp(TByteArrayConst.assign(SBCryptoProv.SB_OBJPROP_OBJECT_TYPE), TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_UNKNOWN));
    }

    public byte[] getObjectProp(byte[] PropID, byte[] Default) {
        return Default;
    }

    public void setObjectProp(byte[] PropID, byte[] Value) {
    }

    public void getData(TElStream Stream) {
        throw TElCustomCryptoKey.unsupported();
    }
}
