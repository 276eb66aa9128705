/*
 * Holds the smart-card success code and a check that treats only zero as success.
 */
package ObnoRix.PKI;

final public class SBCardCommon
{
	public static final byte SCARD_S_SUCCESS = (byte)(0);
	final static boolean scSuccess(int rc)
	{
		boolean result = false;
		if (rc != SCARD_S_SUCCESS)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
}
