/*
 * Declares the numeric error codes and message texts for CAdES signature handling; it holds
 * constants only and no logic.
 */
package ObnoRix.PKI;

public final class SBCAdES {
    /**
     * The codes below are this facility value plus an offset, in three groups: +1 and +2, +17
     * through +20, and +33 through +36. For example, 9505 is 9472 + 33.
     */
    public static final short ERROR_FACILITY_CADES = 9472;
    public static final int SB_CADES_ERROR_NO_SIGNING_CERT = 9473;
    public static final int SB_CADES_ERROR_NO_SIGNATURE = 9474;
    public static final int SB_CADES_ERROR_CANT_MODIFIED_TIMESTAMPED_CONTENT = 9489;
    public static final int SB_CADES_ERROR_TIMESTAMP_DOESNT_MATCH_SOURCE = 9490;
    public static final int SB_CADES_ERROR_VALIDATION_INFO_INCOMPLETE = 9491;
    public static final int SB_CADES_ERROR_C_MUST_CONTAIN_SIG_TIMESTAMP = 9492;
    public static final int SB_CADES_ERROR_BAD_SIGNATURE_STATE = 9505;
    public static final int SB_CADES_ERROR_CANT_UPGRADE_SIGNATURE_LEVEL = 9506;
    public static final int SB_CADES_ERROR_CANT_UPGRADE_TO_SAME_LEVEL = 9507;
    public static final int SB_CADES_ERROR_ONLY_ARCHIVAL_TIMESTAMP_ALLOWED = 9508;

    /**
     * Message texts for CAdES failures; some match the codes above, for example SBadSignatureState
     * with SB_CADES_ERROR_BAD_SIGNATURE_STATE.
     */
    static final String SChainValidationFailed = "Chain validation failed";
    static final String SBadSignatureState = "Bad signature state";
    static final String SCannotUpgradeTToT = "Cannot upgrade CAdES-T signature to CAdES-T subtype";
    static final String SCMustContainSigTimestamp = "CAdES-C signature MUST contain a signature timestamp attribute";
    static final String SXMustContainCertAndRevRefs = "CAdES-X signature MUST contain complete certificate and revocation references";
    static final String SSigningCertNotFound = "Signing certificate not found";
    static final String SNoSignatureFound = "No signature object found";
    static final String SValidationInformationIncomplete = "Collected validation information is not complete";
    static final String SCannotModifyValidationTimestampedSignature = "Cannot modify a signature that contains validation timestamps";
    static final String STimestampDoesNotMatchSource = "Timestamp does not match the timestamped source";
    static final String SSignatureCannotBeUpgradedToLevel = "Signature cannot be upgraded to the specified level";
    static final String SOnlyArchivalTimestampsAreAccepted = "Only archival timestamps (version 1-3) are accepted by this method";

}
