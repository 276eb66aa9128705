/*
 * Holds the state of one certificate or key found on a PKCS#11 token: the slot and session it came
 * from, its object handles, and the certificate or key it wraps. setCertStorageName tags the
 * certificate with a storage name built from several values, each on its own CRLF-ended line: the
 * token serial, the certificate's SHA-1 digest, the slot ID, and the module and consumer unique
 * IDs. It also keeps the digest string in Hash.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.TObject;

public class TElPKCS11StgCtx extends TObject {
    protected TElPKCS11SlotInfo SlotInfo;
    protected TElPKCS11SessionInfo Session;
    protected long Handle;
    protected long PrivKeyHandle;
    protected long PubKeyHandle;
    protected long KeyType;
    protected TElX509Certificate Cert;
    protected TElKeyMaterial Key;
    protected String Hash;
    protected TElPKCS11CertificateObject FCertObject;
    protected TElPKCS11PrivateKeyObject FKeyObject;
    protected TSBPKCS11StgCtxType FCtxType;
    protected String FObjectLabel;
    protected byte[] FID;
    public final void setCertStorageName(){
        // This local shadows the Hash field, which is why the digest string is stored through
        // this.Hash below.
        byte[] Hash = new byte[0];
        /*var*/ String S = "";
        /*var*/ String sID = "";
        /*var*/ byte[] arr = new byte[0/*FPC_DYNARRAYLEN_NIL*/];
        // With no certificate, nothing is named; SlotInfo and Session must both be set whenever
        // Cert is.
        if(Cert != null) {
            S = "PKCS#11\r\n" + SlotInfo.getTokenSerial() + "\r\n";
            Hash = Cert.getHashSHA1();
            arr = SBUtils.digestToByteArray160(Hash);
            sID = SBUtils.binaryToString(arr);
            S = S + sID;
            this.Hash = sID;
            // Slot ID
            S = (String)(S + "\r\n" + SBStrUtils.intToStr(SlotInfo.getSlotID()));
            // Module unique ID
            S = (String)(S + "\r\n" + SBUtils.binaryToString(SlotInfo.getModule().getUniqueID()));
            // Consumer unique ID
            S = (String)(S + "\r\n" + SBUtils.binaryToString(Session.getConsumer().getUniqueID()));
            S = S + "\r\n";
            Cert.setStorageName(S);
        }
        byte[][] arrRef = new byte[][] { arr };
        SBUtils.releaseArray(arrRef);
        arr = arrRef[0];
    }
    public TElPKCS11StgCtx(){
        TElPKCS11StgCtx self = this;
        // A new context defaults to the certificate type, with all handles zero and an empty label
        // and ID.
        FCtxType = TSBPKCS11StgCtxType.sctCertificate;
        Cert = null;
        Key = null;
        PrivKeyHandle = 0L;
        Handle = 0L;
        PubKeyHandle = 0L;
        FObjectLabel = "";
        FID = SBUtils.emptyArray();
    }
    /**
     * Cert and Key are freed here; the slot, session and PKCS#11 object references are only
     * dropped, not freed.
     */
    @Override public void Destroy(){
        Object[] certRef = new Object[] { Cert };
        SBUtils.freeAndNil(certRef);
        Cert = (TElX509Certificate)certRef[0];
        Object[] keyRef = new Object[] { Key };
        SBUtils.freeAndNil(keyRef);
        Key = (TElKeyMaterial)keyRef[0];
        SlotInfo = null;
        Session = null;
        FCertObject = null;
        FKeyObject = null;
        super.Destroy();
    }
    static public void fpc_init_typed_consts_helper(){
        
    }
    static {
        fpc_init_typed_consts_helper();
    }
} // end TElPKCS11StgCtx
