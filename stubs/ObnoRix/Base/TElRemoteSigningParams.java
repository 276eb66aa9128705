/* Stand-in for ObnoRix.Base.TElRemoteSigningParams (absent here): the options of remote signing
   the callers read. Only whether the remote side computes the hash itself is read; here the hash
   is always computed locally and handed to the remote signer. */
package ObnoRix.Base;

public class TElRemoteSigningParams extends TSBBaseObject {
    protected boolean FExternalHashCalculation = false;

    public TElRemoteSigningParams() {
    }

    public boolean getExternalHashCalculation() {
        return FExternalHashCalculation;
    }
}
