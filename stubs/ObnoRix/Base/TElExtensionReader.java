/* Stand-in for ObnoRix.Base.TElExtensionReader (absent here): reads one extension (OID, critical
   flag, extnValue octets) into a TElCertificateExtensions; BouncyCastle decodes the key
   identifier values. */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class TElExtensionReader {
    private final TElCertificateExtensions FExtensions;
    private final boolean FStrictMode;

    /** StrictMode: a malformed key identifier extension raises; otherwise it is kept as read. */
    public TElExtensionReader(TElCertificateExtensions Extensions, boolean StrictMode) {
        FExtensions = Extensions;
        FStrictMode = StrictMode;
    }

    public void parseExtension(byte[] OID, boolean Critical, byte[] Value) {
        try {
            if (SBUtils.compareContent(OID, SBConstants.oidBytes(Extension.subjectKeyIdentifier.getId()))) {
                byte[] id = ASN1OctetString.getInstance(Value).getOctets();
                FExtensions.getSubjectKeyIdentifier().setKeyIdentifier(id);
                FExtensions.getSubjectKeyIdentifier().FCritical = Critical;
                FExtensions.setIncluded(FExtensions.getIncluded() | 2);
                return;
            }
            if (SBUtils.compareContent(OID, SBConstants.oidBytes(Extension.authorityKeyIdentifier.getId()))) {
                byte[] id = AuthorityKeyIdentifier.getInstance(Value).getKeyIdentifier();
                FExtensions.getAuthorityKeyIdentifier().setKeyIdentifier(id);
                FExtensions.getAuthorityKeyIdentifier().FCritical = Critical;
                FExtensions.setIncluded(FExtensions.getIncluded() | 1);
                return;
            }
        } catch (RuntimeException e) {
            if (FStrictMode) {
                throw new EElCertificateError("Invalid extension value");
            }
        }
        FExtensions.FOthers.add(new byte[][]{SBUtils.cloneArray(OID), new byte[]{(byte) (Critical ? 1 : 0)}, SBUtils.cloneArray(Value)});
    }
}
