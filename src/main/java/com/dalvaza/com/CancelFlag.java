/*
 * Volatile so a cancel set on the main thread is seen by the worker's next check; nothing resets
 * it.
 */
package com.dalvaza.com;

/**
 * The {@link CacheTask} of one save, load or download: a flag that any thread may set.
 */
public class CancelFlag implements CacheTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
