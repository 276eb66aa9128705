/* Stand-in for ObnoRix.Base.SBThreading (absent here): the threading helpers; sleep hands the wait
   to the JDK's Thread.sleep. */
package ObnoRix.Base;

public final class SBThreading {
    private SBThreading() {
    }

    /** Waits Milliseconds ms; an interrupt ends the wait early and stays set on the thread. */
    public static void sleep(int Milliseconds) {
        try {
            Thread.sleep(Milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
