/* Stand-in for the base library's key material root (ObnoRix.Base, absent here): the key id. */
package ObnoRix.Base;

public class TElKeyMaterial extends TSBBaseObject {
    protected byte[] FKeyID = new byte[0];

    public void setKeyID(byte[] Value) {
        FKeyID = Value == null ? new byte[0] : Value.clone();
    }

    public byte[] getKeyID() {
        return FKeyID.clone();
    }

    /** The provider the material's key belongs to (null: the default manager's software one). */
    protected TElCustomCryptoProvider FCryptoProvider;
    protected TElCustomCryptoKey FCryptoKey;

    /** The material's key: made by its provider, or, without one, the software provider's key
        over this material (JCACryptoProvider). */
    public TElCustomCryptoKey getCryptoKey() {
        if (FCryptoKey == null) {
            int alg = this instanceof TElRSAKeyMaterial ? 29697 : this instanceof TElDSAKeyMaterial ? 29698 : this instanceof TElECKeyMaterial ? 29701
                    : this instanceof TElDHKeyMaterial ? 29703 : this instanceof TElGOST94KeyMaterial ? 29700 : this instanceof TElGOST2001KeyMaterial ? 29705 : 32767;
            FCryptoKey = FCryptoProvider != null ? FCryptoProvider.createKey(alg, 0, null)
                    : new JCACryptoProvider.Key(SBCryptoProvManager.defaultCryptoProviderManager().FSoftware, alg,
                            this instanceof TElPublicKeyMaterial ? (TElPublicKeyMaterial) this : null);
        }
        return FCryptoKey;
    }
}
