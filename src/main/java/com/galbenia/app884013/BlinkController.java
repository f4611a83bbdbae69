/*
 * Repeats a task on the main looper: the tick reposts itself after each run, starting one interval
 * after start, until stop removes the pending post.
 */
package com.galbenia.app884013;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
class BlinkController {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkController(final Runnable task) {
		tick = new Runnable() {

			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	void start() {
		// Clearing first keeps a second start from running two chains.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
