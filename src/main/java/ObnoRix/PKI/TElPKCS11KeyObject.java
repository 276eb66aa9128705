/*
 * Represents a key object reached through a PKCS#11 module and exposes its common key attributes.
 * Each attribute is either read live from the module through TElPKCS11Utils, using the module, the
 * session handle and the object handle, or taken from snapshot fields that readProperties fills
 * when the inherited FUseCachedProperties flag is set. Setters write straight to the module and
 * leave the snapshot fields unchanged. In compatible mode the start and end dates are neither read
 * nor written. Key material is built lazily on first request, and the static create methods look
 * up a method by name on a given class so a subclass can produce its own instances.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElKeyMaterial;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPKCS11KeyObject extends TElPKCS11Object
{
	/**
	 * Filled lazily by getKeyMaterial and dropped in Destroy.
	 */
	protected TElKeyMaterial FKeyMaterial;
	protected int FKeyType;
	/**
	 * Snapshot fields filled by readProperties and returned by the getters only while
	 * FUseCachedProperties is set.
	 */
	protected int FPropKeyType;
	protected int FPropPKCS11KeyType;
	protected byte[] FPropKeyID;
	protected Date FPropStartDate;
	protected Date FPropEndDate;
	protected boolean FPropDerive;
	protected boolean FPropLocal;

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * The material is built only on the first call. The base createKeyMaterial here does nothing,
	 * so the result stays null unless a subclass overrides it to assign FKeyMaterial.
	 */
	public final TElKeyMaterial getKeyMaterial() 
	{
		TElKeyMaterial result = null;
		if (FKeyMaterial == null)
		{
			createKeyMaterial();
		}

		result = FKeyMaterial;
		return result;
	}
	
	/**
	 * Hook for subclasses: getKeyMaterial returns FKeyMaterial right after this call, so an
	 * override has to assign that field.
	 */
	protected void createKeyMaterial()
	{
		
	}
	protected Class getClassType() 
	{
		Class result = null;
		result = TElPKCS11KeyObject.class;
		return result;
	}
	
	public final int getKeyType() 
	{
		int result = 0;
		if (!FUseCachedProperties)
		{
			// Reads the raw key type from the module with 0 as the default argument, narrows the
			// long to int and maps it to the library's own key type code.
			result = TElPKCS11Utils.convertPKCS11KeyTypeToSBBKeyType(TElPKCS11Utils.class, (int)TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
				FHandle, 256L /* CKA_KEY_TYPE */, 0L));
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
			result = TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
				FHandle, 256L /* CKA_KEY_TYPE */, 0L);
		}
		else
		{
			result = FPropPKCS11KeyType;
		}

		return result;
	}

	public final byte[] getKeyID() 
	{
		byte[] result = new byte[0];
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
				FHandle, 258L /* CKA_ID */, SBUtils.emptyArray());
		}
		else
		{
			// The cached ID is the same array that Destroy releases, and it is handed out without
			// copying.
			result = FPropKeyID;
		}

		return result;
	}
	
	/**
	 * Writes straight to the module even when cached properties are on, so getKeyID keeps
	 * returning the old cached ID until readProperties runs again.
	 */
	public final void setKeyID(byte[] Value) 
	{
		TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
			FHandle, 258L /* CKA_ID */, Value);
	}

	public final Date getStartDate() 
	{
		Date result = null;
		if (!FUseCachedProperties)
		{
			// In compatible mode the module is never asked for the date. The date built from OA
			// value 0 is returned instead, the same value readProperties stores in that mode.
			if (!FCompatibleMode)
			{
				result = TElPKCS11Utils.getDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
					FHandle, 272L /* CKA_START_DATE */, SBUtils.dateTimeFromOADate(0));
			}
			else
			{
				result = SBUtils.dateTimeFromOADate(0);
			}
		}
		else
		{
			result = FPropStartDate;
		}

		return result;
	}
	
	/**
	 * Does nothing in compatible mode, which matches getStartDate, since that getter never reads
	 * the stored value in this mode.
	 */
	public final void setStartDate(Date Value) 
	{
		if (!FCompatibleMode)
		{
			TElPKCS11Utils.setDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
			FHandle, 272L /* CKA_START_DATE */, Value);
		}
	}

	public final Date getEndDate() 
	{
		Date result = null;
		if (!FUseCachedProperties)
		{
			if (!FCompatibleMode)
			{
				result = TElPKCS11Utils.getDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
					FHandle, 273L /* CKA_END_DATE */, SBUtils.dateTimeFromOADate(0));
			}
			else
			{
				result = SBUtils.dateTimeFromOADate(0);
			}
		}
		else
		{
			result = FPropEndDate;
		}

		return result;
	}
	
	/**
	 * Like setStartDate, the write is skipped in compatible mode and the cached end date is not
	 * touched in any mode.
	 */
	public final void setEndDate(Date Value) 
	{
		if (!FCompatibleMode)
		{
			TElPKCS11Utils.setDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
			FHandle, 273L /* CKA_END_DATE */, Value);
		}
	}

	public final boolean getDerive() 
	{
		boolean result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
				FHandle, 268L /* CKA_DERIVE */, false);
		}
		else
		{
			result = FPropDerive;
		}

		return result;
	}
	
	/**
	 * Unlike the date setters, this writes in compatible mode too, and it leaves FPropDerive
	 * unchanged.
	 */
	public final void setDerive(boolean Value) 
	{
		TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
				FHandle, 268L /* CKA_DERIVE */, Value);
	}

	public final boolean getLocal() 
	{
		boolean result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
				FHandle, 355L /* CKA_LOCAL */, false);
		}
		else
		{
			result = FPropLocal;
		}

		return result;
	}
	
	/**
	 * Starts with no known object type and a class value with all 32 bits set.
	 */
	protected void init()
	{
		FObjectType = TSBPKCS11ObjectType.otUnknown;
		FObjectClass = 0xFFFFFFFFL;
	}
	
	protected void load()
	{
		super.load();
	}
	
	/**
	 * Drops the key material reference and releases the cached ID through a one-element holder, so
	 * releaseArray can replace the reference and the field takes back whatever it leaves. The
	 * superclass teardown runs last.
	 */
	public void Destroy()
	{
		FKeyMaterial = null;
		byte[][] keyIDRef = new byte[1][];
		keyIDRef[0] = FPropKeyID;
		SBUtils.releaseArray(keyIDRef);
		FPropKeyID = keyIDRef[0];
		super.Destroy();
	}
	
	public void readProperties()
	{
		// The superclass reads its own properties first, and then each key attribute is fetched
		// from the module.
		super.readProperties();
		FPropKeyType = TElPKCS11Utils.convertPKCS11KeyTypeToSBBKeyType(TElPKCS11Utils.class, (int)TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, FModule, 
			FSession.getHandle(), FHandle, 256L /* CKA_KEY_TYPE */, 0L));
		// The raw key type is fetched again rather than reused from the line above, and it is
		// narrowed to int to fit the field.
		FPropPKCS11KeyType = (int)TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 
			256L /* CKA_KEY_TYPE */, 0L);
		FPropKeyID = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 
			258L /* CKA_ID */, SBUtils.emptyArray());
		// Compatible mode skips both date reads and stores the OA-0 date for each, so the cached
		// getters and the live getters return the same value.
		if (!FCompatibleMode)
		{
			FPropStartDate = TElPKCS11Utils.getDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
			FHandle, 272L /* CKA_START_DATE */, SBUtils.dateTimeFromOADate(0));
			FPropEndDate = TElPKCS11Utils.getDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
				FHandle, 273L /* CKA_END_DATE */, SBUtils.dateTimeFromOADate(0));
		}
		else
		{
			FPropStartDate = SBUtils.dateTimeFromOADate(0);
			FPropEndDate = SBUtils.dateTimeFromOADate(0);
		}
		FPropDerive = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
				FHandle, 268L /* CKA_DERIVE */, false);
		FPropLocal = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
				FHandle, 355L /* CKA_LOCAL */, false);
	}

	public TElPKCS11KeyObject()
	{
		super();
	}

	public TElPKCS11KeyObject(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, 
		boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
	{
		super(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
	}

	/**
	 * Target of the name lookup in create(Class). A subclass that declares a static method with
	 * this name and parameter list gets its own type built instead.
	 */
	public static TElPKCS11KeyObject create__fpcvirtualclassmethod__(Class c)
	{
		TElPKCS11KeyObject result = new TElPKCS11KeyObject();
		return result;
	}

	// Virtual class constructor: dispatched by name on the given class
	public static TElPKCS11KeyObject create(Class c)
	{
		// An empty proc receives a deep copy of one bound to class c and the method name. The
		// result is cast, so the method found must return a TElPKCS11KeyObject or a subclass, or a
		// ClassCastException follows.
		VirtualCreateProc proc = new VirtualCreateProc();
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		new VirtualCreateProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
		TElPKCS11KeyObject result = proc.invoke();
		return result;
	}

	public static TElPKCS11KeyObject create__fpcvirtualclassmethod__(Class c, 
		TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, 
		boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
	{
		TElPKCS11KeyObject result = new TElPKCS11KeyObject(Module, Session, Slot, Handle, CompatibleMode, 
			CryptoProvider);
		return result;
	}

	// Virtual class constructor: dispatched by name on the given class
	public static TElPKCS11KeyObject create(Class c, TElPKCS11Module Module, 
		TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, 
		TElCustomCryptoProvider CryptoProvider)
	{
		VirtualCreateWithArgsProc proc = new VirtualCreateWithArgsProc();
		// These types pick the overload, so they must match its signature exactly, with the Class
		// parameter first and primitive long and boolean rather than their wrappers.
		Class[] argTypes = new Class[7];
		argTypes[0] = Class.class;
		argTypes[1] = TElPKCS11Module.class;
		argTypes[2] = TElPKCS11SessionInfo.class;
		argTypes[3] = TElPKCS11SlotInfo.class;
		argTypes[4] = long.class;
		argTypes[5] = boolean.class;
		argTypes[6] = TElCustomCryptoProvider.class;
		new VirtualCreateWithArgsProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
		TElPKCS11KeyObject result = proc.invoke(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	private static final class VirtualCreateProc extends FpcBaseProcVarType
	{
		public VirtualCreateProc(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProc(TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateProc()
		{
		}

		public final TElPKCS11KeyObject invoke()
		{
			TElPKCS11KeyObject result = null;
			Object[] args = new Object[0];
			result = (TElPKCS11KeyObject)invokeObjectFunc(args);
			return result;
		}
	}

	private static final class VirtualCreateWithArgsProc extends FpcBaseProcVarType
	{
		public VirtualCreateWithArgsProc(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateWithArgsProc(TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateWithArgsProc()
		{
		}

		public final TElPKCS11KeyObject invoke(TElPKCS11Module Module, TElPKCS11SessionInfo Session, 
			TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
		{
			TElPKCS11KeyObject result = null;
			// Handle and CompatibleMode are autoboxed to Long and Boolean, and the order follows
			// the target method's parameters after its Class parameter.
			Object[] args = new Object[6];
			args[0] = Module;
			args[1] = Session;
			args[2] = Slot;
			args[3] = Handle;
			args[4] = CompatibleMode;
			args[5] = CryptoProvider;
			result = (TElPKCS11KeyObject)invokeObjectFunc(args);
			return result;
		}
	}

}
