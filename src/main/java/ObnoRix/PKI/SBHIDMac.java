/*
 * Declares an empty final class with no fields or methods.
 */
package ObnoRix.PKI;

public final class SBHIDMac {
}
