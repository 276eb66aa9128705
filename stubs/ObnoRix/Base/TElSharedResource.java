/* Stand-in for ObnoRix.Base.TElSharedResource (absent here): a many-readers, one-writer lock,
   handed to java.util.concurrent's ReentrantReadWriteLock; done releases what the calling thread
   took last. */
package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.freepascal.rtl.TObject;

public class TElSharedResource extends TObject {
    private final ReentrantReadWriteLock FLock = new ReentrantReadWriteLock();

    public TElSharedResource() {
    }

    public void waitToRead() {
        FLock.readLock().lock();
    }

    public void waitToWrite() {
        FLock.writeLock().lock();
    }

    public void done() {
        if (FLock.isWriteLockedByCurrentThread()) {
            FLock.writeLock().unlock();
        } else {
            FLock.readLock().unlock();
        }
    }
}
