/*
 * Provides an exception type of its own so that handlers can tell its failures from those of
 * sibling EObnoRixError subclasses. The class has no fields and no instance methods. Each
 * constructor passes its arguments untouched to the matching EObnoRixError constructor. Overload
 * choice depends only on the compile-time types and order of the arguments. Loading the class runs
 * a static block whose helper does nothing.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * EElECIESCryptoError class. User-defined exception.
 */
public class EElECIESCryptoError extends EObnoRixError {

    static {
        // Runs once per class initialization, and the helper body is empty.
        fpc_init_typed_consts_helper();
    }

    public EElECIESCryptoError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * This overload takes the inner cause as an Exception; an Error or other non-Exception
     * Throwable must use the (String, Throwable) or (Throwable) constructor.
     */
    public EElECIESCryptoError(int AErrorCode, String AMessage, Exception InnerException)
    {
        super(AErrorCode, AMessage,  InnerException);
    }

    /**
     * (code, fmt, null) fails to compile, because null matches both this String parameter and the
     * Exception parameter above; a cast is needed.
     */
    public EElECIESCryptoError(int AErrorCode, String AMessageFormat, String Param1)
        {
            super(AErrorCode, AMessageFormat, Param1);
        }

        public EElECIESCryptoError(int AErrorCode, String AMessageFormat, int Param1)
            {
                super(AErrorCode, AMessageFormat, Param1);
            }


        /**
         * Example: (9, fmt, "k", 4) selects this overload, and (9, fmt, 4, "k") selects the next,
         * so parameter order must match what the format expects.
         */
        public EElECIESCryptoError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
            {
                super(AErrorCode, AMessageFormat,  Param1, Param2);
            }

        public EElECIESCryptoError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
                {
                    super(AErrorCode, AMessageFormat,  Param1, Param2);
                }

        public EElECIESCryptoError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
                    {
                        super(AErrorCode, AMessageFormat, Param1, Param2);
                    }

        public EElECIESCryptoError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
                        {
                            super(AErrorCode, AMessageFormat,  Param1, Param2);
                        }

        /**
         * Three int parameters; (c, fmt, 1, 2) would instead select the two-int overload above.
         */
        public EElECIESCryptoError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
                            {
                                super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
                            }

        public EElECIESCryptoError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
                                {
                                    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
                                }


        /**
         * The second leading int is taken as the supplementary code, not as a format argument.
         */
        public EElECIESCryptoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
                                    {
                                        super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1);
                                    }

        public EElECIESCryptoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
                                                {
                                                    super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1);
                                                }
        public EElECIESCryptoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
                                                {
                                                    super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                }
        public EElECIESCryptoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
                                                   {
                                                       super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                   }

        public EElECIESCryptoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
                                                      {
                                                          super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                      }



        /**
         * Simplest coded form; a message placed first and the code second goes to the (String,
         * int) overload instead.
         */
        public EElECIESCryptoError(int AErrorCode, String AMessage)
        {
            super(AErrorCode, AMessage);
        }

    /**
     * A boolean literal in the third position selects this overload; an int there selects (int,
     * String, int).
     */
    public EElECIESCryptoError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElECIESCryptoError(String Message, int Code) {
        super(Message, Code);
    }

    public EElECIESCryptoError(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * A null second argument is ambiguous against (String, Throwable), so a typed variable or a
     * cast is required.
     */
    public EElECIESCryptoError(String Message, Object[] Params) {
        super(Message, Params);
    }

    /**
     * A bare null argument cannot compile, because the Throwable-only overload matches equally.
     */
    public EElECIESCryptoError(String AMessage) {
        super(AMessage);
    }

    /**
     * Implicitly calls the superclass's no-argument constructor.
     */
    public EElECIESCryptoError() {
    }

    public EElECIESCryptoError(String message, Throwable cause) {
        super(message, cause);
    }

    public EElECIESCryptoError(Throwable cause) {
        super(cause);
    }

    public static void fpc_init_typed_consts_helper() {
    }
}
