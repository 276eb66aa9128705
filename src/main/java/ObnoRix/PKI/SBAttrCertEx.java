/*
 * Holds error codes and message texts for attribute certificate signing failures.
 */
package ObnoRix.PKI;

public final class SBAttrCertEx {
  /**
   * Each error code below equals this facility value plus 1, 2 or 3.
   */
  static public final short ERROR_FACILITY_ATTRCERT_EX = (short) 37632;
  static public final int SB_ATTRCER_ERROR_NO_SIGN_CERT = 37633;
  static public final int SB_ATTRCER_ERROR_NO_PRIVATE_KEY = 37634;
  static public final int SB_ATTRCER_ERROR_UNSUPPORTED_CERT_TYPE = 37635;
  /**
   * Package-private messages, one for each of the three codes.
   */
  final static String SNoSigningCert =
      "No signing certificate specified";
  final static String SNoPrivateKey =
      "Signing certificate does not contain private key";
  final static String SUnsupportedCertType =
      "Unsupported signing certificate type";
}
