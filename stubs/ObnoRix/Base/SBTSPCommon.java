/* Stand-in for ObnoRix.Base.SBTSPCommon (absent here): the time-stamp unit's OIDs (content bytes):
   Microsoft's Authenticode time-stamp request and PKCS#7 data. */
package ObnoRix.Base;

public final class SBTSPCommon {
    private SBTSPCommon() {
    }

    public static final TByteArrayConst SB_TSP_OID_AUTHENTICODE_TIMESTAMP = new TByteArrayConst(SBConstants.oidBytes("1.3.6.1.4.1.311.3.2.1"));
    public static final TByteArrayConst SB_TSP_OID_PKCS7_DATA = SBConstants.SB_OID_PKCS7_DATA;
}
