package ObnoRix.PKI;

import org.freepascal.rtl.system;

public final class SBOTPCommon {

/**
 Raised if the specified algorithm is not supported
 */
public static final String SB_OTP_ERROR_NOT_SUPPORTED_ALGORITHM = "Algorithm is not supported";
/**
 Key secret property is empty
 */
public static final String SB_OTP_ERROR_KEY_EMPTY = "Key secret is not set";
/**
 Password length property is empty
 */
public static final String SB_OTP_ERROR_NO_PASSWORD_LENGTH = "Password length is not set";
/**
 Raised if the provided data is too long
 */
public static final String SB_OTP_ERROR_DATA_TOO_LONG = "Hashed data is too long";
/**
 Raised if the provided data is empty
 */
public static final String SB_OTP_ERROR_DATA_EMPTY = "Hashed data is empty";
/**
 Raised if the provided counter is incorrect
 */
public static final String SB_OTP_ERROR_COUNTER_INCORRECT = "Counter value is incorrect";
/**
 Raised if the provided user storage is not set
 */
public static final String SB_OTP_NO_USER_STORAGE = "User storage is not set";
/**
 Raised if the provided user storage is empty
 */
public static final String SB_OTP_EMPTY_USER_STORAGE = "User storage is empty";
/**
 Raised if the provided user is not found in storage
 */
public static final String SB_OTP_NO_FIND_USER = "User is not found in storage";
/**
 Reserved for unimplemented functions
 */
public static final String SB_OTP_NOT_IMPLEMENTED = "Not implemented";
/**
 Reserved for invalid type cast
 */
public static final String SB_OTP_INVALID_TYPE_CAST = "Invalid type cast";

/**
 * Algorithm identifiers for one-time passwords; the two variants follow the base value in
 * sequence.
 */
public static final short SB_ALGORITHM_OTP_BASE = 30464;

public static final short SB_ALGORITHM_OTP_HMAC_BASED = 30465;

public static final short SB_ALGORITHM_OTP_TIME_BASED = 30466;

/**
 * Filled once when the class loads; each entry is one algorithm identifier decoded from two UTF-16
 * characters.
 */
public static int[] SB_TOTP_SUPPORTED_ALGORITHMS = new int[3];
static 
{
  // Each pair of characters forms one 32-bit value, high half first, giving the three values
  // noted.
  system.fpc_tcon_longint_array_from_string("\0\u7301\0\u7303\0\u7305", SB_TOTP_SUPPORTED_ALGORITHMS, 0, 3);// 0x7301, 0x7303, 0x7305
}

}
