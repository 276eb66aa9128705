/* Stand-in for ObnoRix.Base.TElCertificateRevocationList (absent here): a CRL's issuer, revoked
   serial numbers and signature; saveCertList writes the TBSCertList (v2, signature algorithm,
   issuer, thisUpdate, revoked entries, and the authority key identifier of the signing
   certificate when it has one), with BouncyCastle encoding the times and the extension. */
package ObnoRix.Base;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Time;

public class TElCertificateRevocationList {
    public TElAlgorithmIdentifier FSignatureAlgorithm;
    public byte[] FSignature = new byte[0];
    public TElRelativeDistinguishedName FIssuer = new TElRelativeDistinguishedName();
    public byte[] FCRLBinary = new byte[0];
    /** Issue time of this CRL, fixed when the list is made so every save writes the same TBS. */
    private final Date FThisUpdate = new Date(System.currentTimeMillis() / 1000 * 1000);
    private final ArrayList<byte[]> FSerials = new ArrayList<>();
    private final ArrayList<Date> FRevocationDates = new ArrayList<>();

    public TElCertificateRevocationList() {
    }

    /** Lists a revoked serial number (big-endian bytes, read unsigned); returns its index. */
    public int add(byte[] SerialNumber, Date RevocationDate) {
        FSerials.add(SBUtils.cloneArray(SerialNumber));
        FRevocationDates.add(RevocationDate == null ? FThisUpdate : RevocationDate);
        return FSerials.size() - 1;
    }

    /** The encoded TBSCertList as saveCertList writes it (no signing certificate). */
    public byte[] getTBS() {
        TElASN1ConstrainedTag tag = TElASN1ConstrainedTag.createInstance();
        saveCertList(tag, null);
        return tag.encode();
    }

    /** Writes the TBSCertList into Tag; Certificate (may be null) is the signing certificate. */
    public void saveCertList(TElASN1ConstrainedTag Tag, TElX509Certificate Certificate) {
        Tag.setTagId((byte) 0x30);
        TElASN1SimpleTag version = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
        version.setTagId((byte) 2);
        version.setContent(new byte[]{1});
        if (FSignatureAlgorithm == null) {
            throw new EElCRLError("Signature algorithm is not set");
        }
        FSignatureAlgorithm.saveToTag((TElASN1ConstrainedTag) Tag.getField(Tag.addField(true)));
        TElX509Certificate.addEncoded(Tag, TElX509Certificate.encodeName(FIssuer));
        TElX509Certificate.addEncoded(Tag, TElX509Certificate.encode(new Time(FThisUpdate)));
        if (!FSerials.isEmpty()) {
            ASN1EncodableVector entries = new ASN1EncodableVector();
            for (int i = 0; i < FSerials.size(); i++) {
                ASN1EncodableVector entry = new ASN1EncodableVector();
                entry.add(new ASN1Integer(new BigInteger(1, FSerials.get(i))));
                entry.add(new Time(FRevocationDates.get(i)));
                entries.add(new DERSequence(entry));
            }
            TElX509Certificate.addEncoded(Tag, TElX509Certificate.encode(new DERSequence(entries)));
        }
        if (Certificate != null && (Certificate.getExtensions().getIncluded() & 2) == 2
                && Certificate.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier().length > 0) {
            byte[] aki = TElX509Certificate.encode(new AuthorityKeyIdentifier(Certificate.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier()));
            Extension ext = new Extension(Extension.authorityKeyIdentifier, false, new DEROctetString(aki));
            TElX509Certificate.addEncoded(Tag, TElX509Certificate.encode(new DERTaggedObject(true, 0, new DERSequence(ext))));
        }
    }
}
