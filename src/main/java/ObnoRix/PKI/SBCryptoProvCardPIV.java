/*
 * An empty final class that declares no members.
 */
package ObnoRix.PKI;

final public class SBCryptoProvCardPIV
{
}
