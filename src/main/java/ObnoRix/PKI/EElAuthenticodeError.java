/*
 * Defines an exception type that adds no state or behaviour of its own: each constructor hands its
 * arguments unchanged to the EObnoRixError constructor with the same parameter list. Message text,
 * error codes, formatting and causes are therefore all handled by the superclass. Callers pick an
 * overload only by the order and types of their arguments, so swapping an int and a String selects
 * a different superclass constructor. A static block calls fpc_init_typed_consts_helper once when
 * the class is first initialized, and that method's body is empty.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

public class EElAuthenticodeError extends EObnoRixError 
{

  /**
   * The message comes first and then the code. new EElAuthenticodeError("bad", 5) lands here,
   * while new EElAuthenticodeError(5, "bad") goes to the (int, String) overload further down.
   */
  public EElAuthenticodeError(String Message, int Code) {
    super(Message, Code);
  }

  /**
   * The flag is passed on as it is, so whether the code appears in the text is decided by
   * EObnoRixError.
   */
  public EElAuthenticodeError(String Message, int Code, boolean InsertCodeToErrorMessage) {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  public EElAuthenticodeError(String Message, Object[] Params) {
    super(Message, Params);
  }

  /**
   * Calls the superclass no-argument constructor implicitly, so no message or code is set here.
   */
  public EElAuthenticodeError() {
  }

  /**
   * Accepts any Throwable as the cause, including an Error. The (int, String, Exception) overload
   * accepts only an Exception and also needs a code.
   */
  public EElAuthenticodeError(String para1, Throwable para2) {
    super(para1, para2);
  }

  public EElAuthenticodeError(Throwable para1) {
    super(para1);
  }
  static
  {
    fpc_init_typed_consts_helper();
  }
  public static void fpc_init_typed_consts_helper()
  {
  }

  public EElAuthenticodeError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  /**
   * Two leading ints select this form: (3, 4, "msg") comes here, whereas (3, "msg", 4) matches the
   * (int, String, int) overload.
   */
  public EElAuthenticodeError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElAuthenticodeError(int AErrorCode, String AMessage, Exception InnerException)
  {
    super(AErrorCode, AMessage, InnerException);
  }

  public EElAuthenticodeError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElAuthenticodeError(String AMessage)
  {
    super(AMessage);
  }

  /**
   * A String third argument picks this overload and an int picks the next one. For example, (7,
   * fmt, "y") comes here and (7, fmt, 9) goes below.
   */
  public EElAuthenticodeError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElAuthenticodeError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElAuthenticodeError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthenticodeError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthenticodeError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthenticodeError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthenticodeError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  /**
   * Four ints after the format is the longest parameter list this class offers; for more values
   * there is the (String, Object[]) constructor.
   */
  public EElAuthenticodeError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElAuthenticodeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElAuthenticodeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElAuthenticodeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthenticodeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthenticodeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
}
