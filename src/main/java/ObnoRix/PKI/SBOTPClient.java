/*
 * Declares an empty final class that has no fields or methods.
 */
package ObnoRix.PKI;

public final class SBOTPClient {
}
