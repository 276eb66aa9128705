/* SKELETON stand-in for ObnoRix.Base.TElCertificateExtensions (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElCertificateExtensions {
    public TElCertificateExtensions() { /* SKELETON */ }
    public void clearExtensions() { /* SKELETON */  }
    public int getIncluded() { /* SKELETON */ return 0; }
    public TElCustomExtension getSubjectKeyIdentifier() { /* SKELETON */ return null; }
    public int getOtherCount() { /* SKELETON */ return 0; }
    public void setIncluded(int p0) { /* SKELETON */  }
    public TElCustomExtension getAuthorityKeyIdentifier() { /* SKELETON */ return null; }
}
