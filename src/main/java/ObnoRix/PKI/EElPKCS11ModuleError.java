/*
 * Defines a PKCS11 module exception whose constructors each hand their arguments, in the same
 * order, to the EObnoRixError constructor with matching parameter types. The class declares no
 * fields, so what an instance reports comes entirely from the superclass. The static block runs
 * once at class initialization and calls a helper with an empty body.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * Exception type for PKCS11 module errors. It and EElPKCS11Error both extend EObnoRixError
 * directly, so a catch clause for one never catches the other. Constructors add no state and
 * forward unchanged.
 */
public class EElPKCS11ModuleError extends EObnoRixError {

	public EElPKCS11ModuleError(String AMessage) {
		super(AMessage);
	}

	public EElPKCS11ModuleError(int AErrorCode, String AMessage) {
		super(AErrorCode, AMessage);
	}

	public EElPKCS11ModuleError(int AErrorCode, int ASupplErrorCode, String AMessage) {
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElPKCS11ModuleError(int AErrorCode, String AMessage, Exception InnerException) {
		super(AErrorCode, AMessage, InnerException);
	}

	/**
	 * The boolean is passed on as is; whether the code is then written into the message text is
	 * decided by EObnoRixError.
	 */
	public EElPKCS11ModuleError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * Overloads sharing (int, String, ...) are told apart by the types of the later arguments. A
	 * call with (7, "fmt", "a") reaches this one, (7, "fmt", 2) reaches the int form below, and
	 * (7, "fmt", true) reaches the boolean form above.
	 */
	public EElPKCS11ModuleError(int AErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11ModuleError(int AErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11ModuleError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11ModuleError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11ModuleError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11ModuleError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11ModuleError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	/**
	 * Has the largest fixed count of format values among these constructors; none takes more than
	 * four.
	 */
	public EElPKCS11ModuleError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElPKCS11ModuleError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11ModuleError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11ModuleError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11ModuleError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11ModuleError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11ModuleError(String Message, int Code) {
		super(Message, Code);
	}

	public EElPKCS11ModuleError(String Message, int Code, boolean InsertCodeToErrorMessage) {
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElPKCS11ModuleError(String Message, Object[] Params) {
		super(Message, Params);
	}

	/**
	 * Relies on Java's implicit super() call, so the superclass no-argument constructor does all
	 * the setup.
	 */
	public EElPKCS11ModuleError() {
	}

	public EElPKCS11ModuleError(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Forwards only the cause; no message text is passed.
	 */
	public EElPKCS11ModuleError(Throwable cause) {
		super(cause);
	}


	/**
	 * Has an empty body, so calling it again after class initialization has no effect.
	 */
	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}

}
