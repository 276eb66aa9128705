/* Stand-in for the base library's HMAC key (ObnoRix.Base, absent here): the key bytes. */
package ObnoRix.Base;

public class TElHMACKeyMaterial extends TElKeyMaterial {
    protected byte[] FKey = new byte[0];

    public TElHMACKeyMaterial(TElCustomCryptoProvider Prov) {
    }

    public void setKey(byte[] Value) {
        FKey = SBUtils.cloneArray(Value);
    }
}
