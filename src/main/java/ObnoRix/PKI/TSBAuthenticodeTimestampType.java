package ObnoRix.PKI;

/**
 * A legacy timestamp is a countersignature; a trusted one is an RFC 3161 token.
 */
public enum TSBAuthenticodeTimestampType
{
    /**
     * Has no fpcOrdinal; the test's RFC 3161 token reads back as actTrusted.
     */
    actLegacy, actTrusted;
}
