/*
 * Repeats a task on the main thread every 500 ms between start and stop, by a runnable that
 * reposts itself after each run.
 */
package com.pelverel.greendaylagu;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start until stop.
 */
public class BlinkHelper {

	private static final long INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;

	public BlinkHelper(final Runnable task) {
		blink = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	public void start() {
		// Clearing first keeps repeated starts from running two loops; the first run comes after
		// one interval, not at once.
		handler.removeCallbacks(blink);
		handler.postDelayed(blink, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(blink);
	}
}
