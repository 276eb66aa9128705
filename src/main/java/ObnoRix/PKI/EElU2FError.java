/*
 * Gives U2F failures an exception type whose constructors pass every argument through to
 * EObnoRixError in the order received. The class adds no fields or methods, so each instance
 * carries only what the superclass constructor stores. Initializing the class runs a static block
 * whose one call reaches an empty method.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * Exception type for U2F errors, derived directly from EObnoRixError. Its constructors
 * match those of the other error classes in this package one for one and only forward to the
 * matching superclass constructor.
 */
public class EElU2FError extends EObnoRixError {

	/**
	 * Takes a lone String as the message, not as a format; every format overload begins with an
	 * int code.
	 */
	public EElU2FError(String AMessage) {
		super(AMessage);
	}

	public EElU2FError(int AErrorCode, String AMessage) {
		super(AErrorCode, AMessage);
	}

	/**
	 * The supplementary code sits second. A call with (2, 6, "m") sets code 2 and supplementary
	 * code 6 by position alone, so swapped values compile unnoticed.
	 */
	public EElU2FError(int AErrorCode, int ASupplErrorCode, String AMessage) {
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElU2FError(int AErrorCode, String AMessage, Exception InnerException) {
		super(AErrorCode, AMessage, InnerException);
	}

	public EElU2FError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	public EElU2FError(int AErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElU2FError(int AErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElU2FError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElU2FError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElU2FError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElU2FError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElU2FError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElU2FError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElU2FError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElU2FError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElU2FError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElU2FError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElU2FError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElU2FError(String Message, int Code) {
		super(Message, Code);
	}

	/**
	 * Takes the same three pieces as the (int, String, boolean) form near the top, only with the
	 * message first. Each of the two reaches its own superclass constructor.
	 */
	public EElU2FError(String Message, int Code, boolean InsertCodeToErrorMessage) {
		super(Message, Code, InsertCodeToErrorMessage);
	}

	/**
	 * Forwards the array reference as given; no copy is made here.
	 */
	public EElU2FError(String Message, Object[] Params) {
		super(Message, Params);
	}

	public EElU2FError() {
	}

	public EElU2FError(String message, Throwable cause) {
		super(message, cause);
	}

	public EElU2FError(Throwable cause) {
		super(cause);
	}


	/**
	 * Has an empty body, so it changes nothing however often it runs.
	 */
	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}

}
