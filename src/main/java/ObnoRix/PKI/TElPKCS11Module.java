/*
 * Wraps one loaded PKCS#11 provider library: it initializes the library, reads its description,
 * builds a list of slot objects, and opens, finds and closes sessions on those slots. initModule
 * must run before slots or sessions are used, because it fills FSlotList and sets FInit;
 * finalModule undoes the library initialization only when FInit is set. Native structures are
 * built with the platform pointer, long and alignment sizes kept here, so these settings must
 * match the provider before initModule or openSessionEx run. Slot and session objects are owned by
 * the two lists and freed by releaseSlots, closeSession or Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.JNI$CK_C_INITIALIZE_ARGS;
import ObnoRix.Base.JNI$CK_C_INITIALIZE_ARGS_NSS;
import ObnoRix.Base.JNI$PKCS11NotifyProc;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

// Description: ObnoRix PKCS#11 component

public class TElPKCS11Module extends TObject
{
	
	/**
	 * Handle of the provider library; each SBPKCS11Base call in this class receives it through
	 * getHLib.
	 */
	long FHLib;
	/**
	 * Not read or written anywhere in this class.
	 */
	int UseCount;
	String Name;
	boolean FInit;
	/**
	 * Open sessions; openSessionEx adds an entry before it talks to the token and removes it again
	 * if opening fails, and closeSession removes and frees one.
	 */
	ArrayList FSessionList;
	/**
	 * Slot objects owned by this module, in the order the library reported the slot IDs, so a slot
	 * index used by openSessionEx and initToken is a position in that order.
	 */
	ArrayList FSlotList;
	/**
	 * Sixteen random bytes filled in by the constructor.
	 */
	byte[] FUniqueID;
	boolean FAutoRefreshSlotInfo;
	/**
	 * When true, initModule assigns slot IDs but does not call refresh on each slot.
	 */
	boolean FNoImplicitSlotInfoUpdates;
	/**
	 * When true, openSessionEx opens no library session: it allows a single read-only session and
	 * only records its flags and a handle of 1.
	 */
	boolean FOnDemandMode;
	boolean FUseGetFunctionList;
	TSBPKCS11ProcAccess FProcAccess;
	JNI$CK_C_INITIALIZE_ARGS FInitArgs;
	JNI$CK_C_INITIALIZE_ARGS_NSS FInitArgsNSS;
	/**
	 * Arguments actually passed to c_Initialize; initModule rewrites its fields between retries
	 * and sets it to null before the last attempt.
	 */
	JNI$CK_C_INITIALIZE_ARGS FActualInitArgs;
	byte[] FNSSLibraryParams;
	
	boolean FAutoDetectStructAlignment;
	
	/**
	 * Pointer size in bytes
	 */
	int FPlatformPointerSize;
	
	/**
	 *  Long int size in bytes
	 */
	int FPlatformLongIntSize;
	
	/**
	 * Default alignment is 1 byte
	 */
	int FPlatformAlignment;
	
	/**
	 * PKCS#11 provider string 
	 */
	protected String FProviderDescription;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	/**
	 * Frees each slot object, always taking index 0, until the list is empty; the list object
	 * itself stays alive so initModule can fill it again.
	 */
	protected final void releaseSlots()
	{
		while (FSlotList.getCount() > 0)
		{
			((TElPKCS11SlotInfo)FSlotList.getItem(0)).Free();
			FSlotList.removeAt(0);
		}
	}
	
	/**
	 * Initializes the library with up to four attempts, rejects providers whose major version is
	 * below 2, stores the library description, then lists all slots and creates or updates one
	 * slot object per slot ID.
	 */
	protected final void initModule()
	{
		long[] pSlotList = new long[0];
		int i = 0, j = 0;
		TPKCS11Info Info = null;
		long pulCount = 0;
		JNI$Pointer pSlotListPin = null;
		TElPKCS11SlotInfo SlotInfo = null;
		boolean FirstCall = false;
		JNI$Pointer PInitArgs = null;
		JNI$Pointer PInfo = null;
		
		try
		{
			Info = null;
			
			// try to acquire multithreaded access by default
			if (FActualInitArgs != null)
			{
				FActualInitArgs.useMutexes = true;
				FActualInitArgs.pReserved = 0;
				FActualInitArgs.flags = SBPKCS11Common.SB_CKF_OS_LOCKING_OK;
			}
			
			// Only the low 16 bits of the return value are kept, so the codes compared below are
			// matched against that truncated value.
			j = ((int)SBPKCS11Base.c_Initialize(getHLib(), FActualInitArgs) & 0xFFFF);
			switch (j)
			{
				// Codes 10 and 7 lead to another attempt with mutexes off; the two nested retries
				// repeat this, first clearing the flags as well and finally passing no arguments
				// at all.
				case 10:
				case 7:
				// threading is not supported, try again without multithreaded
				// access
				{
					if (FActualInitArgs != null)
					{
						FActualInitArgs.useMutexes = false;
						FActualInitArgs.flags = SBPKCS11Common.SB_CKF_OS_LOCKING_OK;
					}
					
					j = ((int)SBPKCS11Base.c_Initialize(getHLib(), FActualInitArgs) & 0xFFFF);
					switch (j)
					{
						case 10:
						case 7:
						// threading is not supported, try again without multithreaded
						// access and without OS mutexes
						{
							if (FActualInitArgs != null)
							{
								FActualInitArgs.useMutexes = false;
								FActualInitArgs.pReserved = 0;
								FActualInitArgs.flags = 0;
							}
							
							j = ((int)SBPKCS11Base.c_Initialize(getHLib(), FActualInitArgs) & 0xFFFF);
							switch (j)
							{
								case 10:
								case 7:
								// no initialization arguments, in case of failure again
								{
									// Cleared so that the module remembers it was initialized
									// without arguments.
									FActualInitArgs = null;
									j = ((int)SBPKCS11Base.c_Initialize(getHLib(), null) & 0xFFFF);
								}
							}
						}
					}
				}
			}
			
			// The info structure is laid out with the current alignment and type sizes, so
			// c_GetInfo writes into a buffer that matches the provider's layout.
			Info = new TPKCS11Info(getPlatformAlignment(), getPlatformPointerSize(), getPlatformLongIntSize());
			
			try
			{
				switch (j)
				{
					// Code 401 is handled like success here; FInit is set before c_GetInfo so that
					// finalModule will call c_Finalize even if the checks below fail.
					case 0:
					case 401:
					// Read out the Info structure
					{
						FInit = true;
						PInfo = Info.getPointer();
						j = (int)SBPKCS11Base.c_GetInfo(getHLib(), PInfo);
						Info.deserialize();
						
						break;
					}
					
				}
				// A successful call that reports a major version below 2 is turned into code 84,
				// which sends it down the same error path as a failed call.
				if ((j == SBPKCS11Common.SB_CKR_OK) && ((Info.cryptokiVersion.Major & 255) < 2))
				{
					j = 84;
				}
				if (j != SBPKCS11Common.SB_CKR_OK)
				{
					// Finalizing before the throw leaves the library uninitialized, so a later
					// initModule can start over.
					finalModule();
					throw new EElPKCS11ModuleError("PKCS#11 provider DLL function returned fatal error", j);
				}
				// The description is read from the 32-byte field of the info structure.
				FProviderDescription = SBPKCS11Base.getPKCS11String(Info.libraryDescription, 32);
				
			}
			finally
			{
				{
					Object[] os = new Object[1];
					os[0] = Info;
					SBUtils.freeAndNil(os);
					Info = (TPKCS11Info)os[0];
				}
			}
			
			// modules can return zero here meaning no available slot
			pulCount = 0;
			pSlotList = new long[0];
			long hLib = getHLib();
			long hLib1 = getHLib();
			long[] ls = new long[1];
			ls[0] = pulCount;
			// First call passes a null buffer and only asks for the slot count; a count of zero
			// skips the whole slot setup and leaves the list unchanged.
			long c_GetSlotList = SBPKCS11Base.c_GetSlotList(hLib1, false, JNI$Pointer.getNull(), ls);
			pulCount = ls[0];
			SBPKCS11Base.pkcs11CheckError(hLib, 4, c_GetSlotList);
			if (pulCount > 0)
			{
				pSlotListPin = JNI$Pointer.allocateNativeArray((int)pulCount);
				try
				{
					long hLib2 = getHLib();
					long hLib3 = getHLib();
					long[] ls1 = new long[1];
					ls1[0] = pulCount;
					// Second call fills the native array; pulCount is read back because the
					// library may report a different count here.
					long c_GetSlotList1 = SBPKCS11Base.c_GetSlotList(hLib3, false, pSlotListPin, ls1);
					pulCount = ls1[0];
					SBPKCS11Base.pkcs11CheckError(hLib2, 4, c_GetSlotList1);
					pSlotList = pSlotListPin.getNativeArrayAsLongs();
					
				}
				finally
				{
					{
						pSlotListPin.free();
					}
				}
				
				// On a repeated call the existing slot objects are reused by position, so a
				// changed slot count cannot be matched up and is rejected.
				if ((FSlotList.getCount() != 0) && ((int)pulCount != FSlotList.getCount()))
				{
					throw new EElPKCS11Error("Number of available slots changed");
				}
				
				// An empty list means slot objects must be created; otherwise existing ones at the
				// same index only get their slot ID updated.
				FirstCall = (FSlotList.getCount() == 0);
				i = 0;
				// The decrement before the loop and the increment at its top visit indices 0 to
				// lastIndex; for pulCount 3 the body runs for i equal to 0, 1 and 2.
				int lastIndex = (int)(pulCount - 1);
				if (lastIndex >= i)
				{
					i--;
					do
					{
						i++;
						if (FirstCall == false)
						{
							SlotInfo = (TElPKCS11SlotInfo)FSlotList.getItem(i);
						}
						else
						{
							SlotInfo = new TElPKCS11SlotInfo();
							FSlotList.add(SlotInfo);
							// The back reference lets the slot call back into this module, for
							// example for the library handle.
							SlotInfo.FModule = this;
						}
						SlotInfo.FSlotID = pSlotList[i];
						SlotInfo.FAutoRefreshSupportedAlgorithms = true;
						if (FNoImplicitSlotInfoUpdates == false)
						{
							SlotInfo.refresh();
						}
					}
					while ( lastIndex > i);
				}
			}
			
		}
		finally
		{
			{
				pSlotList = new long[0];
			}
		}
		
	}
	
	/**
	 * Calls c_Finalize only while FInit is set and then clears it, so calling this twice finalizes
	 * once.
	 */
	protected final void finalModule()
	{
		if (FInit == true)
		{
			SBPKCS11Base.c_Finalize(getHLib(), 0L);
			FInit = false;
		}
		
	}
	
	/**
	 * Session info 
	 */
	public final TElPKCS11SessionInfo getSession(int Index)
	{
		TElPKCS11SessionInfo result = null;
		
		result = (TElPKCS11SessionInfo)FSessionList.getItem(Index);
		return result;
	}
	
	/**
	 * Number of sessions opened 
	 */
	public final int getSessionCount()
	{
		int i = 0;
		int result = i;
		
		result = FSessionList.getCount();
		return result;
	}
	
	/**
	 * Slot info 
	 */
	public final TElPKCS11SlotInfo getSlot(int Index)
	{
		TElPKCS11SlotInfo result = null;
		
		result = (TElPKCS11SlotInfo)FSlotList.getItem(Index);
		return result;
	}
	
	/**
	 * Slot count 
	 */
	public final int getSlotCount()
	{
		int i = 0;
		int result = i;
		
		result = FSlotList.getCount();
		return result;
	}
	
	/**
	 * Starts with alignment 1 and the pointer and long sizes of the running platform, automatic
	 * procedure access, GetFunctionList use and implicit slot refresh turned on, and no actual
	 * init arguments.
	 */
	public TElPKCS11Module()
	{
		TElPKCS11Module module = this;
		
		FSlotList = new ArrayList();
		FSessionList = new ArrayList();
		FAutoDetectStructAlignment = false;
		FPlatformAlignment = 1;
		FPlatformPointerSize = JNI$Pointer.getPlatformSize();
		FPlatformLongIntSize = JNI$Pointer.getPlatformLongIntSize();
		// Sizes the ID to 16 bytes, then fills all of them with random data using the array's own
		// length.
		FUniqueID = (byte[])system.fpc_setlength_dynarr_generic(FUniqueID, new byte[16], false, true);
		byte[] bs = FUniqueID;
		byte[ ] bs1 = FUniqueID;
		SBRandom.sbRndGenerate(bs, bs1 != null ? bs1.length : 0);
		FAutoRefreshSlotInfo = true;
		FNoImplicitSlotInfoUpdates = false;
		FUseGetFunctionList = true;
		FProcAccess = TSBPKCS11ProcAccess.ppaAuto;
		FInitArgs = new JNI$CK_C_INITIALIZE_ARGS();
		FInitArgsNSS = new JNI$CK_C_INITIALIZE_ARGS_NSS();
		FActualInitArgs = null;
	}
	
	
	/**
	 * Slot objects are freed before their list is freed, so none of them is lost; sessions still
	 * in the session list are not closed here.
	 */
	@Override
	public void Destroy()
	{
		releaseSlots();
		
		{
			Object[] os = new Object[1];
			os[0] = FSlotList;
			SBUtils.freeAndNil(os);
			FSlotList = (ArrayList)os[0];
		}
		
		{
			Object[] os = new Object[1];
			os[0] = FSessionList;
			SBUtils.freeAndNil(os);
			FSessionList = (ArrayList)os[0];
		}
		
		{
			Object[] os = new Object[1];
			os[0] = FInitArgs;
			SBUtils.freeAndNil(os);
			FInitArgs = (JNI$CK_C_INITIALIZE_ARGS)os[0];
		}
		
		{
			Object[] os = new Object[1];
			os[0] = FInitArgsNSS;
			SBUtils.freeAndNil(os);
			FInitArgsNSS = (JNI$CK_C_INITIALIZE_ARGS_NSS)os[0];
		}
		
		// The ID array is handed over in a one-element wrapper so releaseArray can clear the
		// reference, which is then written back to the field.
		byte[][] bs = new byte[1][];
		system.fpc_initialize_array_dynarr(bs, 0);
		bs[0] = FUniqueID;
		SBUtils.releaseArray(bs);
		FUniqueID = bs[0];
		super.Destroy();
	}
	
	/**
	 * Closes an opened PKCS#11 session 
	 */
	public final boolean closeSession(TElPKCS11SessionInfo SessionInfo)
	{
		int i = 0;
		boolean result = false;
		
		result = SessionInfo.close();
		FSessionList.remove(SessionInfo);
		
		{
			Object[] os = new Object[1];
			os[0] = SessionInfo;
			SBUtils.freeAndNil(os);
			SessionInfo = (TElPKCS11SessionInfo)os[0];
		}
		return result;
	}
	
	/**
	 * Opens and maintains a read-only or read-write session with the token of a specified slot
	 * 
	 * @param SlotIndex Slot index
	 * @param ReadOnly If true, only read-only access will be requested
	 * @param Consumer ElPKCS11Consumer component assigned to the session
	 * 
	 * @return Session info 
	 */
	public final TElPKCS11SessionInfo openSession(int SlotIndex, boolean ReadOnly, TElPKCS11Consumer Consumer)
	{
		TElPKCS11SessionInfo o = null;
		TElPKCS11SessionInfo result = null;
		
		// Always requests token notifications.
		result = openSessionEx(SlotIndex, ReadOnly, Consumer, true);
		return result;
	}
	
	/**
	 * Opens and maintains a read-only or read-write session with the token of a specified slot
	 * 
	 * @param SlotIndex Slot index
	 * @param ReadOnly If true, only read-only access will be requested
	 * @param Consumer ElPKCS11Consumer component assigned to the session
	 * @param RequestNotifications 
	 * 				if true, request event notifications from the token
	 * 
	 * @return Session info 
	 */
	public final TElPKCS11SessionInfo openSessionEx(int SlotIndex, boolean ReadOnly, TElPKCS11Consumer Consumer, boolean RequestNotifications)
	{
		TElPKCS11SessionInfo result = null;
		TElPKCS11SlotInfo SlotInfo = null;
		TPKCS11SessionInfo RSessionInfo = null;
		TElPKCS11SessionInfo o = null;
		long Flags = 0L;
		JNI$Pointer PSessionInfo = null;
		
		SBUtils.checkLicenseKey();
		if (SBUtils.swSPackageIncluded(1) == false)
		{
			throw (new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use."));
		}
		
		// Valid indices run from 0 to count - 1; with two slots, index 2 fails because 2 - 1 < 2.
		if ((SlotIndex < 0) || (FSlotList.getCount() - 1 < SlotIndex))
		{
			throw new EElPKCS11Error("Index out of bounds", -1);
		}
		else if ((FOnDemandMode == true) && (FSessionList.getCount() > 0))
		{
			throw new EElPKCS11Error("Only one session is allowed in on-demand mode");
		}
		else if ((FOnDemandMode == true) && (ReadOnly == false))
		{
			throw new EElPKCS11Error("Read-only sessions are only allowed in on-demand mode");
		}
		
		SlotInfo = (TElPKCS11SlotInfo)FSlotList.getItem(SlotIndex);
		
		// The serial session flag is always set; the read-write flag is added only when ReadOnly
		// is false.
		Flags = SBPKCS11Common.SB_CKF_SERIAL_SESSION;
		if (ReadOnly == false)
		{
			Flags |= SBPKCS11Common.SB_CKF_RW_SESSION;
		}
		
		TElPKCS11SessionInfo FSessionInfo = new TElPKCS11SessionInfo();
		try
		{
			// Listed before the library call, so every exit by exception must remove it again,
			// which the outer catch does.
			FSessionList.add(FSessionInfo);
			FSessionInfo.FSlot = SlotInfo;
			FSessionInfo.updateTokenInfo();
			// Records the requested mode on the slot; it is later forced to true if the token
			// reports write protection.
			SlotInfo.FReadOnly = ReadOnly;
			FSessionInfo.FOnDemandMode = FOnDemandMode;
			if (FOnDemandMode == false)
			{
				try
				{
					if (RequestNotifications == false)
					{
						long hLib = getHLib();
						long hLib1 = getHLib();
						long l = SlotInfo.FSlotID;
						long[] ls = new long[1];
						ls[0] = FSessionInfo.FHandle;
						long c_OpenSession = SBPKCS11Base.c_OpenSession(hLib1, l, Flags, JNI$Pointer.getNull(), null, ls);
						FSessionInfo.FHandle = ls[0];
						SBPKCS11Base.pkcs11CheckError(hLib, 12, c_OpenSession);
					}
					else
					{
						long hLib = getHLib();
						long hLib1 = getHLib();
						long l = SlotInfo.FSlotID;
						JNI$PKCS11NotifyProc proc = SBPKCS11Base.PKCS11NotifyCallbackEvent;
						long[] ls = new long[1];
						ls[0] = FSessionInfo.FHandle;
						// When notifications are requested, the consumer is passed as the
						// application pointer together with the shared notify callback, which
						// hands the notification to it.
						long c_OpenSession = SBPKCS11Base.c_OpenSession(hLib1, l, Flags, Consumer, proc, ls);
						FSessionInfo.FHandle = ls[0];
						SBPKCS11Base.pkcs11CheckError(hLib, 12, c_OpenSession);
					}
					
				}
				catch (EObnoRixError e)
				{
					// A write-protected token marks the slot read-only before the error
					// propagates, so a later attempt can request read-only access.
					if (e.getErrorCode() == SBPKCS11Common.SB_CKR_TOKEN_WRITE_PROTECTED)
					{
						SlotInfo.FReadOnly = true;
					}
					throw e;
				}
				
				// The session info is read into a structure built with the current platform sizes
				// and freed right after deserialization.
				RSessionInfo = new TPKCS11SessionInfo(getPlatformAlignment(), getPlatformPointerSize(), getPlatformLongIntSize());
				
				try
				{
					PSessionInfo = RSessionInfo.getPointer();
					SBPKCS11Base.pkcs11CheckError(getHLib(), 15, SBPKCS11Base.c_GetSessionInfo(getHLib(), FSessionInfo.getHandle(), PSessionInfo));
					RSessionInfo.deserialize();
					
				}
				finally
				{
					{
						Object[] os = new Object[1];
						os[0] = RSessionInfo;
						SBUtils.freeAndNil(os);
						RSessionInfo = (TPKCS11SessionInfo)os[0];
					}
				}
				
			}
			else
			{
				// No library call is made; the flags and notification choice are kept on the
				// session object.
				FSessionInfo.FOpenFlags = Flags;
				FSessionInfo.FHandle = 1;
				FSessionInfo.FRequestNotifications = RequestNotifications;
			}
			FSessionInfo.FConsumer = Consumer;
		}
		catch (java.lang.Throwable e)
		{
			// Catches every throwable, including errors from the inner catch, so a failed open
			// never leaves a half-built session in the list.
			FSessionList.remove(FSessionInfo);
			
			{
				Object[] os = new Object[1];
				os[0] = FSessionInfo;
				SBUtils.freeAndNil(os);
				FSessionInfo = (TElPKCS11SessionInfo)os[0];
			}
			throw e;
		}
		
		// The module link is set only after the session was opened without error.
		FSessionInfo.FModule = this;
		result = FSessionInfo;
		return result;
	}
	
	/**
	 * Returns session info by its handle 
	 */
	public final TElPKCS11SessionInfo getSessionByHandle(long Handle)
	{
		TElPKCS11SessionInfo result = null;
		
		int I = 0;
		
		
		result = null;
		I = 0;
		int i = getSessionCount() - 1;
		if (i >= I)
		{
			I--;
			do
			{
				I++;
				if (getSession(I).getHandle() == Handle)
				{
					result = getSession(I);
					break;
				}
			}
			while ( i > I);
		}
		
		return result;
	}
	
	/**
	 * Initializes or reinitializes token specified with the &lt;b&gt;SlotIndex&lt;/b&gt; parameter, using the &lt;b&gt;Pin&lt;/b&gt; as a security officer key, and &lt;b&gt;TokenLabel&lt;/b&gt; as its new label
	 * 
	 * @param SlotIndex Slot index
	 * @param Pin Security officer key
	 * @param TokenLabel New token label 
	 */
	public final void initToken(int SlotIndex, String Pin, String TokenLabel)
	{
		byte[] PinBuf = new byte[0];
		byte[] LabelBuf = new byte[0];
		
		TElPKCS11SlotInfo SlotInfo = null;
		
		JNI$Pointer PinPin;
		JNI$Pointer LabelPin = null;
		
		if ((SlotIndex < 0) || (FSlotList.getCount() - 1 < SlotIndex))
		{
			throw new EElPKCS11Error("Index out of bounds", -1);
		}
		
		SlotInfo = (TElPKCS11SlotInfo)FSlotList.getItem(SlotIndex);
		PinBuf = SBStrUtils.strToUTF8(Pin);
		LabelBuf = SBStrUtils.strToUTF8(TokenLabel);
		if ((LabelBuf != null ? LabelBuf.length : 0) < 32)
		{
			LabelBuf = SBUtils.suffixByteArray(LabelBuf, 32 - (LabelBuf != null ? LabelBuf.length : 0), (byte)' ');
		}
		
		if ((LabelBuf != null ? LabelBuf.length : 0) > 32)
		{
			LabelBuf = (byte[])system.fpc_setlength_dynarr_generic(LabelBuf, new byte[32], false, true);
		}
		// The nested try blocks free each native buffer even when the next allocation or
		// c_InitToken throws.
		PinPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(PinBuf));
		try
		{
			LabelPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(LabelBuf));
			try
			{
				SBPKCS11Base.pkcs11CheckError(getHLib(), 9, SBPKCS11Base.c_InitToken(getHLib(), SlotInfo.FSlotID, PinPin, PinBuf != null ? PinBuf.length : 0, LabelPin));
				
			}
			finally
			{
				{
					LabelPin.free();
				}
			}
			
		}
		finally
		{
			{
				PinPin.free();
			}
		}
		
	}
	
	/**
	 * Returns PKCS#11 provider string 
	 */
	public String getProviderDescription()
	{
		String result = "";
		
		result = FProviderDescription;
		return result;
	}
	
	public void setProviderDescription(String value)
	{
		FProviderDescription = value;
	}
	
	/**
	 * Returns the array held in the field itself, so changes made by the caller show up in the
	 * module.
	 */
	public byte[] getUniqueID()
	{
		byte[] result = new byte[0];
		
		result = FUniqueID;
		return result;
	}
	
	public long getHLib()
	{
		long result = 0;
		
		result = FHLib;
		return result;
	}
	
	public boolean getUseGetFunctionList()
	{
		boolean result = false;
		
		result = FUseGetFunctionList;
		return result;
	}
	
	public void setUseGetFunctionList(boolean value)
	{
		FUseGetFunctionList = value;
	}
	
	public TSBPKCS11ProcAccess getProcAccess()
	{
		TSBPKCS11ProcAccess result = TSBPKCS11ProcAccess.ppaAuto;
		
		result = FProcAccess;
		return result;
	}
	
	public void setProcAccess(TSBPKCS11ProcAccess value)
	{
		FProcAccess = value;
	}
	
	
	
	public boolean getAutoDetectStructAlignment()
	{
		boolean result = false;
		
		result = FAutoDetectStructAlignment;
		return result;
	}
	
	public void setAutoDetectStructAlignment(boolean value)
	{
		FAutoDetectStructAlignment = value;
	}
	
	
	/**
	 * Pointer size in bytes
	 */
	public int getPlatformPointerSize()
	{
		int result = 0;
		
		result = FPlatformPointerSize;
		return result;
	}
	
	/**
	 * Pointer size in bytes
	 */
	public void setPlatformPointerSize(int value)
	{
		FPlatformPointerSize = value;
	}
	
	/**
	 *  Long int size in bytes
	 */
	public int getPlatformLongIntSize()
	{
		int result = 0;
		
		result = FPlatformLongIntSize;
		return result;
	}
	
	/**
	 *  Long int size in bytes
	 */
	public void setPlatformLongIntSize(int value)
	{
		FPlatformLongIntSize = value;
	}
	
	/**
	 * Default alignment is 1 byte
	 */
	public int getPlatformAlignment()
	{
		int result = 0;
		
		result = FPlatformAlignment;
		return result;
	}
	
	/**
	 * Default alignment is 1 byte
	 */
	public void setPlatformAlignment(int value)
	{
		FPlatformAlignment = value;
	}
}
