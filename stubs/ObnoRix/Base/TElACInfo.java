/* SKELETON stand-in for the base library's attribute certificate info (ObnoRix.Base, absent here). */
package ObnoRix.Base;

public class TElACInfo {
    public TElAlgorithmIdentifier getSignature() { /* SKELETON */ return null; }
    public void saveToTag(TElASN1ConstrainedTag p0) { /* SKELETON */ }
    public void setSignature(TElAlgorithmIdentifier p0) { /* SKELETON */ }
    public TElX509Certificate getIssuer() { /* SKELETON */ return null; }
}
