/*
 * Declares an empty final class with only a public no-argument constructor.
 */
package ObnoRix.PKI;

public final class PKIBBoxJava {
  public PKIBBoxJava() {
    super();
  }
}
