/*
 * Runs a periodic health check driven by exact alarms about 30 seconds apart.
 * setAlarmForServiceHealthCheck wraps a start of this service in a PendingIntent whose request
 * code and "ID" extra are both pendingIntentID. onStartCommand runs checkCurrentStatus and
 * reschedules only when that ID arrives. checkCurrentStatus restarts BTConnectionService and, when
 * enabled, SAProviderService if either is missing. With Bluetooth on and auto-connection set, it
 * then connects GATT to the first stored device flagged for auto-open, starting a filtered scan
 * first if no link or scan is active. onCreate must run before checks because it sets mContext and
 * mDBManager.
 */
package com.ih.app.btsdlsvc.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.gear.SAProviderService;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.util.AppProcessUtill;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;

public class wakeupService extends Service
{
	public static          String  	TAG           = wakeupService.class.getSimpleName();
	/**
	 * Serves as both the PendingIntent request code and the "ID" extra that onStartCommand
	 * compares against.
	 */
	public static   int     			pendingIntentID = 10000;

	private Context                     mContext;

	private DBManager	mDBManager				= null;

	private BluetoothAdapter mBtAdapter			= null;
	private Preference mPref 					= null;

	public BluetoothGatt currentGatt 			= null;
	public BluetoothDevice mDevice		 		= null;

	/**
	 * Holds the rows from the last check; it is refreshed on every run that reaches the database.
	 */
	public ArrayList<ConnectedDevItem> devList  = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		LogDebug.logd(TAG, "onCreate()==============");

		mContext   = this;
		mDBManager = DBManager.getInstance(mContext);
	}

	@Override
	public void onDestroy()
	{
		LogDebug.logd(TAG, "onDestroy()==============");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Stays -1 when the intent is null or carries no "ID" extra, so no check runs.
		int intentID = -1;
		if( intent != null )
		{
			intentID = intent.getIntExtra("ID", -1);
			LogDebug.loge(TAG, "[onStartCommand] intentID : " + intentID);

			// Only starts carrying the alarm ID run the check and reschedule; any other start just
			// logs. wakeonReceiver schedules the first run on boot with setAlarmForServiceHealthCheck.
			if (intentID == pendingIntentID)
			{
				checkCurrentStatus();
				setAlarmForServiceHealthCheck(wakeupService.this);
			}
		}

		// The default Service result is sticky, so after the system restarts the service this
		// method may get a null intent, which the check above tolerates.
		return super.onStartCommand(intent, flags, startId);
	}


	// Restarts the background services if needed and reconnects to the auto-open device
	public void checkCurrentStatus()
	{
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// The preference is read again on each run, so a change to auto-connection takes effect at
		// the next alarm.
		mPref = new Preference(this);

		boolean autoCon_Flag = mPref.get_PREF_KEY_AUTOCONNECTION();

		try
		{
			if (!AppProcessUtill.IsRunningService(mContext, BTConnectionService.class.getCanonicalName()))
			{
				// From Android O on, a service started from the background must use
				// startForegroundService.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
					mContext.startForegroundService(new Intent(mContext, BTConnectionService.class));
				else
					mContext.startService(new Intent(mContext, BTConnectionService.class));
			}

			if (CommonUtil.isSamsungAccessoryServiceRunning(this))
			{
				// SAProviderService is restarted only when the accessory service is running,
				// getIsUseKepp() is true, and the provider is not already running.
				if (SAProviderService.getIsUseKepp() && !AppProcessUtill.IsRunningService(mContext, SAProviderService.class.getCanonicalName()))
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
						mContext.startForegroundService(new Intent(mContext, SAProviderService.class));
					else
						mContext.startService(new Intent(mContext, SAProviderService.class));
				}
			}

			// Reconnecting is skipped when Bluetooth is off, auto-connection is off, or
			// BTConnectionService reports connect mode 1.
			if (mBtAdapter.isEnabled() && autoCon_Flag && (BTConnectionService.getConnectMode() != 1))
			{
				if(mDBManager != null)
				{
					try
					{
						devList=mDBManager.connectedList_getAll();

						if(devList != null && devList.size() > 0)
						{
							// Starting a scan only when disconnected and not scanning keeps
							// overlapping scans from starting.
							if(DoorServiceUtil.getGattConnectionState() == BluetoothProfile.STATE_DISCONNECTED && !BTConnectionService.isScanning())
							{
								BTConnectionService.startScanWithFilter(Boolean.TRUE);
							}

							// Cleared so that a device from an earlier run is never reconnected
							// when no row qualifies now.
							mDevice = null;
							for(int i=0; i<devList.size(); i++)
							{
								ConnectedDevItem cDevItem = devList.get(i);
								// Only the first row with auto-open flag 1 is used; the break ends
								// the search there.
								if(cDevItem != null && cDevItem.getAutoOpenFlag() == 1)
								{
									try
									{
										// Prefers the device of an existing connection record. If
										// getBTDevice returns null, the dereference throws, and
										// the address is resolved through the adapter below
										// instead.
										mDevice = BTConnectionService.getBTDevice(cDevItem.getAddress()).gatt.getDevice();
									}
									catch (Exception e)
									{
										mDevice = null;
										e.printStackTrace();
									}

									if(mDevice == null)
										mDevice = mBtAdapter.getRemoteDevice(cDevItem.getAddress());
									break;
								}
							}

							if(mDevice != null)
							{
								BTConnectionService.connectBTGatt(mDevice);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			 	else
				{
					LogDebug.loge(TAG, "mDBManager == null");
					// This run skips reconnecting; the refreshed manager is used at the next
					// alarm.
					mDBManager = DBManager.getInstance(mContext);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
		}
	}

	public static boolean setAlarmForServiceHealthCheck(Context context) {
		LogDebug.logi(TAG, "[setAlarmForServiceHealthCheck] ");
		try {
			Bundle mBundle = new Bundle();
			Intent intent = new Intent(context, wakeupService.class);
			mBundle.putInt("ID", pendingIntentID);
			intent.putExtras(mBundle);
			// Flags 0 reuse any matching PendingIntent, so AlarmManager replaces the earlier alarm
			// rather than adding a second one.
			PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), pendingIntentID, intent, 0);
			if (pendingIntent == null)
				return false;

			// The trigger time is wall-clock now plus 30000 ms; at 12:00:00.000 the alarm fires at
			// 12:00:30.000.
			int intervalMillisec = 30000;
			long currentTimeMillis = System.currentTimeMillis() + intervalMillisec;

			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// From M on, setExactAndAllowWhileIdle also fires in Doze. From KitKat on, setExact is
			// needed because set became inexact there.
			if (Application.availableAPILevel >= Build.VERSION_CODES.M) {
				alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, currentTimeMillis, pendingIntent);
			} else if (Application.availableAPILevel >= Build.VERSION_CODES.KITKAT) {
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP, currentTimeMillis, pendingIntent);
			} else {
				alarmMgr.set(AlarmManager.RTC_WAKEUP, currentTimeMillis, pendingIntent);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


}
