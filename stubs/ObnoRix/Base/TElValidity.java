/* Stand-in for the base library's certificate validity period (ObnoRix.Base, absent here): a new
   period runs from now (whole seconds) for one year. */
package ObnoRix.Base;

public class TElValidity {
    public java.util.Date NotBefore;
    public java.util.Date NotAfter;

    public TElValidity() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        NotBefore = new java.util.Date(now);
        NotAfter = new java.util.Date(now + 365L * 24 * 3600 * 1000);
    }
}
