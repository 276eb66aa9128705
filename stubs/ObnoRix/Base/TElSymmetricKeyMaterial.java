/* Stand-in for the base library's symmetric key (ObnoRix.Base, absent here): key and IV bytes. */
package ObnoRix.Base;

public class TElSymmetricKeyMaterial extends TElKeyMaterial {
    protected byte[] FKey = new byte[0];
    protected byte[] FIV = new byte[0];

    public TElSymmetricKeyMaterial(Object Manager, TElCustomCryptoProvider CryptoProvider) {
    }

    public TElSymmetricKeyMaterial(TElCustomCryptoProviderManager Manager) {
    }

    public void setKey(byte[] Value) {
        FKey = Value == null ? new byte[0] : Value.clone();
    }

    public void setIV(byte[] Value) {
        FIV = Value == null ? new byte[0] : Value.clone();
    }

    /** Key material over a provider's key (a PKCS#11 token's secret key). */
    public TElSymmetricKeyMaterial(TElCustomCryptoKey Key, TElCustomCryptoProvider CryptoProvider) {
        FCryptoProvider = CryptoProvider;
        FCryptoKey = Key;
    }

    /** The key bytes; for a provider's key, its value when the provider lets it out. */
    public byte[] getKey() {
        return FCryptoKey != null ? FCryptoKey.getValue() : FKey.clone();
    }
}
