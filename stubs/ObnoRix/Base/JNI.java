/* Stand-in for ObnoRix.Base.JNI (absent here), the base library's native bridge.
   The Windows HID part: the hid.dll, setupapi.dll and kernel32.dll functions SBHIDWin calls. These
   machines have no Windows host, so each call is answered by StandInWinHID, a plain stand-in of
   that host with one FIDO U2F token attached.
   The PKCS#11 part goes to a PKCS#11 module through JNA: loadExternalModule loads the library and
   takes its C_GetFunctionList table (or, for a "relaxed" load, the C_* symbols by name), and every
   c_* wrapper calls the table's function with CK_ULONGs as native longs, JNI$Pointer blocks as
   pointers and one-element long arrays as CK_ULONG_PTR in/out values. The bridge's own structures
   (the function table, CK_C_INITIALIZE_ARGS) follow the platform's natural alignment; Windows'
   cryptoki packs them to one byte. With JNA loaded the bridge reports itself initialized. */
package ObnoRix.Base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.sun.jna.Callback;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

public class JNI {
    public static boolean isInitialized() {
        return true;
    }

    public static boolean hidD_GetHidGuid(JNI$Pointer Guid) {
        return StandInWinHID.hidD_GetHidGuid(Guid);
    }

    public static boolean hidD_GetAttributes(long Handle, JNI$Pointer Attributes) {
        return StandInWinHID.hidD_GetAttributes(Handle, Attributes);
    }

    public static boolean hidD_GetPreparsedData(long Handle, JNI$Pointer PreparsedData) {
        return StandInWinHID.hidD_GetPreparsedData(Handle, PreparsedData);
    }

    public static boolean hidD_FreePreparsedData(JNI$Pointer PreparsedData) {
        return StandInWinHID.hidD_FreePreparsedData(PreparsedData);
    }

    public static long hidP_GetCaps(JNI$Pointer PreparsedData, JNI$Pointer Caps) {
        return StandInWinHID.hidP_GetCaps(PreparsedData, Caps);
    }

    public static boolean hidD_GetSerialNumberString(long Handle, JNI$Pointer Buffer, int BufferLength) {
        // The serial number is read as fixed string index 3 in this stub, as are the manufacturer
        // and product strings below as 1 and 2. The HidD_Get*String functions instead use whatever
        // string index the device's descriptors name.
        return StandInWinHID.hidD_GetIndexedString(Handle, 3, Buffer, BufferLength);
    }

    public static boolean hidD_GetManufacturerString(long Handle, JNI$Pointer Buffer, int BufferLength) {
        return StandInWinHID.hidD_GetIndexedString(Handle, 1, Buffer, BufferLength);
    }

    public static boolean hidD_GetProductString(long Handle, JNI$Pointer Buffer, int BufferLength) {
        return StandInWinHID.hidD_GetIndexedString(Handle, 2, Buffer, BufferLength);
    }

    public static boolean hidD_GetIndexedString(long Handle, int StringIndex, JNI$Pointer Buffer, int BufferLength) {
        return StandInWinHID.hidD_GetIndexedString(Handle, StringIndex, Buffer, BufferLength);
    }

    public static boolean hidD_GetFeature(long Handle, JNI$Pointer Buffer, int Length) {
        return StandInWinHID.hidD_GetFeature(Handle, Buffer, Length);
    }

    public static boolean hidD_SetFeature(long Handle, JNI$Pointer Buffer, int Length) {
        return StandInWinHID.hidD_SetFeature(Handle, Buffer, Length);
    }

    public static boolean hidD_SetNumInputBuffers(long Handle, long NumberOfBuffers) {
        return StandInWinHID.hidD_SetNumInputBuffers(Handle, NumberOfBuffers);
    }

    public static long setupDiGetClassDevs(JNI$Pointer ClassGuid, JNI$Pointer Enumerator, JNI$Pointer HwndParent, int Flags) {
        // Enumerator and HwndParent are not passed on in this stub. SetupDiGetClassDevs limits the
        // set to the given enumerator when one is supplied.
        return StandInWinHID.setupDiGetClassDevs(ClassGuid, Flags);
    }

    public static boolean setupDiEnumDeviceInterfaces(long DeviceInfoSet, JNI$Pointer DeviceInfoData, JNI$Pointer InterfaceClassGuid, int MemberIndex,
            JNI$Pointer DeviceInterfaceData) {
        // DeviceInfoData and InterfaceClassGuid are not passed on in this stub.
        // SetupDiEnumDeviceInterfaces enumerates only interfaces of that class, and only of that
        // device when one is given.
        return StandInWinHID.setupDiEnumDeviceInterfaces(DeviceInfoSet, MemberIndex, DeviceInterfaceData);
    }

    public static boolean setupDiGetDeviceInterfaceDetail(long DeviceInfoSet, JNI$Pointer DeviceInterfaceData, JNI$Pointer DeviceInterfaceDetailData,
            int DetailSize, int[] RequiredSize, JNI$Pointer DeviceInfoData) {
        return StandInWinHID.setupDiGetDeviceInterfaceDetail(DeviceInfoSet, DeviceInterfaceDetailData, DetailSize, RequiredSize, DeviceInfoData);
    }

    public static boolean setupDiGetDeviceRegistryProperty(long DeviceInfoSet, JNI$Pointer DeviceInfoData, int Property, JNI$Pointer PropertyRegDataType,
            JNI$Pointer Buffer, int BufferSize, int[] RequiredSize) {
        // PropertyRegDataType is never written in this stub. SetupDiGetDeviceRegistryProperty
        // stores the property's registry type there when it is not null.
        return StandInWinHID.setupDiGetDeviceRegistryProperty(DeviceInfoSet, Property, Buffer, BufferSize, RequiredSize);
    }

    public static boolean setupDiDestroyDeviceInfoList(long DeviceInfoSet) {
        return StandInWinHID.closeHandle(DeviceInfoSet);
    }

    public static long createFile(String FileName, int DesiredAccess, int ShareMode, JNI$Pointer SecurityAttributes, int CreationDisposition,
            int FlagsAndAttributes, long TemplateFile) {
        return StandInWinHID.createFile(FileName, DesiredAccess);
    }

    public static boolean readFile(long Handle, JNI$Pointer Buffer, int Count, int[] BytesRead, JNI$Pointer Overlapped) {
        return StandInWinHID.readFile(Handle, Buffer, Count, BytesRead, Overlapped);
    }

    public static boolean writeFile(long Handle, JNI$Pointer Buffer, int Count, int[] BytesWritten, JNI$Pointer Overlapped) {
        return StandInWinHID.writeFile(Handle, Buffer, Count, BytesWritten, Overlapped);
    }

    public static boolean cancelIo(long Handle) {
        return StandInWinHID.cancelIo(Handle);
    }

    public static boolean getOverlappedResult(long Handle, JNI$Pointer Overlapped, int[] Transferred, boolean Wait) {
        // Wait is not passed on in this stub. GetOverlappedResult blocks for an unfinished
        // operation only when Wait is true.
        return StandInWinHID.getOverlappedResult(Handle, Overlapped, Transferred);
    }

    public static int getLastError() {
        // This is one static value for all threads, unlike GetLastError, which keeps its value per
        // thread.
        return StandInWinHID.FLastError;
    }

    public static long createEvent(JNI$Pointer Attributes, boolean ManualReset, boolean InitialState, String Name) {
        // ManualReset and Name are not passed on in this stub. CreateEvent makes an auto-reset
        // event when ManualReset is false, and opens the existing event when the name is already
        // in use.
        return StandInWinHID.createEvent(InitialState);
    }

    public static boolean closeHandle(long Handle) {
        return StandInWinHID.closeHandle(Handle);
    }

    public static boolean resetEvent(long Handle) {
        return StandInWinHID.setEvent(Handle, false);
    }

    public static long waitForSingleObject(long Handle, long Milliseconds) {
        // Milliseconds is not passed on in this stub. WaitForSingleObject returns WAIT_TIMEOUT
        // once that interval passes without a signal.
        return StandInWinHID.waitForSingleObject(Handle);
    }

    // PKCS#11

    /** A loaded module: the library and its function table (null when called by symbol name). */
    private static final class Module {
        NativeLibrary Library;
        Pointer Functions;
    }

    private static final Map<Long, Module> MODULES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    /** Application objects of sessions opened with a notify callback, under the id passed as
        pApplication. */
    private static final Map<Long, Object[]> APPLICATIONS = new ConcurrentHashMap<>();
    private static final Map<String, Long> SESSION_APPLICATIONS = new ConcurrentHashMap<>();
    private static final Map<Long, Semaphore> MUTEXES = new ConcurrentHashMap<>();
    private static final boolean PACKED = Platform.isWindows();
    /** Held shared by each call into a module, and for good by the exit hook. */
    private static final ReentrantReadWriteLock CALLS = new ReentrantReadWriteLock();

    static {
        // A module still initialized when the JVM exits is finalized first, while the bridge's
        // mutex callbacks can still run. Calls in progress (a slot monitor's) end first, and later
        // ones wait for the JVM to halt, so no thread is inside a module while it is finalized or
        // while its library's exit handlers run.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            CALLS.writeLock().lock();
            for (Long h : MODULES.keySet()) {
                call(h, 1, (Object) null);
            }
        }));
    }

    /** Loads a PKCS#11 module; 0 when it cannot be loaded or has no function table. Flags is the
        code's struct alignment (1, or -1 to detect), which the layout here does not need. */
    public static long loadExternalModule(String FileName, boolean Relaxed, int Flags) {
        Module m = new Module();
        try {
            m.Library = NativeLibrary.getInstance(FileName);
            if (!Relaxed) {
                PointerByReference list = new PointerByReference();
                NativeLong rv = (NativeLong) m.Library.getFunction("C_GetFunctionList").invoke(NativeLong.class, new Object[]{list});
                if (rv.longValue() != 0 || list.getValue() == null) {
                    return 0;
                }
                m.Functions = list.getValue();
            }
        } catch (UnsatisfiedLinkError e) {
            return 0;
        }
        long id = NEXT_ID.getAndIncrement();
        MODULES.put(id, m);
        return id;
    }

    public static void unloadExternalModule(long hLib) {
        Module m = MODULES.remove(hLib);
        if (m != null) {
            m.Library.dispose();
        }
    }

    private static Function function(long hLib, int Index) {
        Module m = MODULES.get(hLib);
        if (m == null) {
            throw new EObnoRixError("PKCS#11 module not loaded");
        }
        if (m.Functions == null) {
            return m.Library.getFunction("C_" + NAMES[Index]);
        }
        // CK_FUNCTION_LIST: a CK_VERSION, then one pointer for each function
        int first = PACKED ? 2 : Native.POINTER_SIZE;
        return Function.getFunction(m.Functions.getPointer(first + (long) Index * Native.POINTER_SIZE));
    }

    /** Calls function Index of the module; long[] arguments are CK_ULONG_PTRs, copied back. */
    private static long call(long hLib, int Index, Object... Args) {
        NativeLongByReference[] refs = new NativeLongByReference[Args.length];
        Object[] a = Args.clone();
        for (int i = 0; i < a.length; i++) {
            if (a[i] instanceof long[]) {
                refs[i] = new NativeLongByReference(ul(((long[]) a[i])[0]));
                a[i] = refs[i];
            }
        }
        NativeLong rv;
        CALLS.readLock().lock();
        try {
            rv = (NativeLong) function(hLib, Index).invoke(NativeLong.class, a);
        } finally {
            CALLS.readLock().unlock();
        }
        for (int i = 0; i < a.length; i++) {
            if (refs[i] != null) {
                ((long[]) Args[i])[0] = unsigned(refs[i].getValue());
            }
        }
        return unsigned(rv);
    }

    static NativeLong ul(long Value) {
        return new NativeLong(Value);
    }

    static long unsigned(NativeLong Value) {
        return Native.LONG_SIZE == 4 ? Value.longValue() & 0xFFFFFFFFL : Value.longValue();
    }

    static Pointer ptr(JNI$Pointer P) {
        return P == null ? null : P.FPtr;
    }

    // C_Initialize with CK_C_INITIALIZE_ARGS: four mutex callbacks, flags, (NSS: the library
    // parameters string,) pReserved.

    public interface CreateMutex extends Callback {
        NativeLong callback(PointerByReference Mutex);
    }

    public interface MutexOp extends Callback {
        NativeLong callback(Pointer Mutex);
    }

    private static final CreateMutex CREATE_MUTEX = Mutex -> {
        long id = NEXT_ID.getAndIncrement();
        MUTEXES.put(id, new Semaphore(1));
        Mutex.setValue(new Pointer(id));
        return ul(0);
    };
    private static final MutexOp DESTROY_MUTEX = Mutex -> ul(MUTEXES.remove(Pointer.nativeValue(Mutex)) == null ? 0x1A0 : 0);
    private static final MutexOp LOCK_MUTEX = Mutex -> {
        Semaphore s = MUTEXES.get(Pointer.nativeValue(Mutex));
        if (s == null) {
            return ul(0x1A0);
        }
        s.acquireUninterruptibly();
        return ul(0);
    };
    private static final MutexOp UNLOCK_MUTEX = Mutex -> {
        Semaphore s = MUTEXES.get(Pointer.nativeValue(Mutex));
        if (s == null) {
            return ul(0x1A0);
        }
        s.release();
        return ul(0);
    };

    public static long c_Initialize(long hLib, JNI$CK_C_INITIALIZE_ARGS InitArgs) {
        if (InitArgs == null) {
            return call(hLib, 0, (Object) null);
        }
        int ps = Native.POINTER_SIZE;
        int flagsEnd = 4 * ps + Native.LONG_SIZE;
        int next = PACKED ? flagsEnd : (flagsEnd + ps - 1) / ps * ps;
        boolean nss = InitArgs instanceof JNI$CK_C_INITIALIZE_ARGS_NSS;
        Memory args = new Memory(next + (nss ? 2 : 1) * ps);
        args.clear();
        if (InitArgs.useMutexes) {
            args.setPointer(0, CallbackReference.getFunctionPointer(CREATE_MUTEX));
            args.setPointer(ps, CallbackReference.getFunctionPointer(DESTROY_MUTEX));
            args.setPointer(2L * ps, CallbackReference.getFunctionPointer(LOCK_MUTEX));
            args.setPointer(3L * ps, CallbackReference.getFunctionPointer(UNLOCK_MUTEX));
        }
        args.setNativeLong(4L * ps, ul(InitArgs.flags));
        Memory params = null;
        if (nss && ((JNI$CK_C_INITIALIZE_ARGS_NSS) InitArgs).LibraryParams != null) {
            params = new Memory(((JNI$CK_C_INITIALIZE_ARGS_NSS) InitArgs).LibraryParams.length() + 1L);
            params.setString(0, ((JNI$CK_C_INITIALIZE_ARGS_NSS) InitArgs).LibraryParams, "ISO-8859-1");
            args.setPointer(next, params);
        }
        long rv = call(hLib, 0, args);
        java.lang.ref.Reference.reachabilityFence(params);
        return rv;
    }

    // C_OpenSession: the notify callback reaches the Java handler with the Java application
    // object, registered under the id passed to the module as pApplication.

    public interface Notify extends Callback {
        NativeLong callback(NativeLong Session, NativeLong Event, Pointer Application);
    }

    private static final Notify NOTIFY = (Session, Event, Application) -> {
        Object[] app = APPLICATIONS.get(Pointer.nativeValue(Application));
        if (app == null) {
            return ul(0);
        }
        return ul(((JNI$PKCS11NotifyProc) app[1]).callback(unsigned(Session), unsigned(Event), app[0]));
    };

    public static long c_OpenSession(long hLib, long SlotID, long Flags, Object Application, JNI$PKCS11NotifyProc NotifyProc, long[] Session) {
        if (NotifyProc == null) {
            return call(hLib, 12, ul(SlotID), ul(Flags), null, null, Session);
        }
        long id = NEXT_ID.getAndIncrement();
        APPLICATIONS.put(id, new Object[]{Application, NotifyProc});
        long rv = call(hLib, 12, ul(SlotID), ul(Flags), new Pointer(id), NOTIFY, Session);
        if (rv == 0) {
            SESSION_APPLICATIONS.put(hLib + ":" + Session[0], id);
        } else {
            APPLICATIONS.remove(id);
        }
        return rv;
    }

    public static long c_CloseSession(long hLib, long Session) {
        long rv = call(hLib, 13, ul(Session));
        Long id = SESSION_APPLICATIONS.remove(hLib + ":" + Session);
        if (id != null) {
            APPLICATIONS.remove(id);
        }
        return rv;
    }

    static final String[] NAMES = {"Initialize", "Finalize", "GetInfo", "GetFunctionList", "GetSlotList", "GetSlotInfo", "GetTokenInfo", "GetMechanismList", "GetMechanismInfo", "InitToken", "InitPIN", "SetPIN", "OpenSession", "CloseSession", "CloseAllSessions", "GetSessionInfo", "GetOperationState", "SetOperationState", "Login", "Logout", "CreateObject", "CopyObject", "DestroyObject", "GetObjectSize", "GetAttributeValue", "SetAttributeValue", "FindObjectsInit", "FindObjects", "FindObjectsFinal", "EncryptInit", "Encrypt", "EncryptUpdate", "EncryptFinal", "DecryptInit", "Decrypt", "DecryptUpdate", "DecryptFinal", "DigestInit", "Digest", "DigestUpdate", "DigestKey", "DigestFinal", "SignInit", "Sign", "SignUpdate", "SignFinal", "SignRecoverInit", "SignRecover", "VerifyInit", "Verify", "VerifyUpdate", "VerifyFinal", "VerifyRecoverInit", "VerifyRecover", "DigestEncryptUpdate", "DecryptDigestUpdate", "SignEncryptUpdate", "DecryptVerifyUpdate", "GenerateKey", "GenerateKeyPair", "WrapKey", "UnwrapKey", "DeriveKey", "SeedRandom", "GenerateRandom", "GetFunctionStatus", "CancelFunction", "WaitForSlotEvent"};

    public static long c_CancelFunction(long hLib, long a0) {
        return call(hLib, 66, ul(a0));
    }

    public static long c_CloseAllSessions(long hLib, long a0) {
        return call(hLib, 14, ul(a0));
    }

    public static long c_CopyObject(long hLib, long a0, long a1, JNI$Pointer a2, long a3, long[] a4) {
        return call(hLib, 21, ul(a0), ul(a1), ptr(a2), ul(a3), a4);
    }

    public static long c_CreateObject(long hLib, long a0, JNI$Pointer a1, long a2, long[] a3) {
        return call(hLib, 20, ul(a0), ptr(a1), ul(a2), a3);
    }

    public static long c_Decrypt(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 34, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_DecryptDigestUpdate(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 55, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_DecryptFinal(long hLib, long a0, JNI$Pointer a1, long[] a2) {
        return call(hLib, 36, ul(a0), ptr(a1), a2);
    }

    public static long c_DecryptInit(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 33, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_DecryptUpdate(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 35, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_DecryptVerifyUpdate(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 57, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_DeriveKey(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long a4, long[] a5) {
        return call(hLib, 62, ul(a0), ptr(a1), ul(a2), ptr(a3), ul(a4), a5);
    }

    public static long c_DestroyObject(long hLib, long a0, long a1) {
        return call(hLib, 22, ul(a0), ul(a1));
    }

    public static long c_Digest(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 38, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_DigestEncryptUpdate(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 54, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_DigestFinal(long hLib, long a0, JNI$Pointer a1, long[] a2) {
        return call(hLib, 41, ul(a0), ptr(a1), a2);
    }

    public static long c_DigestInit(long hLib, long a0, JNI$Pointer a1) {
        return call(hLib, 37, ul(a0), ptr(a1));
    }

    public static long c_DigestKey(long hLib, long a0, long a1) {
        return call(hLib, 40, ul(a0), ul(a1));
    }

    public static long c_DigestUpdate(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 39, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_Encrypt(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 30, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_EncryptFinal(long hLib, long a0, JNI$Pointer a1, long[] a2) {
        return call(hLib, 32, ul(a0), ptr(a1), a2);
    }

    public static long c_EncryptInit(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 29, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_EncryptUpdate(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 31, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_Finalize(long hLib, long a0) {
        return call(hLib, 1, ul(a0));
    }

    public static long c_FindObjects(long hLib, long a0, JNI$Pointer a1, long a2, long[] a3) {
        return call(hLib, 27, ul(a0), ptr(a1), ul(a2), a3);
    }

    public static long c_FindObjectsFinal(long hLib, long a0) {
        return call(hLib, 28, ul(a0));
    }

    public static long c_FindObjectsInit(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 26, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_GenerateKey(long hLib, long a0, JNI$Pointer a1, JNI$Pointer a2, long a3, long[] a4) {
        return call(hLib, 58, ul(a0), ptr(a1), ptr(a2), ul(a3), a4);
    }

    public static long c_GenerateKeyPair(long hLib, long a0, JNI$Pointer a1, JNI$Pointer a2, long a3, JNI$Pointer a4, long a5, long[] a6, long[] a7) {
        return call(hLib, 59, ul(a0), ptr(a1), ptr(a2), ul(a3), ptr(a4), ul(a5), a6, a7);
    }

    public static long c_GenerateRandom(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 64, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_GetAttributeValue(long hLib, long a0, long a1, JNI$Pointer a2, long a3) {
        return call(hLib, 24, ul(a0), ul(a1), ptr(a2), ul(a3));
    }

    public static long c_GetFunctionStatus(long hLib, long a0) {
        return call(hLib, 65, ul(a0));
    }

    public static long c_GetInfo(long hLib, JNI$Pointer a0) {
        return call(hLib, 2, ptr(a0));
    }

    public static long c_GetMechanismInfo(long hLib, long a0, long a1, JNI$Pointer a2) {
        return call(hLib, 8, ul(a0), ul(a1), ptr(a2));
    }

    public static long c_GetMechanismList(long hLib, long a0, JNI$Pointer a1, long[] a2) {
        return call(hLib, 7, ul(a0), ptr(a1), a2);
    }

    public static long c_GetObjectSize(long hLib, long a0, long a1, long[] a2) {
        return call(hLib, 23, ul(a0), ul(a1), a2);
    }

    public static long c_GetOperationState(long hLib, long a0, JNI$Pointer a1, long[] a2) {
        return call(hLib, 16, ul(a0), ptr(a1), a2);
    }

    public static long c_GetSessionInfo(long hLib, long a0, JNI$Pointer a1) {
        return call(hLib, 15, ul(a0), ptr(a1));
    }

    public static long c_GetSlotInfo(long hLib, long a0, JNI$Pointer a1) {
        return call(hLib, 5, ul(a0), ptr(a1));
    }

    public static long c_GetSlotList(long hLib, boolean a0, JNI$Pointer a1, long[] a2) {
        return call(hLib, 4, (byte) (a0 ? 1 : 0), ptr(a1), a2);
    }

    public static long c_GetTokenInfo(long hLib, long a0, JNI$Pointer a1) {
        return call(hLib, 6, ul(a0), ptr(a1));
    }

    public static long c_InitPIN(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 10, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_InitToken(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3) {
        return call(hLib, 9, ul(a0), ptr(a1), ul(a2), ptr(a3));
    }

    public static long c_Login(long hLib, long a0, long a1, JNI$Pointer a2, long a3) {
        return call(hLib, 18, ul(a0), ul(a1), ptr(a2), ul(a3));
    }

    public static long c_Logout(long hLib, long a0) {
        return call(hLib, 19, ul(a0));
    }

    public static long c_SeedRandom(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 63, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_SetAttributeValue(long hLib, long a0, long a1, JNI$Pointer a2, long a3) {
        return call(hLib, 25, ul(a0), ul(a1), ptr(a2), ul(a3));
    }

    public static long c_SetOperationState(long hLib, long a0, JNI$Pointer a1, long a2, long a3, long a4) {
        return call(hLib, 17, ul(a0), ptr(a1), ul(a2), ul(a3), ul(a4));
    }

    public static long c_SetPIN(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long a4) {
        return call(hLib, 11, ul(a0), ptr(a1), ul(a2), ptr(a3), ul(a4));
    }

    public static long c_Sign(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 43, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_SignEncryptUpdate(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 56, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_SignFinal(long hLib, long a0, JNI$Pointer a1, long[] a2) {
        return call(hLib, 45, ul(a0), ptr(a1), a2);
    }

    public static long c_SignInit(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 42, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_SignRecover(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 47, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_SignRecoverInit(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 46, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_SignUpdate(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 44, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_UnwrapKey(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long a4, JNI$Pointer a5, long a6, long[] a7) {
        return call(hLib, 61, ul(a0), ptr(a1), ul(a2), ptr(a3), ul(a4), ptr(a5), ul(a6), a7);
    }

    public static long c_Verify(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long a4) {
        return call(hLib, 49, ul(a0), ptr(a1), ul(a2), ptr(a3), ul(a4));
    }

    public static long c_VerifyFinal(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 51, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_VerifyInit(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 48, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_VerifyRecover(long hLib, long a0, JNI$Pointer a1, long a2, JNI$Pointer a3, long[] a4) {
        return call(hLib, 53, ul(a0), ptr(a1), ul(a2), ptr(a3), a4);
    }

    public static long c_VerifyRecoverInit(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 52, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_VerifyUpdate(long hLib, long a0, JNI$Pointer a1, long a2) {
        return call(hLib, 50, ul(a0), ptr(a1), ul(a2));
    }

    public static long c_WaitForSlotEvent(long hLib, long a0, long[] a1, long a2) {
        return call(hLib, 67, ul(a0), a1, ul(a2));
    }

    public static long c_WrapKey(long hLib, long a0, JNI$Pointer a1, long a2, long a3, JNI$Pointer a4, long[] a5) {
        return call(hLib, 60, ul(a0), ptr(a1), ul(a2), ul(a3), ptr(a4), a5);
    }
}
