/* Stand-in for ObnoRix.Base.SBOCSPCommon (absent here): the OCSP unit's constants; the OID that
   marks an OCSP response among a signed message's revocation data (RFC 5940
   id-ri-ocsp-response). */
package ObnoRix.Base;

public class SBOCSPCommon {
    public static final TByteArrayConst SB_OID_OCSP_RESPONSE = new TByteArrayConst(SBConstants.oidBytes("1.3.6.1.5.5.7.16.2"));
}
