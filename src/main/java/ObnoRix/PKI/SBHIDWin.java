/*
 * Lists the HID devices that are present on Windows and does I/O with them through a set of native
 * bindings. hidEnumerateDevices walks the HID device interfaces with SetupAPI and keeps only those
 * whose class is "HIDClass" and that have a driver. It passes each device path to addDeviceInfo,
 * which builds a TElHIDDeviceInfo and gives it to a callback and/or a list. hidOpenDevice turns a
 * path into a TElHIDDeviceObject that holds an overlapped handle and its own event. The read,
 * write, feature, attribute, string and capability calls take that object as a TObject and check
 * its class first, and hidCloseDevice releases it. The small static wrappers at the end forward to
 * JNI and copy integer out-values through one-element arrays.
 */
package ObnoRix.PKI;

import ObnoRix.Base.JNI;
import ObnoRix.Base.JNI$GUID;
import ObnoRix.Base.JNI$HIDD_ATTRIBUTES;
import ObnoRix.Base.JNI$HIDP_CAPS;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.JNI$SP_DEVICE_INTERFACE_DATA;
import ObnoRix.Base.JNI$SP_DEVICE_INTERFACE_DETAIL_DATA;
import ObnoRix.Base.JNI$SP_DEVINFO_DATA;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBoolean;

import java.util.Arrays;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public final class SBHIDWin {
  /**
   * Stored as a byte, but it widens to -1 when compared with the long handles below, so it matches
   * the -1 returned by createFile and setupDiGetClassDevs on failure.
   */
  static final byte INVALID_HANDLE_VALUE = -1;
  static final byte WAIT_OBJECT_0 = 0;
  /**
   * -2147483648 is the int with only bit 31 set, and GENERIC_WRITE has only bit 30 set, so OR-ing
   * the two asks for both kinds of access in one mask.
   */
  static final int GENERIC_READ = -2147483648;
  static final int GENERIC_WRITE = 1073741824;
  /**
   * Has the same numeric value as GENERIC_WRITE, but it goes in createFile's flags argument rather
   * than the access mask, so the two never mix.
   */
  static final int FILE_FLAG_OVERLAPPED = 1073741824;
  static final byte FILE_SHARE_READ = 1;
  static final byte FILE_SHARE_WRITE = 2;
  static final byte OPEN_EXISTING = 3;
  static final byte ERROR_INSUFFICIENT_BUFFER = 122;
  static final short ERROR_NO_MORE_ITEMS = 259;
  static final short ERROR_IO_PENDING = 997;
  /**
   * Compared with the int-cast result of hidP_GetCaps in hidGetCaps; any other status makes that
   * method return false.
   */
  static final int HIDP_STATUS_SUCCESS = 1114112;
  static final int HIDP_STATUS_INVALID_PREPARSED_DATA = -1072627711; // 0xC0110001
  /**
   * Bit flags meant to be OR-ed; the enumeration passes DIGCF_PRESENT | DIGCF_DEVICEINTERFACE,
   * which is 2 | 16 = 18.
   */
  static final byte DIGCF_DEFAULT = 1;
  static final byte DIGCF_PRESENT = 2;
  static final byte DIGCF_ALLCLASSES = 4;
  static final byte DIGCF_PROFILE = 8;
  static final byte DIGCF_DEVICEINTERFACE = 16;
  static final byte SPINT_ACTIVE = 1;
  static final byte SPINT_DEFAULT = 2;
  static final byte SPINT_REMOVED = 4;
  /**
   * Property codes for setupDiGetDeviceRegistryProperty; of these, only SPDRP_CLASS and
   * SPDRP_DRIVER are read in this class.
   */
  static final byte SPDRP_DEVICEDESC = 0;
  static final byte SPDRP_HARDWAREID = 1;
  static final byte SPDRP_COMPATIBLEIDS = 2;
  static final byte SPDRP_SERVICE = 4;
  static final byte SPDRP_CLASS = 7;
  static final byte SPDRP_CLASSGUID = 8;
  static final byte SPDRP_DRIVER = 9;
  static final byte SPDRP_CONFIGFLAGS = 10;
  static final byte SPDRP_MFG = 11;
  static final byte SPDRP_FRIENDLYNAME = 12;
  static final byte SPDRP_LOCATION_INFORMATION = 13;
  static final byte SPDRP_PHYSICAL_DEVICE_OBJECT_NAME = 14;
  static final byte SPDRP_CAPABILITIES = 15;
  static final byte SPDRP_UI_NUMBER = 16;
  static final byte SPDRP_UPPERFILTERS = 17;
  static final byte SPDRP_LOWERFILTERS = 18;
  static final byte SPDRP_BUSTYPEGUID = 19;
  static final byte SPDRP_LEGACYBUSTYPE = 20;
  static final byte SPDRP_BUSNUMBER = 21;
  static final byte SPDRP_ENUMERATOR_NAME = 22;
  static final byte SPDRP_SECURITY = 23;
  static final byte SPDRP_SECURITY_SDS = 24;
  static final byte SPDRP_DEVTYPE = 25;
  static final byte SPDRP_EXCLUSIVE = 26;
  static final byte SPDRP_CHARACTERISTICS = 27;
  static final byte SPDRP_ADDRESS = 28;
  static final byte SPDRP_UI_NUMBER_DESC_FORMAT = 29;
  static final byte SPDRP_DEVICE_POWER_DATA = 30;
  static final byte SPDRP_REMOVAL_POLICY = 31;
  static final byte SPDRP_REMOVAL_POLICY_HW_DEFAULT = 32;
  static final byte SPDRP_REMOVAL_POLICY_OVERRIDE = 33;
  static final byte SPDRP_INSTALL_STATE = 34;
  static final String SHIDLibraryLoadFailed = "HID library failed to load";
  static final String SSetupAPILibraryLoadFailed = "SetupAPI library failed to load";
  static final String SHIDFailedToSetInputBufNumber = "Failed to set number of input buffers for device";
  static final String SHIDFailedToGetDeviceIntfDetailBigRequiredSize = "Failed to get device interface detail (required size is too big)";
  /**
   * The %d in these messages is paired with the error code that is passed to EElHIDError next to
   * them.
   */
  static final String SFHIDFailedToEnumDeviceIntfs = "Failed to enumerate device interfaces (error code: %d)";
  static final String SFHIDFailedToGetDeviceIntfDetail = "Failed to get device interface detail (error code: %d)";
  
  public static final void hidEnumerateDevices(final TElHIDDeviceInfoList List, final TSBHIDEnumerateDevicesProc proc, final TObject Data)
  {
    try {
    // The closure holds List, Data and the callback so that addDeviceInfo can reach them for each
    // device found.
    SBHIDWin_fpcNestedvarsClosure vars = new SBHIDWin_fpcNestedvarsClosure();
    // Copies the caller's procedure value into a new holder, and then into the closure, so later
    // changes to proc do not affect this run.
    TSBHIDEnumerateDevicesProc EnumProc = new TSBHIDEnumerateDevicesProc();
    proc.fpcDeepCopy(EnumProc);
    String PropValue = "";
    byte[] vd = new byte[0];
    JNI$SP_DEVICE_INTERFACE_DATA DeviceIntfData = null;
    JNI$SP_DEVICE_INTERFACE_DETAIL_DATA DeviceIntfDetailData = null;
    JNI$SP_DEVINFO_DATA DeviceInfoData = null;
    long DeviceInfoSet = 0;
    JNI$Pointer HidGuidPtr = null;
    int Err;
    boolean Res;
    JNI$GUID HidGuid = null;
    JNI$Pointer DeviceIntfDataPtr = null;
    JNI$Pointer DeviceIntfDetailDataPtr = null;
    JNI$Pointer DeviceInfoDataPtr = null;
    JNI$Pointer PropBuffer = null;
    int DeviceIndex;
    int RequiredSize = 0;
    vars.List = List;
    vars.Data = Data;
    EnumProc.fpcDeepCopy(vars.EnumProc);
    HidGuid = new JNI$GUID();
    HidGuidPtr = HidGuid.getPointer();
    // The same GUID buffer is used for the class-devices query and for every interface enumeration
    // call below, so it is freed only in the outer finally.
    hidD_GetHidGuid(HidGuidPtr);
    // Open a handle to the plug and play dev info set for all HID class devices.
    DeviceInfoSet = setupDiGetClassDevs(HidGuidPtr, null, null, DIGCF_PRESENT | DIGCF_DEVICEINTERFACE);
    // On failure the device info set is never created, so only the GUID needs freeing and the
    // method returns without calling the callback or touching the list.
    if (DeviceInfoSet == INVALID_HANDLE_VALUE) {
      if (HidGuid != null) {
        HidGuid.free();
      }
      
      return;
    }
    
    try {
      try {
        DeviceIndex = 0;
        DeviceIntfData = new JNI$SP_DEVICE_INTERFACE_DATA();
        DeviceInfoData = new JNI$SP_DEVINFO_DATA();
        while (true) {
          // The size field must be set before every enumeration call; it is reset on each pass
          // because the native call writes into the same structure.
          DeviceIntfData.cbSize = DeviceIntfData.getSize();
          DeviceIntfDataPtr = DeviceIntfData.getPointer();
          // DeviceIndex picks the n-th interface in the set (0, 1, 2, ...), and each pass asks for
          // the next one.
          Res = setupDiEnumDeviceInterfaces(DeviceInfoSet, null, HidGuidPtr, DeviceIndex, DeviceIntfDataPtr);
          if (!Res) {
            Err = getLastError();
            if (Err == ERROR_NO_MORE_ITEMS) {
              break; // This is the only way out of this infinite loop, when no
              // more devices are available.
            } else {
              // Any failure other than running out of items aborts the whole enumeration; the
              // finally blocks still destroy the set and free the structures.
              throw new EElHIDError(149778, Err, SFHIDFailedToEnumDeviceIntfs, Err);
            }
          }
          
          // Get the details with null values to find the required size of the buffer.
          RequiredSize = 0;
          // Java has no by-reference int, so a one-element array carries RequiredSize into the
          // call and the native size back out.
          final int[] intBox8 = new int[1];
          intBox8[0] = RequiredSize;
          Res = setupDiGetDeviceInterfaceDetail(DeviceInfoSet, DeviceIntfDataPtr, null, 0, intBox8, null);
          RequiredSize = intBox8[0];
          // A device is only examined when the size probe reports a positive size and the
          // insufficient-buffer error; otherwise it is skipped silently and the loop moves to the
          // next index.
          if (RequiredSize > 0) {
            if (getLastError() == ERROR_INSUFFICIENT_BUFFER) {
              DeviceIntfDetailData = new JNI$SP_DEVICE_INTERFACE_DETAIL_DATA();
              try {
                DeviceIntfDetailData.cbSize = DeviceIntfDetailData.getSize();
                // The native buffer is RequiredSize bytes long, while cbSize holds the fixed size
                // of the structure itself, not the length of the whole buffer.
                DeviceIntfDetailDataPtr = DeviceIntfDetailData.getPointer(RequiredSize);
                DeviceInfoData.cbSize = DeviceInfoData.getSize();
                DeviceInfoDataPtr = DeviceInfoData.getPointer();
                final int[] intBox9 = new int[1];
                intBox9[0] = RequiredSize;
                // This second call fills both the detail buffer, which holds the device path, and
                // DeviceInfoData, which the property queries below need.
                Res = setupDiGetDeviceInterfaceDetail(DeviceInfoSet, DeviceIntfDataPtr, DeviceIntfDetailDataPtr, RequiredSize, intBox9, DeviceInfoDataPtr);
                RequiredSize = intBox9[0];
                if (!Res) {
                  Err = getLastError();
                  throw new EElHIDError(149779, Err, SFHIDFailedToGetDeviceIntfDetail, Err);
                }
                
                // Check if this device is of class "HIDClass". If not, skip it.
                final JNI$Pointer nullBox0 = JNI$Pointer.getNull();
                // First call with a null buffer and size 0 only updates RequiredSize to the number
                // of bytes the class name needs; its return value is ignored.
                PropBuffer = JNI$Pointer.getNull();
                final int[] intBox10 = new int[1];
                intBox10[0] = RequiredSize;
                setupDiGetDeviceRegistryProperty(DeviceInfoSet, DeviceInfoDataPtr, SPDRP_CLASS, nullBox0, PropBuffer, 0, intBox10);
                RequiredSize = intBox10[0];
                // Allocates exactly the size reported by the probe, and the finally releases it as
                // soon as the string has been read out.
                PropBuffer = JNI$Pointer.getInstance(RequiredSize);
                try {
                  final JNI$Pointer nullBox = JNI$Pointer.getNull();
                  final int[] intBox11 = new int[1];
                  intBox11[0] = RequiredSize;
                  Res = setupDiGetDeviceRegistryProperty(DeviceInfoSet, DeviceInfoDataPtr, SPDRP_CLASS, nullBox, PropBuffer, RequiredSize, intBox11);
                  RequiredSize = intBox11[0];
                  PropValue = PropBuffer.getContentAsString(true); // this should be "HIDClass"
                } finally {
                  PropBuffer.free();
                }
                // The compare helper returns 0 for equal strings, so a device passes only if the
                // read succeeded and the class name is exactly "HIDClass".
                if (Res && system.fpc_unicodestr_compare_equal(PropValue, "HIDClass") == 0) {
                  // Check if this device is supported by a HID driver. If not, skip it.
                  final JNI$Pointer nullBox1 = JNI$Pointer.getNull();
                  final JNI$Pointer nullBox2 = JNI$Pointer.getNull();
                  final int[] intBox12 = new int[1];
                  intBox12[0] = RequiredSize;
                  // Same two-step probe-then-read pattern as for the class, now for the driver
                  // property; RequiredSize is reused as the starting value.
                  setupDiGetDeviceRegistryProperty(DeviceInfoSet, DeviceInfoDataPtr, SPDRP_DRIVER, nullBox1, nullBox2, 0, intBox12);
                  RequiredSize = intBox12[0];
                  PropBuffer = JNI$Pointer.getInstance(RequiredSize);
                  try {
                    final JNI$Pointer nullBox3 = JNI$Pointer.getNull();
                    final int[] intBox13 = new int[1];
                    intBox13[0] = RequiredSize;
                    Res = setupDiGetDeviceRegistryProperty(DeviceInfoSet, DeviceInfoDataPtr, SPDRP_DRIVER, nullBox3, PropBuffer, RequiredSize, intBox13);
                    RequiredSize = intBox13[0];
                    PropValue = PropBuffer.getContentAsString(true);
                  } finally {
                    PropBuffer.free();
                  }
                  // An empty or unreadable driver property means no driver is bound, so the device
                  // is left out.
                  if (Res && PropValue != null && PropValue.length() > 0) {
                    // The detail buffer starts with a 4-byte size field followed by the UTF-16LE
                    // device path, so dropping the first 4 bytes leaves just the path; for
                    // example, 4 + 2n bytes give a path of n characters.
                    vd = DeviceIntfDetailDataPtr.getContent();
                    vd = Arrays.copyOfRange(vd, 4, (vd != null) ? vd.length : 0);
                    addDeviceInfo(vars, new String(vd, "UTF-16LE"));
                  }
                }
              } finally {
                if (DeviceIntfDetailData != null) {
                  DeviceIntfDetailData.free();
                }
              }
            }
          }
          // The index advances for every interface, including those skipped above, so each member
          // of the set is visited once.
          ++DeviceIndex;
        }
      } finally {
        // Clean up the device info set
        setupDiDestroyDeviceInfoList(DeviceInfoSet);
      }
    } finally {
      if (HidGuid != null) {
        HidGuid.free();
      }
      if (DeviceIntfData != null) {
        DeviceIntfData.free();
      }
      if (DeviceInfoData != null) {
        DeviceInfoData.free();
      }
    }
    } catch (Throwable undeclared) {
      // Any throwable, including the checked exception the UTF-16LE decoding can declare, passes
      // through unchanged without being declared on this method.
      throw rethrow(undeclared);
    }
  }
  
  /**
   * Runs once for each accepted path. The callback may clear the flag to take over the object;
   * when it stays set, the object goes into the list if there is one, or is freed if not.
   */
  public static final void addDeviceInfo(final SBHIDWin_fpcNestedvarsClosure vars, final String Path) {
    TSBBoolean FreeDeviceInfoObject = new TSBBoolean();
    TElHIDDeviceInfo DeviceInfo = null;
    DeviceInfo = new TElHIDDeviceInfo();
    // A path the info object cannot initialise is freed at once and is never reported to the
    // callback or the list.
    if (!DeviceInfo.init(Path)) {
      {
        final Object[] tmpLet25307 = new Object[1];
        tmpLet25307[0] = DeviceInfo;
        SBUtils.freeAndNil(tmpLet25307);
        DeviceInfo = (TElHIDDeviceInfo) tmpLet25307[0];
      }
    } else {
      // Starts the flag as true; the callback receives this object and may change it, and the new
      // value is read back below.
      TSBBoolean.assign(true).fpcDeepCopy(FreeDeviceInfoObject);
      // The callback is only invoked when a method is bound; otherwise the flag stays true and the
      // object goes straight to the list or is freed.
      if (((TSBHIDEnumerateDevicesProc) vars.EnumProc).method.code != null) {
        ((TSBHIDEnumerateDevicesProc) vars.EnumProc).invoke(vars.Data, DeviceInfo, FreeDeviceInfoObject);
      }
      // When the callback cleared the flag, the list gets a clone, and this method drops its own
      // reference instead of freeing the original.
      if (!TSBBoolean.assign(FreeDeviceInfoObject)) {
        if (vars.List != null) {
          vars.List.add(DeviceInfo.clone_2());
        }
        DeviceInfo = null;
      } else {
        if (vars.List == null) {
          {
            final Object[] tmpLet25308 = new Object[1];
            tmpLet25308[0] = DeviceInfo;
            SBUtils.freeAndNil(tmpLet25308);
            DeviceInfo = (TElHIDDeviceInfo) tmpLet25308[0];
          }
        } else {
          // With the flag still set and a list present, the original object itself, not a copy, is
          // handed to the list.
          vars.List.add(DeviceInfo);
        }
      }
    }
  }
  
  /**
   * Returns a TElHIDDeviceObject for a device path, or null when the path cannot be opened. With
   * ReadWriteAccess false, the access mask is 0, which asks for neither read nor write.
   */
  public static final TObject hidOpenDevice(final String Path, final boolean ReadWriteAccess) {
    TObject result = null;
    int DesiredAccess;
    int Flags;
    long Handle = 0;
    TElHIDDeviceObject Obj = null;
    DesiredAccess = 0;
    if (ReadWriteAccess)
    {
      DesiredAccess = GENERIC_READ | GENERIC_WRITE;
    }
    // The overlapped flag is needed because hidReadTimeout and hidWriteTimeout issue overlapped
    // I/O and wait on the object's event with a timeout.
    Flags = FILE_FLAG_OVERLAPPED;
    // Open a handle to the device
    Handle = createFile(Path, DesiredAccess, FILE_SHARE_READ | FILE_SHARE_WRITE, JNI$Pointer.getNull(), OPEN_EXISTING, Flags, 0);
    // Only -1 counts as failure here; any other value is stored as the device handle.
    if (!hidIsInvalidHandle(Handle)) {
      Obj = new TElHIDDeviceObject();
      result = Obj;
      Obj.Handle = Handle;
      // The event is manual-reset and starts non-signaled, which is why the read and write methods
      // reset it themselves before each operation.
      Obj.Overlapped.hEvent = createEvent(JNI$Pointer.getNull(), true, false, null);
      // Raises the driver's input report queue to 64 buffers; if that fails, EElHIDError
      // propagates out of this method.
      hidSetDeviceNumberOfInputBuffers(result, 64);
    } else {
      result = null;
    }
    return result;
  }
  
  /**
   * Objects that are not TElHIDDeviceObject, including null, are ignored.
   */
  public static final void hidCloseDevice(final TObject Device) {
    TElHIDDeviceObject Obj = null;
    if (Device instanceof TElHIDDeviceObject) {
      Obj = (TElHIDDeviceObject) Device;
      // A handle of -1 is skipped so that an invalid value is not passed to closeHandle.
      if (Obj.Handle != -1) {
        closeHandle(Obj.Handle);
      }
      // The event handle is set to -1 after closing, so a repeated check on this object sees it as
      // already closed.
      if (Obj.Overlapped.hEvent != -1) {
        closeHandle(Obj.Overlapped.hEvent);
        Obj.Overlapped.hEvent = -1;
      }
      // freeAndNil takes a one-element array so it can free the object and clear the reference
      // held in that slot.
      final Object[] tmpLet25309 = new Object[1];
      tmpLet25309[0] = Obj;
      SBUtils.freeAndNil(tmpLet25309);
      Obj = (TElHIDDeviceObject) tmpLet25309[0];
    }
  }
  
  /**
   * Returns the number of bytes placed in Buffer at StartIndex, or 0 on failure or timeout; it
   * throws only for a wrong object class. A negative Timeout waits until the read completes.
   */
  public static final int hidReadTimeout(final TObject Device, final byte[] Buffer, final int StartIndex, final int Count, final int Timeout) {
    byte[] data = new byte[0];
    int result = 0;
    TElHIDDeviceObject Obj = null;
    JNI$Pointer BufPtr;
    JNI$Pointer OverlappedPtr = null;
    boolean Res;
    if (!(Device instanceof TElHIDDeviceObject)) {
      throw new EElHIDError(149762, "Invalid HID device object class");
    }
    result = 0;
    Obj = (TElHIDDeviceObject) Device;
    // Reset the event before we read the report so we can start waiting on it
    resetEvent(Obj.Overlapped.hEvent);
    // Read the report. This is an overlapped read.
    BufPtr = JNI$Pointer.getInstance(Count);
    OverlappedPtr = Obj.Overlapped.getPointer();
    try {
      final int[] intBox14 = new int[1];
      intBox14[0] = result;
      // A read that returns true takes the same waiting path as one that reports ERROR_IO_PENDING;
      // the byte count is taken from getOverlappedResult either way.
      Res = readFile(Obj.Handle, BufPtr, Count, intBox14, OverlappedPtr);
      result = intBox14[0];
      if (!Res && getLastError() != ERROR_IO_PENDING) {
        // The read failed outright; cancel any outstanding I/O
        cancelIo(Obj.Handle);
        result = 0;
      } else {
        // wait for a specified amount of time
        if (Timeout < 0 || waitForSingleObject(Obj.Overlapped.hEvent, Timeout) == WAIT_OBJECT_0) {
          final int[] intBox16 = new int[1];
          intBox16[0] = result;
          // Passing true for wait blocks until the read is finished, which with a negative Timeout
          // is the only wait performed.
          Res = getOverlappedResult(Obj.Handle, OverlappedPtr, intBox16, true);
          result = intBox16[0];
          if (Res) {
            data = BufPtr.getContent();
            // Only the transferred count is copied, so Buffer must have at least StartIndex +
            // result bytes.
            SBUtils.sbMove(data, 0, Buffer, StartIndex, result);
          } else {
            result = 0;
          }
        } else {
          // The read did not complete in time; cancel it
          cancelIo(Obj.Handle);
          result = 0;
        }
      }
    } finally {
      BufPtr.free();
    }
    return result;
  }
  
  /**
   * Sends Count bytes from Buffer starting at StartIndex and returns the bytes written, or 0 on
   * failure or timeout. A negative Timeout waits without limit.
   */
  public static final int hidWriteTimeout(final TObject Device, final byte[] Buffer, final int StartIndex, final int Count, final int Timeout) {
    int result = 0;
    TElHIDDeviceObject Obj = null;
    boolean Res;
    int Status;
    JNI$Pointer OverlappedPtr;
    JNI$Pointer BufPtr;
    if (!(Device instanceof TElHIDDeviceObject)) {
      throw new EElHIDError(149762, "Invalid HID device object class");
    }
    result = 0;
    Obj = (TElHIDDeviceObject) Device;
    // Reset the event before we send the report so we can start waiting on it
    resetEvent(Obj.Overlapped.hEvent);
    // Write the report. This is an overlapped write.
    BufPtr = JNI$Pointer.getInstance(SBStrUtils.sbCopy(Buffer, StartIndex, Count));
    OverlappedPtr = Obj.Overlapped.getPointer();
    try {
      final int[] intBox17 = new int[1];
      intBox17[0] = result;
      Res = writeFile(Obj.Handle, BufPtr, Count, intBox17, OverlappedPtr);
      result = intBox17[0];
      if (!Res && getLastError() != ERROR_IO_PENDING) {
        // The write failed outright; cancel any outstanding I/O
        cancelIo(Obj.Handle);
        result = 0;
        // Status only records whether the write was started; 2 skips the wait below, and 0 goes on
        // to wait for completion.
        Status = 2;
      } else {
        Status = 0;
      }
      if (Status == 0) {
        // wait for a specified amount of time
        if (Timeout < 0 || waitForSingleObject(Obj.Overlapped.hEvent, Timeout) == WAIT_OBJECT_0) {
          final int[] intBox18 = new int[1];
          intBox18[0] = result;
          Res = getOverlappedResult(Obj.Handle, OverlappedPtr, intBox18, true);
          result = intBox18[0];
          if (!Res) {
            result = 0;
          }
        } else {
          // The write did not complete in time; cancel it
          cancelIo(Obj.Handle);
          result = 0;
        }
      }
    } finally {
      // The device reads the native buffer until the write completes, so it is freed after the
      // wait.
      BufPtr.free();
    }
    return result;
  }
  
  /**
   * Null, an object of another class, or a device whose handle is -1 all count as invalid; any
   * other handle value counts as valid.
   */
  public static final boolean hidIsInvalidDevice(final TObject Device) {
    boolean result = false;
    TElHIDDeviceObject Obj = null;
    if (!(Device instanceof TElHIDDeviceObject)) {
      result = true;
    } else {
      Obj = (TElHIDDeviceObject) Device;
      result = hidIsInvalidHandle(Obj.Handle);
    }
    return result;
  }
  
  /**
   * Each output is a one-element array. The three values are zeroed first, so a failed query
   * leaves zeros instead of stale values.
   */
  public static final void hidGetDeviceAttributes(final TObject Device, final short[] vendorId, final short[] productId, final short[] versionNumber) {
    TElHIDDeviceObject Obj = null;
    boolean Res;
    JNI$HIDD_ATTRIBUTES Attrs = null;
    if (!(Device instanceof TElHIDDeviceObject)) {
      throw new EElHIDError(149762, "Invalid HID device object class");
    }
    vendorId[0] = 0;
    productId[0] = 0;
    versionNumber[0] = 0;
    Obj = (TElHIDDeviceObject) Device;
    if (hidIsInvalidHandle(Obj.Handle)) {
      throw new EElHIDError(149761, "Invalid handle for HID device");
    }
    // Query the OS for device attributes.
    Attrs = new JNI$HIDD_ATTRIBUTES();
    // The size field has to hold the structure's own size before the query, and deserialize then
    // copies the native result into the Java fields.
    Attrs.size = Attrs.getSize();
    Res = hidD_GetAttributes(Obj.Handle, Attrs.getPointer());
    if (Res) {
      Attrs.deserialize();
      // Masking keeps the low 16 bits, and the cast makes them a signed short; for example, vendor
      // 40000 comes back as -25536, and the caller recovers 40000 with value & 0xFFFF.
      vendorId[0] = (short) (Attrs.vendorID & 0xFFFF);
      productId[0] = (short) (Attrs.productID & 0xFFFF);
      versionNumber[0] = (short) (Attrs.versionNumber & 0xFFFF);
    }
  }
  
  /**
   * Reads the serial number into a 256-byte native buffer and returns "" when the query fails; a
   * wrong class or a -1 handle throws instead.
   */
  public static final String hidGetDeviceSerialNumber(final TObject Device) {
    String result = "";
    TElHIDDeviceObject Obj = null;
    JNI$Pointer Buffer;
    boolean Res;
    if (!(Device instanceof TElHIDDeviceObject)) {
      throw new EElHIDError(149762, "Invalid HID device object class");
    }
    result = "";
    Obj = (TElHIDDeviceObject) Device;
    if (hidIsInvalidHandle(Obj.Handle)) {
      throw new EElHIDError(149761, "Invalid handle for HID device");
    }
    // The length passed to the query is the same 256 used for the allocation, so the native side
    // is never told the buffer is larger than it is.
    Buffer = JNI$Pointer.getInstance(256);
    try {
      Res = hidD_GetSerialNumberString(Obj.Handle, Buffer, 256);
      if (Res) {
        result = Buffer.getContentAsString(true);
      }
    } finally {
      Buffer.free();
    }
    return result;
  }
  
  /**
   * Same pattern as the serial number: a 256-byte buffer, "" on failure, and an exception for a
   * wrong class or an invalid handle.
   */
  public static final String hidGetDeviceManufacturer(final TObject Device) {
    String result = "";
    TElHIDDeviceObject Obj = null;
    boolean Res;
    JNI$Pointer Buffer;
    if (!(Device instanceof TElHIDDeviceObject)) {
      throw new EElHIDError(149762, "Invalid HID device object class");
    }
    result = "";
    Obj = (TElHIDDeviceObject) Device;
    if (hidIsInvalidHandle(Obj.Handle)) {
      throw new EElHIDError(149761, "Invalid handle for HID device");
    }
    Buffer = JNI$Pointer.getInstance(256);
    try {
      Res = hidD_GetManufacturerString(Obj.Handle, Buffer, 256);
      if (Res) {
        result = Buffer.getContentAsString(true);
      }
    } finally {
      Buffer.free();
    }
    return result;
  }
  
  /**
   * Same pattern as the serial number, but for the product string.
   */
  public static final String hidGetDeviceProduct(final TObject Device) {
    String result = "";
    TElHIDDeviceObject Obj = null;
    JNI$Pointer Buffer;
    boolean Res;
    if (!(Device instanceof TElHIDDeviceObject)) {
      throw new EElHIDError(149762, "Invalid HID device object class");
    }
    result = "";
    Obj = (TElHIDDeviceObject) Device;
    if (hidIsInvalidHandle(Obj.Handle)) {
      throw new EElHIDError(149761, "Invalid handle for HID device");
    }
    Buffer = JNI$Pointer.getInstance(256);
    try {
      Res = hidD_GetProductString(Obj.Handle, Buffer, 256);
      if (Res) {
        result = Buffer.getContentAsString(true);
      }
    } finally {
      Buffer.free();
    }
    return result;
  }
  
  /**
   * Fetches the string with the given index into a 256-byte buffer, returning "" when the query
   * fails; the buffer is released with freeAndNil.
   */
  public static final String hidGetDeviceIndexedString(final TObject Device, final int Index) {
    String result = "";
    TElHIDDeviceObject Obj = null;
    JNI$Pointer Buffer = null;
    boolean Res;
    if (!(Device instanceof TElHIDDeviceObject)) {
      throw new EElHIDError(149762, "Invalid HID device object class");
    }
    result = "";
    Obj = (TElHIDDeviceObject) Device;
    if (hidIsInvalidHandle(Obj.Handle)) {
      throw new EElHIDError(149761, "Invalid handle for HID device");
    }
    Buffer = JNI$Pointer.getInstance(256);
    try {
      Res = hidD_GetIndexedString(Obj.Handle, Index, Buffer, 256);
      if (Res) {
        result = Buffer.getContentAsString(true);
      }
    } finally {
      {
        final Object[] tmpLet25310 = new Object[1];
        tmpLet25310[0] = Buffer;
        SBUtils.freeAndNil(tmpLet25310);
        Buffer = (JNI$Pointer) tmpLet25310[0];
      }
    }
    return result;
  }
  
  /**
   * Fills five one-element arrays from hidGetCaps and writes zeros when it returns false.
   * Exceptions from hidGetCaps still propagate, but only after the caps structure is freed.
   */
  public static final void hidGetDeviceCapabilities(final TObject Device, final short[] usage, final short[] usagePage, final short[] inputLength, final short[] outputLength, final short[] featureLength) {
    JNI$HIDP_CAPS Capabilities = null;
    boolean Res;
    Capabilities = new JNI$HIDP_CAPS();
    try {
      final JNI$HIDP_CAPS[] refBox27 = new JNI$HIDP_CAPS[1];
      refBox27[0] = Capabilities;
      Res = hidGetCaps(Device, refBox27);
      Capabilities = refBox27[0];
      if (!Res) {
        usage[0] = 0;
        usagePage[0] = 0;
        inputLength[0] = 0;
        outputLength[0] = 0;
        featureLength[0] = 0;
      } else {
        // Each field is cut to its low 16 bits and stored as a signed short, as in
        // hidGetDeviceAttributes.
        usage[0] = (short) (Capabilities.usage & 0xFFFF);
        usagePage[0] = (short) (Capabilities.usagePage & 0xFFFF);
        inputLength[0] = (short) (Capabilities.inputReportByteLength & 0xFFFF);
        outputLength[0] = (short) (Capabilities.outputReportByteLength & 0xFFFF);
        featureLength[0] = (short) (Capabilities.featureReportByteLength & 0xFFFF);
      }
    } finally {
      Capabilities.free();
    }
  }
  
  /**
   * On success copies Count bytes into Buffer at StartIndex and returns Count, which is the
   * requested size rather than a measured one; on failure it returns 0 and leaves Buffer
   * unchanged.
   */
  public static final int hidGetDeviceFeature(final TObject Device, final byte[] Buffer, final int StartIndex, final int Count) {
    int result = 0;
    TElHIDDeviceObject Obj = null;
    JNI$Pointer Buf = null;
    if (!(Device instanceof TElHIDDeviceObject)) {
      throw new EElHIDError(149762, "Invalid HID device object class");
    }
    Obj = (TElHIDDeviceObject) Device;
    if (hidIsInvalidHandle(Obj.Handle)) {
      throw new EElHIDError(149761, "Invalid handle for HID device");
    }
    result = 0;
    Buf = JNI$Pointer.getInstance(Count);
    try {
      if (hidD_GetFeature(Obj.Handle, Buf, Count)) {
        JNI$Pointer.copy(Buf, 0, Buffer, StartIndex, Count);
        result = Count;
      }
    } finally {
      Buf.free();
    }
    return result;
  }
  
  /**
   * Copies Buffer[StartIndex .. StartIndex+Count) into a native buffer, sends it as a feature
   * report, and returns Count on success or 0 on failure.
   */
  public static final int hidSetDeviceFeature(final TObject Device, final byte[] Buffer, final int StartIndex, final int Count) {
    int result = 0;
    TElHIDDeviceObject Obj = null;
    JNI$Pointer Buf = null;
    if (!(Device instanceof TElHIDDeviceObject)) {
      throw new EElHIDError(149762, "Invalid HID device object class");
    }
    Obj = (TElHIDDeviceObject) Device;
    if (hidIsInvalidHandle(Obj.Handle)) {
      throw new EElHIDError(149761, "Invalid handle for HID device");
    }
    result = 0;
    Buf = JNI$Pointer.getInstance(Count);
    try {
      JNI$Pointer.copy(Buffer, StartIndex, Buf, 0, Count);
      if (hidD_SetFeature(Obj.Handle, Buf, Count)) {
        result = Count;
      }
    } finally {
      Buf.free();
    }
    return result;
  }
  
  /**
   * These wrappers forward straight to the JNI binding of the same name and return its result
   * unchanged.
   */
  static final boolean hidD_GetAttributes(final long handle, final JNI$Pointer attributes) {
    boolean result = JNI.hidD_GetAttributes(handle, attributes);
    return result;
  }
  
  static final boolean hidD_GetHidGuid(final JNI$Pointer guid) {
    boolean result = JNI.hidD_GetHidGuid(guid);
    return result;
  }
  
  static final boolean hidD_GetPreparsedData(final long handle, final JNI$Pointer preparsedData) {
    boolean result = JNI.hidD_GetPreparsedData(handle, preparsedData);
    return result;
  }
  
  static final boolean hidD_FreePreparsedData(final JNI$Pointer preparsedData) {
    boolean result = JNI.hidD_FreePreparsedData(preparsedData);
    return result;
  }
  
  static final long hidP_GetCaps(final JNI$Pointer preparsedData, final JNI$Pointer caps) {
    long result = JNI.hidP_GetCaps(preparsedData, caps);
    return result;
  }
  
  static final boolean hidD_GetSerialNumberString(final long handle, final JNI$Pointer buffer, final int bufferLength) {
    boolean result = JNI.hidD_GetSerialNumberString(handle, buffer, bufferLength);
    return result;
  }
  
  static final boolean hidD_GetManufacturerString(final long handle, final JNI$Pointer buffer, final int bufferLength) {
    boolean result = JNI.hidD_GetManufacturerString(handle, buffer, bufferLength);
    return result;
  }
  
  static final boolean hidD_GetProductString(final long handle, final JNI$Pointer buffer, final int bufferLength) {
    boolean result = JNI.hidD_GetProductString(handle, buffer, bufferLength);
    return result;
  }
  
  static final boolean hidD_GetIndexedString(final long handle, final int stringIndex, final JNI$Pointer buffer, final int bufferLength) {
    boolean result = JNI.hidD_GetIndexedString(handle, stringIndex, buffer, bufferLength);
    return result;
  }
  
  static final boolean hidD_GetFeature(final long handle, final JNI$Pointer buffer, final int length) {
    boolean result = JNI.hidD_GetFeature(handle, buffer, length);
    return result;
  }
  
  static final boolean hidD_SetFeature(final long handle, final JNI$Pointer buffer, final int length) {
    boolean result = JNI.hidD_SetFeature(handle, buffer, length);
    return result;
  }
  
  static final boolean hidD_SetNumInputBuffers(final long handle, final long numberOfBuffers) {
    boolean result = JNI.hidD_SetNumInputBuffers(handle, numberOfBuffers);
    return result;
  }
  
  static final long setupDiGetClassDevs(final JNI$Pointer classGuid, final JNI$Pointer enumerator, final JNI$Pointer hwndParent, final int flags) {
    long result = JNI.setupDiGetClassDevs(classGuid, enumerator, hwndParent, flags);
    return result;
  }
  
  /**
   * Copies the caller's size into a fresh box, makes the native call, and writes the size back, so
   * the caller's array always holds what the native side reported.
   */
  static final boolean setupDiGetDeviceInterfaceDetail(final long deviceInfoSet, final JNI$Pointer deviceInterfaceData, final JNI$Pointer deviceInterfaceDetailData, final int detailSize, final int[] requiredSize, final JNI$Pointer deviceInfoData) {
    final int[] intBox21 = new int[1];
    intBox21[0] = requiredSize[0];
    boolean result = JNI.setupDiGetDeviceInterfaceDetail(deviceInfoSet, deviceInterfaceData, deviceInterfaceDetailData, detailSize, intBox21, deviceInfoData);
    requiredSize[0] = intBox21[0];
    return result;
  }
  
  static final boolean setupDiGetDeviceRegistryProperty(final long deviceInfoSet, final JNI$Pointer deviceInfoData, final int property, final JNI$Pointer propertyRegDataType, final JNI$Pointer buffer, final int bufferSize, final int[] requiredSize) {
    final int[] intBox22 = new int[1];
    intBox22[0] = requiredSize[0];
    boolean result = JNI.setupDiGetDeviceRegistryProperty(deviceInfoSet, deviceInfoData, property, propertyRegDataType, buffer, bufferSize, intBox22);
    requiredSize[0] = intBox22[0];
    return result;
  }
  
  static final boolean setupDiDestroyDeviceInfoList(final long deviceInfoSet) {
    boolean result = JNI.setupDiDestroyDeviceInfoList(deviceInfoSet);
    return result;
  }
  
  static final boolean setupDiEnumDeviceInterfaces(final long deviceInfoSet, final JNI$Pointer deviceInfoData, final JNI$Pointer interfaceClassGuid, final int memberIndex, final JNI$Pointer deviceInterfaceData) {
    boolean result = JNI.setupDiEnumDeviceInterfaces(deviceInfoSet, deviceInfoData, interfaceClassGuid, memberIndex, deviceInterfaceData);
    return result;
  }
  
  /**
   * Returns the raw handle as a long, and callers check it against -1 to detect failure.
   */
  static final long createFile(final String fileName, final int desiredAccess, final int shareMode, final JNI$Pointer securityAttributes, final int creationDisposition, final int flagsAndAttributes, final long templateFile) {
    long result = JNI.createFile(fileName, desiredAccess, shareMode, securityAttributes, creationDisposition, flagsAndAttributes, templateFile);
    return result;
  }
  
  static final boolean readFile(final long handle, final JNI$Pointer buffer, final int count, final int[] bytesRead, final JNI$Pointer overlapped) {
    final int[] intBox23 = new int[1];
    intBox23[0] = bytesRead[0];
    boolean result = JNI.readFile(handle, buffer, count, intBox23, overlapped);
    bytesRead[0] = intBox23[0];
    return result;
  }
  
  static final boolean writeFile(final long handle, final JNI$Pointer buffer, final int count, final int[] bytesWritten, final JNI$Pointer overlapped) {
    final int[] intBox24 = new int[1];
    intBox24[0] = bytesWritten[0];
    boolean result = JNI.writeFile(handle, buffer, count, intBox24, overlapped);
    bytesWritten[0] = intBox24[0];
    return result;
  }
  
  static final boolean cancelIo(final long handle) {
    boolean result = JNI.cancelIo(handle);
    return result;
  }
  
  /**
   * When wait is true the native call blocks until the overlapped operation ends, and transferred
   * then holds the final byte count.
   */
  static final boolean getOverlappedResult(final long handle, final JNI$Pointer overlapped, final int[] transferred, final boolean wait) {
    final int[] intBox26 = new int[1];
    intBox26[0] = transferred[0];
    boolean result = JNI.getOverlappedResult(handle, overlapped, intBox26, wait);
    transferred[0] = intBox26[0];
    return result;
  }
  
  static final int getLastError() {
    int result = JNI.getLastError();
    return result;
  }
  
  static final long createEvent(final JNI$Pointer attributes, final boolean manualReset, final boolean initialState, final String name) {
    long result = JNI.createEvent(attributes, manualReset, initialState, name);
    return result;
  }
  
  static final boolean closeHandle(final long handle) {
    boolean result = JNI.closeHandle(handle);
    return result;
  }
  
  static final boolean resetEvent(final long handle) {
    boolean result = JNI.resetEvent(handle);
    return result;
  }
  
  static final long waitForSingleObject(final long handle, final long milliseconds) {
    long result = JNI.waitForSingleObject(handle, milliseconds);
    return result;
  }
  
  /**
   * Throws for a wrong class, a -1 handle, or a failed driver call. The int is widened as
   * unsigned, so 64 stays 64, while -1 would become 4294967295.
   */
  static final void hidSetDeviceNumberOfInputBuffers(final TObject Device, final int NumberOfBuffers) {
    boolean Res;
    TElHIDDeviceObject Obj = null;
    if (!(Device instanceof TElHIDDeviceObject)) {
      throw new EElHIDError(149762, "Invalid HID device object class");
    }
    Obj = (TElHIDDeviceObject) Device;
    if (hidIsInvalidHandle(Obj.Handle)) {
      throw new EElHIDError(149761, "Invalid handle for HID device");
    }
    Res = hidD_SetNumInputBuffers(Obj.Handle, NumberOfBuffers & 0xFFFFFFFFL);
    if (!Res) {
      throw new EElHIDError(149508, SHIDFailedToSetInputBufNumber);
    }
  }
  
  static final void hidInvalidateHandle(final long[] Handle) {
    // The byte -1 widens to the long -1 that hidIsInvalidHandle recognises.
    Handle[0] = INVALID_HANDLE_VALUE;
  }
  
  static final boolean hidIsInvalidHandle(final long Handle) {
    boolean result = false;
    // Only -1 is treated as invalid, so a handle of 0 passes this check.
    if (Handle != INVALID_HANDLE_VALUE) {
      result = false;
    } else {
      result = true;
    }
    return result;
  }
  
  /**
   * Fills the caller's caps structure in place and returns true only when the status equals
   * HIDP_STATUS_SUCCESS. A wrong class or a -1 handle throws before any native call.
   */
  static final boolean hidGetCaps(final TObject Device, final JNI$HIDP_CAPS[] Capabilities) {
    boolean result = false;
    TElHIDDeviceObject Obj = null;
    JNI$Pointer PreparsedData;
    int NTRes;
    if (!(Device instanceof TElHIDDeviceObject)) {
      throw new EElHIDError(149762, "Invalid HID device object class");
    }
    result = false;
    Obj = (TElHIDDeviceObject) Device;
    if (hidIsInvalidHandle(Obj.Handle)) {
      throw new EElHIDError(149761, "Invalid handle for HID device");
    }
    // Starts as an empty native pointer that hidD_GetPreparsedData fills; if that call fails,
    // nothing is allocated, so nothing is freed and the method returns false.
    PreparsedData = JNI$Pointer.getInstance(0L);
    if (hidD_GetPreparsedData(Obj.Handle, PreparsedData)) {
      try {
        // Narrowing the long status to int keeps the 32-bit code, which is what the comparison
        // with HIDP_STATUS_SUCCESS needs.
        NTRes = (int) hidP_GetCaps(PreparsedData, Capabilities[0].getPointer());
        Capabilities[0].deserialize();
        if (NTRes == HIDP_STATUS_SUCCESS) {
          result = true;
        }
      } finally {
        // The preparsed data is released in finally, so it is freed even when the caps call or
        // deserialize throws.
        hidD_FreePreparsedData(PreparsedData);
        PreparsedData = null;
      }
    }
    return result;
  }
  
  /**
   * A subset of hidGetDeviceCapabilities that returns only usage and usage page, with zeros when
   * the caps query fails.
   */
  static final void hidGetDeviceUsage(final TObject Device, final short[] usage, final short[] usagePage) {
    JNI$HIDP_CAPS Capabilities = null;
    boolean Res;
    Capabilities = new JNI$HIDP_CAPS();
    try {
      final JNI$HIDP_CAPS[] refBox29 = new JNI$HIDP_CAPS[1];
      refBox29[0] = Capabilities;
      Res = hidGetCaps(Device, refBox29);
      Capabilities = refBox29[0];
      if (!Res) {
        usage[0] = 0;
        usagePage[0] = 0;
      } else {
        usage[0] = (short) (Capabilities.usage & 0xFFFF);
        usagePage[0] = (short) (Capabilities.usagePage & 0xFFFF);
      }
    } finally {
      Capabilities.free();
    }
  }
  
  /**
   * A subset of hidGetDeviceCapabilities that returns only the input and output report lengths,
   * with zeros on failure.
   */
  static final void hidGetDeviceReportLength(final TObject Device, final short[] inputLength, final short[] outputLength) {
    JNI$HIDP_CAPS Capabilities = null;
    boolean Res;
    Capabilities = new JNI$HIDP_CAPS();
    try {
      final JNI$HIDP_CAPS[] refBox31 = new JNI$HIDP_CAPS[1];
      refBox31[0] = Capabilities;
      Res = hidGetCaps(Device, refBox31);
      Capabilities = refBox31[0];
      if (!Res) {
        inputLength[0] = 0;
        outputLength[0] = 0;
      } else {
        inputLength[0] = (short) (Capabilities.inputReportByteLength & 0xFFFF);
        outputLength[0] = (short) (Capabilities.outputReportByteLength & 0xFFFF);
      }
    } finally {
      Capabilities.free();
    }
  }
  
  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast is erased at runtime, so the original throwable, checked or not, is
    // thrown unchanged; writing throw rethrow(x) at the call site only satisfies the compiler,
    // since this method never returns.
    throw (T) thrown;
  }

}
