/* Stand-in for ObnoRix.DC.TElDCParameters (absent here): the caller's settings for an
   asynchronous (DC) signature; here only how the remote side signs. */
package ObnoRix.DC;

import ObnoRix.Base.TSBDCAsyncSignMethod;

import org.freepascal.rtl.TObject;

public class TElDCParameters extends TObject {
    protected TSBDCAsyncSignMethod FAsyncSignMethod = TSBDCAsyncSignMethod.asmPKCS1;

    public TElDCParameters() {
    }

    public TSBDCAsyncSignMethod getAsyncSignMethod() {
        return FAsyncSignMethod;
    }
}
