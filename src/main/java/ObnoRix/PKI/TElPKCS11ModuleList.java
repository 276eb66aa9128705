/*
 * Keeps a shared, use-counted list of loaded PKCS#11 provider libraries, so loading the same
 * library name again returns the module object already in the list. Every loadModule overload ends
 * in the twelve-argument form. Under FRes's write lock, that form first looks for an existing
 * module and bumps its UseCount. If none is found, it loads the native library, runs C_Initialize
 * with fallbacks, checks the library info, enumerates the slots and adds the new module to FList.
 * unloadModule lowers UseCount and, at zero, finalizes, removes, frees and unloads the module;
 * clearList and Destroy use it to empty the list.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.JNI$CK_C_INITIALIZE_ARGS_NSS;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;

import org.freepascal.rtl.TObject;

public class TElPKCS11ModuleList extends TObject 
{

	/**
	 * Holds TElPKCS11Module entries; an entry leaves only through unloadModule once its UseCount
	 * reaches zero.
	 */
	ArrayList FList = new ArrayList();

	/**
	 * Write lock over FList and the modules' UseCount; every waitToWrite below is paired with done
	 * in a finally block.
	 */
	TElSharedResource FRes = new TElSharedResource();

	protected final void clearList() 
	{
		// Each call lowers item 0's UseCount by one and removes it only at zero, so a module
		// loaded three times is unloaded three times before the next entry is reached.
		while (FList.getCount() > 0) 
		{
			unloadModule((TElPKCS11Module) FList.getItem(0));
		}
	}

	public final int getModuleCount() 
	{
		int result = 0;

		result = FList.getCount();

		return result;
	}

	/**
	 * Index is passed straight to FList.getItem with no range check of its own.
	 */
	public final TElPKCS11Module getModule(int Index) 
	{
		TElPKCS11Module result = null;

		result = (TElPKCS11Module) FList.getItem(Index);

		return result;
	}

	@Override
	public void Destroy() 
	{
		// Modules are unloaded before FList and FRes are freed, because unloadModule uses both.
		clearList();
		{
			Object[] ObjectArray = new Object[] { FList };
			SBUtils.freeAndNil(ObjectArray);
			FList = (ArrayList) ObjectArray[0];
		}
		{
			Object[] ObjectArray = new Object[] { FRes };
			SBUtils.freeAndNil(ObjectArray);
			FRes = (TElSharedResource) ObjectArray[0];
		}
		super.Destroy();
	}

	public final TElPKCS11Module loadModule(String ModuleName, TSBPKCS11ProcAccess ProcAccess, boolean TrySingleThreadedMode, boolean AutoRefreshSlotInfo, boolean AutoDetectStructAlignment) 
	{
		TElPKCS11Module result = null;
		// Forwards with PreserveSettingsIfExists and OnDemandMode both false.
		result = loadModule(ModuleName, ProcAccess, TrySingleThreadedMode, AutoRefreshSlotInfo, false, false, AutoDetectStructAlignment);
		return result;
	}

	public final TElPKCS11Module loadModule(String ModuleName, TSBPKCS11ProcAccess ProcAccess, boolean TrySingleThreadedMode, boolean AutoRefreshSlotInfo, boolean PreserveSettingsIfExists, boolean AutoDetectStructAlignment) 
	{
		TElPKCS11Module result = null;
		result = loadModule(ModuleName, ProcAccess, TrySingleThreadedMode, AutoRefreshSlotInfo, PreserveSettingsIfExists, false, AutoDetectStructAlignment);
		return result;
	}

	public final TElPKCS11Module loadModule(String ModuleName, TSBPKCS11ProcAccess ProcAccess, 
		boolean TrySingleThreadedMode, boolean AutoRefreshSlotInfo, 
		boolean PreserveSettingsIfExists, boolean OnDemandMode, boolean AutoDetectStructAlignment) 
	{
		TElPKCS11Module result = null;
		// Forwards with no NSS parameters, implicit slot updates allowed and zero platform sizes;
		// zero sizes leave the module's own defaults in place (see the != 0 checks below).
		result = loadModule(ModuleName, ProcAccess, TrySingleThreadedMode, AutoRefreshSlotInfo, PreserveSettingsIfExists, OnDemandMode, null, false, 0, 0, 0, AutoDetectStructAlignment);
		return result;
	}

	public final TElPKCS11Module loadModule(String ModuleName, TSBPKCS11ProcAccess ProcAccess, 
									boolean TrySingleThreadedMode, boolean AutoRefreshSlotInfo, 
									boolean PreserveSettingsIfExists, boolean OnDemandMode, 
									TElPKCS11NSSParams NSSParams, boolean NoImplicitSlotInfoUpdates, 
									int PlatformPointerSize, int PlatformLongIntSize, int PlatformAlignment, boolean AutoDetectStructAlignment) 
	{
		long[] TempSlots = new long[0];
		TElPKCS11Module result = null;
		long libHandle = 0;
		TElPKCS11Module aModule = null;
		int i = 0;
		int j = 0;
		int rv = 0;
		TPKCS11Info info = null;
		JNI$Pointer infoPointer = null;
		TElPKCS11SlotInfo slotInfo = null;
		long SlotCount = 0;
		JNI$Pointer ArgPtr = null;
		JNI$Pointer initArgsPointer = null;
		boolean found = false;
		result = null;
		found = false;
		// The lookup takes the write lock rather than a read lock because a match changes
		// UseCount.
		FRes.waitToWrite();
		try 
		{
			for (i = 0; i <= (FList.getCount() - 1); ++i) 
			{
				// Names are compared after lower-casing, so "Lib.so" and "lib.so" resolve to one
				// entry.
				if (org.freepascal.rtl.system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElPKCS11Module)(FList.getItem(i))).Name), SBStrUtils.lowerCase(ModuleName)) == 0) 
				{
					result = (TElPKCS11Module) FList.getItem(i);
					// An on-demand module is kept uninitialized between uses, so it is initialized
					// here for the slot refresh and finalized again in the finally block below.
					if (((TElPKCS11Module)(result)).FOnDemandMode)
						((TElPKCS11Module)(result)).initModule();
					try 
					{
						for (j = 0; j <= (result.getSlotCount() - 1); ++j) 
						{
							// With PreserveSettingsIfExists true, slots keep the
							// AutoRefreshSlotInfo value chosen by whoever loaded the module first.
							if (!PreserveSettingsIfExists)
								result.getSlot(j).FAutoRefreshSupportedAlgorithms = AutoRefreshSlotInfo;
							// A slot whose refresh leaves the mechanisms alone gets them read
							// here.
							if (!result.FNoImplicitSlotInfoUpdates && !result.FOnDemandMode) 
							{
								result.getSlot(j).refresh();
								if (!result.getSlot(j).FAutoRefreshSupportedAlgorithms) 
								{
									try 
									{
										result.getSlot(j).refreshSupportedAlgorithms();
									}
									catch (Exception __Exception) 
									{
										// A failure while reading mechanisms is swallowed unless
										// defaultExceptionHandler returns true.
										if (SBUtils.defaultExceptionHandler(__Exception))
										{
											throw __Exception;
										}
									}
								}
							}
						}
					}
					finally 
					{
						if (result.FOnDemandMode)
							result.finalModule();
					}
					
					((TElPKCS11Module)(result)).UseCount = ((TElPKCS11Module)(result)).UseCount + 1;
					found = true;
					break;
				}
			}
		}
		finally 
		{
			FRes.done();
		}
		
		if (!found) 
		{
			info = new TPKCS11Info(PlatformAlignment, PlatformPointerSize, PlatformLongIntSize);
			
			// The third argument is 1 for fixed one-byte alignment and -1 for automatic detection;
			// the second is true only when ProcAccess has ordinal 3.
			if (!AutoDetectStructAlignment) 
			{
				// Load module with 1byte alignment settings
				libHandle = SBPKCS11Base.loadExternalModule(ModuleName, (ProcAccess).fpcOrdinal() == 3, 1);
			}
			else 
			{
				// Load module with auto alignment settings
				libHandle = SBPKCS11Base.loadExternalModule(ModuleName, (ProcAccess).fpcOrdinal() == 3, -1);
			}
			// A zero handle means nothing was loaded, so there is nothing to clean up before
			// throwing.
			if (libHandle == 0)
				throw new EElPKCS11ModuleError("PKCS#11 provider DLL could not be found or loaded", -1);
			aModule = new TElPKCS11Module();
			aModule.FProcAccess = ProcAccess;
			aModule.setAutoDetectStructAlignment(AutoDetectStructAlignment);
			aModule.FAutoRefreshSlotInfo = AutoRefreshSlotInfo;
			aModule.FNoImplicitSlotInfoUpdates = NoImplicitSlotInfoUpdates;
			aModule.FOnDemandMode = OnDemandMode;
			aModule.FInit = false;
			aModule.FHLib = libHandle;
			// A zero leaves the module's default; the values read back from the module afterwards
			// size the TPKCS11Info built after initialization.
			if (PlatformPointerSize != 0)
				aModule.setPlatformPointerSize(PlatformPointerSize);
			if (PlatformLongIntSize != 0)
				aModule.setPlatformLongIntSize(PlatformLongIntSize);
			if (PlatformAlignment != 0)
				aModule.setPlatformAlignment(PlatformAlignment);
			
			// NSS-style init arguments are used only when NSSParams is present and its NSS mode is
			// on.
			if ((NSSParams == null) || !NSSParams.getUseNSSMode()) // PKCS#11
			{
				aModule.FActualInitArgs = aModule.FInitArgs;
			}
			else 
			{
				aModule.FActualInitArgs = aModule.FInitArgsNSS;
			}
			
			// The first attempt asks for mutexes with flags 2.
			aModule.FActualInitArgs.useMutexes = true;
			aModule.FActualInitArgs.pReserved = 0;
			aModule.FActualInitArgs.flags = 2L;

			if ((NSSParams != null) && NSSParams.getUseNSSMode()) 
			{
				aModule.FNSSLibraryParams = NSSParams.getParamsString();
				((JNI$CK_C_INITIALIZE_ARGS_NSS)(aModule.FActualInitArgs)).LibraryParams = SBUtils.stringOfBytes(aModule.FNSSLibraryParams);
				((JNI$CK_C_INITIALIZE_ARGS_NSS)(aModule.FActualInitArgs)).pReserved = 0;
			}
			
			// Fallback chain: on result 10 or 7, retry without mutexes. If that fails the same way
			// and TrySingleThreadedMode is set, retry with flags 0, then with null arguments.
			// Results of the retries are masked to their low 16 bits.
			rv = (int) SBPKCS11Base.c_Initialize(libHandle, aModule.FActualInitArgs);
			if ((rv == 10) || (rv == 7)) 
			{
				aModule.FActualInitArgs.useMutexes = false;
				aModule.FActualInitArgs.flags = 2L;
				rv = (int) SBPKCS11Base.c_Initialize(libHandle, aModule.FActualInitArgs) & 0xFFFF;
				if ((rv == 10) || (rv == 7)) 
				{
					if (TrySingleThreadedMode) 
					{
						aModule.FActualInitArgs.useMutexes = false;
						aModule.FActualInitArgs.flags = 0;
						rv = (int) SBPKCS11Base.c_Initialize(libHandle, aModule.FActualInitArgs) & 0xFFFF;
						if ((rv == 10) || (rv == 7)) 
						{
							aModule.FActualInitArgs = null;
							rv = (int) SBPKCS11Base.c_Initialize(libHandle, null) & 0xFFFF;
						}
					}
				}
			}

			info = new TPKCS11Info(aModule.getPlatformAlignment(), aModule.getPlatformPointerSize(), aModule.getPlatformLongIntSize());

			try
			{
				infoPointer = info.getPointer();
				// Both 0 and 401 count as initialized. FInit is then set and rv is replaced by the
				// C_GetInfo result.
				if ((rv == 0) || (rv == 401)) {
					aModule.FInit = true;
					rv = (int) SBPKCS11Base.c_GetInfo(libHandle, infoPointer);
					info.deserialize();
				}
				
				// A library reporting a major version below 2 is rejected by forcing rv to 84.
				if ((rv == 0) && ((info.cryptokiVersion.Major & 0xFF) < 2))
					rv = 84;
				// On any nonzero rv the library is finalized (if it was initialized) and unloaded,
				// and the exception carries rv; for example, major version 1 throws with code 84.
				if (rv != 0) 
				{
					// C_Initialize was executed and lib was initialized. Finalize it by C_Finalize.
					if (aModule.FInit)
					     SBPKCS11Base.c_Finalize(libHandle, 0);
					SBPKCS11Base.unloadExternalModule(aModule.getHLib());
					aModule.FHLib = 0;
					throw new EElPKCS11ModuleError("PKCS#11 provider DLL function returned fatal error", rv);
				}
				// The description is taken from a 32-character fixed field of the info structure.
				aModule.FProviderDescription = SBPKCS11Base.getPKCS11String(info.libraryDescription, 32);
			}
			finally
			{
				{
					// info is freed on both the success and the throwing paths.
					Object[] ObjectArray = new Object[] { info };
					SBUtils.freeAndNil(ObjectArray);
					info = (TPKCS11Info) ObjectArray[0];
				}
			}

			SlotCount = 0;
			TempSlots = new long[0];
			
			//Step: Get number of slots
			// 1st Call: Ask for number of slots by providing NULL as a buffer
			long[] countHolder = new long[] { SlotCount };
			// First call of the two-call pattern: a null buffer returns only the count, and any
			// error is raised by pkcs11CheckError.
			SBPKCS11Base.pkcs11CheckError(aModule.getHLib(), 4, SBPKCS11Base.c_GetSlotList(aModule.getHLib(), false, JNI$Pointer.getNull(), countHolder));
			SlotCount = countHolder[0];
			
			if (SlotCount > 0) 
			{
				// 2nd Call: Once we have number of slots allocate an array and pass it

				ArgPtr = JNI$Pointer.allocateNativeArray((int)(SlotCount));

				try 
				{
					long[] countHolder2 = new long[] { SlotCount };
					// The second call may report a different count; that count bounds the loop
					// below. TempSlots is read before ArgPtr is freed.
					SBPKCS11Base.pkcs11CheckError(aModule.getHLib(), 4, SBPKCS11Base.c_GetSlotList(aModule.getHLib(), false, ArgPtr, countHolder2));
					SlotCount = countHolder2[0];
					TempSlots = ArgPtr.getNativeArrayAsLongs();
				}
				finally 
				{
					ArgPtr.free();
				}

				// Each slot gets a back reference to the module and is refreshed at once unless
				// NoImplicitSlotInfoUpdates is set.
				for (i = 0; i <= (SlotCount - 1); ++i) 
				{
					slotInfo = new TElPKCS11SlotInfo();
					aModule.FSlotList.add(slotInfo);
					slotInfo.FModule = aModule;
					slotInfo.FSlotID = TempSlots[i];
					slotInfo.FAutoRefreshSupportedAlgorithms = AutoRefreshSlotInfo;
					if (!NoImplicitSlotInfoUpdates)
						slotInfo.refresh();
				}
			}
			
			((TElPKCS11Module)(aModule)).Name = ModuleName;
			((TElPKCS11Module)(aModule)).UseCount = 1;
			// The lock is held only for the insertion. The new module starts with UseCount 1.
			FRes.waitToWrite();
			try 
			{
				FList.add(aModule);
			}
			finally 
			{
				FRes.done();
			}
			result = aModule;
			// An on-demand module is finalized right after loading and re-initialized on later
			// use, as in the lookup path above.
			if (OnDemandMode)
				((TElPKCS11Module)(aModule)).finalModule();
		}
	
		return result;
	}

	/**
	 * aModule must be non-null: a null reference throws NullPointerException at the UseCount
	 * update, and done still runs.
	 */
	public final void unloadModule(TElPKCS11Module aModule) 
	{
		long libHandle = 0;
		FRes.waitToWrite();
		try 
		{
			aModule.UseCount = aModule.UseCount - 1;
			if (aModule.UseCount == 0) 
			{
				// releaseSlots and C_Finalize run only when the module is marked initialized.
				if (aModule.FInit) 
				{
					aModule.releaseSlots();
					SBPKCS11Base.c_Finalize(aModule.getHLib(), 0);
					aModule.FInit = false;
				}
				// The handle is saved before the module object is freed, and the library is
				// unloaded last.
				libHandle = aModule.getHLib();
				FList.remove(aModule);
				{
					Object[] ObjectArray = new Object[] { aModule };
					SBUtils.freeAndNil(ObjectArray);
					aModule = (TElPKCS11Module) ObjectArray[0];
				}
				SBPKCS11Base.unloadExternalModule(libHandle);
			}
			
		}
		finally 
		{
			FRes.done();
		}
		
	}

	static 
	{
		// Runs the empty static-initialization helper below.
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() 
	{
	}
}
