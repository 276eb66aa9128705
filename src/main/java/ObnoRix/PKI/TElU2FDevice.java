package ObnoRix.PKI;

import org.freepascal.rtl.TObject;

/**
 * Transport-independent U2F operations. Subclasses keep any open channel and must release it in
 * close.
 */
public abstract class TElU2FDevice extends TObject
{
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/// <summary>
	/// Checks whether an U2F device recognizes the provided key (the app-specific version of this key used to authenticate).
	/// </summary>
	protected abstract boolean recognizesKey(byte[] KeyHandle, String ApplicationID);
	
	/// <summary>
	/// Registers a key with the given application and creates a handle that is required for authentication.
	/// </summary>
	protected abstract byte[] registerUser(String JSONClientData, String ApplicationID, int RetryAttempts, int SleepInterval);
	
	/// <summary>
	/// Signs the origin (application) and the client submitted challenge, and returns the signature and some additional data.
	/// </summary>
	protected abstract byte[] authenticateUser(String JSONClientData, String ApplicationID, byte[] KeyHandle, int RetryAttempts, int SleepInterval);
	
	/**
	 * Releases the transport. The HID subclass calls it again before reopening, so it must be
	 * callable when nothing is open.
	 */
	protected abstract void close();
	
	protected static void fpc_init_typed_consts_helper()
	{
	}
	
}
