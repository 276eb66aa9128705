/* SKELETON stand-in for the base library's to-be-signed certificate part (ObnoRix.Base, absent here). */
package ObnoRix.Base;

public class TElTBSCertificate {
    public int getVersion() { /* SKELETON */ return 0; }
    public void setVersion(byte p0) { /* SKELETON */ }
    public TElValidity getValidity() { /* SKELETON */ return null; }
    public void setSerialNumber(byte[] p0) { /* SKELETON */ }
}
