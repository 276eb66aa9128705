/*
 * Describes one HID device: its path, its manufacturer, product and serial strings, its vendor,
 * product and revision IDs, its usage values and its report byte lengths. The two-argument init
 * fills these from a device handle that is already open. The one-argument init opens the path,
 * delegates to the two-argument init and closes the handle. The numbers are kept in signed shorts
 * but hold unsigned 16-bit values, so callers mask them with 0xFFFF.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public 
class TElHIDDeviceInfo extends TObject
{
	String FDevicePath = "";
	String FManufacturer = "";
	String FProduct = "";
	String FSerialNumber = "";
	short FProductID;
	short FRevisionNumber;
	short FVendorID;
	short FUsage;
	short FUsagePage;
	/**
	 * TElHIDDevice uses these report lengths to size its transfers, and a zero length makes it
	 * refuse that kind of access.
	 */
	short FInputReportByteLength;
	short FOutputReportByteLength;
	short FFeatureReportByteLength;

	public 
	void Destroy()
	{
		// Each string is wrapped in a one-element array so releaseString can replace it, and the
		// result is written back to the field.
		String[] devicePath = {FDevicePath};
		SBUtils.releaseString(devicePath);
		FDevicePath = devicePath[0];
		String[] manufacturer = {FManufacturer};
		SBUtils.releaseString(manufacturer);
		FManufacturer = manufacturer[0];
		String[] product = {FProduct};
		SBUtils.releaseString(product);
		FProduct = product[0];
		String[] serialNumber = {FSerialNumber};
		SBUtils.releaseString(serialNumber);
		FSerialNumber = serialNumber[0];
		super.Destroy();
	}

	/**
	 * The three report byte lengths are not reset here; they change only when init queries the
	 * device's capabilities.
	 */
	public final 
	void clear()
	{
		FDevicePath = "";
		FManufacturer = "";
		FProduct = "";
		FSerialNumber = "";
		FUsage = 0;
		FUsagePage = 0;
		FVendorID = 0;
		FProductID = 0;
		FRevisionNumber = 0;
	}

	/**
	 * The copy gets the same path, strings, IDs and usage values, but not the report byte lengths,
	 * which stay zero in it.
	 */
	public final 
	TElHIDDeviceInfo clone_2()
	{
		TElHIDDeviceInfo result = null;
		result = new TElHIDDeviceInfo();
		result.FDevicePath = FDevicePath;
		result.FManufacturer = FManufacturer;
		result.FProduct = FProduct;
		result.FSerialNumber = FSerialNumber;
		result.FProductID = (short)(FProductID & 0xFFFF);
		result.FRevisionNumber = (short)(FRevisionNumber & 0xFFFF);
		result.FVendorID = (short)(FVendorID & 0xFFFF);
		result.FUsage = (short)(FUsage & 0xFFFF);
		result.FUsagePage = (short)(FUsagePage & 0xFFFF);
		return result;
	}

	/**
	 * Returns true only when the path opens and both queries finish; a path that cannot be opened
	 * returns false and leaves the cleared fields.
	 */
	public final 
	boolean init(String ADevicePath)
	{
		boolean result;
		TObject Device = null;
		result = false;
		clear();
		Device = SBHID.hidOpenDevice(ADevicePath, false);
		if ( !SBHID.hidIsInvalidDevice(Device))
		{
			try
			{
				init(ADevicePath, Device);
				result = true;
			}	catch (Exception e)
			{
				// The exception is rethrown only when defaultExceptionHandler returns true;
				// otherwise it is dropped and false is returned.
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
			}
			SBHID.hidCloseDevice(Device);
		}
		return result;
	}

	public final 
	void init(String ADevicePath, TObject Device)
	{
		FDevicePath = ADevicePath;
		// SBHID returns its values through one-element arrays, so each field is wrapped, queried
		// and then copied back.
		short[] usage = {FUsage};
		short[] usagePage = {FUsagePage};
		short[] inputLength = {FInputReportByteLength};
		short[] outputLength = {FOutputReportByteLength};
		short[] featureLength = {FFeatureReportByteLength};
		SBHID.hidGetDeviceCapabilities(Device, usage, usagePage, inputLength, outputLength, featureLength);
		FUsage = usage[0];
		FUsagePage = usagePage[0];
		FInputReportByteLength = inputLength[0];
		FOutputReportByteLength = outputLength[0];
		FFeatureReportByteLength = featureLength[0];
		short[] vendorID = {FVendorID};
		short[] productID = {FProductID};
		short[] revisionNumber = {FRevisionNumber};
		SBHID.hidGetDeviceAttributes(Device, vendorID, productID, revisionNumber);
		FVendorID = vendorID[0];
		FProductID = productID[0];
		FRevisionNumber = revisionNumber[0];
		FSerialNumber = SBHID.hidGetDeviceSerialNumber(Device);
		FManufacturer = SBHID.hidGetDeviceManufacturer(Device);
		FProduct = SBHID.hidGetDeviceProduct(Device);
	}

	public 
	String getDevicePath()
	{
		String result = "";
		result = FDevicePath;
		return result;
	}

	public 
	String getManufacturer()
	{
		String result = "";
		result = FManufacturer;
		return result;
	}

	public 
	String getProduct()
	{
		String result = "";
		result = FProduct;
		return result;
	}

	public 
	String getSerialNumber()
	{
		String result = "";
		result = FSerialNumber;
		return result;
	}

	/**
	 * Masking and then narrowing back to short keeps the same bits, so an ID stored as -32633
	 * reads as 32903 (0x8087) only after the caller masks it again.
	 */
	public 
	short getVendorID()
	{
		int result = 0;
		result = FVendorID & 0xFFFF;
		return (short)result;
	}

	public 
	short getProductID()
	{
		int result = 0;
		result = FProductID & 0xFFFF;
		return (short)result;
	}

	public 
	short getRevisionNumber()
	{
		int result = 0;
		result = FRevisionNumber & 0xFFFF;
		return (short)result;
	}

	public 
	short getUsage()
	{
		int result = 0;
		result = FUsage & 0xFFFF;
		return (short)result;
	}

	public 
	short getUsagePage()
	{
		int result = 0;
		result = FUsagePage & 0xFFFF;
		return (short)result;
	}

	public 
	short getInputReportByteLength()
	{
		int result = 0;
		result = FInputReportByteLength & 0xFFFF;
		return (short)result;
	}

	public 
	short getOutputReportByteLength()
	{
		int result = 0;
		result = FOutputReportByteLength & 0xFFFF;
		return (short)result;
	}

	public 
	short getFeatureReportByteLength()
	{
		int result = 0;
		result = FFeatureReportByteLength & 0xFFFF;
		return (short)result;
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
