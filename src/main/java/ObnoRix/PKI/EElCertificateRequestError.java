/*
 * Provides a separate exception type that handlers can catch apart from other EObnoRixError
 * subclasses. Every constructor forwards its arguments unchanged to the superclass constructor
 * with the same parameter list, and the class adds no fields. Which constructor runs is fixed at
 * compile time by the static types and order of the arguments. A static initializer runs once per
 * class load and calls a helper whose body is empty.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * EElCertificateRequestError class. User-defined exception.
 */
public class EElCertificateRequestError extends EObnoRixError
{
    static {
        // Executes on first class initialization; the empty helper leaves nothing to set up.
        fpc_init_typed_consts_helper();
    }

    /**
     * The second int is the supplementary code, so (1, 2, "text") lands here, while (1, "text")
     * lands on the two-argument overload.
     */
    public EElCertificateRequestError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * The cause must be typed as Exception; a Throwable held in a variable of type Throwable fits
     * only the (String, Throwable) and (Throwable) overloads.
     */
    public EElCertificateRequestError(int AErrorCode, String AMessage, Exception InnerException)
    {
        super(AErrorCode, AMessage,  InnerException);
    }

    /**
     * Passing a bare null as Param1 does not compile, because the Exception overload above matches
     * just as well; a cast resolves it.
     */
    public EElCertificateRequestError(int AErrorCode, String AMessageFormat, String Param1)
        {
            super(AErrorCode, AMessageFormat, Param1);
        }

        public EElCertificateRequestError(int AErrorCode, String AMessageFormat, int Param1)
            {
                super(AErrorCode, AMessageFormat, Param1);
            }


        /**
         * (5, fmt, "id", 2) binds here; reversing the last two arguments binds to the next
         * constructor instead, which may format differently in the superclass.
         */
        public EElCertificateRequestError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
            {
                super(AErrorCode, AMessageFormat,  Param1, Param2);
            }

        public EElCertificateRequestError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
                {
                    super(AErrorCode, AMessageFormat,  Param1, Param2);
                }

        public EElCertificateRequestError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
                    {
                        super(AErrorCode, AMessageFormat, Param1, Param2);
                    }

        public EElCertificateRequestError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
                        {
                            super(AErrorCode, AMessageFormat,  Param1, Param2);
                        }

        public EElCertificateRequestError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
                            {
                                super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
                            }

        /**
         * Four int parameters follow the format; there is no overload with a supplementary code
         * and more than two parameters.
         */
        public EElCertificateRequestError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
                                {
                                    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
                                }


        /**
         * Adds a supplementary code before the format; the leading two ints are code and
         * supplementary code, in that order.
         */
        public EElCertificateRequestError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
                                    {
                                        super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1);
                                    }

        public EElCertificateRequestError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
                                                {
                                                    super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1);
                                                }
        public EElCertificateRequestError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
                                                {
                                                    super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                }
        public EElCertificateRequestError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
                                                   {
                                                       super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                   }

        public EElCertificateRequestError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
                                                      {
                                                          super(AErrorCode, ASupplErrorCode, AMessageFormat,  Param1, Param2);
                                                      }



        /**
         * A plain message with a code; with a char or short as the first argument, Java widens it
         * to int and still lands here.
         */
        public EElCertificateRequestError(int AErrorCode, String AMessage)
        {
            super(AErrorCode, AMessage);
        }

    /**
     * The boolean distinguishes this overload from (int, String, int), so true or false literals
     * land here and int values do not.
     */
    public EElCertificateRequestError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElCertificateRequestError(String Message, int Code) {
        super(Message, Code);
    }

    /**
     * Code-after-message counterpart of the overload above, with the same boolean switch.
     */
    public EElCertificateRequestError(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * A null array argument does not compile without a cast, because (String, Throwable) also
     * accepts null.
     */
    public EElCertificateRequestError(String Message, Object[] Params) {
        super(Message, Params);
    }

    /**
     * A bare null here is ambiguous with the Throwable-only overload.
     */
    public EElCertificateRequestError(String AMessage) {
        super(AMessage);
    }

    /**
     * Implicitly calls the superclass's no-argument constructor.
     */
    public EElCertificateRequestError() {
    }

    public EElCertificateRequestError(String message, Throwable cause) {
        super(message, cause);
    }

    public EElCertificateRequestError(Throwable cause) {
        super(cause);
    }

    public static void fpc_init_typed_consts_helper() {
    }
}
