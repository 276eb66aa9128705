package ObnoRix.PKI;

public final class SBPKCS10 {
/// <summary>
///   Certificate request format.
/// </summary>
public static final int crfUnknown = 0;
/**
 * DER is binary encoding and PEM is its Base64 text form; crfUnknown is used when neither applies.
 */
public static final int crfDER = 1;
public static final int crfPEM = 2;

/// <summary>
///   PKCS#10 options.
/// </summary>
/// <summary>
///   Indicates that certificate request must contain
/// Subject / Authority Key Identifier Attribute(-s).
/// </summary>
public static final short croGenerateKeyIdentifier = 1;
/// <summary>
///   Indicates that certificate request generator must use
/// Microsoft Certificate Template extension instead of
/// Microsoft Certificate Template Name attribute.
/// </summary>
public static final short croUseMSExtensionIdentifier = 2;
/// <summary>
/// Indicates that certificate request generator must select the most 
/// appropriate tag types for subject and extension values.
/// </summary>
public static final short croAutoAdjustTagTypes = 4;
/// <summary>
/// Invalid PKCS#10 request.
/// </summary>

static final String SExceptionInvalidFormat = "Invalid PKCS10 data";
/// <summary>
/// Invalid public key algorithm.
/// </summary>
static final String SExceptionInvalidAlgorithm = "Invalid public key algorithm";

/// <summary>
/// Invalid signature algorithm.
/// </summary>
static final String SExceptionInvalidSignatureAlgorithm = "Invalid signature algorithm";

/// <summary>
/// Invalid PEM data.
/// </summary>
static final String SExceptionInvalidPEMData = "Invalid PEM data";

/// <summary>
/// Private key not available.
/// </summary>
static final String SExceptionPrivateKeyNotAvailable = "Private key is not available";

}
