/*
 * Plain holder for a curve's name, OID bytes and bit count, with no behaviour beyond construction.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.TObject;

class TElPKCS11KnownECCurveInfo extends TObject
{
	protected String FName;
	protected byte[] FOID;
	protected int FBits;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElPKCS11KnownECCurveInfo()
	{
		super();
	}

	protected static void fpc_init_typed_consts_helper()
	{
	}

}
