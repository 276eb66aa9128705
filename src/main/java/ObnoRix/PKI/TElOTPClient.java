package ObnoRix.PKI;

/**
 * Base of the HOTP and TOTP clients: the key secret and password length of TElOTPClass, and the
 * id of the hash algorithm the subclass sets.
 */
public class TElOTPClient extends TElOTPClass
{
	protected int FHashAlgorithm;

	public TElOTPClient()
	{
		super();
	}

	/**
	 * The length is stored as given. Only password generation refuses a zero or negative one.
	 */
	public TElOTPClient(byte[] KeySecret, int PasswordLength)
	{
		super();
		setKeySecret(KeySecret);
		FPasswordLen = PasswordLength;
	}

	public int getPasswordLen()
	{
		return FPasswordLen;
	}
}
