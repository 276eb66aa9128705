package ObnoRix.PKI;

import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;

/**
 * Computes HMAC-based one-time passwords (RFC 4226): the HMAC of the moving factor under the key
 * secret, dynamically truncated to 31 bits and reduced to the configured number of digits.
 */
public class TElHOTPPasswordGenerator extends TElOTPClass
{
	/**
	 * The default id is the one the PKCS#11 table maps to CKM_SHA_1_HMAC. Its 20-byte result is
	 * long enough for the truncation below, which reads up to byte 18.
	 */
	protected int FHashAlgorithm = 29441;

	public TElHOTPPasswordGenerator()
	{
		super();
	}

	public TElHOTPPasswordGenerator(byte[] KeySecret, int PasswordLength)
	{
		super();
		setKeySecret(KeySecret);
		FPasswordLen = PasswordLength;
	}

	public void setPasswordLen(int Value)
	{
		FPasswordLen = Value;
	}

	/** The password for a counter, hashed as 8 bytes, most significant first. */
	public String generatePassword(int Counter)
	{
		if (Counter < 0)
		{
			throw new EElOTPError(SBOTPCommon.SB_OTP_ERROR_COUNTER_INCORRECT);
		}
		byte[] Data = new byte[8];
		// The unsigned shift means byte i takes bits 8*(7-i) up. Since Counter is never negative,
		// bytes 0 to 3 stay zero. For example, Counter 1 gives 00 00 00 00 00 00 00 01.
		for (int i = 7, c = Counter; i >= 0; i--, c >>>= 8)
		{
			Data[i] = (byte) c;
		}
		return generatePassword(Data);
	}

	/** The password for a moving factor of up to 8 bytes. */
	public String generatePassword(byte[] Data)
	{
		if (FKeySecret == null || FKeySecret.length == 0)
		{
			throw new EElOTPError(SBOTPCommon.SB_OTP_ERROR_KEY_EMPTY);
		}
		if (FPasswordLen <= 0)
		{
			throw new EElOTPError(SBOTPCommon.SB_OTP_ERROR_NO_PASSWORD_LENGTH);
		}
		if (Data == null || Data.length == 0)
		{
			throw new EElOTPError(SBOTPCommon.SB_OTP_ERROR_DATA_EMPTY);
		}
		if (Data.length > 8)
		{
			throw new EElOTPError(SBOTPCommon.SB_OTP_ERROR_DATA_TOO_LONG);
		}
		byte[] Message = new byte[8];
		// A shorter moving factor is right-aligned behind zero bytes. For example, 3 bytes land in
		// Message[5..7].
		System.arraycopy(Data, 0, Message, 8 - Data.length, Data.length);
		TElHMACKeyMaterial Key = new TElHMACKeyMaterial(null);
		Key.setKey(FKeySecret);
		TElHashFunction Mac = new TElHashFunction(FHashAlgorithm, Key, null, null);
		Mac.update(Message);
		byte[] Hash = Mac.finish();
		// The offset is the low nibble of the last byte, 0 to 15, so the four bytes read end at
		// Hash[18] at most.
		int Offset = Hash[Hash.length - 1] & 0xf;
		// Masking the top bit keeps Code in 0 to 2^31-1, so it is never negative.
		long Code = ((Hash[Offset] & 0x7f) << 24) | ((Hash[Offset + 1] & 0xff) << 16) | ((Hash[Offset + 2] & 0xff) << 8) | (Hash[Offset + 3] & 0xff);
		// The reduction is capped at 10 digits, since a 31-bit code has no more. For example,
		// 1234567890 with 6 digits gives 567890.
		String result = Long.toString(Code % (long) Math.pow(10, Math.min(FPasswordLen, 10)));
		StringBuilder sb = new StringBuilder();
		// Pads with leading zeros to the full length. For example, 6 digits and 4567 give
		// "004567", and 12 digits pad a 10-digit code with two zeros.
		for (int i = result.length(); i < FPasswordLen; i++)
		{
			sb.append('0');
		}
		return sb.append(result).toString();
	}
}
