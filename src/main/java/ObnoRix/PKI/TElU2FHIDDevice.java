package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

/**
 * U2F over HID. openHID must succeed before any command, and the channel id and capability flags
 * come from the HID init exchange.
 */
public class TElU2FHIDDevice extends TElU2FDevice
{
	protected int FCID;
	protected String FU2FVersion;
	protected byte FCapFlags;
	protected byte FVersionInterface;
	protected byte FVersionMajor;
	protected byte FVersionMinor;
	protected byte FVersionBuild;
	
	/// <summary>
	/// Represents the HID device the protocol is currently open on.
	/// </summary>
	protected TElHIDDevice FHIDDevice = null;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/// <summary>
	/// Checks whether an U2F device recognizes the provided key (the app-specific version of this key used to authenticate).
	/// </summary>
	@Override
	protected boolean recognizesKey(byte[] KeyHandle, String ApplicationID)
	{
		boolean result = false;
		byte[] Data = new byte[0];
		byte[] Msg = new byte[0];
		byte[] Response = new byte[0];
		int StatusCode = 0;
		// An empty client-data array is passed because only the key handle and application are
		// being tested, not a real challenge.
		Data = SBU2FCommon.u2FFormatAuthRequestMessage(SBUtils.emptyArray(), SBStrUtils.strToUTF8(ApplicationID), KeyHandle);
		// authenticate instruction in check-only mode
		Msg = SBU2FCommon.u2FFormatRequestMessageFrame((byte)2, (byte)7, (byte)0, Data, 0, (Data != null?Data.length : 0));
		Response = SBU2FHID.u2FHIDMessage(FHIDDevice, FCID, Msg, 0, (Msg != null?Msg.length : 0));
		// Masking with 0xFFFF removes sign extension, so the status compares as an unsigned 16-bit
		// value.
		StatusCode = ((int)SBU2FCommon.u2FGetStatusCodeFromResponseMessageFrame(Response, 0, (Response != null?Response.length : 0))) & 0xFFFF;
		// 0x6985 (conditions not satisfied) means the key handle was accepted
		if (!(StatusCode == 0x6985))
		{
			result = false;
		}
		else
		{
			result = true;
		}
		
		return result;
	}
	
	/// <summary>
	/// Registers a key with the given application and creates a handle that is required for authentication.
	/// </summary>
	@Override
	protected byte[] registerUser(String JSONClientData, String ApplicationID, int RetryAttempts, int SleepInterval)
	{
		byte[] result = new byte[0];
		byte[] Data = new byte[0];
		byte[] Msg = new byte[0];
		byte[] Response = new byte[0];
		int StatusCode = 0;
		int I = 0;
		SBUtils.checkLicenseKey();
		if (!(SBUtils.swSPackageIncluded(1)))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		Data = SBU2FCommon.u2FFormatRegistrationRequestMessage(SBStrUtils.strToUTF8(JSONClientData), SBStrUtils.strToUTF8(ApplicationID));
		// register instruction
		Msg = SBU2FCommon.u2FFormatRequestMessageFrame((byte)1, (byte)0x00, (byte)0x00, Data, 0, (Data != null?Data.length : 0));
		// Capability bit 0x01 is the wink flag. Checking it first avoids the exception wink throws
		// when the device lacks support.
		if (FAutoWink)
		{
			if (((((int)FCapFlags) & 0xFF) & 0x01) > 0)
				wink();
		}
		
		
		I = 0;
		while (true)
		{
			Response = SBU2FHID.u2FHIDMessage(FHIDDevice, FCID, Msg, 0, (Msg != null?Msg.length : 0));
			StatusCode = ((int)SBU2FCommon.u2FGetStatusCodeFromResponseMessageFrame(Response, 0, (Response != null?Response.length : 0))) & 0xFFFF;
			if (StatusCode == 0x9000)
				break;
			I++;
			// retry only while the device waits for user presence (0x6985)
			if (!(StatusCode == 0x6985 && RetryAttempts >= I))
				throw new EElU2FProtocolError(141828, StatusCode, SBU2FCommon.u2FStatusCodeToMessage((short)StatusCode));
			SBThreading.sleep(SleepInterval);
		}
		
		// The last two response bytes are the status word. The rest is the payload, so a 10-byte
		// response returns 8 bytes.
		result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[((Response != null?Response.length : 0)-2)], false, true);
		SBUtils.sbMove(Response, 0, result, 0, (result != null?result.length : 0));
		return result;
	}
	
	/// <summary>
	/// Signs the origin (application) and the client submitted challenge, and returns the signature and some additional data.
	/// </summary>
	@Override
	protected byte[] authenticateUser(String JSONClientData, String ApplicationID, byte[] KeyHandle, int RetryAttempts, int SleepInterval)
	{
		byte[] result = new byte[0];
		byte[] Data = new byte[0];
		byte[] Msg = new byte[0];
		byte[] Response = new byte[0];
		int StatusCode = 0;
		int I = 0;
		Data = SBU2FCommon.u2FFormatAuthRequestMessage(SBStrUtils.strToUTF8(JSONClientData), SBStrUtils.strToUTF8(ApplicationID), KeyHandle);
		// authenticate instruction, enforcing user presence
		Msg = SBU2FCommon.u2FFormatRequestMessageFrame((byte)2, (byte)3, (byte)0, Data, 0, (Data != null?Data.length : 0));
		if (FAutoWink)
		{
			if (((((int)FCapFlags) & 0xFF) & 0x01) > 0)
				wink();
		}
		
		
		I = 0;
		while (true)
		{
			Response = SBU2FHID.u2FHIDMessage(FHIDDevice, FCID, Msg, 0, (Msg != null?Msg.length : 0));
			StatusCode = ((int)SBU2FCommon.u2FGetStatusCodeFromResponseMessageFrame(Response, 0, (Response != null?Response.length : 0))) & 0xFFFF;
			if (StatusCode == 0x9000)
				break;
			I++;
			// retry only while the device waits for user presence (0x6985)
			if (!(StatusCode == 0x6985 && RetryAttempts >= I))
				throw new EElU2FProtocolError(141828, StatusCode, SBU2FCommon.u2FStatusCodeToMessage((short)StatusCode));
			SBThreading.sleep(SleepInterval);
		}
		
		result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[((Response != null?Response.length : 0)-2)], false, true);
		SBUtils.sbMove(Response, 0, result, 0, (result != null?result.length : 0));
		return result;
	}
	
	/**
	 * Any open device is closed first. If anything fails, the new handle is freed before the
	 * exception is rethrown, so FHIDDevice stays null.
	 */
	protected final void openHID(String DevicePath)
	{
		byte[] Msg = new byte[0];
		byte[] Response = new byte[0];
		int StatusCode = 0;
		close();
		FHIDDevice = new TElHIDDevice();
		try
		{
			FHIDDevice.open(DevicePath);
			// The one-element arrays act as in/out parameters. The init call fills them, and the
			// fields are copied back afterwards.
			byte[] VersionInterface = new byte[1];
			VersionInterface[0] = (byte)((int)(FVersionInterface) & 0xFF);
			byte[] VersionMajor = new byte[1];
			VersionMajor[0] = (byte)((int)(FVersionMajor) & 0xFF);
			byte[] VersionMinor = new byte[1];
			VersionMinor[0] = (byte)((int)(FVersionMinor) & 0xFF);
			byte[] VersionBuild = new byte[1];
			VersionBuild[0] = (byte)((int)(FVersionBuild) & 0xFF);
			byte[] CapabilitiesFlags = new byte[1];
			CapabilitiesFlags[0] = (byte)((int)(FCapFlags) & 0xFF);
			int ChannelID = SBU2FHID.u2FHIDInit(FHIDDevice, VersionInterface, VersionMajor, VersionMinor, VersionBuild, CapabilitiesFlags);
			FVersionInterface = (byte)(((int)(VersionInterface[0])) & 0xFF);
			FVersionMajor = (byte)(((int)(VersionMajor[0])) & 0xFF);
			FVersionMinor = (byte)(((int)(VersionMinor[0])) & 0xFF);
			FVersionBuild = (byte)(((int)(VersionBuild[0])) & 0xFF);
			FCapFlags = (byte)(((int)(CapabilitiesFlags[0])) & 0xFF);
			FCID = ChannelID;
			// version instruction
			Msg = SBU2FCommon.u2FFormatRequestMessageFrame((byte)3, (byte)0x00, (byte)0x00, SBUtils.emptyArray(), 0, 0);
			Response = SBU2FHID.u2FHIDMessage(FHIDDevice, FCID, Msg, 0, (Msg != null?Msg.length : 0));
			StatusCode = ((int)SBU2FCommon.u2FGetStatusCodeFromResponseMessageFrame(Response, 0, (Response != null?Response.length : 0))) & 0xFFFF;
			if (!(StatusCode == 0x9000))
				throw new EElU2FProtocolError(141828, StatusCode, SBU2FCommon.u2FStatusCodeToMessage((short)StatusCode));
			// The version string is the response minus the trailing two status bytes. Only
			// "U2F_V2" is accepted.
			FU2FVersion = SBUtils.stringOfBytes(Response, 0, (Response != null?Response.length : 0)-2);
			if (!(system.fpc_unicodestr_compare_equal(FU2FVersion, "U2F_V2") == 0))
				throw new EElU2FError(141832, "Unsupported U2F protocol version: %s", FU2FVersion);
		}
		catch (Throwable e)
		{
			Object[] Objs = new Object[1];
			Objs[0] = FHIDDevice;
			SBUtils.freeAndNil(Objs);
			FHIDDevice = (TElHIDDevice)Objs[0];
			throw e;
		}
		
	}
	
	@Override
	protected void close()
	{
		if (FHIDDevice != null)
		{
			Object[] Objs = new Object[1];
			Objs[0] = FHIDDevice;
			SBUtils.freeAndNil(Objs);
			FHIDDevice = (TElHIDDevice)Objs[0];
		}
	}
	
	protected int getChannelID()
	{
		int result = 0;
		result = FCID;
		return result;
	}
	
	@Override
	public void Destroy()
	{
		close();
		super.Destroy();
	}
	
	/// <summary>
	/// Locks the device for the specified duration.
	/// </summary>
	public final void lock(int TimePeriod)
	{
		if (FHIDDevice != null)
		{
			// The lock period must be between 0 and 30000. A value of 0 releases the lock, which
			// is what unlock uses.
			if (TimePeriod >= 0 && TimePeriod <= 30000)
				SBU2FHID.u2FHIDLock(FHIDDevice, FCID, TimePeriod);
			else
				throw new EElU2FError(141827, "Invalid lock time");
		}
		else
			throw new EElU2FError(141825, "Device not opened");
	}
	
	/// <summary>
	/// Unlocks the device.
	/// </summary>
	public final void unlock()
	{
		lock(0);
	}
	
	/// <summary>
	/// Pings the device.
	/// </summary>
	public final void ping(byte[] Data)
	{
		if (FHIDDevice != null)
			SBU2FHID.u2FHIDPing(FHIDDevice, FCID, Data);
		else
			throw new EElU2FError(141825, "Device not opened");
	}
	
	/// <summary>
	/// Syncs the device communication channel.
	/// </summary>
	public final void sync()
	{
		if (FHIDDevice != null)
			SBU2FHID.u2FHIDSync(FHIDDevice, FCID);
		else
			throw new EElU2FError(141825, "Device not opened");
	}
	
	/// <summary>
	/// Initiates a wink on the device.
	/// </summary>
	public final void wink()
	{
		if (FHIDDevice != null)
		{
			if (((((int)FCapFlags) & 0xFF) & 0x01) != 0)
				SBU2FHID.u2FHIDWink(FHIDDevice, FCID);
			else
				throw new EElU2FError(141826, "Wink command not supported by the device");
		}
		else
			throw new EElU2FError(141825, "Device not opened");
	}
	
	/// <summary>
	/// Sends a raw message to the device and returns the response.
	/// </summary>
	public final byte[] sendMessage(byte[] Data, int StartIndex, int Count)
	{
		byte[] result = new byte[0];
		if (FHIDDevice != null)
			result = SBU2FHID.u2FHIDMessage(FHIDDevice, FCID, Data, StartIndex, Count);
		else
			throw new EElU2FError(141825, "Device not opened");
		return result;
	}
	
	/// <summary>
	/// Sends a vendor command to the device and returns the response.
	/// </summary>
	public final byte[] sendVendorCommand(byte CommandByte, byte[] Data, int StartIndex, int Count)
	{
		// The value passes through an unsigned widening and is then narrowed back, so the byte
		// sent is unchanged.
		short Command = (short)((int)(CommandByte) & 0xFF);
		byte[] result = new byte[0];
		if (FHIDDevice != null)
			result = SBU2FHID.u2FHIDSendCmd(FHIDDevice, FCID, (byte)Command, Data, StartIndex, Count);
		else
			throw new EElU2FError(141825, "Device not opened");
		return result;
	}
	
	protected boolean FAutoWink = true;
	public boolean getAutoWink()
	{
		boolean result = false;
		result = FAutoWink;
		return result;
	}
	
	public void setAutoWink(boolean Value)
	{
		FAutoWink = Value;
	}
	
	public byte getCapabilitiesFlags()
	{
		short result = 0;
		result = (short)((int)(FCapFlags) & 0xFF);
		return (byte)result;
	}
	
	/// <summary>
	/// Returns the version interface of the device.
	/// </summary>
	public byte getVersionInterface()
	{
		short result = 0;
		result = (short)((int)(FVersionInterface) & 0xFF);
		return (byte)result;
	}
	
	/// <summary>
	/// Returns the major version of the device.
	/// </summary>
	public byte getVersionMajor()
	{
		short result = 0;
		result = (short)((int)(FVersionMajor) & 0xFF);
		return (byte)result;
	}
	
	/// <summary>
	/// Returns the minor version of the device.
	/// </summary>
	public byte getVersionMinor()
	{
		short result = 0;
		result = (short)((int)(FVersionMinor) & 0xFF);
		return (byte)result;
	}
	
	/// <summary>
	/// Returns the build version of the device.
	/// </summary>
	public byte getVersionBuild()
	{
		short result = 0;
		result = (short)((int)(FVersionBuild) & 0xFF);
		return (byte)result;
	}
	
	/// <summary>
	/// Returns the U2F version supported by the device.
	/// </summary>
	public String getU2FVersion()
	{
		String result = "";
		result = FU2FVersion;
		return result;
	}
	
	/// <summary>
	/// Represents the HID device the protocol is currently open on.
	/// </summary>
	public TElHIDDevice getHIDDevice()
	{
		TElHIDDevice result = null;
		result = FHIDDevice;
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
}
