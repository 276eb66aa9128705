/*
 * Supplies an exception type that handlers can catch separately from other EObnoRixError
 * subclasses. No constructor here runs logic of its own, and there are no instance methods.
 * Because the overloads share arity and differ only by parameter types and order, the compile-time
 * types of the arguments decide which superclass constructor runs. The static initializer fires
 * once per class load and calls a helper with an empty body.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * Has no state of its own. Each constructor hands its arguments to EObnoRixError as
 * received, so that class decides what a code, message or cause turns into.
 */
public class EElOTPError extends EObnoRixError
{
    static {
        // First initialization of the class triggers this call, and the empty helper makes it a
        // no-op.
        fpc_init_typed_consts_helper();
    }

    public EElOTPError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * An inner cause is accepted only as an Exception here; any other Throwable needs the (String,
     * Throwable) or (Throwable) overload.
     */
    public EElOTPError(int AErrorCode, String AMessage, Exception InnerException)
    {
        super(AErrorCode, AMessage,  InnerException);
    }

    /**
     * A bare null as Param1 matches both this overload and the Exception one above, so it does not
     * compile without a cast.
     */
    public EElOTPError(int AErrorCode, String AMessageFormat, String Param1)
        {
            super(AErrorCode, AMessageFormat, Param1);
        }

        public EElOTPError(int AErrorCode, String AMessageFormat, int Param1)
            {
                super(AErrorCode, AMessageFormat, Param1);
            }


        /**
         * Order decides the target: (4, fmt, "n", 6) binds here and (4, fmt, 6, "n") binds to the
         * next overload.
         */
        public EElOTPError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
            {
                super(AErrorCode, AMessageFormat,  Param1, Param2);
            }

        public EElOTPError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
                {
                    super(AErrorCode, AMessageFormat,  Param1, Param2);
                }

        public EElOTPError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
                    {
                        super(AErrorCode, AMessageFormat, Param1, Param2);
                    }

        public EElOTPError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
                        {
                            super(AErrorCode, AMessageFormat,  Param1, Param2);
                        }

        public EElOTPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
                            {
                                super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
                            }

        /**
         * The leading int is the error code, and the four after the format are its parameters.
         */
        public EElOTPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
                                {
                                    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
                                }


        /**
         * The second of the two leading ints is treated as the supplementary code, so (1, 2, fmt,
         * "x") and (1, fmt, 2, "x") reach different superclass constructors.
         */
        public EElOTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
                                    {
                                        super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1);
                                    }

        public EElOTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
                                                {
                                                    super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1);
                                                }
        public EElOTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
                                                {
                                                    super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                }
        public EElOTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
                                                   {
                                                       super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                   }

        public EElOTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
                                                      {
                                                          super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                      }



        /**
         * Code first, message second; with the order reversed, the (String, int) overload is
         * chosen instead.
         */
        public EElOTPError(int AErrorCode, String AMessage)
        {
            super(AErrorCode, AMessage);
        }

    /**
     * Passing true or false here selects this overload, while an int in that place selects (int,
     * String, int).
     */
    public EElOTPError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElOTPError(String Message, int Code) {
        super(Message, Code);
    }

    public EElOTPError(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * A null second argument matches (String, Throwable) too, so it needs a cast.
     */
    public EElOTPError(String Message, Object[] Params) {
        super(Message, Params);
    }

    /**
     * A bare null is ambiguous with the Throwable-only overload.
     */
    public EElOTPError(String AMessage) {
        super(AMessage);
    }

    /**
     * The superclass's no-argument constructor is called implicitly.
     */
    public EElOTPError() {
    }

    public EElOTPError(String message, Throwable cause) {
        super(message, cause);
    }

    public EElOTPError(Throwable cause) {
        super(cause);
    }

    public static void fpc_init_typed_consts_helper() {
    }
}
