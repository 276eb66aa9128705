/* Stand-in for ObnoRix.Base.TElCertificateExtensions (absent here): the extensions of a
   certificate or request. Included is a bit mask of the known extensions present: 1 authority key
   identifier, 2 subject key identifier (the bits the library's code sets and tests); any other
   extension is kept as it was read (OID, criticality, value) and written back unchanged. */
package ObnoRix.Base;

import java.util.ArrayList;

public class TElCertificateExtensions {
    private int FIncluded;
    private final TElCustomExtension FAuthorityKeyIdentifier = new TElCustomExtension();
    private final TElCustomExtension FSubjectKeyIdentifier = new TElCustomExtension();
    /** Other extensions: {OID content octets, {criticality 0/1}, extnValue octets}. */
    final ArrayList<byte[][]> FOthers = new ArrayList<>();

    public TElCertificateExtensions() {
    }

    public void clearExtensions() {
        FIncluded = 0;
        FAuthorityKeyIdentifier.setKeyIdentifier(new byte[0]);
        FAuthorityKeyIdentifier.FCritical = false;
        FSubjectKeyIdentifier.setKeyIdentifier(new byte[0]);
        FSubjectKeyIdentifier.FCritical = false;
        FOthers.clear();
    }

    public int getIncluded() {
        return FIncluded;
    }

    public void setIncluded(int Value) {
        FIncluded = Value;
    }

    public TElCustomExtension getSubjectKeyIdentifier() {
        return FSubjectKeyIdentifier;
    }

    public TElCustomExtension getAuthorityKeyIdentifier() {
        return FAuthorityKeyIdentifier;
    }

    public int getOtherCount() {
        return FOthers.size();
    }
}
