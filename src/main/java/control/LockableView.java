package control;

/**
 * A view component whose view's lock its callers take around their work on the view: held by one
 * thread at a time, re-entrant, and released as often as taken.
 */
public interface LockableView {

    void getLock();

    void releaseLock();

    /** Frees every hold the current thread has on the lock; returns how many there were. */
    int unwindLock();

    /** Takes the lock again as many times as unwindLock freed it. */
    void rewindLock(int depth);
}
