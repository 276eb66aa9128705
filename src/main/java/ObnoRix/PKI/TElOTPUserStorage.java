package ObnoRix.PKI;

import ObnoRix.Base.TSBBaseObject;

import java.util.ArrayList;

/**
 * The users an OTP server checks passwords against.
 */
public class TElOTPUserStorage extends TSBBaseObject
{
	/**
	 * add accepts duplicates and null. getUser throws IndexOutOfBoundsException outside 0 to
	 * getCount()-1.
	 */
	protected final ArrayList<TElOTPUser> FUsers = new ArrayList<TElOTPUser>();

	public int getCount()
	{
		return FUsers.size();
	}

	public TElOTPUser getUser(int Index)
	{
		return FUsers.get(Index);
	}

	public void add(TElOTPUser User)
	{
		FUsers.add(User);
	}
}
