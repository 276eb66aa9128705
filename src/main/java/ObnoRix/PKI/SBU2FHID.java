package ObnoRix.PKI;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

/**
 * U2F over HID: the FIDO U2F HID framing on top of TElHIDDevice. A message travels in 64-byte
 * packets, each sent as one HID report behind report ID 0. The first (initialisation) packet holds
 * the 4-byte channel, the command with bit 7 set, the 2-byte big-endian length and up to 57 bytes
 * of data; continuation packets hold the channel, a sequence number counting from 0 and up to 59
 * bytes more.
 */
final public class SBU2FHID
{
	public final static int SB_U2F_HID_ERROR_WRITE_FAILED = 142081;
	public final static int SB_U2F_HID_ERROR_MESSAGE_TOO_LONG = 142082;
	public final static int SB_U2F_HID_ERROR_TRANSACTION_ABORTED = 142083;
	public final static int SB_U2F_HID_ERROR_INVALID_CHANNEL = 142084;
	public final static int SB_U2F_HID_ERROR_INVALID_SEQUENCE = 142085;
	public final static int SB_U2F_HID_ERROR_INVALID_RESPONSE = 142086;
	public final static int SB_U2F_HID_ERROR_DEVICE_ERROR = 142087;
	/**
	 * -1 is written big-endian as the all-ones channel, the channel used before one is allocated.
	 */
	public final static int U2FHID_BROADCAST_CID = -1;
	public final static byte U2FHID_TYPE_INIT = (byte)0x80;
	public final static byte U2FHID_PING = (byte)0x81;
	public final static byte U2FHID_MSG = (byte)0x83;
	public final static byte U2FHID_LOCK = (byte)0x84;
	public final static byte U2FHID_INIT = (byte)0x86;
	public final static byte U2FHID_WINK = (byte)0x88;
	public final static byte U2FHID_SYNC = (byte)0xBC;
	public final static byte U2FHID_ERROR = (byte)0xBF;
	public final static byte U2FHID_ERR_MSG_TIMEOUT = 5;
	public final static int FIDO_USAGE_PAGE = 0xF1D0;
	public final static int FIDO_USAGE_U2FHID = 1;
	public static final String SU2FHIDWriteFailed = "Failed to write to the U2F HID device";
	public static final String SU2FHIDMessageTooLong = "U2F HID message too long (%d bytes)";
	public static final String SU2FHIDTransactionAborted = "U2F HID transaction aborted: no response from the device";
	public static final String SFU2FHIDInvalidChannel = "U2F HID frame on channel %x, expected %x";
	public static final String SFU2FHIDInvalidSequence = "U2F HID frame with sequence %d, expected %d";
	public static final String SU2FHIDUnexpectedContinuation = "U2F HID continuation frame where an initialisation frame was expected";
	public static final String SU2FHIDInvalidResponse = "Invalid U2F HID response";
	public static final String SFU2FHIDDeviceError = "U2F HID device error %d";

	static final int U2FHID_PACKET_SIZE = 64;
	static final int U2FHID_INIT_DATA_SIZE = 57;
	static final int U2FHID_CONT_DATA_SIZE = 59;
	/**
	 * 57 bytes in the first packet plus 128 continuation packets (sequence 0 to 127) of 59 bytes
	 * each gives 57 + 7552 = 7609 bytes.
	 */
	static final int U2FHID_MAX_MESSAGE_SIZE = U2FHID_INIT_DATA_SIZE + 128 * U2FHID_CONT_DATA_SIZE;

	/**
	 * Returns the HID devices whose usage page and usage mark a FIDO U2F token; the others are
	 * removed from the enumerated list.
	 */
	public static final TElHIDDeviceInfoList u2FHIDEnumerateDevices() {
		TElHIDDeviceInfoList result = null;
		TElHIDDeviceInfo Info = null;
		int i;
		result = SBHID.hidEnumerateDevices();
		// Walks backwards so that delete(i) only shifts entries already checked.
		for (i = result.getCount() - 1; i >= 0; i--) {
			Info = result.tElHIDDeviceInfoList$DeviceInfos$public$getter$86(i);
			// Both values are masked to 16 bits so that a sign-extended usage page still compares
			// equal to 0xF1D0.
			if ((Info.getUsagePage() & 0xFFFF) != FIDO_USAGE_PAGE || (Info.getUsage() & 0xFFFF) != FIDO_USAGE_U2FHID) {
				result.delete(i);
			}
		}
		return result;
	}

	/**
	 * Allocates a channel: INIT with an 8-byte random nonce on the broadcast channel. The answer
	 * must echo the nonce; it carries the new channel id, the U2F HID protocol version, the device
	 * version (major, minor, build) and the capability flags, which are returned through element 0
	 * of the arrays.
	 */
	public static final int u2FHIDInit(TElHIDDevice Device, byte[] VersionInterface, byte[] VersionMajor, byte[] VersionMinor, byte[] VersionBuild,
		byte[] CapabilitiesFlags) {
		byte[] Nonce = new byte[8];
		byte[] Response = null;
		SBRandom.sbRndGenerate(Nonce, Nonce.length);
		Response = u2FHIDSendCmd(Device, U2FHID_BROADCAST_CID, U2FHID_INIT, Nonce, 0, Nonce.length);
		// 17 bytes are the 8-byte nonce, the 4-byte channel id and the 5 version and capability
		// bytes. The nonce check rejects answers on the broadcast channel to another host's INIT.
		if (Response.length < 17 || SBUtils.compareArrays(SBStrUtils.sbCopy(Response, 0, 8), Nonce) != 0) {
			throw new EElU2FHIDProtocolError(SB_U2F_HID_ERROR_INVALID_RESPONSE, SU2FHIDInvalidResponse);
		}
		VersionInterface[0] = Response[12];
		VersionMajor[0] = Response[13];
		VersionMinor[0] = Response[14];
		VersionBuild[0] = Response[15];
		CapabilitiesFlags[0] = Response[16];
		// The new channel id is bytes 8 to 11, big-endian.
		return SBUtils.getDWordBEFromByteArray(Response, 8);
	}

	/**
	 * Sends a raw U2F message (MSG) and returns the device's answer, status word included.
	 */
	public static final byte[] u2FHIDMessage(TElHIDDevice Device, int CID, byte[] Data, int StartIndex, int Count) {
		return u2FHIDSendCmd(Device, CID, U2FHID_MSG, Data, StartIndex, Count);
	}

	/**
	 * The device must echo the data.
	 */
	public static final void u2FHIDPing(TElHIDDevice Device, int CID, byte[] Data) {
		// A null Data sends an empty PING; the echo is still compared with Data.
		byte[] Response = u2FHIDSendCmd(Device, CID, U2FHID_PING, Data, 0, Data != null ? Data.length : 0);
		if (SBUtils.compareArrays(Response, Data) != 0) {
			throw new EElU2FHIDProtocolError(SB_U2F_HID_ERROR_INVALID_RESPONSE, SU2FHIDInvalidResponse);
		}
	}

	public static final void u2FHIDWink(TElHIDDevice Device, int CID) {
		u2FHIDSendCmd(Device, CID, U2FHID_WINK, SBUtils.emptyArray(), 0, 0);
	}

	/**
	 * TimePeriod is in milliseconds (0 releases the lock); the LOCK command carries whole seconds,
	 * so it is rounded up.
	 */
	public static final void u2FHIDLock(TElHIDDevice Device, int CID, int TimePeriod) {
		byte[] Data = new byte[1];
		// Rounds up to whole seconds: 1500 ms gives 2 and 1 ms gives 1, while 0 stays 0.
		Data[0] = (byte)((TimePeriod + 999) / 1000);
		u2FHIDSendCmd(Device, CID, U2FHID_LOCK, Data, 0, 1);
	}

	/**
	 * SYNC with a random nonce byte, which the device must echo.
	 */
	public static final void u2FHIDSync(TElHIDDevice Device, int CID) {
		byte[] Nonce = new byte[1];
		SBRandom.sbRndGenerate(Nonce, 1);
		if (SBUtils.compareArrays(u2FHIDSendCmd(Device, CID, U2FHID_SYNC, Nonce, 0, 1), Nonce) != 0) {
			throw new EElU2FHIDProtocolError(SB_U2F_HID_ERROR_INVALID_RESPONSE, SU2FHIDInvalidResponse);
		}
	}

	/**
	 * Sends one command (bit 7 is set on it, so vendor commands may be given either way) and reads
	 * the answer to it on the same channel.
	 */
	public static final byte[] u2FHIDSendCmd(TElHIDDevice Device, int CID, byte Cmd, byte[] Data, int StartIndex, int Count) {
		// The read side matches the answer against this value, so it must carry bit 7 there as
		// well.
		Cmd = (byte)(Cmd | U2FHID_TYPE_INIT);
		u2FHIDWriteMessage(Device, CID, Cmd, Data, StartIndex, Count);
		return u2FHIDReadMessage(Device, CID, Cmd);
	}

	static final void u2FHIDWriteMessage(TElHIDDevice Device, int CID, byte Cmd, byte[] Data, int StartIndex, int Count) {
		// 65 bytes: the report ID at index 0, then one 64-byte packet.
		byte[] Report = new byte[U2FHID_PACKET_SIZE + 1];
		int Sent = 0;
		int Size;
		// -1 marks the initialisation packet; after it the first continuation packet gets sequence
		// 0.
		int Seq = -1;
		if (Count > U2FHID_MAX_MESSAGE_SIZE) {
			throw new EElU2FHIDError(SB_U2F_HID_ERROR_MESSAGE_TOO_LONG, SU2FHIDMessageTooLong, Count);
		}
		// do-while, so an empty message still sends its initialisation packet.
		do {
			// Report[0] is the report ID; the packet starts at 1.
			SBUtils.zeroMemory(Report, 0, Report.length);
			SBUtils.getByteArrayFromDWordBE(CID, Report, 1);
			if (Seq < 0) {
				Report[5] = Cmd;
				// Count is at most 7609 here, so the two bytes hold it.
				Report[6] = (byte)(Count >>> 8);
				Report[7] = (byte)Count;
				Size = Math.min(Count, U2FHID_INIT_DATA_SIZE);
			} else {
				Report[5] = (byte)Seq;
				Size = Math.min(Count - Sent, U2FHID_CONT_DATA_SIZE);
			}
			if (Size > 0) {
				// The data starts at offset 8 in an initialisation packet (ID, 4 channel bytes,
				// command, 2 length bytes) and at offset 6 in a continuation packet. For example,
				// 100 bytes go out as 57 and then 43 with sequence 0.
				SBUtils.sbMove(Data, StartIndex + Sent, Report, Seq < 0 ? 8 : 6, Size);
			}
			if (Device.write(Report, 0, Report.length) <= 0) {
				throw new EElU2FHIDError(SB_U2F_HID_ERROR_WRITE_FAILED, SU2FHIDWriteFailed);
			}
			Sent += Size;
			Seq++;
		} while (Sent < Count);
	}

	/**
	 * Reads the answer to Cmd on channel CID. A frame on another channel, a continuation frame out
	 * of sequence, or an answer to another command is a protocol error; an ERROR answer is the
	 * device's protocol error (its code as the supplementary code), except a message timeout,
	 * which like a missing answer aborts the transaction.
	 */
	static final byte[] u2FHIDReadMessage(TElHIDDevice Device, int CID, byte Cmd) {
		byte[] result = null;
		byte[] Report = new byte[U2FHID_PACKET_SIZE + 1];
		int Length;
		int Received;
		int Size;
		int Seq;
		u2FHIDReadPacket(Device, CID, Report);
		// Bit 7 clear marks a continuation frame, but the first frame of an answer must be an
		// initialisation frame.
		if ((Report[5] & 0x80) == 0) {
			throw new EElU2FHIDProtocolError(SB_U2F_HID_ERROR_INVALID_SEQUENCE, SU2FHIDUnexpectedContinuation);
		}
		Length = ((Report[6] & 0xFF) << 8) | (Report[7] & 0xFF);
		// ERROR is tested before the command match because its command byte never equals Cmd.
		// Length >= 1 ensures that Report[8] is its code.
		if (Report[5] == U2FHID_ERROR && Length >= 1) {
			if (Report[8] == U2FHID_ERR_MSG_TIMEOUT) {
				throw new EElU2FHIDTransactionAbortedError(SB_U2F_HID_ERROR_TRANSACTION_ABORTED, Report[8] & 0xFF, SU2FHIDTransactionAborted);
			}
			throw new EElU2FHIDProtocolError(SB_U2F_HID_ERROR_DEVICE_ERROR, Report[8] & 0xFF, SFU2FHIDDeviceError, Report[8] & 0xFF);
		}
		// The length bound stops a large allocation and keeps the continuation count within
		// sequence 0 to 127.
		if (Report[5] != Cmd || Length > U2FHID_MAX_MESSAGE_SIZE) {
			throw new EElU2FHIDProtocolError(SB_U2F_HID_ERROR_INVALID_RESPONSE, SU2FHIDInvalidResponse);
		}
		result = new byte[Length];
		Received = Math.min(Length, U2FHID_INIT_DATA_SIZE);
		SBUtils.sbMove(Report, 8, result, 0, Received);
		Seq = 0;
		while (Received < Length) {
			u2FHIDReadPacket(Device, CID, Report);
			// The sequence byte is compared unsigned and must count up from 0 with no gaps.
			if ((Report[5] & 0xFF) != Seq) {
				throw new EElU2FHIDProtocolError(SB_U2F_HID_ERROR_INVALID_SEQUENCE, SFU2FHIDInvalidSequence, Report[5] & 0xFF, Seq);
			}
			Size = Math.min(Length - Received, U2FHID_CONT_DATA_SIZE);
			SBUtils.sbMove(Report, 6, result, Received, Size);
			Received += Size;
			Seq++;
		}
		return result;
	}

	static final void u2FHIDReadPacket(TElHIDDevice Device, int CID, byte[] Report) {
		int Channel;
		if (Device.read(Report, 0, Report.length) <= 0) {
			throw new EElU2FHIDTransactionAbortedError(SB_U2F_HID_ERROR_TRANSACTION_ABORTED, SU2FHIDTransactionAborted);
		}
		Channel = SBUtils.getDWordBEFromByteArray(Report, 1);
		// A frame for another channel is not skipped; it ends the read with an error.
		if (Channel != CID) {
			throw new EElU2FHIDProtocolError(SB_U2F_HID_ERROR_INVALID_CHANNEL, SFU2FHIDInvalidChannel, Channel, CID);
		}
	}
}
