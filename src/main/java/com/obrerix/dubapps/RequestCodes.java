/*
 * Hands out increasing ints from one process-wide atomic counter: the first call returns 1, and
 * concurrent callers never get the same value.
 */
package com.obrerix.dubapps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call, so that no two intents share one and
 * each keeps its own extras.
 */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
