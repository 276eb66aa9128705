/*
 * Exposes a platform-neutral HID API. When the Windows flag is set, every device operation is
 * forwarded to SBHIDWin; otherwise the call returns a neutral value (null, 0, an empty string or
 * an empty list) or does nothing. The IsWindows, IsLinux and IsMac flags are shared state filled
 * by detectOS. The enumeration and open wrappers run detection first while all three flags are
 * false, and the other wrappers read the flags as they are. The usual sequence is enumerate, open
 * to get the device object, pass that object to the I/O, property and feature calls, and finally
 * pass it to hidCloseDevice.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * HID helper functions. Used internally by the library.
 */
public final class SBHID {
    /* Error constants
     **/
    public static final int ERROR_FACILITY_HID = 0x24000;

    /**
     * Every HID error code carries this bit. Codes with only this flag are device-level, for
     * example SB_HID_ERROR_DEVICE_NOT_OPEN = 0x24000 | 0x800 | 1 = 0x24801.
     */
    public static final short ERROR_HID_ERROR_FLAG = 0x800;

    /**
     * Adds 0x100 to the error flag, giving 0x900, so core codes such as
     * SB_HID_ERROR_INVALID_DEVICE_HANDLE come out as 0x24901. The low numbers must stay below
     * 0x100 so they never overlap these flag bits.
     */
    public static final short ERROR_HID_CORE_ERROR_FLAG = ERROR_HID_ERROR_FLAG | 0x100;

    public static final int SB_HID_ERROR_DEVICE_NOT_OPEN = ERROR_FACILITY_HID | ERROR_HID_ERROR_FLAG | 1;


    public static final int SB_HID_ERROR_DEVICE_WRITE_ONLY = ERROR_FACILITY_HID | ERROR_HID_ERROR_FLAG | 2;


    public static final int SB_HID_ERROR_DEVICE_READ_ONLY = ERROR_FACILITY_HID | ERROR_HID_ERROR_FLAG | 3;


    public static final int SB_HID_ERROR_FAILED_SET_INPUT_BUFNUM = ERROR_FACILITY_HID | ERROR_HID_ERROR_FLAG | 4;


    public static final int SB_HID_ERROR_INDEX_OUT_OF_BOUNDS = ERROR_FACILITY_HID | ERROR_HID_ERROR_FLAG | 5;


    public static final int SB_HID_ERROR_DEVICE_NO_FEATURE_REPORTS = ERROR_FACILITY_HID | ERROR_HID_ERROR_FLAG | 6;


    public static final int SB_HID_ERROR_INVALID_DEVICE_HANDLE = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 1;


    public static final int SB_HID_ERROR_INVALID_DEVICE_OBJECT_CLASS = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 2;


    /**
     * Core codes are grouped by their low number: 1 to 2, 16 to 19 (16 gives 0x24910), 48 to 52
     * (starting at 0x24930) and 80 to 81 (starting at 0x24950).
     */
    public static final int SB_HID_ERROR_HID_LIBRARY_LOAD_FAILED = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 16;


    public static final int SB_HID_ERROR_SETUP_API_LIBRARY_LOAD_FAILED = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 17;


    public static final int SB_HID_ERROR_DEVICE_INTFS_ENUM_FAILED = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 18;


    public static final int SB_HID_ERROR_DEVICE_INTF_DETAIL_GET_FAILED = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 19;


    public static final int SB_HID_ERROR_UDEV_LIBRARY_LOAD_FAILED = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 48;


    public static final int SB_HID_ERROR_UDEV_INIT_FAILED = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 49;


    public static final int SB_HID_ERROR_UDEV_INIT_ENUM_FAILED = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 50;


    public static final int SB_HID_ERROR_UDEV_ADD_MATCH_SUBSYSTEM_FAILED = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 51;


    public static final int SB_HID_ERROR_UDEV_DEVICES_ENUM_FAILED = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 52;


    public static final int SB_HID_ERROR_IOKIT_LIBRARY_LOAD_FAILED = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 80;


    public static final int SB_HID_ERROR_IOKIT_INIT_FAILED = ERROR_FACILITY_HID | ERROR_HID_CORE_ERROR_FLAG | 81;


    public static final String SHIDInvalidDeviceObjectClass = "Invalid HID device object class";


    public static final String SHIDInvalidDeviceHandle = "Invalid handle for HID device";


    /**
     * Internally used error str constants
     */
    static final String SFHIDIndexOutOfBounds = "Index out of bounds (%d).";

    static final String SHIDDeviceNotOpened = "Device not opened";

    static final String SHIDFailedToOpenDevice = "Failed to open device";

    static final String SHIDReadOnly = "HID device does not support writing";

    static final String SHIDWriteOnly = "HID device does not support reading";

    static final String SHIDNoFeatureReports = "HID device does not support feature reports";

    /**
     * These flags start as false, and within this class only detectOS assigns them. More than one
     * can end up true, because each is tested on its own.
     */
    static boolean IsWindows;

    static boolean IsLinux;

    static boolean IsMac;

    /**
     * Returns true if the device handle is invalid; always true on non-Windows platforms
     */
    public static final boolean hidIsInvalidDevice(final TObject Device) {
        boolean result;
        result = false;

        // No detection happens here, so if the flags are still unset the device is reported as
        // invalid.
        if (!IsWindows) {
            result = true;
        } else {
            result = SBHIDWin.hidIsInvalidDevice(Device);
        }

        return result;
    }

    /**
     * Always returns a new list. On Windows, SBHIDWin fills it using a freshly created enumeration
     * procedure and null user data; on other platforms it stays empty.
     */
    public static final TElHIDDeviceInfoList hidEnumerateDevices() {
        TSBHIDEnumerateDevicesProc Proc;
        TElHIDDeviceInfoList result = null;
        Proc = new TSBHIDEnumerateDevicesProc();
        ((TSBHIDEnumerateDevicesProc) new TSBHIDEnumerateDevicesProc()).fpcDeepCopy(Proc);
        result = new TElHIDDeviceInfoList();
        if (!IsWindows && !IsLinux && !IsMac) {
            detectOS();
        }

        if (IsWindows) {
            SBHIDWin.hidEnumerateDevices(result, Proc, null);
        }

        return result;
    }

    /**
     * In this callback variant, the caller's procedure is deep-copied into a local one and passed
     * with a null list, so devices reach the caller only through that procedure and Data. Nothing
     * is called off Windows.
     */
    public static final void hidEnumerateDevices(final TSBHIDEnumerateDevicesProc proc, final TObject Data) {
        TSBHIDEnumerateDevicesProc EnumProc;
        EnumProc = new TSBHIDEnumerateDevicesProc();
        ((FpcBaseProcVarType) proc).fpcDeepCopy(EnumProc);
        if (!IsWindows && !IsLinux && !IsMac) {
            detectOS();
        }

        if (IsWindows) {
            SBHIDWin.hidEnumerateDevices(null, EnumProc, Data);
        }

    }

    /* Device functions
     **/
    public static final TObject hidOpenDevice(final String Path, final boolean ReadWriteAccess) {
        TObject result = null;
        if (!IsWindows && !IsLinux && !IsMac) {
            detectOS();
        }

        // Off Windows, no handle is created and null is returned. On Windows, the returned object
        // is what the close, I/O, property and feature calls expect as Device.
        if (!IsWindows) {
            result = null;
        } else {
            result = SBHIDWin.hidOpenDevice(Path, ReadWriteAccess);
        }

        return result;
    }


    public static final void hidCloseDevice(final TObject Device) {
        // Does not run detection, and does nothing unless IsWindows is already set.
        if (IsWindows) {
            SBHIDWin.hidCloseDevice(Device);
        }
    }

    /* Device I/O functions
     **/
    public static final int hidReadTimeout(final TObject Device, final byte[] Buffer, final int StartIndex, final int Count, final int Timeout) {
        int result = 0;
        // Buffer, StartIndex, Count and Timeout go unchanged to SBHIDWin, and its return value is
        // passed back. Off Windows, the result is 0 and Buffer is left untouched.
        if (!IsWindows) {
            result = 0;
        } else {
            result = SBHIDWin.hidReadTimeout(Device, Buffer, StartIndex, Count, Timeout);
        }

        return result;
    }


    public static final int hidWriteTimeout(final TObject Device, final byte[] Buffer, final int StartIndex, final int Count, final int Timeout) {
        int result = 0;
        // Uses the same forwarding as the read wrapper and returns 0 when the platform is not
        // Windows.
        if (!IsWindows) {
            result = 0;
        } else {
            result = SBHIDWin.hidWriteTimeout(Device, Buffer, StartIndex, Count, Timeout);
        }

        return result;
    }

    /* Properties
     **/
    public static final void hidGetDeviceAttributes(final TObject Device, final short[] vendorId, final short[] productId, final short[] versionNumber) {
        // The out values travel through fresh one-element arrays. On Windows, each caller array
        // must be non-null with at least one element, or the index access throws; off Windows, the
        // caller arrays are left as they were.
        short[] vendorIdRef = new short[1];
        short[] productIdRef = new short[1];
        short[] versionNumberRef = new short[1];
        if (IsWindows) {
            // Masking with 0xFFFF and casting back keeps the same 16 bits: (short) 0x8001 becomes
            // int 0x8001 and returns to the same short. Values therefore pass through unchanged in
            // both directions.
            vendorIdRef[0] = (short) (vendorId[0] & 0xFFFF);
            productIdRef[0] = (short) (productId[0] & 0xFFFF);
            versionNumberRef[0] = (short) (versionNumber[0] & 0xFFFF);
            SBHIDWin.hidGetDeviceAttributes(Device, vendorIdRef, productIdRef, versionNumberRef);
            vendorId[0] = (short) (vendorIdRef[0] & 0xFFFF);
            productId[0] = (short) (productIdRef[0] & 0xFFFF);
            versionNumber[0] = (short) (versionNumberRef[0] & 0xFFFF);
        }
    }


    /**
     * Off Windows, this getter and the other string getters return an empty string rather than
     * null.
     */
    public static final String hidGetDeviceSerialNumber(final TObject Device) {
        String result = "";
        if (!IsWindows) {
            result = "";
        } else {
            result = SBHIDWin.hidGetDeviceSerialNumber(Device);
        }

        return result;
    }


    public static final String hidGetDeviceManufacturer(final TObject Device) {
        String result = "";
        if (!IsWindows) {
            result = "";
        } else {
            result = SBHIDWin.hidGetDeviceManufacturer(Device);
        }

        return result;
    }


    public static final String hidGetDeviceProduct(final TObject Device) {
        String result = "";
        if (!IsWindows) {
            result = "";
        } else {
            result = SBHIDWin.hidGetDeviceProduct(Device);
        }

        return result;
    }


    /**
     * Index is forwarded as given, with no range check here.
     */
    public static final String hidGetDeviceIndexedString(final TObject Device, final int Index) {
        String result = "";
        if (!IsWindows) {
            result = "";
        } else {
            result = SBHIDWin.hidGetDeviceIndexedString(Device, Index);
        }

        return result;
    }


    public static final void hidGetDeviceCapabilities(final TObject Device, final short[] usagePage, final short[] usage, final short[] inputReportLength,
                                                      final short[] outputReportLength, final short[] featureReportLength) {
        short[] usagePageRef = new short[1];
        short[] usageRef = new short[1];
        short[] inputReportLengthRef = new short[1];
        short[] outputReportLengthRef = new short[1];
        short[] featureReportLengthRef = new short[1];
        // Follows the attribute getter: the five caller arrays are copied into local ones, filled
        // by SBHIDWin and copied back. They are only touched on Windows.
        if (IsWindows) {
            usagePageRef[0] = (short) (usagePage[0] & 0xFFFF);
            usageRef[0] = (short) (usage[0] & 0xFFFF);
            inputReportLengthRef[0] = (short) (inputReportLength[0] & 0xFFFF);
            outputReportLengthRef[0] = (short) (outputReportLength[0] & 0xFFFF);
            featureReportLengthRef[0] = (short) (featureReportLength[0] & 0xFFFF);
            SBHIDWin.hidGetDeviceCapabilities(Device, usagePageRef, usageRef, inputReportLengthRef, outputReportLengthRef, featureReportLengthRef);
            usagePage[0] = (short) (usagePageRef[0] & 0xFFFF);
            usage[0] = (short) (usageRef[0] & 0xFFFF);
            inputReportLength[0] = (short) (inputReportLengthRef[0] & 0xFFFF);
            outputReportLength[0] = (short) (outputReportLengthRef[0] & 0xFFFF);
            featureReportLength[0] = (short) (featureReportLengthRef[0] & 0xFFFF);
        }
    }

    /* Device feature reports
     **/
    public static final int hidGetDeviceFeature(final TObject Device, final byte[] Buffer, final int StartIndex, final int Count) {
        int result = 0;
        if (!IsWindows) {
            result = 0;
        } else {
            // Buffer and range go to SBHIDWin unchanged, and the result is 0 off Windows;
            // hidSetDeviceFeature below behaves the same way.
            result = SBHIDWin.hidGetDeviceFeature(Device, Buffer, StartIndex, Count);
        }

        return result;
    }


    public static final int hidSetDeviceFeature(final TObject Device, final byte[] Buffer, final int StartIndex, final int Count) {
        int result = 0;
        if (!IsWindows) {
            result = 0;
        } else {
            result = SBHIDWin.hidSetDeviceFeature(Device, Buffer, StartIndex, Count);
        }

        return result;
    }


    static final void detectOS() {
        String OS;
        OS = "";
        // os.name is lowercased so the substring tests below match regardless of case.
        OS = SBStrUtils.lowerCase(System.getProperty("os.name"));
        // A position below 1 from stringIndexOf is treated as not found; any other position sets
        // the flag.
        if (SBStrUtils.stringIndexOf(OS, "win") < 1)
            IsWindows = false;
        else
            IsWindows = true;

        if (SBStrUtils.stringIndexOf(OS, "mac") < 1)
            IsMac = false;
        else
            IsMac = true;

        // IsLinux is false only when none of the three substring tests returns a position of 1 or
        // more.
        if ((SBStrUtils.stringIndexOf(OS, "") < 1) && (SBStrUtils.stringIndexOf(OS, "") < 1) && (SBStrUtils.stringIndexOf(OS, "") < 1))
            IsLinux = false;
        else
            IsLinux = true;

        // Throws when no flag was set, and the exception leaves the calling wrapper. Because all
        // flags stay false, the next wrapper call runs detection again.
        if (!IsWindows && !IsLinux && !IsMac) {
            throw new EObnoRixError("Failed to detect OS");
        }
    }

}
