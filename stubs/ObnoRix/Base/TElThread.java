/* Stand-in for ObnoRix.Base.TElThread (absent here): a Pascal-style thread class run on a
   java.lang.Thread; subclasses put their loop in execute and poll getTerminated. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElThread extends TObject {
    private final Thread FThread = new Thread(this::run);
    private volatile boolean FTerminated;
    private boolean FFreeOnTerminate;

    public TElThread() {
        this(true);
    }

    /** A suspended thread starts at resume. */
    public TElThread(boolean CreateSuspended) {
        FThread.setDaemon(true);
        if (!CreateSuspended) {
            FThread.start();
        }
    }

    protected void execute() {
    }

    private void run() {
        try {
            execute();
        } finally {
            if (FFreeOnTerminate) {
                Free();
            }
        }
    }

    public void resume() {
        if (FThread.getState() == Thread.State.NEW) {
            FThread.start();
        }
    }

    public void terminate() {
        FTerminated = true;
    }

    public boolean getTerminated() {
        return FTerminated;
    }

    /** Waits until execute has returned. */
    public void waitFor() {
        if (FThread.getState() == Thread.State.NEW || FThread == Thread.currentThread()) {
            return;
        }
        try {
            FThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setFreeOnTerminate(boolean Value) {
        FFreeOnTerminate = Value;
    }
}
