/*
 * Holds one static wake lock. Releasing it clears the reference, so repeated calls do nothing.
 */
package com.ih.app.btsdlsvc.util;

import android.os.PowerManager;

public class PushWakeLock {
	
	private static PowerManager.WakeLock mWakeLock;

	public static void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

}
