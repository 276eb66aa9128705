/* Stand-in for the base library's DC definitions unit (ObnoRix.Base, absent here): asynchronous
   ("distributed") signing, whose remote signer is the caller's. The request factory puts a signing
   request (the hash, how to sign it, data to hand back) into a TElDCAsyncState; the remote side
   answers in the state with a TElDCOperationResponseMessage (the signature and the signing
   certificate) or a TElDCErrorMessage. The state travels as DER made with BouncyCastle's ASN.1
   classes: each message is SEQUENCE { UTF8String kind, fields... }. */
package ObnoRix.Base;

import ObnoRix.DC.TElDCParameters;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DERUTF8String;
import org.freepascal.rtl.TObject;

public final class SBDCDef {
    private SBDCDef() {
    }

    /** What a request asks for; the callers read the ordinal (1 PKCS#1, 2 PKCS#7 signing). */
    public enum TSBDCOperation {
        dcoNone, dcoPKCS1Sign, dcoPKCS7Sign;

        public int fpcOrdinal() {
            return ordinal();
        }
    }

    /** A message of a DC state. */
    public abstract static class TElDCMessage extends TObject {
        /** SEQUENCE { UTF8String kind, fields... }. */
        abstract ASN1Sequence save();
    }

    /** The messages of a state, in order. */
    public static class TElDCMessageList extends ArrayList {
        public TElDCMessage getMessage(int Index) {
            return (TElDCMessage) get(Index);
        }
    }

    /** Makes the states of signing requests and reads back what they carry. */
    public static class TElDCRequestFactory {
        /** A request to sign Hash (of HashAlgorithm) with a bare PKCS#1 signature, over a
            DigestInfo when IncludeHashAlgID is set; AdditionalData comes back with the answer.
            The stand-in keeps nothing of Pars and sets no TransactionID. */
        public TElDCAsyncState createPKCS1SignRequest(String OperationID, byte[] Hash, int HashAlgorithm,
                boolean IncludeHashAlgID, byte[] AdditionalData, TElDCParameters Pars, TSBString TransactionID) {
            TElDCOperationRequestMessage req = request(OperationID, TSBDCOperation.dcoPKCS1Sign, Hash,
                HashAlgorithm, AdditionalData);
            req.FIncludeHashAlgID = IncludeHashAlgID;
            return state("pkcs1sig", req);
        }

        /** A request for a PKCS#7 signed message over Hash made as P7Pars say (a copy is kept). */
        public TElDCAsyncState createPKCS7SignRequest(String OperationID, byte[] Hash, int HashAlgorithm,
                TElDCPKCS7SignParameters P7Pars, byte[] AdditionalData, TElDCParameters Pars, TSBString TransactionID) {
            TElDCOperationRequestMessage req = request(OperationID, TSBDCOperation.dcoPKCS7Sign, Hash,
                HashAlgorithm, AdditionalData);
            req.FPKCS7Parameters = TElDCPKCS7SignParameters.load(P7Pars.save());
            return state("pkcs7sig", req);
        }

        /** The additional data of the state's first request, found as such or as the original
            message of a response; empty when there is none. */
        public byte[] extractAdditionalData(TElDCAsyncState State) {
            for (int i = 0; i < State.getMessages().getCount(); i++) {
                TElDCMessage m = State.getMessages().getMessage(i);
                if (m instanceof TElDCOperationResponseMessage) {
                    m = ((TElDCOperationResponseMessage) m).getOriginalMessage();
                }
                if (m instanceof TElDCOperationRequestMessage) {
                    return ((TElDCOperationRequestMessage) m).FAdditionalData.clone();
                }
            }
            return new byte[0];
        }

        private static TElDCOperationRequestMessage request(String OperationID, TSBDCOperation Operation,
                byte[] Hash, int HashAlgorithm, byte[] AdditionalData) {
            TElDCOperationRequestMessage req = new TElDCOperationRequestMessage();
            req.FOperationID = OperationID;
            req.FOperation = Operation;
            req.FSource = SBUtils.cloneArray(Hash);
            req.FHashAlgorithm = HashAlgorithm;
            req.FAdditionalData = SBUtils.cloneArray(AdditionalData);
            return req;
        }

        private static TElDCAsyncState state(String Subtype, TElDCOperationRequestMessage Request) {
            TElDCAsyncState st = new TElDCAsyncState();
            st.FStateType = "standard";
            st.FSubtypes.add(Subtype);
            st.getMessages().add(Request);
            return st;
        }
    }

    private static final TElDCRequestFactory DEFAULT_FACTORY = new TElDCRequestFactory();

    public static TElDCRequestFactory defaultDCRequestFactory() {
        return DEFAULT_FACTORY;
    }

    /** Reads a message written by TElDCMessage.save. */
    static TElDCMessage loadMessage(ASN1Encodable Value) throws Exception {
        ASN1Sequence s = ASN1Sequence.getInstance(Value);
        switch (text(s, 0)) {
            case TElDCOperationRequestMessage.KIND:
                return TElDCOperationRequestMessage.load(s);
            case TElDCOperationResponseMessage.KIND:
                return TElDCOperationResponseMessage.load(s);
            case TElDCErrorMessage.KIND:
                return TElDCErrorMessage.load(s);
            default:
                throw new EElDCProcessingError("Unknown DC message kind " + text(s, 0));
        }
    }

    // field readers for the loaders
    static String text(ASN1Sequence s, int i) {
        return ASN1UTF8String.getInstance(s.getObjectAt(i)).getString();
    }

    static DERUTF8String text(String Value) {
        return new DERUTF8String(Value == null ? "" : Value);
    }

    static byte[] octets(ASN1Sequence s, int i) {
        return ASN1OctetString.getInstance(s.getObjectAt(i)).getOctets();
    }

    static int integer(ASN1Sequence s, int i) {
        return ASN1Integer.getInstance(s.getObjectAt(i)).intValueExact();
    }

    static boolean bool(ASN1Sequence s, int i) {
        return ASN1Boolean.getInstance(s.getObjectAt(i)).isTrue();
    }
}
