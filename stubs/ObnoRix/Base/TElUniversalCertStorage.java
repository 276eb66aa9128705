/* SKELETON stand-in for ObnoRix.Base.TElUniversalCertStorage (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElUniversalCertStorage extends TElUniversalKeyStorage {
    public TElUniversalCertStorage() { /* SKELETON */ }
    public void Destroy() { /* SKELETON */  }
    public int createAndAddCertificateContext(String p0) { /* SKELETON */ return 0; }
}
