package com.lormelin.badshahnewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique in this process, for PendingIntents.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
