/*
 * Defines the exception type for PKCS#11 manager errors as a subclass of EElPKCS11Error that adds
 * no fields or behavior of its own. Every constructor passes its arguments unchanged to the
 * matching superclass constructor, so how codes, formats and inner causes are stored and shown is
 * decided by EElPKCS11Error. Code that catches EElPKCS11Error also catches these errors.
 */
package ObnoRix.PKI;

//`
//PKCS#11 manager exception class
//`
public class EPKCS11ManagerError extends EElPKCS11Error {
  public EPKCS11ManagerError(String AMessage) {
    super(AMessage);
  }

  public EPKCS11ManagerError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
  }

  /**
   * Carries a supplementary code alongside the main one; both go to the superclass as given.
   */
  public EPKCS11ManagerError(
      int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EPKCS11ManagerError(int AErrorCode, String AMessage,
      Exception InnerException) {
    super(AErrorCode, AMessage, InnerException);
  }

  public EPKCS11ManagerError(
      int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * Which format overload runs depends on the Java types of the arguments, e.g. (code, fmt,
   * "slot", 5) selects the String-then-int form, while (code, fmt, 5, "slot") selects the
   * int-then-String form.
   */
  public EPKCS11ManagerError(int AErrorCode, String AMessageFormat,
      String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EPKCS11ManagerError(int AErrorCode, String AMessageFormat,
      int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EPKCS11ManagerError(int AErrorCode, String AMessageFormat,
      String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EPKCS11ManagerError(int AErrorCode, String AMessageFormat,
      int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EPKCS11ManagerError(int AErrorCode, String AMessageFormat,
      int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EPKCS11ManagerError(int AErrorCode, String AMessageFormat,
      String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EPKCS11ManagerError(int AErrorCode, String AMessageFormat,
      int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EPKCS11ManagerError(int AErrorCode, String AMessageFormat,
      int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * These forms combine the supplementary code with a format string and its parameters.
   */
  public EPKCS11ManagerError(int AErrorCode, int ASupplErrorCode,
      String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EPKCS11ManagerError(int AErrorCode, int ASupplErrorCode,
      String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EPKCS11ManagerError(int AErrorCode, int ASupplErrorCode,
      String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EPKCS11ManagerError(int AErrorCode, int ASupplErrorCode,
      String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EPKCS11ManagerError(int AErrorCode, int ASupplErrorCode,
      String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Here the message comes before the code, the reverse of the code-first overloads above.
   */
  public EPKCS11ManagerError(String Message, int Code) {
    super(Message, Code);
  }

  public EPKCS11ManagerError(String Message, int Code,
      boolean InsertCodeToErrorMessage) {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * Takes the format parameters as an array, for argument counts or type mixes that the fixed
   * overloads do not cover.
   */
  public EPKCS11ManagerError(String Message, Object[] Params) {
    super(Message, Params);
  }

  public EPKCS11ManagerError() {
    super();
  }

  /**
   * Keeps a Throwable cause instead of the Exception-only inner exception accepted by the coded
   * overload.
   */
  public EPKCS11ManagerError(String para1, Throwable para2) {
    super(para1, para2);
  }

  public EPKCS11ManagerError(Throwable para1) {
    super(para1);
  }

  static {
    // The helper called here has an empty body, so loading the class runs nothing else.
    fpc_init_typed_consts_helper();
  }
  static public void fpc_init_typed_consts_helper() {}
}
