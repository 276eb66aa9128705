/* SKELETON stand-in for ObnoRix.Base.SBCryptoProv (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBCryptoProv {
    public static TByteArrayConst SB_KEYPROP_LABEL;
    public static TByteArrayConst SB_KEYPROP_SUBJECT;
    public static TByteArrayConst SB_KEYPROP_ID;
    public static TByteArrayConst SB_OBJTYPE_X509CERTIFICATE;
    public static TByteArrayConst SB_KEYPROP_ISSUER;
    public static TByteArrayConst SB_KEYPROP_SERIAL_NUMBER;
}
