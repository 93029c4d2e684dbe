package com.zennofen.hundouluo2;

import android.os.SystemClock;

public class FrameRate {
	/**
	 * get the system current time.
	 * 
	 * @return the current time in milliseconds.
	 */
	public static long getCurrentTime() {
		// This is wall-clock time, so it can jump when the system clock is changed.
		return System.currentTimeMillis();
	}
	
	/**
	 * Causes the currently executing thread to sleep (temporarily cease
	 * execution) for the specified number of milliseconds, subject to the
	 * precision and accuracy of system timers and schedulers. The thread does
	 * not lose ownership of any monitors.
	 * 
	 * @param mills
	 *           the length of time to sleep in milliseconds.
	 */
	public static void delayMill(long mills) {
		// Unlike Thread.sleep, this waits out the full time even if the thread is interrupted.
		SystemClock.sleep(mills);
	}
}
