/*
 * Holds the constants shared by the ECIES code: a symmetric block size of 16 * 1024 = 16384 (which
 * still fits in a short), error message templates, and three integer tables filled once by the
 * static initializer.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.system;

public final class SBECIESCrypto {
    /**
     *  Symmetric processing block size
     */
    static final short SYMMETRIC_BLOCK_SIZE = 16 * 1024;

    /**
     *  Resources
     */
    static final String SOutputBufferTooSmall = "Output buffer too small";

    /**
     * The %d placeholder in these templates takes an integer when the template is formatted, as
     * with String.format.
     */
    static final String SUnsupportedEncAlgorithm = "Unsupported encryption algorithm %d";

    static final String SUnsupportedHashAlgorithm = "Unsupported hash algorithm %d";

    static final String SUnsupportedMACAlgorithm = "Unsupported MAC algorithm %d";

    static final String SCryptoProviderError = "Crypto provider error %d";

    static final String SCryptoAlreadyInitialized = "Symmetric crypto is already initialized";

    static final String SInternalException = "Internal exception";

    static final String SInvalidKeyFormat = "Invalid key format";

    static final String SKeyMaterialIsNotSet = "Key material is not set";

    static final String SWrongIVLength = "Wrong IV length";

    static final String SWrongMAC = "Wrong MAC value";

    static int[] SB_ENC_ALGORITHMS;
    static int[] SB_HASH_ALGORITHMS;
    static int[] SB_MAC_ALGORITHMS;

    static {
        // Each table is allocated with the same count that is passed to its fill call, starting at
        // index 0, so the two numbers must be changed together.
        SB_ENC_ALGORITHMS = new int[4];
        system.fpc_tcon_longint_array_from_string("", SB_ENC_ALGORITHMS, 0, 4);
        SB_HASH_ALGORITHMS = new int[5];
        system.fpc_tcon_longint_array_from_string("", SB_HASH_ALGORITHMS, 0, 5);
        SB_MAC_ALGORITHMS = new int[6];
        system.fpc_tcon_longint_array_from_string("", SB_MAC_ALGORITHMS, 0, 6);
    }

}
