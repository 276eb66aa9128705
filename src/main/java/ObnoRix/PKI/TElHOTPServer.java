/*
 * Checks one-time passwords for counter-based (HOTP) users kept in an OTP user storage. Each check
 * copies the user's key secret and password length into one password generator held by the server,
 * then generates the password for the stored counter. If that fails and FDelta is positive, it
 * tries nearby counters. Because every call overwrites the generator's key and length before
 * generating, all checks on one server share that generator state. Neither overload writes the
 * user's FCounter, so the counter that matched is not recorded here.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElHOTPServer extends TElOTPServer 
{
	/**
	 * Reused by every check; its key secret and length are reset from the user being checked each
	 * time, and it is freed in Destroy.
	 */
	TElHOTPPasswordGenerator FHOTPPasswordGenerator;

	public TElHOTPServer(TElOTPUserStorage  OTPUserStorage)
	{
		super(OTPUserStorage);
		// The generator starts with an empty secret and length 0; these are only placeholders
		// until a check sets real user values.
		byte[] KeySecret = new byte[0];
		int PasswordLength = 0;
		KeySecret = SBUtils.emptyArray();
		PasswordLength = 0;
		FHOTPPasswordGenerator = new TElHOTPPasswordGenerator(KeySecret,PasswordLength);
	}

	@Override
	public void Destroy()
	{
		// The field goes through a one-element holder so that freeAndNil can clear the reference,
		// and the cleared value is then written back into the field.
		Object[] holder = new Object[1];
		holder[0] = FHOTPPasswordGenerator;
		SBUtils.freeAndNil(holder);
		FHOTPPasswordGenerator = (TElHOTPPasswordGenerator) holder[0];
		super.Destroy();
	}

	/**
	 * Finds the user by id in storage and checks the password within the FDelta window. It throws
	 * EElOTPError if the storage is null, empty, or has no matching HOTP user.
	 */
	public final boolean isPasswordValid(String UserId, String  Password)
	{
		String CalcPas = "";
		boolean result = false;
		int i = 0;
		int Counter = 0;
		boolean FindUser = false;
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(1))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		result = false;
		if (FOTPUserStorage != null)
		{
			if (FOTPUserStorage.getCount() != 0)
			{
				Counter = -1;
				FindUser = false;
				// Linear scan that stops at the first entry matching both the id and the type, so
				// if there are duplicate ids the earliest one wins.
				for (int stop = FOTPUserStorage.getCount() - 1, _i = 0; _i <= stop; _i++)
				{
					i = _i;
					// Both the user id and the user's type name "HOTPUser" must match, so an entry
					// of another OTP type with the same id is skipped.
					if (((system.fpc_unicodestr_compare_equal(FOTPUserStorage.getUser(i).FUserID,UserId) == 0) && (system.fpc_unicodestr_compare_equal(TElOTPUser.getName((Class) FOTPUserStorage.getUser(i).getClass()),"HOTPUser") == 0)))
					{
						FHOTPPasswordGenerator.setPasswordLen(FOTPUserStorage.getUser(i).FPasswordLen);
						FHOTPPasswordGenerator.setKeySecret(FOTPUserStorage.getUser(i).FKeySecret);
						// This cast is only reached for an entry whose type name is "HOTPUser".
						Counter = ((TElHOTPUser) FOTPUserStorage.getUser(i)).FCounter;
						FindUser = true;
						break;
					}
				}
				if (!FindUser)
				{
					throw new EElOTPError("User is not found in storage");
				}
				// First try the stored counter exactly; the window is searched only if this fails.
				CalcPas = FHOTPPasswordGenerator.generatePassword(Counter);
				if (system.fpc_unicodestr_compare_equal(CalcPas,Password) == 0)
				{
					result = true;
				}
				// Tries the counters in the order Counter+1, Counter-1, Counter+2, Counter-2, and
				// so on up to FDelta. For example, with Counter 5 and FDelta 2 the order is 5, 6,
				// 4, 7, 3.
				if (!result && FDelta > 0)
				{
					int stop = FDelta;
					{
						for (int _i = 1; _i <= stop; _i++)
						{
							i = _i;
							CalcPas = FHOTPPasswordGenerator.generatePassword(Counter + i);
							if (system.fpc_unicodestr_compare_equal(CalcPas,Password) == 0)
							{
								result = true;
								return result;
							}
							// Negative counters are skipped, so with Counter 0 and FDelta 2 only
							// 0, 1 and 2 are tried.
							if (Counter - i >= 0)
							{
								CalcPas = FHOTPPasswordGenerator.generatePassword(Counter - i);
								if (system.fpc_unicodestr_compare_equal(CalcPas,Password) == 0)
								{
									result = true;
									return result;
								}
							}
						}
					}
				}
			}
			else
			{
				throw new EElOTPError("User storage is empty");
			}
		}
		else
		{
			throw new EElOTPError("User storage is not set");
		}
		return result;
	}

	/**
	 * Same check as the id-based overload, but on a user object passed in directly, so there is no
	 * storage lookup and no storage exceptions.
	 */
	public final boolean isPasswordValid(TElHOTPUser User, String  Password)
	{
		String CalcPas = "";
		boolean result = false;
		int i = 0;
		int Counter = 0;
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(1))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		result = false;
		Counter = User.FCounter;
		FHOTPPasswordGenerator.setKeySecret(User.FKeySecret);
		FHOTPPasswordGenerator.setPasswordLen(User.FPasswordLen);
		CalcPas = FHOTPPasswordGenerator.generatePassword(Counter);
		if (system.fpc_unicodestr_compare_equal(CalcPas,Password) == 0)
		{
			result = true;
		}
		if (!result && FDelta > 0)
		{
			int stop = FDelta;
			{
				for (int _i = 1; _i <= stop; _i++)
				{
					i = _i;
					CalcPas = FHOTPPasswordGenerator.generatePassword(Counter + i);
					if (system.fpc_unicodestr_compare_equal(CalcPas,Password) == 0)
					{
						result = true;
						return result;
					}
					if (Counter - i >= 0)
					{
						CalcPas = FHOTPPasswordGenerator.generatePassword(Counter - i);
						if (system.fpc_unicodestr_compare_equal(CalcPas,Password) == 0)
						{
							result = true;
							return result;
						}
					}
				}
			}
		}
		return result;
	}


	public TElHOTPServer()
	{
	}

	/**
	 * Ignores cls and always builds a TElHOTPServer on the given storage.
	 */
	public static TElHOTPServer create__fpcvirtualclassmethod__(Class<? extends TElHOTPServer> cls, TElOTPUserStorage  OTPUserStorage)
	{
		Object created = null;
		return (created = new TElHOTPServer(OTPUserStorage)) == null ? null : (TElHOTPServer) created;
	}

	/**
	 * Binds an invoker to the static create__fpcvirtualclassmethod__ on cls, with parameter types
	 * Class and TElOTPUserStorage, deep-copies it into pv, and calls it with the storage.
	 */
	public static TElHOTPServer create(Class<? extends TElHOTPServer> cls, TElOTPUserStorage  OTPUserStorage)
	{
		CreateInvoker pv = new CreateInvoker();
		Object source = null;
		Class[] argTypes = new Class[2];
		Class[] 
		argTypesCopy =  argTypes;
		argTypesCopy[0] = Class.class;
		argTypesCopy[1] = TElOTPUserStorage.class;
		((CreateInvoker)((source = new CreateInvoker(cls, "create__fpcvirtualclassmethod__",argTypes)) == null ? null : source)).fpcDeepCopy(pv);
		return pv.invoke(OTPUserStorage);
	}
	
	private final static class CreateInvoker extends FpcBaseProcVarType {
		public CreateInvoker(Object inst, String  methodName, Class[] argTypes) {
			super(inst, methodName,argTypes);
		}
		public CreateInvoker(TMethod meth) {
			super(meth);
		}
		public CreateInvoker() {
			super();
		}

		/**
		 * Passes the storage as the only argument and casts whatever the bound method returns.
		 */
		public final TElHOTPServer invoke(TElOTPUserStorage  OTPUserStorage)
		{
			TElHOTPServer result = null;
			Object[] args = new Object[1];
			args[0] = OTPUserStorage;
			result = (TElHOTPServer) invokeObjectFunc(args);
			return result;
		}
	};
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
}
