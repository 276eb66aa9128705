package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/* 
   Represents a HID device.

   Use the Open method to open a device.
*/
public 
class TElHIDDevice extends TObject
{
	TObject FDevice = null;
	TElHIDDeviceInfo FInfo = new TElHIDDeviceInfo();
	byte[] FInputBuffer = {};
	byte[] FOutputBuffer = {};
	byte[] FFeatureBuffer;
	int FTimeout;

	public TElHIDDevice()
	{
		super();
		// Default read/write timeout of 10000, passed unchanged to hidReadTimeout and
		// hidWriteTimeout; feature calls take no timeout.
		FTimeout = 10000;
	}

	public 
	void Destroy()
	{
		// Close before freeing the info so no open handle outlives the object.
		close();
		Object[] info = {FInfo};
		SBUtils.freeAndNil(info);
		FInfo = (TElHIDDeviceInfo)info[0];
		super.Destroy();
	}

	/* Opens a device. 
	 * 
	 * Parameters:
   *   ADevicePath - the device path.
   * 
	 */
	public final 
	void open(String ADevicePath)
	{
		SBUtils.checkLicenseKey();
		if ( !SBUtils.swSPackageIncluded(1))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		// Any handle already held is closed first, so calling open twice does not leak the earlier
		// device.
		close();
		FDevice = SBHID.hidOpenDevice(ADevicePath, true);
		if ( !SBHID.hidIsInvalidDevice(FDevice))
		{
			// Report lengths are refreshed from the newly opened handle; read, write and the
			// feature calls size their transfers from them.
			FInfo.init(ADevicePath, FDevice);
		}
		else
		{
			// FDevice keeps the invalid handle here, and close treats it as not open.
			throw new EElHIDError(149505, "Failed to open device");
		}
	}

	/* Closes a previously opened device. */
	public final 
	void close()
	{
		// Staging buffers are dropped on every close, even when no device was open.
		FInputBuffer = new byte[0];
		FOutputBuffer = new byte[0];
		FFeatureBuffer = new byte[0];
		if ( !SBHID.hidIsInvalidDevice(FDevice))
		{
			SBHID.hidCloseDevice(FDevice);
			FDevice = null;
		}
	}

	/* Reads from a device. 
	 * 
	 * Parameters:
   *   Buffer - buffer to receive data.
   *   StartIndex - the byte index in the buffer to start writing data into.
   *   Count - number of bytes to read.
   * 
	 */
	public final 
	int read(byte[] Buffer, int StartIndex, int Count)
	{
		int result = 0;

		if ( !SBHID.hidIsInvalidDevice(FDevice))
		{
			// Lengths are unsigned 16-bit values held in shorts, hence the 0xFFFF mask; a zero
			// length means the device has no input report.
			if ((FInfo.getInputReportByteLength() & 0xFFFF) != 0)
			{
				// Count is clipped to the room left in Buffer after StartIndex, so a null Buffer
				// or a StartIndex past its end gives zero or a negative Count.
				Count = (int)SBUtils.min(Count, (Buffer != null ? Buffer.length : 0) - StartIndex);
				// When the caller's space is smaller than one report, a whole report is read into
				// FInputBuffer and only Count bytes are copied out; e.g. report 65, Count 10 reads
				// 65 and returns 10.
				if ((FInfo.getInputReportByteLength() & 0xFFFF) > Count)
				{
					if ((FInputBuffer != null ? FInputBuffer.length : 0) < (FInfo.getInputReportByteLength() & 0xFFFF))
					{
						FInputBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInputBuffer, new byte[FInfo.getInputReportByteLength() & 0xFFFF], false, true);
					}
					// The whole staging buffer is requested, which may exceed one report when it
					// was grown earlier for a longer report.
					result = SBHID.hidReadTimeout(FDevice, FInputBuffer, 0, FInputBuffer != null ? FInputBuffer.length : 0, FTimeout);
					if (Count < result)
					{
						result = Count;
					}
					SBUtils.sbMove(FInputBuffer, 0, Buffer, StartIndex, result);
				}
				else
				{
					// Enough room: exactly one report is read straight into Buffer, and any Count
					// beyond one report is ignored.
					result = SBHID.hidReadTimeout(FDevice, Buffer, StartIndex, FInfo.getInputReportByteLength() & 0xFFFF, FTimeout);
				}
			}
			else
			{
				throw new EElHIDError(149506, "HID device does not support reading");
			}
		}
		else
		{
			throw new EElHIDError(149505, "Device not opened");
		}
		return result;
	}

	/* Writes to a device. 
	 * 
	 * Parameters:
   *   Buffer - data to write.
   *   StartIndex - the byte index in the buffer to read data from.
   *   Count - number of bytes to write.
   * 
	 */
	public final 
	int write(byte[] Buffer, int StartIndex, int Count)
	{
		int result = 0;

		if ( !SBHID.hidIsInvalidDevice(FDevice))
		{
			if ((FInfo.getOutputReportByteLength() & 0xFFFF) != 0)
			{
				Count = (int)SBUtils.min(Count, (Buffer != null ? Buffer.length : 0) - StartIndex);
				// A short payload is copied into FOutputBuffer and padded with zeros to the full
				// report length, since the device is always sent a whole report.
				if ((FInfo.getOutputReportByteLength() & 0xFFFF) > Count)
				{
					if ((FOutputBuffer != null ? FOutputBuffer.length : 0) < (FInfo.getOutputReportByteLength() & 0xFFFF))
					{
						FOutputBuffer = (byte[])system.fpc_setlength_dynarr_generic(FOutputBuffer, new byte[FInfo.getOutputReportByteLength() & 0xFFFF], false, true);
					}
					SBUtils.sbMove(Buffer, StartIndex, FOutputBuffer, 0, Count);
					SBUtils.zeroMemory(FOutputBuffer, Count, (FOutputBuffer != null ? FOutputBuffer.length : 0) - Count);
					// The return value is what hidWriteTimeout reports for the padded report, not
					// the caller's Count.
					result = SBHID.hidWriteTimeout(FDevice, FOutputBuffer, 0, FOutputBuffer != null ? FOutputBuffer.length : 0, FTimeout);
				}
				else
				{
					// With enough data only the first report's worth of bytes is sent; the rest of
					// Buffer is not written.
					result = SBHID.hidWriteTimeout(FDevice, Buffer, StartIndex, FInfo.getOutputReportByteLength() & 0xFFFF, FTimeout);
				}
			}
			else
			{
				throw new EElHIDError(149507, "HID device does not support writing");
			}
		}
		else
		{
			throw new EElHIDError(149505, "Device not opened");
		}
		return result;
	}

	/* Retrieves a feature report from a device. 
	 * 
	 * Parameters:
   *   Buffer - buffer to receive data.
   *   StartIndex - the byte index in the buffer to start writing data into.
   *   Count - number of bytes to read.
   * 
	 */
	public final 
	int getFeature(byte[] Buffer, int StartIndex, int Count)
	{
		int result = 0;

		if ( !SBHID.hidIsInvalidDevice(FDevice))
		{
			if ((FInfo.getFeatureReportByteLength() & 0xFFFF) != 0)
			{
				Count = (int)SBUtils.min(Count, (Buffer != null ? Buffer.length : 0) - StartIndex);
				// Same staging as read: a short caller buffer receives at most Count bytes of a
				// full feature report.
				if ((FInfo.getFeatureReportByteLength() & 0xFFFF) > Count)
				{
					if ((FFeatureBuffer != null ? FFeatureBuffer.length : 0) < (FInfo.getFeatureReportByteLength() & 0xFFFF))
					{
						FFeatureBuffer = (byte[])system.fpc_setlength_dynarr_generic(FFeatureBuffer, new byte[FInfo.getFeatureReportByteLength() & 0xFFFF], false, true);
					}
					result = SBHID.hidGetDeviceFeature(FDevice, FFeatureBuffer, 0, FFeatureBuffer != null ? FFeatureBuffer.length : 0);
					if (Count < result)
					{
						result = Count;
					}
					SBUtils.sbMove(FFeatureBuffer, 0, Buffer, StartIndex, result);
				}
				else
				{
					result = SBHID.hidGetDeviceFeature(FDevice, Buffer, StartIndex, FInfo.getFeatureReportByteLength() & 0xFFFF);
				}
			}
			else
			{
				throw new EElHIDError(149510, "HID device does not support feature reports");
			}
		}
		else
		{
			throw new EElHIDError(149505, "Device not opened");
		}
		return result;
	}

	/* Sends a feature report to a device. 
	 * 
	 * Parameters:
   *   Buffer - report data.
   *   StartIndex - the byte index in the buffer to read data from.
   *   Count - number of bytes to write.
   * 
	 */
	public final 
	int setFeature(byte[] Buffer, int StartIndex, int Count)
	{
		int result = 0;

		if ( !SBHID.hidIsInvalidDevice(FDevice))
		{
			if ((FInfo.getFeatureReportByteLength() & 0xFFFF) != 0)
			{
				Count = (int)SBUtils.min(Count, (Buffer != null ? Buffer.length : 0) - StartIndex);
				// Same padding as write: short data is zero-filled up to the feature report length
				// before sending.
				if ((FInfo.getFeatureReportByteLength() & 0xFFFF) > Count)
				{
					if ((FFeatureBuffer != null ? FFeatureBuffer.length : 0) < (FInfo.getFeatureReportByteLength() & 0xFFFF))
					{
						FFeatureBuffer = (byte[])system.fpc_setlength_dynarr_generic(FFeatureBuffer, new byte[FInfo.getFeatureReportByteLength() & 0xFFFF], false, true);
					}
					SBUtils.sbMove(Buffer, StartIndex, FFeatureBuffer, 0, Count);
					SBUtils.zeroMemory(FFeatureBuffer, Count, (FFeatureBuffer != null ? FFeatureBuffer.length : 0) - Count);
					result = SBHID.hidSetDeviceFeature(FDevice, FFeatureBuffer, 0, FFeatureBuffer != null ? FFeatureBuffer.length : 0);
				}
				else
				{
					result = SBHID.hidSetDeviceFeature(FDevice, Buffer, StartIndex, FInfo.getFeatureReportByteLength() & 0xFFFF);
				}
			}
			else
			{
				throw new EElHIDError(149510, "HID device does not support feature reports");
			}
		}
		else
		{
			throw new EElHIDError(149505, "Device not opened");
		}
		return result;
	}

	/* Stores the HID device info. */
	public 
	TElHIDDeviceInfo getInfo()
	{
		TElHIDDeviceInfo result = null;
		result = FInfo;
		return result;
	}

	/* Read/write timeout. */
	public 
	int getTimeout()
	{
		int result = 0;
		result = FTimeout;
		return result;
	}

	public 
	void setTimeout(int newValue)
	{
		// No range check; the value goes straight to the read and write timeouts.
		FTimeout = newValue;
	}
	
	public static 
	void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
	
}
