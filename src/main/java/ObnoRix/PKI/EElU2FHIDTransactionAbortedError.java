/*
 * Declares a second direct subtype of EElU2FHIDError, a sibling of EElU2FHIDProtocolError. Neither
 * extends the other, so a catch for one never receives the other, while a catch for EElU2FHIDError
 * receives both. Each constructor forwards its arguments unchanged and in order to the parent
 * constructor of the same signature. The static block runs once when the class is first
 * initialized, after its superclasses.
 */
package ObnoRix.PKI;

public class EElU2FHIDTransactionAbortedError extends EElU2FHIDError
{
  public EElU2FHIDTransactionAbortedError(String AMessage)
  {
    super(AMessage);
  }

  public EElU2FHIDTransactionAbortedError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  public EElU2FHIDTransactionAbortedError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElU2FHIDTransactionAbortedError(int AErrorCode, String AMessage, Exception InnerException)
  {
    super(AErrorCode, AMessage, InnerException);
  }

  /**
   * This differs from the (int, String, String) and (int, String, int) forms only in the third
   * type. A literal true or false selects this one, and the flag is passed on without being read
   * here.
   */
  public EElU2FHIDTransactionAbortedError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }
  

  public EElU2FHIDTransactionAbortedError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDTransactionAbortedError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDTransactionAbortedError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }


  public EElU2FHIDTransactionAbortedError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }


  public EElU2FHIDTransactionAbortedError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  

  public EElU2FHIDTransactionAbortedError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FHIDTransactionAbortedError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  /**
   * The int parameters are forwarded in position: for example, (7, fmt, 1, 2, 3, 4) passes 1 to 4
   * as Param1 to Param4. Forms with three or four parameters exist only as all-int versions.
   */
  public EElU2FHIDTransactionAbortedError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElU2FHIDTransactionAbortedError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDTransactionAbortedError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDTransactionAbortedError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FHIDTransactionAbortedError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FHIDTransactionAbortedError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FHIDTransactionAbortedError(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElU2FHIDTransactionAbortedError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  public EElU2FHIDTransactionAbortedError(String Message, Object[] Params)
  {
    super(Message, Params);
  }

  /**
   * This implicitly calls the parent's no-argument constructor, so no code, message or cause is
   * supplied.
   */
  public EElU2FHIDTransactionAbortedError() {}
  public EElU2FHIDTransactionAbortedError(String para1, Throwable para2)
  {
    super(para1, para2);
  }

  /**
   * It takes only a cause. Throwable is wider than Exception, so this form accepts an Error,
   * though it carries no error code.
   */
  public EElU2FHIDTransactionAbortedError(Throwable para1)
  {
    super(para1);
  }


    static
    {
        fpc_init_typed_consts_helper();
    }


    public static void fpc_init_typed_consts_helper()
    {
    }

}
