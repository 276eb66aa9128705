package ObnoRix.PKI;

import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBCryptoProvUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoKeyContainer;
import ObnoRix.Base.TElCustomCryptoObject;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Represents an object stored in a PKCS#11 module.
 */
public class TElPKCS11CryptoObject extends TElCustomCryptoObject {
    /// <summary>
    /// Stores the session handle.
    /// </summary>
    protected long FSessionHandle;

    /// <summary>
    /// Stores the object handle.
    /// </summary>
    protected long FHandle;

    /// <summary>
    /// Stores the object class.
    /// </summary>
    protected long FObjectClass;

    /// <summary>
    /// Stores the Key ID.
    /// </summary>
    protected byte[] FKeyID;

    /// <summary>
    /// Stores whether the token object is to be removed when the object is dropped.
    /// </summary>
    protected boolean FDisposeTokenObject;

    /// <summary>
    /// Provides access to the PKCS#11 module.
    /// </summary>
    /// <returns>PKCS#11 module.</returns>
    protected final TElPKCS11Module getModule() {
        // Only a TElPKCS11CryptoProvider carries a module; any other provider type, or one whose
        // module is null, ends in the "module not found" error below, so callers never receive
        // null.
        TElPKCS11Module result = null;
        result = null;
        if (FCryptoProvider instanceof  TElPKCS11CryptoProvider) {
            if (((TElPKCS11CryptoProvider)(FCryptoProvider)).FModule != null) {
                result = ((TElPKCS11CryptoProvider)(FCryptoProvider)).FModule;
            }
        }

        if (result != null) {
            return result;
        }
        else {
            throw new EElPKCS11CryptoProviderError(88105, "PKCS#11 module not found");
        }
    }

    /// <summary>
    /// Returns the PKCS#11 session associated with the object.
    /// </summary>
    /// <returns>PKCS#11 session info object.</returns>
    protected final TElPKCS11SessionInfo getSession() {
        TElPKCS11SessionInfo result = null;
        TElPKCS11Module Mod = null;
        int I, Cnt;
        result = null;
        Mod = getModule();
        // Linear search over the module's open sessions by handle. An object whose session was
        // closed, or whose handle is still 0 after reset, fails with the "session not found"
        // error.
        Cnt = Mod.getSessionCount() - 1;
        for (I = 0; I <= Cnt; I++) {
            if (Mod.getSession(I).getHandle() == FSessionHandle) {
                result = Mod.getSession(I);
                break;
            }
        }

        if (result != null) {
            return result;
        }
        else {
            throw new EElPKCS11CryptoProviderError(88104, "PKCS#11 session not found");
        }
    }

    /**
     * Specifies whether the object is to be exportable or not.
     */
    public boolean getIsExportable() {
        boolean result = false;
        result = true;
        return result;
    }

    /**
     * Shows whether this object is a persistent resource.
     */
    public boolean getIsPersistent() {
        boolean result = false;
        result = true;
        return result;
    }

    /**
     * Returns the PKCS#11 object handle as a string representation for persistent objects.
     */
    public String getObjectHandle() {
        String result = "";
        // A handle of 0 means no object is bound, so an empty string is returned rather than the
        // text form of 0.
        if (FHandle == 0) {
            result = "";
        }
        else {
            result = SBCryptoProvUtils.getStringFromInt64(FHandle);
        }

        return result;
    }

    /**
     * Returns the full size of the object.
     * Some APIs may use this information to allocate space before writing data into the object.
     */
    public long getSize() {
        long result = 0;
        TElPKCS11Object Obj = null;
        // getSession runs before the acquire and throws if the session is gone; an object missing
        // from a live session reports size 0 instead.
        TElPKCS11SessionInfo Sess = getSession();
        Obj = Sess.acquireObject(FHandle);
        if (Obj == null) {
            result = 0;
        }
        else {
            try {
                result = Obj.getObjectSize();
            } finally {
                // releaseObject takes the object by reference
                TElPKCS11Object[] objects = new TElPKCS11Object[] {Obj};
                Sess.releaseObject(objects);
                Obj = objects[0];
            }
        }

        return result;
    }

    /**
     * Releases the bound handle. A token object flagged for disposal is deleted from the token
     * under the provider's critical section; otherwise only the local handle is cleared.
     */
    protected final void dropObject() {
        TElPKCS11SessionInfo Sess = null;
        TElPKCS11Object Obj = null;
        if (FHandle != 0) {
            if (!FDisposeTokenObject) {
                FHandle = 0;
            }
            else {
                Sess = getSession();
                ((TElPKCS11CryptoProvider)(FCryptoProvider)).enterCS();
                try {
                    Obj = Sess.acquireObject(FHandle);
                    try {
                        // FHandle and FDisposeTokenObject are cleared in the finally block even if
                        // removal throws, so a failed delete is never retried on this instance.
                        Sess.removeObject(Obj);
                    } finally {
                        FHandle = 0;
                        FDisposeTokenObject = false;
                    }
                } finally {
                    ((TElPKCS11CryptoProvider)(FCryptoProvider)).leaveCS();
                }
            }
        }
    }

    /**
     * Assigns the key container associated with the object.
     *
     * @param container the key container to assign to this crypto object.
     */
    protected final void setKeyContainer(TElCustomCryptoKeyContainer container) {
        this.FKeyContainer = container;
    }

    /**
     * Initializes the crypto object of this type.
     *
     * @param cryptoProvider the crypto provider instance which is creating the object.
     */
    public TElPKCS11CryptoObject(TElCustomCryptoProvider cryptoProvider) {
        super(cryptoProvider);
        reset();
    }

    /**
     * This method creates a copy of the crypto object.
     *
     * @param parameters crypto provider parameters
     * @return the new crypto object copy.
     */
    @Override
    public TElCustomCryptoObject clone(TElCPParameters parameters) {
        TElCustomCryptoObject result = null;
        TElPKCS11CryptoObject Obj = null;
        // The copy is built by the same provider from the given parameters, so it starts in the
        // reset state unless those parameters say otherwise.
        result = getCryptoProvider().createObject(parameters);
        Obj = (TElPKCS11CryptoObject) result;
        Obj.FObjectClass = FObjectClass;
        // On a regular session the handles travel through setObjectProp, as a caller would set
        // them. On an on-demand session they are written to the fields directly, after any token
        // object the new instance already owns has been dropped.
        if (!getSession().getIsOnDemandSession()) {
            result.setObjectProp(TByteArrayConst.assign(SBCryptoProv.SB_OBJPROP_PKCS11_SESSION_HANDLE), SBCryptoProvUtils.getBufferFromInt64(FSessionHandle));
            result.setObjectProp(TByteArrayConst.assign(SBCryptoProv.SB_OBJPROP_PKCS11_OBJ_HANDLE), SBCryptoProvUtils.getBufferFromInt64(FHandle));
        }
        else {
            if (Obj.FDisposeTokenObject) {
                Obj.dropObject();
            }

            // FDisposeTokenObject is not copied, so only the source instance can delete the shared
            // token object.
            Obj.FSessionHandle = FSessionHandle;
            Obj.FHandle = FHandle;
        }

        return result;
    }

    /**
     * Clears the object, releasing resources associated with the object.
     */
    public void clear() {
        reset();
    }

    /**
     * Resets the instance properties.
     */
    @Override
    public void reset() {
        FDisposeTokenObject = false;
        FSessionHandle = 0;
        FHandle = 0;
        // 4294967295 is the largest unsigned 32-bit value and matches neither class checked here
        // (0 and 1), so a reset object reports an unknown type and rejects getData and putData.
        FObjectClass = 4294967295L;
        FKeyID = new byte[0];
    }

    /**
     * Creates a persistent copy of the object on the token. Fails if the object is already persistent.
     */
    public void persistentiate(TElCPParameters parameters) {
        TElPKCS11Object Obj = null;
        TElPKCS11Object NewObj = null;

        TElPKCS11SessionInfo Sess = getSession();
        // The session is looked up before this check, so a missing session is reported ahead of an
        // uninitialised handle.
        if (FHandle == 0) {
            throw new EElPKCS11CryptoProviderError(88120, "Object has not been initialized");
        }

        NewObj = null;
        Obj = Sess.acquireObject(FHandle);
        try {
            // Only session objects may be copied; copying a token object would duplicate it.
            if (Obj.getToken()) {
                throw new EElPKCS11CryptoProviderError(88109, "Object is already persistent");
            }

            ((TElPKCS11CryptoProvider)(FCryptoProvider)).enterCS();
            try {
                TElPKCS11Object[] newObjects = new TElPKCS11Object[] {NewObj};
                // The copy is created as a token object and FHandle then points to it. The
                // original session object stays in place, and FDisposeTokenObject is left as it
                // was.
                Sess.copyObject(Obj, true, true, true, null, newObjects);
                NewObj = newObjects[0];
                FHandle = NewObj.getHandle();
            } finally {
                ((TElPKCS11CryptoProvider)(FCryptoProvider)).leaveCS();
            }
        } finally {
            // Both references are released even when the copy fails; NewObj is then still null.
            TElPKCS11Object[] objects = new TElPKCS11Object[] {Obj};
            Sess.releaseObject(objects);
            Obj = objects[0];
            TElPKCS11Object[] newObjects = new TElPKCS11Object[] {NewObj};
            Sess.releaseObject(newObjects);
            NewObj = newObjects[0];
        }
    }

    /**
     * Does nothing for PKCS#11 objects.
     */
    public void update(TElCPParameters parameters) {
    }

    /**
     * Does nothing for PKCS#11 objects.
     */
    public void commit(TElCPParameters parameters) {
    }

    /**
     * Returns a provider-specific object property value.
     */
    public byte[] getObjectProp(byte[] propID, byte[] defaultValue) {
        byte[] result = new byte[0];
        // Handles are written as 64-bit buffers, matching what setObjectProp reads back.
        if (SBUtils.compareContent(propID, TByteArrayConst.assign(SBCryptoProv.SB_OBJPROP_PKCS11_OBJ_HANDLE))) {
            result = SBCryptoProvUtils.getBufferFromInt64(FHandle);
        }
        else if (SBUtils.compareContent(propID, TByteArrayConst.assign(SBCryptoProv.SB_OBJPROP_PKCS11_SESSION_HANDLE))) {
            result = SBCryptoProvUtils.getBufferFromInt64(FSessionHandle);
        }
        else if (SBUtils.compareContent(propID, TByteArrayConst.assign(SBCryptoProv.SB_OBJPROP_OBJECT_TYPE))) {
            // Class 0 is mapped to data objects and class 1 to X.509 certificates; every other
            // class, including the reset value, is reported as unknown.
            if (FObjectClass == 0) {
                result = TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_DATA);
            }
            else if (FObjectClass == 1) {
                result = TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_X509CERTIFICATE);
            }
            else {
                result = TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_UNKNOWN);
            }
        }
        else if (SBUtils.compareContent(propID, TByteArrayConst.assign(SBCryptoProv.SB_OBJPROP_ID))) {
            // The ID is fetched lazily with attribute 258 through the provider's own session
            // handle, not FSessionHandle, and is then kept. An error is rethrown only when the
            // default handler asks for it, so a failed fetch can return an empty ID and is tried
            // again on the next call.
            if (((FKeyID != null) ? (FKeyID.length) : (0)) == 0 && FHandle != 0) {
                try {
                    FKeyID = TElPKCS11Utils.getObjectAttribute(TElPKCS11Utils.class, ((TElPKCS11CryptoProvider)(FCryptoProvider)).FModule, ((TElPKCS11CryptoProvider)(FCryptoProvider)).FSessionHandle, FHandle, 258);
                } catch (Exception e) {
                    if (SBUtils.defaultExceptionHandler(e)) throw e;
                }
            }

            // A copy is returned so callers cannot alter the cached ID.
            result = SBUtils.cloneArray(FKeyID);
        }
        else {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Sets a provider-specific object property value.
     */
    @Override
    public void setObjectProp(byte[] propID, byte[] propValue) {
        // Property IDs other than the two handles are ignored without error.
        if (SBUtils.compareContent(propID, TByteArrayConst.assign(SBCryptoProv.SB_OBJPROP_PKCS11_OBJ_HANDLE))) {
            FHandle = SBCryptoProvUtils.getInt64PropFromBuffer(propValue, 0);
        }
        else if (SBUtils.compareContent(propID, TByteArrayConst.assign(SBCryptoProv.SB_OBJPROP_PKCS11_SESSION_HANDLE))) {
            FSessionHandle = SBCryptoProvUtils.getInt64PropFromBuffer(propValue, 0);
        }

    }

    /**
     * Returns the default value and reports the attribute as unprotected.
     */
    public byte[] getObjectAttribute(byte[] attributeID, TSBBoolean _protected, byte[] defaultValue) {
        byte[] result = new byte[0];
        // The result is copied into the caller's holder, so _protected is always set to false.
        TSBBoolean.assign(false).fpcDeepCopy(_protected);
        result = defaultValue;
        return result;
    }

    /**
     * Does nothing for PKCS#11 objects.
     */
    public void setObjectAttribute(byte[] attributeID, byte[] attributeValue, boolean _protected) {
    }

    /**
     * Returns the associated object data, for data and certificate objects only.
     */
    public byte[] getData() {
        byte[] result = new byte[0];
        TElPKCS11Object Obj = null;
        TElPKCS11SessionInfo Sess = null;
        result = SBUtils.emptyArray();
        // Other classes return an empty array without touching the session. A matching class whose
        // object is neither a data nor a certificate object also returns empty.
        if (FObjectClass == 0 || FObjectClass == 1) {
            Sess = getSession();
            Obj = Sess.acquireObject(FHandle);
            if (Obj == null) {
                throw new EElPKCS11CryptoProviderError(88119, "Object with the provided handle was not found");
            }

            try {
                if (Obj instanceof TElPKCS11DataObject) {
                    result = ((TElPKCS11DataObject)(Obj)).getValue();
                }
                else {
                    if (Obj instanceof TElPKCS11X509CertificateObject) {
                        result = ((TElPKCS11X509CertificateObject)(Obj)).getValue();
                    }
                }

            } finally {
                TElPKCS11Object[] objects = new TElPKCS11Object[] {Obj};
                Sess.releaseObject(objects);
                Obj = objects[0];
            }
        }

        return result;
    }

    /**
     * Writes the object data to the stream.
     */
    @Override
    public void getData(TElStream Stream) {
        byte [] Buf = new byte[0];
        Buf = getData();
        try {
            Stream.write(Buf, 0, (Buf != null) ? (Buf.length) : (0));
        } finally {
            byte[][] bufs = new byte[][] {Buf};
            SBUtils.releaseArray(bufs);
            Buf = bufs[0];
        }
    }

    /**
     * Loads the data from the stream into the object.
     */
    public void putData(TElStream Data) {
        byte [] Buf = new byte[0];
        // The rest of the stream is read from the current position; the int cast assumes the
        // length fits in 2^31-1 bytes.
        Buf = new byte[(int)(Data.getLength() - Data.getPosition())];
        try {
            putData(Buf, 0, SBStreams.streamRead(Data, new byte[][] {Buf}, 0, Buf.length));
        } finally {
            byte[][] bufs = new byte[][] {Buf};
            SBUtils.releaseArray(bufs);
            Buf = bufs[0];
        }
    }

    /**
     * Loads the data into an object.
     */
    public void putData(byte[] Data, int StartIndex, int Count) {
        TElPKCS11SessionInfo Sess = null;
        TElPKCS11Object Obj = null;
        // Only data objects (class 0) are writable. A class-0 handle that resolves to a non-data
        // object is accepted without storing anything.
        if (FObjectClass != 0) {
            throw new EElPKCS11CryptoProviderError(88124, "Cannot change object");
        }

        Sess = getSession();
        Obj = Sess.acquireObject(FHandle);
        if (Obj != null) {
            try {
                if (Obj instanceof TElPKCS11DataObject) {
                    ((TElPKCS11DataObject)(Obj)).setValue(SBUtils.cloneArray(Data, StartIndex, Count));
                }
            } finally {
                TElPKCS11Object[] objects = new TElPKCS11Object[] {Obj};
                Sess.releaseObject(objects);
                Obj = objects[0];
            }
        }
        else {
            throw new EElPKCS11CryptoProviderError(88119, "Object with the provided handle was not found");
        }

    }

    public TElPKCS11CryptoObject() {

    }

    public static TElPKCS11CryptoObject create__fpcvirtualclassmethod__(Class<? extends TElPKCS11CryptoObject> classReference, TElCustomCryptoProvider cryptoProvider) {
        TElPKCS11CryptoObject result = null;
        result = null;
        result = new TElPKCS11CryptoObject (cryptoProvider);
        return result;
    }

    /**
     * Creates an instance through the virtual class constructor, looked up by name.
     */
    public static TElPKCS11CryptoObject create(Class<? extends TElPKCS11CryptoObject> classReference, TElCustomCryptoProvider cryptoProvider) {
        VirtualClassMethodProcVar v = new VirtualClassMethodProcVar();
        TElPKCS11CryptoObject result = null;
        new VirtualClassMethodProcVar(classReference, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElCustomCryptoProvider.class}).fpcDeepCopy(v);
        result = v.invoke(cryptoProvider);
        return result;
    }

    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType {

        public VirtualClassMethodProcVar(Object pInst, String pMethName, Class[] pArgTypes) {
            super(pInst, pMethName, pArgTypes);
        }

        public VirtualClassMethodProcVar(TMethod pInst) {
            super(pInst);
        }

        public VirtualClassMethodProcVar() {
        }
        public final TElPKCS11CryptoObject invoke(TElCustomCryptoProvider cryptoProvider) {
            return (TElPKCS11CryptoObject)invokeObjectFunc(new Object[] {cryptoProvider});
        }
    }

    public static void fpc_init_typed_consts_helper() {

    }

    static {
        fpc_init_typed_consts_helper();
    }
}
