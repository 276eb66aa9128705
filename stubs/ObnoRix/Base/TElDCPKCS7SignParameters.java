/* Stand-in for ObnoRix.Base.TElDCPKCS7SignParameters (absent here): how the remote side of a
   PKCS#7 DC request is to make the signed message (which attributes and certificates to put in,
   the content type, signing time, version, custom attributes).
   DER: SEQUENCE { SEQUENCE OF BOOLEAN (the flags in the order of save), INTEGER version,
   GeneralizedTime signing time or NULL, OCTET STRING content type, signed attributes, unsigned
   attributes }, attributes as SEQUENCE OF SEQUENCE { OCTET STRING type,
   SEQUENCE OF OCTET STRING value DER }. */
package ObnoRix.Base;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.freepascal.rtl.TObject;

public class TElDCPKCS7SignParameters extends TObject {
    public boolean FIncludeCertsToSgnData;
    public boolean FIncludeCertChain;
    public boolean FInsertSigningCertificateAttr;
    public boolean FForceSigningCertificateV2Usage;
    public boolean FInsertMessageDigests;
    public boolean FIgnoreTimestampFailure;
    public boolean FInsertSigningTime;
    public boolean FInsertContentType;
    public boolean FUseGeneralizedTimeFormat;
    public boolean FTimestamp;
    public boolean FUseUndefSize;
    public int FSgnDataVersion;
    public Date FSigningTime;
    public byte[] FContentType = new byte[0];
    public final TElPKCS7Attributes FCustomSignedAttributes = new TElPKCS7Attributes();
    public final TElPKCS7Attributes FCustomUnsignedAttributes = new TElPKCS7Attributes();

    public TElDCPKCS7SignParameters() {
    }

    public void setIncludeCertsToSgnData(boolean Value) {
        FIncludeCertsToSgnData = Value;
    }

    public void setIncludeCertChain(boolean Value) {
        FIncludeCertChain = Value;
    }

    public void setInsertSigningCertificateAttr(boolean Value) {
        FInsertSigningCertificateAttr = Value;
    }

    public void setForceSigningCertificateV2Usage(boolean Value) {
        FForceSigningCertificateV2Usage = Value;
    }

    public void setInsertMessageDigests(boolean Value) {
        FInsertMessageDigests = Value;
    }

    public void setIgnoreTimestampFailure(boolean Value) {
        FIgnoreTimestampFailure = Value;
    }

    public void setInsertSigningTime(boolean Value) {
        FInsertSigningTime = Value;
    }

    public void setInsertContentType(boolean Value) {
        FInsertContentType = Value;
    }

    public void setUseGeneralizedTimeFormat(boolean Value) {
        FUseGeneralizedTimeFormat = Value;
    }

    /** Whether the remote side timestamps the signature. */
    public void setTimestamp(boolean Value) {
        FTimestamp = Value;
    }

    public void setUseUndefSize(boolean Value) {
        FUseUndefSize = Value;
    }

    public void setSgnDataVersion(int Value) {
        FSgnDataVersion = Value;
    }

    public void setSigningTime(Date Value) {
        FSigningTime = Value;
    }

    public void setContentType(byte[] Value) {
        FContentType = SBUtils.cloneArray(Value);
    }

    public TElPKCS7Attributes getCustomSignedAttributes() {
        return FCustomSignedAttributes;
    }

    public TElPKCS7Attributes getCustomUnsignedAttributes() {
        return FCustomUnsignedAttributes;
    }

    ASN1Sequence save() {
        boolean[] flags = {FIncludeCertsToSgnData, FIncludeCertChain, FInsertSigningCertificateAttr,
            FForceSigningCertificateV2Usage, FInsertMessageDigests, FIgnoreTimestampFailure, FInsertSigningTime,
            FInsertContentType, FUseGeneralizedTimeFormat, FTimestamp, FUseUndefSize};
        ASN1EncodableVector f = new ASN1EncodableVector();
        for (boolean b : flags) {
            f.add(ASN1Boolean.getInstance(b));
        }
        return new DERSequence(new ASN1Encodable[]{new DERSequence(f), new ASN1Integer(FSgnDataVersion),
            FSigningTime == null ? DERNull.INSTANCE : new ASN1GeneralizedTime(timeFormat().format(FSigningTime)),
            new DEROctetString(FContentType), saveAttributes(FCustomSignedAttributes),
            saveAttributes(FCustomUnsignedAttributes)});
    }

    static TElDCPKCS7SignParameters load(ASN1Sequence s) {
        TElDCPKCS7SignParameters p = new TElDCPKCS7SignParameters();
        ASN1Sequence f = ASN1Sequence.getInstance(s.getObjectAt(0));
        p.FIncludeCertsToSgnData = SBDCDef.bool(f, 0);
        p.FIncludeCertChain = SBDCDef.bool(f, 1);
        p.FInsertSigningCertificateAttr = SBDCDef.bool(f, 2);
        p.FForceSigningCertificateV2Usage = SBDCDef.bool(f, 3);
        p.FInsertMessageDigests = SBDCDef.bool(f, 4);
        p.FIgnoreTimestampFailure = SBDCDef.bool(f, 5);
        p.FInsertSigningTime = SBDCDef.bool(f, 6);
        p.FInsertContentType = SBDCDef.bool(f, 7);
        p.FUseGeneralizedTimeFormat = SBDCDef.bool(f, 8);
        p.FTimestamp = SBDCDef.bool(f, 9);
        p.FUseUndefSize = SBDCDef.bool(f, 10);
        p.FSgnDataVersion = SBDCDef.integer(s, 1);
        if (!(s.getObjectAt(2) instanceof ASN1Null)) {
            try {
                p.FSigningTime = ASN1GeneralizedTime.getInstance(s.getObjectAt(2)).getDate();
            } catch (java.text.ParseException e) {
                throw new EElDCProcessingError("Invalid signing time in DC parameters");
            }
        }
        p.FContentType = SBDCDef.octets(s, 3);
        loadAttributes(ASN1Sequence.getInstance(s.getObjectAt(4)), p.FCustomSignedAttributes);
        loadAttributes(ASN1Sequence.getInstance(s.getObjectAt(5)), p.FCustomUnsignedAttributes);
        return p;
    }

    /** GeneralizedTime text to the millisecond (BouncyCastle's Date constructor drops them). */
    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static ASN1Sequence saveAttributes(TElPKCS7Attributes Attrs) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < Attrs.getCount(); i++) {
            ASN1EncodableVector values = new ASN1EncodableVector();
            for (int j = 0; j < Attrs.getValue(i).getCount(); j++) {
                values.add(new DEROctetString(Attrs.getValue(i).getItem(j)));
            }
            v.add(new DERSequence(new ASN1Encodable[]{new DEROctetString(Attrs.getAttribute(i)),
                new DERSequence(values)}));
        }
        return new DERSequence(v);
    }

    private static void loadAttributes(ASN1Sequence s, TElPKCS7Attributes Attrs) {
        Attrs.setCount(s.size());
        for (int i = 0; i < s.size(); i++) {
            ASN1Sequence a = ASN1Sequence.getInstance(s.getObjectAt(i));
            Attrs.setAttribute(i, SBDCDef.octets(a, 0));
            ASN1Sequence values = ASN1Sequence.getInstance(a.getObjectAt(1));
            for (int j = 0; j < values.size(); j++) {
                Attrs.getValue(i).add(SBDCDef.octets(values, j));
            }
        }
    }
}
