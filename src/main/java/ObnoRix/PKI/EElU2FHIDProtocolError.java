/*
 * Declares a subtype of EElU2FHIDError whose constructors forward each argument unchanged to the
 * parent constructor of the same signature, and it adds nothing else. Because it extends
 * EElU2FHIDError, a catch clause for EElU2FHIDError also receives it. When both types are caught
 * in one try statement, the clause for this class must come first, or the compiler rejects the
 * later clause as unreachable.
 */
package ObnoRix.PKI;

public class EElU2FHIDProtocolError extends EElU2FHIDError
{
  /**
   * A bare null argument matches both this constructor and the (Throwable) constructor. String and
   * Throwable are unrelated, so the call is ambiguous and does not compile; cast the null to pick
   * one.
   */
  public EElU2FHIDProtocolError(String AMessage)
  {
    super(AMessage);
  }

  public EElU2FHIDProtocolError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  public EElU2FHIDProtocolError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElU2FHIDProtocolError(int AErrorCode, String AMessage, Exception InnerException)
  {
    super(AErrorCode, AMessage, InnerException);
  }

  public EElU2FHIDProtocolError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }
  

  public EElU2FHIDProtocolError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDProtocolError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDProtocolError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }


  public EElU2FHIDProtocolError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }


  public EElU2FHIDProtocolError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  

  public EElU2FHIDProtocolError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FHIDProtocolError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElU2FHIDProtocolError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElU2FHIDProtocolError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDProtocolError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElU2FHIDProtocolError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FHIDProtocolError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FHIDProtocolError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElU2FHIDProtocolError(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElU2FHIDProtocolError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * Params is a plain array, not varargs, so callers build it themselves, for example new Object[]
   * { "x", 3 } with the int boxed. A String[] is also accepted because arrays are covariant. A
   * null second argument clashes with (String, Throwable) and needs a cast.
   */
  public EElU2FHIDProtocolError(String Message, Object[] Params)
  {
    super(Message, Params);
  }

  public EElU2FHIDProtocolError() {}
  public EElU2FHIDProtocolError(String para1, Throwable para2)
  {
    super(para1, para2);
  }

  public EElU2FHIDProtocolError(Throwable para1)
  {
    super(para1);
  }


    static
    {
        fpc_init_typed_consts_helper();
    }


    /**
     * Static methods are hidden, not overridden, so the static block above calls this class's own
     * empty helper and not the one declared in EElU2FHIDError.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

}
