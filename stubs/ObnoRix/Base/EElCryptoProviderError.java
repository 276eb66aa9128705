/* Stand-in for ObnoRix.Base.EElCryptoProviderError (absent here): the crypto providers' error, an
   EObnoRixError with the same constructor shapes (message, code, formatted arguments). */
package ObnoRix.Base;

public class EElCryptoProviderError extends EObnoRixError {
    public EElCryptoProviderError(String AMessage) {
        super(AMessage);
    }

    public EElCryptoProviderError(int AErrorCode, String AMessage) {
        super(AErrorCode, AMessage);
    }

    public EElCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessage) {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElCryptoProviderError(int AErrorCode, String AMessage, Exception InnerException) {
        super(AErrorCode, AMessage, InnerException);
    }

    public EElCryptoProviderError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElCryptoProviderError(int AErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElCryptoProviderError(int AErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElCryptoProviderError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCryptoProviderError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElCryptoProviderError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCryptoProviderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCryptoProviderError(String Message, int Code) {
        super(Message, Code);
    }

    public EElCryptoProviderError(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    public EElCryptoProviderError(String Message, Object[] Params) {
        super(Message, Params);
    }

    public EElCryptoProviderError() {
        super();
    }

    public EElCryptoProviderError(String Message, Throwable Cause) {
        super(Message, Cause);
    }

    public EElCryptoProviderError(Throwable Cause) {
        super(Cause);
    }
}
