package ObnoRix.PKI;

/**
 * What keeps a signature from a CAdES level, as the is* checks of TElCAdESSignatureProcessor
 * collect it.
 */
public enum TSBCAdESCompatibilityError
{
    /**
     * Each constant names one element a level needs that is absent, misplaced or invalid, or one
     * present unexpectedly.
     */
    cerrNoContentType, cerrNoMessageDigest, cerrNoSigningCertificate, cerrMisplacedSigPolicyStore, cerrNoSigningTime,
    cerrInvalidATSHashIndex, cerrNoSignaturePolicy, cerrNoSignatureTimestamp, cerrNoCertificateReferences,
    cerrNoRevocationReferences, cerrMissingValidationElements, cerrNoTimestampedValidationData, cerrNoCertificateValues,
    cerrNoRevocationValues, cerrNoArchivalTimestamp, cerrUnexpectedValidationElements;
}
