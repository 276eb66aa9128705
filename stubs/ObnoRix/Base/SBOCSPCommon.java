/* Stand-in for ObnoRix.Base.SBOCSPCommon (absent here): the OCSP unit's constants and helpers; the
   OID that marks an OCSP response among a signed message's revocation data (RFC 5940
   id-ri-ocsp-response), the OCSP OIDs, reason flags as CRLReason, INTEGER octets. */
package ObnoRix.Base;

public class SBOCSPCommon {
    public static final TByteArrayConst SB_OID_OCSP_RESPONSE = new TByteArrayConst(SBConstants.oidBytes("1.3.6.1.5.5.7.16.2"));

    /** id-pkix-ocsp-nonce and id-pkix-ocsp-basic (RFC 6960). */
    public static final TByteArrayConst SB_OCSP_OID_NONCE = new TByteArrayConst(SBConstants.oidBytes("1.3.6.1.5.5.7.48.1.2"));
    public static final TByteArrayConst SB_OCSP_OID_BASIC_RESPONSE = new TByteArrayConst(SBConstants.oidBytes("1.3.6.1.5.5.7.48.1.1"));

    /** The CRLReason (RFC 5280) of a revocation reason flag: flag 1 << n is reason n, as the
        library's reason-flag writers place keyCompromise (2) to certificateHold (64); with several
        flags the lowest counts. */
    public static int reasonFlagToEnum(int Flag) {
        return Flag == 0 ? 0 : Integer.numberOfTrailingZeros(Flag);
    }

    /** The unsigned big-endian number of an INTEGER's content octets: the sign octet (leading
        zero) is dropped. */
    public static byte[] readAsnInteger(byte[] Content) {
        byte[] c = SBUtils.cloneArray(Content);
        return c.length > 1 && c[0] == 0 ? SBUtils.cloneArray(c, 1, c.length - 1) : c;
    }
}
