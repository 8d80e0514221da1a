/*
 * Hands out increasing int codes from one atomic counter that the whole process shares.
 */
package com.ixlerel.dev17601.app613926;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes, so each PendingIntent a screen builds stays distinct. */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The first code is 1, and the count starts over when the process restarts because the
        // counter is static and not stored.
        return counter.incrementAndGet();
    }
}
