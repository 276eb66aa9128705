/* Stand-in for ObnoRix.Base.JNI (absent here), the Windows HID part: the hid.dll, setupapi.dll
   and kernel32.dll functions SBHIDWin calls. These machines have no Windows host, so each call is
   answered by StandInWinHID, a plain stand-in of that host with one FIDO U2F token attached. No
   other native part is loaded, so the bridge reports itself not initialized. */
package ObnoRix.Base;

public class JNI {
    public static boolean isInitialized() {
        return false;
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
        return StandInWinHID.setupDiGetClassDevs(ClassGuid, Flags);
    }

    public static boolean setupDiEnumDeviceInterfaces(long DeviceInfoSet, JNI$Pointer DeviceInfoData, JNI$Pointer InterfaceClassGuid, int MemberIndex,
            JNI$Pointer DeviceInterfaceData) {
        return StandInWinHID.setupDiEnumDeviceInterfaces(DeviceInfoSet, MemberIndex, DeviceInterfaceData);
    }

    public static boolean setupDiGetDeviceInterfaceDetail(long DeviceInfoSet, JNI$Pointer DeviceInterfaceData, JNI$Pointer DeviceInterfaceDetailData,
            int DetailSize, int[] RequiredSize, JNI$Pointer DeviceInfoData) {
        return StandInWinHID.setupDiGetDeviceInterfaceDetail(DeviceInfoSet, DeviceInterfaceDetailData, DetailSize, RequiredSize, DeviceInfoData);
    }

    public static boolean setupDiGetDeviceRegistryProperty(long DeviceInfoSet, JNI$Pointer DeviceInfoData, int Property, JNI$Pointer PropertyRegDataType,
            JNI$Pointer Buffer, int BufferSize, int[] RequiredSize) {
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
        return StandInWinHID.getOverlappedResult(Handle, Overlapped, Transferred);
    }

    public static int getLastError() {
        return StandInWinHID.FLastError;
    }

    public static long createEvent(JNI$Pointer Attributes, boolean ManualReset, boolean InitialState, String Name) {
        return StandInWinHID.createEvent(InitialState);
    }

    public static boolean closeHandle(long Handle) {
        return StandInWinHID.closeHandle(Handle);
    }

    public static boolean resetEvent(long Handle) {
        return StandInWinHID.setEvent(Handle, false);
    }

    public static long waitForSingleObject(long Handle, long Milliseconds) {
        return StandInWinHID.waitForSingleObject(Handle);
    }
}
