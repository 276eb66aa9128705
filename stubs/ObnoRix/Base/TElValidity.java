/* SKELETON stand-in for the base library's certificate validity period (ObnoRix.Base, absent here). */
package ObnoRix.Base;

public class TElValidity {
    public java.util.Date NotBefore;
    public java.util.Date NotAfter;
}
