package galvovo.yms.mon_metrics;

import java.io.Closeable;

/**
 * Abstract base for all classes implementing Closeable
 */
public abstract class ClosedBase implements Closeable {

    /**
     * Flag marking that this class has been closed
     */
    protected volatile boolean closed = false;

    /**
     * The class's pointer. This is needed to test native references(objects) outside of lock <br/>
     * The object is no longer accessible if {@link this#closed} is true
     */
    protected long origCPtr = 0l;

    /**
     * Empty constructor
     */
    public ClosedBase() {

    }

    /**
     * Constructor supplying the initial value
     *
     * @param closed the initial value for {@link this#closed}
     */
    public ClosedBase(boolean closed) {
        this.closed = closed;
    }

    /**
     * @return true if closed, false otherwise
     */
    public synchronized boolean isClosed() throws IllegalStateException {
        // Synchronized like close(), so a reader never sees a state between the check and the
        // release. Re-entry from close() is allowed because Java locks are reentrant.
        return this.closed;
    }

    /**
     * Close the underlying class
     */
    public synchronized void close() {
        if (!isClosed()) {
            // closed takes the result of release(). If release returns false, the object stays
            // open and a later close() calls release again.
            this.closed = release();
        }
    }

    /**
     * Releases the native resources
     *
     * @return true if release succeeded, false otherwise
     */
    protected abstract boolean release();

    /**
     * Sets the object to the open state
     */
    protected synchronized void setOpen() {
        // Only resets the flag; origCPtr is left as it was.
        this.closed = false;
    }

}
