/* Stand-in for ObnoRix.Base.TElDCOperationResponseMessage (absent here): the remote signer's
   answer to a DC request: the operation's result (a PKCS#1 signature value or a PKCS#7 signed
   message), the certificates it used (KeysRDN: SBDCPKIConstants key -> certificate DER), and the
   request it answers (OriginalMessage), which it carries along.
   DER: SEQUENCE { UTF8String "response", UTF8String operation, OCTET STRING result,
   SEQUENCE OF SEQUENCE { OCTET STRING key, OCTET STRING value }, [original message] }. */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public class TElDCOperationResponseMessage extends SBDCDef.TElDCMessage {
    static final String KIND = "response";

    public SBDCDef.TSBDCOperation FOperation = SBDCDef.TSBDCOperation.dcoNone;
    public byte[] FOperationResult = new byte[0];
    public final TElRelativeDistinguishedName FKeysRDN = new TElRelativeDistinguishedName();
    public SBDCDef.TElDCMessage FOriginalMessage;

    public TElDCOperationResponseMessage() {
    }

    public SBDCDef.TSBDCOperation getOperation() {
        return FOperation;
    }

    public byte[] getOperationResult() {
        return FOperationResult.clone();
    }

    public TElRelativeDistinguishedName getKeysRDN() {
        return FKeysRDN;
    }

    public SBDCDef.TElDCMessage getOriginalMessage() {
        return FOriginalMessage;
    }

    @Override
    ASN1Sequence save() {
        ASN1EncodableVector keys = new ASN1EncodableVector();
        for (int i = 0; i < FKeysRDN.getCount(); i++) {
            keys.add(new DERSequence(new ASN1Encodable[]{new DEROctetString(FKeysRDN.getOID(i)),
                new DEROctetString(FKeysRDN.getValue(i))}));
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(SBDCDef.text(KIND));
        v.add(SBDCDef.text(FOperation.name()));
        v.add(new DEROctetString(FOperationResult));
        v.add(new DERSequence(keys));
        if (FOriginalMessage != null) {
            v.add(FOriginalMessage.save());
        }
        return new DERSequence(v);
    }

    static TElDCOperationResponseMessage load(ASN1Sequence s) throws Exception {
        TElDCOperationResponseMessage m = new TElDCOperationResponseMessage();
        m.FOperation = SBDCDef.TSBDCOperation.valueOf(SBDCDef.text(s, 1));
        m.FOperationResult = SBDCDef.octets(s, 2);
        for (ASN1Encodable k : ASN1Sequence.getInstance(s.getObjectAt(3))) {
            ASN1Sequence kv = ASN1Sequence.getInstance(k);
            m.FKeysRDN.add(SBDCDef.octets(kv, 0), SBDCDef.octets(kv, 1), (byte) 0);
        }
        if (s.size() > 4) {
            m.FOriginalMessage = SBDCDef.loadMessage(s.getObjectAt(4));
        }
        return m;
    }
}
