/* Stand-in for ObnoRix.Base.EElX509Error (absent here): an EObnoRixError with the library's message (and code). */
package ObnoRix.Base;

public class EElX509Error extends EObnoRixError {
    public EElX509Error(String p0) { super(p0); }

    public EElX509Error(int Code, String Message) { super(Code, Message); }
}
