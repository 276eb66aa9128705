/* Stand-in for ObnoRix.Base.TElMemoryCRLStorage (absent here): a CRL list held in memory. */
package ObnoRix.Base;

public class TElMemoryCRLStorage extends TElCustomCRLStorage {
    public TElMemoryCRLStorage() {
    }
}
