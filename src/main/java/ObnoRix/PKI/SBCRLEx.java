/*
 * Holds one error message for an empty engine or key material.
 */
package ObnoRix.PKI;

final public class SBCRLEx
{
	static final String SCryptoOrKeyMaterialEmpty = "Cryptographic engine or Key Material are empty";
}
