/*
 * Static helpers that work on the shared static state of BTConnectionService and on the app's
 * preferences and device database for door-lock devices. resetApp wipes preferences and tables and
 * unpairs matching bonded devices, keeping a few values across the wipe. deleteDevice unbonds the
 * device at BTConnectionService.mDelAddress, removes its records and reports the outcome through
 * sendDeleteResult. The query helpers walk the registered GATT connections or the connected-device
 * list to work out a connection state, an address or a connect type. The brand getters run
 * detectBrand once on first use and cache its flags, and the byte helpers turn raw bytes into hex,
 * digit or ISO-8859-1 strings.
 */
package com.ih.app.btsdlsvc.serviceNew;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.ih.app.btsdlsvc.PollingWidgetProvider;
import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.SDLWidget;
import com.ih.app.btsdlsvc.Settings;
import com.ih.app.btsdlsvc.activity.appLockPasswordInputActivity;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.global.doorGlobal.ConnectTypes;
import com.ih.app.btsdlsvc.rest.RestCommonUtil;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.util.WriteLog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.joda.time.LocalDateTime;

public class DoorServiceUtil {

	/**
	 * Used as the log tag throughout, and passed to CommonUtil.setConnectTypes by setConnectTypes.
	 */
	public static String TAG = "com.ih.app.btsdlsvc.serviceNew.f";

	/** Last State flag. */
	private static int lastState = 0;
	/** Device Brand */
	private static boolean isOppo = false;
	/**
	 * Like isOppo above, these flags start false and only detectBrand sets them, and only ever to
	 * true.
	 */
	private static boolean isHonor = false;
	private static boolean isSamsung = false;
	private static boolean isLg = false;
	private static boolean isGoogle = false;
	private static boolean isNokia = false;
	/**
	 * Every is*Brand getter checks this first, so detectBrand runs on the first brand query and
	 * later queries read the cached flags.
	 */
	private static boolean initialized = false;

	/**
	 * Returns the dialog from whichever push-service restart the region selects. Order matters:
	 * the widget door names are read before the wipe, and the kept preferences are written back
	 * after it.
	 */
	public static Dialog resetApp(Context context, LayoutInflater inflater) {
		Settings.init();
		Preference pref = new Preference(context);

		// Saved before setClearAllData so they can be restored afterwards; everything else in the
		// preferences is lost.
		boolean permissionConfirm = pref.getValue("permissionConfirm", false);
		boolean permissionConfirm_appterm = pref.get_PREF_KEY_TERMS();
		boolean permissionConfirm_autoconn = pref.get_PREF_KEY_AUTOCONNECTION();
		String srcWidgetName = "";
		String pollingWidgetName = "";
		// The names must be read now, because getWidgetDoorName and getPollingDoorName read
		// connection preferences and device records that are cleared below. Each name stays ""
		// when its widget or MAC is absent.
		if (permissionConfirm_autoconn && SDLWidget.appWidgetIds != null) {
			if (GlobalConstants.AUTO_OPEN_MAC != null && GlobalConstants.AUTO_OPEN_MAC.length() > 0) {
				srcWidgetName = getWidgetDoorName(context);
			}
		}
		if (pref.get_PREF_KEY_GEARCONNECTION() && PollingWidgetProvider.appWidgetIds != null) {
			if (GlobalConstants.POLLING_OPEN_MAC != null && GlobalConstants.POLLING_OPEN_MAC.length() > 0) {
				pollingWidgetName = getPollingDoorName(context);
			}
		}

		// Clears every preference, including the connection flags that the name lookups above
		// depend on.
		pref.setClearAllData();

		DBManager dbManager = DBManager.instance();
		dbManager.EnterList_deleteAll();
		dbManager.UserList_deleteAll();
		dbManager.deleteAll();

		Set<BluetoothDevice> deviceset = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		if (deviceset.size() > 0) {
			BluetoothDevice myDevice;
			LogDebug.logd(TAG, "device List[START]===================================");
			for (Iterator<BluetoothDevice> i = deviceset.iterator(); i.hasNext();) {
				myDevice = i.next();
				LogDebug.logd(TAG, "device::" + myDevice.getName() + " Address::" + myDevice.getAddress());
				// The length check comes before substring so shorter names cannot throw; only
				// devices whose name starts with SMART_DOOR_LOCK_NMAE are unpaired, and
				// unpairDevice's result is ignored.
				if (myDevice.getName() != null && myDevice.getName().length() >= doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH) {
					if (myDevice.getName().substring(0, doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH).equals(doorGlobal.SMART_DOOR_LOCK_NMAE)) {
						DoorServiceUtil.unpairDevice(myDevice);
					}
				}
			}
			LogDebug.logd(TAG, "device List[END]===================================");
		}

		Settings.instance().setPasswordWrongCount(0);

		pref.Remove_PREF_KEY_LOCK();
		pref.Use_PREF_KEY_LOCK_PASS();

		// Restores the two saved flags and sets the login ID; commit writes these along with the
		// lock-password changes above.
		pref.put("permissionConfirm", permissionConfirm);
		pref.set_PREF_KEY_TERMS(permissionConfirm_appterm);
		pref.setCurrentLoginID("12345678");
		pref.commit();

		// A widget delete message is sent only for names found before the wipe; an empty name
		// means no matching widget was active.
		if (srcWidgetName.length() > 0) {
			RestCommonUtil.sendWidgetDelMessage(context, srcWidgetName, 3);
			LogDebug.logd(TAG, "[sendWidgetDelMessage] del " + srcWidgetName);
		}
		if(pollingWidgetName.length() > 0){
			RestCommonUtil.sendWidgetDelMessage(context, pollingWidgetName, 3);
			LogDebug.logd(TAG, "[sendWidgetDelMessage] del " + pollingWidgetName);
		}

		// Region flags decide which push service is restarted, and its dialog is handed back to
		// the caller.
		if (Settings.isChina() || Settings.isSTGChina()) {
			return CommonUtil.restartJPushService(context, inflater);
		} else {
			return CommonUtil.restartOCPSDKService(context, inflater);
		}
	}

	/**
	 * Find polling device.
	 *
	 * @param dbManager the dataBase manager
	 * @param isPollingTarget the flag of is polling target
	 * @param thingID the target things id
	 * @return the connected device if succeed
	 */
	public static ConnectedDevItem findPollingDevice(final DBManager dbManager, boolean isPollingTarget, String thingID) {
		// Walks the connected list in index order and considers only entries that
		// CommonUtil.isPollingDoor accepts by FName. With isPollingTarget false, the first polling
		// door wins. With true, an entry whose thing ID equals thingID wins at once; otherwise the
		// last polling door seen is returned without POLLING_OPEN_MAC being set. Example: polling
		// doors A (id "x") and B (id "y"), target true, thingID "z": B is returned and
		// POLLING_OPEN_MAC is unchanged.
		int len = dbManager.connectedList_dev_size();
		ConnectedDevItem findDevice = null;
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				ConnectedDevItem dev = dbManager.connectedList_dev_get(i);
				if (dev != null) {
					if (CommonUtil.isPollingDoor(dev.getFName()) == true) {
						// A null thingID never matches, so with isPollingTarget true only the
						// fallback path can return a device.
						if (isPollingTarget && thingID != null && thingID.equals(dev.getThingId())) {
							GlobalConstants.POLLING_OPEN_MAC = dev.getAddress();
							LogDebug.logd(TAG, "[FindPollingConnectionDevice] Name : "+dev.getNickName());
							return dev;
						} else {
							if (isPollingTarget == false) {
								GlobalConstants.POLLING_OPEN_MAC = dev.getAddress();
								LogDebug.logd(TAG, "[FindPollingConnectionDevice] Find Name : "+dev.getNickName());
								return dev;
							} else {
								// Fallback kept for the end of the loop; a later polling door
								// overwrites it.
								findDevice = dev;
							}
						}
					}
				}
			}
		}
		return findDevice;
	}

	/**
	 * Get the connect type of devices.
	 *
	 * @param dbManager the dataBase manager
	 * @return the connected type
	 */
	public static ConnectTypes getConnectType(final DBManager dbManager) {
		// Precedence: a SmartDoorLock entry with autoOpenFlag 1 returns AUTOCONNECT_TYPE at once.
		// Any other SmartDoorLock entry sets READYCONNECT_TYPE, which later non-lock entries
		// cannot change because they act only on NONE_TYPE. Example: [polling door with gear flag
		// 1, lock with auto-open 0] gives AUTOPOLLING_TYPE, then READYCONNECT_TYPE. An empty list
		// gives NONE_TYPE.
		int len = dbManager.connectedList_dev_size();
		ConnectTypes connectType = ConnectTypes.NONE_TYPE;
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				ConnectedDevItem dev = dbManager.connectedList_dev_get(i);
				if (dev != null) {
					if (dev.getFName().equals("SmartDoorLock")) {
						if (dev.getAutoOpenFlag() == 1) {
							return ConnectTypes.AUTOCONNECT_TYPE;
						} else {
							connectType = ConnectTypes.READYCONNECT_TYPE;
						}
					} else {
						if (connectType == ConnectTypes.NONE_TYPE) {
							// When IS_GEAR_USE_INPOLLING is false, every polling entry counts as
							// auto polling whatever its gear flag.
							if (dev.getGearUseFlag() == 1 || doorGlobal.IS_GEAR_USE_INPOLLING == false) {
								connectType = ConnectTypes.AUTOPOLLING_TYPE;
							} else {
								connectType = ConnectTypes.READYPOLLING_TYPE;
							}
						}
					}
				}
			}
		}
		return connectType;
	}


	/**
	 * Returns the nickname of the record mapped to POLLING_OPEN_MAC, but only while the
	 * gear-connection preference is on. It returns "" when the preference is off, the MAC is empty
	 * or the record is missing. Both else branches only log, and any exception is printed and also
	 * leaves "".
	 */
	public static String getPollingDoorName(Context context) {
		String name = "";
		try {
			Preference prefs = new Preference(context);
			boolean permissionConfirm_autoconn = prefs.get_PREF_KEY_GEARCONNECTION();
			if (permissionConfirm_autoconn) {
				ConnectedDevItem dev = null;
				if (GlobalConstants.POLLING_OPEN_MAC != null && GlobalConstants.POLLING_OPEN_MAC.length() != 0) {
					dev = BTConnectionService.mDBManager.connectedMap_dev_get(GlobalConstants.POLLING_OPEN_MAC);
				}
				if (dev != null) {
					name = dev.getNickName();
					LogDebug.logi(TAG, "[getPollingWidgetDoorName] getNickName : " + dev.getNickName());
				} else if (GlobalConstants.POLLING_OPEN_MAC != null && GlobalConstants.POLLING_OPEN_MAC.length() > 0) {
					LogDebug.logi(TAG, "[getPollingWidgetDoorName] MacAddress : " + GlobalConstants.POLLING_OPEN_MAC);
				} else {
					LogDebug.logi(TAG, "[getPollingWidgetDoorName] MacAddress : " + GlobalConstants.POLLING_OPEN_MAC);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogDebug.logi(TAG, "[getWidgetDoorName] name : " + name);
		return name;
	}

	/** Convert the hex code of an ASCII digit ("30".."39") to the digit, else "". */
	public static String decodeDigit(String str) {
		if (str.equals("30"))
			return "0";
		else if (str.equals("31"))
			return "1";
		else if (str.equals("32"))
			return "2";
		else if (str.equals("33"))
			return "3";
		else if (str.equals("34"))
			return "4";
		else if (str.equals("35"))
			return "5";
		else if (str.equals("36"))
			return "6";
		else if (str.equals("37"))
			return "7";
		else if (str.equals("38"))
			return "8";
		else if (str.equals("39"))
			return "9";
		else
			return "";
	}

	/**
	 * Returns null, not "", for null or empty input. Each byte is masked to 0..255, prefixed with
	 * "0", and its last two characters kept, so every byte yields exactly two lowercase hex
	 * digits. Example: 0x0A gives "a", then "0a", kept as "0a"; -1 gives 255, "ff", then "0ff",
	 * kept as "ff".
	 */
	public static String bytesToHex(final byte[] input) {
		if (input == null || input.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer(input.length * 2);
		for (int i = 0; i < input.length; i++) {
			final String hexString = "0" + Integer.toHexString(input[i] & 0xFF);
			sb.append(hexString.substring(hexString.length() - 2));
		}
		return sb.toString();
	}

	/**
	 * Each check compares a fixed-length prefix of Build.BRAND, with the length taken from
	 * GlobalConstants, against a literal, case-sensitively. The length test first keeps substring
	 * from throwing on a short brand string. More than one flag can end up true if the prefixes
	 * overlap.
	 */
	private static void detectBrand() {
		if (android.os.Build.BRAND.length() >= GlobalConstants.OPPO_MODEL_LENGTH) {
			if (android.os.Build.BRAND.substring(0, GlobalConstants.OPPO_MODEL_LENGTH).equals("OPPO")) {
				isOppo = true;
			}
		}

		if (android.os.Build.BRAND.length() >= GlobalConstants.HONOR_MODEL_LENGTH) {
			if (android.os.Build.BRAND.substring(0, GlobalConstants.HONOR_MODEL_LENGTH).equals("HONOR")) {
				isHonor = true;
			}
		}

		if (android.os.Build.BRAND.length() >= GlobalConstants.SAMSUNG_MODEL_LENGTH) {
			if (android.os.Build.BRAND.substring(0, GlobalConstants.SAMSUNG_MODEL_LENGTH).equals("samsung")) {
				isSamsung = true;
			}
		}

		if (android.os.Build.BRAND.length() >= GlobalConstants.LGM_MODEL_LENGTH) {
			if (android.os.Build.BRAND.substring(0, GlobalConstants.LGM_MODEL_LENGTH).equals("lge")) {
				isLg = true;
			}
		}

		if (android.os.Build.BRAND.length() >= GlobalConstants.GOOGLE_BRAND_LENGTH) {
			if (android.os.Build.BRAND.substring(0, GlobalConstants.GOOGLE_BRAND_LENGTH).equals("google")) {
				isGoogle = true;
			}
		}
		if (android.os.Build.BRAND.length() >= GlobalConstants.NOKIA_BRAND_LENGTH) {
			if (android.os.Build.BRAND.substring(0, GlobalConstants.NOKIA_BRAND_LENGTH).equals("Nokia")) {
				isNokia = true;
			}
		}

		if (android.os.Build.MANUFACTURER != null &&
				android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
		}

		// Set last, so each getter triggers this at most once per process unless detection throws
		// first.
		initialized = true;
	}

	/**
	 * Acts on BTConnectionService.mDelAddress; in_val only sets the index reported in the
	 * broadcast. It returns silently, with no broadcast, when the service has no DB manager or
	 * adapter, when Bluetooth is off, or on the list and index checks below. On success it removes
	 * the records, resets the lock slots, recomputes connect types and broadcasts true; on failure
	 * it toasts and broadcasts false.
	 */
	public static void deleteDevice(int in_val) {
		// result starts true, so if no bonded device has mDelAddress, or the lookup throws, the
		// success branch still deletes the records and reports success.
		boolean result = true;
		BluetoothDevice device = null;
		LogDebug.logi(TAG, "====DeleteDevice======= index["+in_val+"]");
		Context context = BTConnectionService.mContext;
		if (BTConnectionService.mDBManager == null || BTConnectionService.mBluetoothAdapter == null || !BTConnectionService.mBluetoothAdapter.isEnabled()) {
			return;
		}

		// Disconnect Device process.
		ArrayList<ConnectedDevItem> list = BTConnectionService.mDBManager.connectedList_getAll();
		LogDebug.logd("####", "Index:" + in_val);
		if (list == null) {
			LogDebug.logd("####", "Err_DeleteDevice_001");
			return;
		}
		if (list.size() == 0) {
			LogDebug.logd("####", "Err_DeleteDevice_002");
			return;
		}

		// in_val is used as the index unless a list entry's address equals mDelAddress. The loop
		// does not break, so the last matching entry wins, and the bounds check below applies to
		// whichever index results.
		int index = in_val;
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).getAddress().equalsIgnoreCase(BTConnectionService.mDelAddress)) {
				index = i;		// overwrite index
			}
		}

		LogDebug.logd("####", "Address:" + BTConnectionService.mDelAddress);  
		LogDebug.logd("####", "  Index:" + index);  
		// Example: with 2 entries and an index of 2, 1 < 2, so the method returns without deleting
		// or broadcasting.
		if (list.size() - 1 < index) {
			LogDebug.logd("####", "Err_DeleteDevice_003");
			return;
		}

		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address, and the
			// first catch below absorbs it with device left null.
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BTConnectionService.mDelAddress);
			Set<BluetoothDevice> deviceset = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			for (BluetoothDevice bondedDevice : deviceset) {
				if (bondedDevice.getAddress().equalsIgnoreCase(BTConnectionService.mDelAddress)) {
					// The GATT link is dropped before the bond is removed, and result then takes
					// removeBond's return value.
					DoorServiceUtil.disconnect(device);
					result = removeBond(device);
				}
			}
		} catch (IllegalArgumentException e) {
			e.getStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!result) {
			Toast.makeText(context, "Fail remove bond "
					, Toast.LENGTH_SHORT).show();
			sendDeleteResult(device, index, false);
			doorGlobal.BL_DEVICE_DETETE_SUCCESS = false;
		} else {
			// The enter history, the device record and the service's registered entry are all
			// removed by the same address.
			BTConnectionService.mDBManager.EnterList_delete(BTConnectionService.mDelAddress);
			BTConnectionService.mDBManager.deleteDevItem(BTConnectionService.mDelAddress);
			BTConnectionService.removeRegisteredDev(BTConnectionService.mDelAddress);
			LogDebug.logd(TAG, "MAC_DEVICE_MAC_0:"+doorGlobal.MAC_DEVICE_MAC[0]);
			LogDebug.logd(TAG, "MAC_DEVICE_MAC_1:"+doorGlobal.MAC_DEVICE_MAC[1]);
			LogDebug.logd(TAG, "MAC_DEVICE_MAC_2:"+doorGlobal.MAC_DEVICE_MAC[2]);
			Preference pref = new Preference(context);
			// The slot holding the deleted address is blanked in preferences, then all three slots
			// are reloaded, so MAC_DEVICE_MAC mirrors the stored values.
			for (int i = 0; i < 3; i++) {
				if (BTConnectionService.mDelAddress.equals(doorGlobal.MAC_DEVICE_MAC[i])) {
					pref.set_PREF_KEY_LOCK_INDEX(i, "");
				}
				doorGlobal.MAC_DEVICE_MAC[i] = pref.get_PREF_KEY_LOCK_INDEX(i);
				LogDebug.logd(TAG, "MAC_DEVICE_MAC["+i+"]:"+doorGlobal.MAC_DEVICE_MAC[i]);
			}

			// The list is fetched again after the deletions, so the empty check sees what is left;
			// with no devices left, scanning and connections are stopped.
			BTConnectionService.mDBManager = DBManager.instance();
			ArrayList<ConnectedDevItem> _list = BTConnectionService.mDBManager.connectedList_getAll();
			DoorServiceUtil.setConnectTypes();
			if (_list == null || _list.size() <= 0) {
				BTConnectionService.disconnectAndStopScan();
			}
			// The global flag is updated before the broadcast goes out.
			doorGlobal.BL_DEVICE_DETETE_SUCCESS = true;

			sendDeleteResult(device, index, true);
		}
	}

	@SuppressLint("NewApi")
	public static void disconnect(BluetoothDevice device) {
		LogDebug.loge(TAG,"[disconnect]");
		if ( BTConnectionService.mBluetoothAdapter == null ) { /* Avoid crash */
			LogDebug.loge(TAG,"[disconnect] mBtAdapter == null");
			return;
		}
		GattConnection gatt = BTConnectionService.getBTDevice(device==null? "":device.getAddress());
		int connectionState = BTConnectionService.mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
		if (gatt != null) {
			if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
				BTConnectionService.disconnectBTGatt(device==null? "":device.getAddress());
			} else {
				LogDebug.loge(TAG,"[disconnect] connectionState == BluetoothProfile.STATE_DISCONNECTED");
			}
		} else {
			LogDebug.loge(TAG,"[disconnect] mBluetoothGatt == null");
		}
	}

	/** Broadcast the delete result. */
	public static void sendDeleteResult(final BluetoothDevice device, final int postion, final boolean result) {
		// Extras: the device (null when the lookup failed), VALUE as the list index, and RESULT as
		// the outcome. It is sent through BTConnectionService.mContext, so the service context
		// must already be set.
		LogDebug.logd(TAG, "====Send Delete Message==");
		Intent intent = new Intent("ti.android.ble.common.ACTION_RESULT_DEL_DOOR");
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		intent.putExtra("VALUE", postion);
		intent.putExtra("RESULT", result);
		BTConnectionService.mContext.sendBroadcast(intent); 
	}

	/** Save the enter history. */
	public static void saveEnterRecord(Context context, BluetoothDevice device, int enterState) {
		// Does nothing when the device address sits in any of the three AUTO_ENTEROUT preference
		// slots.
		DBManager dbManager = BTConnectionService.mDBManager;
		Preference pref = new Preference(context);
		for(int i = 0; i < 3; i++) {
			if(pref.get_PREF_KEY_AUTO_ENTEROUT(i).equals(device.getAddress())) {
				return;
			}
		}
		String timestamp = WriteLog.getDate_5();
		// The in-memory lists are cleared and reloaded from storage, so the map lookup below sees
		// the stored devices.
		dbManager.clear_all();
		dbManager.doorlock_dev_loadfromDB();
		ConnectedDevItem dev = dbManager.connectedMap_dev_get(device.getAddress());
		String eventName = dev.getUsername();
		// The entry is keyed by the device address, named by its username, and stamped with the
		// time from WriteLog.getDate_5.
		dbManager.EnterList_savetoDB(dev.getAddress(), eventName, timestamp, enterState);
		Message msg1 = new Message();

		msg1.what = 1300;
		msg1.arg1 = enterState;
		msg1.obj = dev;

		// The handler message carries the enter state in arg1 and the device item in obj, and is
		// posted before the data-added broadcast.
		BTConnectionService.mHandler.sendMessage(msg1);

		Intent intent = new Intent("ti.android.ble.common.ACTION_RESULT_ADD_DATA");
		context.sendBroadcast(intent);
	}

	/** Sending the Door Open Enable Message. */
	public static void sendDoorOpenEnable(Context context, BluetoothDevice device, String action) {
		// MAC slots are reloaded from preferences first. The outer test passes outside setting
		// mode, or whenever an SDL widget exists.
		LogDebug.logi(TAG, "[digitalDoorLockActivity] 호출  device : " + device.getAddress());
		LogDebug.logi(TAG, "[digitalDoorLockActivity] IS_SEETING_MODE : " + doorGlobal.IS_SEETING_MODE + ",  digitalDoorLockActivity.IS_RESUME : " + digitalDoorLockActivity.IS_RESUME);
		DoorServiceUtil.loadMacDevices(context);
		if(!doorGlobal.IS_SEETING_MODE || hasSdlSlot(0)) {
			// && binds tighter than ||, so this reads (activity exists and is resumed) or a widget
			// exists. With a widget present the broadcast path is always taken, and the lock
			// activity is launched only when there is no widget and no resumed activity.
			if(digitalDoorLockActivity.MY_ACTIVITY != null && digitalDoorLockActivity.IS_RESUME || hasSdlSlot(0)) {
				LogDebug.logi(TAG, "[sendDoorOpenEnableMessage] IS_RESUME : " + digitalDoorLockActivity.IS_RESUME);
				Intent intent = new Intent(action);
				intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
				intent.putExtra("SCREEN_LOCK_FREE", true);
				Intent appWidgetIntent = new Intent(context, SDLWidget.class);
				appWidgetIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
				appWidgetIntent.setAction(action);
				appWidgetIntent.putExtra("SCREEN_LOCK_FREE", true);

				try {
					LocalDateTime finishTime = LocalDateTime.now();
					SimpleDateFormat sdfNow = new SimpleDateFormat("ss.SSS");
					// VALUE is the time since the scan started: now minus the start's
					// millis-of-day, formatted as "ss.SSS", so minutes are dropped. Example: start
					// 10:00:01.200, now 10:01:06.500 gives 00:01:05.300, sent as "05.300". If
					// formatting throws, this broadcast is skipped.
					intent.putExtra("VALUE", BTConnectionService.mScanStartTime == null ? null : sdfNow.format(finishTime.minusMillis(BTConnectionService.mScanStartTime.getMillisOfDay()).toDate()));
					context.sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The widget broadcast goes out only on API 26 and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					appWidgetIntent.setAction(action);
					LogDebug.logd(TAG, "[sendDoorOpenEnableMessage] : " + action);
					context.sendBroadcast(appWidgetIntent);
				}
			} else {
				// Any open lock or password screen is finished before a fresh lock activity starts
				// with SCREEN_LOCK_FREE set.
				if(digitalDoorLockActivity.MY_ACTIVITY != null) {
					LogDebug.logi(TAG, "[sendDoorOpenEnableMessage] MY_ACTIVITY != null");
					digitalDoorLockActivity.MY_ACTIVITY.finish();
				}
				if (appLockPasswordInputActivity.MY_ACTIVITY != null) {
					appLockPasswordInputActivity.MY_ACTIVITY.finish();
				}
				LogDebug.logi(TAG, "[sendDoorOpenEnableMessage]1 IS_RESUME : " + digitalDoorLockActivity.IS_RESUME);
				digitalDoorLockActivity.SCREEN_LOCK_FREE = true;

				Intent intentLockAct = new Intent(context, digitalDoorLockActivity.class);
				intentLockAct.putExtra("connection", "connected");
				intentLockAct.putExtra("SCREEN_LOCK_FREE", true);
				intentLockAct.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
				intentLockAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentLockAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentLockAct);
			}

			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			boolean isKeyguard = false;
			// isDeviceLocked exists only from API 22 and isKeyguardLocked from API 16, hence the
			// version guards. Either lock state makes isKeyguard true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				LogDebug.logi(TAG, "isDeviceLocked : " + km.isDeviceLocked());
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				LogDebug.logi(TAG, "isKeyguardLocked : " + km.isKeyguardLocked());
				if (km.isKeyguardLocked() || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) && km.isDeviceLocked())) {
					isKeyguard = true;
				}
			}
			// On a locked screen, a delayed message is posted to the service handler and the lock
			// activity is marked as started by the open-door path.
			if (isKeyguard) {
				BTConnectionService.mHandler.sendEmptyMessageDelayed(20, 100L);
				digitalDoorLockActivity.STARTED_BY_OPENDOOR = true;
			}
		}
	}

	/**
	 * Set the current notify handler.
	 *
	 * @param handler the notify handler.
	 */
	public static void setHandler(Handler handler) {
		// Stores the handler in the service's static field; getHandler returns the same field.
		BTConnectionService.mNameHandler = handler;
	}

	/**
	 * Returns true at once when gear connection is on and a gear thing ID is stored. Otherwise it
	 * adopts the first polling door in the list, which findPollingDevice with false also writes to
	 * POLLING_OPEN_MAC, and stores its thing ID and the flag. It returns false when no polling
	 * door exists.
	 */
	public static boolean ensureGearConnection(DBManager dbManager, Preference pref) {
		if (pref.get_PREF_KEY_GEARCONNECTION() && (pref.get_PREF_KEY_GEARTHNGID().length() > 0)) {
			return true;
		} else {
			ConnectedDevItem dev = findPollingDevice(dbManager, false, "");
			if (dev != null) {
				pref.set_PREF_KEY_GEARTHNGID(dev.getThingId());
				pref.set_PREF_KEY_GEARCONNECTION(true);
				GlobalConstants.POLLING_OPEN_MAC = dev.getAddress();
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns null when the platform has no default adapter. getRemoteDevice's
	 * IllegalArgumentException for a malformed address is not caught here.
	 */
	public static BluetoothDevice getRemoteDevice2(String address) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			return bluetoothAdapter.getRemoteDevice(address);
		} else {
			return null;
		}
	}

	/**
	 * Returns the nickname of the record at AUTO_OPEN_MAC while the auto-connection preference is
	 * on, or "" otherwise. Any exception is printed, and the name keeps whatever value it had.
	 */
	public static String getWidgetDoorName(Context context) {
		String name = "";
		try {
			Preference prefs = new Preference(context);
			boolean permissionConfirm_autoconn = prefs.get_PREF_KEY_AUTOCONNECTION();
			if (permissionConfirm_autoconn) {
				ConnectedDevItem dev = BTConnectionService.mDBManager.connectedMap_dev_get(GlobalConstants.AUTO_OPEN_MAC);
				if (dev != null) {
					name = dev.getNickName();
				}
				LogDebug.logd(TAG, "getNickName : " + dev.getNickName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogDebug.logd(TAG, "[getWidgetDoorName] name : " + name);
		return name;
	}

	/** Convert bytes holding ASCII digits to a digit string. */
	public static String bytesToDigits(final byte[] input) {
		// Splits each byte into two hex digits as bytesToHex does, then maps them with
		// decodeDigit, so only bytes '0'..'9' add a character. Example: {0x31, 0x41, 0x39} gives
		// "31", "41", "39", then "1", "", "9", so the result is "19". Null or empty input gives
		// null.
		if (input == null || input.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer(input.length * 2);
		for (int i = 0; i < input.length; i++) {
			final String hexString = "0" + Integer.toHexString(input[i] & 0xFF);
			sb.append(decodeDigit(hexString.substring(hexString.length() - 2)));
		}
		return sb.toString();
	}

	/** Is  GOOGLE brand. */
	public static boolean isGoogleBrand() {
		if (!initialized) detectBrand();
		return isGoogle;
	}

	/**
	 * True when the polling widget ID array exists and index is within it. Example: index 0 needs
	 * at least one widget ID.
	 */
	public static boolean hasMacSlot(int index) {
		return (PollingWidgetProvider.appWidgetIds != null && PollingWidgetProvider.appWidgetIds.length > index);
	}

	/**
	 * Calls BluetoothDevice.removeBond by reflection and returns its reported result. Any
	 * exception, such as a missing method or a null device, is printed and yields false.
	 */
	public static boolean removeBond( BluetoothDevice btDevice ) {
		Boolean ret = false;
		try {
			Method removeBond = btDevice.getClass().getMethod("removeBond", (Class[]) null);
			ret = (Boolean) removeBond.invoke(btDevice, (Object[]) null);
		} catch (Exception ex) {
			ex.printStackTrace();		
		}

		return ret;
	}

	/**
	 * Reports disconnected when no GattConnection is registered for the address or the API is
	 * below 18. Otherwise it asks BluetoothManager for the device's GATT profile state.
	 */
	public static int getConnectionState(String address) {
		GattConnection gatt = BTConnectionService.getBTDevice(address);
		if(gatt == null)
			return BluetoothProfile.STATE_DISCONNECTED;

		int connectionState = BluetoothProfile.STATE_DISCONNECTED;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothDevice device = gatt.gatt.getDevice();
			BluetoothManager bluetoothManager = (BluetoothManager) BTConnectionService.mContext.getSystemService(BTConnectionService.mContext.BLUETOOTH_SERVICE);
			if(device != null)
				connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
		}

		return connectionState;
	}

	/**
	 * ISO-8859-1 maps each byte to the character with the same code, so the output length equals
	 * the input length. Example: 0xE9 becomes 'é'.
	 */
	public static String bytesToLatin1(final byte[] input) {
		return EncodingUtils.getString(input, 0, input.length, "ISO-8859-1");
	}

	public static boolean isHonorBrand() {
		if (!initialized) detectBrand();
		return isHonor;
	}

	public static boolean hasSdlSlot(int index) {
		return (SDLWidget.appWidgetIds != null && SDLWidget.appWidgetIds.length > index);
	}

	/** UNPAIR the paired device. */
	public static boolean unpairDevice(BluetoothDevice device){
		LogDebug.logi(TAG, "[unpairDevice] "+device.getAddress());
		try {
			device.getClass().getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
			return true;
		} catch (Exception e) {
			LogDebug.loge(TAG, e.getMessage());
			return false;
		}
	}

	/** check if auto connection. */
	public static boolean isAutoConnection(Context context) {
		// A failed preference read yields false.
		boolean ret = false;
		try {
			Preference prefs = new Preference(context);
			ret = prefs.get_PREF_KEY_AUTOCONNECTION();
		} catch (Exception e) {
			e.printStackTrace();		
		}	
		return ret;
	}

	/**
	 * Null when no GattConnection is registered for the address or the API is below 18.
	 */
	public static BluetoothDevice getGattDevice(String address){
		BluetoothDevice device = null;
		GattConnection gatt = BTConnectionService.getBTDevice(address);
		if(gatt != null){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				device = gatt.gatt.getDevice();
			}
		}else{
			LogDebug.loge(TAG, "gatt == null");
		}
		return device;
	}

	/**
	 * Only sets the static lastState field that getLastState returns.
	 */
	public static void setLastState(int state) {
		DoorServiceUtil.lastState = state;
	}

	/** Load the mac addresses from preference. */
	public static void loadMacDevices(Context context) {
		Preference pref = new Preference(context);
		for(int i = 0; i < 3; i++) {
			// All three slots are overwritten, including slots stored as empty.
			doorGlobal.MAC_DEVICE_MAC[i] = pref.get_PREF_KEY_LOCK_INDEX(i);
			LogDebug.logd(TAG, "MAC_DEVICE_MAC["+i+"]:"+doorGlobal.MAC_DEVICE_MAC[i]);
		}
	}

	/** Is  LG-M brand. */
	public static boolean isLgBrand() {
		if (!initialized) detectBrand();
		return isLg;
	}

	/**
	 * Checks the three cached slots in order and skips null ones. It returns 0 both for a match in
	 * slot 0 and when nothing matches. Example: an address in slot 2 returns 2; an unknown address
	 * returns 0.
	 */
	public static int findMacIndex(String macAddress) {
		for (int i = 0; i < 3; i++) {
			if (doorGlobal.MAC_DEVICE_MAC[i] == null) {
				continue;
			}

			if(doorGlobal.MAC_DEVICE_MAC[i].equals(macAddress)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Set the state of device.
	 *
	 * @param state the state of device.
	 */
	public static void setDeviceState(int state) {
		// Writes the service status field that getDeviceState returns.
		BTConnectionService.mStatus = state;
	}

	/** Is  Nokia brand. */
	public static boolean isNokiaBrand() {
		if (!initialized) detectBrand();
		return isNokia;
	}

	/** Is  OPPO brand. */
	public static boolean isOppoBrand() {
		if (!initialized) detectBrand();
		return isOppo;
	}

	/**
	 * Is the Device name is "SmartDoorLock".
	 *
	 * @param deviceName the device name want to check
	 * @return true, if is "SmartDoorLock"
	 */
	public static boolean isSmartDoorLock(final String deviceName) {
		// Compares only the first BT_CONNECTED_DEVICE_NAME_LENGTH characters, so null or shorter
		// names return false and longer names with the right prefix return true.
		if (deviceName != null) {
			if (deviceName.length() >= GlobalConstants.BT_CONNECTED_DEVICE_NAME_LENGTH) {
				try {
					return deviceName.substring(0, GlobalConstants.BT_CONNECTED_DEVICE_NAME_LENGTH).equals(
							"SmartDoorLock");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Set the device address want to connect.
	 *
	 * @param setDeviceAddress the address of target device
	 */
	public static void setDeviceAddress(String setDeviceAddress) {
		// Writes the service field that getDeviceAddress returns.
		BTConnectionService.mStringValue = setDeviceAddress;
	}

	/** Is  SAMSUNG brand. */
	public static boolean isSamsungBrand() {
		if (!initialized) detectBrand();
		return isSamsung;
	}

	public static String findConnectedAddress() {
		// Returns "" when no connections are registered, when the API is below 18, or when none
		// reports STATE_CONNECTED.
		if (BTConnectionService.getBTDeviceCount() == 0) {
			return "";
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// The keys are copied to an array first, so the loop runs over a snapshot of the key
			// set. The first key in map order whose device is GATT-connected is returned.
			for (Object str : BTConnectionService.mBTDeviceList.keySet().toArray(new String[3])) {
				GattConnection btDeviceInfo = BTConnectionService.mBTDeviceList.get(str);
				if (btDeviceInfo == null) {
					continue;
				}
				BluetoothGatt gatt = btDeviceInfo.gatt;
				if (gatt != null) {
					BluetoothDevice device = gatt.getDevice();
					BluetoothManager bluetoothManager = (BluetoothManager) BTConnectionService.mContext.getSystemService(BTConnectionService.mContext.BLUETOOTH_SERVICE);
					if (device != null) {
						int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
						if (connectionState == BluetoothProfile.STATE_CONNECTED) {
							return (String) str;
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * Set the registration address.
	 *
	 * @param address the registration address
	 */
	public static void setTargetAddress(String address) {
		// Writes the target address into the service's mRegUserId field.
		BTConnectionService.mRegUserId = address;
	}

	/**
	 * Get the GATT connection state of the registered devices.
	 *
	 * @return STATE_CONNECTED if a device is connected, else the last state read
	 */
	public static int getGattConnectionState() {
		// "Last state read" means the state of the last device in map order that had a non-null
		// gatt and device. Example: first device connecting, second disconnected: the loop ends
		// and returns disconnected.
		if (BTConnectionService.getBTDeviceCount() == 0) {
			return BluetoothProfile.STATE_DISCONNECTED;
		}
		int res = BluetoothProfile.STATE_DISCONNECTED;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (BTConnectionService.mBTDeviceList != null) {
				for (Object str : BTConnectionService.mBTDeviceList.keySet().toArray(new String[3])) {
					GattConnection btDeviceInfo = BTConnectionService.mBTDeviceList.get(str);
					if (btDeviceInfo != null) {
						BluetoothGatt gatt = btDeviceInfo.gatt;
						if (gatt != null) {
							BluetoothDevice device = gatt.getDevice();
							BluetoothManager bluetoothManager = (BluetoothManager) BTConnectionService.mContext.getSystemService(BTConnectionService.mContext.BLUETOOTH_SERVICE);
							if (device != null) {
								res = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
								if (res == BluetoothProfile.STATE_CONNECTED) {
									return res;
								}
							}
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Get the last state.
	 *
	 * @return the last state
	 */
	public static int getLastState() {
		// Returns the value last passed to setLastState, or 0 if it was never set.
		return DoorServiceUtil.lastState;
	}

	/**
	 * Get the current notify handler.
	 *
	 * @return the notify handler.
	 */
	public static Handler getHandler() {
		return BTConnectionService.mNameHandler;
	}

	/**
	 * Get the state of device.
	 *
	 * @return the state of device.
	 */
	public static int getDeviceState() {
		return BTConnectionService.mStatus;
	}

	/**
	 * Get the address of current connection device.
	 *
	 * @return the address of current connection device.
	 */
	public static String getDeviceAddress() {
		return BTConnectionService.mStringValue;
	}

	/**
	 * Get the nick name of target device.
	 *
	 * @return the nick name of target device.
	 */
	public static String getDeviceName() {
		// Only an exactly empty nickname falls back to the widget door name, which needs the
		// service context. A null nickname is returned as null.
		if(BTConnectionService.mNickName != null && BTConnectionService.mNickName.equals("")) {
			if(BTConnectionService.mContext != null) {
				return getWidgetDoorName(BTConnectionService.mContext);
			} else {
				return "";
			}
		}

		return BTConnectionService.mNickName;
	}


	/**
	 * True only when DBManager.instance() returns a non-empty connected list. Any exception is
	 * printed and yields false.
	 */
	public static boolean hasConnectedDevices() {
		boolean ret = false;
		try {
			DBManager dbManager = DBManager.instance();
			ArrayList<ConnectedDevItem> list = dbManager.connectedList_getAll();
			if (list != null && list.size() > 0) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();		
		}
		return ret;
	} 

	/** Set the connect types. */
	public static void setConnectTypes() {
		// Passes this class's tag to CommonUtil.setConnectTypes; deleteDevice calls this after
		// removing a device.
		CommonUtil.setConnectTypes(TAG);
	}

	/** Make the intent that BTConnectionService.startConnection reads the door address from. */
	public static Intent makeConnectIntent(String address) {
		// The intent carries no action or component, only the ADDRESS extra.
		Intent intent = new Intent();
		intent.putExtra("ADDRESS", address);
		return intent;
	}

	/** Brands that need service discovery run again when the ACL link comes up. */
	public static boolean checkDiscoverCondition() {
		// Like the two helpers below, this reads a cached brand flag, so the first call may
		// trigger detectBrand.
		return isGoogleBrand();
	}

	/** Brands whose discovery on ACL_CONNECTED is forced, whatever the connect mode. */
	public static boolean checkForceDiscover() {
		return isNokiaBrand();
	}

	/** Brands whose registration scan on API 24-26 runs without the device-name filters. */
	public static boolean isFilterDisabled() {
		return isHonorBrand();
	}

	/** A Nordic door that has not notified yet: nothing to send before the status request, only logged. */
	public static void prepareNordicDoor() {
		LogDebug.logd(TAG, "[prepareNordicDoor] notified device : " + BTConnectionService.mNotifiedDevice);
	}
}
