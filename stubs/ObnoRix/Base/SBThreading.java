/* Stand-in for ObnoRix.Base.SBThreading (absent here): the pause between retries, handed to
   Thread.sleep. */
package ObnoRix.Base;

public final class SBThreading {
    private SBThreading() {
    }

    public static void sleep(int Milliseconds) {
        try {
            Thread.sleep(Milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
