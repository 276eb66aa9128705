/*
 * Provider options that add an operation PIN string. `init` starts it empty. `assign` copies it
 * only when the source is of this same type and otherwise keeps the current PIN.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCustomCryptoProviderOptions;

public class TElSmartCardCryptoProviderOptions extends TElCustomCryptoProviderOptions 
{
	
	
	protected String FOperationPIN;
	
	
	@Override
	protected void init()
	{
		super.init();
        FOperationPIN = "";
	}
	
	
	@Override
	public void assign(TElCustomCryptoProviderOptions Options)
	{
		super.assign(Options);
		// Other option types carry no PIN, so the PIN already held here is left as it is.
		if (Options instanceof TElSmartCardCryptoProviderOptions)
            FOperationPIN = ((TElSmartCardCryptoProviderOptions)Options).FOperationPIN;
	}
	
	
	public String getOperationPIN()
	{
		String result = "";
		result = FOperationPIN;
		return result;
	}
	
	
	public void setOperationPIN(String value)
	{
		FOperationPIN = value;
	}
	
	
	
	
	public static void fpc_init_typed_consts_helper()
	{
		
	}
	
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
