/* SKELETON stand-in for ObnoRix.Base.TElMemoryCertStorage (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElMemoryCertStorage extends TElCustomCertStorage {
    public TElMemoryCertStorage(Object p0) { /* SKELETON */ }
}
