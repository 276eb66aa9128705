/*
 * Adds an OID and a value, both held as byte arrays, to a body part reference. The setters store
 * what SBUtils.cloneArray returns, and the getters return the fields directly.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

public class TElExtendedFailInfo extends TElBodyPartReference
{
	byte[] FFailInfoOID;
	byte[] FFailInfoValue;

	public final byte[] getFailInfoOID()
	{
		byte[] result = new byte[0];
		result = FFailInfoOID;
		return result;
	}
	
	public final void setFailInfoOID(byte[] Value)
	{
		FFailInfoOID = SBUtils.cloneArray(Value);
	}
	
	public final byte[] getFailInfoValue()
	{
		byte[] result = new byte[0];
		result = FFailInfoValue;
		return result;
	}
	
	public final void setFailInfoValue(byte[] Value)
	{
		FFailInfoValue = SBUtils.cloneArray(Value);
	}
	
	@Override
	public void Destroy()
	{
		// Both arrays go through one-element holders so that releaseArrays can reset them. The
		// fields are read back before the base class teardown runs.
		byte[][] OIDRef = new byte[][]{FFailInfoOID};
		byte[][] ValueRef = new byte[][]{FFailInfoValue};
		SBUtils.releaseArrays(OIDRef, ValueRef);
		FFailInfoOID = OIDRef[0];
		FFailInfoValue = ValueRef[0];
		super.Destroy();
	}
	static { fpc_init_typed_consts_helper(); }
	public static void fpc_init_typed_consts_helper() { }
}
