/* Stand-in for ObnoRix.Base.TElCPParameters (absent here): a list of (OID, value, tag) triples.
   The library's code casts parameter sets to TElRelativeDistinguishedName and back, so this is
   that class under its second name; the list lives there. */
package ObnoRix.Base;

public class TElCPParameters extends TElRelativeDistinguishedName {
    public TElCPParameters() {
    }
}
