/*
 * Signals failures in PKCS11-based crypto provider code by handing every argument unchanged to
 * EElCryptoProviderError, so building messages, keeping error codes and chaining causes all happen
 * in that superclass. The type adds no fields and no overrides. Its value is letting callers catch
 * this failure apart from other provider errors, while a catch of EElCryptoProviderError still
 * takes it. Class loading runs the static block, which calls a helper with an empty body, so no
 * state is set up.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElCryptoProviderError;

/**
 * Shares its superclass with EElSmartCardCryptoProviderError, so one handler for
 * EElCryptoProviderError receives either type.
 */
public class EElPKCS11CryptoProviderError extends EElCryptoProviderError {

	public EElPKCS11CryptoProviderError(String AMessage) {
		super(AMessage);
	}

	/**
	 * Argument order picks the overload. new EElPKCS11CryptoProviderError(5, "x") lands here with
	 * 5 as the code, while ("x", 5) goes to the message-first constructor further down, and each
	 * reaches a different superclass constructor.
	 */
	public EElPKCS11CryptoProviderError(int AErrorCode, String AMessage) {
		super(AErrorCode, AMessage);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessage) {
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, String AMessage, Exception InnerException) {
		super(AErrorCode, AMessage, InnerException);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * Java picks this format-plus-one-String form for an int, a String and a String. A call such
	 * as (5, 7, "fmt") instead matches the form that takes a supplementary code and no format
	 * values.
	 */
	public EElPKCS11CryptoProviderError(int AErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11CryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11CryptoProviderError(String Message, int Code) {
		super(Message, Code);
	}

	public EElPKCS11CryptoProviderError(String Message, int Code, boolean InsertCodeToErrorMessage) {
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElPKCS11CryptoProviderError(String Message, Object[] Params) {
		super(Message, Params);
	}

	/**
	 * Has no explicit super call, so Java runs the superclass no-argument constructor.
	 */
	public EElPKCS11CryptoProviderError() {
	}

	public EElPKCS11CryptoProviderError(String message, Throwable cause) {
		super(message, cause);
	}

	public EElPKCS11CryptoProviderError(Throwable cause) {
		super(cause);
	}


	/**
	 * Has an empty body. The static block below calls it once when the class initializes, and
	 * calling it again does nothing.
	 */
	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}

}
