/*
 * Holds three public string constants, each set to its own name.
 */
package ObnoRix.PKI;

public final class SBOTPServer {
public static final String OTPUser = "OTPUser";
public static final String HOTPUser = "HOTPUser";
public static final String TOTPUser = "TOTPUser";

}
