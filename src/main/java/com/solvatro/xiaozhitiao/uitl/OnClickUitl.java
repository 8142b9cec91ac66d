/*
 * Debounces taps with one shared timestamp. A tap on any button within 500 ms of the previous
 * call, on any button, is reported as fast.
 */
package com.solvatro.xiaozhitiao.uitl;

/**
 * Guards buttons against double taps.
 */
public class OnClickUitl {
	private static final long MIN_INTERVAL = 500;
	/**
	 * Starts at 0, so the first call sees a huge difference and returns false. For example, calls
	 * at 1000 and 1300 give true, and a next call at 2000 gives false.
	 */
	private static long lastClickTime = 0;

	/**
	 * True when the previous call was less than 500 ms ago. Every call counts as a click.
	 */
	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		long diff = now - lastClickTime;
		lastClickTime = now;
		// a clock set back is not a double tap
		return diff >= 0 && diff < MIN_INTERVAL;
	}
}
