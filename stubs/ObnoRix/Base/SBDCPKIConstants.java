/* Stand-in for the base library's DC PKI constants unit (ObnoRix.Base, absent here): the keys
   under which a DC response lists certificates in its KeysRDN. The library's own values are not
   known here; these are stand-in keys (ASCII, no registered OIDs): both sides of the DC stand-in
   only need them to differ. */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

public final class SBDCPKIConstants {
    private SBDCPKIConstants() {
    }

    /** The certificate of the key that made the signature. */
    public static final TByteArrayConst SB_OID_DC_SIGNING_CERTIFICATE =
        new TByteArrayConst("dc-signing-certificate".getBytes(StandardCharsets.US_ASCII));
    /** Any further certificate (the signing certificate's chain). */
    public static final TByteArrayConst SB_OID_DC_CERTIFICATE =
        new TByteArrayConst("dc-certificate".getBytes(StandardCharsets.US_ASCII));
}
