/* SKELETON stand-in for ObnoRix.Base.TSBGeneralName (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public enum TSBGeneralName {
    gnDirectoryName;
    public int fpcOrdinal() { return ordinal(); }
}
