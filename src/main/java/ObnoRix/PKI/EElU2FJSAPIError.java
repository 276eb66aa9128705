/*
 * Declares a direct subtype of EElU2FError whose constructors each pass their arguments unchanged
 * and in order to the EElU2FError constructor of the same signature. It declares no fields, and no
 * methods other than an empty static helper. It and EElU2FProtocolError both extend EElU2FError
 * directly, so a catch for one does not receive the other.
 */
package ObnoRix.PKI;

public class EElU2FJSAPIError extends EElU2FError
{
  public EElU2FJSAPIError(String AMessage)
  {
    super(AMessage);
  }

  public EElU2FJSAPIError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  /**
   * The supplementary code comes second, so new EElU2FJSAPIError(1, 2, "m") selects this form,
   * while new EElU2FJSAPIError(1, "m", 2) selects the (int, String, int) format form with 2 as
   * Param1.
   */
  public EElU2FJSAPIError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElU2FJSAPIError(int AErrorCode, String AMessage, Exception InnerException)
  {
    super(AErrorCode, AMessage, InnerException);
  }

  public EElU2FJSAPIError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }
  

  public EElU2FJSAPIError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElU2FJSAPIError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElU2FJSAPIError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }


  public EElU2FJSAPIError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }


  public EElU2FJSAPIError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  

  public EElU2FJSAPIError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FJSAPIError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElU2FJSAPIError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElU2FJSAPIError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  /**
   * This form takes both codes followed by one int parameter. Moving the format ahead of the
   * supplementary code, as in (1, "fmt", 2, 3), resolves to the (int, String, int, int) form
   * instead.
   */
  public EElU2FJSAPIError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElU2FJSAPIError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FJSAPIError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FJSAPIError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FJSAPIError(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElU2FJSAPIError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  public EElU2FJSAPIError(String Message, Object[] Params)
  {
    super(Message, Params);
  }

  /**
   * This implicitly runs the no-argument EElU2FError constructor.
   */
  public EElU2FJSAPIError() {}
  public EElU2FJSAPIError(String para1, Throwable para2)
  {
    super(para1, para2);
  }

  public EElU2FJSAPIError(Throwable para1)
  {
    super(para1);
  }


    /**
     * This block runs once when the class is first initialized, after EElU2FError has been
     * initialized. The call binds to this class's own helper, which does nothing.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }


    public static void fpc_init_typed_consts_helper()
    {
    }

}
