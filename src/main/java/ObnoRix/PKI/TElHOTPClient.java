package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/* 
   Implements a Counter-based One-Time Password client.
    This component generates one-time passwords according to 
   Counter-based One-Time Password algorithm.
*/
public 
class TElHOTPClient extends TElOTPClient
{
	TElHOTPPasswordGenerator FHOTPPasswordGenerator;

	/* 
	 * Creates an instance of the class.
	 */
	public 
	TElHOTPClient()
	{
		super();
	}

	public static 
	TElHOTPClient create(Class<? extends TElHOTPClient> c, byte[] KeySecret, int PasswordLength)
	{
		// Dispatches to create__fpcvirtualclassmethod__ on class c, so a subclass can override how
		// instances are built.
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		new VirtualClassMethodPv(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, byte[].class, int.class}).fpcDeepCopy(pv);
		return ((VirtualClassMethodPv)pv).invoke(KeySecret, PasswordLength);
	}

	/* 
	 * Creates an instance of the class.
	 * 
	 * Parameters:
   *   KeySecret - a byte array containing the secret about to be used 
   *                     to generate one-time passwords.
   *   PasswordLength - a number of digits in the one-time password.
	 */
	public static  TElHOTPClient create__fpcvirtualclassmethod__(Class<? extends TElHOTPClient> c, byte[] KeySecret, int PasswordLength)
	{
		TElHOTPClient result = null;

		result = new TElHOTPClient(KeySecret, PasswordLength);
		return result;
	}

	public 
	TElHOTPClient(byte[] KeySecret, int PasswordLength)
	{
		super(KeySecret, PasswordLength);
		// Sets the hash algorithm identifier for HOTP after the base constructor runs.
		super.FHashAlgorithm = 29441;
		// The generator takes the length as the base class stored it, which may differ from
		// PasswordLength.
		FHOTPPasswordGenerator = new TElHOTPPasswordGenerator(KeySecret, ((TElOTPClient)this).getPasswordLen());
	}

	public 
	void Destroy()
	{
		Object[] generator = {FHOTPPasswordGenerator};
		SBUtils.freeAndNil(generator);
		FHOTPPasswordGenerator = (TElHOTPPasswordGenerator)generator[0];
		super.Destroy();
	}

	/* 
	 * Generates a one-time password.
	 * 
	 * Parameters:
   *   Counter - moving factor.
	 */
	public final 
	String getPassword(int Counter)
	{
		String result = "";
		SBUtils.checkLicenseKey();
		if ( !SBUtils.swSPackageIncluded(1))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		// Key and length are copied into the generator on each call, so changes made through the
		// base class after construction take effect.
		FHOTPPasswordGenerator.setKeySecret(((TElOTPClient)this).FKeySecret);
		FHOTPPasswordGenerator.setPasswordLen(((TElOTPClient)this).FPasswordLen);
		// The same Counter always gives the same password for the same key and length; the caller
		// moves the counter forward.
		result = FHOTPPasswordGenerator.generatePassword(Counter);
		return result;
	}

	public static 
	void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
	
	private final static class VirtualClassMethodPv extends FpcBaseProcVarType
	{
		public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodPv(TMethod meth)
		{
			super(meth);
		}

		public VirtualClassMethodPv()
		{
		}

		public final  TElHOTPClient invoke(byte[] KeySecret, int PasswordLength)
		{
			TElHOTPClient result = null;
			result = (TElHOTPClient)invokeObjectFunc(new Object[]{KeySecret, PasswordLength});
			return result;
		}

	}

}
