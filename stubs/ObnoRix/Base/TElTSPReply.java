/* Stand-in for ObnoRix.Base.TElTSPReply (absent here): what a TSP client hands back from a
   timestamp request. ReplyCMS is the time-stamp token (RFC 3161: a CMS ContentInfo holding a
   SignedData over a TSTInfo); it stays empty when the TSA granted none. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElTSPReply extends TObject {
    public byte[] ReplyCMS = new byte[0];

    public TElTSPReply() {
    }
}
