/*
 * The requester calls cancel; the worker polls isCancelled and stops.
 */
package com.za2;

/**
 * Lets one thread ask the work of another to stop early.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
