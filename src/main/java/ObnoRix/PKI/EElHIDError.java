/*
 * Provides a distinct exception type for catching apart from other EObnoRixError subclasses. It
 * declares no fields, and each constructor forwards its arguments as received to the same-shaped
 * superclass constructor. The compiler chooses the overload from the argument types and their
 * order. A static initializer runs once and calls an empty helper.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * EElHIDError class. User-defined exception.
 */
public class EElHIDError extends EObnoRixError {
    static {
        // Called once at class initialization; the empty helper adds no state.
        fpc_init_typed_consts_helper();
    }

    public EElHIDError(int AErrorCode, int ASupplErrorCode, String AMessage) {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * The cause is typed as Exception, so a value typed as Throwable or Error has to use the
     * (String, Throwable) or (Throwable) constructor.
     */
    public EElHIDError(int AErrorCode, String AMessage, Exception InnerException) {
        super(AErrorCode, AMessage, InnerException);
    }

    /**
     * A bare null third argument is ambiguous with the Exception overload above and needs a cast.
     */
    public EElHIDError(int AErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElHIDError(int AErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }


    /**
     * (c, fmt, "s", 1) lands here and (c, fmt, 1, "s") lands on the next overload.
     */
    public EElHIDError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElHIDError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElHIDError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElHIDError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElHIDError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElHIDError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }


    /**
     * With two ints first, the second is the supplementary code; (1, 2, fmt, "x") therefore
     * differs from (1, fmt, 2, "x").
     */
    public EElHIDError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElHIDError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElHIDError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElHIDError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElHIDError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }


    public EElHIDError(int AErrorCode, String AMessage) {
        super(AErrorCode, AMessage);
    }

    /**
     * The boolean literal picks this overload over (int, String, int).
     */
    public EElHIDError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElHIDError(String Message, int Code) {
        super(Message, Code);
    }

    public EElHIDError(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * A null array argument is ambiguous with (String, Throwable).
     */
    public EElHIDError(String Message, Object[] Params) {
        super(Message, Params);
    }

    /**
     * A bare null argument is ambiguous with the Throwable-only constructor.
     */
    public EElHIDError(String AMessage) {
        super(AMessage);
    }

    public EElHIDError() {
    }

    public EElHIDError(String message, Throwable cause) {
        super(message, cause);
    }

    public EElHIDError(Throwable cause) {
        super(cause);
    }

    public static void fpc_init_typed_consts_helper() {
    }
}
