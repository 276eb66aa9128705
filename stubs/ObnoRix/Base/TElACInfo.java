/* Stand-in for the base library's attribute certificate info (ObnoRix.Base, absent here):
   saveToTag writes AttributeCertificateInfo (RFC 5755): v2, holder, issuer (v2Form with the
   directory names set), signature algorithm, serial number, validity and attributes. */
package ObnoRix.Base;

import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;

public class TElACInfo {
    private TElAlgorithmIdentifier FSignature;
    private final TElAttCertIssuer FIssuer = new TElAttCertIssuer();
    /** Nothing in the library sets these: an empty holder, serial 0, a validity of one year from
        the creation time, and no attributes. */
    private final Date FNotBefore = new Date(System.currentTimeMillis() / 1000 * 1000);
    private final Date FNotAfter = new Date(FNotBefore.getTime() + 365L * 24 * 3600 * 1000);

    public TElAlgorithmIdentifier getSignature() {
        return FSignature;
    }

    public void setSignature(TElAlgorithmIdentifier Value) {
        FSignature = Value;
    }

    public TElAttCertIssuer getIssuer() {
        return FIssuer;
    }

    public void saveToTag(TElASN1ConstrainedTag Tag) {
        if (FSignature == null) {
            throw new EElAttrCertificateError("No signature algorithm set", 0);
        }
        Tag.setTagId((byte) 0x30);
        TElASN1SimpleTag version = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
        version.setTagId((byte) 2);
        version.setContent(new byte[]{1});
        TElX509Certificate.addEncoded(Tag, SBASN1.writeArraySequence(new byte[0][]));
        ArrayList<byte[]> names = new ArrayList<>();
        for (TElGeneralName n : FIssuer.getIssuerName().FNames) {
            TElRelativeDistinguishedName dn = n.getDirectoryName();
            if (n.getNameType() == TSBGeneralName.gnDirectoryName && dn.getCount() > 0) {
                names.add(SBASN1.writePrimitive((byte) 0xa4, TElX509Certificate.encodeName(dn)));
            }
        }
        // v2Form [0] { issuerName GeneralNames }
        TElX509Certificate.addEncoded(Tag, SBASN1.writePrimitive((byte) 0xa0, SBASN1.writeArraySequence(names.toArray(new byte[0][]))));
        FSignature.saveToTag((TElASN1ConstrainedTag) Tag.getField(Tag.addField(true)));
        TElASN1SimpleTag serial = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
        serial.setTagId((byte) 2);
        serial.setContent(new byte[]{0});
        TElX509Certificate.addEncoded(Tag, TElX509Certificate.encode(new DERSequence(new DERGeneralizedTime[]{new DERGeneralizedTime(FNotBefore), new DERGeneralizedTime(FNotAfter)})));
        TElX509Certificate.addEncoded(Tag, SBASN1.writeArraySequence(new byte[0][]));
    }
}
