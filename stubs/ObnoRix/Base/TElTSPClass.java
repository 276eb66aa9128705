/* Stand-in for ObnoRix.Base.TElTSPClass (absent here): the root of the time-stamp (RFC 3161)
   client and server classes; it holds nothing the code reads. */
package ObnoRix.Base;

public class TElTSPClass extends TSBBaseObject {
    public TElTSPClass() {
    }
}
