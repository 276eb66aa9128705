/* Stand-in for ObnoRix.Base.TElExtensionWriter (absent here): writes the Extensions SEQUENCE of
   the included extensions (authority and subject key identifier, then the others as read), under
   the certificate's [3] tag when made for a certificate. */
package ObnoRix.Base;

import java.util.ArrayList;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class TElExtensionWriter {
    private final TElCertificateExtensions FExtensions;
    private final boolean FCertExtensions;
    private boolean FSaveDefaultASN1Tags;

    public TElExtensionWriter(TElCertificateExtensions Extensions, boolean CertExtensions) {
        FExtensions = Extensions;
        FCertExtensions = CertExtensions;
    }

    /** When set, a non-critical extension carries an explicit BOOLEAN FALSE (the DEFAULT value). */
    public void setSaveDefaultASN1Tags(boolean Value) {
        FSaveDefaultASN1Tags = Value;
    }

    public byte[] writeExtensions() {
        ArrayList<byte[]> list = new ArrayList<>();
        int inc = FExtensions.getIncluded();
        if ((inc & 1) == 1) {
            TElCustomExtension e = FExtensions.getAuthorityKeyIdentifier();
            byte[] v = TElX509Certificate.encode(new AuthorityKeyIdentifier(e.getKeyIdentifier()));
            list.add(writeExtension(SBConstants.oidBytes(Extension.authorityKeyIdentifier.getId()), e.FCritical, v));
        }
        if ((inc & 2) == 2) {
            TElCustomExtension e = FExtensions.getSubjectKeyIdentifier();
            byte[] v = TElX509Certificate.encode(new DEROctetString(e.getKeyIdentifier()));
            list.add(writeExtension(SBConstants.oidBytes(Extension.subjectKeyIdentifier.getId()), e.FCritical, v));
        }
        for (byte[][] o : FExtensions.FOthers) {
            list.add(writeExtension(o[0], o[1][0] != 0, o[2]));
        }
        byte[] seq = SBASN1.writeArraySequence(list.toArray(new byte[0][]));
        return FCertExtensions ? SBASN1.writePrimitive((byte) 0xa3, seq) : seq;
    }

    private byte[] writeExtension(byte[] OID, boolean Critical, byte[] Value) {
        ArrayList<byte[]> f = new ArrayList<>();
        f.add(SBASN1.writeOID(OID));
        if (Critical || FSaveDefaultASN1Tags) {
            f.add(SBASN1.writePrimitive((byte) 1, new byte[]{(byte) (Critical ? 0xff : 0)}));
        }
        f.add(SBASN1.writeOctetString(Value));
        return SBASN1.writeArraySequence(f.toArray(new byte[0][]));
    }
}
