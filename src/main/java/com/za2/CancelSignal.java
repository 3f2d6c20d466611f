/*
 * Once set, the flag is never reset here.
 */
package com.za2;

/**
 * A CancelToken that stays cancelled once cancel has been called, from any thread.
 */
public class CancelSignal implements CancelToken {
    /**
     * Volatile, so a polling thread sees a cancel made on another thread.
     */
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
