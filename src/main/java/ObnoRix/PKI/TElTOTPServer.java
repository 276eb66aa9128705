/*
 * Checks submitted time-based one-time passwords by regenerating them with one owned
 * TElTOTPPasswordGenerator and comparing strings. Users come from FOTPUserStorage looked up by id,
 * from a TElTOTPUser object, or as raw secret, length, interval and algorithm values. Each path
 * loads those four settings into the generator before generating. A password matches if it equals
 * the one for the given time or, when FDelta is above zero, one for up to FDelta steps later or
 * earlier. The overloads without a time use SBUtils.utcNow().
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElTOTPServer extends TElOTPServer 
{
    /**
     * Shared by all isPasswordValid calls. Its secret, length, interval and algorithm are
     * overwritten at the start of each check, so values left from an earlier call play no part in
     * the next one.
     */
    TElTOTPPasswordGenerator FTOTPPasswordGenerator;

    public TElTOTPServer(TElOTPUserStorage OTPUserStorage)
    {
        super(OTPUserStorage);
        byte[] KeySecret = null;
        int PasswordLength = 0;
        KeySecret = SBUtils.emptyArray();
        PasswordLength = 0;
        // Starts with an empty secret and zero length; each validation path sets real values
        // before generating.
        FTOTPPasswordGenerator = new TElTOTPPasswordGenerator(KeySecret, PasswordLength);
    }

    public void Destroy()
    {
        super.Destroy();
    }

    public final boolean isPasswordValid(String UserId, String Password)
    {
        boolean  result;
        result = isPasswordValid(UserId, Password, SBUtils.utcNow());
        return result;
    }

    public final boolean isPasswordValid(String UserId, String Password, Date Time)
    {
        boolean  result;
        String CalcPas = "";
        int i = 0;
        boolean FindUser = false;
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(1))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        result = false;
        // The UserId path needs a storage holding at least one user: null throws "User storage is
        // not set" and zero users throws "User storage is empty".
        if (super.FOTPUserStorage == null)
            throw new EElOTPError("User storage is not set");
        if (super.FOTPUserStorage.getCount() == 0)
            throw new EElOTPError("User storage is empty");
        FindUser = false;
        // A linear scan takes the first entry whose FUserID equals UserId and whose class name is
        // "TOTPUser"; the compare returns 0 on equality. An entry with the right id but another
        // class name is skipped, and the scan goes on.
        for (i = 0; i <= (super.FOTPUserStorage.getCount() - 1); i++)
        {
            if (system.fpc_unicodestr_compare_equal(super.FOTPUserStorage.getUser(i).FUserID, UserId) == 0)
                if (system.fpc_unicodestr_compare_equal(TElOTPUser.getName(super.FOTPUserStorage.getUser(i).getClass()), "TOTPUser") ==
                    0)
                {
                    ((TElHOTPPasswordGenerator)FTOTPPasswordGenerator).setPasswordLen (super.FOTPUserStorage.getUser(i).FPasswordLen);
                    ((TElHOTPPasswordGenerator)FTOTPPasswordGenerator).setKeySecret (super.FOTPUserStorage.getUser(i).FKeySecret);
                    // The per-user step length and hash algorithm are read through a TElTOTPUser
                    // cast.
                    FTOTPPasswordGenerator.setTimeInterval (((TElTOTPUser)super.FOTPUserStorage.getUser(i)).FTimeInterval);
                    FTOTPPasswordGenerator.setHashAlgorithm (((TElTOTPUser)super.FOTPUserStorage.getUser(i)).FHashAlgorithm);
                    
                    FindUser = true;
                    break;
                }
        }
        
        // When no entry matches, the method throws EElOTPError rather than returning false.
        if (!FindUser)
            throw new EElOTPError("User is not found in storage");
        CalcPas = FTOTPPasswordGenerator.generatePassword(Time);
        if (system.fpc_unicodestr_compare_equal(CalcPas, Password) == 0)
        {
            result = true;
        }
        // For i = 1 to FDelta, each round tries one step later, then one step earlier, stopping at
        // the first match. Example: FDelta 2 with a 30 second interval tries T, T+30, T-30, T+60
        // and T-60 seconds, at most five generated passwords.
        if (!result && (super.FDelta > 0))
        {
            for (i = 1; i <= super.FDelta; i++)
            {
                // Offsets are whole multiples of the interval just loaded into the generator, so
                // each try falls in a neighbouring time step.
                CalcPas = FTOTPPasswordGenerator.generatePassword(SBUtils.dateTimeAddSeconds(Time, (i * FTOTPPasswordGenerator.getTimeInterval())));
                if (system.fpc_unicodestr_compare_equal(CalcPas, Password) == 0)
                {
                    result = true;
                    break;
                }
                CalcPas = FTOTPPasswordGenerator.generatePassword(SBUtils.dateTimeAddSeconds(Time, (-i * FTOTPPasswordGenerator.getTimeInterval())));
                if (system.fpc_unicodestr_compare_equal(CalcPas, Password) == 0)
                {
                    result = true;
                    break;
                }
            }
            
        }
        return result;
    }

    public final boolean isPasswordValid(TElTOTPUser User, String Password)
    {
        boolean  result;
        result = isPasswordValid(User, Password, SBUtils.utcNow());
        return result;
    }

    public final boolean isPasswordValid(TElTOTPUser User, String Password, Date Time)
    {
        boolean  result;
        // Delegates to the raw-value overload, so this path skips the storage checks and never
        // throws for a missing user.
        result = isPasswordValid(((TElOTPUser)User).FKeySecret, ((TElOTPUser)User).FPasswordLen, User.FTimeInterval, User.FHashAlgorithm, Password, Time);
        
        return result;
    }

    public final boolean isPasswordValid(byte[] KeySecret, int PasswordLen, int TimeInterval, int HashAlgorithm, String Password, Date Time)
    {
        boolean  result;
        String CalcPas = "";
        int i = 0;
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(1))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        // Needs no storage. It loads the four given settings into the shared generator, then runs
        // the same exact-time and FDelta window comparison as the UserId overload.
        result = false;
        ((TElHOTPPasswordGenerator)FTOTPPasswordGenerator).setKeySecret (KeySecret);
        ((TElHOTPPasswordGenerator)FTOTPPasswordGenerator).setPasswordLen (PasswordLen);
        
        FTOTPPasswordGenerator.setTimeInterval (TimeInterval);
        FTOTPPasswordGenerator.setHashAlgorithm (HashAlgorithm);
        
        CalcPas = FTOTPPasswordGenerator.generatePassword(Time);
        if (system.fpc_unicodestr_compare_equal(CalcPas, Password) == 0)
        {
            result = true;
        }
        // Same search order as the UserId overload: +i is tried before -i in each round.
        if (!result && (super.FDelta > 0))
        {
            for (i = 1; i <= super.FDelta; i++)
            {
                CalcPas = FTOTPPasswordGenerator.generatePassword(SBUtils.dateTimeAddSeconds(Time, (i * FTOTPPasswordGenerator.getTimeInterval())));
                if (system.fpc_unicodestr_compare_equal(CalcPas, Password) == 0)
                {
                    result = true;
                    break;
                }
                CalcPas = FTOTPPasswordGenerator.generatePassword(SBUtils.dateTimeAddSeconds(Time, (-i * FTOTPPasswordGenerator.getTimeInterval())));
                if (system.fpc_unicodestr_compare_equal(CalcPas, Password) == 0)
                {
                    result = true;
                    break;
                }
            }
            
        }
        return result;
    }

    /**
     * Ignores typ and always builds a plain TElTOTPServer around the given storage.
     */
    public static TElTOTPServer create__fpcvirtualclassmethod__(Class<? extends TElTOTPServer> typ, TElOTPUserStorage OTPUserStorage)
    {
        TElTOTPServer  result;
      
        result = new TElTOTPServer(OTPUserStorage);
       
        return result;
    }

    private static final class ServerCreateProcVar extends FpcBaseProcVarType
    {
        public ServerCreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        public ServerCreateProcVar(TMethod meth)
        {
            super(meth);
        }
        public ServerCreateProcVar()
        {
        }
        public final TElTOTPServer invoke(TElOTPUserStorage OTPUserStorage)
        {
        	TElTOTPServer result = null;
            Object[] args = new Object[1];
            args[0] = OTPUserStorage;
            result = (TElTOTPServer) invokeObjectFunc(args);
            return result;
        }
    }
    /**
     * Binds a wrapper to typ and create__fpcvirtualclassmethod__ with its two parameter types,
     * copies it into procVar, and invokes it with the storage.
     */
    public static TElTOTPServer create(Class<? extends TElTOTPServer> typ, TElOTPUserStorage OTPUserStorage)
    {
        ServerCreateProcVar procVar = new ServerCreateProcVar();
        (new ServerCreateProcVar(typ, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElOTPUserStorage.class})).fpcDeepCopy(procVar);
        return procVar.invoke(OTPUserStorage);
    }


	/**
	 * Leaves FTOTPPasswordGenerator null, while isPasswordValid relies on the generator made by
	 * the storage constructor.
	 */
	public TElTOTPServer() {
		super();
	}

	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}
}
