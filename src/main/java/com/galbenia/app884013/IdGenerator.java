/*
 * Returns increasing ints from an atomic counter, starting at 1001; concurrent callers each get a
 * distinct value.
 */
package com.galbenia.app884013;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique for the life of the process.
 */
final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
