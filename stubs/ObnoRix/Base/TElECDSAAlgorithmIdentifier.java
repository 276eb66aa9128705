/* Stand-in for the base library's ECDSA signature AlgorithmIdentifier (ObnoRix.Base, absent here):
   the ecdsa-with-* ids, written without parameters. */
package ObnoRix.Base;

public class TElECDSAAlgorithmIdentifier extends TElAlgorithmIdentifier {
    public TElECDSAAlgorithmIdentifier() {
        super(18);
    }

    /** The hash of the signature id; 32767 for ecdsa-with-Recommended (16). */
    public int getHashAlgorithm() {
        return getSignatureHashAlgorithm();
    }
}
