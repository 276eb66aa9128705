/*
 * Wraps one private-key object on a PKCS#11 token and exposes its attributes as getters and
 * setters. When FUseCachedProperties is false, each getter queries the token through
 * TElPKCS11Utils. When it is true, the getter returns the field that readProperties last filled.
 * Setters always write to the token and never touch the cached fields, so with caching on, a read
 * after a write returns the old value until readProperties runs again. createKeyMaterial binds a
 * factory-made key-material object to this object's session and handle, and the static create
 * methods build instances through a class reference.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElPublicKeyMaterial;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Extends the generic key-object wrapper, which supplies the module, session, handle,
 * compatible-mode flag and cache switch used by every accessor here.
 */
public class TElPKCS11PrivateKeyObject extends TElPKCS11KeyObject
{
    /**
     * Cached subject buffer; it stays null until readProperties runs and is released in Destroy.
     */
    protected byte[] FPropSubject;
    /**
     * These cached flags are assigned only in readProperties. Until then they hold Java's default
     * false, which a getter returns when caching is on.
     */
    protected boolean FPropSensitive;
    protected boolean FPropCanDecrypt;
    protected boolean FPropCanSign;
    protected boolean FPropCanSignDetached;
    protected boolean FPropCanUnwrap;
    protected boolean FPropExtractable;
    protected boolean FPropAlwaysSensitive;
    protected boolean FPropNeverExtractable;
    /**
     * In compatible mode this field and FPropAlwaysAuthenticate are forced to false rather than
     * read from the token.
     */
    protected boolean FPropWrapWithTrusted;
    protected boolean FPropAlwaysAuthenticate;

    @Override
    protected void init()
    {
        // Sets both the enum object type and the numeric object class; nothing is read from the
        // token at this point.
        FObjectType = TSBPKCS11ObjectType.otPrivateKey;
        FObjectClass = 3L;
    }

    @Override
    protected void load()
    {
        // Adds nothing to the base loader. Private-key attributes come from readProperties or are
        // fetched on demand by the getters.
        super.load();
    }

    @Override
    protected void createKeyMaterial()
    {
        TElPublicKeyCryptoFactory Fac = null;
        // Any earlier key material is freed first. If the key type is not a public-key algorithm,
        // FKeyMaterial is left null when the method returns.
        if (FKeyMaterial != null)
        {
            // freeAndNil works on a one-element holder so it can clear the reference, and the
            // cleared value is copied back into the field.
            Object[] keyMaterialRef = new Object[] { FKeyMaterial };
            SBUtils.freeAndNil(keyMaterialRef);
            FKeyMaterial = (TElKeyMaterial)(keyMaterialRef[0]);
        }
        if (SBConstants.isPublicKeyAlgorithm(FKeyType))
        {
            try
            {
                // The factory is built for whichever provider getSuitableCryptoProvider picks.
                Fac = new TElPublicKeyCryptoFactory(getSuitableCryptoProvider());
                try
                {
                    FKeyMaterial = Fac.createKeyInstance(FKeyType);
                }
                finally
                {
                    // Freed in the finally block, so the factory is released whether
                    // createKeyInstance returns or throws.
                    Object[] factoryRef = new Object[] { Fac };
                    SBUtils.freeAndNil(factoryRef);
                    Fac = (TElPublicKeyCryptoFactory)(factoryRef[0]);
                }
                // createKeyInstance may return null; only non-null material gets the session
                // handle and this object's handle attached.
                if (FKeyMaterial != null)
                {
                    ((TElPublicKeyMaterial)(FKeyMaterial)).setSessionHandle(FSession.getHandle());
                    ((TElPublicKeyMaterial)(FKeyMaterial)).setKeyHandle(FHandle);
                }
            }
            catch (Exception e)
            {
                // The exception is rethrown only when defaultExceptionHandler returns true.
                // Otherwise it is swallowed, and FKeyMaterial keeps whatever was assigned before
                // the failure.
                if (SBUtils.defaultExceptionHandler(e))
                    throw e;
            }
        }
    }

    @Override
    protected Class getClassType()
    {
        Class<? extends TElPKCS11Object> result = null;
        // Reports this exact class as the runtime type of the wrapper.
        result = TElPKCS11PrivateKeyObject.class;
        return result;
    }

    /**
     * A live read passes an empty array as the default. A cached read returns the stored array
     * itself, which is null if readProperties has never run.
     */
    public final byte[] getSubject()
    {
        // This initial value is overwritten on both branches.
        byte[] result = new byte[0];
        if (!FUseCachedProperties)
            result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 257L, SBUtils.emptyArray());
        else
            result = FPropSubject;

        return result;
    }

    public final void setSubject(byte[] Value)
    {
        // Writes straight to the token, so a cached read keeps returning the previous subject
        // until readProperties is called.
        TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 257L, Value);
    }

    /**
     * Every boolean getter follows this pattern: a live query with false as the default, or the
     * cached flag. Each live call costs a round trip to the module.
     */
    public final boolean getSensitive()
    {
        boolean result = false;
        if (!FUseCachedProperties)
            result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 259L, false);
        else
            result = FPropSensitive;

        return result;
    }

    public final void setSensitive(boolean Value)
    {
        // Like every setter here, this changes only the token attribute and not FPropSensitive.
        TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 259L, Value);
    }

    public final boolean getCanDecrypt()
    {
        boolean result = false;
        if (!FUseCachedProperties)
            result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 261L, false);
        else
            result = FPropCanDecrypt;

        return result;
    }

    public final void setCanDecrypt(boolean Value)
    {
        TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 261L, Value);
    }

    public final boolean getCanSign()
    {
        boolean result = false;
        if (!FUseCachedProperties)
            result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 265L, false);
        else
            result = FPropCanSign;

        return result;
    }

    public final void setCanSign(boolean Value)
    {
        TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 265L, Value);
    }

    public final boolean getCanSignDetached()
    {
        boolean result = false;
        if (!FUseCachedProperties)
            result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 264L, false);
        else
            result = FPropCanSignDetached;

        return result;
    }

    public final void setCanSignDetached(boolean Value)
    {
        TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 264L, Value);
    }

    public final boolean getCanUnwrap()
    {
        boolean result = false;
        if (!FUseCachedProperties)
            result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 263L, false);
        else
            result = FPropCanUnwrap;

        return result;
    }

    public final void setCanUnwrap(boolean Value)
    {
        TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 263L, Value);
    }

    public final boolean getExtractable()
    {
        boolean result = false;
        if (!FUseCachedProperties)
            result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 354L, false);
        else
            result = FPropExtractable;

        return result;
    }

    public final void setExtractable(boolean Value)
    {
        TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 354L, Value);
    }

    /**
     * This and getNeverExtractable have no setters, so both attributes are read-only through this
     * class.
     */
    public final boolean getAlwaysSensitive()
    {
        boolean result = false;
        if (!FUseCachedProperties)
            result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 357L, false);
        else
            result = FPropAlwaysSensitive;

        return result;
    }

    public final boolean getNeverExtractable()
    {
        boolean result = false;
        if (!FUseCachedProperties)
            result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 356L, false);
        else
            result = FPropNeverExtractable;

        return result;
    }

    /**
     * In compatible mode a live read returns false without querying the token. A cached read
     * returns whatever readProperties stored, which is also false in that mode.
     */
    public final boolean getWrapWithTrusted()
    {
        boolean result = false;
        if (!FUseCachedProperties)
        {
            if (!FCompatibleMode)
                result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 528L, false);
            else
                result = false;
        }
        else
            result = FPropWrapWithTrusted;

        return result;
    }

    public final void setWrapWithTrusted(boolean Value)
    {
        // In compatible mode the call does nothing and gives no error, so the value is silently
        // dropped.
        if (!FCompatibleMode)
            TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 528L, Value);
    }

    /**
     * Follows the same compatible-mode rule as getWrapWithTrusted, using attribute id 514 instead
     * of 528.
     */
    public final boolean getAlwaysAuthenticate()
    {
        boolean result = false;
        if (!FUseCachedProperties)
        {
            if (!FCompatibleMode)
                result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 514L, false);
            else
                result = false;
        }
        else
            result = FPropAlwaysAuthenticate;

        return result;
    }

    public final void setAlwaysAuthenticate(boolean Value)
    {
        // Ignored in compatible mode, the same as setWrapWithTrusted.
        if (!FCompatibleMode)
            TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 514L, Value);
    }

    @Override
    public void Destroy()
    {
        // The subject buffer is released through a one-element holder so the field can be reset
        // before the base destructor runs.
        byte[][] subjectRef = new byte[][] { FPropSubject };
        SBUtils.releaseArray(subjectRef);
        FPropSubject = subjectRef[0];
        super.Destroy();
    }

    @Override
    public void readProperties()
    {
        // Base attributes are refreshed first, then each private-key attribute is read with the
        // same ids and defaults the live getters use.
        super.readProperties();
        // attribute ids are PKCS#11 CKA_* values
         FPropSubject = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 257L, SBUtils.emptyArray());
         FPropSensitive = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 259L, false);
         FPropCanDecrypt = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 261L, false);
         FPropCanSign = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 265L, false);
         FPropCanSignDetached = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 264L, false);
         FPropCanUnwrap = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 263L, false);
         FPropExtractable = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 354L, false);
         FPropAlwaysSensitive = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 357L, false);
         FPropNeverExtractable = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 356L, false);
        // Compatible mode skips the two attributes whose live getters also report false, so cached
        // and live reads agree.
        if (!FCompatibleMode)
        {
             FPropWrapWithTrusted = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 528L, false);
             FPropAlwaysAuthenticate = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 514L, false);
        }
        else
        {
             FPropWrapWithTrusted = false;
             FPropAlwaysAuthenticate = false;
        }
    }

    /**
     * Leaves the module, session and handle unset, so accessors must not be used on an instance
     * made this way until those are supplied.
     */
    public TElPKCS11PrivateKeyObject()
    {
    	super();
    }

    /**
     * Passes every argument to the base key-object constructor unchanged.
     */
    public TElPKCS11PrivateKeyObject(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
    {
    	super(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
    }

    /**
     * Target that create looks up by name. It ignores c and always builds this exact class.
     */
    public static TElPKCS11PrivateKeyObject create__fpcvirtualclassmethod__(Class c)
    {
        TElPKCS11PrivateKeyObject result = new TElPKCS11PrivateKeyObject();
        return result;
    }

    /**
     * Binds a proc var to ClassType and the method name, deep-copies it into a fresh instance,
     * then invokes that copy.
     */
    public static TElPKCS11PrivateKeyObject create(Class ClassType)
    {
        // This local proc-var type exists only to give the lookup a typed invoke returning a
        // private-key object.
        class CreateNoArgsProcVar extends FpcBaseProcVarType
        {
            
            public CreateNoArgsProcVar(Object Instance, String MethodName, Class[] ParamTypes)
            {
                super(Instance, MethodName, ParamTypes);
            }

            
            public CreateNoArgsProcVar(TMethod meth)
            {
                super(meth);
            }

            
            public CreateNoArgsProcVar()
            {
                super();
            }

			/**
			 * Passes an empty argument array and casts the returned object to this class.
			 */
			public final TElPKCS11PrivateKeyObject invoke()
            {
                TElPKCS11PrivateKeyObject result = null;
                Object[] args = new Object[0];
                result = (TElPKCS11PrivateKeyObject) invokeObjectFunc(args);
                return result;
            }

        }

        // the factory method is resolved by name on the given class reference
        CreateNoArgsProcVar procVar = new CreateNoArgsProcVar();
        (new CreateNoArgsProcVar(ClassType, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(procVar);
        // Whatever the resolved factory returns is passed back unchanged.
        TElPKCS11PrivateKeyObject result = procVar.invoke();
        return result;
    }

    /**
     * Same as the no-argument factory target, but it forwards the module, session, slot, handle,
     * mode and provider to the full constructor.
     */
    public static TElPKCS11PrivateKeyObject create__fpcvirtualclassmethod__(Class c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
    {
        TElPKCS11PrivateKeyObject result = new TElPKCS11PrivateKeyObject(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
        return result;
    }

    /**
     * Works like the no-argument create, but resolves the overload that takes the class plus all
     * six construction arguments.
     */
    public static TElPKCS11PrivateKeyObject create(Class ClassType, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
    {
        class CreateArgsProcVar extends FpcBaseProcVarType
        {
            
            public CreateArgsProcVar(Object Instance, String MethodName, Class[] ParamTypes)
            {
                super(Instance, MethodName, ParamTypes);
            }

            
            public CreateArgsProcVar(TMethod meth)
            {
                super(meth);
            }

            
            public CreateArgsProcVar()
            {
                super();
            }

			public final TElPKCS11PrivateKeyObject invoke(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
            {
                TElPKCS11PrivateKeyObject result = null;
                // Handle and CompatibleMode are boxed here. The slot order must follow the
                // parameter-type list used when the proc var is built.
                Object[] args = new Object[6];
                args[0] = Module;
                args[1] = Session;
                args[2] = Slot;
                args[3] = Handle;
                args[4] = CompatibleMode;
                args[5] = CryptoProvider;
                result = (TElPKCS11PrivateKeyObject) invokeObjectFunc(args);
                return result;
            }

        }

        // An empty proc var receives the deep copy of the lookup result before it is invoked.
        CreateArgsProcVar procVar = new CreateArgsProcVar();
        (new CreateArgsProcVar(ClassType, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElPKCS11Module.class, TElPKCS11SessionInfo.class, TElPKCS11SlotInfo.class, long.class, boolean.class, TElCustomCryptoProvider.class})).fpcDeepCopy(procVar);
        // The caller's six arguments go through the proc var to the factory and then to the
        // constructor.
        TElPKCS11PrivateKeyObject result = procVar.invoke(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
        return result;
    }

    static
    {
        // Runs the typed-constant helper once when the class is loaded.
        fpc_init_typed_consts_helper();
    }

    /**
     * The helper body is empty, so class loading does no further setup here.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

}
