/* Stand-in for ObnoRix.Base.TElTSPInfo (absent here): the fields of a time-stamp token's TSTInfo
   (RFC 3161) that the callers read. TElClientTSPInfo fills them from a token. */
package ObnoRix.Base;

import java.util.Date;

public class TElTSPInfo extends TSBBaseObject {
    /** genTime; before a token is read, the empty date (OLE date 0), as the callers test for. */
    protected Date FTime = SBUtils.dateTimeFromOADate(0.0);

    public TElTSPInfo() {
    }

    /** The time at which the TSA made the token. */
    public Date getTime() {
        return FTime;
    }
}
