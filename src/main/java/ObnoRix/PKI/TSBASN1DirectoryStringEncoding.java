/* SKELETON stand-in for ObnoRix.PKI.TSBASN1DirectoryStringEncoding (absent here). */
package ObnoRix.PKI;

import ObnoRix.Base.*;
import org.freepascal.rtl.*;

public enum TSBASN1DirectoryStringEncoding {
    dseUTF8String, dseTeletexString, dseUniversalString, dseBMPString, dsePrintableString;
    public int fpcOrdinal() { return ordinal(); }
}
