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
}
