/* Stand-in for ObnoRix.Base.TElSRPKeyMaterial (absent here): an SRP key. The code names it only in type
   tests and casts; no certificate or factory here makes one, so this stand-in is abstract and
   holds no SRP key. */
package ObnoRix.Base;

public abstract class TElSRPKeyMaterial extends TElPublicKeyMaterial {
}
