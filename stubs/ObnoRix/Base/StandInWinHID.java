/* Stand-in for the Windows host of the HID bridge (hid.dll, setupapi.dll and kernel32.dll, which
   these machines lack), behind JNI's HID members: one HID interface is present, a FIDO U2F token
   (StandInU2FToken) with usage page 0xF1D0, usage 1, 65-byte input and output reports (report ID 0
   and a 64-byte packet) and a 9-byte feature report that reads back what was last set. Handles,
   events and the overlapped record behave as kernel32 describes them; a report written is handed
   to the token at once, so reads and writes complete at once, and a read with no report waiting
   stays pending (nothing else can make one arrive). Structures use the 64-bit Windows layout. */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import com.sun.jna.Memory;

final class StandInWinHID {
    static final String PATH = "\\\\?\\hid#vid_1209&pid_0001#7&2f1c0a4b&0&0000#{4d1e55b2-f16f-11cf-88cb-001111000030}";
    static final byte[] HID_GUID = guid("4d1e55b2f16f11cf88cb001111000030");
    static final byte[] HIDCLASS_GUID = guid("745a17a074d311d0b6fe00a0c90f57da");
    static final String[] STRINGS = {null, "ObnoRix", "U2F token stand-in", "SI-0001"};
    static final int REPORT = 65;
    static final int FEATURE = 9;
    static final int GENERIC_READ = 0x80000000;
    static final int GENERIC_WRITE = 0x40000000;
    static int FLastError;
    private static long FNextHandle = 0x100;
    /** Open device handles and their access rights, events and whether they are set, device
        information sets and whether they list the HID interface. */
    private static final HashMap<Long, Integer> FDevices = new HashMap<>();
    private static final HashMap<Long, Boolean> FEvents = new HashMap<>();
    private static final HashMap<Long, Boolean> FSets = new HashMap<>();
    private static final StandInU2FToken FToken = new StandInU2FToken();
    private static byte[] FFeature = new byte[FEATURE];

    private StandInWinHID() {
    }

    /** A GUID's 32 hex digits in Windows memory order (the first three fields little-endian). */
    private static byte[] guid(String Hex) {
        byte[] b = org.bouncycastle.util.encoders.Hex.decode(Hex);
        for (int[] f : new int[][]{{0, 3}, {1, 2}, {4, 5}, {6, 7}}) {
            byte t = b[f[0]];
            b[f[0]] = b[f[1]];
            b[f[1]] = t;
        }
        return b;
    }

    /** The UTF-16LE bytes of S with the terminating zero. */
    private static byte[] wide(String S) {
        return (S + "\0").getBytes(StandardCharsets.UTF_16LE);
    }

    private static boolean fail(int Error) {
        FLastError = Error;
        return false;
    }

    private static long newHandle() {
        return FNextHandle += 4;
    }

    private static boolean isDevice(long Handle) {
        return FDevices.containsKey(Handle) || fail(6);
    }

    static boolean hidD_GetHidGuid(JNI$Pointer Guid) {
        Guid.FPtr.write(0, HID_GUID, 0, 16);
        return true;
    }

    static long setupDiGetClassDevs(JNI$Pointer ClassGuid, int Flags) {
        long h = newHandle();
        FSets.put(h, ClassGuid != null && ClassGuid.FPtr != null && Arrays.equals(ClassGuid.getContent(), HID_GUID) && (Flags & 16) != 0);
        return h;
    }

    static boolean setupDiEnumDeviceInterfaces(long Set, int Index, JNI$Pointer Data) {
        Boolean hid = FSets.get(Set);
        if (hid == null) {
            return fail(6);
        }
        if (!hid || Index != 0) {
            return fail(259);
        }
        Data.FPtr.write(4, HID_GUID, 0, 16);
        Data.FPtr.setInt(20, 1);
        return true;
    }

    static boolean setupDiGetDeviceInterfaceDetail(long Set, JNI$Pointer Detail, int DetailSize, int[] RequiredSize, JNI$Pointer DeviceInfo) {
        byte[] path = wide(PATH);
        RequiredSize[0] = 4 + path.length;
        if (!FSets.containsKey(Set)) {
            return fail(6);
        }
        if (Detail == null || Detail.FPtr == null || DetailSize < RequiredSize[0]) {
            return fail(122);
        }
        Detail.FPtr.write(4, path, 0, path.length);
        if (DeviceInfo != null && DeviceInfo.FPtr != null) {
            DeviceInfo.FPtr.write(4, HIDCLASS_GUID, 0, 16);
            DeviceInfo.FPtr.setInt(20, 1);
        }
        return true;
    }

    /** The setup class (7) and the driver key (9) of the token's device node. */
    static boolean setupDiGetDeviceRegistryProperty(long Set, int Property, JNI$Pointer Buffer, int BufferSize, int[] RequiredSize) {
        String v = Property == 7 ? "HIDClass" : Property == 9 ? "{745a17a0-74d3-11d0-b6fe-00a0c90f57da}\\0000" : null;
        if (!FSets.containsKey(Set)) {
            return fail(6);
        }
        if (v == null) {
            return fail(13);
        }
        byte[] b = wide(v);
        RequiredSize[0] = b.length;
        if (Buffer == null || Buffer.FPtr == null || BufferSize < b.length) {
            return fail(122);
        }
        Buffer.FPtr.write(0, b, 0, b.length);
        return true;
    }

    /** The name is read as a C string, up to its first zero character. */
    static long createFile(String FileName, int DesiredAccess) {
        int z = FileName.indexOf('\0');
        if (!(z < 0 ? FileName : FileName.substring(0, z)).equalsIgnoreCase(PATH)) {
            fail(2);
            return -1;
        }
        long h = newHandle();
        FDevices.put(h, DesiredAccess);
        return h;
    }

    static boolean closeHandle(long Handle) {
        return FDevices.remove(Handle) != null || FEvents.remove(Handle) != null || FSets.remove(Handle) != null || fail(6);
    }

    static long createEvent(boolean InitialState) {
        long h = newHandle();
        FEvents.put(h, InitialState);
        return h;
    }

    static boolean setEvent(long Handle, boolean Value) {
        return FEvents.replace(Handle, Value) != null || fail(6);
    }

    /** WAIT_OBJECT_0 when set; else WAIT_TIMEOUT at once, as no report can arrive meanwhile. */
    static long waitForSingleObject(long Handle) {
        Boolean s = FEvents.get(Handle);
        if (s == null) {
            fail(6);
            return 0xFFFFFFFFL;
        }
        return s ? 0 : 258;
    }

    static boolean hidD_SetNumInputBuffers(long Handle, long NumberOfBuffers) {
        return isDevice(Handle) && (NumberOfBuffers >= 2 && NumberOfBuffers <= 512 || fail(87));
    }

    static boolean hidD_GetAttributes(long Handle, JNI$Pointer Attributes) {
        if (!isDevice(Handle)) {
            return false;
        }
        Attributes.FPtr.setShort(4, (short) 0x1209);
        Attributes.FPtr.setShort(6, (short) 0x0001);
        Attributes.FPtr.setShort(8, (short) 0x0100);
        return true;
    }

    /** The preparsed data is a block naming the device handle. */
    static boolean hidD_GetPreparsedData(long Handle, JNI$Pointer PreparsedData) {
        if (!isDevice(Handle)) {
            return false;
        }
        Memory m = new Memory(8);
        m.setLong(0, Handle);
        PreparsedData.FPtr = m;
        PreparsedData.FSize = 8;
        return true;
    }

    static boolean hidD_FreePreparsedData(JNI$Pointer PreparsedData) {
        // Always succeeds here; Windows returns FALSE when the buffer is not preparsed data.
        PreparsedData.free();
        return true;
    }

    /** HIDP_STATUS_SUCCESS, or HIDP_STATUS_INVALID_PREPARSED_DATA. */
    static long hidP_GetCaps(JNI$Pointer PreparsedData, JNI$Pointer Caps) {
        if (PreparsedData.FPtr == null || !FDevices.containsKey(PreparsedData.FPtr.getLong(0))) {
            return 0xC0110001L;
        }
        short[] caps = {1, (short) 0xF1D0, REPORT, REPORT, FEATURE};
        for (int i = 0; i < caps.length; i++) {
            // Only Usage, UsagePage and the three report lengths are written; the rest of
            // HIDP_CAPS keeps what the caller left there, whereas Windows fills every field.
            Caps.FPtr.setShort(2 * i, caps[i]);
        }
        return 0x110000;
    }

    /** String descriptors: 1 manufacturer, 2 product, 3 serial number. */
    static boolean hidD_GetIndexedString(long Handle, int Index, JNI$Pointer Buffer, int BufferLength) {
        if (!isDevice(Handle)) {
            return false;
        }
        if (Index < 1 || Index >= STRINGS.length) {
            return fail(87);
        }
        byte[] b = wide(STRINGS[Index]);
        if (BufferLength < b.length) {
            return fail(122);
        }
        Buffer.FPtr.write(0, b, 0, b.length);
        return true;
    }

    static boolean hidD_GetFeature(long Handle, JNI$Pointer Buffer, int Length) {
        if (!isDevice(Handle)) {
            return false;
        }
        if (Length < FEATURE) {
            return fail(1784);
        }
        Buffer.FPtr.write(0, FFeature, 0, FEATURE);
        return true;
    }

    /** The report must be whole and carry report ID 0. */
    static boolean hidD_SetFeature(long Handle, JNI$Pointer Buffer, int Length) {
        if (!isDevice(Handle)) {
            return false;
        }
        if (Length != FEATURE) {
            return fail(1784);
        }
        byte[] b = Buffer.FPtr.getByteArray(0, FEATURE);
        if (b[0] != 0) {
            return fail(87);
        }
        FFeature = b;
        return true;
    }

    /** Completes an overlapped operation: status 0, the byte count, and the event set. */
    private static boolean complete(JNI$Pointer Overlapped, int Count, int[] Done) {
        Overlapped.FPtr.setLong(0, 0);
        Overlapped.FPtr.setLong(8, Count);
        setEvent(Overlapped.FPtr.getLong(24), true);
        Done[0] = Count;
        return true;
    }

    private static boolean access(long Handle, int Right) {
        return isDevice(Handle) && ((FDevices.get(Handle) & Right) != 0 || fail(5));
    }

    /** One input report (report ID 0, then the token's next packet); ERROR_IO_PENDING when the
        token has none. */
    static boolean readFile(long Handle, JNI$Pointer Buffer, int Count, int[] BytesRead, JNI$Pointer Overlapped) {
        if (!access(Handle, GENERIC_READ)) {
            return false;
        }
        if (Count < REPORT) {
            return fail(1784);
        }
        byte[] packet = FToken.poll();
        if (packet == null) {
            // The overlapped event is left as it was; Windows resets it when the I/O begins, so an
            // event already set would show WAIT_OBJECT_0 with nothing read.
            return fail(997);
        }
        Buffer.FPtr.setByte(0, (byte) 0);
        Buffer.FPtr.write(1, packet, 0, packet.length);
        return complete(Overlapped, REPORT, BytesRead);
    }

    /** One output report: report ID 0 and a 64-byte packet for the token. */
    static boolean writeFile(long Handle, JNI$Pointer Buffer, int Count, int[] BytesWritten, JNI$Pointer Overlapped) {
        if (!access(Handle, GENERIC_WRITE)) {
            return false;
        }
        if (Count != REPORT) {
            return fail(1784);
        }
        byte[] report = Buffer.FPtr.getByteArray(0, REPORT);
        if (report[0] != 0) {
            return fail(87);
        }
        FToken.write(Arrays.copyOfRange(report, 1, REPORT));
        return complete(Overlapped, Count, BytesWritten);
    }

    static boolean getOverlappedResult(long Handle, JNI$Pointer Overlapped, int[] Transferred) {
        if (!isDevice(Handle)) {
            return false;
        }
        // Always succeeds here; Windows fails with ERROR_IO_INCOMPLETE (996) while a read is still
        // pending, or waits for it to complete.
        Transferred[0] = (int) Overlapped.FPtr.getLong(8);
        return true;
    }

    static boolean cancelIo(long Handle) {
        // Does nothing here; Windows completes pending I/O on the handle with
        // ERROR_OPERATION_ABORTED.
        return isDevice(Handle);
    }
}
