/*
 * Declares a final class with no fields or methods.
 */
package ObnoRix.PKI;

final public class SBCardManager
{
}
