/* Stand-in for ObnoRix.Base.JNI's CK_C_INITIALIZE_ARGS (absent here): what JNI.c_Initialize lays
   out for the module. useMutexes hands the module the bridge's four mutex callbacks; pReserved
   stays NULL. */
package ObnoRix.Base;

public class JNI$CK_C_INITIALIZE_ARGS {
    public boolean useMutexes;
    public long flags;
    public int pReserved;

    public JNI$CK_C_INITIALIZE_ARGS() {
    }
}
