/* SKELETON stand-in for ObnoRix.Base.TPVKHeader (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TPVKHeader {
    public TPVKHeader() { /* SKELETON */ }
    public int encrypted;
    public int saltlen;
    public int magic;
    public int reserved;
    public int keytype;
    public int keylen;
}
