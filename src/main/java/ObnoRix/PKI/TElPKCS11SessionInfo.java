/*
 * Wraps one PKCS#11 session on a slot. It opens and closes the session, logs users in and out,
 * changes PINs, creates and destroys token objects, and keeps FObjectList, a list of Java wrappers
 * for the token's objects. refreshObjectList enumerates object handles with C_FindObjects, and
 * addObjectToList reads each object's class to choose the wrapper subclass. In on-demand mode,
 * acquireSession and releaseSession act as a counted pair: the first acquire opens the native
 * session and logs in again with the remembered PIN, and the last release closes it. The public
 * operations wrap their native calls in that pair. Login state is also counted on the slot, so
 * only the first login and the last logout reach the token, and each of them makes the slot's
 * consumers rescan.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.JNI$PKCS11NotifyProc;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBCryptoProvUtils;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElSharedResource;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * owns its object wrappers, its crypto provider and its shared-resource lock, and Destroy frees
 * all three.
 */
public class TElPKCS11SessionInfo extends TObject
{
    protected TElPKCS11Consumer FConsumer;
    /**
     * slot this session belongs to; its FLoggedIn counter and FConsumers list are read and changed
     * by login, logout and acquireSession.
     */
    protected TElPKCS11SlotInfo FSlot;
    protected TElPKCS11Module FModule;
    /**
     * native session handle; close treats 0 as no open session.
     */
    protected long FHandle;
    /**
     * optional provider; when null, getSuitableCryptoProvider falls back to the module-wide
     * PKCS#11 provider. Destroy frees whatever is stored here.
     */
    protected TElCustomCryptoProvider FCryptoProvider;
    /**
     * wrappers owned by the session; updateObjectList relies on this order matching the token's
     * enumeration order.
     */
    protected ArrayList FObjectList;
    /**
     * write lock held by clearObjectInstances while it frees the wrappers.
     */
    protected TElSharedResource FSharedResource;
    /**
     * every new wrapper receives true for its access flag only when this mode's ordinal is 0, so a
     * change affects only wrappers created afterwards.
     */
    protected TSBPKCS11TokenAccessMode FTokenAccessMode;
    /**
     * five per-token flags set by updateTokenInfo; flag 4 decides whether addObject sends
     * CKA_MODIFIABLE, and all five can be read through getTokenProp.
     */
    protected boolean[] FTokenProps = new boolean[5];
    /**
     * when true, the native session exists only between acquireSession and releaseSession, and
     * most public methods bracket their native calls with that pair.
     */
    protected boolean FOnDemandMode;
    protected boolean FOpened;
    /**
     * nesting depth of acquireSession; in on-demand mode 0 means the native session is closed.
     */
    protected int FAcquiredCount;
    /**
     * login flag of this session alone, kept apart from the slot-wide counter FSlot.FLoggedIn.
     */
    protected boolean FLoggedIn;
    /**
     * PIN kept by login so acquireSession can log in again after it reopens the session; logout
     * clears it in on-demand mode.
     */
    protected String FLastPIN;
    /**
     * user type kept for the same re-login in acquireSession.
     */
    protected long FUserType;
    /**
     * passed unchanged to C_OpenSession by acquireSession.
     */
    protected long FOpenFlags;
    /**
     * when true, acquireSession registers this session and a notify callback while opening the
     * session; when false it passes nulls.
     */
    protected boolean FRequestNotifications;
    /**
     * matched exactly against the slot's token model by updateTokenInfo to set flag 0.
     */
    static String CERTGATE_MICROSD_TOKEN_MODEL_ID = "Certgate microSD";
    /**
     * the manufacturer and model below must both match for the second flag-0 case.
     */
    static String KOBIL_MIDENTITY_XL_SLOT_MAN_ID = "KOBIL Systems GmbH";
    static String KOBIL_MIDENTITY_XL_TOKEN_MODEL_ID = "4.3B";
    /**
     * searched for as a substring of the token model; a hit sets flags 1 to 4.
     */
    static String ALADDIN_ETOKEN_MODEL_ID = "eToken CardOS";
    
    /**
     * returns the session's own provider, or the shared PKCS#11 provider when none has been set.
     */
    protected final TElCustomCryptoProvider getSuitableCryptoProvider()
    {
        TElCustomCryptoProvider result = null;
        if (FCryptoProvider == null)
            result = SBCryptoProvPKCS11.pkcs11CryptoProvider();
        else
            result = FCryptoProvider;
        return result;
    }
    
    /**
     * reads the object's class attribute, builds the matching wrapper subclass, loads it and
     * appends it to List, returning the new index. A class value that is null or not 4 or 8 bytes
     * long raises an error. For example, the bytes 03 00 00 00 give Cls 3 and a private key
     * wrapper. An 8-byte value keeps only its first four bytes.
     */
    protected final int addObjectToList(long Handle, ArrayList List)
    {
        byte[] AttrValue = new byte[0];
        long Cls = 0;
        TElPKCS11Object Obj = null;
        long CT = 0;
        AttrValue = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FHandle, Handle, 0, SBUtils.emptyArray());
        // the object class is read from the low four bytes (little-endian)
        if (((AttrValue != null) ? AttrValue.length : 0) != 4)
            if (((AttrValue != null) ? AttrValue.length : 0) != 8)
                throw new EElPKCS11Error("Invalid object attribute value");
            else
                Cls = ((AttrValue[0] & 0xff) | ((AttrValue[1] & 0xff) << 8) | ((AttrValue[2] & 0xff) << 16) | ((AttrValue[3] & 0xff) << 24)) & 0xffffffffL;
        else
            Cls = ((AttrValue[0] & 0xff) | ((AttrValue[1] & 0xff) << 8) | ((AttrValue[2] & 0xff) << 16) | ((AttrValue[3] & 0xff) << 24)) & 0xffffffffL;
        // the cast to int lets the vendor-defined case match: 0x80000000L becomes -2147483648,
        // which equals the int literal 0x80000000 in the case label.
        switch ((int) Cls)
        {
            case 0 : 
                Obj = new TElPKCS11DataObject(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                break;
            case 1 : 
                // the certificate type picks the subclass: 0 is X.509, 1 is an attribute
                // certificate, 2 is WTLS, and any other value gets the generic certificate
                // wrapper.
                CT = TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, FModule, FHandle, Handle, SBPKCS11Common.SB_CKA_CERTIFICATE_TYPE, 0);
                switch ((int) CT)
                {
                    case 0 : 
                        Obj = new TElPKCS11X509CertificateObject(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                        break;
                    case 1 : 
                        Obj = new TElPKCS11X509AttributeCertificateObject(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                        break;
                    case 2 : 
                        Obj = new TElPKCS11WTLSCertificateObject(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                        break;
                    default: 
                        Obj = new TElPKCS11CertificateObject(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                        break;
                    
                }
                
                break;
            case 2 : 
                Obj = new TElPKCS11PublicKeyObject(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                break;
            case 3 : 
                Obj = new TElPKCS11PrivateKeyObject(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                break;
            case 4 : 
                Obj = new TElPKCS11SecretKeyObject(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                break;
            // classes 5 and 6, vendor-defined classes and unknown classes all get the plain base
            // wrapper.
            case 5 : 
                Obj = new TElPKCS11Object(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                break;
            case 6 : 
                Obj = new TElPKCS11Object(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                break;
            case 0x80000000 : // CKO_VENDOR_DEFINED
                Obj = new TElPKCS11Object(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                break;
            default: 
                Obj = new TElPKCS11Object(FModule, this, getSlot(), Handle, (FTokenAccessMode.fpcOrdinal() == 0), getSuitableCryptoProvider());
                break;
            
        }
        // the class is stored on the wrapper so updateObjectList can check later that the same
        // handle position still holds the same class.
        Obj.FObjectClass = Cls;
        // load always runs; readProperties runs only in on-demand mode.
        Obj.load();
        if (FOnDemandMode)
            Obj.readProperties();
        // List.add returns the index of the new entry, which becomes the method's result.
        return List.add(Obj);
    }
    
    /**
     * clears all five flags first, so that flags from an earlier slot do not survive, and then
     * sets them from the slot's manufacturer and token model strings.
     */
    protected final void updateTokenInfo()
    {
        int I = 0;
        I = 0;
        I--;
        do 
        {
            I++;
            FTokenProps[I] = false;
        }
        while (I < 4);
        if (SBUtils.compareStr(FSlot.getTokenModel(), CERTGATE_MICROSD_TOKEN_MODEL_ID) == 0)
            FTokenProps[0] = true;
        if (SBUtils.compareStr(FSlot.getSlotManufacturerID(), KOBIL_MIDENTITY_XL_SLOT_MAN_ID) == 0 && SBUtils.compareStr(FSlot.getTokenModel(), KOBIL_MIDENTITY_XL_TOKEN_MODEL_ID) == 0)
            FTokenProps[0] = true;
        // any position of at least 1 reported by stringIndexOf counts as a hit; the flags stay
        // false otherwise.
        if (SBStrUtils.stringIndexOf(getSlot().getTokenModel(), ALADDIN_ETOKEN_MODEL_ID) >= 1)
        {
            FTokenProps[1] = true;
            FTokenProps[2] = true;
            FTokenProps[3] = true;
            FTokenProps[4] = true;
        }
    }
    
    /**
     * scans List in order and returns the first wrapper of ObjectType whose subject or key ID
     * equals the one requested, or null. An empty value stored on the object counts as acceptable
     * for a must-match field but never as a hit. At least one of the two fields has to be truly
     * equal.
     */
    protected final TElPKCS11Object internalGetObjectBySubjectOrID(ArrayList List, TSBPKCS11ObjectType ObjectType, byte[] Subject, byte[] ID, boolean SubjectMustMatch, boolean IDMustMatch)
    {
        byte[] ObjSubj = new byte[0];
        byte[] ObjID = new byte[0];
        TElPKCS11Object result = null;
        int I = 0;
        boolean SubjEq = false;
        boolean IDEq = false;
        boolean SubjEmpty = false;
        boolean IDEmpty = false;
        boolean SubjOk = false;
        boolean IDOk = false;
        result = null;
        I = 0;
        int stop1 = List.getCount() - 1;
        if (stop1 >= I)
        {
            I--;
            do 
            {
                I++;
                // wrappers of other types are skipped without reading any attribute.
                if (ObjectType == ((TElPKCS11Object) List.getItem(I)).FObjectType)
                {
                    // the reset keeps a failed getter from leaving the previous item's subject in
                    // place.
                    ObjSubj = SBUtils.emptyArray();
                    try
                    {
                        // only X.509 and WTLS certificates and public and private keys have a
                        // subject here; other types keep an empty one.
                        switch (ObjectType)
                        {
                            case otX509Certificate : 
                                ObjSubj = ((TElPKCS11X509CertificateObject) List.getItem(I)).getSubject();
                                break;
                            case otWTLSCertificate : 
                                ObjSubj = ((TElPKCS11WTLSCertificateObject) List.getItem(I)).getSubject();
                                break;
                            case otPublicKey : 
                                ObjSubj = ((TElPKCS11PublicKeyObject) List.getItem(I)).getSubject();
                                break;
                            case otPrivateKey : 
                                ObjSubj = ((TElPKCS11PrivateKeyObject) List.getItem(I)).getSubject();
                                break;
                            
                        }
                        // a subject equal to a single zero byte, or to the bytes of "0\0", is
                        // treated as no subject at all.
                        if (!SBUtils.compareContent(ObjSubj, SBUtils.getByteArrayFromByte((byte) (0x00))))
                        {
                            if (SBUtils.compareContent(ObjSubj, SBUtils.bytesOfString("0\0")))
                                ObjSubj = SBUtils.emptyArray();
                        }
                        else
                        {
                            ObjSubj = SBUtils.emptyArray();
                        }
                    }
                    catch (Exception __ex)
                    {
                        if (SBUtils.defaultExceptionHandler(__ex))
                            throw __ex;
                    }
                    ObjID = SBUtils.emptyArray();
                    try
                    {
                        // WTLS certificates have no key ID here, so for them only the subject can
                        // produce a hit.
                        switch (ObjectType)
                        {
                            case otX509Certificate : 
                                ObjID = ((TElPKCS11X509CertificateObject) List.getItem(I)).getKeyID();
                                break;
                            case otPublicKey : 
                                ObjID = ((TElPKCS11PublicKeyObject) List.getItem(I)).getKeyID();
                                break;
                            case otPrivateKey : 
                                ObjID = ((TElPKCS11PrivateKeyObject) List.getItem(I)).getKeyID();
                                break;
                            
                        }
                    }
                    catch (Exception __ex)
                    {
                        if (SBUtils.defaultExceptionHandler(__ex))
                            throw __ex;
                    }
                    SubjEmpty = ((ObjSubj != null) ? ObjSubj.length : 0) == 0;
                    IDEmpty = ((ObjID != null) ? ObjID.length : 0) == 0;
                    SubjEq = SBUtils.compareContent(Subject, ObjSubj);
                    IDEq = SBUtils.compareContent(ID, ObjID);
                    // for example, an object with no subject and a key ID equal to ID gives SubjOk
                    // and IDOk true and IDEq true, so it is returned even when both fields must
                    // match.
                    SubjOk = SubjEq || SubjEmpty;
                    IDOk = IDEq || IDEmpty;
                    // with SubjectMustMatch true, an object whose non-empty subject differs is
                    // rejected even if its ID matches.
                    if (((SubjOk || (!SubjectMustMatch))) && ((IDOk || (!IDMustMatch))))
                        if (SubjEq || IDEq)
                        {
                            result = (TElPKCS11Object) List.getItem(I);
                            return result;
                        }
                }
            }
            while (stop1 > I);
        }
        return result;
    }
    
    /**
     * the wrapper stays owned by the list; the caller must not free it.
     */
    public final TElPKCS11Object getObject(int Index)
    {
        TElPKCS11Object result = null;
        result = (TElPKCS11Object) FObjectList.getItem(Index);
        return result;
    }
    
    public final int getObjectCount()
    {
        int result = 0;
        result = FObjectList.getCount();
        return result;
    }
    
    /**
     * valid indexes are 0 to 4; any other index throws ArrayIndexOutOfBoundsException.
     */
    public final boolean getTokenProp(int Index)
    {
        boolean result = false;
        result = FTokenProps[Index];
        return result;
    }
    
    /**
     * FSlot, FModule and the open flags are not set here and must be assigned before any native
     * call; FHandle stays 0 until a session is opened.
     */
    public TElPKCS11SessionInfo()
    {
        super();
        FCryptoProvider = null;
        FSharedResource = new TElSharedResource();
        FTokenAccessMode = TSBPKCS11TokenAccessMode.tamCompatible;
        FObjectList = new ArrayList();
        FOnDemandMode = false;
        FOpened = false;
        FLoggedIn = false;
        FAcquiredCount = 0;
        FRequestNotifications = true;
    }
    
    /**
     * frees the provider, the wrappers, the list and then the lock.
     */
    @Override
    public void Destroy()
    {
        if (FCryptoProvider != null)
        {
            Object[] os = new Object[] { FCryptoProvider };
            SBUtils.freeAndNil(os);
            FCryptoProvider = (TElCustomCryptoProvider) os[0];
        }
        // this step has to come before the shared resource is freed, because clearObjectInstances
        // takes its write lock.
        clearObjectInstances();
        Object[] os = new Object[] { FObjectList };
        SBUtils.freeAndNil(os);
        FObjectList = (ArrayList) os[0];
        Object[] os1 = new Object[] { FSharedResource };
        SBUtils.freeAndNil(os1);
        FSharedResource = (TElSharedResource) os1[0];
        super.Destroy();
    }
    
    /**
     * creates the object on the token and, unless no wrapper came back, appends it to FObjectList.
     * Returns the new index, or -1 when no wrapper was produced.
     */
    public final int addObject(TSBPKCS11ObjectType ObjectType, boolean Token, boolean Private, boolean Modifiable, TElPKCS11AttributeList Attributes)
    {
        int result = 0;
        TElPKCS11Object Obj = null;
        Obj = null;
        TElPKCS11Object[] objects = new TElPKCS11Object [] { Obj };
        addObject(ObjectType, Token, Private, Modifiable, Attributes, objects);
        Obj = objects[0];
        if (Obj == null)
            result = -1;
        else
            result = FObjectList.add(Obj);
        return result;
    }
    
    /**
     * the same as the overload above, but without the private and modifiable attributes.
     */
    public final int addObject(TSBPKCS11ObjectType ObjectType, boolean Token, TElPKCS11AttributeList Attributes)
    {
        int result = 0;
        TElPKCS11Object Obj = null;
        Obj = null;
        TElPKCS11Object[] objects = new TElPKCS11Object [] { Obj };
        addObject(ObjectType, Token, Attributes, objects);
        Obj = objects[0];
        if (Obj == null)
            result = -1;
        else
            result = FObjectList.add(Obj);
        return result;
    }
    
    /**
     * builds a CK_ATTRIBUTE template from the caller's attributes plus the class, token, private
     * and optional modifiable entries, and creates the object with C_CreateObject. It then returns
     * a wrapper of the matching subclass through NewObj[0]. The wrapper is not added to
     * FObjectList.
     */
    public final void addObject(TSBPKCS11ObjectType ObjectType, boolean Token, boolean Private, boolean Modifiable, TElPKCS11AttributeList Attributes, TElPKCS11Object [] NewObj)
    {
        byte[] AttrBuf = new byte[0];
        long hObject = 0;
        Class<? extends TElPKCS11Object> ObjCls = null;
        long ObjClsID = 0;
        JNI$Pointer AttrBufPin = null;
        int AttrSize = 0;
        int R = 0;
        hObject = 0;
        ObjClsID = 0;
        AttrSize = 0;
        ObjCls = null;
        NewObj[0] = null;
        // the list uses the module's alignment, pointer size and long size, so the serialized
        // template matches the native library's layout.
        TElPKCS11AttributeList Attrs = new TElPKCS11AttributeList(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
        try
        {
            // the caller's list is copied, so entries added below never change it.
            if (Attributes != null)
                Attrs.assign(Attributes);
            switch (ObjectType)
            {
                case otData : 
                    ObjCls = TElPKCS11DataObject.class;
                    ObjClsID = 0;
                    break;
                case otCertificate : 
                case otX509Certificate : 
                    ObjCls = TElPKCS11X509CertificateObject.class;
                    ObjClsID = 1;
                    // otCertificate is created as an X.509 certificate, and its certificate type 0
                    // is appended after the caller's attributes.
                    Attrs.add(SBPKCS11Common.SB_CKA_CERTIFICATE_TYPE, (long) 0);
                    break;
                case otWTLSCertificate : 
                    ObjCls = TElPKCS11WTLSCertificateObject.class;
                    ObjClsID = 1;
                    Attrs.add(SBPKCS11Common.SB_CKA_CERTIFICATE_TYPE, (long) 2);
                    break;
                case otX509AttributeCertificate : 
                    ObjCls = TElPKCS11X509AttributeCertificateObject.class;
                    ObjClsID = 1;
                    Attrs.add(SBPKCS11Common.SB_CKA_CERTIFICATE_TYPE, (long) 1);
                    break;
                case otPublicKey : 
                    ObjCls = TElPKCS11PublicKeyObject.class;
                    ObjClsID = 2;
                    break;
                case otPrivateKey : 
                    ObjCls = TElPKCS11PrivateKeyObject.class;
                    ObjClsID = 3;
                    break;
                case otSecretKey : 
                    ObjCls = TElPKCS11SecretKeyObject.class;
                    ObjClsID = 4;
                    break;
                case otDomainParameters : 
                    ObjCls = TElPKCS11DomainParametersObject.class;
                    ObjClsID = 6;
                    break;
                default: 
                    throw new EElPKCS11ModuleError("Unsupported object type");
                
            }
            // both inserts go to index 0, so the final order is class, token, the caller's
            // entries, any certificate type, private and then modifiable.
            Attrs.insert(0, SBPKCS11Common.SB_CKA_TOKEN, Token);
            Attrs.insert(0, SBPKCS11Common.SB_CKA_CLASS, ObjClsID);
            Attrs.add(SBPKCS11Common.SB_CKA_PRIVATE, Private);
            // CKA_MODIFIABLE is sent only for tokens whose flag 4 was set by updateTokenInfo.
            if (FTokenProps[4])
                Attrs.add(SBPKCS11Common.SB_CKA_MODIFIABLE, Modifiable);
            AttrSize = 0;
            // first pass only computes the buffer size
            int[] sizeRef = new int [] { AttrSize };
            Attrs.serialize(JNI$Pointer.getNull(), sizeRef);
            AttrSize = sizeRef[0];
            // the buffer gets exactly the size reported by the sizing pass before it is pinned for
            // the native call.
            AttrBuf = (byte[]) system.fpc_setlength_dynarr_generic(AttrBuf, new byte[AttrSize], false, true);
            AttrBufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(AttrBuf));
            try
            {
                // the size is reset to the buffer's capacity before the real serialization.
                sizeRef[0] = AttrSize;
                Attrs.serialize(AttrBufPin, sizeRef);
                AttrSize = sizeRef[0];
                long[] objRef = new long [] { hObject };
                // the count passed is the number of attribute entries, not the byte size.
                R = (int) SBPKCS11Base.c_CreateObject(FModule.getHLib(), getHandle(), AttrBufPin, Attrs.getCount(), objRef);
                hObject = objRef[0];
                // retry once on CKR_FUNCTION_FAILED
                if (R == 6)
                {
                    objRef[0] = hObject;
                    R = (int) SBPKCS11Base.c_CreateObject(FModule.getHLib(), getHandle(), AttrBufPin, Attrs.getCount(), objRef);
                    hObject = objRef[0];
                }
                // only the result of the last attempt is checked.
                SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 20, R);
            }
            finally
            {
                // the pinned buffer is freed even when creation fails.
                AttrBufPin.free();
            }
            // the wrapper is given the FCryptoProvider field as it stands, which may be null,
            // instead of the result of getSuitableCryptoProvider.
            NewObj[0] = TElPKCS11Object.create(ObjCls, FModule, this, getSlot(), hObject, (FTokenAccessMode.fpcOrdinal() == 0), FCryptoProvider);
        }
        finally
        {
            Object[] os = new Object[] { Attrs };
            SBUtils.freeAndNil(os);
            Attrs = (TElPKCS11AttributeList) os[0];
            AttrBuf = new byte[0];
        }
    }
    
    /**
     * the same flow as the overload above, but CKA_PRIVATE and CKA_MODIFIABLE are never added, so
     * the caller's Attributes decide them.
     */
    public final void addObject(TSBPKCS11ObjectType ObjectType, boolean Token, TElPKCS11AttributeList Attributes, TElPKCS11Object [] NewObj)
    {
        byte[] AttrBuf = new byte[0];
        long hObject = 0;
        Class<? extends TElPKCS11Object> ObjCls = null;
        long ObjClsID = 0;
        JNI$Pointer AttrBufPin = null;
        int AttrSize = 0;
        int R = 0;
        hObject = 0;
        ObjClsID = 0;
        AttrSize = 0;
        ObjCls = null;
        NewObj[0] = null;
        TElPKCS11AttributeList Attrs = new TElPKCS11AttributeList(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
        try
        {
            if (Attributes != null)
                Attrs.assign(Attributes);
            switch (ObjectType)
            {
                case otData : 
                    ObjCls = TElPKCS11DataObject.class;
                    ObjClsID = 0;
                    break;
                case otCertificate : 
                case otX509Certificate : 
                    ObjCls = TElPKCS11X509CertificateObject.class;
                    ObjClsID = 1;
                    Attrs.add(SBPKCS11Common.SB_CKA_CERTIFICATE_TYPE, (long) 0);
                    break;
                case otWTLSCertificate : 
                    ObjCls = TElPKCS11WTLSCertificateObject.class;
                    ObjClsID = 1;
                    Attrs.add(SBPKCS11Common.SB_CKA_CERTIFICATE_TYPE, (long) 2);
                    break;
                case otX509AttributeCertificate : 
                    ObjCls = TElPKCS11X509AttributeCertificateObject.class;
                    ObjClsID = 1;
                    Attrs.add(SBPKCS11Common.SB_CKA_CERTIFICATE_TYPE, (long) 1);
                    break;
                case otPublicKey : 
                    ObjCls = TElPKCS11PublicKeyObject.class;
                    ObjClsID = 2;
                    break;
                case otPrivateKey : 
                    ObjCls = TElPKCS11PrivateKeyObject.class;
                    ObjClsID = 3;
                    break;
                case otSecretKey : 
                    ObjCls = TElPKCS11SecretKeyObject.class;
                    ObjClsID = 4;
                    break;
                case otDomainParameters : 
                    ObjCls = TElPKCS11DomainParametersObject.class;
                    ObjClsID = 6;
                    break;
                default: 
                    throw new EElPKCS11ModuleError("Unsupported object type");
                
            }
            Attrs.insert(0, SBPKCS11Common.SB_CKA_TOKEN, Token);
            Attrs.insert(0, SBPKCS11Common.SB_CKA_CLASS, ObjClsID);
            AttrSize = 0;
            // first pass only computes the buffer size
            int[] sizeRef = new int [] { AttrSize };
            Attrs.serialize(JNI$Pointer.getNull(), sizeRef);
            AttrSize = sizeRef[0];
            AttrBuf = (byte[]) system.fpc_setlength_dynarr_generic(AttrBuf, new byte[AttrSize], false, true);
            AttrBufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(AttrBuf));
            try
            {
                sizeRef[0] = AttrSize;
                Attrs.serialize(AttrBufPin, sizeRef);
                AttrSize = sizeRef[0];
                long[] objRef = new long [] { hObject };
                R = (int) SBPKCS11Base.c_CreateObject(FModule.getHLib(), getHandle(), AttrBufPin, Attrs.getCount(), objRef);
                hObject = objRef[0];
                // retry once on CKR_FUNCTION_FAILED
                if (R == 6)
                {
                    objRef[0] = hObject;
                    R = (int) SBPKCS11Base.c_CreateObject(FModule.getHLib(), getHandle(), AttrBufPin, Attrs.getCount(), objRef);
                    hObject = objRef[0];
                }
                SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 20, R);
            }
            finally
            {
                AttrBufPin.free();
            }
            NewObj[0] = TElPKCS11Object.create(ObjCls, FModule, this, getSlot(), hObject, (FTokenAccessMode.fpcOrdinal() == 0), FCryptoProvider);
        }
        finally
        {
            Object[] os = new Object[] { Attrs };
            SBUtils.freeAndNil(os);
            Attrs = (TElPKCS11AttributeList) os[0];
            AttrBuf = new byte[0];
        }
    }
    
    /**
     * wraps a handle obtained elsewhere, for example from key generation, and appends it to
     * FObjectList; returns the new index.
     */
    public final int addGeneratedObject(long Handle)
    {
        int result = 0;
        result = addObjectToList(Handle, FObjectList);
        return result;
    }
    
    /**
     * destroys the object on the token through the handle of the object's own session, then
     * removes it from the list and frees the wrapper. The list is changed only after the destroy
     * result has gone through pkcs11CheckError.
     */
    public final void removeObject(int Index)
    {
        TElPKCS11Object Obj = null;
        Obj = (TElPKCS11Object) FObjectList.getItem(Index);
        SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 22, SBPKCS11Base.c_DestroyObject(FModule.getHLib(), Obj.FSession.getHandle(), Obj.FHandle));
        FObjectList.removeAt(Index);
        Object[] os = new Object[] { Obj };
        SBUtils.freeAndNil(os);
        Obj = (TElPKCS11Object) os[0];
    }
    
    /**
     * a listed object goes through removeObject(int). An unlisted one is destroyed and freed only
     * if it belongs to this session, or to a session with the same handle. Otherwise the call
     * returns and does nothing.
     */
    public final void removeObject(TElPKCS11Object Obj)
    {
        int Index = ((java.util.ArrayList) FObjectList).indexOf(Obj);
        if (Index < 0)
        {
            if (Obj.getSession() == this)
            {
                
            }
            else
            {
                if (((!(Obj.getSession() == null)) && (getHandle() == Obj.getSession().getHandle())))
                {
                    
                }
                else
                    return;
            }
            SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 22, SBPKCS11Base.c_DestroyObject(FModule.getHLib(), getHandle(), Obj.FHandle));
            Object[] os = new Object[] { Obj };
            SBUtils.freeAndNil(os);
            Obj = (TElPKCS11Object) os[0];
        }
        else
            removeObject(Index);
    }
    
    /**
     * removes the first listed object with this handle; nothing happens when none matches.
     */
    public final void removeObjectByHandle(long Handle)
    {
        int I = 0;
        int Index = 0;
        Index = -1;
        I = 0;
        int stop2 = FObjectList.getCount() - 1;
        if (stop2 >= I)
        {
            I--;
            do 
            {
                I++;
                if (((TElPKCS11Object) FObjectList.getItem(I)).FHandle == Handle)
                {
                    Index = I;
                    break;
                }
            }
            while (stop2 > I);
        }
        if (Index >= 0)
            removeObject(Index);
    }
    
    /**
     * destroys every listed object on the token, one at a time from index 0, unlike
     * clearObjectInstances, which only frees the wrappers.
     */
    public final void clearObjects()
    {
        while (getObjectCount() > 0)
            removeObject(0);
    }
    
    /**
     * clones the object at Index through the wrapper's clone and appends the copy; returns its
     * index.
     */
    public final int copyObject(int Index, boolean Token, boolean Private, boolean Modifiable, TElPKCS11AttributeList Attributes)
    {
        int result = 0;
        TElPKCS11Object NewObj = null;
        TElPKCS11Object Obj = getObject(Index);
        NewObj = Obj.clone(Token, Private, Modifiable, Attributes);
        result = FObjectList.add(NewObj);
        return result;
    }
    
    /**
     * raises "Object not found" when Obj is not in FObjectList.
     */
    public final int copyObject(TElPKCS11Object Obj, boolean Token, boolean Private, boolean Modifiable, TElPKCS11AttributeList Attributes)
    {
        int result = 0;
        int Index = ((java.util.ArrayList) FObjectList).indexOf(Obj);
        if (Index >= 0)
        {
            result = copyObject(Index, Token, Private, Modifiable, Attributes);
            return result;
        }
        else
            throw new EElPKCS11ModuleError("Object not found");
    }
    
    /**
     * a listed Obj is copied and its copy appended to the list; an unlisted Obj is cloned and
     * handed back without being added, so the caller owns that copy.
     */
    public final void copyObject(TElPKCS11Object Obj, boolean Token, boolean Private, boolean Modifiable, TElPKCS11AttributeList Attributes, TElPKCS11Object [] NewObj)
    {
        int ResIdx = 0;
        int Idx = 0;
        Idx = ((java.util.ArrayList) FObjectList).indexOf(Obj);
        if (Idx < 0)
            NewObj[0] = Obj.clone(Token, Private, Modifiable, Attributes);
        else
        {
            ResIdx = copyObject(Obj, Token, Private, Modifiable, Attributes);
            NewObj[0] = getObject(ResIdx);
        }
    }
    
    /**
     * linear search of the list; returns null when no wrapper has the handle.
     */
    public final TElPKCS11Object getObjectByHandle(long Handle)
    {
        TElPKCS11Object result = null;
        int I = 0;
        result = null;
        I = 0;
        int stop3 = getObjectCount() - 1;
        if (stop3 >= I)
        {
            I--;
            do 
            {
                I++;
                if (getObject(I).getHandle() == Handle)
                {
                    result = getObject(I);
                    return result;
                }
            }
            while (stop3 > I);
        }
        return result;
    }
    
    /**
     * both fields must match by default.
     */
    public final TElPKCS11Object getObjectBySubjectOrID(TSBPKCS11ObjectType ObjectType, byte[] Subject, byte[] ID)
    {
        TElPKCS11Object result = getObjectBySubjectOrID(ObjectType, Subject, ID, true, true);
        return result;
    }
    
    public final TElPKCS11Object getObjectBySubjectOrID(TSBPKCS11ObjectType ObjectType, byte[] Subject, byte[] ID, boolean SubjectMustMatch, boolean IDMustMatch)
    {
        TElPKCS11Object result = internalGetObjectBySubjectOrID(FObjectList, ObjectType, Subject, ID, SubjectMustMatch, IDMustMatch);
        return result;
    }
    
    /**
     * returns the listed wrapper for Handle if there is one, or else a new unlisted wrapper built
     * in a temporary list. Pass the result to releaseObject, which frees only unlisted wrappers.
     */
    public final TElPKCS11Object acquireObject(long Handle)
    {
        ArrayList Lst = null;
        TElPKCS11Object result = getObjectByHandle(Handle);
        if (result == null)
        {
            Lst = new ArrayList();
            try
            {
                addObjectToList(Handle, Lst);
                if (Lst.getCount() > 0)
                    result = (TElPKCS11Object) Lst.getItem(0);
            }
            finally
            {
                Object[] os = new Object[] { Lst };
                SBUtils.freeAndNil(os);
                Lst = (ArrayList) os[0];
            }
        }
        return result;
    }
    
    /**
     * frees Obj[0] only when it is not in FObjectList; a listed wrapper is left to the list, and
     * the caller's reference is set to null.
     */
    public final void releaseObject(TElPKCS11Object [] Obj)
    {
        int I = 0;
        boolean Found = false;
        Found = false;
        I = 0;
        int stop4 = FObjectList.getCount() - 1;
        if (stop4 >= I)
        {
            I--;
            do 
            {
                I++;
                if (FObjectList.getItem(I) == Obj[0])
                {
                    Found = true;
                    break;
                }
            }
            while (stop4 > I);
        }
        if (!Found)
        {
            Object[] os = new Object[] { Obj[0] };
            SBUtils.freeAndNil(os);
            Obj[0] = (TElPKCS11Object) os[0];
        }
        else
            Obj[0] = null;
    }
    
    public final TElPKCS11Object acquireObjectBySubjectOrID(TSBPKCS11ObjectType ObjectType, byte[] Subject, byte[] ID)
    {
        TElPKCS11Object result = acquireObjectBySubjectOrID(ObjectType, Subject, ID, true, true);
        return result;
    }
    
    /**
     * searches the cached list first and, on a miss, enumerates every token object into a
     * temporary list. It then frees all of them except the match. A result found this way is not
     * owned by the session and should go back through releaseObject.
     */
    public final TElPKCS11Object acquireObjectBySubjectOrID(TSBPKCS11ObjectType ObjectType, byte[] Subject, byte[] ID, boolean SubjectMustMatch, boolean IDMustMatch)
    {
        ArrayList List = null;
        int I = 0;
        TElPKCS11Object result = internalGetObjectBySubjectOrID(FObjectList, ObjectType, Subject, ID, SubjectMustMatch, IDMustMatch);
        if (result == null)
        {
            List = new ArrayList();
            try
            {
                refreshObjectList(List);
                result = internalGetObjectBySubjectOrID(List, ObjectType, Subject, ID, SubjectMustMatch, IDMustMatch);
            }
            finally
            {
                I = 0;
                int stop5 = List.getCount() - 1;
                if (stop5 >= I)
                {
                    I--;
                    do 
                    {
                        I++;
                        // when refreshObjectList throws, result is still null, so every temporary
                        // wrapper is freed.
                        if (List.getItem(I) != result)
                            ((TElPKCS11Object) List.getItem(I)).Free();
                    }
                    while (stop5 > I);
                }
                Object[] os = new Object[] { List };
                SBUtils.freeAndNil(os);
                List = (ArrayList) os[0];
            }
        }
        return result;
    }
    
    /**
     * returns false when no session is open. In on-demand mode it only clears the handle and
     * returns true, because releaseSession closes the native session.
     */
    public final boolean close()
    {
        boolean result = false;
        if (!FOnDemandMode)
        {
            if (getHandle() == 0)
            {
                result = false;
            }
            else
            {
                try
                {
                    SBPKCS11Base.pkcs11CheckError(FSlot.FModule.getHLib(), 13, SBPKCS11Base.c_CloseSession(FSlot.FModule.getHLib(), FHandle));
                }
                catch (Exception __ex)
                {
                    // a failure from C_CloseSession is handed to defaultExceptionHandler; if it is
                    // not rethrown, the handle is still cleared below.
                    if (SBUtils.defaultExceptionHandler(__ex))
                        throw __ex;
                }
                FHandle = 0;
                result = true;
            }
        }
        else
        {
            FHandle = 0;
            result = true;
        }
        return result;
    }
    
    /**
     * in on-demand mode it refuses a second login and stores PIN and UserType for later re-login
     * by acquireSession. C_Login is called only when the slot's login counter is 0, and that
     * counter rises on every call. For example, two logins on sessions of the same slot make one
     * C_Login and leave the counter at 2.
     */
    public final void login(long UserType, String PIN)
    {
        byte[] aPin = new byte[0];
        TPKCS11SessionInfo RSessionInfo = null;
        JNI$Pointer PSessionInfo = null;
        JNI$Pointer pPin = null;
        int pPinLength = 0;
        int I = 0;
        int R = 0;
        pPinLength = 0;
        pPin = null;
        if (FOnDemandMode)
        {
            if (FLoggedIn)
                throw new EElPKCS11Error("Already logged in");

            acquireSession();
            FLastPIN = PIN;
            FUserType = UserType;
        }
        try
        {
            if (FSlot.FLoggedIn == 0)
            {
                // a PIN is sent if the slot needs one or the given PIN is not empty; it goes as
                // UTF-8, with its length in bytes, so "1234" gives 4.
                if (FSlot.pinNeeded() || (((PIN == null) ? 0 : PIN.length()) > 0))
                {
                    aPin = SBStrUtils.strToUTF8(PIN);
                    pPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(aPin));
                    pPinLength = (aPin != null) ? aPin.length : 0;
                }
                else
                {
                    pPin = JNI$Pointer.getNull();
                    pPinLength = 0;
                }
                R = (int) SBPKCS11Base.c_Login(FSlot.FModule.getHLib(), FHandle, UserType, pPin, pPinLength);
                // 256 is CKR_USER_ALREADY_LOGGED_IN
                switch (R)
                {
                    case 0 : 
                    case 256 : 
                        
                        break;
                    default: 
                        SBPKCS11Base.pkcs11CheckError(FSlot.FModule.getHLib(), 18, R);
                        break;
                    
                }
                // reads the session info with C_GetSessionInfo into a structure laid out for the
                // module's platform; any failure code goes to pkcs11CheckError.
                RSessionInfo = new TPKCS11SessionInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
                try
                {
                    PSessionInfo = RSessionInfo.getPointer();
                    SBPKCS11Base.pkcs11CheckError(FSlot.FModule.getHLib(), 15, SBPKCS11Base.c_GetSessionInfo(FSlot.FModule.getHLib(), FHandle, PSessionInfo));
                    RSessionInfo.deserialize();
                }
                finally
                {
                    Object[] os = new Object[] { RSessionInfo };
                    SBUtils.freeAndNil(os);
                    RSessionInfo = (TPKCS11SessionInfo) os[0];
                }
                // every consumer of the slot rescans its contents through this session after a
                // real login.
                I = 0;
                int stop6 = FSlot.FConsumers.getCount() - 1;
                if (stop6 >= I)
                {
                    I--;
                    do 
                    {
                        I++;
                        ((TElPKCS11Consumer) FSlot.FConsumers.getItem(I)).rescanContents(this);
                    }
                    while (stop6 > I);
                }
            }
            // the counter is raised even when the slot was already logged in, so each login needs
            // a matching logout before C_Logout is reached.
            FSlot.FLoggedIn++;
            FLoggedIn = true;
        }
        finally
        {
            // the PIN pointer is freed only when one was allocated; the null pointer used for an
            // empty PIN is left alone.
            if (pPinLength > 0)
            {
                pPin.free();
            }
            if (FOnDemandMode)
                releaseSession();
        }
    }
    
    /**
     * lowers the slot's login counter, and only the call that brings it to 0 runs C_Logout and
     * makes the consumers rescan. This session's flag is cleared whatever the counter was.
     */
    public final void logout()
    {
        int I = 0;
        if (FOnDemandMode)
        {
            if (!FLoggedIn)
                throw new EElPKCS11Error("Not logged in");

            acquireSession();
            FLastPIN = "";
        }
        try
        {
            if (FSlot.FLoggedIn > 0)
            {
                FSlot.FLoggedIn--;
                if (FSlot.FLoggedIn == 0)
                {
                    SBPKCS11Base.pkcs11CheckError(FSlot.FModule.getHLib(), 19, SBPKCS11Base.c_Logout(FSlot.FModule.getHLib(), FHandle));
                    I = 0;
                    int stop7 = FSlot.FConsumers.getCount() - 1;
                    if (stop7 >= I)
                    {
                        I--;
                        do 
                        {
                            I++;
                            ((TElPKCS11Consumer) FSlot.FConsumers.getItem(I)).rescanContents(this);
                        }
                        while (stop7 > I);
                    }
                }
            }
            FLoggedIn = false;
        }
        finally
        {
            if (FOnDemandMode)
            {
                releaseSession();
            }
        }
    }
    
    /**
     * frees every wrapper and empties the list under the write lock, without destroying any object
     * on the token.
     */
    public final void clearObjectInstances()
    {
        int I = 0;
        FSharedResource.waitToWrite();
        try
        {
            I = 0;
            int stop8 = FObjectList.getCount() - 1;
            if (stop8 >= I)
            {
                I--;
                do 
                {
                    I++;
                    ((TElPKCS11Object) FObjectList.getItem(I)).Free();
                }
                while (stop8 > I);
            }
            ((java.util.ArrayList) FObjectList).clear();
        }
        finally
        {
            FSharedResource.done();
        }
    }
    
    /**
     * appends to FObjectList without clearing it first.
     */
    public final void refreshObjectList()
    {
        refreshObjectList(FObjectList);
    }
    
    /**
     * enumerates every object visible to the session, using an empty template, and appends a
     * wrapper for each one to List.
     */
    public final void refreshObjectList(ArrayList List)
    {
        long[] ReadBuf = new long[0];
        long CKRes = 0;
        long Read = 0;
        int I = 0;
        long ObjHandle = 0;
        JNI$Pointer ReadBufPin = null;
        Read = 0;
        if (FOnDemandMode)
            acquireSession();
        try
        {
            CKRes = SBPKCS11Base.c_FindObjectsInit(FModule.getHLib(), getHandle(), JNI$Pointer.getNull(), 0);
            if (CKRes == 0)
            {
                // handles are fetched 16 at a time, and the loop goes on while a full batch comes
                // back. For 20 objects it reads 16 and then 4 and stops; for 32 objects the third
                // call returns 0 and ends the loop.
                do 
                {
                    ReadBufPin = JNI$Pointer.allocateNativeArray(16);
                    try
                    {
                        long[] readRef = new long [] { Read };
                        CKRes = SBPKCS11Base.c_FindObjects(FModule.getHLib(), getHandle(), ReadBufPin, 16, readRef);
                        Read = readRef[0];
                        ReadBuf = ReadBufPin.getNativeArrayAsLongs();
                    }
                    finally
                    {
                        ReadBufPin.free();
                    }
                    // a failed call or an empty batch ends the enumeration, and C_FindObjectsFinal
                    // still runs below.
                    if ((CKRes != 0) || (Read == 0))
                        break;
                    I = 0;
                    int stop9 = (int)(Read - 1);
                    if (stop9 >= I)
                    {
                        I--;
                        do 
                        {
                            I++;
                            ObjHandle = ReadBuf[I];
                            addObjectToList(ObjHandle, List);
                        }
                        while (stop9 > I);
                    }
                }
                while (Read >= 16);
                SBPKCS11Base.c_FindObjectsFinal(FModule.getHLib(), getHandle());
            }
            else
            {
                // codes 18 and 19 from C_FindObjectsInit are accepted and leave List unchanged;
                // other codes go to pkcs11CheckError.
                switch ((int) CKRes)
                {
                    case 18 : 
                    case 19 : 
                        
                        break;
                    default: 
                        SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 26, CKRes);
                        break;
                    
                }
            }
        }
        finally
        {
            if (FOnDemandMode)
                releaseSession();
        }
    }
    
    /**
     * enumerates the token's handles again and rebinds each listed wrapper, by position, to the
     * handle found at the same place. The handle count must equal the list size, and each
     * position's class must equal the wrapper's stored class, or an error is raised. No wrapper is
     * added or removed.
     */
    public final void updateObjectList()
    {
        long[] ReadBuf = new long[0];
        long[] Handles = new long[0];
        byte[] AttrValue = new byte[0];
        long CKRes = 0;
        long Read = 0;
        int I = 0;
        int Offset = 0;
        long Cls = 0;
        JNI$Pointer ReadBufPin = null;
        Read = 0;
        Handles = new long [0];
        if (FOnDemandMode)
            acquireSession();
        try
        {
            CKRes = SBPKCS11Base.c_FindObjectsInit(FModule.getHLib(), getHandle(), JNI$Pointer.getNull(), 0);
            if (CKRes == 0)
            {
                do 
                {
                    ReadBufPin = JNI$Pointer.allocateNativeArray(16);
                    try
                    {
                        long[] readRef = new long [] { Read };
                        CKRes = SBPKCS11Base.c_FindObjects(FModule.getHLib(), getHandle(), ReadBufPin, 16, readRef);
                        Read = readRef[0];
                        ReadBuf = ReadBufPin.getNativeArrayAsLongs();
                    }
                    finally
                    {
                        ReadBufPin.free();
                    }
                    if ((CKRes != 0) || (Read == 0))
                        break;
                    // each batch extends Handles past the handles already collected, so the array
                    // ends up holding every handle in enumeration order.
                    Offset = (Handles != null) ? Handles.length : 0;
                    Handles = (long[]) system.fpc_setlength_dynarr_generic(Handles, new long[Offset + (int) Read], false, true);
                    I = 0;
                    int stop10 = (int)(Read - 1);
                    if (stop10 >= I)
                    {
                        I--;
                        do 
                        {
                            I++;
                            Handles[Offset + I] = ReadBuf[I];
                        }
                        while (stop10 > I);
                    }
                }
                while (Read >= 16);
                SBPKCS11Base.c_FindObjectsFinal(FModule.getHLib(), getHandle());
            }
            else
            {
                switch ((int) CKRes)
                {
                    case 18 : 
                    case 19 : 
                        
                        break;
                    default: 
                        SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 26, CKRes);
                        break;
                    
                }
            }
            // a different count means objects were added or removed since the list was built.
            if (((Handles != null) ? Handles.length : 0) != FObjectList.getCount())
                throw new EElPKCS11Error("Update failed (one or more objects have been modified outside the application)");

            I = 0;
            int stop11 = FObjectList.getCount() - 1;
            if (stop11 >= I)
            {
                I--;
                do 
                {
                    I++;
                    AttrValue = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FHandle, Handles[I], 0, SBUtils.emptyArray());
                    if (((AttrValue != null) ? AttrValue.length : 0) != 4)
                        Cls = ((AttrValue[0] & 0xff) | ((AttrValue[1] & 0xff) << 8) | ((AttrValue[2] & 0xff) << 16) | ((AttrValue[3] & 0xff) << 24)
                                | (AttrValue[4] & 0xff) | ((AttrValue[5] & 0xff) << 40) | ((AttrValue[6] & 0xff) << 48) | ((AttrValue[7] & 0xff) << 56)) & 0xffffffffL;
                    else
                        Cls = ((AttrValue[0] & 0xff) | ((AttrValue[1] & 0xff) << 8) | ((AttrValue[2] & 0xff) << 16) | ((AttrValue[3] & 0xff) << 24)) & 0xffffffffL;
                    // the handle is replaced only after the class check has passed for that
                    // position.
                    if (((TElPKCS11Object) FObjectList.getItem(I)).FObjectClass != Cls)
                        throw new EElPKCS11Error("Update failed (one or more objects have been modified outside the application)");

                    ((TElPKCS11Object) FObjectList.getItem(I)).FHandle = Handles[I];
                    if (FOnDemandMode)
                        ((TElPKCS11Object) FObjectList.getItem(I)).readProperties();
                }
                while (stop11 > I);
            }
        }
        finally
        {
            if (FOnDemandMode)
                releaseSession();
            Handles = new long [0];
        }
    }
    
    /**
     * does nothing outside on-demand mode. The first acquire initializes the module if needed,
     * opens the session, hands the handle to the provider and, if the session was logged in, logs
     * in again and tells the consumers to update. Later calls only raise the count, and each call
     * needs a matching releaseSession.
     */
    public final void acquireSession()
    {
        JNI$Pointer pPin = null;
        int pPinLength = 0;
        int I = 0;
        if (FOnDemandMode)
        {
            if (FAcquiredCount <= 0)
            {
                if (!FModule.FInit)
                    FModule.initModule();
      
                try
                {
                    // without notifications, the session is opened with null application data and
                    // a null callback.
                    if (!FRequestNotifications)
                    {
                        long[] sessionRef = new long [] { FHandle };
                        long res = SBPKCS11Base.c_OpenSession(FModule.getHLib(), FSlot.FSlotID, FOpenFlags, (TElPKCS11SessionInfo) null, (JNI$PKCS11NotifyProc) null, sessionRef);
                        FHandle = sessionRef[0];
                        SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 12, res);
                    }
                    else
                    {
                        long[] sessionRef = new long [] { FHandle };
                        long res = SBPKCS11Base.c_OpenSession(FModule.getHLib(), FSlot.FSlotID, FOpenFlags, this, SBPKCS11Base.PKCS11NotifyCallbackEvent, sessionRef);
                        FHandle = sessionRef[0];
                        SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 12, res);
                    }
                }
                catch (EElPKCS11ModuleError e)
                {
                    // error 226 from opening the session marks the slot read-only before the error
                    // is rethrown.
                    if (e.getErrorCode() == 226)
                        FSlot.FReadOnly = true;
                    throw e;
                }
                FAcquiredCount = 1;
                // the provider is given the new session handle as its session-handle property.
                if (FCryptoProvider != null)
                    FCryptoProvider.setProviderProp(TByteArrayConst.assign(SBCryptoProv.SB_PROVPROP_SESSION_HANDLE), SBCryptoProvUtils.getBufferFromInt64(FHandle));
      
                // re-login uses the PIN and user type stored by login; an already-logged-in result
                // is accepted.
                if (FLoggedIn)
                {
                    if (FSlot.pinNeeded() || (((FLastPIN == null) ? 0 : FLastPIN.length()) > 0))
                    {
                        pPin = JNI$Pointer.getInstance(FLastPIN, false);
                        // this length is counted in string characters, while login sends the PIN
                        // in UTF-8 bytes.
                        pPinLength = ((FLastPIN == null) ? 0 : FLastPIN.length());
                    }
                    else
                    {
                        pPin = JNI$Pointer.getNull();
                        pPinLength = 0;
                    }
                    long R = SBPKCS11Base.c_Login(FSlot.FModule.getHLib(), FHandle, FUserType, pPin, pPinLength);
                    if ((R != 0) && (R != SBPKCS11Common.SB_CKR_USER_ALREADY_LOGGED_IN))
                        SBPKCS11Base.pkcs11CheckError(FSlot.FModule.getHLib(), 18, R);
            
                    if (pPinLength > 0)
                    {
                        pPin.free();
                    }
                    I = 0;
                    int stop12 = FSlot.FConsumers.getCount() - 1;
                    if (stop12 >= I)
                    {
                        I--;
                        do 
                        {
                            I++;
                            ((TElPKCS11Consumer) FSlot.FConsumers.getItem(I)).updateContents(this);
                        }
                        while (stop12 > I);
                    }
                }
            }
            else
                FAcquiredCount++;
        }
    }
    
    /**
     * the last release closes the session, finalizes the module if it is initialized and resets
     * the count to 0; earlier releases only lower the count. Outside on-demand mode it does
     * nothing.
     */
    public final void releaseSession()
    {
        if (FOnDemandMode)
        {
            if (FAcquiredCount <= 1)
            {
                try
                {
                    SBPKCS11Base.pkcs11CheckError(FSlot.FModule.getHLib(), 13, SBPKCS11Base.c_CloseSession(FSlot.FModule.getHLib(), FHandle));
                }
                catch (Exception __ex)
                {
                    if (SBUtils.defaultExceptionHandler(__ex))
                        throw __ex;
                }
                if (FModule.FInit)
                    FModule.finalModule();
      
                FAcquiredCount = 0;
            }
            else
                FAcquiredCount--;
        }
    }
    
    /**
     * sets the normal user's PIN through C_InitPIN; an empty or null PIN is sent as a null pointer
     * with length 0.
     */
    public final void initPIN(String Pin)
    {
        JNI$Pointer pPin = null;
        int pPinLength = 0;
        pPinLength = 0;
        pPin = null;
        if (FOnDemandMode)
            acquireSession();
        try
        {
            if (((Pin == null) ? 0 : Pin.length()) > 0)
            {
                pPin = JNI$Pointer.getInstance(Pin, false);
                pPinLength = ((Pin == null) ? 0 : Pin.length());
            }
            else
            {
                pPin = JNI$Pointer.getNull();
                pPinLength = 0;
            }
            SBPKCS11Base.pkcs11CheckError(FSlot.FModule.getHLib(), 10, SBPKCS11Base.c_InitPIN(FSlot.FModule.getHLib(), FHandle, pPin, pPinLength));
        }
        finally
        {
            if (pPinLength > 0)
            {
                pPin.free();
            }
            if (FOnDemandMode)
                releaseSession();
        }
    }
    
    /**
     * changes the PIN through C_SetPIN; each empty or null PIN is sent as a null pointer with
     * length 0, and only allocated pointers are freed afterwards.
     */
    public final void setPIN(String OldPin, String NewPin)
    {
        JNI$Pointer pOldPin = null;
        JNI$Pointer pNewPin = null;
        int pOldPinLength = 0;
        int pNewPinLength = 0;
        pOldPinLength = 0;
        pNewPinLength = 0;
        pOldPin = null;
        pNewPin = null;
        if (FOnDemandMode)
            acquireSession();
        try
        {
            if (((OldPin == null) ? 0 : OldPin.length()) > 0)
            {
                pOldPin = JNI$Pointer.getInstance(OldPin, false);
                pOldPinLength = ((OldPin == null) ? 0 : OldPin.length());
            }
            else
            {
                pOldPin = JNI$Pointer.getNull();
                pOldPinLength = 0;
            }
            if (((NewPin == null) ? 0 : NewPin.length()) > 0)
            {
                pNewPin = JNI$Pointer.getInstance(NewPin, false);
                pNewPinLength = ((NewPin == null) ? 0 : NewPin.length());
            }
            else
            {
                pNewPin = JNI$Pointer.getNull();
                pNewPinLength = 0;
            }
            SBPKCS11Base.pkcs11CheckError(FSlot.FModule.getHLib(), 11, SBPKCS11Base.c_SetPIN(FSlot.FModule.getHLib(), FHandle, pOldPin, pOldPinLength, pNewPin, pNewPinLength));
        }
        finally
        {
            if (pOldPinLength > 0)
            {
                pOldPin.free();
            }
            if (pNewPinLength > 0)
            {
                pNewPin.free();
            }
            if (FOnDemandMode)
                releaseSession();
        }
    }
    
    public TElPKCS11Consumer getConsumer()
    {
        TElPKCS11Consumer result = null;
        result = FConsumer;
        return result;
    }
    
    public TElPKCS11SlotInfo getSlot()
    {
        TElPKCS11SlotInfo result = null;
        result = FSlot;
        return result;
    }
    
    public long getHandle()
    {
        long result = 0;
        result = FHandle;
        return result;
    }
    
    public TElCustomCryptoProvider getCryptoProvider()
    {
        TElCustomCryptoProvider result = null;
        result = FCryptoProvider;
        return result;
    }
    
    /**
     * the provider stored here is freed by Destroy, so the session owns it from this point.
     */
    public void setCryptoProvider(TElCustomCryptoProvider __fpc_newval__)
    {
        FCryptoProvider = __fpc_newval__;
    }
    
    public TSBPKCS11TokenAccessMode getTokenAccessMode()
    {
        TSBPKCS11TokenAccessMode result = TSBPKCS11TokenAccessMode.tamCompatible;
        result = FTokenAccessMode;
        return result;
    }
    
    public void setTokenAccessMode(TSBPKCS11TokenAccessMode __fpc_newval__)
    {
        FTokenAccessMode = __fpc_newval__;
    }
    
    /**
     * true when the native session is opened only while acquired.
     */
    public boolean getIsOnDemandSession()
    {
        boolean result = false;
        result = FOnDemandMode;
        return result;
    }
    
    static 
    {
        fpc_init_typed_consts_helper();
    }
    
    public static void fpc_init_typed_consts_helper()
    {
    }
}
