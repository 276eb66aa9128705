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
}
