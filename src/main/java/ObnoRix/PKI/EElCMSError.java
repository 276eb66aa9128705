/*
 * Gives callers an exception type they can throw and catch apart from other EObnoRixError
 * subclasses, and every construction path is handed to that superclass. The overloads differ only
 * in the types and order of their parameters, so the compiler picks one from the static types of
 * the arguments. An int after the format string binds to an int overload, and a String binds to a
 * String overload. A static block runs once when the class is initialized, and the class declares
 * no instance methods.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * Every constructor passes its arguments unchanged to EObnoRixError, and this class adds no
 * fields. Codes, messages and causes are therefore kept however that superclass keeps them.
 */
public class EElCMSError extends EObnoRixError
{
    static {
        // Runs once, when the class is first initialized; the helper it calls has an empty body,
        // so this step sets up nothing.
        fpc_init_typed_consts_helper();
    }

    public EElCMSError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * Only an Exception is accepted as the inner cause here, so a Throwable that is not an
     * Exception, such as an Error, must go through the (String, Throwable) or (Throwable)
     * overload.
     */
    public EElCMSError(int AErrorCode, String AMessage, Exception InnerException)
    {
        super(AErrorCode, AMessage,  InnerException);
    }

    /**
     * A bare null third argument does not compile, because it fits this String overload and the
     * Exception overload above equally well; writing (String) null or (Exception) null picks one.
     */
    public EElCMSError(int AErrorCode, String AMessageFormat, String Param1)
        {
            super(AErrorCode, AMessageFormat, Param1);
        }

        public EElCMSError(int AErrorCode, String AMessageFormat, int Param1)
            {
                super(AErrorCode, AMessageFormat, Param1);
            }


        /**
         * Argument order alone picks the target: (3, fmt, "a", 7) lands here, while (3, fmt, 7,
         * "a") lands on the next constructor.
         */
        public EElCMSError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
            {
                super(AErrorCode, AMessageFormat,  Param1, Param2);
            }

        public EElCMSError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
                {
                    super(AErrorCode, AMessageFormat,  Param1, Param2);
                }

        public EElCMSError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
                    {
                        super(AErrorCode, AMessageFormat, Param1, Param2);
                    }

        public EElCMSError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
                        {
                            super(AErrorCode, AMessageFormat,  Param1, Param2);
                        }

        public EElCMSError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
                            {
                                super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
                            }

        /**
         * The first int is the error code, and the four ints after the format string are its
         * parameters.
         */
        public EElCMSError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
                                {
                                    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
                                }


        /**
         * With two leading ints, the second int is read as the supplementary code rather than as a
         * format parameter: (1, 2, fmt, "x") reaches this overload, while (1, fmt, 2, "x") reaches
         * the (int, String, int, String) one.
         */
        public EElCMSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
                                    {
                                        super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1);
                                    }

        public EElCMSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
                                                {
                                                    super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1);
                                                }
        public EElCMSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
                                                {
                                                    super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                }
        public EElCMSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
                                                   {
                                                       super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                   }

        public EElCMSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
                                                      {
                                                          super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                      }



        public EElCMSError(int AErrorCode, String AMessage)
        {
            super(AErrorCode, AMessage);
        }

    /**
     * A true or false literal in third place selects this overload, while an int there selects the
     * (int, String, int) overload.
     */
    public EElCMSError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * The message comes before the code here, which is the reverse of the (int, String) overload,
     * so swapped arguments reach a different superclass constructor.
     */
    public EElCMSError(String Message, int Code) {
        super(Message, Code);
    }

    public EElCMSError(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * A null second argument is ambiguous with the (String, Throwable) overload and needs a cast
     * to compile.
     */
    public EElCMSError(String Message, Object[] Params) {
        super(Message, Params);
    }

    /**
     * A bare null is ambiguous between this overload and the Throwable-only one, so it needs a
     * cast.
     */
    public EElCMSError(String AMessage) {
        super(AMessage);
    }

    /**
     * Calls the superclass's no-argument constructor implicitly.
     */
    public EElCMSError() {
    }

    public EElCMSError(String message, Throwable cause) {
        super(message, cause);
    }

    public EElCMSError(Throwable cause) {
        super(cause);
    }

    public static void fpc_init_typed_consts_helper() {
    }
}
