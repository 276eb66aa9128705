/*
 * Holds the pending token and pending time of the PendInfo structure shown below, with no encoding
 * or parsing of its own.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;

// Pending information

/*
PendInfo ::= SEQUENCE {
pendToken        OCTET STRING,
pendTime         GeneralizedTime }
*/

public class TElPendInfo  extends TObject
{

	protected byte[] FPendToken; 
	protected Date FPendTime; 
	public TElPendInfo()
	{
			super();
		
	}

	public final byte[] getPendToken()
	{
			byte[] result = new byte[0];
		result = FPendToken;
		return result;
	}

	public final void setPendToken(byte[] Value)
	{
		// Stores a copy, so later changes to the caller's array do not reach the token. The
		// getter, however, returns the stored array itself.
		FPendToken = SBUtils.cloneArray(Value);
	}

	public final Date getPendTime()
	{
			Date result = null;
		result = FPendTime;
		return result;
	}

	public final void setPendTime(Date Value)
	{
		// The Date is kept by reference, not copied.
		FPendTime = Value;
	}

	public void Destroy()
	{
		byte[][] stub = new byte[][]{FPendToken};
		SBUtils.releaseArray(stub);
		 FPendToken = stub[0];
		super.Destroy();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
