/*
 * Supplies increasing int request codes from one shared atomic counter, so callers on any thread
 * get distinct codes.
 */
package com.za2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents never replace one another.
 */
public class RequestCodeGenerator {
    /**
     * The low 16 bits of the clock times 1000 give a start of at most 65535000, which fits an int
     * and usually differs between runs.
     */
    private static final AtomicInteger lastCode = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff) * 1000);

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
