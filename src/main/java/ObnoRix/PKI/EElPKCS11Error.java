/*
 * Gives PKCS11 failures an exception type of their own under EObnoRixError. Every constructor
 * passes its arguments straight through, so building the message text, keeping codes and chaining
 * causes all happen in the superclass. No fields or methods are added, and loading the class runs
 * only an empty static helper.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * Exception type for PKCS11 errors, derived directly from EObnoRixError rather than from
 * EElCryptoProviderError like EElPKCS11CryptoProviderError. Every constructor only forwards its
 * arguments to the superclass constructor of the same shape.
 */
public class EElPKCS11Error extends EObnoRixError {

	public EElPKCS11Error(String AMessage) {
		super(AMessage);
	}

	public EElPKCS11Error(int AErrorCode, String AMessage) {
		super(AErrorCode, AMessage);
	}

	/**
	 * Both leading ints are forwarded in the same order. Because both are int, swapping the main
	 * and supplementary codes still compiles without complaint.
	 */
	public EElPKCS11Error(int AErrorCode, int ASupplErrorCode, String AMessage) {
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	/**
	 * Accepts only an Exception as the inner error. A Throwable that is not an Exception has to
	 * use the (String, Throwable) or (Throwable) constructor instead.
	 */
	public EElPKCS11Error(int AErrorCode, String AMessage, Exception InnerException) {
		super(AErrorCode, AMessage, InnerException);
	}

	public EElPKCS11Error(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	public EElPKCS11Error(int AErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11Error(int AErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11Error(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11Error(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11Error(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11Error(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11Error(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElPKCS11Error(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElPKCS11Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElPKCS11Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPKCS11Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * Takes the message first and the code second, the reverse of the (int, String) constructor; a
	 * call with ("m", 3) reaches this one.
	 */
	public EElPKCS11Error(String Message, int Code) {
		super(Message, Code);
	}

	public EElPKCS11Error(String Message, int Code, boolean InsertCodeToErrorMessage) {
		super(Message, Code, InsertCodeToErrorMessage);
	}

	/**
	 * A call with a bare null second argument, as in ("m", null), does not compile, because null
	 * fits both this form and the (String, Throwable) form. Cast the null to pick one.
	 */
	public EElPKCS11Error(String Message, Object[] Params) {
		super(Message, Params);
	}

	public EElPKCS11Error() {
	}

	public EElPKCS11Error(String message, Throwable cause) {
		super(message, cause);
	}

	public EElPKCS11Error(Throwable cause) {
		super(cause);
	}


	/**
	 * Has an empty body, so the static block that calls it when the class first initializes leaves
	 * all state untouched.
	 */
	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}

}
