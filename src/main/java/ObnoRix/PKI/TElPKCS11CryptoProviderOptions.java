package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderOptions;

/**
 * PKCS11 crypto provider options
 */
public class TElPKCS11CryptoProviderOptions extends  TElCustomCryptoProviderOptions {
    /// <summary>
    /// Stores the use for public key operations.
    /// </summary>
    protected boolean FUseForPublicKeyOperations;

    /// <summary>
    /// Stores the use for symmetric key operations.
    /// </summary>
    protected boolean FUseForSymmetricKeyOperations;

    /// <summary>
    /// Stores the use for hashing operations.
    /// </summary>
    protected boolean FUseForHashingOperations;

    /// <summary>
    /// Stores the use for non-private operations.
    /// </summary>
    protected boolean FUseForNonPrivateOperations;

    /// <summary>
    /// Stores the force use for indirect hashing operations.
    /// </summary>
    protected boolean FForceUseForIndirectHashingOperations;

    /// <summary>
    /// Stores the delayed public key import.
    /// </summary>
    protected boolean FDelayedPublicKeyImport;

    /// <summary>
    /// Stores the thread safe.
    /// </summary>
    protected boolean FThreadSafe;

    /// <summary>
    /// Stores the ignore reported supported algorithms.
    /// </summary>
    protected boolean FIgnoreReportedSupportedAlgorithms;

    /// <summary>
    /// Stores the normalize source length.
    /// </summary>
    protected boolean FNormalizeSourceLength;

    /// <summary>
    /// Stores the operation PIN.
    /// </summary>
    protected String FOperationPIN;

    /// <summary>
    /// Stores the default RSA public exponent.
    /// </summary>
    protected byte[] FDefRSAPublicExponent;

    /// <summary>
    /// Stores the auto detect struct alignment.
    /// </summary>
    protected boolean FAutoDetectStructAlignment;

    /// <summary>
    /// Stores the create public key objects.
    /// </summary>
    protected boolean FCreatePublicKeyObjects;

    /// <summary>
    /// Stores the smart key import.
    /// </summary>
    protected boolean FSmartKeyImport;

    /**
     * Initializes the PKCS#11 crypto provider options.
     */
    @Override
    protected void init() {
        super.init();
        // By default the provider handles only public key operations. Symmetric, hashing and
        // non-private operations stay elsewhere unless they are turned on.
        FUseForPublicKeyOperations = true;
        FUseForSymmetricKeyOperations = false;
        FUseForHashingOperations = false;
        FUseForNonPrivateOperations = false;
        FForceUseForIndirectHashingOperations = false;
        // With delayed import, public keys are imported only when needed.
        FDelayedPublicKeyImport = true;
        FThreadSafe = false;
        FIgnoreReportedSupportedAlgorithms = false;
        FNormalizeSourceLength = true;
        FOperationPIN = "";
        // Three big-endian bytes 01 00 01 give the default RSA public exponent 65537.
        FDefRSAPublicExponent = new byte[3];
        FDefRSAPublicExponent[0] = 1;
        FDefRSAPublicExponent[1] = 0;
        FDefRSAPublicExponent[2] = 1;
        FAutoDetectStructAlignment = false;
        FCreatePublicKeyObjects = true;
        FSmartKeyImport = true;
    }

    public final void setDefaultRSAPublicExponent(byte[] V) {
        // The exponent is stored as a copy, so changes the caller makes to its array later have no
        // effect.
        FDefRSAPublicExponent = SBUtils.cloneArray(V);
    }

    /**
     * Assigns options.
     */
    @Override
    public void assign(TElCustomCryptoProviderOptions options) {
        super.assign(options);
        // Options of any other type copy only the base-class part; the PKCS#11 fields keep their
        // values.
        if (options instanceof TElPKCS11CryptoProviderOptions) {
            FUseForPublicKeyOperations = ((TElPKCS11CryptoProviderOptions)(options)).FUseForPublicKeyOperations;
            FUseForSymmetricKeyOperations = ((TElPKCS11CryptoProviderOptions)(options)).FUseForSymmetricKeyOperations;
            FUseForHashingOperations = ((TElPKCS11CryptoProviderOptions)(options)).FUseForHashingOperations;
            FUseForNonPrivateOperations = ((TElPKCS11CryptoProviderOptions)(options)).FUseForNonPrivateOperations;
            FForceUseForIndirectHashingOperations = ((TElPKCS11CryptoProviderOptions)(options)).FForceUseForIndirectHashingOperations;
            FDelayedPublicKeyImport = ((TElPKCS11CryptoProviderOptions)(options)).FDelayedPublicKeyImport;
            FThreadSafe = ((TElPKCS11CryptoProviderOptions)(options)).FThreadSafe;
            FIgnoreReportedSupportedAlgorithms = ((TElPKCS11CryptoProviderOptions)(options)).FIgnoreReportedSupportedAlgorithms;
            FNormalizeSourceLength = ((TElPKCS11CryptoProviderOptions)(options)).FNormalizeSourceLength;
            FOperationPIN = ((TElPKCS11CryptoProviderOptions)(options)).FOperationPIN;
            // The exponent is cloned so the two option sets never share an array. The PIN string
            // is shared, which is harmless because strings are immutable.
            FDefRSAPublicExponent = SBUtils.cloneArray(((TElPKCS11CryptoProviderOptions)(options)).FDefRSAPublicExponent);
            FAutoDetectStructAlignment = ((TElPKCS11CryptoProviderOptions)(options)).FAutoDetectStructAlignment;
            FCreatePublicKeyObjects = ((TElPKCS11CryptoProviderOptions)(options)).FCreatePublicKeyObjects;
            FSmartKeyImport = ((TElPKCS11CryptoProviderOptions)(options)).FSmartKeyImport;
        }

    }

    /**
     * Specifies whether the provider is used for public key operations.
     */
    public boolean getUseForPublicKeyOperations() {
        boolean result = false;
        result = FUseForPublicKeyOperations;
        return result;
    }

    public void setUseForPublicKeyOperations(boolean value) {
        FUseForPublicKeyOperations = value;
    }

    /**
     * Specifies whether the provider is used for symmetric key operations.
     */
    public boolean getUseForSymmetricKeyOperations() {
        boolean result = false;
        result = FUseForSymmetricKeyOperations;
        return result;
    }

    public void setUseForSymmetricKeyOperations(boolean value) {
        FUseForSymmetricKeyOperations = value;
    }

    /**
     * Specifies whether the provider is used for hashing operations.
     */
    public boolean getUseForHashingOperations() {
        boolean result = false;
        result = FUseForHashingOperations;
        return result;
    }

    public void setUseForHashingOperations(boolean value) {
        FUseForHashingOperations = value;
    }

    /**
     * Specifies whether the provider is used for non-private operations.
     */
    public boolean getUseForNonPrivateOperations() {
        boolean result = false;
        result = FUseForNonPrivateOperations;
        return result;
    }

    public void setUseForNonPrivateOperations(boolean value) {
        FUseForNonPrivateOperations = value;
    }

    /**
     * Specifies whether the provider is forced to be used for indirect hashing operations.
     */
    public boolean getForceUseForIndirectHashingOperations() {
        boolean result = false;
        result = FForceUseForIndirectHashingOperations;
        return result;
    }

    public void setForceUseForIndirectHashingOperations(boolean value) {
        FForceUseForIndirectHashingOperations = value;
    }

    /**
     * Specifies whether public keys are imported only when needed.
     */
    public boolean getDelayedPublicKeyImport() {
        boolean result = false;
        result = FDelayedPublicKeyImport;
        return result;
    }

    public void setDelayedPublicKeyImport(boolean value) {
        FDelayedPublicKeyImport = value;
    }

    /**
     * Specifies whether the crypto provider operates in thread-safe mode.
     */
    public boolean getThreadSafe() {
        boolean result = false;
        result = FThreadSafe;
        return result;
    }

    public void setThreadSafe(boolean value) {
        FThreadSafe = value;
    }

    /**
     * Specifies whether the algorithms reported as supported by the module are ignored.
     */
    public boolean getIgnoreReportedSupportedAlgorithms() {
        boolean result = false;
        result = FIgnoreReportedSupportedAlgorithms;
        return result;
    }

    public void setIgnoreReportedSupportedAlgorithms(boolean value) {
        FIgnoreReportedSupportedAlgorithms = value;
    }

    /**
     * Specifies whether the source data length is normalized.
     */
    public boolean getNormalizeSourceLength() {
        boolean result = false;
        result = FNormalizeSourceLength;
        return result;
    }

    public void setNormalizeSourceLength(boolean value) {
        FNormalizeSourceLength = value;
    }

    /**
     * Specifies contents of the operational PIN.
     */
    public String getOperationPIN() {
        String result = "";
        result = FOperationPIN;
        return result;
    }

    public void setOperationPIN(String value) {
        FOperationPIN = value;
    }

    /**
     * Specifies the default RSA public exponent.
     */
    public byte[] getDefaultRSAPublicExponent() {
        byte[] result = new byte[0];
        // The stored array is returned itself, so changing it in place changes the option, unlike
        // the copying setter.
        result = FDefRSAPublicExponent;
        return result;
    }

    /**
     * Specifies whether the PKCS#11 structure alignment is detected automatically.
     */
    public boolean getAutoDetectStructAlignment() {
        boolean result = false;
        result = FAutoDetectStructAlignment;
        return result;
    }

    public void setAutoDetectStructAlignment(boolean value) {
        FAutoDetectStructAlignment = value;
    }

    /**
     * Specifies whether public key objects are created.
     */
    public boolean getCreatePublicKeyObjects() {
        boolean result = false;
        result = FCreatePublicKeyObjects;
        return result;
    }

    public void setCreatePublicKeyObjects(boolean value) {
        FCreatePublicKeyObjects = value;
    }

    /**
     * Specifies whether smart key import is used.
     */
    public boolean getSmartKeyImport() {
        boolean result = false;
        result = FSmartKeyImport;
        return result;
    }

    public void setSmartKeyImport(boolean value) {
        FSmartKeyImport = value;
    }

    public static void fpc_init_typed_consts_helper() {

    }

    static {
        fpc_init_typed_consts_helper();
    }
}
