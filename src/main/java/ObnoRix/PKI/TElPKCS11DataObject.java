/*
 * Wraps a PKCS#11 token object of type otData, object class 0, and exposes its application text,
 * object ID and value. Each getter either reads the attribute live from the token through
 * TElPKCS11Utils, using the module, session handle and object handle, or returns the copy that
 * readProperties stored when FUseCachedProperties is set. Setters write straight to the token and
 * leave the cached fields alone. The static create methods build instances by calling a method
 * reference bound to the class passed in.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElPKCS11DataObject extends TElPKCS11Object 
{
  /**
   * Cached text of attribute 16. readProperties fills it, and getApplication returns it only when
   * FUseCachedProperties is true.
   */
  protected String FPropApplication;
  /**
   * Cached bytes of attribute 18, returned by getObjectID in cached mode.
   */
  protected byte[] FPropObjectID;
  /**
   * Cached bytes of attribute 17, returned by getDataObjectValue in cached mode.
   */
  protected byte[] FPropValue;
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  /**
   * Sets the type tag and class number for this subclass: class 0 here, against 6 in the
   * domain-parameters subclass.
   */
  protected void init()
  {
    FObjectType = TSBPKCS11ObjectType.otData;
    FObjectClass = 0;
  }
  
  protected void load()
  {
    super.load();
  }
  
  protected Class getClassType()
  {
    Class<? extends TElPKCS11Object> result = null;
    result = TElPKCS11DataObject.class;
    return result;
  }
  
  public final String getApplication()
  {
    String result = "";
    // Live mode reads attribute 16 as UTF-8 bytes on every call, with an empty array as the
    // default, then decodes them to a string.
    if (!FUseCachedProperties) 
    {
      result = SBStrUtils.utf8ToStr(TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 16, SBUtils.emptyArray()));
    }
    else
    {
      result = FPropApplication;
    }
    return result;
  }
  
  public final void setApplication(String Value)
  {
    // FPropApplication is not updated, so in cached mode getApplication keeps returning the old
    // text until readProperties runs again.
    TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 16, SBStrUtils.strToUTF8(Value));
  }
  
  public final byte[] getObjectID()
  {
    byte[] result = new byte[0];
    if (!FUseCachedProperties) 
    {
      // In compatible mode the live read is skipped and the result stays the empty array it
      // started as; the cached path ignores this flag.
      if (!FCompatibleMode)
      {
        result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 18, SBUtils.emptyArray());
      }
    }
    else
    {
      result = FPropObjectID;
    }
    return result;
  }
  
  public final void setObjectID(byte[] Value)
  {
    // Compatible mode makes this a no-op, in line with getObjectID, which never reads this
    // attribute live in that mode.
    if (!FCompatibleMode)
    {
      TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 18, Value);
    }
  }
  
  /**
   * Backs getValue with the same live-or-cached choice as the other getters, using attribute 17.
   */
  protected final byte[] getDataObjectValue()
  {
    byte[] result = new byte[0];
    if (!FUseCachedProperties) 
    {      
      result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 17, SBUtils.emptyArray());
    }
    else
    {
      result = FPropValue;
    }
    return result;
  }
  
  public final void setValue(byte[] Value)
  {
    TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 17, Value);
  }
  
  /**
   * Clears the text cache. Then it passes each byte cache to SBUtils.releaseArrays in a one-slot
   * array and copies back whatever that call leaves in the slot, before the base class's Destroy
   * runs.
   */
  public void Destroy()
  {
    FPropApplication = "";
    byte[][] objectIds = new byte[1][];
    system.fpc_initialize_array_dynarr(objectIds, 0);
    byte[][] objectIdsAlias = objectIds;
    objectIdsAlias[0] = FPropObjectID;
    byte[][] values = new byte[1][];
    system.fpc_initialize_array_dynarr(values, 0);
    byte[][] valuesAlias = values;
    valuesAlias[0] = FPropValue;
    SBUtils.releaseArrays(objectIdsAlias, valuesAlias);
    FPropObjectID = objectIdsAlias[0];
    FPropValue = valuesAlias[0];
    super.Destroy();
  }
  
  /**
   * The base class fills its own caches first, then all three caches here are read from the token.
   * Run this before relying on cached mode, or the getters return the fields' Java default of
   * null.
   */
  public void readProperties()
  {
    super.readProperties();
    FPropApplication = SBStrUtils.utf8ToStr(TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 16, SBUtils.emptyArray()));
    FPropObjectID = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 18, SBUtils.emptyArray());
    FPropValue = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 17, SBUtils.emptyArray());
  }
  
  public final byte[] getValue()
  {
    byte[] result = new byte[0];
    result = getDataObjectValue();
    return result;
  }
  
  public TElPKCS11DataObject() {  }
  
  public TElPKCS11DataObject(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
  {
    super(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
  }
  
  /**
   * create(Class) reaches this method by its name. The Class argument is not read; it returns an
   * instance built with the no-argument constructor.
   */
  public static TElPKCS11DataObject create__fpcvirtualclassmethod__(Class c)
  {
    Object unused = null;
    TElPKCS11DataObject result = new TElPKCS11DataObject();
    return result;
  }
  
  /**
   * Builds a NoArgFactory bound to class c, the name create__fpcvirtualclassmethod__ and a single
   * Class parameter type. It deep-copies that into factory, invokes it with an empty argument
   * array and returns the cast result.
   */
  public static TElPKCS11DataObject create(Class c)
  {
    NoArgFactory factory = new NoArgFactory();
    Object unused = null;
    Class[] argTypes = new Class[1];
    argTypes[0] = Class.class;
    ((NoArgFactory) new NoArgFactory(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(factory);
    TElPKCS11DataObject result = ((NoArgFactory) factory).invoke(); 
    return result;
  }
  
  /**
   * Target of the seven-argument create; passes every argument except c on to the full
   * constructor.
   */
  public static TElPKCS11DataObject create__fpcvirtualclassmethod__(Class c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
  {
    Object unused = null;
    TElPKCS11DataObject result = new TElPKCS11DataObject(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
    return result;
  }
  
  /**
   * Takes the same path as create(Class), but the bound parameter list has seven types: Class
   * first, then the six constructor argument types in order. invoke supplies only the six values.
   */
  public static TElPKCS11DataObject create(Class c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
  {
    ArgsFactory factory = new ArgsFactory();
    Object unused = null;
    Class[] argTypes = new Class[7];
    Class[] argTypesAlias = argTypes;
    argTypesAlias[0] = Class.class;
    argTypesAlias[1] = TElPKCS11Module.class;
    argTypesAlias[2] = TElPKCS11SessionInfo.class;
    argTypesAlias[3] = TElPKCS11SlotInfo.class;
    argTypesAlias[4] = long.class;
    argTypesAlias[5] = boolean.class;
    argTypesAlias[6] = TElCustomCryptoProvider.class;
    ((ArgsFactory) new ArgsFactory(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(factory);
    TElPKCS11DataObject result = ((ArgsFactory) factory).invoke(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider); 
    return result;
  }
  
  public static void fpc_init_typed_consts_helper()  {  }
  
    /**
     * Typed wrapper over FpcBaseProcVarType whose invoke casts the call's result to
     * TElPKCS11DataObject.
     */
    private static final class NoArgFactory extends FpcBaseProcVarType
  {
    public NoArgFactory(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    
    public NoArgFactory(TMethod meth)
    {
      super(meth);
    }
    
    public NoArgFactory() {  }
    
    public final TElPKCS11DataObject invoke()
    {
      TElPKCS11DataObject result = null;
      Object[] args = new Object[0];
      Object[] argsAlias = args;
      result = (TElPKCS11DataObject) invokeObjectFunc(args);
      return result;
    }
  }
  
  /**
   * Works like NoArgFactory, but invoke packs the six constructor arguments into an Object array
   * in declaration order, boxing Handle and CompatibleMode.
   */
  private static final class ArgsFactory extends FpcBaseProcVarType
  {
    public ArgsFactory(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    
    public ArgsFactory(TMethod meth)
    {
      super(meth);
    }
    
    public ArgsFactory() {  }
    
    public final TElPKCS11DataObject invoke(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
    {
      TElPKCS11DataObject result = null;
      Object[] args = new Object[6];
      Object[] argsAlias = args;
      argsAlias[0] = Module;
      argsAlias[1] = Session;
      argsAlias[2] = Slot;
      argsAlias[3] = Handle;
      argsAlias[4] = CompatibleMode;
      argsAlias[5] = CryptoProvider;
      result = (TElPKCS11DataObject) invokeObjectFunc(args);
      return result;
    }
  }
}
