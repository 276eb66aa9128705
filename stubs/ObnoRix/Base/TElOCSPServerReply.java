/* Stand-in for ObnoRix.Base.TElOCSPServerReply (absent here): the holder an OCSP server writes its
   encoded reply into. */
package ObnoRix.Base;

public class TElOCSPServerReply {
    public byte[] Value = new byte[0];

    public TElOCSPServerReply() {
    }
}
