/* Stand-in for the base library's GOST R 34.11 with GOST R 34.10 signature AlgorithmIdentifier
   (ObnoRix.Base, absent here): the ids 25 (94) and 26 (2001), written without parameters. */
package ObnoRix.Base;

public class TElGOST3411WithGOST3410AlgorithmIdentifier extends TElAlgorithmIdentifier {
    public TElGOST3411WithGOST3410AlgorithmIdentifier() {
        super(26);
    }
}
