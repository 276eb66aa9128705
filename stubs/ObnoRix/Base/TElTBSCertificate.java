/* Stand-in for the base library's to-be-signed certificate part (ObnoRix.Base, absent here): the
   version (1..3, as shown to the user), the serial number bytes and the validity period. */
package ObnoRix.Base;

public class TElTBSCertificate {
    private int FVersion = 3;
    /** Big-endian serial number bytes, read as an unsigned number when written. */
    byte[] FSerialNumber = new byte[]{0};
    private final TElValidity FValidity = new TElValidity();

    public int getVersion() {
        return FVersion;
    }

    public void setVersion(byte Value) {
        FVersion = Value & 0xff;
    }

    public TElValidity getValidity() {
        return FValidity;
    }

    public void setSerialNumber(byte[] Value) {
        FSerialNumber = SBUtils.cloneArray(Value);
    }
}
