/* SKELETON stand-in for ObnoRix.Base.TElExtensionReader (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElExtensionReader {
    public TElExtensionReader(TElCertificateExtensions p0, boolean p1) { /* SKELETON */ }
    public void parseExtension(byte[] p0, boolean p1, byte[] p2) { /* SKELETON */  }
}
