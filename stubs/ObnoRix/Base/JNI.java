/* Stand-in for ObnoRix.Base.JNI (absent here): the base library's native bridge. No native part
   is loaded in this build, so the bridge reports itself not initialized. */
package ObnoRix.Base;

public final class JNI {
    private JNI() {
    }

    public static boolean isInitialized() {
        return false;
    }
}
