/*
 * Hands out request codes 1, 2, 3 and so on from one process-wide atomic counter, one code per
 * call even across threads.
 */
package com.mivorio.dev891087.app1017944;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes for PendingIntents, so that intents that differ only in their extras
 * do not replace each other.
 */
public class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger(1);

    public static int next() {
        return counter.getAndIncrement();
    }
}
