/*
 * Produces time-based one-time passwords for a client that holds a key secret and a password
 * length. The client keeps its own hash algorithm and time interval. Each getPassword call copies
 * the secret, length, algorithm and interval into the one TElTOTPPasswordGenerator it owns, then
 * asks it for the password of a given moment, so setter changes take effect on the next call. The
 * no-argument getPassword uses SBUtils.utcNow(), and both forms run the license check first.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElTOTPClient extends TElOTPClient
{
    /**
     * Created once in the constructor and reconfigured on every getPassword call; Destroy releases
     * it.
     */
    TElTOTPPasswordGenerator FTOTPPasswordGenerator;
    /**
     * Length of one time step in seconds, 30 by default; the generator divides the time by it, so
     * a zero value makes password generation throw ArithmeticException.
     */
    protected int FTimeInterval;

    public TElTOTPClient(byte[] KeySecret, int PasswordLength)
    {
        super(KeySecret, PasswordLength);
        // Default hash algorithm code for this client. getPassword forwards it to the generator,
        // whose generatePassword throws EElOTPError if the code is not in its supported list.
        super.FHashAlgorithm = 29441;
        FTimeInterval = 30;
        FTOTPPasswordGenerator = new TElTOTPPasswordGenerator(KeySecret, PasswordLength);
    }

    public void Destroy()
    {
        // freeAndNil works on a one-element holder so the reference can be cleared
        Object[] holder = new Object[1];
        holder[0] = this.FTOTPPasswordGenerator;
        SBUtils.freeAndNil(holder);
        this.FTOTPPasswordGenerator = (TElTOTPPasswordGenerator) holder[0];
        super.Destroy();
    }

    public final String getPassword()
    {
        String  result;
        result = "";
        result = getPassword(SBUtils.utcNow());
        return result;
    }

    public final String getPassword(Date Time)
    {
        String  result;
        result = "";
        // Both getPassword overloads reach this check, which throws EElLicenseError when
        // swSPackageIncluded(1) is false, before the generator is touched.
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(1))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        ((TElHOTPPasswordGenerator)FTOTPPasswordGenerator).setKeySecret (FKeySecret);
        ((TElHOTPPasswordGenerator)FTOTPPasswordGenerator).setPasswordLen (FPasswordLen);
        // All four settings are pushed on every call, which keeps the generator in step with any
        // setter calls made since the last password.
        FTOTPPasswordGenerator.setHashAlgorithm (super.FHashAlgorithm);
        FTOTPPasswordGenerator.setTimeInterval (FTimeInterval);
        
        result = FTOTPPasswordGenerator.generatePassword(Time);
        return result;
    }

    public int getTimeInterval()
    {
        int  result;
        result = 0;
        result = FTimeInterval;
        return result;
    }

    public void setTimeInterval(int value)
    {
        FTimeInterval = value;
    }

    public int getHashAlgorithm()
    {
        int  result;
        result = 0;
        result = super.FHashAlgorithm;
        return result;
    }

    public void setHashAlgorithm(int value)
    {
        super.FHashAlgorithm = value;
    }

    /**
     * Ignores typ and always builds a plain TElTOTPClient; create reaches this method through the
     * procedure-variable wrapper.
     */
    public static TElTOTPClient create__fpcvirtualclassmethod__(Class<? extends TElTOTPClient> typ, byte[] KeySecret, int PasswordLength)
    {
        TElTOTPClient  result;
        
        result = new TElTOTPClient(KeySecret, PasswordLength);

        return result;
    }

    private static final class ClientCreateProcVar extends FpcBaseProcVarType
    {
        public ClientCreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        public ClientCreateProcVar(TMethod meth)
        {
            super(meth);
        }
        public ClientCreateProcVar()
        {
        }
        public final TElTOTPClient invoke(byte[] KeySecret, int PasswordLength)
        {
        	TElTOTPClient result = null;
            Object[] args = new Object[2];
            args[0] = KeySecret;
            args[1] = PasswordLength;
            result = (TElTOTPClient) invokeObjectFunc(args);
            return result;
        }
    }
    /**
     * Binds a wrapper to typ and create__fpcvirtualclassmethod__ with its three parameter types,
     * and copies it into procVar with fpcDeepCopy. It then invokes procVar with the secret and
     * length and casts the result.
     */
    public static TElTOTPClient create(Class<? extends TElTOTPClient> typ, byte[] KeySecret, int PasswordLength)
    {
        ClientCreateProcVar procVar = new ClientCreateProcVar();
        (new ClientCreateProcVar(typ, "create__fpcvirtualclassmethod__", new Class[]{Class.class, byte[].class, int.class})).fpcDeepCopy(procVar);
        return procVar.invoke(KeySecret, PasswordLength);
    }

	/**
	 * Leaves FTOTPPasswordGenerator null and FTimeInterval at 0, while getPassword relies on the
	 * generator made by the two-argument constructor.
	 */
	public TElTOTPClient() {
		super();
	}

	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}
}
