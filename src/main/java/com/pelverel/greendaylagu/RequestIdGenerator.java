/*
 * The counter is static and atomic, so concurrent callers in one process never share a code. The
 * first code is 1, and after Integer.MAX_VALUE the codes wrap around to negative values.
 */
package com.pelverel.greendaylagu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ, so that PendingIntents of equal intents stay apart.
 */
public class RequestIdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
