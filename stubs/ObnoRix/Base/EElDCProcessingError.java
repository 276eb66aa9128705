/* Stand-in for ObnoRix.Base.EElDCProcessingError (absent here): an asynchronous-signing (DC) state
   or its data could not be read. */
package ObnoRix.Base;

public class EElDCProcessingError extends EObnoRixError {
    public EElDCProcessingError(String Message) {
        super(Message);
    }
}
