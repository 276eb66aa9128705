/* Stand-in for ObnoRix.Base.TElDCAsyncState (absent here): the state of an asynchronous (DC)
   signature as it travels between the requester and the remote signer: a type ("standard"),
   subtypes naming the operations ("pkcs1sig", "pkcs7sig") and the messages (request, response,
   error). saveToBuffer / loadFromBuffer write and read it as DER (BouncyCastle's ASN.1 classes):
   SEQUENCE { UTF8String type, SEQUENCE OF UTF8String subtypes, SEQUENCE OF message }. */
package ObnoRix.Base;

import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.freepascal.rtl.TObject;

public class TElDCAsyncState extends TObject {
    public String FStateType = "";
    public final ArrayList<String> FSubtypes = new ArrayList<>();
    protected final SBDCDef.TElDCMessageList FMessages = new SBDCDef.TElDCMessageList();

    public TElDCAsyncState() {
    }

    public String getStateType() {
        return FStateType;
    }

    /** Whether the state carries the subtype Name (letter case aside). */
    public boolean subtypePresent(String Name) {
        for (String s : FSubtypes) {
            if (s.equalsIgnoreCase(Name)) {
                return true;
            }
        }
        return false;
    }

    public SBDCDef.TElDCMessageList getMessages() {
        return FMessages;
    }

    public byte[] saveToBuffer() {
        ASN1EncodableVector subtypes = new ASN1EncodableVector();
        for (String s : FSubtypes) {
            subtypes.add(SBDCDef.text(s));
        }
        ASN1EncodableVector messages = new ASN1EncodableVector();
        for (int i = 0; i < FMessages.getCount(); i++) {
            messages.add(FMessages.getMessage(i).save());
        }
        try {
            return new DERSequence(new ASN1Encodable[]{SBDCDef.text(FStateType), new DERSequence(subtypes),
                new DERSequence(messages)}).getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new EElDCProcessingError("Cannot encode the async state: " + e.getMessage());
        }
    }

    /** Replaces this state with the one saveToBuffer wrote into Buffer; EElDCProcessingError
        when Buffer holds no such state. */
    public void loadFromBuffer(byte[] Buffer) {
        String type;
        ArrayList<String> subtypes = new ArrayList<>();
        ArrayList<SBDCDef.TElDCMessage> messages = new ArrayList<>();
        try {
            ASN1Sequence s = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(Buffer));
            type = SBDCDef.text(s, 0);
            ASN1Sequence st = ASN1Sequence.getInstance(s.getObjectAt(1));
            for (int i = 0; i < st.size(); i++) {
                subtypes.add(SBDCDef.text(st, i));
            }
            for (ASN1Encodable m : ASN1Sequence.getInstance(s.getObjectAt(2))) {
                messages.add(SBDCDef.loadMessage(m));
            }
        } catch (EElDCProcessingError e) {
            throw e;
        } catch (Exception e) {
            throw new EElDCProcessingError("Invalid async state: " + e.getMessage());
        }
        FStateType = type;
        FSubtypes.clear();
        FSubtypes.addAll(subtypes);
        FMessages.clear();
        FMessages.addAll(messages);
    }
}
