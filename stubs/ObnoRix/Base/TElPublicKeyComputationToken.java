/* Stand-in for the base library's asynchronous computation token (ObnoRix.Base, absent here): a
   java.util.concurrent task that makes a private key blob on a background thread. */
package ObnoRix.Base;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TElPublicKeyComputationToken extends TSBBaseObject {
    protected final FutureTask<byte[]> FTask;
    /** 0 RSA, 1 DSA: the kind of key the token makes. */
    protected final int FKind;

    TElPublicKeyComputationToken(int Kind, Callable<byte[]> Work) {
        FKind = Kind;
        FTask = new FutureTask<>(Work);
        Thread t = new Thread(FTask, "ObnoRix key generation");
        t.setDaemon(true);
        t.start();
    }

    public void cancel() {
        FTask.cancel(true);
    }

    public boolean getFinished() {
        return FTask.isDone();
    }

    /** Waits for the blob; throws when the work failed or was cancelled. */
    byte[] result() {
        try {
            return FTask.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EObnoRixError("Key generation interrupted", e);
        } catch (ExecutionException | java.util.concurrent.CancellationException e) {
            throw new EObnoRixError("Key generation failed", e);
        }
    }
}
