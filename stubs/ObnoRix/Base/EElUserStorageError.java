/* Stand-in for ObnoRix.Base.EElUserStorageError (absent here): an EObnoRixError with the library's code and message. */
package ObnoRix.Base;

public class EElUserStorageError extends EObnoRixError {
    public EElUserStorageError(int AErrorCode, String AMessage) {
        super(AErrorCode, AMessage);
    }
}
