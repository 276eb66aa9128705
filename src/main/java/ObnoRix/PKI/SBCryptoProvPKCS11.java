/*
 * Provides lazily created, process-wide objects for PKCS#11 work, plus small byte helpers.
 * pkcs11CryptoProvider and pkcs11ECParamsDirectory each build their instance on the first call,
 * keep it in a static field of this class and return that same instance afterwards. truncateZeros
 * and trimParam strip leading zero bytes from a buffer. The static initializer fills the four
 * public byte constants by deep-copying into the instances created with their fields.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;

import org.freepascal.rtl.system;

/**
 * Contains code for handling PKCS#11 smart cards. Used internally by the library.
 */
public final class SBCryptoProvPKCS11 {
    public static TByteArrayConst SB_ALGSCHEME_PKCS1 = new TByteArrayConst();
    public static TByteArrayConst SB_ALGSCHEME_OAEP = new TByteArrayConst();
    public static TByteArrayConst SB_ALGSCHEME_PSS = new TByteArrayConst();
    public static TByteArrayConst SB_KEYPROP_RSA_KEYFORMAT_PKCS1 = new TByteArrayConst();

    /**
     * The default crypto provider for PKCS#11 operations
     */
    static TElCustomCryptoProvider PKCS11CryptoProv;

    static final String SModuleNotFound = "PKCS#11 module not found";

    static final String SSessionNotFound = "PKCS#11 session not found";

    static final String SProviderRequiresElevatedPermissions = "TElPKCS11CryptoProvider requires elevated permissions";

    /**
     * Returns a global crypto provider instance for PKCS#11 operations
     */
    public static final TElCustomCryptoProvider pkcs11CryptoProvider() {
        TElCustomCryptoProvider result;
        result = null;
        // The provider is created and registered with SBUtils.registerGlobalObject only on the
        // first call; later calls skip both steps and return the stored instance.
        if (PKCS11CryptoProv == null) {
            PKCS11CryptoProv = new TElPKCS11CryptoProvider();
            SBUtils.registerGlobalObject(PKCS11CryptoProv);
        }
        result = PKCS11CryptoProv;
        return result;
    }

    static TElPKCS11ECParamsDirectory G_PKCS11ECParamsDirectory;

    static final TElPKCS11ECParamsDirectory pkcs11ECParamsDirectory() {
        TElPKCS11ECParamsDirectory result;
        result = null;
        // Unlike the provider, the directory is not passed to registerGlobalObject.
        if (G_PKCS11ECParamsDirectory == null) {
            G_PKCS11ECParamsDirectory = new TElPKCS11ECParamsDirectory();
        }
        result = G_PKCS11ECParamsDirectory;
        return result;
    }

    /**
     * Scans only the first Size bytes, so Size must not exceed Buffer.length. For example,
     * {0,0,5,7} with Size 4 stops at index 2 and returns {5,7}. An all-zero prefix leaves Index
     * equal to Size, which gives an empty array.
     */
    static final byte[] truncateZeros(byte[] Buffer, int Size) {
        byte[] result = new byte[0];
        int Index = 0;

        for (Index = 0; Index <= (Size - 1); Index++) {
            if (Buffer[Index] != 0)
                break;
        }

        result = SBUtils.cloneArray(Buffer, Index, Size - Index);
        return result;
    }

    static final byte[] trimParam(byte[] Par) {
        byte[] result = new byte[0];
        int Index = 0;


        // A null Par counts as length 0, so the loop body never runs and never indexes it.
        for (Index = 0; Index <= ((Par != null ? Par.length : 0) - 1); Index++) {
            if ((Par[Index] & 0xFF) != 0)
                break;
        }

        result = SBStrUtils.copy(Par, Index, ((Par != null ? Par.length : 0) - Index));
        // An all-zero or empty input copies nothing, so the result is widened to a single zero
        // byte: {0,0} becomes {0}, while {0,3} becomes {3}.
        if ((result != null ? result.length : 0) == 0) {
            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[1], false, true);

            result[0] = (byte) 0;
        }
        return result;
    }

    static {
        TByteArrayConst.assign(SBUtils.bytesOfString("")).fpcDeepCopy(SB_ALGSCHEME_PKCS1);
        TByteArrayConst.assign(SBUtils.bytesOfString("")).fpcDeepCopy(SB_ALGSCHEME_OAEP);
        TByteArrayConst.assign(SBUtils.bytesOfString("")).fpcDeepCopy(SB_ALGSCHEME_PSS);
        TByteArrayConst.assign(SBUtils.bytesOfString("")).fpcDeepCopy(SB_KEYPROP_RSA_KEYFORMAT_PKCS1);
    }

    private static final void finalizeImplicit() {

    }
}
