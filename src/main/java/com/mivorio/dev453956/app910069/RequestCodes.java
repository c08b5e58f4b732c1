package com.mivorio.dev453956.app910069;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that no two of them share one.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /** A request code not returned before in this process. */
    public static int next() {
        // Starts at 1 and counts up. The count restarts with every new process.
        return lastCode.incrementAndGet();
    }
}
