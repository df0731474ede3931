/*
 * Hands out process-wide request codes from one atomic counter, so concurrent callers get distinct
 * values.
 */
package com.norterio.anittaatencion;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // Starts at 1; after Integer.MAX_VALUE calls the counter wraps to negative values.
        return last.incrementAndGet();
    }
}
