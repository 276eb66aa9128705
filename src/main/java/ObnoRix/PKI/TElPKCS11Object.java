/*
 * Wraps one object handle inside a PKCS #11 session of a loaded module, and reads and writes its
 * attributes through TElPKCS11Utils calls that take the module and the session handle. The token,
 * private, modifiable, label and size getters query the token on every call. Once readProperties
 * has filled the cached fields and set FUseCachedProperties, they return those cached values
 * instead. clone serializes an attribute list into a native buffer and asks the library to copy
 * the object, then wraps the new handle through the static create dispatch for the class that
 * getClassType returns. Every attribute method dereferences FModule and FSession, so both must be
 * set first.
 */
package ObnoRix.PKI;

import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPKCS11Object extends TObject 
{

	  protected TElPKCS11Module FModule;
	  protected TElPKCS11SessionInfo FSession;
	  protected TElPKCS11SlotInfo FSlotInfo;
	  /**
	   * Handle of the object within FSession; load treats 0 as no object at all.
	   */
	  protected long FHandle;
	  protected TSBPKCS11ObjectType FObjectType;
	  protected long FObjectClass;
	  protected boolean FCompatibleMode;
	  protected TElCustomCryptoProvider FCryptoProvider;
	  
	  protected boolean FPropToken;
	  protected boolean  FPropPrivate;
	  protected boolean FPropModifiable;
	  protected String FPropLabel;
	  /**
	   * Holds -1 when readProperties could not obtain the size.
	   */
	  protected int FPropSize;
	  /**
	   * Set by readProperties and cleared only by init, so once the properties are cached they
	   * stay cached for the life of the instance.
	   */
	  protected boolean  FUseCachedProperties;

	  protected void init()
	  {
	    FObjectType = TSBPKCS11ObjectType.otUnknown;
	    // Starts as the all-ones 32-bit value; nothing in this class assigns it again.
	    FObjectClass = 4294967295L;
	    FUseCachedProperties = false;
	  }

	  protected void load()
	  {
	    // Fails if any of the three owners is missing or the handle is 0, which is the state the
	    // no-argument constructor leaves.
	    if ((this.FModule == null) || (this.FSession == null) || (this.FSlotInfo == null) || (this.FHandle == 0))
	      throw new EElPKCS11ModuleError("Object does not belong to any PKCS #11 session");
	  }

	  protected final TElPKCS11Object clone(boolean Token, boolean Private, boolean
	    Modifiable, TElPKCS11AttributeList Attributes)
	  {
	    TElPKCS11Object result = null;
	    byte AttrBuf[] = new byte[0];
	    JNI$Pointer DataPtr = null;
	    int AttrSize;
	    long hObject;
	    long AttrCount = 0L;
	    boolean ClearNeeded;
	    hObject = 0L;
	    // A caller-supplied list gets the three flag attributes appended and is left for the
	    // caller to free; otherwise a list is built with the module's alignment, pointer and long
	    // sizes and freed in the outer finally.
	    if (Attributes != null)
	      ClearNeeded = false;
	    else
	    {
	      Attributes = new TElPKCS11AttributeList(
	        FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(),
	        FModule.getPlatformLongIntSize());
	      ClearNeeded = true;
	    }
	    try
	    {
	      Attributes.add(1 /*CKA_TOKEN*/, Token);
	      Attributes.add(2 /*CKA_PRIVATE*/, Private);
	      Attributes.add(368 /*CKA_MODIFIABLE*/, Modifiable);
	      
	      AttrSize = 0;
	      // the first pass with a null pointer only computes the required buffer size
	      int[] sizeRef = new int[] { AttrSize };
	      Attributes.serialize(JNI$Pointer.getNull(), sizeRef);
	      AttrSize = sizeRef[0];
	      // The buffer is sized from the first pass, so the second serialize call has exactly the
	      // room it reported.
	      AttrBuf = (byte[]) system.fpc_setlength_dynarr_generic(AttrBuf, new byte[AttrSize], false, true);
          // The inner finally frees DataPtr whether or not the copy call succeeds.
          DataPtr = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(AttrBuf));
	      sizeRef[0] = AttrSize;
	      // The second pass writes the attributes into the native buffer, and sizeRef receives the
	      // size that was actually written.
	      Attributes.serialize(DataPtr, sizeRef);
	      AttrSize = sizeRef[0];
	      AttrCount = Attributes.getCount();
	      try
	      {
	        long[] handleRef = new long[] { hObject };
	        long rv = SBPKCS11Base.c_CopyObject(FModule.getHLib(), FSession.getHandle(),
	          FHandle, DataPtr, AttrCount, handleRef);
	        hObject = handleRef[0];
	        // The check runs after the new handle has been read back; if it throws, no wrapper is
	        // created and the exception leaves clone.
	        SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), (int)21, rv);
	      }
	      finally
	      {
	        if (!DataPtr.isNull())
	        {
	          DataPtr.free();
	        }
	      }
	    }
	    finally
	    {
	      if (ClearNeeded)
	      {
	        Object[] attrRef = new Object[] { Attributes };
	        SBUtils.freeAndNil(attrRef);
	        Attributes = (TElPKCS11AttributeList) attrRef[0];
	      }
	      AttrBuf = new byte[0];
	    }

	    // Because the class comes from getClassType, a subclass that overrides it gets a clone of
	    // its own type. The clone shares this object's module, session, slot, mode and provider.
	    result = create(getClassType(), FModule, FSession, FSlotInfo, hObject, FCompatibleMode, FCryptoProvider);
	    return result;
	  }

	  protected final TElCustomCryptoProvider getSuitableCryptoProvider()
	  {
	    TElCustomCryptoProvider result = null;
	    // With no provider assigned, the shared PKCS #11 provider is used.
	    if (FCryptoProvider == null)
	      result = SBCryptoProvPKCS11.pkcs11CryptoProvider();
	    else
	      result = FCryptoProvider;
	    return result;
	  }

	  /**
	   * Class that clone passes to create; subclasses return their own type here.
	   */
	  protected Class getClassType()
	  {
	    Class result = null;
	    result = TElPKCS11Object.class;
	    return result;
	  }

	  
	public final boolean getToken() 
	{
		boolean result = false;
		// A live read of CKA_TOKEN, with false as the default value.
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle,
					1 /*CKA_TOKEN*/, false);
		}
		else
		{
			result = FPropToken;
		}
		return result;
	}

	
	public final boolean getPrivate() 
	{
		boolean result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle,
					2 /*CKA_PRIVATE*/, false);
		}
		else
		{
			result = FPropPrivate;
		}
		return result;
	}

	public final boolean getModifiable() 
	{
		boolean result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle,
					368 /*CKA_MODIFIABLE*/, false);
		}
		else
		{
			result = FPropModifiable;
		}
		return result;
	}

	
	public final String getObjectLabel() 
	{
		String result = "";
		if (!FUseCachedProperties)
		{
			result = SBStrUtils.utf8ToStr(TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession
					.getHandle(), FHandle, 3 /*CKA_LABEL*/, SBUtils.emptyArray()));
		}
		else
		{
			result = FPropLabel;
		}
		return result;
	}

	
	/**
	 * The result is -1 when the library returns a nonzero code, or when an exception is swallowed
	 * because defaultExceptionHandler returned false. For example, rc 0 with size 2048 yields
	 * 2048. The cast to int wraps sizes above Integer.MAX_VALUE.
	 */
	public final int getObjectSize() 
	{
		int result = 0;
		long size = 0L;
		int rc = 0;
		if (!FUseCachedProperties)
		{
			try
			{
				size = 0;
				long[] sizeRef = new long[] { size };
				rc = (int) SBPKCS11Base.c_GetObjectSize(FModule.getHLib(), FSession.getHandle(), FHandle, sizeRef);
				size = sizeRef[0];
				if (rc != 0)
				{
					result = -1;
				}
				else
				{
					result = (int) size;
				}
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
				  throw e;
				result = -1;
			}
		}
		else
		{
			result = FPropSize;
		}
		return result;
	}

	/**
	 * The label is written to the token directly. FPropLabel is not updated, so after
	 * readProperties getObjectLabel keeps returning the earlier label.
	 */
	public final void setObjectLabel(String Value) 
	{
		TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 3 /* CKA_LABEL */,
				SBStrUtils.strToUTF8(Value));
	}

	
	/**
	 * FModule also stays null here, so attribute calls on such an instance fail until the fields
	 * are set.
	 */
	public TElPKCS11Object()
	{
		super();
	    FSession = null;
	    FSlotInfo = null;
	    FHandle = 0;
	    FCryptoProvider = null;
	    init();
	}

	public TElPKCS11Object(TElPKCS11Module Module, TElPKCS11SessionInfo Session,
	  TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
	{
		super();
	    FModule = Module;
	    FSession = Session;
	    FSlotInfo = Slot;
	    FHandle = Handle;
	    FCompatibleMode = CompatibleMode;
	    FCryptoProvider = CryptoProvider;
	    init();
	}

	
	/**
	 * Only drops the references; the token object and the session are not touched.
	 */
	@Override
	public void Destroy() {
		FModule = null;
	    FSession = null;
	    FSlotInfo = null;
	    FCryptoProvider = null;
	    super.Destroy();
	}
	
	/**
	 * The raw bytes are written as given. The overloads below encode an unsigned long or a boolean
	 * value instead.
	 */
	public final void setAttribute(long Attribute, byte[] Value)
	{
	    TElPKCS11Utils.setObjectAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, Attribute, Value);
	}

	public final void setAttribute(long Attribute, long Value)
	{
	    TElPKCS11Utils.setULongAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, Attribute, Value);
	}

	
	public final void setAttribute(long Attribute, boolean Value)
	{
	    TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, Attribute, Value);
	}

	public final void setAttributes(TElPKCS11AttributeList Attributes)
	{
	}

	
	/**
	 * Returns whatever getObjectAttribute returns for the attribute; the cached properties are not
	 * consulted.
	 */
	public final byte[] getAttribute(long Attribute)
	{
	    byte []result = new byte[0];
	    result = TElPKCS11Utils.getObjectAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, Attribute);
	    return result;
	}

	
	/**
	 * The flag is set before any attribute is read, so if a read throws, the getters already
	 * report the cached fields, some of which may still be unset.
	 */
	public void readProperties() 
	{
		long size;
		int rc;
		FUseCachedProperties = true;
		FPropToken = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle,
				1 /*CKA_TOKEN*/, false);
		FPropPrivate = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle,
				2 /*CKA_PRIVATE*/, false);
		FPropModifiable = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 368 /*CKA_MODIFIABLE*/, false);
		FPropLabel = SBStrUtils.utf8ToStr(TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle,
				3 /*CKA_LABEL*/, SBUtils.emptyArray()));
		try
		{
			size = 0;
			long[] sizeRef = new long[] { size };
			// The same size query as getObjectSize, with the same -1 fallback, but the result goes
			// to FPropSize.
			rc = (int) SBPKCS11Base.c_GetObjectSize(FModule.getHLib(), FSession.getHandle(), FHandle, sizeRef);
			size = sizeRef[0];
			if (rc != 0)
			{
				FPropSize = -1;
			}
			else
			{
				FPropSize = (int) size;
			}
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
			  throw e;
			FPropSize = -1;
		}
	}

	
	public TSBPKCS11ObjectType getObjectType() {
		TSBPKCS11ObjectType result = TSBPKCS11ObjectType.otUnknown;
		// FObjectType is set to otUnknown by init and is not changed anywhere in this class.
		result = FObjectType;
		return result;
	}

	
	public long getHandle() {
		long result =0;
		result = FHandle;
	    return result;
	}

	
	public TElPKCS11SessionInfo getSession() {
		TElPKCS11SessionInfo result=null;
	    result = FSession;
	    return result;
	}

	
	public TElCustomCryptoProvider getCryptoProvider() {
		TElCustomCryptoProvider result=null;
	    result = FCryptoProvider;
	    return result;
	}

	public void setCryptoProvider(TElCustomCryptoProvider __fpc_newval__) {
		FCryptoProvider = __fpc_newval__;
	}

	
		// dispatches to the create__fpcvirtualclassmethod__ of the given class
		public static TElPKCS11Object create(Class<? extends TElPKCS11Object> _ClassType) {
			CreateNoArgs pv = new CreateNoArgs();
			Class[] argTypes = new Class[] { Class.class };
			// A proc var built from the class, the method name and the argument types is copied
			// into pv, which then invokes it with an empty argument array.
			new CreateNoArgs(_ClassType, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
			return pv.invoke();
		}
		
		/**
		 * _ClassType is ignored; this version always returns a base instance built by the
		 * no-argument constructor.
		 */
		public static TElPKCS11Object create__fpcvirtualclassmethod__(Class<? extends TElPKCS11Object> _ClassType) {
			TElPKCS11Object result = null;
			result = new TElPKCS11Object();
			return result;
		}

		public static TElPKCS11Object create__fpcvirtualclassmethod__(Class<? extends TElPKCS11Object> _ClassType, TElPKCS11Module Module, TElPKCS11SessionInfo
				  Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider) {
				TElPKCS11Object result = null;
				// The handle is wrapped exactly as given and is not checked against the session
				// here.
				result = new TElPKCS11Object(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
				return result;
			}

		// dispatches to the create__fpcvirtualclassmethod__ of the given class
		public static TElPKCS11Object create(Class<? extends TElPKCS11Object> _ClassType, TElPKCS11Module Module, TElPKCS11SessionInfo
				  Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider) {
				CreateWithArgs pv = new CreateWithArgs();
				Class[] argTypes = new Class[] { Class.class, TElPKCS11Module.class, TElPKCS11SessionInfo.class,
						TElPKCS11SlotInfo.class, long.class, boolean.class, TElCustomCryptoProvider.class };
				// Same dispatch as the no-argument create, but the argument types list all seven
				// parameters so the longer overload is the one bound.
				new CreateWithArgs(_ClassType, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
				return pv.invoke(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
			}		

	public static void fpc_init_typed_consts_helper() {
	}

	static {
		// The helper is empty, so loading the class runs no extra setup.
		fpc_init_typed_consts_helper();
	}

	/**
	 * Typed wrapper whose invoke casts the result of invokeObjectFunc to TElPKCS11Object.
	 */
	private static final class CreateNoArgs extends FpcBaseProcVarType {

		public CreateNoArgs(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateNoArgs(TMethod meth) {
			super(meth);
		}

		public CreateNoArgs() {
		}

		public final TElPKCS11Object invoke() {
			TElPKCS11Object result = null;
			final Object[] args = new Object[] {  };
			result = (TElPKCS11Object) invokeObjectFunc(args);
			return result;
		}

	}

	private static final class CreateWithArgs extends FpcBaseProcVarType {

		public CreateWithArgs(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateWithArgs(TMethod meth) {
			super(meth);
		}
		
		public CreateWithArgs() {}

		public final TElPKCS11Object invoke(final TElPKCS11Module Module, 
				final TElPKCS11SessionInfo Session,
				final TElPKCS11SlotInfo Slot, final long Handle, 
				final boolean CompatibleMode, final 
				TElCustomCryptoProvider CryptoProvider) {
			TElPKCS11Object result = null;
			// The arguments are boxed in constructor order, so Handle becomes a Long and
			// CompatibleMode becomes a Boolean. The leading class argument is the bound instance,
			// not one of these entries.
			final Object[] args = new Object[] {Module, Session, Slot, Handle, CompatibleMode, CryptoProvider };
			result = (TElPKCS11Object) invokeObjectFunc(args);
			return result;
		}

	}

}
