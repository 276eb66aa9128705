/*
 * Represents one X.509 certificate object on a PKCS#11 token and exposes its attributes as byte
 * arrays, a string and an enum. Each getter either asks the token for the attribute through
 * TElPKCS11Utils, using the module, the session handle and the object handle, or returns the field
 * that readProperties filled when FUseCachedProperties is set. Setters write only to the token and
 * leave the cached fields untouched. When FCompatibleMode is set, the URL, both public key hashes
 * and the MIDP domain are never read from the token and come back empty or unspecified. Instances
 * are built either directly or through the reflective create factories.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElPKCS11X509CertificateObject extends TElPKCS11CertificateObject
{
  /**
   * Cached copies of token attributes: only readProperties assigns them and Destroy releases them,
   * and the getters return them only while FUseCachedProperties is true.
   */
  protected byte[] FPropSubject;
  protected byte[] FPropKeyID;
  protected byte[] FPropIssuer;
  protected byte[] FPropSerialNumber;
  protected byte[] FPropValue;
  protected String FPropURL;
  protected byte[] FPropSubjectPublicKeyHash;
  protected byte[] FPropIssuerPublicKeyHash;
  /**
   * Cached MIDP domain; unlike the array caches, Destroy does not touch it.
   */
  protected TSBPKCS11MIDPSecurityDomain FPropMIDPSecurityDomain;

/**
 * Overrides the base hook to set the type tag otX509Certificate and object class 1 for this
 * subclass.
 */
protected void init()
{
  this.FObjectType = TSBPKCS11ObjectType.otX509Certificate;
  this.FObjectClass = 1L;
}

/**
 * Adds no certificate-specific loading; all of it is done by the base load.
 */
protected void load()
{
	super.load();
}

/**
 * Returns this class literal rather than the runtime class, so a subclass that needs its own class
 * here must override it.
 */
protected Class getClassType()
{
  Class result = null;
  result = TElPKCS11X509CertificateObject.class;
  return result;
}

public final byte[] getSubject()
{
  // Live mode passes an empty array as the default, so a missing attribute yields an empty result.
  // Cached mode returns FPropSubject as it is, and that field stays null until readProperties
  // assigns it.
  byte[] result = {  };
	if (!this.FUseCachedProperties )
	{
    // Attribute 257 is the same code readProperties stores in FPropSubject, so the live and cached
    // paths see the same token value.
    result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 257L, SBUtils.emptyArray());
	}
	else
	{
    result = FPropSubject;
	}
  return result;
}

public final byte[] getKeyID()
{
  byte[] result = {  };
	if (!this.FUseCachedProperties )
	{
    result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 258L, SBUtils.emptyArray());
	}
	else
	{
    result = FPropKeyID;
	}
  return result;
}

/**
 * Writes attribute 258 straight to the token without updating FPropKeyID, so with cached
 * properties getKeyID keeps returning the old ID until readProperties runs again.
 */
public final void setKeyID( byte[] Value)
{
	TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 258L, Value);
}

public final byte[] getIssuer()
{
  byte[] result = {  };
	if (!this.FUseCachedProperties )
	{
    result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 129L, SBUtils.emptyArray());
	}
	else
	{
    result = FPropIssuer;
	}
  return result;
}

/**
 * Like setKeyID, this writes only to the token and leaves FPropIssuer unchanged until
 * readProperties runs.
 */
public final void setIssuer( byte[] Value)
{
	TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 129L, Value);
}

public final byte[] getSerialNumber()
{
  byte[] result = {  };
	if (!this.FUseCachedProperties )
	{
    result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 130L, SBUtils.emptyArray());
	}
	else
	{
    result = FPropSerialNumber;
	}
  return result;
}

/**
 * Writes only to the token; FPropSerialNumber keeps its earlier value until readProperties runs.
 */
public final void setSerialNumber( byte[] Value)
{
	TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 130L, Value);
}

/**
 * Reader behind the public getValue: it fetches attribute 17 live, or returns FPropValue when
 * properties are cached.
 */
protected final byte[] getCertValue()
{
  byte[] result = {  };
  result = SBUtils.emptyArray();
	if (!this.FUseCachedProperties )
	{
    result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 17L, SBUtils.emptyArray());
	}
	else
	{
    result = FPropValue;
	}
  return result;
}

public final String getURL()
{
  String result = "";
	if (!this.FUseCachedProperties )
	{
		// In compatible mode the URL attribute is not queried and an empty string is returned;
		// otherwise the attribute bytes are decoded as UTF-8.
		if (!this.FCompatibleMode )
		{
      result = SBStrUtils.utf8ToStr(TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 137L, SBUtils.emptyArray()));
		}
		else
		{
      result = "";
		}
	}
	else
	{
    result = FPropURL;
	}
  return result;
}

public final byte[] getSubjectPublicKeyHash()
{
  byte[] result = {  };
	if (!this.FUseCachedProperties )
	{
		// Compatible mode skips attribute 138 and returns an empty array, which matches what
		// readProperties caches in that mode.
		if (!this.FCompatibleMode )
		{
      result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 138L, SBUtils.emptyArray());
		}
		else
		{
      result = SBUtils.emptyArray();
		}
	}
	else
	{
    result = FPropSubjectPublicKeyHash;
	}
  return result;
}

public final byte[] getIssuerPublicKeyHash()
{
  byte[] result = {  };
	if (!this.FUseCachedProperties )
	{
		// Same rule as the subject hash: compatible mode never asks for attribute 139.
		if (!this.FCompatibleMode )
		{
      result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 139L, SBUtils.emptyArray());
		}
		else
		{
      result = SBUtils.emptyArray();
		}
	}
	else
	{
    result = FPropIssuerPublicKeyHash;
	}
  return result;
}

public final TSBPKCS11MIDPSecurityDomain getMIDPSecurityDomain()
{
  TSBPKCS11MIDPSecurityDomain result = TSBPKCS11MIDPSecurityDomain.msdUnspecified;
  int MidpDomain = 0;
	if (!this.FUseCachedProperties )
	{
		if (!this.FCompatibleMode )
		{
      // The attribute is fetched as an unsigned long with default 0 and narrowed to int. Values 1,
      // 2 and 3 map to manufacturer, operator and third party; anything else, including the
      // default 0 when the attribute is absent, falls through to msdUnspecified. For example, a
      // token value of 2 gives msdOperator.
      MidpDomain = (int) (TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 136L, 0L));
			switch (MidpDomain)
			{
			case 1:
        result = TSBPKCS11MIDPSecurityDomain.msdManufacturer;
			return result;
			case 2:
        result = TSBPKCS11MIDPSecurityDomain.msdOperator;
			return result;
			case 3:
        result = TSBPKCS11MIDPSecurityDomain.msdThirdParty;
			return result;
		}
		}
		// Reached in compatible mode and for any value the switch does not match.
		result = TSBPKCS11MIDPSecurityDomain.msdUnspecified;
	}
	else
	{
    result = FPropMIDPSecurityDomain;
	}
  return result;
}

public void Destroy()
{
	// finalization: each field is boxed so releaseArrays can clear it in place
  byte[][] subjectTmp = new byte[1][];
  system.fpc_initialize_array_dynarr(subjectTmp, 0);
  byte[][] subjectRef = subjectTmp;
  subjectRef[0] = FPropSubject;
  byte[][] keyIDTmp = new byte[1][];
  system.fpc_initialize_array_dynarr(keyIDTmp, 0);
  byte[][] keyIDRef = keyIDTmp;
  keyIDRef[0] = FPropKeyID;
  byte[][] issuerTmp = new byte[1][];
  system.fpc_initialize_array_dynarr(issuerTmp, 0);
  byte[][] issuerRef = issuerTmp;
  issuerRef[0] = FPropIssuer;
  byte[][] serialNumberTmp = new byte[1][];
  system.fpc_initialize_array_dynarr(serialNumberTmp, 0);
  byte[][] serialNumberRef = serialNumberTmp;
  serialNumberRef[0] = FPropSerialNumber;
  byte[][] valueTmp = new byte[1][];
  system.fpc_initialize_array_dynarr(valueTmp, 0);
  byte[][] valueRef = valueTmp;
  valueRef[0] = FPropValue;
  byte[][] subjectKeyHashTmp = new byte[1][];
  system.fpc_initialize_array_dynarr(subjectKeyHashTmp, 0);
  byte[][] subjectKeyHashRef = subjectKeyHashTmp;
  subjectKeyHashRef[0] = FPropSubjectPublicKeyHash;
  byte[][] issuerKeyHashTmp = new byte[1][];
  system.fpc_initialize_array_dynarr(issuerKeyHashTmp, 0);
  byte[][] issuerKeyHashRef = issuerKeyHashTmp;
  issuerKeyHashRef[0] = FPropIssuerPublicKeyHash;
  // Each holder is copied back into its field afterwards, because releaseArrays can only change
  // the holder slot and not the field itself.
  SBUtils.releaseArrays(subjectRef, keyIDRef, issuerRef, serialNumberRef, valueRef, subjectKeyHashRef, issuerKeyHashRef);
  FPropSubject = subjectRef[0];
  FPropKeyID = keyIDRef[0];
  FPropIssuer = issuerRef[0];
  FPropSerialNumber = serialNumberRef[0];
  FPropValue = valueRef[0];
  FPropSubjectPublicKeyHash = subjectKeyHashRef[0];
  FPropIssuerPublicKeyHash = issuerKeyHashRef[0];
  // The URL is a String, not an array, so it is reset directly instead of going through
  // releaseArrays.
  FPropURL = "";
	// The base teardown runs last, after this subclass has released its cached data.
	super.Destroy();
}

public void readProperties()
{
  int MidpDomain = 0;
	// Base properties are read first. Each attribute is then fetched with an empty-array default
	// and stored in its cache field.
	super.readProperties();
	this.FPropSubject = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 257L, SBUtils.emptyArray());
	this.FPropKeyID = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 258L, SBUtils.emptyArray());
	this.FPropIssuer = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 129L, SBUtils.emptyArray());
	this.FPropSerialNumber = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 130L, SBUtils.emptyArray());
	this.FPropValue = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 17L, SBUtils.emptyArray());
	if (!this.FCompatibleMode )
	{
		this.FPropURL = SBStrUtils.utf8ToStr(TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 137L, SBUtils.emptyArray()));
		this.FPropSubjectPublicKeyHash = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 138L, SBUtils.emptyArray());
		this.FPropIssuerPublicKeyHash = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 139L, SBUtils.emptyArray());
    // The switch returns as soon as it sets the domain. This works only because the MIDP domain is
    // the last value read, so any step added after the switch would be skipped for values 1 to 3.
    MidpDomain = (int) (TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, this.FModule, this.FSession.getHandle(), this.FHandle, 136L, 0L));
		switch (MidpDomain)
		{
		case 1:
      this.FPropMIDPSecurityDomain = TSBPKCS11MIDPSecurityDomain.msdManufacturer;
		return;
		case 2:
      this.FPropMIDPSecurityDomain = TSBPKCS11MIDPSecurityDomain.msdOperator;
		return;
		case 3:
      this.FPropMIDPSecurityDomain = TSBPKCS11MIDPSecurityDomain.msdThirdParty;
		return;
	}
    this.FPropMIDPSecurityDomain = TSBPKCS11MIDPSecurityDomain.msdUnspecified;
	}
	else
	{
    // Compatible mode caches the same empty values the live getters return in that mode, so cached
    // and live reads agree.
    this.FPropURL = "";
    this.FPropSubjectPublicKeyHash = SBUtils.emptyArray();
    this.FPropIssuerPublicKeyHash = SBUtils.emptyArray();
    this.FPropMIDPSecurityDomain = TSBPKCS11MIDPSecurityDomain.msdUnspecified;
	}
}

/**
 * Public entry to the certificate value; it follows the same cached-or-live choice as
 * getCertValue.
 */
public final byte[] getValue()
{
  byte[] result = {  };
  result = getCertValue();
  return result;
}

public TElPKCS11X509CertificateObject()
{
	super();
}

public TElPKCS11X509CertificateObject( TElPKCS11Module Module,  TElPKCS11SessionInfo Session,  TElPKCS11SlotInfo Slot,  long Handle,  boolean CompatibleMode,  TElCustomCryptoProvider CryptoProvider)
{
	super(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
}

public static TElPKCS11X509CertificateObject create(Class selfClass)
{
  // dispatch to the given class's own create__fpcvirtualclassmethod__
  VirtualCreateProc proc = new VirtualCreateProc();
  // Binds to the static create__fpcvirtualclassmethod__(Class) declared on selfClass, copies that
  // binding into proc and invokes it. A subclass that declares a method with this exact name and
  // signature gets its own instance type back.
  new VirtualCreateProc(selfClass, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(proc);
  TElPKCS11X509CertificateObject result = proc.invoke();
  return result;
}

public static TElPKCS11X509CertificateObject create__fpcvirtualclassmethod__(Class selfClass)
{
  TElPKCS11X509CertificateObject result = null;
  // The factory reached through create; selfClass is not used here.
  result = new TElPKCS11X509CertificateObject();
  return result;
}

public static TElPKCS11X509CertificateObject create(Class selfClass,  TElPKCS11Module Module,  TElPKCS11SessionInfo Session,  TElPKCS11SlotInfo Slot,  long Handle,  boolean CompatibleMode,  TElCustomCryptoProvider CryptoProvider)
{
  // dispatch to the given class's own create__fpcvirtualclassmethod__
  VirtualCreateArgsProc proc = new VirtualCreateArgsProc();
  // The parameter type list must match the target method exactly, including the primitive long and
  // boolean.
  new VirtualCreateArgsProc(selfClass, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElPKCS11Module.class, TElPKCS11SessionInfo.class, TElPKCS11SlotInfo.class, long.class, boolean.class, TElCustomCryptoProvider.class}).fpcDeepCopy(proc);
  TElPKCS11X509CertificateObject result = proc.invoke(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
  return result;
}

public static TElPKCS11X509CertificateObject create__fpcvirtualclassmethod__(Class selfClass,  TElPKCS11Module Module,  TElPKCS11SessionInfo Session,  TElPKCS11SlotInfo Slot,  long Handle,  boolean CompatibleMode,  TElCustomCryptoProvider CryptoProvider)
{
  TElPKCS11X509CertificateObject result = null;
  // Passes every argument unchanged to the full constructor.
  result = new TElPKCS11X509CertificateObject(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
  return result;
}

static public void fpc_init_typed_consts_helper()
{
}

static
{
	// The helper is empty, so class initialization does nothing beyond calling it.
	fpc_init_typed_consts_helper();
}

/**
 * Method-pointer wrapper used by create(Class); it calls the factory it was bound to and casts the
 * result to this class.
 */
static private final class VirtualCreateProc extends FpcBaseProcVarType
{
  public VirtualCreateProc(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}
  public VirtualCreateProc(TMethod meth){super(meth);}
  public VirtualCreateProc(){super();}
  public final TElPKCS11X509CertificateObject invoke() { Object[] stackArgs = new Object[0]; return (TElPKCS11X509CertificateObject) invokeObjectFunc(stackArgs); }
}

/**
 * Same wrapper for the six-argument factory; invoke packs the arguments in constructor order.
 */
static private final class VirtualCreateArgsProc extends FpcBaseProcVarType
{
  public VirtualCreateArgsProc(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}
  public VirtualCreateArgsProc(TMethod meth){super(meth);}
  public VirtualCreateArgsProc(){super();}
  public final TElPKCS11X509CertificateObject invoke( TElPKCS11Module Module,  TElPKCS11SessionInfo Session,  TElPKCS11SlotInfo Slot,  long Handle,  boolean CompatibleMode,  TElCustomCryptoProvider CryptoProvider) { Object[] stackArgs = new Object[]{Module, Session, Slot, Handle, CompatibleMode, CryptoProvider}; return (TElPKCS11X509CertificateObject) invokeObjectFunc(stackArgs); }
}

}
