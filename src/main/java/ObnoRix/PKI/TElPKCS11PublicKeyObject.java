/*
 * Wraps a public-key object on a PKCS#11 token and exposes its subject and its encrypt, verify,
 * verify-detached, wrap and trusted flags as attributes. These are read and written through
 * TElPKCS11Utils, keyed by the module, the session handle and this object's handle. Each getter
 * either queries the token live or returns a field filled by readProperties, depending on
 * FUseCachedProperties. Setters write straight to the token (the trusted flag only outside
 * compatible mode) and leave the cached fields unchanged. createKeyMaterial builds key material
 * for FKeyType through a factory and binds it to the same session and object handles.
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
import org.freepascal.rtl.system;

public class TElPKCS11PublicKeyObject extends TElPKCS11KeyObject {
  /**
   * Cached subject bytes, written only by readProperties and Destroy; it stays null until
   * readProperties runs, so a cached getSubject before then returns null rather than an empty
   * array.
   */
  protected byte[] FPropSubject;
  /**
   * Cached boolean flags, each set by readProperties and returned by the matching getter when
   * FUseCachedProperties is true.
   */
  protected boolean FPropCanEncrypt;
  protected boolean FPropCanVerify;
  protected boolean FPropCanVerifyDetached;
  protected boolean FPropCanWrap;
  protected boolean FPropTrusted;
  
  @Override
  protected void init() {
    // Tags the object as a public key; FObjectClass holds the numeric class code 0x2 paired with
    // that type.
    FObjectType =
      TSBPKCS11ObjectType.otPublicKey;
    FObjectClass =
      (long)(0x2);
  }
  
  @Override
  protected void load() {
    super.load();
  }
  
  @Override
  protected void createKeyMaterial() {
    TElPublicKeyCryptoFactory Fac = null;
    // Earlier material is released first so rebuilding does not keep two instances; freeAndNil
    // takes the reference through a one-element array, so the slot is read back into the field
    // afterwards.
    if (FKeyMaterial != null) {
      Object[] keyMaterialRef = new Object[] {FKeyMaterial};
      SBUtils.freeAndNil(keyMaterialRef);
      FKeyMaterial = (TElKeyMaterial) keyMaterialRef[0];
    }
    // Only types accepted as public-key algorithms get new material; for any other type
    // FKeyMaterial keeps whatever the release above left in it.
    if (SBConstants.isPublicKeyAlgorithm(FKeyType)) {
      try {
        // The factory lives only for this call: the finally block frees it whether or not
        // createKeyInstance throws.
        Fac = new TElPublicKeyCryptoFactory(this.getSuitableCryptoProvider());
        try {
          FKeyMaterial =
            Fac.createKeyInstance(FKeyType);
        } finally {
          Object[] facRef = new Object[] {Fac};
          SBUtils.freeAndNil(facRef);
          Fac = (TElPublicKeyCryptoFactory) facRef[0];
        }
        
        // A null result is left unbound; non-null material gets the current session handle and
        // this object's handle so its operations address the same token object.
        if (FKeyMaterial != null) {
          ((TElPublicKeyMaterial)FKeyMaterial).
            setSessionHandle(FSession.getHandle());
          ((TElPublicKeyMaterial)FKeyMaterial).
            setKeyHandle(FHandle);
        }
      } catch (Exception e) {
        // The exception is rethrown only when defaultExceptionHandler returns true; otherwise it
        // is swallowed and FKeyMaterial may remain null.
        if (SBUtils.defaultExceptionHandler(e)) {
          throw e;
        }
      }
    }
  }
  
  @Override
  protected Class getClassType() {
    Class result = null;
    result = TElPKCS11PublicKeyObject.class;
    return result;
  }
  
  public final byte[] getSubject()
    {
    byte[] result = new byte[0];
    // Live mode reads attribute 0x101 with an empty array as the default passed to the helper;
    // cached mode returns FPropSubject as stored.
    if (!FUseCachedProperties) {
      result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule,
        FSession.getHandle(), FHandle,
        (long)(0x101), SBUtils.emptyArray());
    } else {
      result = FPropSubject;
    }
    return result;
  }
  public final void setSubject(final byte[] Value)
    {
    // Only the token is written; in cached mode getSubject keeps returning the old FPropSubject
    // until readProperties runs again.
    TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class, FModule,
      FSession.getHandle(), FHandle,
      (long)(0x101), Value);
  }
  
  public final boolean getCanEncrypt()
    {
    boolean result = false;
    if (!FUseCachedProperties) {
      // Reads attribute 0x104, passing false as the default value.
      result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule,
        FSession.getHandle(), FHandle,
        (long)(0x104), false);
    } else {
      result = FPropCanEncrypt;
    }
    return result;
  }
  public final void setCanEncrypt(final boolean Value)
    {
    TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule,
      FSession.getHandle(), FHandle,
      (long)(0x104), Value);
  }
  
  public final boolean getCanVerify()
    {
    boolean result = false;
    if (!FUseCachedProperties) {
      // Reads attribute 0x10B; getCanVerifyDetached uses 0x10A, so the two flags come from
      // different attributes.
      result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule,
        FSession.getHandle(), FHandle,
        (long)(0x10B), false);
    } else {
      result = FPropCanVerify;
    }
    return result;
  }
  public final void setCanVerify(final boolean Value)
    {
    TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule,
      FSession.getHandle(), FHandle,
      (long)(0x10B), Value);
  }
  
  public final boolean getCanVerifyDetached()
    {
    boolean result = false;
    if (!FUseCachedProperties) {
      result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule,
        FSession.getHandle(), FHandle,
        (long)(0x10A), false);
    } else {
      result = FPropCanVerifyDetached;
    }
    return result;
  }
  public final void setCanVerifyDetached(final boolean Value)
    {
    TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule,
      FSession.getHandle(), FHandle,
      (long)(0x10A), Value);
  }
  
  public final boolean getCanWrap()
    {
    boolean result = false;
    if (!FUseCachedProperties) {
      result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule,
        FSession.getHandle(), FHandle,
        (long)(0x106), false);
    } else {
      result = FPropCanWrap;
    }
    return result;
  }
  public final void setCanWrap(final boolean Value)
    {
    TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule,
      FSession.getHandle(), FHandle,
      (long)(0x106), Value);
  }
  
  public final boolean getTrusted()
    {
    boolean result = false;
    if (!FUseCachedProperties) {
      // In compatible mode attribute 0x86 is never queried and the flag reads as false.
      if (!FCompatibleMode) {
        result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule,
          FSession.getHandle(), FHandle,
          (long)(0x86), false);
      } else {
        result = false;
      }
    } else {
      result = FPropTrusted;
    }
    return result;
  }
  public final void setTrusted(final boolean Value)
    {
    // In compatible mode the write is skipped without error, so the call has no effect.
    if (!FCompatibleMode) {
      TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule,
        FSession.getHandle(), FHandle,
        (long)(0x86), Value);
    }
  }
  
  @Override
  public void Destroy() {
    {
      // The cached subject goes to releaseArray through a one-element holder, and the slot is
      // copied back into the field before the inherited teardown runs.
      byte[][] subjectRef = new byte[1][];
      system.fpc_initialize_array_dynarr(subjectRef, 0);
      subjectRef[0] = FPropSubject;
      SBUtils.releaseArray(subjectRef);FPropSubject = subjectRef[0];
    }
    super.Destroy();
  }
  
  @Override
  public void readProperties() {
    // Base attributes are read first; then each cached attribute is fetched once with the same
    // codes and defaults as the live getters, so both modes agree at the moment of this call.
    super.readProperties();
    FPropSubject = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule,
      FSession.getHandle(), FHandle,
      (long)(0x101), SBUtils.emptyArray());
    FPropCanEncrypt = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule,
      FSession.getHandle(), FHandle,
      (long)(0x104), false);
    FPropCanVerify = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule,
      FSession.getHandle(), FHandle,
      (long)(0x10B), false);
    FPropCanVerifyDetached = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule,
      FSession.getHandle(), FHandle,
      (long)(0x10A), false);
    FPropCanWrap = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule,
      FSession.getHandle(), FHandle,
      (long)(0x106), false);
    // Matches getTrusted: compatible mode caches false without touching the token.
    if (!FCompatibleMode) {
      FPropTrusted = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule,
        FSession.getHandle(), FHandle,
        (long)(0x86), false);
    } else {
      FPropTrusted = false;
    }
  }
  
  public TElPKCS11PublicKeyObject() {
    super();
  }
  
  public TElPKCS11PublicKeyObject(TElPKCS11Module Module, TElPKCS11SessionInfo Session,
    TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode,
    TElCustomCryptoProvider CryptoProvider) {
    super(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
  }
  
  private static final class CreateNoArgsProcVar extends FpcBaseProcVarType
  {
    public CreateNoArgsProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    
    public CreateNoArgsProcVar(TMethod meth) {
      super(meth);
    }
    
    public CreateNoArgsProcVar() {
    }
    
    public final TElPKCS11PublicKeyObject invoke()
    {
      TElPKCS11PublicKeyObject _result = null;
      Object[] args = new Object[0];
      _result = (TElPKCS11PublicKeyObject)invokeObjectFunc(args);
      return _result;
    }
  }
  
  /**
   * Target of the name-based call in create(Class); it ignores c and builds this class with the
   * no-argument constructor.
   */
  public static TElPKCS11PublicKeyObject create__fpcvirtualclassmethod__(final Class c) {
    Object result = null;
    result = new TElPKCS11PublicKeyObject();
    return (TElPKCS11PublicKeyObject) result;
  }
  
  /**
   * Builds a proc var naming create__fpcvirtualclassmethod__ with one Class parameter and c as its
   * target, deep-copies that binding into procVar, invokes it and casts the result.
   */
  public static TElPKCS11PublicKeyObject create(final Class c)
  {
    final CreateNoArgsProcVar procVar = new CreateNoArgsProcVar();
    new CreateNoArgsProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(procVar);
    TElPKCS11PublicKeyObject result = procVar.invoke();
    return (TElPKCS11PublicKeyObject)result;
  }
  
  private static final class CreateArgsProcVar extends FpcBaseProcVarType
  {
    public CreateArgsProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    
    public CreateArgsProcVar(TMethod meth) {
      super(meth);
    }
    
    public CreateArgsProcVar() {
    }
    
    /**
     * Packs the six constructor arguments in declaration order; Handle and CompatibleMode are
     * boxed as Long and Boolean, matching the long and boolean entries in the type list built by
     * create.
     */
    public final TElPKCS11PublicKeyObject invoke(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
    {
      TElPKCS11PublicKeyObject _result = null;
      Object[] args = new Object[6];
      args[0] = Module;
      args[1] = Session;
      args[2] = Slot;
      args[3] = Handle;
      args[4] = CompatibleMode;
      args[5] = CryptoProvider;
      _result = (TElPKCS11PublicKeyObject)invokeObjectFunc(args);
      return _result;
    }
  }
  
  public static TElPKCS11PublicKeyObject create__fpcvirtualclassmethod__(final Class c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider) {
    Object result = null;
    result = new TElPKCS11PublicKeyObject(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
    return (TElPKCS11PublicKeyObject) result;
  }
  
  public static TElPKCS11PublicKeyObject create(final Class c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
  {
    final CreateArgsProcVar procVar = new CreateArgsProcVar();
    // The type array mirrors the seven-parameter create__fpcvirtualclassmethod__ in order, since
    // the proc var is built from the method name together with these types.
    new CreateArgsProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TElPKCS11Module.class, TElPKCS11SessionInfo.class, TElPKCS11SlotInfo.class, long.class, boolean.class, TElCustomCryptoProvider.class}).fpcDeepCopy(procVar);
    TElPKCS11PublicKeyObject result = procVar.invoke(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
    return (TElPKCS11PublicKeyObject)result;
  }
  
  /**
   * Has no body; the static block calls it once when the class is initialised.
   */
  public static void fpc_init_typed_consts_helper()
  {}
  
  static 
  {
    fpc_init_typed_consts_helper();
  }
}
