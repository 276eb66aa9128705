/* Stand-in for ObnoRix.Base.TElElGamalKeyMaterial (absent here): an ElGamal key. The code names it only in type
   tests and casts; no certificate or factory here makes one, so this stand-in is abstract and
   holds no ElGamal key. */
package ObnoRix.Base;

public abstract class TElElGamalKeyMaterial extends TElPublicKeyMaterial {
}
