/* Stand-in for ObnoRix.Base.TElDCOperationRequestMessage (absent here): a DC signing request, as
   the request factory makes it and the remote signer reads it.
   DER: SEQUENCE { UTF8String "request", UTF8String operation id, UTF8String operation (a
   TSBDCOperation name), OCTET STRING hash, INTEGER hash algorithm, BOOLEAN include hash algorithm
   id, OCTET STRING additional data, [PKCS#7 parameters] }. */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public class TElDCOperationRequestMessage extends SBDCDef.TElDCMessage {
    static final String KIND = "request";

    public String FOperationID = "";
    public SBDCDef.TSBDCOperation FOperation = SBDCDef.TSBDCOperation.dcoNone;
    /** The hash to sign. */
    public byte[] FSource = new byte[0];
    public int FHashAlgorithm;
    /** PKCS#1: sign the DigestInfo (hash algorithm id and hash) rather than the bare hash. */
    public boolean FIncludeHashAlgID;
    /** The requester's data, handed back to it with the answer. */
    public byte[] FAdditionalData = new byte[0];
    /** How to make the signed message of a PKCS#7 request (null for other requests). */
    public TElDCPKCS7SignParameters FPKCS7Parameters;

    public TElDCOperationRequestMessage() {
    }

    @Override
    ASN1Sequence save() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(SBDCDef.text(KIND));
        v.add(SBDCDef.text(FOperationID));
        v.add(SBDCDef.text(FOperation.name()));
        v.add(new DEROctetString(FSource));
        v.add(new ASN1Integer(FHashAlgorithm));
        v.add(ASN1Boolean.getInstance(FIncludeHashAlgID));
        v.add(new DEROctetString(FAdditionalData));
        if (FPKCS7Parameters != null) {
            v.add(FPKCS7Parameters.save());
        }
        return new DERSequence(v);
    }

    static TElDCOperationRequestMessage load(ASN1Sequence s) {
        TElDCOperationRequestMessage m = new TElDCOperationRequestMessage();
        m.FOperationID = SBDCDef.text(s, 1);
        m.FOperation = SBDCDef.TSBDCOperation.valueOf(SBDCDef.text(s, 2));
        m.FSource = SBDCDef.octets(s, 3);
        m.FHashAlgorithm = SBDCDef.integer(s, 4);
        m.FIncludeHashAlgID = SBDCDef.bool(s, 5);
        m.FAdditionalData = SBDCDef.octets(s, 6);
        if (s.size() > 7) {
            m.FPKCS7Parameters = TElDCPKCS7SignParameters.load(ASN1Sequence.getInstance(s.getObjectAt(7)));
        }
        return m;
    }
}
