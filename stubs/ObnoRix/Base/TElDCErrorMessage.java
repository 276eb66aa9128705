/* Stand-in for ObnoRix.Base.TElDCErrorMessage (absent here): the remote side's report that it
   could not carry out a DC request, with its code and text.
   DER: SEQUENCE { UTF8String "error", INTEGER code, UTF8String message }. */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class TElDCErrorMessage extends SBDCDef.TElDCMessage {
    static final String KIND = "error";

    public int FCode;
    public String FErrorMessage = "";

    public TElDCErrorMessage() {
    }

    public int getCode() {
        return FCode;
    }

    public String getErrorMessage() {
        return FErrorMessage;
    }

    @Override
    ASN1Sequence save() {
        return new DERSequence(new ASN1Encodable[]{SBDCDef.text(KIND), new ASN1Integer(FCode),
            SBDCDef.text(FErrorMessage)});
    }

    static TElDCErrorMessage load(ASN1Sequence s) {
        TElDCErrorMessage m = new TElDCErrorMessage();
        m.FCode = SBDCDef.integer(s, 1);
        m.FErrorMessage = SBDCDef.text(s, 2);
        return m;
    }
}
