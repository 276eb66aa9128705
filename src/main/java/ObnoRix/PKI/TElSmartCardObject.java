/*
 * Class with no members except an empty static helper run when it loads.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.TObject;

public class TElSmartCardObject extends TObject 
{
	
	
	
	
	public static void fpc_init_typed_consts_helper()
	{
		
	}
	
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
