package ObnoRix.PKI;

import ObnoRix.Base.TSBBaseObject;

/**
 * Base of the HOTP and TOTP servers: the user storage passwords are checked against, and the
 * number of counter values or time steps accepted on either side of the expected one.
 */
public class TElOTPServer extends TSBBaseObject
{
	protected TElOTPUserStorage FOTPUserStorage;
	/**
	 * This is 0 until setDelta. The value is stored unchecked, negatives included.
	 */
	protected int FDelta;

	public TElOTPServer()
	{
		super();
	}

	public TElOTPServer(TElOTPUserStorage OTPUserStorage)
	{
		super();
		// The storage is held by reference and shared with whoever passed it.
		FOTPUserStorage = OTPUserStorage;
	}

	public void setDelta(int Value)
	{
		FDelta = Value;
	}
}
