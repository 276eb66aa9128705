/* Stand-in for the base library's constants unit (ObnoRix.Base, absent here): algorithm ids and
   OIDs. The numeric ids take the values the library's own code shows beside them (28929 SHA-1 and
   28932 SHA-256 as the code's hash defaults, 29441 HMAC-SHA1 as the OTP default); this is the one
   table that maps them to the JDK's algorithm names. */
package ObnoRix.Base;

import java.util.HashMap;
import java.util.Map;

public final class SBConstants {
    private SBConstants() {
    }

    /** Algorithm id to the JDK/BouncyCastle name. */
    static final Map<Integer, String> JCA_NAMES = new HashMap<>();

    static {
        JCA_NAMES.put(28929, "SHA-1");
        JCA_NAMES.put(28930, "MD5");
        JCA_NAMES.put(28931, "MD2");
        JCA_NAMES.put(28932, "SHA-256");
        JCA_NAMES.put(28933, "SHA-384");
        JCA_NAMES.put(28934, "SHA-512");
        JCA_NAMES.put(28935, "SHA-224");
        JCA_NAMES.put(29441, "HmacSHA1");
        JCA_NAMES.put(29442, "HmacSHA224");
        JCA_NAMES.put(29443, "HmacSHA256");
        JCA_NAMES.put(29444, "HmacSHA384");
        JCA_NAMES.put(29445, "HmacSHA512");
    }

    static String jcaName(int Algorithm) {
        String name = JCA_NAMES.get(Algorithm);
        if (name == null) {
            throw new EObnoRixError("Unsupported algorithm " + Algorithm);
        }
        return name;
    }

    public static TByteArrayConst SB_CERT_OID_COMMON_NAME; // SKELETON
    public static TByteArrayConst SB_CERT_OID_EMAIL; // SKELETON
    public static TByteArrayConst SB_OID_CERT_EXTENSIONS; // SKELETON
    public static TByteArrayConst SB_OID_CERT_EXTENSIONS_MS; // SKELETON
    public static TByteArrayConst SB_OID_EC_GOST_CP_A; // SKELETON
    public static TByteArrayConst SB_OID_EC_SECP192R1; // SKELETON
    public static TByteArrayConst SB_OID_EC_SECP224R1; // SKELETON
    public static TByteArrayConst SB_OID_EC_SECP256R1; // SKELETON
    public static TByteArrayConst SB_OID_EC_SECP384R1; // SKELETON
    public static TByteArrayConst SB_OID_EC_SECP521R1; // SKELETON
    public static TByteArrayConst SB_OID_GOST_R3410_1994_PARAM_CP_A; // SKELETON

    public static int getCertAlgorithmFromNormalizedAlgorithms(int p0, int p1) { /* SKELETON */ return 0; }
    public static int getHashAlgorithmBySigAlgorithm(int p0) { /* SKELETON */ return 0; }
    public static int normalizeAlgorithmConstant(int p0) { /* SKELETON */ return 0; }
}
