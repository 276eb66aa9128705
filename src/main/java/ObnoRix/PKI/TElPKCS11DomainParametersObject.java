/*
 * Wraps a PKCS#11 token object of type otDomainParameters, object class 6, and exposes its key
 * type in two forms: the library's own key-type code and the raw token value. Both getters read
 * attribute 256 live through TElPKCS11Utils unless FUseCachedProperties is set; in that case they
 * return what readProperties stored. No setter is defined, so the key type is read-only here. The
 * static create methods build instances by calling a method reference bound to the class passed
 * in.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCustomCryptoProvider;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPKCS11DomainParametersObject extends TElPKCS11Object
{
  /**
   * Attribute 256 after convertPKCS11KeyTypeToSBBKeyType, cached by readProperties.
   */
  protected int FPropKeyType;
  /**
   * Raw attribute 256, narrowed to int when cached; getPKCS11KeyType widens it to long on return.
   */
  protected int FPropPKCS11KeyType;
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  /**
   * Sets the type tag and class number for this subclass: class 6 here, against 0 in the
   * data-object subclass.
   */
  protected void init()
  {
    FObjectType = TSBPKCS11ObjectType.otDomainParameters;
    FObjectClass = 6;
  }
  
  protected void load()
  {
    super.load();
  }
  
  protected Class getClassType()
  {
    Class<? extends TElPKCS11Object> result = null;
    result = TElPKCS11DomainParametersObject.class;
    return result;
  }
  
  public final int getKeyType()
  {
    int result = 0;
    if (!FUseCachedProperties)
    {
      // Queries the token on each call. It reads attribute 256 with 0 as the default, narrows the
      // long to int, then maps it to the library's key-type code.
      result = TElPKCS11Utils.convertPKCS11KeyTypeToSBBKeyType(TElPKCS11Utils.class,(int)TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 256, 0));
    }
    else
    {
      result = FPropKeyType;
    }
    return result;
  }
  
  public final long getPKCS11KeyType()
  {
    long result = 0;
    if (!FUseCachedProperties)
    {
      // The live path returns the attribute value as read, unconverted, with 0 as the default.
      result = TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 256, 0);
    }
    else
    {
      result = FPropPKCS11KeyType;
    }
    return result;
  }
  
  /**
   * Reads attribute 256 twice, once converted and once raw. Run this before relying on cached
   * mode, or the cached getters return the int fields' default of 0.
   */
  public void readProperties()
  {
    super.readProperties();
    FPropKeyType = TElPKCS11Utils.convertPKCS11KeyTypeToSBBKeyType(TElPKCS11Utils.class,(int)TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 256, 0));
    FPropPKCS11KeyType = (int)TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class,FModule, FSession.getHandle(), FHandle, 256, 0);
  }
  
  public TElPKCS11DomainParametersObject() {  }
  
  public TElPKCS11DomainParametersObject(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
  {
    super(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
  }
  
  /**
   * create(Class) reaches this method by its name. The Class argument is not read; it returns an
   * instance built with the no-argument constructor.
   */
  public static TElPKCS11DomainParametersObject create__fpcvirtualclassmethod__(Class c)
  {
    Object unused = null;
    TElPKCS11DomainParametersObject result = new TElPKCS11DomainParametersObject();
    return result;
  }
  
  /**
   * Binds a NoArgFactory to class c, the name create__fpcvirtualclassmethod__ and one Class
   * parameter type. It deep-copies that into factory, then invokes it with no arguments and
   * returns the cast result.
   */
  public static TElPKCS11DomainParametersObject create(Class c)
  {
    NoArgFactory factory = new NoArgFactory();
    Object unused = null;
    Class[] argTypes = new Class[1];
    argTypes[0] = Class.class;
    ((NoArgFactory) new NoArgFactory(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(factory);
    TElPKCS11DomainParametersObject result = ((NoArgFactory) factory).invoke(); 
    return result;
  }
  
  /**
   * Target of the seven-argument create; passes every argument except c on to the full
   * constructor.
   */
  public static TElPKCS11DomainParametersObject create__fpcvirtualclassmethod__(Class c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
  {
    Object unused = null;
    TElPKCS11DomainParametersObject result = new TElPKCS11DomainParametersObject(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
    return result;
  }
  
  /**
   * Takes the same path as create(Class), with seven bound parameter types, Class first and then
   * the constructor's six; invoke supplies only the six values.
   */
  public static TElPKCS11DomainParametersObject create(Class c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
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
    TElPKCS11DomainParametersObject result = ((ArgsFactory) factory).invoke(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider); 
    return result;
  }
  
  public static void fpc_init_typed_consts_helper()  {  }
  
  /**
   * Typed wrapper over FpcBaseProcVarType whose invoke casts the call's result to
   * TElPKCS11DomainParametersObject.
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
    
    public final TElPKCS11DomainParametersObject invoke()
    {
      TElPKCS11DomainParametersObject result = null;
      Object[] args = new Object[0];
      Object[] argsAlias = args;
      result = (TElPKCS11DomainParametersObject) invokeObjectFunc(args);
      return result;
    }
  }
  
  /**
   * invoke packs the six constructor arguments into an Object array in declaration order, boxing
   * Handle and CompatibleMode, before the call.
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
    
    public final TElPKCS11DomainParametersObject invoke(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
    {
      TElPKCS11DomainParametersObject result = null;
      Object[] args = new Object[6];
      Object[] argsAlias = args;
      argsAlias[0] = Module;
      argsAlias[1] = Session;
      argsAlias[2] = Slot;
      argsAlias[3] = Handle;
      argsAlias[4] = CompatibleMode;
      argsAlias[5] = CryptoProvider;
      result = (TElPKCS11DomainParametersObject) invokeObjectFunc(args);
      return result;
    }
  }
}
