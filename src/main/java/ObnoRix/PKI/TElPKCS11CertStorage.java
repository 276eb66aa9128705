/*
 * Exposes the certificates, keys and raw objects of a PKCS#11 module as a certificate storage.
 * open loads the module named by the DLL name and may start a slot-monitoring thread. openSession
 * then opens token sessions, and each session's objects are scanned into two context lists, one
 * for certificates and one for keys, whose certificates are loaded lazily. add, addKey, remove and
 * removeKey write to or delete from the token and keep those lists in step, mostly under the base
 * class's shared write lock. Raw objects are addressed by a single index that runs through all
 * sessions in list order, and close stops monitoring, closes every session and unloads the module.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElCertStorageError;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EElX509Error;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBCryptoProvUtils;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoKey;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TElThread;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Sessions, contexts and the module reference are shared by all members. FOpened gates most public
 * calls, which throw a storage error while it is false; the raw object methods such as addObject
 * and getPKCS11Object do not check it.
 */
public class TElPKCS11CertStorage extends TElCustomCertStorage {
    protected TElPKCS11Module FModule;
    /**
     * Counter kept beside FSessionList: openSession increments it and both closeSession overloads
     * decrement it, while the one-argument add reads it instead of the list size.
     */
    protected int FSessionCount;
    /**
     * Sessions opened through this storage. Their order defines the global object index used by
     * getPKCS11Object, addObject, removeObject and copyObject.
     */
    protected ArrayList FSessionList;
    /**
     * Certificate contexts. getCount, getCertificate and remove index into this list, and an entry
     * may hold a null certificate until its first use.
     */
    protected ArrayList FCtxList;
    /**
     * Key contexts, indexed by getKey, getKeyID, setKeyID and removeKey; each entry keeps the key
     * material that addKeyContext built for one token key object.
     */
    protected ArrayList FKeyCtxList;
    /**
     * Sixteen random bytes generated in the constructor and handed out by getUniqueID.
     */
    protected byte[] FUniqueID;
    protected boolean FOpened;
    protected String FDLLName;
    protected TElPKCSNotifyEvent FOnNotification;
    protected TElPKCSSlotEventEvent FOnSlotEvent;
    /**
     * These three sizes are passed to the module only inside open, so changing them on an open
     * storage takes effect at the next open. Attribute lists built here use the module's own
     * values instead.
     */
    protected int FPlatformPointerSize;
    protected int FPlatformLongIntSize;
    protected int FPlatformAlignment;
    /**
     * Registered as a consumer on the slot of every session this storage opens and removed when
     * that session closes; its owner field points back to this storage.
     */
    protected TElPKCS11ConsumerCertStorage FPKCS11Consumer;
    /**
     * Optional provider. When null, getSuitableCryptoProvider falls back to the shared PKCS#11
     * provider, and each new session receives a clone of whichever provider applies.
     */
    protected TElCustomCryptoProvider FCryptoProvider;
    protected boolean FTrySingleThreadedMode;
    protected TSBPKCS11SlotEventMonitoringMode FSlotEventMonitoringMode;
    protected int FSlotEventMonitoringDelay;
    /**
     * Slot event thread started by startMonitoringThread, set to free itself when it ends, and
     * cleared by stopMonitoringThread.
     */
    protected TElThread FMonitoringThread;
    protected boolean FSynchronizeGUI;
    /**
     * Bit set of pcso flags, each tested by masking and comparing with the flag. Several flags are
     * read only in open or openSession, so they apply to the next open or session.
     */
    protected int FPKCS11Options;
    protected TSBPKCS11TokenAccessMode FTokenAccessMode;
    protected TSBPKCS11CertStorageImportOrder FImportOrder;
    protected TElPKCS11NSSParams FNSSParams;

    static {
        // Runs the typed-constant helper when the class is loaded.
        fpc_init_typed_consts_helper();
    }

    /**
     * Frees and drops every certificate and key context that belongs to Session, or every context
     * when Session is null, then tells the base class to rebuild chains. It runs under the write
     * lock.
     */
    protected final void clearCerts(TElPKCS11SessionInfo Session) {
        int I = 0;
        super.FSharedResource.waitToWrite();
        try {
            for (I = 0; I <= FCtxList.getCount() - 1; I++) {
                if ((Session == null) || (((TElPKCS11StgCtx) FCtxList.getItem(I)).Session == Session)) {
                        ((TElPKCS11StgCtx) FCtxList.getItem(I)).Free();
                        FCtxList.removeAt(I);
                        I--;
                    
                }
                
            }

            for (I = 0; I <= FKeyCtxList.getCount() - 1; I++) {
                if ((Session == null) || (((TElPKCS11StgCtx) FKeyCtxList.getItem(I)).Session == Session)) {
                        ((TElPKCS11StgCtx) FKeyCtxList.getItem(I)).Free();
                        FKeyCtxList.removeAt(I);
                        I--;
                    
                }
                
            }

            // Set on every call, even when no context matched.
            super.FRebuildChains = true;
        } finally {
            super.FSharedResource.done();
        }

    }

    /**
     * Appends a context for a certificate object, capturing its label and its CKA_ID read from the
     * module at this point. The certificate stays null until getCertificate or updateCertificate
     * loads it. Returns the new index in FCtxList and takes no lock of its own.
     */
    protected final int addCertContext(TElPKCS11SessionInfo SessionInfo, TElPKCS11X509CertificateObject Obj) {
        int result = 0;
        TElPKCS11StgCtx Ctx = null;
        Ctx = new TElPKCS11StgCtx();
        Ctx.SlotInfo = SessionInfo.getSlot();
        Ctx.Session = SessionInfo;
        Ctx.Handle = ((TElPKCS11Object) Obj).getHandle();
        Ctx.FObjectLabel = ((TElPKCS11Object) Obj).getObjectLabel();
        Ctx.FID = getObjectID(SessionInfo.getHandle(), ((TElPKCS11Object) Obj).getHandle());
        Ctx.Cert = null;
        Ctx.setCertStorageName();
        result = FCtxList.add(Ctx);
        return result;
    }

    /**
     * Drops only the first context whose session and handle both match. A handle with no context
     * leaves the list unchanged.
     */
    protected final void removeCertContext(TElPKCS11SessionInfo SessionInfo, long Handle) {
        int I = 0;
        super.FSharedResource.waitToWrite();
        try {
            for (I = 0; I <= FCtxList.getCount() - 1; I++) {
                if ((((TElPKCS11StgCtx) FCtxList.getItem(I)).Session == SessionInfo) && (((TElPKCS11StgCtx) FCtxList.getItem(I)).Handle == Handle)) {
                        ((TElPKCS11StgCtx) FCtxList.getItem(I)).Free();
                        FCtxList.removeAt(I);
                        break;
                    
                }
                
            }

        } finally {
            super.FSharedResource.done();
        }

    }

    /**
     * Builds key material for a token key object, stores it in a new key context and returns that
     * context's index, or -1 when no material was built. Secret keys are wrapped in symmetric
     * material around a provider key that carries the session and object handles. Public and
     * private keys get material from the public key factory for their key type, and other object
     * classes yield -1.
     */
    protected final int addKeyContext(TElPKCS11SessionInfo SessionInfo, TElPKCS11Object Obj) {
        int result = 0;
        TElPKCS11StgCtx Ctx = null;
        TElKeyMaterial KM = null;
        TElCustomCryptoKey CK = null;
        int Alg = 0;
        TElPublicKeyCryptoFactory Fac = null;
        result = -1;
        KM = null;
        CK = null;
        try {
            KM = null;
            if (!(Obj instanceof TElPKCS11SecretKeyObject)) {
                if ((Obj instanceof TElPKCS11PublicKeyObject) || (Obj instanceof TElPKCS11PrivateKeyObject)) {
                        Alg = ((TElPKCS11KeyObject) Obj).getKeyType();
                        // A key type of 32767 produces no material, so such a key gets no context
                        // and the result stays -1.
                        if (Alg != 32767) {
                            Fac = new TElPublicKeyCryptoFactory(SessionInfo.getCryptoProvider());
                            try {
                                KM = (TElKeyMaterial) Fac.createKeyInstance(Alg);
                            } finally {
                                Object[] FacRef = new Object[1];
                                FacRef[0] = Fac;
                                SBUtils.freeAndNil(FacRef);
                                Fac = (TElPublicKeyCryptoFactory) FacRef[0];
                            }
                            try {
                                ((TElKeyMaterial) KM).getCryptoKey().setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE), SBCryptoProvUtils.getBufferFromInt64(Obj.getHandle()));
                                // A public key object carries its handle under both the key handle
                                // and the public key handle properties.
                                if (Obj instanceof TElPKCS11PublicKeyObject) {
                                        ((TElKeyMaterial) KM).getCryptoKey().setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PUBKEY_HANDLE), SBCryptoProvUtils.getBufferFromInt64(Obj.getHandle()));
                                    
                                }
                                
                            } catch (Throwable __tempExcept1) {
                                Object[] KMRef = new Object[1];
                                KMRef[0] = KM;
                                SBUtils.freeAndNil(KMRef);
                                KM = (TElKeyMaterial) KMRef[0];
                                throw __tempExcept1;
                            }
                            
                        }
                        
                    
                }
                
            } else {
                // For secret keys, the session's provider is asked for a key of algorithm 28706,
                // and the session and object handles are then attached to it.
                CK = SessionInfo.getCryptoProvider().createKey(28706, 0, null);
                try {
                    CK.setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_SESSION_HANDLE), SBCryptoProvUtils.getBufferFromInt64(SessionInfo.getHandle()));
                    CK.setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE), SBCryptoProvUtils.getBufferFromInt64(Obj.getHandle()));
                    KM = new TElSymmetricKeyMaterial(CK, SessionInfo.getCryptoProvider());
                } catch (Throwable __tempExcept2) {
                    TElCustomCryptoKey[] CKRef = new TElCustomCryptoKey[1];
                    CKRef[0] = CK;
                    SessionInfo.getCryptoProvider().releaseKey(CKRef);
                    CK = CKRef[0];
                    throw __tempExcept2;
                }
                
            }

            if (KM != null) {
                    Ctx = new TElPKCS11StgCtx();
                    Ctx.FCtxType = TSBPKCS11StgCtxType.sctKey;
                    Ctx.SlotInfo = SessionInfo.getSlot();
                    Ctx.Session = SessionInfo;
                    Ctx.Handle = Obj.getHandle();
                    Ctx.FObjectLabel = Obj.getObjectLabel();
                    Ctx.FID = getObjectID(SessionInfo.getHandle(), Obj.getHandle());
                    Ctx.Cert = null;
                    Ctx.Key = KM;
                    result = FKeyCtxList.add(Ctx);
                
            }
            
        } catch (Exception __tempException1) {
            if (SBUtils.defaultExceptionHandler(__tempException1)) throw __tempException1;
        }

        return result;
    }

    /**
     * Translates a module callback for session hSession into doNotification. A handle that belongs
     * to no session of this storage is ignored and returns 0. An event value of 0 becomes
     * notification flag 1 and any other value becomes 0, and the return value is 1 when a handler
     * set AbortOperation, else 0.
     */
    protected final long handleNotification(long hSession, long aEvent) {
        long result = 0;
        long elevent = 0;
        TSBBoolean AbortOperation = new TSBBoolean();
        int I = 0;
        TElPKCS11SessionInfo SessionInfo = null;
        result = 0;
        SessionInfo = null;
        for (I = 0; I <= FSessionList.getCount() - 1; I++) {
            if (((TElPKCS11SessionInfo) FSessionList.getItem(I)).getHandle() == hSession) {
                    SessionInfo = (TElPKCS11SessionInfo) FSessionList.getItem(I);
                    break;
                
            }
            
        }

        if (SessionInfo != null) {
                if ((aEvent >= 0) && (aEvent == 0)) {
                        elevent = 1;
                    
                } else {
                        elevent = 0;
                    
                }

                // AbortOperation is reset to false before the dispatch so that only the handler's
                // answer decides the result.
                TSBBoolean.assign(false).fpcDeepCopy(AbortOperation);
                doNotification(SessionInfo, elevent, AbortOperation);
                if (TSBBoolean.assign(AbortOperation) == true) {
                        result = 1;
                    
                }
                
            
        }

        return result;
    }

    /**
     * Invokes OnNotification only when a handler is assigned; an override replaces this dispatch.
     */
    protected void doNotification(ObnoRix.PKI.TElPKCS11SessionInfo SessionInfo, long NotificationFlag, ObnoRix.Base.TSBBoolean AbortOperation) {
        if (FOnNotification.method.code != null) {
                FOnNotification.invoke(this, SessionInfo, NotificationFlag, AbortOperation);
            
        }
        
    }

    /**
     * Imports the secret part of KeyMaterial into the token of session SessionIndex as a
     * persistent private object. The label and ID are added only when non-empty, sensitivity is
     * the inverse of Exportable, and a public object is requested only when the create-public-key
     * option bit is set. DH material also passes its P and G, and EC material its curve OID.
     * Returns the index of the last key context added, or -1 when the import reports no handle.
     */
    protected final int addAsymmetricKeyPair(int SessionIndex, TElKeyMaterial KeyMaterial, byte[] KeyLabel, byte[] KeyID, boolean Exportable) {
        int result = 0;
        long Handle = 0;
        TSBInteger KeySize = new TSBInteger();
        byte[] P1 = new byte[0];
        byte[] P2 = new byte[0];
        byte[] KeyBuf = new byte[0];
        byte[] H = new byte[0];
        TElCPParameters Pars = null;
        TElPKCS11SessionInfo SessionInfo = null;
        TElCustomCryptoKey CryptoKey = null;
        result = -1;
        Pars = new TElCPParameters();
        try {
            Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PERSISTENT), SBCryptoProvUtils.getBufferFromBool(true), (byte) 0);
            if ((KeyLabel != null ? KeyLabel.length : 0) > 0) {
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_LABEL), KeyLabel, (byte) 0);
                
            }

            if ((KeyID != null ? KeyID.length : 0) > 0) {
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_ID), KeyID, (byte) 0);
                
            }

            Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_SENSITIVE), SBCryptoProvUtils.getBufferFromBool(!Exportable), (byte) 0);
            Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PRIVATE), SBCryptoProvUtils.getBufferFromBool(true), (byte) 0);
            Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_CREATE_PUBLIC), SBCryptoProvUtils.getBufferFromBool(SBPKCS11Base.pcsoCreatePublicKeyObjects == (getPKCS11Options() & SBPKCS11Base.pcsoCreatePublicKeyObjects)), (byte) 0);
            if (KeyMaterial instanceof TElDHKeyMaterial) {
                    P1 = SBUtils.cloneArray(((TElDHKeyMaterial) KeyMaterial).getP());
                    P2 = SBUtils.cloneArray(((TElDHKeyMaterial) KeyMaterial).getG());
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_P), P1, (byte) 0);
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_G), P2, (byte) 0);
                
            } else if (KeyMaterial instanceof TElECKeyMaterial) {
                    P1 = SBUtils.cloneArray(((TElECKeyMaterial) KeyMaterial).getCurveOID());
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_CURVE), P1, (byte) 0);
                
            }

            SessionInfo = (TElPKCS11SessionInfo) FSessionList.getItem(SessionIndex);
            // This is a two-pass save. The first call with an empty buffer and size 0 only reports
            // the needed size, the buffer is then grown to it, the second call fills it, and the
            // buffer is finally cut to the size actually written.
            TSBInteger.assign(0).fpcDeepCopy(KeySize);
            ((TElPublicKeyMaterial) KeyMaterial).saveSecret(KeyBuf, 0, KeySize);
            KeyBuf = (byte[]) system.fpc_setlength_dynarr_generic(KeyBuf, new byte[TSBInteger.assign(KeySize)], false, true);
            ((TElPublicKeyMaterial) KeyMaterial).saveSecret(KeyBuf, 0, KeySize);
            KeyBuf = (byte[]) system.fpc_setlength_dynarr_generic(KeyBuf, new byte[TSBInteger.assign(KeySize)], false, true);
            // A fresh key of the same algorithm is created in the session's own provider, so
            // importSecret writes into that session's token.
            CryptoKey = SessionInfo.getCryptoProvider().createKey(KeyMaterial.getCryptoKey().getAlgorithm(), 0, null);
            try {
                CryptoKey.importSecret(KeyBuf, 0, TSBInteger.assign(KeySize), Pars);
                // Each non-zero handle that the import reports gets its own key context. When both
                // handles are set, the second context's index overwrites the first as the result.
                H = CryptoKey.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE), SBUtils.emptyArray());
                Handle = SBCryptoProvUtils.getInt64PropFromBuffer(H, 0);
                if (Handle != 0) {
                        result = addKeyContext(SessionInfo, SessionInfo.getObjectByHandle(Handle));
                    
                }

                H = CryptoKey.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PUBKEY_HANDLE), SBUtils.emptyArray());
                Handle = SBCryptoProvUtils.getInt64PropFromBuffer(H, 0);
                if (Handle != 0) {
                        result = addKeyContext(SessionInfo, SessionInfo.getObjectByHandle(Handle));
                    
                }

            } finally {
                // The provider key is released on every path. The token objects stay, and each
                // context keeps its own material built by addKeyContext.
                TElCustomCryptoKey[] CryptoKeyRef = new TElCustomCryptoKey[1];
                CryptoKeyRef[0] = CryptoKey;
                SessionInfo.getCryptoProvider().releaseKey(CryptoKeyRef);
                CryptoKey = CryptoKeyRef[0];
            }

        } finally {
            // The parameter list is freed, and the local buffers, which held secret key bytes, are
            // passed to releaseArrays on every path.
            Object[] ParsRef = new Object[1];
            ParsRef[0] = Pars;
            SBUtils.freeAndNil(ParsRef);
            Pars = (TElCPParameters) ParsRef[0];
            byte[][] H1 = new byte[1][];
            system.fpc_initialize_array_dynarr(H1, 0);
            H1[0] = H;
            byte[][] KeyBuf1 = new byte[1][];
            system.fpc_initialize_array_dynarr(KeyBuf1, 0);
            KeyBuf1[0] = KeyBuf;
            byte[][] P11 = new byte[1][];
            system.fpc_initialize_array_dynarr(P11, 0);
            P11[0] = P1;
            byte[][] P21 = new byte[1][];
            system.fpc_initialize_array_dynarr(P21, 0);
            P21[0] = P2;
            SBUtils.releaseArrays(H1, KeyBuf1, P11, P21);
            H = H1[0];
            KeyBuf = KeyBuf1[0];
            P1 = P11[0];
            P2 = P21[0];
        }

        return result;
    }

    /**
     * Follows the same flow as addAsymmetricKeyPair but saves only the public part and imports it
     * with importPublic, with no sensitivity, private or create-public flags. DSA material passes
     * P, Q and G in addition to the DH and EC cases. Returns the index of the last key context
     * added, or -1.
     */
    protected final int addAsymmetricPublicKey(int SessionIndex, TElKeyMaterial KeyMaterial, byte[] KeyLabel, byte[] KeyID, boolean Exportable) {
        int result = 0;
        long Handle = 0;
        TSBInteger KeySize = new TSBInteger();
        byte[] P1 = new byte[0];
        byte[] P2 = new byte[0];
        byte[] P3 = new byte[0];
        byte[] KeyBuf = new byte[0];
        byte[] H = new byte[0];
        TElCPParameters Pars = null;
        TElPKCS11SessionInfo SessionInfo = null;
        TElCustomCryptoKey CryptoKey = null;
        result = -1;
        Pars = new TElCPParameters();
        try {
            Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PERSISTENT), SBCryptoProvUtils.getBufferFromBool(true), (byte) 0);
            if ((KeyLabel != null ? KeyLabel.length : 0) > 0) {
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_LABEL), KeyLabel, (byte) 0);
                
            }

            if ((KeyID != null ? KeyID.length : 0) > 0) {
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_ID), KeyID, (byte) 0);
                
            }

            if (KeyMaterial instanceof TElDHKeyMaterial) {
                    P1 = SBUtils.cloneArray(((TElDHKeyMaterial) KeyMaterial).getP());
                    P2 = SBUtils.cloneArray(((TElDHKeyMaterial) KeyMaterial).getG());
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_P), P1, (byte) 0);
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_G), P2, (byte) 0);
                
            } else if (KeyMaterial instanceof TElDSAKeyMaterial) {
                    P1 = SBUtils.cloneArray(((TElDSAKeyMaterial) KeyMaterial).getP());
                    P2 = SBUtils.cloneArray(((TElDSAKeyMaterial) KeyMaterial).getQ());
                    P3 = SBUtils.cloneArray(((TElDSAKeyMaterial) KeyMaterial).getG());
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_P), P1, (byte) 0);
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_Q), P2, (byte) 0);
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_G), P3, (byte) 0);
                
            } else if (KeyMaterial instanceof TElECKeyMaterial) {
                    P1 = SBUtils.cloneArray(((TElECKeyMaterial) KeyMaterial).getCurveOID());
                    Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_CURVE), P1, (byte) 0);
                
            }

            SessionInfo = (TElPKCS11SessionInfo) FSessionList.getItem(SessionIndex);
            // Same size-query-then-fill pattern as in addAsymmetricKeyPair, this time with
            // savePublic.
            TSBInteger.assign(0).fpcDeepCopy(KeySize);
            ((TElPublicKeyMaterial) KeyMaterial).savePublic(KeyBuf, 0, KeySize);
            KeyBuf = (byte[]) system.fpc_setlength_dynarr_generic(KeyBuf, new byte[TSBInteger.assign(KeySize)], false, true);
            ((TElPublicKeyMaterial) KeyMaterial).savePublic(KeyBuf, 0, KeySize);
            KeyBuf = (byte[]) system.fpc_setlength_dynarr_generic(KeyBuf, new byte[TSBInteger.assign(KeySize)], false, true);
            CryptoKey = SessionInfo.getCryptoProvider().createKey(KeyMaterial.getCryptoKey().getAlgorithm(), 0, null);
            try {
                CryptoKey.importPublic(KeyBuf, 0, TSBInteger.assign(KeySize), Pars);
                // Both handle properties are probed. A zero handle means the import made no such
                // object, so no context is added for it.
                H = CryptoKey.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE), SBUtils.emptyArray());
                Handle = SBCryptoProvUtils.getInt64PropFromBuffer(H, 0);
                if (Handle != 0) {
                        result = addKeyContext(SessionInfo, SessionInfo.getObjectByHandle(Handle));
                    
                }

                H = CryptoKey.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PUBKEY_HANDLE), SBUtils.emptyArray());
                Handle = SBCryptoProvUtils.getInt64PropFromBuffer(H, 0);
                if (Handle != 0) {
                        result = addKeyContext(SessionInfo, SessionInfo.getObjectByHandle(Handle));
                    
                }

            } finally {
                TElCustomCryptoKey[] CryptoKeyRef = new TElCustomCryptoKey[1];
                CryptoKeyRef[0] = CryptoKey;
                SessionInfo.getCryptoProvider().releaseKey(CryptoKeyRef);
                CryptoKey = CryptoKeyRef[0];
            }

        } finally {
            Object[] ParsRef = new Object[1];
            ParsRef[0] = Pars;
            SBUtils.freeAndNil(ParsRef);
            Pars = (TElCPParameters) ParsRef[0];
            byte[][] KeyBuf1 = new byte[1][];
            system.fpc_initialize_array_dynarr(KeyBuf1, 0);
            KeyBuf1[0] = KeyBuf;
            byte[][] H1 = new byte[1][];
            system.fpc_initialize_array_dynarr(H1, 0);
            H1[0] = H;
            byte[][] P11 = new byte[1][];
            system.fpc_initialize_array_dynarr(P11, 0);
            P11[0] = P1;
            byte[][] P21 = new byte[1][];
            system.fpc_initialize_array_dynarr(P21, 0);
            P21[0] = P2;
            SBUtils.releaseArrays(KeyBuf1, H1, P11, P21);
            KeyBuf = KeyBuf1[0];
            H = H1[0];
            P1 = P11[0];
            P2 = P21[0];
        }

        return result;
    }

    /**
     * Loads or refreshes the certificate behind Ctx and links it to the token keys that share its
     * CKA_ID or subject. It holds the write lock, and add calls it while already holding that
     * lock. It throws when the handle no longer refers to a certificate object. Returns Ctx.Cert,
     * which is created on the first call with the session's provider.
     */
    protected final TElX509Certificate updateCertificate(TElPKCS11StgCtx Ctx) {
        TElX509Certificate result = null;
        byte[] pBuf = new byte[0];
        byte[] pOtherBuf = new byte[0];
        byte[] pSubject = new byte[0];
        TElPKCS11Object Obj = null;
        TElPKCS11Object KeyObj = null;
        boolean HandleAssigned = false;
        result = null;
        super.FSharedResource.waitToWrite();
        try {
            if (Ctx.Cert == null) {
                    Ctx.Cert = new TElX509Certificate(null);
                    Ctx.Cert.setCryptoProvider(Ctx.Session.getCryptoProvider());
                
            }

            Obj = Ctx.Session.getObjectByHandle(Ctx.Handle);
            if (Obj instanceof TElPKCS11X509CertificateObject) {
                    pBuf = ((TElPKCS11X509CertificateObject) Obj).getValue();
                    // An empty CKA_VALUE skips loading, so the returned certificate keeps whatever
                    // content it had before.
                    if ((pBuf != null ? pBuf.length : 0) > 0) {
                            Ctx.Cert.loadFromBuffer(pBuf);
                        
                    }

                    // Records the belongs-to value 2, the storage name, and the token label,
                    // handle and ID on the certificate.
                    Ctx.Cert.setBelongsTo(2);
                    Ctx.setCertStorageName();
                    Ctx.Cert.setPKCS11Label(Ctx.FObjectLabel);
                    Ctx.Cert.setPKCS11Handle(Ctx.Handle);
                    Ctx.Cert.setPKCS11ObjectID(Ctx.FID);
                    // Key linking runs only when the loaded certificate has key material.
                    if (Ctx.Cert.getKeyMaterial() != null) {
                            Ctx.Cert.loadKeyFromBuffer(SBUtils.emptyArray());
                            HandleAssigned = false;
                            pBuf = getObjectID(Ctx.Session.getHandle(), Ctx.Handle);
                            // 257 = CKA_SUBJECT
                            pSubject = TElPKCS11Utils.getObjectAttribute(TElPKCS11Utils.class, FModule, Ctx.Session.getHandle(), Ctx.Handle, 257);
                            // A search needs a non-empty ID or subject. With both empty, no key
                            // handles are linked on this pass.
                            if (((pBuf != null ? pBuf.length : 0) > 0) || ((pSubject != null ? pSubject.length : 0) > 0)) {
                                    // Both match flags are false when
                                    // pcsoWeakenedKeySearchCriteria is set and true otherwise, and
                                    // the public key search below uses the same flags.
                                    KeyObj = Ctx.Session.getObjectBySubjectOrID(TSBPKCS11ObjectType.otPrivateKey, pSubject, pBuf, !(((getPKCS11Options() & SBPKCS11Base.pcsoWeakenedKeySearchCriteria) != 0)), !(((getPKCS11Options() & SBPKCS11Base.pcsoWeakenedKeySearchCriteria) != 0)));
                                    if (KeyObj != null) {
                                            // A found private key becomes the material's main key
                                            // handle, together with the session handle it belongs
                                            // to.
                                            Ctx.Cert.getKeyMaterial().setKeyHandle(KeyObj.getHandle());
                                            Ctx.Cert.getKeyMaterial().setSessionHandle(Ctx.Session.getHandle());
                                            HandleAssigned = true;
                                            Ctx.PrivKeyHandle = KeyObj.getHandle();
                                            try {
                                                // 256 = CKA_KEY_TYPE
                                                pOtherBuf = TElPKCS11Utils.getObjectAttribute(TElPKCS11Utils.class, getModule(), Ctx.Session.getHandle(), Ctx.PrivKeyHandle, 256);
                                                // Only an attribute of exactly 8 bytes is used, and
                                                // getInt32 reads the key type from its first four
                                                // bytes. Any other length leaves KeyType unchanged.
                                                if ((pOtherBuf != null ? pOtherBuf.length : 0) == 8) {
                                                        Ctx.KeyType = SBUtils.getInt32(pOtherBuf, 0);
                                                    
                                                }

                                            } catch (EElCertStorageError e) {
                                                // Errors with codes 106 or 17 from the attribute
                                                // read are ignored, so the certificate still loads.
                                                // Any other storage error is rethrown.
                                                if ((((EObnoRixError) e).getErrorCode() != 106) && (((EObnoRixError) e).getErrorCode() != 17)) {
                                                        throw e;
                                                    
                                                }

                                            }

                                        
                                    }

                                    KeyObj = Ctx.Session.getObjectBySubjectOrID(TSBPKCS11ObjectType.otPublicKey, pSubject, pBuf, !(((getPKCS11Options() & SBPKCS11Base.pcsoWeakenedKeySearchCriteria) != 0)), !(((getPKCS11Options() & SBPKCS11Base.pcsoWeakenedKeySearchCriteria) != 0)));
                                    if (KeyObj != null) {
                                            Ctx.PubKeyHandle = KeyObj.getHandle();
                                            // With no private key, the public key becomes the main
                                            // handle. With one, it is stored as a separate public
                                            // key handle.
                                            if (!HandleAssigned) {
                                                    Ctx.Cert.getKeyMaterial().setKeyHandle(KeyObj.getHandle());
                                                    Ctx.Cert.getKeyMaterial().setSessionHandle(Ctx.Session.getHandle());
                                                
                                            } else {
                                                    Ctx.Cert.getKeyMaterial().setPublicKeyHandle(KeyObj.getHandle());
                                                }

                                        
                                    }

                                
                            }

                        
                    }

                
            } else {
                    throw new EElCertStorageError("Unsupported certificate type");
                }

            result = Ctx.Cert;
        } finally {
            super.FSharedResource.done();
        }

        return result;
    }

    /**
     * Replaces any running monitor with one for Mode. Ordinal 0 starts nothing, ordinal 1 runs the
     * thread with its sync flag false, and ordinal 2 with it true. Events reach handleSlotEvent,
     * which is found by its name and its (TObject, int) parameters, so renaming or re-typing that
     * method stops event delivery.
     */
    protected final void startMonitoringThread(TSBPKCS11SlotEventMonitoringMode Mode) {
        boolean SyncMode = false;
        if (FMonitoringThread != null) {
                stopMonitoringThread();
            
        }

        if (Mode.fpcOrdinal() != 0) {
            switch (Mode.fpcOrdinal()) {
                case 1:
                    SyncMode = false;
                    break;
                case 2:
                    SyncMode = true;
                    break;
            }
            FMonitoringThread = new TElSlotEventMonitoringThread(FModule, FSynchronizeGUI, SyncMode, FSlotEventMonitoringDelay);
            FMonitoringThread.setFreeOnTerminate(true);
            ((TElSlotEventMonitoringThread) FMonitoringThread).setOnSlotEvent(new TElSlotEventMonitoringThreadEvent(this, "handleSlotEvent", new Class[]{TObject.class, int.class}));
            // Resumed only after the event handler is attached, so the first event already has a
            // target.
            FMonitoringThread.resume();
        }

    }

    /**
     * Signals termination and waits for the thread, so no slot event reaches handleSlotEvent after
     * this returns. Without a thread it does nothing.
     */
    protected final void stopMonitoringThread() {
        if (FMonitoringThread != null) {
                FMonitoringThread.terminate();
                FMonitoringThread.waitFor();
                FMonitoringThread = null;
            
        }
        
    }

    /**
     * Maps the reported slot ID to one of the module's slots and passes it to OnSlotEvent. When no
     * slot matches, the handler is still called, with a null slot.
     */
    protected final void handleSlotEvent(TObject Sender, int SlotID) {
        int I = 0;
        TElPKCS11SlotInfo Slot = null;
        Slot = null;
        for (I = 0; I <= FModule.getSlotCount() - 1; I++) {
            // The int ID is widened as unsigned before comparing, so an ID of -1 compares as
            // 4294967295.
            if ((SlotID & 0xFFFFFFFFL) == FModule.getSlot(I).getSlotID()) {
                    Slot = FModule.getSlot(I);
                    break;
                
            }
            
        }

        if (FOnSlotEvent.method.code != null) {
                FOnSlotEvent.invoke(this, Slot);
            
        }
        
    }

    /**
     * An explicit import order wins. With the setting at ordinal 0, the choice depends on token
     * property 1 of the session: false gives certificate first and true gives key first.
     */
    protected final TSBPKCS11CertStorageImportOrder adjustImportOrder(TElPKCS11SessionInfo Sess) {
        TSBPKCS11CertStorageImportOrder result = TSBPKCS11CertStorageImportOrder.csioAuto;
        if (FImportOrder.fpcOrdinal() != 0) {
                result = FImportOrder;
            
        } else if (!Sess.getTokenProp(1)) {
                result = TSBPKCS11CertStorageImportOrder.csioCertificateFirst;
            
        } else {
                result = TSBPKCS11CertStorageImportOrder.csioKeyFirst;
            }

        return result;
    }

    /**
     * Index goes straight to the list, so the list's own checks are the only bounds check.
     */
    protected final TElPKCS11SessionInfo getSession(int Index) {
        TElPKCS11SessionInfo result = null;
        result = (TElPKCS11SessionInfo) FSessionList.getItem(Index);
        return result;
    }

    /**
     * Reports the list size, which is not FSessionCount.
     */
    public final int getSessionCount() {
        int result = 0;
        result = FSessionList.getCount();
        return result;
    }

    /**
     * Called by open and openSession, so a provider set later affects only later calls.
     */
    protected final TElCustomCryptoProvider getSuitableCryptoProvider() {
        TElCustomCryptoProvider result = null;
        if (FCryptoProvider == null) {
                result = SBCryptoProvPKCS11.pkcs11CryptoProvider();
            
        } else {
                result = FCryptoProvider;
            }

        return result;
    }

    /**
     * Only sessions opened afterwards get a clone of the new provider.
     */
    public final void setCryptoProvider(TElCustomCryptoProvider Value) {
        FCryptoProvider = Value;
    }

    /**
     * Counts certificate contexts only. Keys and raw objects are counted by getKeyCount and
     * getObjectCount.
     */
    public int getCount() {
        int result = 0;
        result = FCtxList.getCount();
        return result;
    }

    /**
     * Sums object counts over the sessions in list order, and this total bounds the global index.
     * Example: sessions holding 3 and 5 objects give 8, with indices 0 to 2 in the first session
     * and 3 to 7 in the second.
     */
    public final int getObjectCount() {
        int result = 0;
        int I = 0;
        result = 0;
        for (I = 0; I <= FSessionList.getCount() - 1; I++) {
            result += ((TElPKCS11SessionInfo) FSessionList.getItem(I)).getObjectCount();
            
        }

        return result;
    }

    public final int getKeyCount() {
        int result = 0;
        result = FKeyCtxList.getCount();
        return result;
    }

    /**
     * Reads CKA_ID straight from the module for the given session and object handles, without
     * going through the cached object list.
     */
    protected final byte[] getObjectID(long hSession, long hObject) {
        byte[] result = new byte[0];
        // 258 = CKA_ID
        result = TElPKCS11Utils.getObjectAttribute(TElPKCS11Utils.class, FModule, hSession, hObject, 258L);
        return result;
    }

    /**
     * Writes CKA_ID through the module. The FID a context captured earlier is not updated.
     */
    protected final void setObjectID(long hSession, long hObject, byte[] Value) {
        TElPKCS11Utils.setObjectAttribute(TElPKCS11Utils.class, FModule, hSession, hObject, 258L, Value);
    }

    /**
     * A different name closes an open storage first, so open must be called again to load the new
     * module. Passing the same name does nothing.
     */
    public final void setDLLName(String Value) {
        if (system.fpc_unicodestr_compare_equal(FDLLName, Value) != 0) {
                if (FOpened) {
                        close();
                    
                }

                FDLLName = Value;
            
        }
        
    }

    /**
     * True for ordinals 1 and 2, and false for any other mode.
     */
    public final boolean getMonitorSlotEvents() {
        boolean result = false;
        if ((FSlotEventMonitoringMode.fpcOrdinal() == 1) || (FSlotEventMonitoringMode.fpcOrdinal() == 2)) {
                result = true;
            
        } else {
                result = false;
            }

        return result;
    }

    /**
     * false selects semNoMonitoring and true selects semStandard; nothing happens when the answer
     * would not change.
     */
    public final void setMonitorSlotEvents(boolean Value) {
        if (getMonitorSlotEvents() != Value) {
                if (!Value) {
                        setSlotEventMonitoringMode(TSBPKCS11SlotEventMonitoringMode.semNoMonitoring);
                    
                } else {
                        setSlotEventMonitoringMode(TSBPKCS11SlotEventMonitoringMode.semStandard);
                    }

            
        }
        
    }

    /**
     * While closed, only the mode is stored, and open starts the matching thread. While open, the
     * thread is restarted at once with the new mode before the field is updated.
     */
    public final void setSlotEventMonitoringMode(TSBPKCS11SlotEventMonitoringMode Value) {
        if (FSlotEventMonitoringMode.fpcOrdinal() != Value.fpcOrdinal()) {
                if (!FOpened) {
                        FSlotEventMonitoringMode = Value;
                    
                } else {
                        startMonitoringThread(Value);
                        FSlotEventMonitoringMode = Value;
                    }

            
        }
        
    }

    /**
     * Walks the sessions in order, counting objects, until the count equals Index. An Index at or
     * past the total throws, and a negative Index never matches and returns null. Example: with
     * sessions of 3 and 5 objects, Index 4 returns object 1 of the second session.
     */
    public final TElPKCS11Object getPKCS11Object(int Index) {
        TElPKCS11Object result = null;
        int I = 0;
        int J = 0;
        int Idx = 0;
        TElPKCS11SessionInfo Sess = null;
        if (getObjectCount() <= Index) {
                throw new EElPKCS11Error("Index out of bounds");
            }

        result = null;
        Idx = 0;
        for (I = 0; I <= FSessionList.getCount() - 1; I++) {
            Sess = (TElPKCS11SessionInfo) FSessionList.getItem(I);
            for (J = 0; J <= Sess.getObjectCount() - 1; J++) {
                if (Index == Idx) {
                        result = Sess.getObject(J);
                        // This break only leaves the inner loop; the result check below ends the
                        // outer one.
                        break;
                    
                }

                Idx++;
                
            }

            if (result != null) {
                    break;
                
            }
            
        }

        return result;
    }

    /**
     * Index runs over key contexts only, from 0 to getKeyCount minus 1.
     */
    public final TElKeyMaterial getKey(int Index) {
        TElKeyMaterial result = null;
        if (!FOpened) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        if ((Index < 0) || (FKeyCtxList.getCount() - 1 < Index)) {
                throw new EElCertStorageError("Index out of bounds");
            }

        result = ((TElPKCS11StgCtx) FKeyCtxList.getItem(Index)).Key;
        return result;
    }

    /**
     * Reads CKA_ID from the token, preferring the context's own handle, then its public key
     * handle, then its private key handle. It returns an empty array when all three are 0.
     */
    public final byte[] getKeyID(int Index) {
        byte[] result = new byte[0];
        TElPKCS11StgCtx Ctx = null;
        if (!FOpened) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        if ((Index < 0) || (FKeyCtxList.getCount() - 1 < Index)) {
                throw new EElCertStorageError("Index out of bounds");
            }

        Ctx = (TElPKCS11StgCtx) FKeyCtxList.getItem(Index);
        if (Ctx.Handle == 0) {
                if (Ctx.PubKeyHandle == 0) {
                        if (Ctx.PrivKeyHandle == 0) {
                                result = SBUtils.emptyArray();
                            
                        } else {
                                result = getObjectID(Ctx.Session.getHandle(), Ctx.PrivKeyHandle);
                            }

                    
                } else {
                        result = getObjectID(Ctx.Session.getHandle(), Ctx.PubKeyHandle);
                    }

            
        } else {
                result = getObjectID(Ctx.Session.getHandle(), Ctx.Handle);
            }

        return result;
    }

    /**
     * Writes the same ID to every non-zero handle of the context, so all the objects of a key keep
     * one ID.
     */
    public final void setKeyID(int Index, byte[] Value) {
        TElPKCS11StgCtx Ctx = null;
        if (!FOpened) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        if ((Index < 0) || (FKeyCtxList.getCount() - 1 < Index)) {
                throw new EElCertStorageError("Index out of bounds");
            }

        Ctx = (TElPKCS11StgCtx) FKeyCtxList.getItem(Index);
        if (Ctx.Handle != 0) {
                setObjectID(Ctx.Session.getHandle(), Ctx.Handle, Value);
            }

        if (Ctx.PubKeyHandle != 0) {
                setObjectID(Ctx.Session.getHandle(), Ctx.PubKeyHandle, Value);
            }

        if (Ctx.PrivKeyHandle != 0) {
                setObjectID(Ctx.Session.getHandle(), Ctx.PrivKeyHandle, Value);
            }
        
    }

    /**
     * The first access loads the certificate through updateCertificate, which also links its keys,
     * and later calls return the cached object.
     */
    public TElX509Certificate getCertificate(int Index) {
        TElX509Certificate result = null;
        if (!FOpened) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        if ((Index < 0) || (FCtxList.getCount() - 1 < Index)) {
                throw new EElCertStorageError("Index out of bounds");
            }

        result = ((TElPKCS11StgCtx) FCtxList.getItem(Index)).Cert;
        if (result == null) {
                result = updateCertificate((TElPKCS11StgCtx) FCtxList.getItem(Index));
            }

        return result;
    }

    /**
     * Sets defaults: unique IDs and public key object creation are on, with structure alignment
     * detection added outside Windows. Monitoring is off with a delay of 1000, access is
     * compatible, the import order is automatic, alignment is 1, and pointer and long sizes come
     * from the running platform. The DLL name starts empty, so open fails until it is set.
     */
    public TElPKCS11CertStorage(TObject AOwner) {
        super(AOwner);
        FOnNotification = new ObnoRix.PKI.TElPKCSNotifyEvent();
        FOnSlotEvent = new ObnoRix.PKI.TElPKCSSlotEventEvent();
        FTrySingleThreadedMode = true;
        FSessionList = new ArrayList();
        FCtxList = new ArrayList();
        FKeyCtxList = new ArrayList();
        FUniqueID = new byte[16];
        SBRandom.sbRndGenerate(FUniqueID, FUniqueID != null ? FUniqueID.length : 0);
        FPKCS11Consumer = new TElPKCS11ConsumerCertStorage();
        FPKCS11Consumer.FOwner = this;
        FSlotEventMonitoringMode = TSBPKCS11SlotEventMonitoringMode.semNoMonitoring;
        FSlotEventMonitoringDelay = 1000;
        FSynchronizeGUI = true;
        FPKCS11Options = SBPKCS11Base.pcsoUniqueIDs | SBPKCS11Base.pcsoCreatePublicKeyObjects;
        if (!SBUtils.isWindowsOS()) {
                FPKCS11Options |= SBPKCS11Base.pcsoAutoDetectStructAlignment;
            }

        FTokenAccessMode = TSBPKCS11TokenAccessMode.tamCompatible;
        FImportOrder = TSBPKCS11CertStorageImportOrder.csioAuto;
        FNSSParams = new TElPKCS11NSSParams();
        FDLLName = "";
        FPlatformAlignment = 1;
        FPlatformPointerSize = JNI$Pointer.getPlatformSize();
        FPlatformLongIntSize = JNI$Pointer.getPlatformLongIntSize();
    }

    public TElPKCS11CertStorage() {
        this(null);
    }

    /**
     * Stops the monitor and closes the storage before freeing the lists and helpers, because
     * closing sessions still uses the context lists and the consumer.
     */
    public void Destroy() {
        stopMonitoringThread();
        close();
        Object[] SessionListRef = new Object[1];
        SessionListRef[0] = FSessionList;
        SBUtils.freeAndNil(SessionListRef);
        FSessionList = (ArrayList) SessionListRef[0];
        Object[] CtxListRef = new Object[1];
        CtxListRef[0] = FCtxList;
        SBUtils.freeAndNil(CtxListRef);
        FCtxList = (ArrayList) CtxListRef[0];
        Object[] KeyCtxListRef = new Object[1];
        KeyCtxListRef[0] = FKeyCtxList;
        SBUtils.freeAndNil(KeyCtxListRef);
        FKeyCtxList = (ArrayList) KeyCtxListRef[0];
        Object[] ConsumerRef = new Object[1];
        ConsumerRef[0] = FPKCS11Consumer;
        SBUtils.freeAndNil(ConsumerRef);
        FPKCS11Consumer = (TElPKCS11ConsumerCertStorage) ConsumerRef[0];
        Object[] NSSParamsRef = new Object[1];
        NSSParamsRef[0] = FNSSParams;
        SBUtils.freeAndNil(NSSParamsRef);
        FNSSParams = (TElPKCS11NSSParams) NSSParamsRef[0];
        FModule = null;
        byte[][] UniqueIDRef = new byte[1][];
        system.fpc_initialize_array_dynarr(UniqueIDRef, 0);
        UniqueIDRef[0] = FUniqueID;
        // The unique ID array is passed to releaseArray before the field is dropped.
        SBUtils.releaseArray(UniqueIDRef);
        FUniqueID = UniqueIDRef[0];
        FPKCS11Consumer = null;
        FCryptoProvider = null;
        super.Destroy();
    }

    /**
     * Adds to session 0 as non-exportable. Unlike the longer overload, it also requires
     * FSessionCount above 0.
     */
    public void add(ObnoRix.Base.TElX509Certificate X509Certificate, boolean CopyPrivateKey) {
        if ((!FOpened) || (FSessionCount == 0)) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        add(0, X509Certificate, CopyPrivateKey, false);
        
    }

    /**
     * Passes empty ID and label, so both are derived from the certificate.
     */
    public final void add(int SessionIndex, ObnoRix.Base.TElX509Certificate X509Certificate, boolean CopyPrivateKey, boolean Exportable) {
        add(SessionIndex, X509Certificate, CopyPrivateKey, Exportable, SBUtils.emptyArray(), SBUtils.emptyArray());
        
    }

    /**
     * Writes X509Certificate into the token of session SessionIndex as a certificate object,
     * optionally with its key objects, and adds a context for it. It checks the license, the open
     * state, the index and, when CopyPrivateKey is set, that the private key exists and is
     * extractable. The certificate and its keys get the same label and CKA_ID, which later lets
     * updateCertificate find the keys again.
     */
    public final void add(int SessionIndex, ObnoRix.Base.TElX509Certificate X509Certificate, boolean CopyPrivateKey, boolean Exportable, byte[] ID, byte[] KeyLabel) {
        byte[] Hash = new byte[0];
        byte[] sLabel = new byte[0];
        byte[] sID = new byte[0];
        byte[] sExID = new byte[0];
        byte[] sSerial = new byte[0];
        byte[] sSubject = new byte[0];
        byte[] sIssuer = new byte[0];
        byte[] sValue = new byte[0];
        byte[] HashArr = new byte[0];
        TElX509Certificate Cert = null;
        int lVL = 0;
        long hCert = 0;
        TElPKCS11StgCtx Ctx = null;
        TElPKCS11SessionInfo SessionInfo = null;
        int I1 = 0;
        JNI$Pointer AttribsPin = null;
        JNI$Pointer certClassPin = null;
        JNI$Pointer keyClassPin = null;
        JNI$Pointer certTypePin = null;
        JNI$Pointer keyTypePin = null;
        JNI$Pointer bTruePin = null;
        JNI$Pointer bValPin = null;
        JNI$Pointer sLabelPin = null;
        JNI$Pointer sIDPin = null;
        JNI$Pointer sSerialPin = null;
        JNI$Pointer sSubjectPin = null;
        JNI$Pointer sIssuerPin = null;
        JNI$Pointer sValuePin = null;
        JNI$Pointer pkBufPin = null;
        JNI$Pointer BufPin1 = null;
        JNI$Pointer BufPin2 = null;
        JNI$Pointer BufPin3 = null;
        JNI$Pointer BufPin4 = null;
        JNI$Pointer BufPin5 = null;
        JNI$Pointer BufPin6 = null;
        JNI$Pointer BufPin7 = null;
        JNI$Pointer BufPin8 = null;
        TElPKCS11AttributeList Attrs = null;
        int Index = 0;
        boolean NeedsRegeneration = false;
        TSBPKCS11CertStorageImportOrder RealImportOrder = TSBPKCS11CertStorageImportOrder.csioAuto;
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(1)) {
                throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
            }

        try {
            if (!FOpened) {
                    throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
                }

            if ((SessionIndex < 0) || (FSessionList.getCount() - 1 < SessionIndex)) {
                    throw new EElCertStorageError("Index out of bounds", -1);
                }

            if (CopyPrivateKey) {
                    if (!X509Certificate.getPrivateKeyExists()) {
                            throw new EElX509Error(20483, "Private key not found");
                        }

                    if (!X509Certificate.getPrivateKeyExtractable()) {
                            throw new EElX509Error(20500, "Private key not extractable");
                        }

                
            }

            // The write lock covers the token writes and the context add, so readers never see the
            // certificate object without its context.
            super.FSharedResource.waitToWrite();
            try {
                super.FRebuildChains = true;
                SessionInfo = (TElPKCS11SessionInfo) FSessionList.getItem(SessionIndex);
                Cert = X509Certificate;
                RealImportOrder = adjustImportOrder(SessionInfo);
                Attrs = new TElPKCS11AttributeList(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
                try {
                    // A caller label is used as is. Without one, the label is the issuer common
                    // name, " | ", and the subject common name, such as "Example CA | Example
                    // User".
                    if ((KeyLabel != null ? KeyLabel.length : 0) != 0) {
                            sLabel = SBUtils.cloneArray(KeyLabel);
                        
                    } else {
                            String s = "";
                            String[] _ss1 = new String[1];
                            system.fpc_initialize_array_unicodestring(_ss1, 0);
                            _ss1[0] = s;
                            String[] _ss2 = new String[3];
                            system.fpc_initialize_array_unicodestring(_ss2, 0);
                            _ss2[0] = Cert.getIssuerName().CommonName;
                            _ss2[1] = " | ";
                            _ss2[2] = Cert.getSubjectName().CommonName;
                            system.fpc_unicodestr_concat_multi(_ss1, _ss2);
                            sLabel = SBUtils.bytesOfString(_ss1[0]);
                        }

                    // 3 = CKA_LABEL
                    Attrs.add(3L, sLabel);
                    sSubject = Cert.writeSubject();
                    // 257 = CKA_SUBJECT
                    Attrs.add(257L, sSubject);
                    sIssuer = Cert.writeIssuer();
                    // 129 = CKA_ISSUER
                    Attrs.add(129L, sIssuer);
                    sSerial = Cert.writeSerialNumber();
                    // 130 = CKA_SERIAL_NUMBER
                    Attrs.add(130L, sSerial);
                    // The ID comes from the caller, or else from the subject key identifier
                    // extension, or else from the certificate's SHA-1 hash. Derived values go
                    // through binaryToString and then bytesOfString before use.
                    if ((ID != null ? ID.length : 0) != 0) {
                            sID = SBUtils.cloneArray(ID);
                            
                        } else {
                            sID = Cert.writeExtensionSubjectKeyIdentifier();
                            if ((sID != null ? sID.length : 0) != 0) {
                                    sID = SBUtils.bytesOfString(SBUtils.binaryToString(sID));
                                } else {
                                    Hash = Cert.getHashSHA1();
                                    HashArr = SBUtils.digestToByteArray160(Hash);
                                    sID = SBUtils.bytesOfString(SBUtils.binaryToString(HashArr));
                                }

                            // A derived ID is checked only when pcsoUniqueIDs is set. It is
                            // compared with the key IDs of every certificate and key object in all
                            // sessions, and on a match it is replaced by 20 random bytes converted
                            // the same way, with the scan repeated until no object shares it.
                            if (SBPKCS11Base.pcsoUniqueIDs == (SBPKCS11Base.pcsoUniqueIDs & FPKCS11Options)) {
                                    do {
                                        NeedsRegeneration = false;
                                        for (I1 = 0; I1 <= getObjectCount() - 1; I1++) {
                                            if (getPKCS11Object(I1) instanceof TElPKCS11X509CertificateObject) {
                                                    sExID = SBUtils.cloneArray(((TElPKCS11X509CertificateObject) getPKCS11Object(I1)).getKeyID());
                                                
                                            } else if (getPKCS11Object(I1) instanceof TElPKCS11KeyObject) {
                                                    sExID = SBUtils.cloneArray(((TElPKCS11KeyObject) getPKCS11Object(I1)).getKeyID());
                                                
                                            } else {
                                                    sExID = SBUtils.emptyArray();
                                                }

                                            if (SBUtils.compareContent(sExID, sID)) {
                                                    NeedsRegeneration = true;
                                                    break;
                                                
                                            }
                                            
                                        }

                                        if (NeedsRegeneration) {
                                                sID = new byte[20];
                                                SBRandom.sbRndGenerate(sID, 0, sID != null ? sID.length : 0);
                                                sID = SBUtils.bytesOfString(SBUtils.binaryToString(sID));
                                            }

                                    } while (!(!NeedsRegeneration));
                                
                            }

                        }

                    // 258 = CKA_ID
                    Attrs.add(258L, sID);
                    // Two-pass save of the certificate: the first call reports the size, the
                    // buffer is grown to it, and the second call fills it.
                    sValue = new byte[0];
                    lVL = 0;
                    byte[][] _sValue1 = new byte[1][];
                    system.fpc_initialize_array_dynarr(_sValue1, 0);
                    _sValue1[0] = sValue;
                    int[] _lVL1 = new int[1];
                    _lVL1[0] = lVL;
                    Cert.saveToBuffer(_sValue1, _lVL1);
                    sValue = _sValue1[0];
                    lVL = _lVL1[0];
                    sValue = (byte[]) system.fpc_setlength_dynarr_generic(sValue, new byte[lVL], false, true);
                    byte[][] _sValue2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(_sValue2, 0);
                    _sValue2[0] = sValue;
                    int[] _lVL2 = new int[1];
                    _lVL2[0] = lVL;
                    Cert.saveToBuffer(_sValue2, _lVL2);
                    sValue = _sValue2[0];
                    lVL = _lVL2[0];
                    // 17 = CKA_VALUE
                    Attrs.add(17L, sValue);
                    // Ordinal 2 imports the key objects before the certificate object, and ordinal
                    // 1 imports them after it. The full pair is imported only when a private key
                    // is requested, present and extractable; otherwise only a public key object is
                    // made, and only when pcsoCreatePublicKeyObjects is set.
                    if (RealImportOrder.fpcOrdinal() == 2) {
                            if (!CopyPrivateKey || (!X509Certificate.getPrivateKeyExists()) || (!X509Certificate.getPrivateKeyExtractable())) {
                                    if (SBPKCS11Base.pcsoCreatePublicKeyObjects == (getPKCS11Options() & SBPKCS11Base.pcsoCreatePublicKeyObjects)) {
                                            addAsymmetricPublicKey(SessionIndex, X509Certificate.getKeyMaterial(), sLabel, sID, Exportable);
                                        }
                                } else {
                                    addAsymmetricKeyPair(SessionIndex, X509Certificate.getKeyMaterial(), sLabel, sID, Exportable);
                                }

                        }

                    // The certificate is created as a token object that is not private and is
                    // modifiable. addObject returns a global index, which is used to fetch the new
                    // object's handle.
                    Index = addObject(SessionIndex, TSBPKCS11ObjectType.otX509Certificate, true, false, true, Attrs);
                    hCert = getPKCS11Object(Index).getHandle();
                } finally {
                    Object[] AttrsRef = new Object[1];
                    AttrsRef[0] = Attrs;
                    SBUtils.freeAndNil(AttrsRef);
                    Attrs = (TElPKCS11AttributeList) AttrsRef[0];
                }

                if (RealImportOrder.fpcOrdinal() == 1) {
                        if (!CopyPrivateKey || (!X509Certificate.getPrivateKeyExists()) || (!X509Certificate.getPrivateKeyExtractable())) {
                                if (SBPKCS11Base.pcsoCreatePublicKeyObjects == (getPKCS11Options() & SBPKCS11Base.pcsoCreatePublicKeyObjects)) {
                                        addAsymmetricPublicKey(SessionIndex, X509Certificate.getKeyMaterial(), sLabel, sID, Exportable);
                                    }
                            } else {
                                addAsymmetricKeyPair(SessionIndex, X509Certificate.getKeyMaterial(), sLabel, sID, Exportable);
                            }

                    }

                // The context holds a clone of the caller's certificate set to this session's
                // provider, so the storage keeps no reference to the caller's object.
                Ctx = new TElPKCS11StgCtx();
                try {
                    Ctx.SlotInfo = SessionInfo.getSlot();
                    Ctx.Session = SessionInfo;
                    Ctx.Handle = hCert;
                    Ctx.Cert = new TElX509Certificate(null);
                    X509Certificate.clone(Ctx.Cert, true);
                    Ctx.Cert.setCryptoProvider(SessionInfo.getCryptoProvider());
                    Ctx.Cert.setBelongsTo(2);
                    Ctx.setCertStorageName();
                    FCtxList.add(Ctx);
                } catch (Throwable __tempExcept1) {
                    Object[] CtxRef = new Object[1];
                    CtxRef[0] = Ctx;
                    SBUtils.freeAndNil(CtxRef);
                    Ctx = (TElPKCS11StgCtx) CtxRef[0];
                    throw __tempExcept1;
                }

                // Reloads the certificate from the token and links the key objects created above.
                // This call takes the write lock again while add still holds it.
                updateCertificate(Ctx);
            } finally {
                super.FSharedResource.done();
            }

        } finally {
            // The locals are reset to empty arrays on every path.
            sLabel = new byte[0];
            sID = new byte[0];
            sExID = new byte[0];
            sSerial = new byte[0];
            sSubject = new byte[0];
            sIssuer = new byte[0];
            sValue = new byte[0];
            HashArr = new byte[0];
        }

    }

    /**
     * Stores KeyMaterial in the token of session SessionIndex and returns the index of the key
     * context added, or -1 when none was. Symmetric keys become a generic secret object with the
     * key value and an optional label, and the private flag is the inverse of Exportable. Public
     * key material becomes a key pair when CopyPrivateKey is set and the material holds a secret
     * key, otherwise a public key only. Any other material throws.
     */
    public final int addKey(int SessionIndex, TElKeyMaterial KeyMaterial, boolean CopyPrivateKey, boolean Exportable, byte[] ID, byte[] KeyLabel) {
        int result = 0;
        TElPKCS11AttributeList Attrs = null;
        TElPKCS11SessionInfo Sess = null;
        byte[] Buf = new byte[0];
        int Idx = 0;
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(1)) {
                throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
            }

        if (!FOpened) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        if ((SessionIndex < 0) || (FSessionList.getCount() - 1 < SessionIndex)) {
                throw new EElCertStorageError("Index out of bounds", -1);
            }

        Sess = (TElPKCS11SessionInfo) FSessionList.getItem(SessionIndex);
        Buf = new byte[0];
        try {
            if (KeyMaterial instanceof TElSymmetricKeyMaterial) {
                    Buf = SBUtils.cloneArray(((TElSymmetricKeyMaterial) KeyMaterial).getKey());
                    Attrs = new TElPKCS11AttributeList(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
                    try {
                        // 256 = CKA_KEY_TYPE, 16 = CKK_GENERIC_SECRET
                        Attrs.add(256L, 16L);
                        Attrs.add(17L, Buf);
                        if ((KeyLabel != null ? KeyLabel.length : 0) > 0) {
                                Attrs.add(3L, KeyLabel);
                            }

                        Idx = Sess.addObject(TSBPKCS11ObjectType.otSecretKey, true, !Exportable, true, Attrs);
                        result = addKeyContext(Sess, Sess.getObject(Idx));
                    } finally {
                        Object[] AttrsRef = new Object[1];
                        AttrsRef[0] = Attrs;
                        SBUtils.freeAndNil(AttrsRef);
                        Attrs = (TElPKCS11AttributeList) AttrsRef[0];
                    }

                } else if (KeyMaterial instanceof TElPublicKeyMaterial) {
                    if ((CopyPrivateKey) && (((TElPublicKeyMaterial) KeyMaterial).getSecretKey())) {
                            result = addAsymmetricKeyPair(SessionIndex, KeyMaterial, KeyLabel, ID, Exportable);
                        } else {
                            result = addAsymmetricPublicKey(SessionIndex, KeyMaterial, KeyLabel, ID, Exportable);
                        }

                } else {
                    throw new EElCertStorageError("Unsupported key type");
                }

        } finally {
            Buf = new byte[0];
        }

        return result;
    }

    /**
     * Adds the key to session 0.
     */
    public final int addKey(TElKeyMaterial KeyMaterial, boolean CopyPrivateKey, boolean Exportable, byte[] ID, byte[] KeyLabel) {
        int result = 0;
        result = addKey(0, KeyMaterial, CopyPrivateKey, Exportable, ID, KeyLabel);
        return result;
    }

    /**
     * Stops the monitor first, so no slot event runs against a module being unloaded. Session
     * close errors go through defaultExceptionHandler, and when it swallows them the module is
     * still unloaded and the storage marked closed. Does nothing when not open.
     */
    public final void close() {
        if (FOpened) {
                stopMonitoringThread();
                try {
                    if (FSessionCount > 0) {
                            closeAllSessions(null);
                        }

                } catch (Exception __tempException1) {
                    if (SBUtils.defaultExceptionHandler(__tempException1)) throw __tempException1;
                }

                SBPKCS11Base.ModuleList.unloadModule(FModule);
                FModule = null;
                FOpened = false;
            }
        
    }

    public final void closeAllSessions(TElPKCS11SlotInfo SlotInfo) {
        int I = 0;
        TElPKCS11SessionInfo SessionInfo = null;
        I = 0;
        super.FSharedResource.waitToWrite();
        try {
            while (FSessionList.getCount() > I) {
                if ((SlotInfo == null) || (((TElPKCS11SessionInfo) FSessionList.getItem(I)).getSlot() == SlotInfo)) {
                        try {
                            SessionInfo = (TElPKCS11SessionInfo) FSessionList.getItem(I);
                            try {
                                SessionInfo.logout();
                            } catch (Exception __tempException1) {
                                if (SBUtils.defaultExceptionHandler(__tempException1)) throw __tempException1;
                            }

                            closeSession(I);
                        } catch (Exception __tempException2) {
                            if (!SBUtils.defaultExceptionHandler(__tempException2)) continue;
                            throw __tempException2;
                        }

                    
                } else {
                        I++;
                    }

                
            }

        } finally {
            super.FSharedResource.done();
        }

    }

    /**
     * Loads the module named by FDLLName through the shared module list, passing the option bits,
     * NSS parameters and platform sizes. It then sets the DLL path on the suitable provider and
     * starts the monitor for the current mode. FOpened is set last, so a failure in any step
     * leaves the storage closed, and calling it while open does nothing.
     */
    public final void open() {
        TSBPKCS11ProcAccess ProcAccess = null;
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(1)) {
                throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
            }

        if (!FOpened) {
                if ((FDLLName == null ? 0 : FDLLName.length()) == 0) {
                        throw new EElCertStorageError("No PKCS#11 provider DLL has been specified");
                    }

                // GetProcAddress lookup is used only when pcsoUseSystemProcAddresses is set;
                // otherwise access is automatic.
                ProcAccess = TSBPKCS11ProcAccess.ppaAuto;
                if (SBPKCS11Base.pcsoUseSystemProcAddresses != (getPKCS11Options() & SBPKCS11Base.pcsoUseSystemProcAddresses)) {
                        ProcAccess = TSBPKCS11ProcAccess.ppaAuto;
                    
                } else {
                        ProcAccess = TSBPKCS11ProcAccess.ppaGetProcAddress;
                    }

                FModule = SBPKCS11Base.ModuleList.loadModule(FDLLName, ProcAccess, FTrySingleThreadedMode, SBPKCS11Base.pcsoAutoRefreshSlotInfo == (getPKCS11Options() & SBPKCS11Base.pcsoAutoRefreshSlotInfo), false, SBPKCS11Base.pcsoOnDemandMode == (getPKCS11Options() & SBPKCS11Base.pcsoOnDemandMode), FNSSParams, SBPKCS11Base.pcsoNoImplicitSlotInfoUpdates == (getPKCS11Options() & SBPKCS11Base.pcsoNoImplicitSlotInfoUpdates), FPlatformPointerSize, FPlatformLongIntSize, FPlatformAlignment, SBPKCS11Base.pcsoAutoDetectStructAlignment == (getPKCS11Options() & SBPKCS11Base.pcsoAutoDetectStructAlignment));
                getSuitableCryptoProvider().setProviderProp(TByteArrayConst.assign(SBCryptoProv.SB_PROVPROP_DLL_PATH), SBStrUtils.strToUTF8(FDLLName));
                startMonitoringThread(FSlotEventMonitoringMode);
                FOpened = true;
            }
        
    }

    /**
     * Detaches the consumer, drops the session's certificate and key contexts, removes the session
     * from the list and closes it in the module. FSessionCount is decremented even if the module
     * close throws, keeping it in step with the list, which no longer holds the session.
     */
    public final void closeSession(int SessionIndex) {
        TElPKCS11SessionInfo SessionInfo = null;
        if (!FOpened) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        if ((SessionIndex < 0) || (FSessionList.getCount() - 1 < SessionIndex)) {
                throw new EElCertStorageError("Index out of bounds", -1);
            }

        super.FSharedResource.waitToWrite();
        try {
            SessionInfo = (TElPKCS11SessionInfo) FSessionList.getItem(SessionIndex);
            SessionInfo.getSlot().removeConsumer(FPKCS11Consumer);
            clearCerts(SessionInfo);
            FSessionList.remove(SessionInfo);
            try {
                FModule.closeSession(SessionInfo);
            } finally {
                FSessionCount--;
            }

        } finally {
            super.FSharedResource.done();
        }

    }

    /**
     * Same as the index overload, but rejects a session that is not in this storage's list.
     */
    public final void closeSession(TElPKCS11SessionInfo Session) {
        int Idx = 0;
        if (!FOpened) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        Idx = FSessionList.indexOf(Session);
        if (Idx < 0) {
                throw new EElCertStorageError("The provided PKCS11 session was created by a different storage component", -1);
            }

        super.FSharedResource.waitToWrite();
        try {
            Session.getSlot().removeConsumer(FPKCS11Consumer);
            clearCerts(Session);
            FSessionList.remove(Session);
            try {
                FModule.closeSession(Session);
            } finally {
                FSessionCount--;
            }

        } finally {
            super.FSharedResource.done();
        }

    }

    /**
     * Opens a session on slot SlotIndex, registers it here, gives it its own clone of the suitable
     * provider with the session handle set, and scans its objects. In on-demand mode the module
     * may hold only one session, so a second call throws. Session-level notifications are
     * requested unless pcsoNoSessionLevelNotifications is set. Scan errors go through
     * defaultExceptionHandler, so a session can come back with an incomplete object list.
     */
    public final TElPKCS11SessionInfo openSession(int SlotIndex, boolean ReadOnly) {
        TElPKCS11SessionInfo result = null;
        TElPKCS11SessionInfo FSessionInfo = null;
        if (!FOpened) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        if ((SBPKCS11Base.pcsoOnDemandMode == (SBPKCS11Base.pcsoOnDemandMode & FPKCS11Options)) && (FModule.getSessionCount() > 0)) {
                throw new EElCertStorageError("Only one session allowed");
            }

        FSessionInfo = FModule.openSessionEx(SlotIndex, ReadOnly, FPKCS11Consumer, !(((FPKCS11Options & SBPKCS11Base.pcsoNoSessionLevelNotifications) != 0)));
        if (FSessionInfo != null) {
                FSessionInfo.setTokenAccessMode(FTokenAccessMode);
                FSessionList.add(FSessionInfo);
                FSessionCount++;
                FSessionInfo.getSlot().addConsumer(FPKCS11Consumer);
                FSessionInfo.setCryptoProvider(getSuitableCryptoProvider().clone_2());
                FSessionInfo.getCryptoProvider().setProviderProp(TByteArrayConst.assign(SBCryptoProv.SB_PROVPROP_SESSION_HANDLE), SBCryptoProvUtils.getBufferFromInt64(FSessionInfo.getHandle()));
            }

        try {
            refreshObjectList(FSessionList.indexOf(FSessionInfo));
        } catch (Exception __tempException1) {
            if (SBUtils.defaultExceptionHandler(__tempException1)) throw __tempException1;
        }

        result = FSessionInfo;
        return result;
    }

    /**
     * Rereads the session's objects from the token and rebuilds its contexts, holding the session
     * between acquire and release. In on-demand mode every certificate in the storage, not only
     * this session's, is then loaded.
     */
    public final void refreshObjectList(int SessionIndex) {
        TElPKCS11SessionInfo SessionInfo = null;
        int I = 0;
        if (!FOpened) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        if ((SessionIndex < 0) || (FSessionList.getCount() - 1 < SessionIndex)) {
                throw new EElCertStorageError("Index out of bounds");
            }

        SessionInfo = (TElPKCS11SessionInfo) FSessionList.getItem(SessionIndex);
        SessionInfo.clearObjectInstances();
        SessionInfo.acquireSession();
        try {
            SessionInfo.refreshObjectList();
            refreshCertificateContexts(SessionInfo);
            if (SBPKCS11Base.pcsoOnDemandMode == (getPKCS11Options() & SBPKCS11Base.pcsoOnDemandMode)) {
                    for (I = 0; I <= getCount() - 1; I++) {
                        getCertificate(I);
                        
                    }

                
            }

        } finally {
            SessionInfo.releaseSession();
        }

    }

    /**
     * Replaces the session's certificate and key contexts with new ones for its current objects.
     * New contexts are appended, so this session's entries move to the end of both lists and the
     * indices of other entries can shift. A key that fails goes through defaultExceptionHandler on
     * its own, so the remaining keys are still added.
     */
    public final void refreshCertificateContexts(TElPKCS11SessionInfo SessionInfo) {
        int I = 0;
        TElPKCS11StgCtx Ctx = null;
        for (I = 0; I <= FCtxList.getCount() - 1; I++) {
            if (((TElPKCS11StgCtx) FCtxList.getItem(I)).Session == SessionInfo) {
                    Ctx = (TElPKCS11StgCtx) FCtxList.getItem(I);
                    FCtxList.removeAt(I);
                    Object[] CtxRef = new Object[1];
                    CtxRef[0] = Ctx;
                    SBUtils.freeAndNil(CtxRef);
                    Ctx = (TElPKCS11StgCtx) CtxRef[0];
                    I--;
                
            }
            
        }

        for (I = 0; I <= SessionInfo.getObjectCount() - 1; I++) {
            if (SessionInfo.getObject(I) instanceof TElPKCS11X509CertificateObject) {
                    addCertContext(SessionInfo, (TElPKCS11X509CertificateObject) SessionInfo.getObject(I));
                
            }
            
        }

        for (I = 0; I <= FKeyCtxList.getCount() - 1; I++) {
            if (((TElPKCS11StgCtx) FKeyCtxList.getItem(I)).Session == SessionInfo) {
                    Ctx = (TElPKCS11StgCtx) FKeyCtxList.getItem(I);
                    FKeyCtxList.removeAt(I);
                    Object[] CtxRef = new Object[1];
                    CtxRef[0] = Ctx;
                    SBUtils.freeAndNil(CtxRef);
                    Ctx = (TElPKCS11StgCtx) CtxRef[0];
                    I--;
                
            }
            
        }

        for (I = 0; I <= SessionInfo.getObjectCount() - 1; I++) {
            if (SessionInfo.getObject(I) instanceof TElPKCS11KeyObject) {
                    try {
                        addKeyContext(SessionInfo, SessionInfo.getObject(I));
                    } catch (Exception __tempException1) {
                        if (SBUtils.defaultExceptionHandler(__tempException1)) throw __tempException1;
                    }

                
            }
            
        }

    }

    /**
     * Rebinds existing contexts to fresh object handles without rebuilding them. Contexts are
     * paired by position: the n-th certificate object of the session goes to FCtxList entry n and
     * the n-th key object to FKeyCtxList entry n, counted from the start of each list. It
     * therefore relies on both lists holding this session's contexts in the session's object
     * order, and objects past a list's length are skipped.
     */
    public final void updateCertificateContexts(TElPKCS11SessionInfo SessionInfo) {
        int CertIndex = 0;
        int KeyIndex = 0;
        TElPKCS11StgCtx Ctx = null;
        int I = 0;
        byte[] pBuf = new byte[0];
        byte[] pOtherBuf = new byte[0];
        byte[] pSubject = new byte[0];
        boolean HandleAssigned = false;
        TElPKCS11Object Obj = null;
        TElPKCS11Object KeyObj = null;
        CertIndex = 0;
        KeyIndex = 0;
        for (I = 0; I <= SessionInfo.getObjectCount() - 1; I++) {
            if (FCtxList.getCount() > CertIndex) {
                    if (SessionInfo.getObject(I) instanceof TElPKCS11X509CertificateObject) {
                            HandleAssigned = false;
                            Ctx = (TElPKCS11StgCtx) FCtxList.getItem(CertIndex);
                            // Only the handle is replaced; the label, ID and certificate already
                            // in the context stay.
                            Ctx.Handle = SessionInfo.getObject(I).getHandle();
                            pBuf = getObjectID(Ctx.Session.getHandle(), Ctx.Handle);
                            pSubject = TElPKCS11Utils.getObjectAttribute(TElPKCS11Utils.class, FModule, Ctx.Session.getHandle(), Ctx.Handle, 257);
                            if (((pBuf != null ? pBuf.length : 0) > 0) || ((pSubject != null ? pSubject.length : 0) > 0)) {
                                    KeyObj = Ctx.Session.getObjectBySubjectOrID(TSBPKCS11ObjectType.otPrivateKey, pSubject, pBuf, !(((getPKCS11Options() & SBPKCS11Base.pcsoWeakenedKeySearchCriteria) != 0)), !(((getPKCS11Options() & SBPKCS11Base.pcsoWeakenedKeySearchCriteria) != 0)));
                                    if (KeyObj != null) {
                                            // An unloaded Ctx.Cert is skipped here; updateCertificate
                                            // links the keys when the certificate is loaded.
                                            if (Ctx.Cert != null) {
                                                    Ctx.Cert.getKeyMaterial().setKeyHandle(KeyObj.getHandle());
                                                    Ctx.Cert.getKeyMaterial().setSessionHandle(Ctx.Session.getHandle());
                                                }
                                            HandleAssigned = true;
                                            Ctx.PrivKeyHandle = KeyObj.getHandle();
                                            try {
                                                pOtherBuf = TElPKCS11Utils.getObjectAttribute(TElPKCS11Utils.class, getModule(), Ctx.Session.getHandle(), Ctx.PrivKeyHandle, 256);
                                                if ((pOtherBuf != null ? pOtherBuf.length : 0) == 8) {
                                                        Ctx.KeyType = SBUtils.getInt32(pOtherBuf, 0);
                                                    }

                                            } catch (EElCertStorageError e) {
                                                if ((((EObnoRixError) e).getErrorCode() != 106) && (((EObnoRixError) e).getErrorCode() != 17)) {
                                                        throw e;
                                                    }

                                            }

                                        }

                                    KeyObj = Ctx.Session.getObjectBySubjectOrID(TSBPKCS11ObjectType.otPublicKey, pSubject, pBuf, !(((getPKCS11Options() & SBPKCS11Base.pcsoWeakenedKeySearchCriteria) != 0)), !(((getPKCS11Options() & SBPKCS11Base.pcsoWeakenedKeySearchCriteria) != 0)));
                                    if (KeyObj != null) {
                                            Ctx.PubKeyHandle = KeyObj.getHandle();
                                            // A public key becomes the main handle only when no
                                            // private key was found and the certificate is already
                                            // loaded.
                                            if (!HandleAssigned && (Ctx.Cert != null)) {
                                                    Ctx.Cert.getKeyMaterial().setKeyHandle(KeyObj.getHandle());
                                                    Ctx.Cert.getKeyMaterial().setSessionHandle(Ctx.Session.getHandle());
                                                }

                                        }

                                
                            }

                            CertIndex++;
                        }

                }

            if (FKeyCtxList.getCount() > KeyIndex) {
                    if (SessionInfo.getObject(I) instanceof TElPKCS11KeyObject) {
                            Ctx = (TElPKCS11StgCtx) FKeyCtxList.getItem(KeyIndex);
                            Obj = SessionInfo.getObject(I);
                            // Secret keys get both the session and the key handle refreshed, and
                            // asymmetric keys get the key handle, plus the public key handle for
                            // public objects.
                            if (Obj instanceof TElPKCS11SecretKeyObject) {
                                    Ctx.Key.getCryptoKey().setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_SESSION_HANDLE), SBCryptoProvUtils.getBufferFromInt64(SessionInfo.getHandle()));
                                    Ctx.Key.getCryptoKey().setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE), SBCryptoProvUtils.getBufferFromInt64(Obj.getHandle()));
                                } else if ((Obj instanceof TElPKCS11PublicKeyObject) || (Obj instanceof TElPKCS11PrivateKeyObject)) {
                                    Ctx.Key.getCryptoKey().setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE), SBCryptoProvUtils.getBufferFromInt64(Obj.getHandle()));
                                    if (Obj instanceof TElPKCS11PublicKeyObject) {
                                            Ctx.Key.getCryptoKey().setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PUBKEY_HANDLE), SBCryptoProvUtils.getBufferFromInt64(Obj.getHandle()));
                                        }

                                }

                            KeyIndex++;
                        }

                }
            
        }

    }

    /**
     * Deletes the certificate's private key, public key and certificate objects from the token,
     * frees its context and then reloads every remaining certificate to refresh its key links. A
     * reload error that the handler swallows ends that refresh loop but does not undo the removal.
     */
    public void remove(int Index) {
        TElPKCS11StgCtx Ctx = null;
        TElPKCS11SessionInfo Session = null;
        int I = 0;
        if (!FOpened) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        if ((Index < 0) || (FCtxList.getCount() - 1 < Index)) {
                throw new EElCertStorageError("Index out of bounds", -1);
            }

        super.FSharedResource.waitToWrite();
        try {
            Ctx = (TElPKCS11StgCtx) FCtxList.getItem(Index);
            Session = Ctx.Session;
            // Key handles are set only when updateCertificate linked them, so for a certificate
            // that was never loaded only the certificate object is deleted.
            if (Ctx.PrivKeyHandle != 0) {
                    Session.removeObjectByHandle(Ctx.PrivKeyHandle);
                }

            if (Ctx.PubKeyHandle != 0) {
                    Session.removeObjectByHandle(Ctx.PubKeyHandle);
                }

            Session.removeObjectByHandle(Ctx.Handle);
            FCtxList.remove(Ctx);
            Object[] CtxRef = new Object[1];
            CtxRef[0] = Ctx;
            SBUtils.freeAndNil(CtxRef);
            Ctx = (TElPKCS11StgCtx) CtxRef[0];
            super.FRebuildChains = true;
            try {
                for (I = 0; I <= FCtxList.getCount() - 1; I++) {
                    updateCertificate((TElPKCS11StgCtx) FCtxList.getItem(I));
                    
                }

            } catch (Exception __tempException1) {
                if (SBUtils.defaultExceptionHandler(__tempException1)) throw __tempException1;
            }

        } finally {
            super.FSharedResource.done();
        }

    }

    /**
     * Deletes each non-zero handle of the key context from the token and frees the context.
     * Certificate contexts and the chain flag are left as they are.
     */
    public final void removeKey(int Index) {
        TElPKCS11StgCtx Ctx = null;
        TElPKCS11SessionInfo Session = null;
        if (!FOpened) {
                throw new EElCertStorageError("PKCS#11 storage is not opened", -1);
            }

        if ((Index < 0) || (FKeyCtxList.getCount() - 1 < Index)) {
                throw new EElCertStorageError("Index out of bounds", -1);
            }

        super.FSharedResource.waitToWrite();
        try {
            Ctx = (TElPKCS11StgCtx) FKeyCtxList.getItem(Index);
            Session = Ctx.Session;
            if (Ctx.PrivKeyHandle != 0) {
                    Session.removeObjectByHandle(Ctx.PrivKeyHandle);
                }

            if (Ctx.PubKeyHandle != 0) {
                    Session.removeObjectByHandle(Ctx.PubKeyHandle);
                }

            if (Ctx.Handle != 0) {
                    Session.removeObjectByHandle(Ctx.Handle);
                }

            FKeyCtxList.remove(Ctx);
            Object[] CtxRef = new Object[1];
            CtxRef[0] = Ctx;
            SBUtils.freeAndNil(CtxRef);
            Ctx = (TElPKCS11StgCtx) CtxRef[0];
        } finally {
            super.FSharedResource.done();
        }

    }

    /**
     * Adds the object to session 0.
     */
    public final int addObject(TSBPKCS11ObjectType ObjectType, boolean Token, boolean Private, boolean Modifiable, TElPKCS11AttributeList Attributes) {
        int result = 0;
        result = addObject(0, ObjectType, Token, Private, Modifiable, Attributes);
        return result;
    }

    /**
     * Creates the object in session SessionIndex and turns its session-local index into a global
     * one by adding the object counts of all earlier sessions. Example: earlier sessions with 3
     * and 5 objects and local index 2 give 10. No certificate context is created here.
     */
    public final int addObject(int SessionIndex, TSBPKCS11ObjectType ObjectType, boolean Token, boolean Private, boolean Modifiable, TElPKCS11AttributeList Attributes) {
        int result = 0;
        TElPKCS11SessionInfo SessionInfo = null;
        int Offset = 0;
        int I = 0;
        Offset = 0;
        for (I = 0; I <= SessionIndex - 1; I++) {
            Offset += ((TElPKCS11SessionInfo) FSessionList.getItem(I)).getObjectCount();
            
        }

        SessionInfo = (TElPKCS11SessionInfo) FSessionList.getItem(SessionIndex);
        result = SessionInfo.addObject(ObjectType, Token, Private, Modifiable, Attributes);
        result += Offset;
        return result;
    }

    /**
     * Maps the global index as getPKCS11Object does, drops the certificate context for a
     * certificate object, and then deletes the object from its session. An index at or past the
     * total throws, and a negative one removes nothing.
     */
    public final void removeObject(int Index) {
        int I = 0;
        int J = 0;
        int Idx = 0;
        TElPKCS11SessionInfo Sess = null;
        boolean JobDone = false;
        if (getObjectCount() <= Index) {
                throw new EElPKCS11Error("Index out of bounds");
            }

        Idx = 0;
        JobDone = false;
        for (I = 0; I <= FSessionList.getCount() - 1; I++) {
            Sess = (TElPKCS11SessionInfo) FSessionList.getItem(I);
            for (J = 0; J <= Sess.getObjectCount() - 1; J++) {
                if (Index == Idx) {
                        // The context is dropped first, while the object and its handle are still
                        // in the session.
                        if (Sess.getObject(J) instanceof TElPKCS11X509CertificateObject) {
                                removeCertContext(Sess, Sess.getObject(J).getHandle());
                            }

                        Sess.removeObject(J);
                        JobDone = true;
                        break;
                    
                }

                Idx++;
                
            }

            if (JobDone) {
                    break;
                
            }
            
        }

    }

    /**
     * Finds Obj by identity across all sessions, drops its certificate context if it is a
     * certificate, and deletes it. It throws when no session holds the object.
     */
    public final void removeObject(TElPKCS11Object Obj) {
        int I = 0;
        int J = 0;
        TElPKCS11SessionInfo Sess = null;
        boolean JobDone = false;
        JobDone = false;
        for (I = 0; I <= FSessionList.getCount() - 1; I++) {
            Sess = (TElPKCS11SessionInfo) FSessionList.getItem(I);
            for (J = 0; J <= Sess.getObjectCount() - 1; J++) {
                if (Sess.getObject(J) == Obj) {
                        if (Sess.getObject(J) instanceof TElPKCS11X509CertificateObject) {
                                removeCertContext(Sess, Sess.getObject(J).getHandle());
                            }

                        Sess.removeObject(J);
                        JobDone = true;
                        break;
                    
                }
                
            }

            if (JobDone) {
                    break;
                
            }
            
        }

        if (!JobDone) {
                throw new EElPKCS11Error("Object not found");
            }
        
    }

    /**
     * Removes index 0 until no objects remain; each removal shifts the rest down to index 0.
     */
    public final void clearObjects() {
        while (getObjectCount() > 0) {
            removeObject(0);
            
        }
        
    }

    /**
     * Copies the object at global Index within its own session, with the given flags and extra
     * attributes, adds a certificate context when the copy is a certificate, and returns the
     * copy's global index. Example: source in the third session, earlier counts 3 and 5, local
     * index 1 gives 9.
     */
    public final int copyObject(int Index, boolean Token, boolean Private, boolean Modifiable, TElPKCS11AttributeList Attributes) {
        int result = 0;
        TElPKCS11Object Obj = null;
        TElPKCS11Object NewObj = null;
        TElPKCS11SessionInfo Session = null;
        int LocalIndex = 0;
        int Offset = 0;
        int I = 0;
        Obj = getPKCS11Object(Index);
        Session = Obj.getSession();
        LocalIndex = Session.copyObject(Obj, Token, Private, Modifiable, Attributes);
        NewObj = Session.getObject(LocalIndex);
        if (NewObj instanceof TElPKCS11X509CertificateObject) {
                addCertContext(Session, (TElPKCS11X509CertificateObject) NewObj);
            }

        Offset = 0;
        I = 0;
        // If the session is not in this storage's list, the loop runs to the end and the offset
        // becomes the total of all sessions.
        for (; (FSessionList.getCount() > I) && ((TElPKCS11SessionInfo) FSessionList.getItem(I)) != Session; I++) {
            Offset += ((TElPKCS11SessionInfo) FSessionList.getItem(I)).getObjectCount();
        }

        result = LocalIndex + Offset;
        return result;
    }

    /**
     * Same as the index overload, for an object already in hand.
     */
    public final int copyObject(TElPKCS11Object Obj, boolean Token, boolean Private, boolean Modifiable, TElPKCS11AttributeList Attributes) {
        int result = 0;
        TElPKCS11Object NewObj = null;
        TElPKCS11SessionInfo Session = null;
        int LocalIndex = 0;
        int Offset = 0;
        int I = 0;
        Session = Obj.getSession();
        LocalIndex = Session.copyObject(Obj, Token, Private, Modifiable, Attributes);
        NewObj = Session.getObject(LocalIndex);
        if (NewObj instanceof TElPKCS11X509CertificateObject) {
                addCertContext(Session, (TElPKCS11X509CertificateObject) NewObj);
            }

        Offset = 0;
        I = 0;
        for (; (FSessionList.getCount() > I) && ((TElPKCS11SessionInfo) FSessionList.getItem(I)) != Session; I++) {
            Offset += ((TElPKCS11SessionInfo) FSessionList.getItem(I)).getObjectCount();
        }

        result = LocalIndex + Offset;
        return result;
    }

    /**
     * Loads the certificate first so its key handles are linked, then looks up the certificate,
     * private key and public key objects by handle. Each result field is null unless the object
     * found has the expected class, and the bounds checks come from getCertificate.
     */
    public final TElPKCS11CertStorageGetObjectsResult getObjects(int CertIndex) {
        TElPKCS11CertStorageGetObjectsResult result = new TElPKCS11CertStorageGetObjectsResult();
        TElPKCS11StgCtx Ctx = null;
        TElPKCS11Object Cert = null;
        TElPKCS11Object PrivKey = null;
        TElPKCS11Object PubKey = null;
        getCertificate(CertIndex);
        Ctx = (TElPKCS11StgCtx) FCtxList.getItem(CertIndex);
        Cert = Ctx.Session.getObjectByHandle(Ctx.Handle);
        PrivKey = Ctx.Session.getObjectByHandle(Ctx.PrivKeyHandle);
        PubKey = Ctx.Session.getObjectByHandle(Ctx.PubKeyHandle);
        if (!(Cert instanceof TElPKCS11X509CertificateObject)) {
                result.CertObject = null;
            
        } else {
                result.CertObject = (TElPKCS11X509CertificateObject) Cert;
            }

        if (!(PrivKey instanceof TElPKCS11PrivateKeyObject)) {
                result.PrivKeyObject = null;
            
        } else {
                result.PrivKeyObject = (TElPKCS11PrivateKeyObject) PrivKey;
            }

        if (!(PubKey instanceof TElPKCS11PublicKeyObject)) {
                result.PubKeyObject = null;
            
        } else {
                result.PubKeyObject = (TElPKCS11PublicKeyObject) PubKey;
            }

        return result;
    }

    /**
     * Public indexed access to the session list, delegating to getSession.
     */
    public final ObnoRix.PKI.TElPKCS11SessionInfo tElPKCS11CertStorage$Session$public$getter$116(int Index) {
        TElPKCS11SessionInfo result = null;
        result = getSession(Index);
        return result;
    }

    public byte[] getUniqueID() {
        byte[] result = new byte[0];
        result = FUniqueID;
        return result;
    }

    /**
     * Null before open and after close.
     */
    public ObnoRix.PKI.TElPKCS11Module getModule() {
        TElPKCS11Module result = null;
        result = FModule;
        return result;
    }

    public boolean getOpened() {
        boolean result = false;
        result = FOpened;
        return result;
    }

    /**
     * Read only by open, so a change applies at the next open.
     */
    public boolean getTrySingleThreadedMode() {
        boolean result = false;
        result = FTrySingleThreadedMode;
        return result;
    }

    public void setTrySingleThreadedMode(boolean value) {
        FTrySingleThreadedMode = value;
    }

    public ObnoRix.PKI.TSBPKCS11SlotEventMonitoringMode getSlotEventMonitoringMode() {
        TSBPKCS11SlotEventMonitoringMode result = TSBPKCS11SlotEventMonitoringMode.semNoMonitoring;
        result = FSlotEventMonitoringMode;
        return result;
    }

    /**
     * Passed to the monitoring thread when it starts, so a change applies to the next start.
     */
    public int getSlotEventMonitoringDelay() {
        int result = 0;
        result = FSlotEventMonitoringDelay;
        return result;
    }

    public void setSlotEventMonitoringDelay(int value) {
        FSlotEventMonitoringDelay = value;
    }

    /**
     * Passed to the monitoring thread when it starts.
     */
    public boolean getSynchronizeGUI() {
        boolean result = false;
        result = FSynchronizeGUI;
        return result;
    }

    public void setSynchronizeGUI(boolean value) {
        FSynchronizeGUI = value;
    }

    public String getDLLName() {
        String result = "";
        result = FDLLName;
        return result;
    }

    public TElCustomCryptoProvider getCryptoProvider() {
        TElCustomCryptoProvider result = null;
        result = FCryptoProvider;
        return result;
    }

    /**
     * Some bits are read in open and openSession only, and the rest at each use.
     */
    public int getPKCS11Options() {
        int result = 0;
        result = FPKCS11Options;
        return result;
    }

    public void setPKCS11Options(int value) {
        FPKCS11Options = value;
    }

    /**
     * Applied to sessions opened after the change.
     */
    public ObnoRix.PKI.TSBPKCS11TokenAccessMode getTokenAccessMode() {
        TSBPKCS11TokenAccessMode result = TSBPKCS11TokenAccessMode.tamCompatible;
        result = FTokenAccessMode;
        return result;
    }

    public void setTokenAccessMode(TSBPKCS11TokenAccessMode value) {
        FTokenAccessMode = value;
    }

    /**
     * Read by the next add through adjustImportOrder.
     */
    public ObnoRix.PKI.TSBPKCS11CertStorageImportOrder getImportOrder() {
        TSBPKCS11CertStorageImportOrder result = TSBPKCS11CertStorageImportOrder.csioAuto;
        result = FImportOrder;
        return result;
    }

    public void setImportOrder(TSBPKCS11CertStorageImportOrder value) {
        FImportOrder = value;
    }

    /**
     * Passed to the module in open.
     */
    public TElPKCS11NSSParams getNSSParams() {
        TElPKCS11NSSParams result = null;
        result = FNSSParams;
        return result;
    }

    public int getPlatformPointerSize() {
        int result = 0;
        result = FPlatformPointerSize;
        return result;
    }

    public void setPlatformPointerSize(int value) {
        FPlatformPointerSize = value;
    }

    public int getPlatformLongIntSize() {
        int result = 0;
        result = FPlatformLongIntSize;
        return result;
    }

    public void setPlatformLongIntSize(int value) {
        FPlatformLongIntSize = value;
    }

    public int getPlatformAlignment() {
        int result = 0;
        result = FPlatformAlignment;
        return result;
    }

    public void setPlatformAlignment(int value) {
        FPlatformAlignment = value;
    }

    /**
     * Returns a copy filled from the stored event, so changing it does not change the handler.
     */
    public TElPKCSNotifyEvent getOnNotification() {
        TElPKCSNotifyEvent result = new TElPKCSNotifyEvent();
        FOnNotification.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the given event into the stored one, so the caller's object is not kept.
     */
    public void setOnNotification(TElPKCSNotifyEvent value) {
        value.fpcDeepCopy(FOnNotification);
    }

    public TElPKCSSlotEventEvent getOnSlotEvent() {
        TElPKCSSlotEventEvent result = new TElPKCSSlotEventEvent();
        FOnSlotEvent.fpcDeepCopy(result);
        return result;
    }

    public void setOnSlotEvent(TElPKCSSlotEventEvent value) {
        value.fpcDeepCopy(FOnSlotEvent);
    }

    /**
     * Answers the same as the base storage class.
     */
    public static boolean isReadOnly__fpcvirtualclassmethod__(Class c) {
        boolean result = false;
        result = TElCustomCertStorage.isReadOnly__fpcvirtualclassmethod__(c);
        return result;
    }

    public static boolean isReadOnly(Class c) {
        boolean result = false;
        result = TElCustomCertStorage.isReadOnly(c);
        return result;
    }

    /**
     * Empty helper called from the static initializer.
     */
    public static void fpc_init_typed_consts_helper() {
    }
}
