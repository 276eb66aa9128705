/*
 * Turns a moment in time into a one-time password. It counts whole time steps since the Unix epoch
 * and passes that counter, as bytes, to the inherited TElHOTPPasswordGenerator.generatePassword.
 * Before that, it checks that the configured hash algorithm appears in
 * SBOTPCommon.SB_TOTP_SUPPORTED_ALGORITHMS. The step length lives here in FTimeInterval, while the
 * key secret, password length and hash algorithm are inherited fields that callers set before
 * generating.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TimeSpan;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElTOTPPasswordGenerator extends TElHOTPPasswordGenerator
{
    /**
     * Step length in seconds, 30 after the two-argument constructor; a zero value makes the long
     * division in generatePassword throw ArithmeticException.
     */
    protected int FTimeInterval;

    protected final boolean isAlgorithmSupported(int Algorithm)
    {
        boolean  result;
        int i = 0;
        result = false;
        // Starting at -1 makes the first pass read index 0. The loop stops after index 2 or at the
        // first match, so only the first three entries of SB_TOTP_SUPPORTED_ALGORITHMS are
        // checked.
        i = -1;
        do
        {
            i = i + 1;
            if (SBOTPCommon.SB_TOTP_SUPPORTED_ALGORITHMS[i] == Algorithm)
            {
                result = true;
                break;
            }
        }
        while (!(i == 2));
        return result;
    }

    public TElTOTPPasswordGenerator(byte[] KeySecret, int PasswordLength)
    {
        super(KeySecret, PasswordLength);
        FTimeInterval = 30;
    }

    public void Destroy()
    {
        super.Destroy();
    }

    public final String generatePassword(Date Time)
    {
        String  result;
        byte[]  HashData;
        String s = "";
        int UnixTime = 0;
        TimeSpan Span = null;
        result = "";
        HashData = new byte[0];
        // An unsupported algorithm throws EElOTPError, so no password is produced for it.
        if (!isAlgorithmSupported(super.FHashAlgorithm))
        {
            result = SBStrUtils.EmptyString;
            throw new EElOTPError("Algorithm is not supported");
        }
        SBUtils.dateTimeFromOADate (25569.0);
        // number of whole time steps since the Unix epoch
        UnixTime = (int) (Time.getTime() / 1000 / FTimeInterval);
        // Example: 95 seconds after the epoch with a 30 second step gives 95000 / 1000 / 30 = 3 by
        // integer division. 3 is requested as 16 hex digits, 0000000000000003, which decodes to
        // the 8 counter bytes 00 00 00 00 00 00 00 03. The int cast keeps only the low 32 bits of
        // the long quotient.
        s = SBUtils.intToHex(UnixTime, 16);
        HashData = SBEncoding.base16DecodeString(s);
        
        // The parent's byte-array overload turns the counter bytes into the password, using the
        // inherited key secret, length and hash algorithm set before this call.
        result = super.generatePassword(HashData);
        return result;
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

    /**
     * Ignores typ and always builds a plain TElTOTPPasswordGenerator with the 30 second default.
     */
    public static TElTOTPPasswordGenerator create__fpcvirtualclassmethod__(Class<? extends TElTOTPPasswordGenerator> typ, byte[] KeySecret, int PasswordLength)
    {
        TElTOTPPasswordGenerator  result;
        
        result = new TElTOTPPasswordGenerator(KeySecret, PasswordLength);

        return result;
    }

    private static final class GeneratorCreateProcVar extends FpcBaseProcVarType
    {
        public GeneratorCreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        public GeneratorCreateProcVar(TMethod meth)
        {
            super(meth);
        }
        public GeneratorCreateProcVar()
        {
        }
        public final TElTOTPPasswordGenerator invoke(byte[] KeySecret, int PasswordLength)
        {
        	TElTOTPPasswordGenerator result = null;
            Object[] args = new Object[2];
            args[0] = KeySecret;
            args[1] = PasswordLength;
            result = (TElTOTPPasswordGenerator) invokeObjectFunc(args);
            return result;
        }
    }
    /**
     * Binds a wrapper to typ and create__fpcvirtualclassmethod__ with its three parameter types,
     * copies it into procVar, and invokes it with the secret and length.
     */
    public static TElTOTPPasswordGenerator create(Class<? extends TElTOTPPasswordGenerator> typ, byte[] KeySecret, int PasswordLength)
    {
        GeneratorCreateProcVar procVar = new GeneratorCreateProcVar();
        (new GeneratorCreateProcVar(typ, "create__fpcvirtualclassmethod__", new Class[]{Class.class, byte[].class, int.class})).fpcDeepCopy(procVar);
        return procVar.invoke(KeySecret, PasswordLength);
    }

	/**
	 * Leaves FTimeInterval at 0, unlike the two-argument constructor, so setTimeInterval must be
	 * called before generatePassword.
	 */
	public TElTOTPPasswordGenerator() {
	}

	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}
}
