/* Stand-in for the base library's crypto-provider unit (ObnoRix.Base, absent here): the names of
   the object properties and object types a key container stores; they are this stand-in's own
   keys, so plain readable names. */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

public final class SBCryptoProv {
    private SBCryptoProv() {
    }

    private static TByteArrayConst name(String Value) {
        return new TByteArrayConst(Value.getBytes(StandardCharsets.US_ASCII));
    }

    public static final TByteArrayConst SB_KEYPROP_LABEL = name("label");
    public static final TByteArrayConst SB_KEYPROP_SUBJECT = name("subject");
    public static final TByteArrayConst SB_KEYPROP_ID = name("id");
    public static final TByteArrayConst SB_KEYPROP_ISSUER = name("issuer");
    public static final TByteArrayConst SB_KEYPROP_SERIAL_NUMBER = name("serial-number");
    public static final TByteArrayConst SB_OBJTYPE_X509CERTIFICATE = name("x509-certificate");
}
