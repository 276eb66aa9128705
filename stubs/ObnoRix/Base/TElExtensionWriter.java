/* SKELETON stand-in for ObnoRix.Base.TElExtensionWriter (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElExtensionWriter {
    public byte[] writeExtensions() { /* SKELETON */ return null; }
    public void setSaveDefaultASN1Tags(boolean p0) { /* SKELETON */  }
    public TElExtensionWriter(TElCertificateExtensions p0, boolean p1) { /* SKELETON */ }
}
