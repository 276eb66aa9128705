/*
 * Declares another direct subtype of EElU2FError, alongside EElU2FJSAPIError, with the same set of
 * constructors. Each constructor forwards its arguments unchanged and in order to the EElU2FError
 * constructor with the same parameter types. Only the runtime class differs between the two, so
 * callers tell them apart by catching or testing for the specific type.
 */
package ObnoRix.PKI;

public class EElU2FProtocolError extends EElU2FError
{
  public EElU2FProtocolError(String AMessage)
  {
    super(AMessage);
  }

  public EElU2FProtocolError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  public EElU2FProtocolError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * The cause parameter is Exception, not Throwable. Passing null here along with a code and
   * message is ambiguous with (int, String, String) and needs a cast.
   */
  public EElU2FProtocolError(int AErrorCode, String AMessage, Exception InnerException)
  {
    super(AErrorCode, AMessage, InnerException);
  }

  /**
   * A literal boolean third argument selects this form. A Boolean object also reaches it through
   * unboxing, but a null Boolean throws NullPointerException when unboxed.
   */
  public EElU2FProtocolError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }
  

  public EElU2FProtocolError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElU2FProtocolError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElU2FProtocolError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }


  public EElU2FProtocolError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }


  public EElU2FProtocolError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  

  public EElU2FProtocolError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FProtocolError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElU2FProtocolError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElU2FProtocolError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElU2FProtocolError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElU2FProtocolError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FProtocolError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FProtocolError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FProtocolError(String Message, int Code)
  {
    super(Message, Code);
  }

  /**
   * This mirrors (int, String, boolean) with the first two parameters swapped, so the argument
   * order alone decides which superclass constructor receives the call.
   */
  public EElU2FProtocolError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  public EElU2FProtocolError(String Message, Object[] Params)
  {
    super(Message, Params);
  }

  public EElU2FProtocolError() {}
  public EElU2FProtocolError(String para1, Throwable para2)
  {
    super(para1, para2);
  }

  public EElU2FProtocolError(Throwable para1)
  {
    super(para1);
  }


    static
    {
        fpc_init_typed_consts_helper();
    }


    /**
     * The helper is public and static, so it can also be called directly, and since its body is
     * empty, calling it again has no effect.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

}
