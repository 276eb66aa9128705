/*
 * Signals failures in smart-card crypto provider code with a type placed under
 * EElCryptoProviderError, next to the PKCS11 provider error. Each constructor forwards its
 * arguments unchanged to the superclass constructor with the same parameter types, so codes,
 * message formats and causes are all stored and handled there. The class keeps no state of its
 * own. Its static initializer calls only an empty helper.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElCryptoProviderError;

/**
 * Because it extends EElCryptoProviderError, catching that type also catches this one; catching
 * EElPKCS11CryptoProviderError does not.
 */
public class EElSmartCardCryptoProviderError extends EElCryptoProviderError {

	public EElSmartCardCryptoProviderError(String AMessage) {
		super(AMessage);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, String AMessage) {
		super(AErrorCode, AMessage);
	}

	/**
	 * Takes a main code and a supplementary code before a plain message with no format values. A
	 * call with (4, 9, "m") reaches here, while (4, "fmt", 9) goes to the format-plus-int form.
	 */
	public EElSmartCardCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessage) {
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, String AMessage, Exception InnerException) {
		super(AErrorCode, AMessage, InnerException);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * Forwards three int format values in order. No overload here mixes String values with three
	 * format values.
	 */
	public EElSmartCardCryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSmartCardCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * Is the widest form that takes a supplementary code, with two String format values; every
	 * supplementary-code form stops at two values.
	 */
	public EElSmartCardCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSmartCardCryptoProviderError(String Message, int Code) {
		super(Message, Code);
	}

	public EElSmartCardCryptoProviderError(String Message, int Code, boolean InsertCodeToErrorMessage) {
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElSmartCardCryptoProviderError(String Message, Object[] Params) {
		super(Message, Params);
	}

	public EElSmartCardCryptoProviderError() {
	}

	/**
	 * Types the cause as Throwable, wider than the Exception accepted by the (int, String,
	 * Exception) form.
	 */
	public EElSmartCardCryptoProviderError(String message, Throwable cause) {
		super(message, cause);
	}

	public EElSmartCardCryptoProviderError(Throwable cause) {
		super(cause);
	}


	/**
	 * Has an empty body; the static block calls it once at class initialization.
	 */
	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}

}
