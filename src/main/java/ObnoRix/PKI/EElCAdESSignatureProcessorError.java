/*
 * Declares an exception type with the same shape as the other EObnoRixError subclasses: it holds
 * no fields and adds no logic. Each constructor forwards its arguments, in order, to the matching
 * superclass constructor. Codes, supplementary codes, format parameters and causes are all stored
 * and combined there. The static block runs the empty fpc_init_typed_consts_helper once, at class
 * initialization.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

public class EElCAdESSignatureProcessorError extends EObnoRixError 
{

  public EElCAdESSignatureProcessorError(String Message, int Code) {
    super(Message, Code);
  }

  public EElCAdESSignatureProcessorError(String Message, int Code, boolean InsertCodeToErrorMessage) {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * The Params array reference is handed on unchanged; this class neither reads nor checks it, so
   * a null array reaches EObnoRixError as null.
   */
  public EElCAdESSignatureProcessorError(String Message, Object[] Params) {
    super(Message, Params);
  }

  /**
   * Relies on the superclass having an accessible no-argument constructor; nothing is set here.
   */
  public EElCAdESSignatureProcessorError() {
  }

  public EElCAdESSignatureProcessorError(String para1, Throwable para2) {
    super(para1, para2);
  }

  /**
   * A bare null literal matches both this constructor and the single-String one, so new
   * EElCAdESSignatureProcessorError(null) does not compile without a cast.
   */
  public EElCAdESSignatureProcessorError(Throwable para1) {
    super(para1);
  }
  static
  {
    fpc_init_typed_consts_helper();
  }
  public static void fpc_init_typed_consts_helper()
  {
  }

  /**
   * The code comes before the message. The reversed order, (String, int), resolves to the first
   * constructor instead.
   */
  public EElCAdESSignatureProcessorError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * The inner exception must be an Exception. To wrap an Error instead, use the (String,
   * Throwable) constructor, which takes no code.
   */
  public EElCAdESSignatureProcessorError(int AErrorCode, String AMessage, Exception InnerException)
  {
    super(AErrorCode, AMessage, InnerException);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElCAdESSignatureProcessorError(String AMessage)
  {
    super(AMessage);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  /**
   * An int parameter chooses this overload over the String one above. For example, (2, fmt, 10)
   * lands here and (2, fmt, "10") lands there.
   */
  public EElCAdESSignatureProcessorError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * With a supplementary code, the shown overloads take at most two parameters after the format,
   * so callers needing more must drop ASupplErrorCode.
   */
  public EElCAdESSignatureProcessorError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCAdESSignatureProcessorError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
}
