/*
 * Starts the background health-check service after boot and logs certain Bluetooth device
 * broadcasts. On boot completion, if wakeupService is not already running, it is started and its
 * first alarm is scheduled. After that, each alarm run schedules the next one. On every boot, the
 * stored GATT-error flag is also cleared, whether or not the service was running. Every other
 * action listed here is written to the debug log as its full intent URI and causes no other work.
 */
package com.ih.app.btsdlsvc.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.util.AppProcessUtill;
import com.ih.app.btsdlsvc.util.LogDebug;

/**
 * Starts wakeupService after boot and schedules its first health check; only logs the listed
 * Bluetooth device broadcasts.
 */
public class wakeonReceiver extends BroadcastReceiver
{
	/**
	 * Log tag built from the receiver's canonical class name.
	 */
	public String	TAG	= wakeonReceiver.class.getCanonicalName();


	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		LogDebug.logi(TAG, "action : " + action);
		
		// Only the boot action leads to any work; every other branch below just logs.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			// Skipping this block when the service is already running avoids scheduling a second
			// alarm chain alongside the one that service keeps alive.
			if (!AppProcessUtill.IsRunningService(context, wakeupService.class.getCanonicalName()))
			{
				// A failed start is caught here, so the alarm below is still scheduled and the
				// first alarm run can start the service later.
				try
				{
					context.startService(new Intent(context, wakeupService.class));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// The first health-check run; each run schedules the next one.
				wakeupService.setAlarmForServiceHealthCheck(context);
			}

			// Resets the GATT error flag on every boot, including when the service was already
			// running.
			Preference mPref = new Preference(context);
			mPref.set_PREF_KEY_GATT_ERROR_OCCURED(false);
		}
		else
		{
			// Found, ACL connect/disconnect, bond change, pairing request and UUID broadcasts are
			// only logged, each as an intent URI with its extras.
			if (action.equals(BluetoothDevice.ACTION_FOUND))
			{
				LogDebug.logd(TAG, "intent : "+ intent.toUri(Intent.URI_INTENT_SCHEME));
			}
			else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
			{
				LogDebug.logd(TAG, "intent : "+ intent.toUri(Intent.URI_INTENT_SCHEME));
			}
			else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
			{
				LogDebug.logd(TAG, "intent : "+ intent.toUri(Intent.URI_INTENT_SCHEME));
			}
			else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
			{
				LogDebug.logd(TAG, "intent : "+ intent.toUri(Intent.URI_INTENT_SCHEME));
			}
			else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST))
			{
				LogDebug.logd(TAG, "intent : "+ intent.toUri(Intent.URI_INTENT_SCHEME));
			}
			else if (action.equals(BluetoothDevice.ACTION_UUID))
			{
				LogDebug.logd(TAG, "intent : "+ intent.toUri(Intent.URI_INTENT_SCHEME));
			}
		}
	}

}
