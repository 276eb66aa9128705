/* Stand-in for the base library's signature verification result (ObnoRix.Base, absent here);
   ordinal 0 is the one valid outcome, as the callers read it. */
package ObnoRix.Base;

public enum TSBPublicKeyVerificationResult {
    pkvrSuccess, pkvrInvalidSignature, pkvrKeyNotFound, pkvrFailure;

    public int fpcOrdinal() {
        return ordinal();
    }
}
