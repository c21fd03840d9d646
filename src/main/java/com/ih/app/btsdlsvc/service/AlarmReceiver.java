package com.ih.app.btsdlsvc.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.ih.app.btsdlsvc.util.LogDebug;

/**
 * On each broadcast, takes and releases a wake lock if the screen is on. The action names below are broadcast
 * actions and must match what senders use.
 */
public class AlarmReceiver extends BroadcastReceiver {

	static final String TAG = "AlarmReceiver";

	public static final String SDL_AUTOCONNECT_RELEASE = "com.example.android.SDLApps.autoconnectRelease";
	public static final String SDL_AUTOCONNECT_SET = "com.example.android.SDLApps.autoconnectSet";
	public static final String SDL_SCAN_OFF = "com.example.android.SDLApps.scanOff";
	public static final String SDL_SCAN_ON = "com.example.android.SDLApps.scanOn";
	public static final String SDL_ALARM_NOTI = "com.example.android.SDLApps.alarmNoti";
	public static final String SDL_STOP_SCAN_IF_APP_BACKGROUND = "com.example.android.SDLApps.stopScanIfAppBackground";
	public static final String SHOW_TOAST = "com.example.android.SDLApps.showToast";
	public static final String WAKE_UP_SCREEN = "com.example.android.SDLApps.WAKE_UP_SCREEN";

	@Override
	@SuppressLint("Wakelock")
	public void onReceive(Context context, Intent intent) {

		LogDebug.logi(TAG, "AlarmReceiver" + " --- " + "onReceive");

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();

		// Nothing happens when isScreenOn reports false. The lock is released at once.
		if (isScreenOn) {
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "wakelock");
			wakeLock.acquire();
			wakeLock.release();
		}
	}
}
