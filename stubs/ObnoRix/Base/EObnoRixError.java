/* Stand-in for the base library's error root (ObnoRix.Base, absent here): an unchecked exception
   carrying the error code and supplementary code that callers read. */
package ObnoRix.Base;

public class EObnoRixError extends RuntimeException {
    protected int FErrorCode;
    protected int FSupplErrorCode;

    public EObnoRixError() {
        super();
    }

    public EObnoRixError(String Message) {
        super(Message);
    }

    public EObnoRixError(Throwable Cause) {
        super(Cause);
    }

    public EObnoRixError(String Message, Throwable Cause) {
        super(Message, Cause);
    }

    public EObnoRixError(String Message, int Code) {
        this(Message, Code, false);
    }

    public EObnoRixError(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(InsertCodeToErrorMessage ? Message + " (error code " + Code + ")" : Message);
        FErrorCode = Code;
    }

    public EObnoRixError(String MessageFormat, Object[] Params) {
        super(format(MessageFormat, Params));
    }

    public EObnoRixError(int AErrorCode, String AMessage) {
        this(AMessage, AErrorCode);
    }

    public EObnoRixError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        this(AMessage, AErrorCode, AInsertErrorCodeToMessage);
    }

    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessage) {
        this(AMessage, AErrorCode);
        FSupplErrorCode = ASupplErrorCode;
    }

    public EObnoRixError(int AErrorCode, String AMessage, Exception InnerException) {
        super(AMessage, InnerException);
        FErrorCode = AErrorCode;
    }

    public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1) {
        this(AErrorCode, format(AMessageFormat, new Object[]{Param1}));
    }

    public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1) {
        this(AErrorCode, format(AMessageFormat, new Object[]{Param1}));
    }

    public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
        this(AErrorCode, format(AMessageFormat, new Object[]{Param1, Param2}));
    }

    public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
        this(AErrorCode, format(AMessageFormat, new Object[]{Param1, Param2}));
    }

    public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
        this(AErrorCode, format(AMessageFormat, new Object[]{Param1, Param2}));
    }

    public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
        this(AErrorCode, format(AMessageFormat, new Object[]{Param1, Param2}));
    }

    public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
        this(AErrorCode, format(AMessageFormat, new Object[]{Param1, Param2, Param3}));
    }

    public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
        this(AErrorCode, format(AMessageFormat, new Object[]{Param1, Param2, Param3, Param4}));
    }

    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
        this(AErrorCode, ASupplErrorCode, format(AMessageFormat, new Object[]{Param1}));
    }

    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
        this(AErrorCode, ASupplErrorCode, format(AMessageFormat, new Object[]{Param1}));
    }

    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
        this(AErrorCode, ASupplErrorCode, format(AMessageFormat, new Object[]{Param1, Param2}));
    }

    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
        this(AErrorCode, ASupplErrorCode, format(AMessageFormat, new Object[]{Param1, Param2}));
    }

    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
        this(AErrorCode, ASupplErrorCode, format(AMessageFormat, new Object[]{Param1, Param2}));
    }

    public int getErrorCode() {
        return FErrorCode;
    }

    public int getSupplErrorCode() {
        return FSupplErrorCode;
    }

    /** Pascal's Format: %s, %d and %x take the parameters in order. */
    static String format(String Fmt, Object[] Params) {
        try {
            // Java's %x gives lowercase hex digits, where Pascal's Format gives uppercase.
            return String.format(Fmt, Params);
        } catch (java.util.IllegalFormatException e) {
            return Fmt;
        }
    }
}
