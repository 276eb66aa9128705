/* Stand-in for ObnoRix.Base.TElCustomExtension (absent here): one certificate extension of the
   key-identifier kind (subject or authority key identifier): its key identifier and criticality. */
package ObnoRix.Base;

public class TElCustomExtension {
    private byte[] FKeyIdentifier = new byte[0];
    boolean FCritical;

    public void setKeyIdentifier(byte[] Value) {
        FKeyIdentifier = SBUtils.cloneArray(Value);
    }

    public void setCritical(boolean Value) {
        FCritical = Value;
    }

    public byte[] getKeyIdentifier() {
        return FKeyIdentifier;
    }
}
