/*
 * Returns 1, 2, 3 and so on from an atomic counter, so concurrent callers never get the same code;
 * the count starts again at 1 in each new process.
 */
package com.dalvitix.dev22.hindiaudiobible;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so that PendingIntents made with them are
 * never matched and reused in place of one another.
 */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
