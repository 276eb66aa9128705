/*
 * Represents one certificate object on a PKCS#11 token and exposes six of its attributes: subject,
 * issuer, value, URL and two public-key hashes. Each getter either queries the module live, using
 * the session handle and this object's handle, or, when FUseCachedProperties is set, returns the
 * copy stored by readProperties, which reads the same attribute IDs in one pass. Of these
 * attributes, only the issuer has a setter here. The static create methods build instances through
 * FpcBaseProcVarType helpers bound to a named class method on a given class. Destroy releases the
 * cached buffers before the parent teardown.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPKCS11WTLSCertificateObject extends TElPKCS11CertificateObject
{
  /**
   * Cached attribute copies filled by readProperties and returned by the getters only when
   * FUseCachedProperties is true; FPropURL holds the already UTF-8-decoded text.
   */
  protected byte[] FPropSubject;
  protected byte[] FPropIssuer;
  protected byte[] FPropValue;
  protected String FPropURL;
  protected byte[] FPropSubjectPublicKeyHash;
  protected byte[] FPropIssuerPublicKeyHash;

  /**
   * Fixes the object type to otWTLSCertificate and the object class to 1 for every instance.
   */
  protected void init()
  {
    FObjectType = TSBPKCS11ObjectType.otWTLSCertificate;
    FObjectClass = 1L;
  }

  /**
   * Adds nothing to the parent's loading; the attributes here are read on demand or by
   * readProperties.
   */
  protected void load()
  {
    super.load();
  }

  protected Class getClassType()
  {
    Class Result = null;
    Result = TElPKCS11WTLSCertificateObject.class;
    return Result;
  }

  public final byte[] getSubject()
  {
    // The empty-array start value is always replaced, either by a live read of attribute 257 or by
    // the cached FPropSubject.
    byte[] Result = new byte[0];
    if (!FUseCachedProperties)
    {
      // The attribute ID must match the one readProperties uses, so the cached and live paths
      // return the same attribute.
      Result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 257L, SBUtils.emptyArray());
    }
    else
      Result = FPropSubject;
    return Result;
  }

  public final byte[] getIssuer()
  {
    byte[] Result = new byte[0];
    if (!FUseCachedProperties)
    {
      Result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 129L, SBUtils.emptyArray());
    }
    else
      Result = FPropIssuer;
    return Result;
  }

  public final void setIssuer(byte[] Value)
  {
    // Writes attribute 129 straight to the token and leaves FPropIssuer unchanged, so with caching
    // on, getIssuer keeps returning the value from the last readProperties call until it runs
    // again.
    TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 129L, Value);
  }

  public final byte[] getValue()
  {
    byte[] Result = new byte[0];
    if (!FUseCachedProperties)
    {
      Result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 17L, SBUtils.emptyArray());
    }
    else
      Result = FPropValue;
    return Result;
  }

  public final String getURL()
  {
    String Result = "";
    if (!FUseCachedProperties)
    {
      // The raw attribute bytes are decoded as UTF-8, the same conversion readProperties applies
      // before storing FPropURL.
      Result = SBStrUtils.utf8ToStr(TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 137L, SBUtils.emptyArray()));
    }
    else
      Result = FPropURL;
    return Result;
  }

  public final byte[] getSubjectPublicKeyHash()
  {
    byte[] Result = new byte[0];
    if (!FUseCachedProperties)
    {
      // Attribute 138 here; getIssuerPublicKeyHash differs only in reading 139 and using
      // FPropIssuerPublicKeyHash.
      Result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 138L, SBUtils.emptyArray());
    }
    else
      Result = FPropSubjectPublicKeyHash;
    return Result;
  }

  public final byte[] getIssuerPublicKeyHash()
  {
    byte[] Result = new byte[0];
    if (!FUseCachedProperties)
    {
      Result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 139L, SBUtils.emptyArray());
    }
    else
      Result = FPropIssuerPublicKeyHash;
    return Result;
  }

  public void Destroy()
  {
    {
      // Each field goes into a one-element holder so releaseArrays can replace the reference it
      // was given; whatever it leaves in each holder is copied back into the field afterwards.
      byte[][] subjectHolder = new byte[1][];
      subjectHolder[0] = FPropSubject;
      byte[][] issuerHolder = new byte[1][];
      issuerHolder[0] = FPropIssuer;
      byte[][] valueHolder = new byte[1][];
      valueHolder[0] = FPropValue;
      byte[][] subjectKeyHashHolder = new byte[1][];
      subjectKeyHashHolder[0] = FPropSubjectPublicKeyHash;
      byte[][] issuerKeyHashHolder = new byte[1][];
      issuerKeyHashHolder[0] = FPropIssuerPublicKeyHash;
      SBUtils.releaseArrays(subjectHolder,issuerHolder,valueHolder,subjectKeyHashHolder,issuerKeyHashHolder);
      FPropSubject = subjectHolder[0];
      FPropIssuer = issuerHolder[0];
      FPropValue = valueHolder[0];
      FPropSubjectPublicKeyHash = subjectKeyHashHolder[0];
      FPropIssuerPublicKeyHash = issuerKeyHashHolder[0];
      // The URL is a String rather than a buffer, so it is simply reset to empty instead of being
      // passed to releaseArrays.
      FPropURL = "";
    }
    // The parent teardown runs last, after this class has handled its own cached fields.
    super.Destroy();
  }

  public void readProperties()
  {
    // The parent's properties are read first; then six separate calls to the module fill the
    // cache, using the same attribute IDs as the live getters.
    super.readProperties();
    FPropSubject = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 257L, SBUtils.emptyArray());
    FPropIssuer = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 129L, SBUtils.emptyArray());
    FPropValue = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 17L, SBUtils.emptyArray());
    FPropURL = SBStrUtils.utf8ToStr(TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 137L, SBUtils.emptyArray()));
    FPropSubjectPublicKeyHash = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 138L, SBUtils.emptyArray());
    FPropIssuerPublicKeyHash = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 139L, SBUtils.emptyArray());
  }

  /**
   * Used by the one-argument create__fpcvirtualclassmethod__.
   */
  public TElPKCS11WTLSCertificateObject()
  {}

  public TElPKCS11WTLSCertificateObject(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
  {
    super(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
  }

  // Dispatches to create__fpcvirtualclassmethod__ on the given class via reflection
  public static TElPKCS11WTLSCertificateObject create(Class c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
  {
    TElPKCS11WTLSCertificateObject result = null;
    // pv starts empty and receives a deep copy of a temporary helper bound to class c and the
    // method name; argTypes lists the Class parameter first, followed by the six constructor
    // argument types.
    CreateWithArgsProcVar pv = new CreateWithArgsProcVar();
    Class[] argTypes = new Class[7];
    argTypes[0] = Class.class;
    argTypes[1] = TElPKCS11Module.class;
    argTypes[2] = TElPKCS11SessionInfo.class;
    argTypes[3] = TElPKCS11SlotInfo.class;
    argTypes[4] = long.class;
    argTypes[5] = boolean.class;
    argTypes[6] = TElCustomCryptoProvider.class;
    new CreateWithArgsProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
    // Only the six constructor arguments are passed to invoke; c is not among them.
    result = pv.invoke(Module,Session,Slot,Handle,CompatibleMode,CryptoProvider);
    return result;
  }

  public static TElPKCS11WTLSCertificateObject create__fpcvirtualclassmethod__(Class c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
  {
    TElPKCS11WTLSCertificateObject vResult = null;
    // c is not used; the result is always this class, built with the given arguments.
    vResult = new TElPKCS11WTLSCertificateObject(Module,Session,Slot,Handle,CompatibleMode,CryptoProvider);
    return vResult;
  }

  // Dispatches to create__fpcvirtualclassmethod__ on the given class via reflection
  public static TElPKCS11WTLSCertificateObject create(Class c)
  {
    TElPKCS11WTLSCertificateObject result = null;
    CreateProcVar pv = new CreateProcVar();
    Class[] argTypes = new Class[1];
    argTypes[0] = Class.class;
    new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }

  public static TElPKCS11WTLSCertificateObject create__fpcvirtualclassmethod__(Class c)
  {
    TElPKCS11WTLSCertificateObject vResult = null;
    // c is not used; returns a fresh instance from the no-argument constructor.
    vResult = new TElPKCS11WTLSCertificateObject();
    return vResult;
  }

  /**
   * Typed wrapper over FpcBaseProcVarType for the one-argument create path; invoke passes an empty
   * parameter array and casts the returned object to this class.
   */
  private static final class CreateProcVar extends FpcBaseProcVarType
  {
    public CreateProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }

    public CreateProcVar(TMethod meth)
    {
      super(meth);
    }

    public CreateProcVar()
    {}

    public final TElPKCS11WTLSCertificateObject invoke()
    {
      TElPKCS11WTLSCertificateObject result = null;
      Object[] vParams = new Object[0];
      result = (TElPKCS11WTLSCertificateObject) invokeObjectFunc(vParams);
      return result;
    }
  }

  /**
   * Same pattern for the six-argument create path; the cast in invoke fails if the bound method
   * returns another type.
   */
  private static final class CreateWithArgsProcVar extends FpcBaseProcVarType
  {
    public CreateWithArgsProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }

    public CreateWithArgsProcVar(TMethod meth)
    {
      super(meth);
    }

    public CreateWithArgsProcVar()
    {}

    public final TElPKCS11WTLSCertificateObject invoke(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
    {
      TElPKCS11WTLSCertificateObject result = null;
      Object[] vParams = new Object[6];
      vParams[0] = Module;
      vParams[1] = Session;
      vParams[2] = Slot;
      // Handle and CompatibleMode are boxed to Long and Boolean when stored in the Object array.
      vParams[3] = Handle;
      vParams[4] = CompatibleMode;
      vParams[5] = CryptoProvider;
      result = (TElPKCS11WTLSCertificateObject) invokeObjectFunc(vParams);
      return result;
    }
  }

  public static void fpc_init_typed_consts_helper()
  {}

  /**
   * Runs the empty typed-constant helper once, when the class is loaded.
   */
  static
  {
    fpc_init_typed_consts_helper();
  }

}
