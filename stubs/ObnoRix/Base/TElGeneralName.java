/* SKELETON stand-in for the base library's general name (ObnoRix.Base, absent here). */
package ObnoRix.Base;

public class TElGeneralName {
    public TElRelativeDistinguishedName getDirectoryName() { /* SKELETON */ return null; }
    public void setNameType(TSBGeneralName p0) { /* SKELETON */ }
}
