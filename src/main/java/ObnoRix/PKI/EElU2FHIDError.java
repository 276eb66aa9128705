/*
 * Declares an exception type whose every constructor hands its arguments to the EObnoRixError
 * constructor with matching parameter types, unchanged and in the same order, so it adds no
 * behaviour of its own. The argument types fix at compile time which constructor runs, so callers
 * choose a code-first, message-first, format-with-parameters or cause-carrying form. A static
 * initializer runs once, after EObnoRixError is initialized, and calls a helper with an empty
 * body.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * Base of EElU2FHIDProtocolError and EElU2FHIDTransactionAbortedError. It adds no fields, so the
 * error code, supplementary code and message are all held by EObnoRixError.
 */
public class EElU2FHIDError extends EObnoRixError
{
  public EElU2FHIDError(String AMessage)
  {
    super(AMessage);
  }

  public EElU2FHIDError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  public EElU2FHIDError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * The cause is typed Exception, so a Throwable that is not an Exception, such as an Error, can
   * only be attached through the (String, Throwable) or (Throwable) constructors, and neither of
   * those takes an error code.
   */
  public EElU2FHIDError(int AErrorCode, String AMessage, Exception InnerException)
  {
    super(AErrorCode, AMessage, InnerException);
  }

  public EElU2FHIDError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }
  

  /**
   * A null third argument fits both this constructor and (int, String, Exception). String and
   * Exception are unrelated, so neither is more specific, and such a call does not compile unless
   * the null is cast.
   */
  public EElU2FHIDError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }


  public EElU2FHIDError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }


  public EElU2FHIDError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  

  public EElU2FHIDError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FHIDError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElU2FHIDError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElU2FHIDError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FHIDError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FHIDError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * This has the same parameter types as (int, String) in reverse order: new EElU2FHIDError("bad",
   * 5) selects this one, while new EElU2FHIDError(5, "bad") selects the code-first form.
   */
  public EElU2FHIDError(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElU2FHIDError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  public EElU2FHIDError(String Message, Object[] Params)
  {
    super(Message, Params);
  }

  public EElU2FHIDError() {}
  public EElU2FHIDError(String para1, Throwable para2)
  {
    super(para1, para2);
  }

  public EElU2FHIDError(Throwable para1)
  {
    super(para1);
  }


    static
    {
        fpc_init_typed_consts_helper();
    }


    /**
     * Its body is empty, so the static block above does no work of its own.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

}
