/*
 * Runs a background service that scans for BLE door locks, opens GATT links to them and drives a
 * short request exchange over each link. Scan results from mScanCallback or mLeScanCallback go to
 * connectBTGatt. The GATT callbacks in mGattCallback then discover services and queue numbered
 * messages on mHandler, which sends status and connect requests through DoorLockProtocol with
 * timed retries. All state is static and shared by these paths: mBTDeviceList maps each address to
 * its GattConnection, registeredDevList holds stored doors with their user ids, and mConnectMode
 * picks registration (1) or the other modes. mReceiver turns app broadcasts into delete, time
 * sync, one-time password and certification requests. onCreate must run first, because it builds
 * the lists, callbacks and receivers that the static methods use.
 */
package com.ih.app.btsdlsvc.serviceNew;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.BluetoothEventReceiver;
import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.SDLWidget;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.CertificationListItem;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.EnterListItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.service.AlarmReceiver;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.service.SendReceiver;
import com.ih.app.btsdlsvc.util.AppProcessUtill;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.GattError;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.joda.time.LocalDateTime;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BTConnectionService extends Service
{
    public static String                mDeviceName;
    /**
     * Set each time a scan starts; onServicesDiscovered logs the time elapsed since then.
     */
    public static LocalDateTime         mScanStartTime;
    /**
     * End of the current polling window (now plus mKeepScanSeconds), set by scanStartWithGear and
     * scanStartWithPollingWidget; isPollingTime clears it once it has passed.
     */
    public static LocalDateTime         mPollingEndTime;
    /**
     * Used as the slot into doorGlobal.MAC_DEVICE_MAC (0 to 2) and passed to
     * DoorServiceUtil.deleteDevice by handler message 1100.
     */
    public static int                   mSelectedDoorIndex;                          // Registered Door number
    /**
     * The running service instance, set in onCreate. Static methods use it for broadcasts,
     * preferences and connectGatt, so they need onCreate to have run first.
     */
    public static Context               mContext;
    /**
     * Scan mode chosen by scanStart: low latency by default, balanced for background scans outside
     * registration.
     */
    public static int                   mScanMode;
    public static int                   mCount;
    public static int                   mStatus;
    public static BluetoothGattDescriptor mDescriptor;
    /**
     * Only one of the two scan callbacks is built by initScanCallback, chosen by SDK level; the
     * other stays null.
     */
    public static BluetoothAdapter.LeScanCallback mLeScanCallback;
    public static ScanCallback          mScanCallback;                               // API level 21
    public static final String          TAG                      = BTConnectionService.class.getCanonicalName();
    public static BluetoothManager      mBluetoothManager        = null       ;
    public static BluetoothAdapter      mBluetoothAdapter        = null       ;
    /**
     * Live GATT links keyed by the address string exactly as BluetoothDevice.getAddress() returns
     * it; lookups are case-sensitive HashMap gets, so callers must pass the same form.
     */
    public static HashMap<String, GattConnection> mBTDeviceList  = null       ;
    public static BluetoothGattService  mGattService             = null       ;
    public static BluetoothGattCharacteristic mNameCharacteristic = null      ;
    /**
     * Every characteristic and descriptor callback clears this; mHandler case 1 reads it to decide
     * between re-arming notifications and writing a new status request.
     */
    public static boolean               isWaitingResponse        = false       ;
    public static Boolean               mUseGear                 = false       ;
    public static Boolean               mUsePollingWidget        = false       ;
    /**
     * Advertised byte of the last accepted scan result; connectBTGatt stores it as the new entry's
     * lastStatus.
     */
    public static byte                  mAdvertiseData           = 0       ;
    /**
     * When set, the next disconnect callback clears it and drops that device's entry from
     * mBTDeviceList.
     */
    public static boolean               isDisconnectRequested    = false       ;
    public static String                mDoorAddress             = ""       ;
    /**
     * True for one second after each connect attempt (startConnectingTimer); connectBTGatt refuses
     * new attempts while it is set.
     */
    public static boolean               isConnecting             = false       ;
    public static int                   mConnectRetryCount       = 0       ;
    /**
     * mHandler case 1 writes a status request only while this is below 2.
     */
    public static int                   mStatusRequestLevel      = 0       ;
    public static BluetoothGatt         mGatt                    = null       ;
    public static ArrayList<EnterListItem> mEnterList            = null       ;
    public static ArrayList<CertificationListItem> mCertificationList = null  ;
    public static DBManager             mDBManager               = null       ;
    /**
     * Set true by reScanStart before the scan call and false by stopScan and onServicesDiscovered,
     * so it reflects the last request rather than a confirmed scanner state.
     */
    private static boolean              mIsScanning              = false       ;     // 스캔여부
    public static boolean               mEnabled                 = false       ;
    public static String                mNickName                = ""       ;
    public static String                mFilterInfo              = ""       ;
    /**
     * Set by startScanWithFilter; when true, scans outside registration filter on per-door service
     * UUIDs built from the stored MAC addresses.
     */
    private static Boolean              mUseFilter               = false       ;
    private static boolean              mAutoGearUse             = false       ;
    /**
     * Length of a polling window in seconds; with 8, the widget stop timer fires at 8000 ms and
     * the check timers at 2000, 4000 and 6000 ms.
     */
    public static int                   mKeepScanSeconds         = 8       ;
    /**
     * Door that has sent a notification accepted by DoorLockProtocol in mode 2, or whose ACL
     * connect forced a discovery; onServicesDiscovered and mHandler case 1 compare against it.
     */
    public static BluetoothDevice       mNotifiedDevice          = null       ;
    /**
     * Device saved when services are discovered in registration mode; mode 2 compares against it
     * and clears it after the first status attempt.
     */
    public static BluetoothDevice       mPrevDevice              = null       ;
    /**
     * Connection mode: 1 is registration, 2 and 6 take their own timing and filter branches, and 0
     * is the start value that doInitialOperation turns into 2.
     */
    protected static int                mConnectMode             = 0       ;
    /**
     * Set from the ACTION_ONETIME_EDIT broadcast just before the one-time password write that uses
     * them.
     */
    public static int                   mOneTimeType             = 1       ;
    public static int                   mOneTimeIndex            = 1       ;
    public static int                   mEditAddTryCount         = 0       ;     // EDIT ADD Totally trying count
    /**
     * When already registered doors have been seen this many times during edit-add scanning,
     * message 21 is posted; reScanStart resets the try count in registration mode.
     */
    public static int                   mEditAddMaxCount         = 5       ;
    /**
     * Set by outside code: onCharacteristicRead sends name bytes to mNameHandler as what 29 and
     * other reads to mValueHandler as what 24, each under the bundle key VALUE.
     */
    public static Handler               mNameHandler             = null       ;
    public static Handler               mValueHandler            = null       ;
    /**
     * Stored doors (icon index, address, user id) rebuilt from the DB by loadRegisteredDevList;
     * its positions are the indexes that mHandler messages carry in arg1.
     */
    public static ArrayList<RegisteredDevice> registeredDevList  = null       ;
    /**
     * User id that getUserId returns for every address in registration mode.
     */
    public static String                mRegUserId               = ""       ;
    /**
     * Filled from the delete broadcasts in mReceiver and read when the delete request is written
     * and the follow-up messages are scheduled.
     */
    public static String                mDelAddress              = ""       ;
    public static String                mDelUserId               = ""       ;
    public static boolean               mIsMyDevice              = false       ;
    public static boolean               mIsDelDeviceLast         = false       ;
    public static int                   mIndexValue              = 0       ;
    public static String                mStringValue             = ""       ;
    public static int                   mCertLeftCount           = 0       ;
    public static int                   mEnterCertLeftCount      = 0       ;
    /**
     * Created lazily by getNotificationId and reused for every startForeground call.
     */
    protected static int                mNotificationId          = 0       ;
    /**
     * One-second timer whose task clears isConnecting; each new connect attempt cancels and
     * replaces it.
     */
    public static Timer                 mConnectingTimer         = null       ;
    /**
     * True for 30 s after a 5 s guard window ends without a connection; while set, scan results
     * reconnect even to addresses that already have an entry.
     */
    public static boolean               isConnectionGuardTimeout = false       ;
    /**
     * True while the 5 s guard timer is running, so connectBTGatt does not start a second guard
     * window.
     */
    public static boolean               connectionGuardFlag      = false       ;
    public static Timer                 mConnectionGuardTimer    = null       ;
    public static Timer                 mGuardTimeoutTimer       = null       ;
    private static Timer                mPollingWidgetTimer      = null       ;
    private static Timer                mPollingCheckTimer1      = null       ;
    private static Timer                mPollingCheckTimer2      = null       ;
    private static Timer                mPollingCheckTimer3      = null       ;
    /**
     * Counts only status-133 disconnects in mode 2, within the ten-minute window started by
     * startGattErrorCountTimer.
     */
    public static int                   gattErrorCount           = 0       ;     // 연속으로 gatt 에러 발생 회수
    public static Timer                 mGattErrorTimer          = null       ;
    public static boolean               isGattErrorCountTimerRunning = false   ;
    public static int                   mBattery                 = 0       ;     // battery byte of the last status reply
    public static int                   stateCounter             = 0       ;     // battery stored in the DB before that reply
    public static String                lastAddress              = ""       ;    // firmware version "maj.min.patch" of the last door that replied

    /*****************************************************************************************************
     GATT CallBack Methods
     *****************************************************************************************************/
    public static BluetoothGattCallback
        mGattCallback = new BluetoothGattCallback()
          {
              // Handles notifications from the door. Any notification removes the queued
              // status-request retry (what 1), so a door that answers stops that chain. When
              // DoorLockProtocol.handleReceived accepts the data in mode 2, the device is kept in
              // mNotifiedDevice for the later discovery and retry checks.
              @Override public void
                  onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
              {
                  LogDebug.logd(TAG, "[onCharacteristicChanged] getProperties : "
                          + characteristic.getProperties() + ",  getInstanceId : " + characteristic.getInstanceId());

                  // Clearing the flag lets mHandler case 1 treat the link as idle again.
                  isWaitingResponse = false;
                  LogDebug.logi(TAG, "[onCharacteristicChanged] address : " + gatt.getDevice().getAddress());
                  if (mHandler.hasMessages(1))
                  {
                      mHandler.removeMessages(1);
                  }

                  if (DoorLockProtocol.handleReceived(gatt, characteristic) && mConnectMode == 2)
                  {
                      mNotifiedDevice = gatt.getDevice();
                  }
              }

       // Routes read results by characteristic: name reads go to mNameHandler, all other reads to
       // mValueHandler, each with the raw bytes under the bundle key VALUE.
       @Override public void
              onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
          {
              LogDebug.logd(TAG, "[onCharacteristicRead] status : " + status + ",  getProperties : "
                + characteristic.getProperties() + ",  getInstanceId : " + characteristic.getInstanceId());

              UUID uuid = characteristic.getUuid();
            Bundle bundle = new Bundle();
            isWaitingResponse = false;
            int nIndex = 0;
            // Without a gatt the index stays 0; an address not in registeredDevList gives 3, the
            // not-found value of getRegisteredDevListIndex.
            if( gatt != null )
                  nIndex  = getRegisteredDevListIndex(gatt.getDevice().getAddress());

            LogDebug.logi(TAG, "[onCharacteristicRead] characteristic.getValue() : "
                  + characteristic.getValue() + ", " + uuid);
            // A device-name read is forwarded only while mNameHandler is set, and then also queues
            // what 11, which re-arms notifications and reads device info for the registration
            // flow.
            if (mNameCharacteristic != null && gatt.getDevice() != null &&
                  uuid.equals(mNameCharacteristic.getUuid()))
            {
                if (mNameHandler != null)
                {
                      LogDebug.logd(TAG, "신호보냄:SDL_DEV_NAME_NOTIFY_MSG-1 : " + nIndex);
                      Message msg = Message.obtain(mNameHandler, 29);
                      bundle.putByteArray("VALUE", characteristic.getValue());
                    msg.setData(bundle);
                    msg.sendToTarget();

                    mHandler.sendMessage(Message.obtain(mHandler, 11, nIndex, 0));
                  }
            }
            else
            {
                if (mValueHandler != null)
                {
                      LogDebug.logd(TAG, "신호보냄:SDL_DEV_VALUE_MSG-1");
                      Message msg = Message.obtain(mValueHandler, 24);
                    bundle.putByteArray("VALUE", characteristic.getValue());
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }
        }

        // Only writes to charUuidFFF1 are checked, and their result is only logged; nothing is
        // retried from here.
        @Override public void
              onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
          {
              LogDebug.logd(TAG, "[onCharacteristicWrite] status : " + status + ",  getProperties : "
                    + characteristic.getProperties() + ",  getPermissions : " + characteristic.getPermissions() +
                    ",  getStringValue : " + GattUtil.bytesToString(characteristic.getValue()));

                isWaitingResponse = false;
            if (characteristic.getUuid().equals(BleUuids.charUuidFFF1))
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                      LogDebug.logi(TAG, "- onCharacteristicWrite success");
                }
                else
                {
                      LogDebug.loge(TAG, "- onCharacteristicWrite fail");
                }
            }
        }

          // Reacts to link changes in three stages: connected links start service discovery,
          // disconnects with known statuses drop and close the entry, and status 133 or
          // GATT_FAILURE lead to scan restarts, error counting or an adapter restart. The code
          // that ends the callback resets the GATT error count once a connection succeeds while
          // counting is active.
          @Override public void
              onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
          {
              super.onConnectionStateChange(gatt, status, newState);
              String address;
              GattConnection gattConnection;

              LogDebug.logd(TAG, "[onConnectionStateChange][연결 상태 변경 이벤트 수신]");
              LogDebug.logd(TAG, "[onConnectionStateChange] status [" + status + "]  newState [" + newState + "]");
              LogDebug.logi(TAG, "[onConnectionStateChange][GattError - parseConnectionError] "
                    + GattError.parseConnectionError(status));
              LogDebug.logi(TAG, "[onConnectionStateChange][GattError - parse] " + GattError.parse(status));

              if (newState == BluetoothProfile.STATE_CONNECTED)
              {
                // Acts only when some connection is tracked; a connect for an address with no
                // matching entry is only logged in the else branch.
                if(mBTDeviceList.size() > 0)
                {
                    if (mConnectMode != 1)
                    {
                        address = (gatt == null) ? "" : gatt.getDevice().getAddress();
                        gattConnection = getBTDevice(address);

                        // Discovery starts here with attemptCount set to 1, which the
                        // ACL-connected handler in mReceiver reads to avoid a second
                        // discoverServices; ready marks the entry for removal when the ACL link
                        // drops.
                        if(gatt != null && gattConnection != null && gattConnection.address.equalsIgnoreCase(gatt.getDevice().getAddress()))
                      {
                            stopScan();
                            boolean test = gattConnection.gatt.discoverServices();
                            gattConnection.attemptCount = 1;
                            gattConnection.ready = true;
                            LogDebug.logi(TAG, "[onConnectionStateChange] discoverServices : "
                                + test + "/" + gattConnection.attemptCount + "("+ gatt.equals(gattConnection.gatt) +")");
                        }
                      else
                        {
                            String str_gatt = gatt == null ? "gatt Null" : gatt.getDevice().getAddress();
                            String str_mGatt = (gattConnection == null || gattConnection.gatt == null) ? "mGatt Null" : gattConnection.address;
                            LogDebug.logd(TAG, "[onConnectionStateChange] gatt error : " + str_gatt + " / " + str_mGatt + " ");
                      }
                    }
                    else
                    {
                        // Registration mode does not start discovery in this branch; it only stops
                        // scanning.
                        stopScan();
                    }
                    // A connection ends the guard window, so later scan results for this address
                    // no longer force a reconnect.
                    stopConnectionGuard();
                }
            }
            else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // A clean disconnect is only logged; the entry is left in mBTDeviceList here.
                LogDebug.logd(TAG, "[onConnectionStateChange] GATT_SUCCESS mBTDeviceList.size() : " + mBTDeviceList.size() + " - TimeCheckCode");
            }
            else if (isDisconnectRequested && newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // The flag is consumed by this one disconnect, and only that device's entry is
                // removed.
                isDisconnectRequested = false;
                if(mBTDeviceList.size() > 0)
                {
                    try
                    {
                        LogDebug.logd(TAG, "[onConnectionStateChange] mBTDeviceList.size() : " + mBTDeviceList.size() + " - TimeCheckCode");
                        if(gatt != null)
                        {
                            mBTDeviceList.remove(gatt.getDevice().getAddress());
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            /*********************************************************************************************
             * CONNECT FAIL DISCONNECTED (link loss, connection timeout)
             *********************************************************************************************/
            if ((status == 19 || status == 8) && newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // Disconnects with status 19 or 8 remove the entry before closing the gatt, so no
                // later lookup hands out a closed object; in mode 2 with no scan running, what 5
                // restarts scanning after 300 ms so the door can be found again.
                if(mBTDeviceList.size() > 0)
                {
                    try
                    {
                        LogDebug.logd(TAG, "[onConnectionStateChange] Check Gatt (" + mBTDeviceList.size() + ") : " +
                                gatt + ((gatt == null)? null: gatt.getDevice().getAddress()));
                        if( gatt != null ) {
                            mBTDeviceList.remove(gatt.getDevice().getAddress());
                            LogDebug.logd(TAG, "[onConnectionStateChange] Remove Gatt (" +
                                    gatt.getDevice().getAddress() + ") - TimeCheckCode");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                gatt.disconnect();
                gatt.close();

                if(mConnectMode == 2 && !mIsScanning)
                {
                    mHandler.sendEmptyMessageDelayed(5, 300);
                }
            }

            /*********************************************************************************************
             * GATT ERROR (133)
             *********************************************************************************************/
            if (status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // Status 133 closes and forgets the link and always schedules a scan restart (what
                // 5) after 300 ms. Registration then reports failure by broadcast, and only mode 2
                // goes on to the error counting below.
                String strAddress = (gatt != null)? gatt.getDevice().getAddress(): "";
                disconnectBTGatt(strAddress);

                mHandler.sendEmptyMessageDelayed(5, 300);

                int mode = mConnectMode;
                if (mode == 1)
                {
                    mContext.sendBroadcast(new Intent("ACTION_REGISTRATION_FAILED"));
                    return;
                }
                if (mode != 2)
                {
                    return;
                }

                LogDebug.logd(TAG, "[onConnectionStateChange] gattErrorCount : " + gattErrorCount
                        + ",  isGattErrorCountTimerRunning : " + isGattErrorCountTimerRunning);
                Preference preference = new Preference(mContext);
                boolean gattErrorOccurred = preference.get_PREF_KEY_GATT_ERROR_OCCURED();
                LogDebug.logd(TAG, "[onConnectionStateChange] mGattError : " + gattErrorOccurred);
                if (gattErrorOccurred)
                {
                    return;
                }
                // Worked trace in mode 2: the first 133 starts the ten-minute window with the
                // count still 0, and the next three raise it to 1, 2 and 3. The fifth finds the
                // count at 3, sets the GATT error preference and falls through to
                // resetGattErrorCount. Once that preference is true, every later 133 returns at
                // the check above.
                if (gattErrorCount == 0 && !isGattErrorCountTimerRunning)
                {
                    startGattErrorCountTimer();
                    return;
                }
                if (gattErrorCount < 3 && isGattErrorCountTimerRunning)
                {
                    gattErrorCount++;
                    LogDebug.logd(TAG, "[onConnectionStateChange] gattErrorCount : " + gattErrorCount);
                    return;
                }
                if (gattErrorCount < 3)
                {
                    return;
                }
                LogDebug.loge(TAG, "[onConnectionStateChange] gattErrorCount : " + gattErrorCount);
                preference.set_PREF_KEY_GATT_ERROR_OCCURED(true);
            }
            else
            {
                // GATT_FAILURE with an enabled adapter closes the link and turns the adapter off;
                // what 3 then stops this service and turns the adapter back on 500 ms later.
                if (status == BluetoothGatt.GATT_FAILURE)
                {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothAdapter adapter = mBluetoothAdapter;
                    if (adapter != null && adapter.isEnabled())
                    {
                        String strAddress = (gatt != null)? gatt.getDevice().getAddress(): "";
                        disconnectBTGatt(strAddress);
                        mBluetoothAdapter.disable();
                        mHandler.sendEmptyMessageDelayed(3, 500);
                    }
                    return;
                }
                // Other callbacks reach resetGattErrorCount only when they report a connection
                // while a count or window is active, so a successful connect clears the error
                // counting.
                if ((gattErrorCount <= 0 && !isGattErrorCountTimerRunning) || newState != BluetoothProfile.STATE_CONNECTED)
                {
                    return;
                }
            }
            resetGattErrorCount();
        }

        // Reading a descriptor back is followed by enabling notification on its characteristic
        // through DoorLockProtocol.
        @Override public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
          {
              LogDebug.logd(TAG, "[onDescriptorRead] status : " + status + ",  getUuid : " + descriptor.getUuid() +
                    ",  getValue : " + GattUtil.bytesToString(descriptor.getValue()));

            isWaitingResponse = false;
            DoorLockProtocol.enableNotification(gatt, true, descriptor.getCharacteristic());
        }

        // Only clears the waiting flag; the write status is logged but not acted on.
        @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
          {
              LogDebug.logd(TAG, "[onDescriptorWrite] status : " + status + ",  getUuid : " + descriptor.getUuid() +
                    ",  getValue : " + GattUtil.bytesToString(descriptor.getValue()));

            isWaitingResponse = false;
        }

          // MTU, RSSI and reliable-write results are only logged.
          @Override public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
          {
              LogDebug.logd(TAG, "[onMtuChanged] status : " + status + ",  mtu : " + mtu);
        }

        @Override public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
          {
              LogDebug.logd(TAG, "[onReadRemoteRssi] status : " + status + ",  rssi : " + rssi);
        }

          @Override public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
          {
              LogDebug.logd(TAG, "[onReliableWriteCompleted] status : " + status);
        }

          // Prepares a discovered link for the request exchange: it picks the delay before the
          // status request, sets the door type from notification setup and device name, chooses
          // between the open-door-before path and a plain status request, and in registration
          // starts the name read. The finally block writes the entry back on every exit.
          @Override public void onServicesDiscovered(BluetoothGatt gatt, int status)
          {
              LogDebug.logd(TAG, "[onServicesDiscovered] status : " + status);
              String address = (gatt == null) ? null : gatt.getDevice().getAddress();
              GattConnection mGattConnection = getBTDevice(address);

              try
              {
                // An address with no entry gets a new GattConnection here, so the rest of the
                // method always has one to update.
                if (mGattConnection == null && gatt != null)
                {
                    LogDebug.logi(TAG, "[onServicesDiscovered] gatt addr : " + gatt.getDevice().getAddress());

                    mGattConnection = new GattConnection( gatt );
                    putBTDevice( mGattConnection );
                }
                else if(gatt == null)
                {
                    LogDebug.logi(TAG, "[onServicesDiscovered] gatt addr : " + gatt +
                            "/" + (mGattConnection == null? null: mGattConnection.address) );
                    return;
                }

            // Old services are dropped first so a failed discovery does not leave a stale list on
            // the entry.
            if(mGattConnection.services != null)
            {
				mGattConnection.services.clear();
            }
               // Delay before the status request is sent to the door
               mGattConnection.timeoutMillis = 500;
               // The delay uses the door type stored by an earlier discovery, because the type is
               // set further down: NORDIC_V2/V3 doors get 600 ms, other doors 500 ms, or 1300 ms
               // in mode 6.
               if(mGattConnection.doorType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE &&
                       mGattConnection.doorType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE )
               {
                   if(mConnectMode == 6) {
                       mGattConnection.timeoutMillis = 1300;
                   }
               }
               else
               {
                   mGattConnection.timeoutMillis = 600;
               }
               int nIndex = getRegisteredDevListIndex(mGattConnection.address);
                LogDebug.logd(TAG, "[onServicesDiscovered] gatt : " + (gatt==null? "" :gatt.getDevice().getAddress()) +
                      ", mGatt : " + (mGattConnection.gatt==null? null: mGattConnection.gatt.getDevice().getAddress())+"["+nIndex+"]");
                // Only a successful discovery goes on; a failed one is logged below and the
                // finally block keeps the entry.
                if (gatt != null && mGattConnection!= null && status == BluetoothGatt.GATT_SUCCESS)
                {
                    mGattConnection.services = gatt.getServices();
                    BluetoothDevice device = gatt.getDevice();

                    // An empty service list is retried while attemptCount is 1 or 2; starting from
                    // 1 that allows at most two more discoveries before an empty list is accepted,
                    // and attemptCount 0 allows none.
                    if(mGattConnection.services.size() == 0 &&
                          mGattConnection.attemptCount != 0 && mGattConnection.attemptCount < 3)
                    {
                        mGattConnection.services.clear();
                        boolean test = gatt.discoverServices();
                        mGattConnection.attemptCount++;
                        LogDebug.logi(TAG, "[onServicesDiscovered] ServiceList.size is zero retry discoverServices (" + mGattConnection.attemptCount + "): " + test);
                        return;
                    }

                    LogDebug.logi(TAG, "[onServicesDiscovered] ServiceList.size() : " + mGattConnection.services.size());
                    for(BluetoothGattService tService : mGattConnection.services)
                    {
                        tService.getUuid();
                        LogDebug.logd(TAG, "tService.getUuid() : " + tService.getUuid().toString());
                    }

                    if (mConnectMode != 1)
                    {
                        if (device == null)
                        {
                            LogDebug.loge( TAG, "[onServicesDiscovered] device == null" );
                            return;
                        }
                        // setupNotifications reports whether notifications were armed; on success
                        // the name picks the door type (SmartDoorLock_V3, SmartDoorLock_V2,
                        // otherwise TI_TYPE), and on failure TI_TYPE is assumed.
                        if (DoorLockProtocol.setupNotifications(mGattConnection))
                        {
                            String deviceNm = gatt.getDevice().getName();
                            if("SmartDoorLock_V3".equals(deviceNm)){
                                mGattConnection.doorType =  doorGlobal.DoorBTTypes.NORDIC_V3_TYPE;
                            } else if("SmartDoorLock_V2".equals(deviceNm)){
                                mGattConnection.doorType =  doorGlobal.DoorBTTypes.NORDIC_V2_TYPE;
                            } else {
                                mGattConnection.doorType =  doorGlobal.DoorBTTypes.TI_TYPE;
                            }
                            LogDebug.loge( TAG, "[onServicesDiscovered] device name : " + deviceNm );
                        } else {
                            mGattConnection.doorType = doorGlobal.DoorBTTypes.TI_TYPE;
                        }

                        mGattConnection.step = ConnectStep.ST_STEP;
                        boolean bRunning;
                        // A polling door goes on to the status request only when the door screen
                        // is in front or gear or widget polling is active; otherwise the method
                        // returns here without disconnecting.
                        if(CommonUtil.isPollingDoor(device.getName()))
                        {
                            boolean isForegroundC = AppProcessUtill.isForeground(mContext, digitalDoorLockActivity.class.getCanonicalName());
                            bRunning = AppProcessUtill.isRunningActivity(mContext, digitalDoorLockActivity.class.getCanonicalName());
                            LogDebug.logi(TAG, "[onServicesDiscovered] isForegroundC : " + isForegroundC + ", isRunning : " + bRunning);
                            if(!isForegroundC && !mUseGear && !mUsePollingWidget)
                            {
                              return;
                            }
                        }
                        else
                        {
                            bRunning = false;
                        }
                        // retryCount 1 starts the status-request chain in mHandler case 1, which
                        // allows two writes before it disconnects.
                        mGattConnection.retryCount = 1;

                        boolean isNordic = mGattConnection.doorType == doorGlobal.DoorBTTypes.NORDIC_V2_TYPE
                                || mGattConnection.doorType == doorGlobal.DoorBTTypes.NORDIC_V3_TYPE;
                        // In mode 2, a NORDIC door that matches the device saved in registration
                        // is discovered once more with a 1300 ms delay, and clearing mPrevDevice
                        // makes this happen only once.
                        if (mConnectMode == 2 && isNordic && mPrevDevice != null && mPrevDevice.equals(device))
                        {
                            mPrevDevice = null;
                            boolean test = gatt.discoverServices();
                            LogDebug.logi(TAG, "[onServicesDiscovered] discoverServices : "
                                  + test + "(" + gatt.equals(gatt) +")");
                            mGattConnection.attemptCount++;
                            mGattConnection.timeoutMillis = 1300;
                        }
                      else if(mConnectMode == 2 && isNordic)
                        {
                            // A NORDIC door in mode 2 that has not yet notified waits 1100 ms
                            // before its status request.
                            if(mNotifiedDevice == null || !mNotifiedDevice.equals(device))
                            {
                                mGattConnection.timeoutMillis = 1100;
                            }
                            DoorServiceUtil.prepareNordicDoor();
                        }

                        mGattConnection.writeCount = 0;

                        // Send Status Request to Door
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(1, nIndex, 0), mGattConnection.timeoutMillis);

                        // The status request is already queued above. When a different door has
                        // notified, or this is the saved registration device, retryCount 2 leaves
                        // only one status write before the disconnect, and the method stops here.
                        if ((mNotifiedDevice != null && !mNotifiedDevice.equals(device)) || (mPrevDevice != null && mPrevDevice.equals(device)))
                        {
                            mNotifiedDevice = null;
                            LogDebug.loge(TAG, "[onServicesDiscovered] return due to previous device different - TimeCheckCode");
                            if (mConnectMode != 1)
                            {
                                mGattConnection.retryCount = 2;
                                mGattConnection.step = ConnectStep.ST_STEP;
                                return;
                            }
                        }

                        // The open-door-before broadcast goes out only for a NORDIC door in mode 2
                        // with the door screen running, no gear or widget polling, a prior
                        // notification, and an advertised byte of 0 or 10. The step then becomes
                        // BEFORE_STEP, which mHandler case 2 turns into WAIT_STEP instead of
                        // writing the connect request.
                        if (!mUseGear && !mUsePollingWidget && isNordic && mConnectMode == 2 &&
                              bRunning && mNotifiedDevice != null &&
                              (mGattConnection.lastStatus == 0 || mGattConnection.lastStatus == 10))
                        {
                            try
                            {
                                DoorServiceUtil.sendDoorOpenEnable(mContext, gatt.getDevice(), "ti.android.ble.common.ACTION_CALL_OPEN_DOOR_BEFORE");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            mGattConnection.step = ConnectStep.BEFORE_STEP;
                        }
                        else
                        {
                            mGattConnection.step = ConnectStep.ST_STEP;
                        }
                    }

                    if (mConnectMode == 1) mPrevDevice = device;     // save the Registration device
                    // Discovery marks scanning as over, though no stop call is made here.
                    mIsScanning = false;
                    LocalDateTime dateTime = LocalDateTime.now();
                    LogDebug.logd(TAG, "[onServicesDiscovered] ConnectMode : " + mConnectMode +
                          " - TimeCheckCode [" + (mScanStartTime != null ? dateTime.minusMillis(mScanStartTime.getMillisOfDay()) : null) + "]");

                    if (mConnectMode == 1)    // RegistMode
                    {
                        LogDebug.logd(TAG, "onServicesDiscovered(BTConstants.RegistMode)");
                        // Registration reads the device name only when the DB has no entry for
                        // this address or its name is still "empty"; the read result then reaches
                        // onCharacteristicRead, which queues what 11.
                        ConnectedDevItem tempDEV = mDBManager.connectedMap_dev_get(gatt.getDevice().getAddress());
                        if (tempDEV != null && !tempDEV.getDevName().equals("empty"))
                        {
                            return;
                        }
                        if (device != null)
                        {
                            DoorLockProtocol.readDeviceName(gatt, device);
                            return;
                        }
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(11, nIndex, 0), 100);
                    }
                    return;
                }
                LogDebug.loge( TAG, "[onServicesDiscovered] gatt == null" + gatt + "/" + mGattConnection.gatt );
              }
              finally
              {
                  // Stores the entry on every exit path, early returns included, so a
                  // GattConnection created above is kept in the map.
                  if(mGattConnection != null)
                      putBTDevice(mGattConnection);
              }
        }
    };

    /*****************************************************************************************************
     Main Handler of BTConnectionService
     *****************************************************************************************************/
    @SuppressLint("HandlerLeak")
    public static Handler mHandler = new Handler()
    {
        // Codes below 20 act on one GattConnection chosen by the registered-door index in arg1;
        // codes from 20 up are app-level actions that end in a broadcast, a toast or a direct
        // call.
        @Override public void handleMessage(Message msg)
        {
            if (msg.what < 20)
            {
                // arg1 is a registeredDevList index and may be the not-found value 3; with one
                // tracked connection, 3 > 1 maps to index 0, and in registration mode the
                // connected device is searched for instead.
                int nIndex = (msg.arg1 > mBTDeviceList.size())? 0: msg.arg1;
                GattConnection btInfo;

                // Registration Process has only one BT device
                if (mConnectMode == 1 && msg.arg1 > mBTDeviceList.size())
                {
                    btInfo = getBTDeviceConnected();
                }
                else
                {
                    btInfo = getBTDeviceAt(nIndex);
                }
                LogDebug.logd(TAG, "[mHandler] msg : " + msg.what + " (" + nIndex + ")");

            switch (msg.what)
            {
                case 1:     // send status request to door
                {
                    if (btInfo == null)
                   {
                     LogDebug.loge(TAG, "[mHandler] btInfo == null");
                     return;
                   }

                    DoorLockProtocol.waitOperationPending(300);

                    // While a reply is still awaited and retries remain, notifications are
                    // re-armed instead of sending another request.
                    if (isWaitingResponse && btInfo.retryCount <= 2)
                    {
                        if (btInfo.services != null && btInfo.gatt != null)
                        {
                          LogDebug.logi(TAG, "[write_SDL_Status_Request] retry setNoti_Service_fff0_charc_fff1");
                            DoorLockProtocol.setupNotifications(btInfo);
                        }
                        else LogDebug.loge(TAG, "[write_SDL_Status_Request] ServiceList == null");
                    }
                    else
                    {
                        if (btInfo.retryCount != 0 && btInfo.retryCount <= 2)
                        {
                          LogDebug.logd(TAG, "[write_SDL_Status_Request] " + btInfo.address + "[" + nIndex + " : " + msg.arg1 + " : " + msg.arg2 + " ]");

                            // The write result is kept in requestResult; a null result right after
                            // the first discovery (attemptCount 1) with no notification yet
                            // triggers one more discoverServices.
                            if (mStatusRequestLevel < 2) btInfo.requestResult = DoorLockProtocol.writeStatusRequest(btInfo, getUserId(btInfo.address));

                            if (btInfo.requestResult == null && mNotifiedDevice == null && btInfo.attemptCount == 1)
                            {
                                boolean test = btInfo.gatt.discoverServices();
                              LogDebug.logi(TAG, "[mHandler] discoverServices : " + test + "(" + btInfo.address + ")");
                                btInfo.attemptCount++;
                            }
                        }
                    }

                    // Mode 2 drops the saved registration device once the first status attempt has
                    // run.
                    if (mConnectMode == 2) mPrevDevice = null;

                    // Retry chain for a NORDIC door starting at timeoutMillis 1100: the first run
                    // raises retryCount to 2 and waits 1400 ms, the second raises it to 3 and
                    // waits 1700 ms, and the third finds 3 and disconnects, restarting the scan
                    // when gear or widget polling is on. Mode 6 adds 600 ms per step. A
                    // notification removes the queued message and ends the chain, and nothing is
                    // rescheduled while SCREEN_LOCK_FREE is set.
                    if (!digitalDoorLockActivity.SCREEN_LOCK_FREE)
                    {
                        int retryCount = btInfo.retryCount;
                        if (retryCount != 0 && retryCount <= 2)
                        {
                            btInfo.retryCount = retryCount + 1;
                            btInfo.timeoutMillis += 300;
                            if (mConnectMode == 6) btInfo.timeoutMillis += 300;
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(1, nIndex, 0), btInfo.timeoutMillis);
                        }
                        else if (btInfo.retryCount > 2)
                        {
                          LogDebug.loge(TAG, "[mHandler] retry disconnect with write_SDL_Status_Request fail");
                            String strAddress = (btInfo.gatt == null) ? "" : btInfo.address;
                            disconnectBTGatt(strAddress);

                            if (mUseGear || mUsePollingWidget)
                            {
                                LogDebug.loge(TAG, "[mHandler] Widget reScanStart");
                                reScanStart();
                            }
                        }
                    }
                    break;
                }

                case 2:     // data received from door
                {
                    // arg2 counts connect-request attempts: the broadcast starts it at 0, each
                    // null result requeues after 100 ms with arg2 + 1, and the message is dropped
                    // once arg2 exceeds 10, so at most 11 writes are made.
                    if (btInfo == null || msg.arg2 > 10)
                    {
                        LogDebug.loge(TAG, "[mHandler] btInfo == null [" + msg.arg2 + "]");
                        return;
                    }

                    doorGlobal.IS_DOOR_OPEN = false;

                    // A NORDIC door that was sent the open-door-before broadcast only moves to
                    // WAIT_STEP here; every other door gets the connect request with the user id
                    // from getUserId.
                    if ((btInfo.doorType == doorGlobal.DoorBTTypes.NORDIC_V2_TYPE || btInfo.doorType == doorGlobal.DoorBTTypes.NORDIC_V3_TYPE) &&
                        btInfo.step == ConnectStep.BEFORE_STEP)
                    {
                        btInfo.step = ConnectStep.WAIT_STEP;
                    }
                    else
                    {
                        btInfo.step = ConnectStep.END_STEP;
                        btInfo.requestResult = DoorLockProtocol.writeConnectRequest(btInfo, getUserId(btInfo.address));
                        if (btInfo.requestResult == null)
                        {
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(2, nIndex, msg.arg2 + 1), 100);
                        }
                    }
                    break;
                }

                case 3:     // restart adapter
                {
                    ((Service) mContext).stopSelf();
                    // The cast needs mContext to be this service, as onCreate sets it; the service
                    // stops itself before the adapter is enabled again.
                    BluetoothAdapter.getDefaultAdapter().enable();
                    return;
                }

                // Re-runs the start-up logic without reloading MAC addresses (isInit false) and
                // with a connect attempt allowed.
                case 4:
                {
                    doInitialOperation(false, true);
                    return;
                }

                case 5:     // scan start
                {
                    if (!mIsScanning)
                    {
                        // Restarts scanning with the filter setting kept from the last
                        // startScanWithFilter call.
                        startScanWithFilter(getUseFilter());
                    }
                    return;
                }

                case 6:     // scan stop
                {
                    if (mIsScanning)
                    {
                        stopScan();
                    }
                    return;
                }

                // Follows the device-name read: notifications are re-armed (TI_TYPE is assumed
                // when that fails), then device info is read. In registration mode, unless
                // edit-add is active, what 13 follows after 3 s and what 14 after another 3 s
                // disconnects, so the registration link stays up about 6 s after the name read.
                case 11:
                {
                    if (btInfo == null || btInfo.gatt == null)
                    {
                        LogDebug.loge(TAG, "[mHandler] btInfo == null");
                        return;
                    }

                    if (DoorLockProtocol.setupNotifications(btInfo))
                    {
                        LogDebug.logd(TAG, "Door type : " + btInfo.gatt.getDevice().getName() + "(" + btInfo.doorType + ")");
                    }
                    else
                    {
                        btInfo.doorType = doorGlobal.DoorBTTypes.TI_TYPE;
                        putBTDevice(btInfo);
                    }

                    DoorLockProtocol.waitOperationPending(300);
                    GattConnection current = getBTDevice(btInfo.address);
                    LogDebug.logd(TAG, "기기등록 ---001");
                    DoorLockProtocol.readDevInfo(current);

                    if (mConnectMode != 1)
                    {
                        return;
                    }
                    if (doorGlobal.MODE_EDIT_ADD_SETTING)
                    {
                        LogDebug.logd(TAG, "SDL_DEV_READ_DOORLOCK_INFO_MSG is doorGlobal.MODE_EDIT_ADD_SETTING");
                        return;
                    }
                    LogDebug.logd(TAG, "SDL_DEV_READ_DOORLOCK_INFO_MSG is NOT");
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(13, nIndex, 0), 3000);
                    return;
                }

                case 13:
                {
                  LogDebug.logd(TAG, "SDL_DEV_BATTERY_TIMEOUT_MSG---");
                    if (btInfo == null)
                    {
                        LogDebug.loge(TAG, "[mHandler] btInfo == null");
                        return;
                    }

                    DoorLockProtocol.setupNotifications(btInfo);
                    DoorLockProtocol.readDevInfo(getBTDevice(btInfo.address));

                    if (mConnectMode != 1)
                    {
                        return;
                    }
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(14, nIndex, 0), 3000);
                    return;
                }

                case 14:
                {
                  LogDebug.logd(TAG, "BT_HANDLER_SDL_DEV_OPENDOOR_DISCONNECT_MSG---");
                    if (btInfo == null)
                    {
                        LogDebug.loge(TAG, "[mHandler] gatt == null");
                        return;
                    }

                    BluetoothGatt gatt = btInfo.gatt;
                    // Disconnects only if BluetoothManager still reports the link as
                    // GATT-connected.
                    if (gatt != null && mBluetoothManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)
                    {
                        String strAddress = (btInfo.gatt == null)? "": btInfo.address;
                        disconnectBTGatt(strAddress);
                    }
                    return;
                }

                case 1400:
                {
                    if (btInfo == null)
                    {
                        LogDebug.loge(TAG, "[mHandler] gatt == null");
                        return;
                    }
                    DoorLockProtocol.disconnectDevice(btInfo);
                    return;
                }

                default:
                    return;
            }
            // Only cases 1 and 2 reach this line, with a non-null btInfo, so their step, retry and
            // timeout changes are written back to the map.
            putBTDevice(btInfo);
            } else {
              Intent it;
              switch (msg.what)
                {
                    // Sets SCREEN_LOCK_FREE, which stops case 1 from rescheduling status requests,
                    // then asks for an open-door-for-move on the connected door; nothing is sent
                    // when no door address is found.
                    case 20:
				{
						digitalDoorLockActivity.SCREEN_LOCK_FREE = true;
						String doorAddress = DoorServiceUtil.findConnectedAddress();
						if(doorAddress == null || doorAddress.length() <= 0){
							return;
						}
						GattConnection gattClient = getBTDevice(doorAddress);
                        it = new Intent( "ti.android.ble.common.ACTION_CALL_OPEN_DOOR_FOR_MOVE" );
						it.putExtra(
								BluetoothDevice.EXTRA_DEVICE,
								(gattClient != null ? gattClient.gatt.getDevice() : null) );
						it.putExtra("SCREEN_LOCK_FREE", false);
						break;
				}

                    // Posted by the scan callback once already registered doors have been seen
                    // mEditAddMaxCount times during edit-add; records the re-register reason and
                    // tells the user.
                    case 21:
				{
						doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_REREG_BEFORE_DEL;
						Toast.makeText(mContext, R.string.str_alreadyRegMsg, Toast.LENGTH_LONG).show();
						return;
					}

                    // Deletes the stored door in the slot that the delete broadcast saved in
                    // mSelectedDoorIndex.
                    case 1100:
				{
                        DoorServiceUtil.deleteDevice(mSelectedDoorIndex);
                        return;
                    }

                    // msg.obj must be the ConnectedDevItem and arg1 the enter tag. From Android 8
                    // the intent names SendReceiver explicitly, since implicit broadcasts no
                    // longer reach manifest-declared receivers there.
                    case 1300:
				{
                        int enterTag = msg.arg1;
                        ConnectedDevItem sdl_dev = (ConnectedDevItem)msg.obj;
                        Intent sendIntent;

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            sendIntent = new Intent( mContext, SendReceiver.class);
                            sendIntent.setAction("com.samsung.android.SDLApps.SDL_SEND_DATA_TO_SERVER");
                        }
                        else
                            sendIntent = new Intent("com.samsung.android.SDLApps.SDL_SEND_DATA_TO_SERVER");

						sendIntent.putExtra("KEY_THING_ID", sdl_dev.getThingId());
						sendIntent.putExtra("KEY_USER_ID", sdl_dev.getUserId());
						sendIntent.putExtra("KEY_DB_ID", (int) sdl_dev.getDBId());
						sendIntent.putExtra("KEY_ENTER_TAG", enterTag);

						mContext.sendBroadcast(sendIntent);
						return;
					}

                    // Same target as case 1300 but with the after-data action and no enter tag;
                    // the broadcast is sent after the switch.
                    case 1500:
				{
						LogDebug.loge(TAG, "BT_HANDLER_SDL_SEND_INOUT_AFTERDATA_TO_SERVER");

						ConnectedDevItem sdl_dev = (ConnectedDevItem)msg.obj;

						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
							it = new Intent( mContext, SendReceiver.class);
							it.setAction("com.samsung.android.SDLApps.SDL_SEND_AFTERDATA_TO_SERVER");
						}
						else
							it = new Intent("com.samsung.android.SDLApps.SDL_SEND_AFTERDATA_TO_SERVER");

					it.putExtra("KEY_THING_ID", sdl_dev.getThingId());
					it.putExtra("KEY_USER_ID", sdl_dev.getUserId());
					it.putExtra("KEY_DB_ID", (int) sdl_dev.getDBId());
						break;
                    }

                    default:
                        return;
                }
              // Only cases 20 and 1500 break to this shared send; the other cases return after
              // acting.
              mContext.sendBroadcast(it);
              }

        }
    };

    /**
     * Registered only from Android 8 on, in onCreate, and unregistered under the same check in
     * onDestroy.
     */
    BluetoothEventReceiver mBluetoothEventReceiver = null;

    /**
     * Turns app and connection broadcasts into protocol writes and scheduled mHandler messages;
     * most branches look up the tracked connection by address and only log when none exists.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver()
      {
          @Override public void onReceive(Context context, Intent intent)
          {
              String action = intent.getAction();
              String strAddress = "";

              LogDebug.logd(TAG, "mReceiver action : " + action);

            // A door result is forwarded as what 2 only when VALUE is 2 (also the default when the
            // extra is missing), and the device has a tracked connection and a non-empty name.
            if (action.equals("ti.android.ble.common.ACTION_RECV_OPEN_DOOR"))
            {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int nStatus = intent.getIntExtra("VALUE", 2);
                  GattConnection btInfo = getBTDevice((device == null)? "": device.getAddress());

                if(btInfo != null && device != null && device.getName().length() > 0 && nStatus == 2)
                  {
                    mHandler.sendMessage(Message.obtain(mHandler, 2,
                      getRegisteredDevListIndex(device.getAddress()), 0));
                }
                else
                  {
                    LogDebug.logd(TAG, "mReceiver data : " + (device != null ? device.getAddress() : null) + ", " + nStatus);
                }
            }
            else if (action.equals("CONNECTION_STATE"))
              {
                  // STATUS carries a platform ACL action string; only ACL connected and
                  // disconnected are acted on.
                  final String statusMsg       = intent.getStringExtra("STATUS");
                  final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                  String address = (device == null)? "": device.getAddress();
                  GattConnection gattConnection = getBTDevice(address);

                  LogDebug.logd(TAG, "[CONNECTION_STATE] status : " + statusMsg + "(" + (device == null? null:device.getAddress()) +")");

                  if(statusMsg == null)
                  {
                      LogDebug.loge(TAG, "[CONNECTION_STATE] status == null");
                      return;
                  }

                // CONNECTION
                if (statusMsg.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
                  {
                    // Operator order makes this (not registration and discover condition) or
                    // forced discover, always with a tracked connection. attemptCount 1 is what
                    // onConnectionStateChange sets after starting discovery, so discovery is not
                    // started twice; the count still rises and the device becomes mNotifiedDevice.
                    if ((gattConnection != null) && ((getConnectMode() != 1) && DoorServiceUtil.checkDiscoverCondition() || DoorServiceUtil.checkForceDiscover()))
                    {
                        boolean discovered = gattConnection.attemptCount != 1 ? gattConnection.gatt.discoverServices() : false;
                        gattConnection.attemptCount++;
                      LogDebug.logi(TAG, "[mReceiver] discoverServices : " + discovered + "/" + gattConnection.attemptCount );
                        mNotifiedDevice = gattConnection.gatt.getDevice();
                    }

                    BluetoothDevice notified = mNotifiedDevice;
                    LogDebug.logi( TAG,
                          "[mReceiver] ACTION_ACL_CONNECTED : " + ((notified == null)? null: notified.getAddress()) + " | " + ((gattConnection == null)? null: gattConnection.address) +
                          " | " + ((device == null)? null: device.getAddress()) +
                          "(" + ((gattConnection == null)? null: Integer.valueOf(gattConnection.retryCount)) + "/" + ((gattConnection == null)? null: Integer.valueOf(gattConnection.attemptCount)) + ")" );
                    return;
                }

                if (!statusMsg.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
                {
                    return;
                }

                if (mDBManager != null) {
                    if (gattConnection != null) {
                        ConnectedDevItem sdl_dev = mDBManager.connectedMap_dev_get(gattConnection.address);

                        // Only an entry marked ready by a connect callback is removed here, and
                        // ready is cleared first so the same entry is not handled twice.
                        if(gattConnection.ready)
                        {
                            gattConnection.ready = false;

                            if(mBTDeviceList.size() > 0)
                            {
                                try
                                {
                                    LogDebug.logd(TAG, "[BroadcastReceiver] mBTDeviceList.size() : " + mBTDeviceList.size() + " - TimeCheckCode");
                                    if(device != null)
                                    {
                                        mBTDeviceList.remove(device.getAddress());
                                    }
                                    else
                                    {
                                        disconnectBTGatt("");
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // autostart mode
                        if (sdl_dev != null && sdl_dev.getAutoOpenFlag() == 1)
                        {
                            // A door in auto-open mode re-runs the start-up logic at once; any
                            // other door waits 3 s.
                            mHandler.sendEmptyMessage(4);
                        }
                        else
                        {
                            mHandler.sendEmptyMessageDelayed(4, 3000);
                        }
                    } else {
                        if (gattConnection != null && gattConnection.ready)
                        {
                            gattConnection.ready = false;

                            try
                            {
                                LogDebug.logd(TAG, "[BroadcastReceiver] mGattList.size is zero : " + mGatt + " - TimeCheckCode");
                                if(mGatt != null)
                                {
                                    mGatt.close();
                                    mGatt = null;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        LogDebug.logi(TAG, "[CONNECTION_STATE] auto_open_mode_count: " + mDBManager.auto_open_mode_count());
                        // With no tracked connection, the start-up logic runs again only if some
                        // stored door is in auto-open mode.
                        if (mDBManager.auto_open_mode_count() > 0) {
                            mHandler.sendEmptyMessage(4);
                        }
                        LogDebug.loge(TAG, "[CONNECTION_STATE] getBTGatt() == null");
                    }

                    // refresh widget update
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DoorServiceUtil.hasSdlSlot(0))
                    {
                        // From Android 8 the widget gets an explicit intent; the plain disconnect
                        // broadcast below goes out in every case.
                        Intent widget_intent  = new Intent(context, SDLWidget.class);
                        widget_intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                        widget_intent.setAction("ti.android.ble.common.ACTION_ACL_DISCONNECTED");
                        context.sendBroadcast(widget_intent);
                    }

                    Intent oInt = new Intent("ti.android.ble.common.ACTION_ACL_DISCONNECTED");
                    oInt.putExtra(BluetoothDevice.EXTRA_DEVICE, device);

                    LogDebug.logd(TAG, "[BroadcastReceiver] :  send disconnect : " + DoorServiceUtil.hasSdlSlot(0));
                    context.sendBroadcast(oInt);
                }
                else
                {
                    LogDebug.loge(TAG, "[CONNECTION_STATE] mDBManager == null");
                }
            }
            else if (action.equals("SCAN_START_REQ"))
              {
            }
              else if (action.equals("ti.android.ble.common.ACTION_SEND_DEL_DOOR"))
              {
                  LogDebug.logd(TAG, "mReceiver 수신 받음[ACTION_SEND_DEL_DOOR]");
                  int nIndex = intent.getIntExtra("VALUE", -1);

                  // Only slots 0 to 2 are used. The delete tag is written with no user id or thing
                  // object, what 1400 follows after 1 s, and what 1100, which deletes the stored
                  // slot, after 2 s.
                  if (nIndex >= 0 && nIndex < 3)
                {
                      mDelAddress = doorGlobal.MAC_DEVICE_MAC[nIndex];
                      // A null slot address gives index 0; an address not in registeredDevList
                      // gives 3.
                      int nAddressIndex = (mDelAddress == null)? 0: getRegisteredDevListIndex(mDelAddress);
                      DoorLockProtocol.writeDeleteTag(getBTDevice(mDelAddress), null, null);
                      mSelectedDoorIndex = nIndex;

                      mHandler.sendMessageDelayed(mHandler.obtainMessage(1400, nAddressIndex, 0), 1000);
                      mHandler.sendEmptyMessageDelayed(1100, 2000);
                }
            }
            else if(action.equals("ti.android.ble.common.ACTION_SEND_DEL_DOOR_OUT_DEVICE"))
              {
                  LogDebug.logd(TAG, "mReceiver 수신 받음[ACTION_SEND_DEL_DOOR_OUT_DEVICE]");
                  mDelAddress = intent.getStringExtra("ADDRESS");
                  mDelUserId = intent.getStringExtra("USER_ID");
                  mIsMyDevice = intent.getBooleanExtra("MYDEVICE", false);
                  mIsDelDeviceLast = intent.getBooleanExtra("DEL_DEVICE_LAST", false);
                  GattConnection btInfo = getBTDevice(mDelAddress == null ? "" : mDelAddress);
                  int nIndex = btInfo == null? 0 : getRegisteredDevListIndex(mDelAddress);

                    if (btInfo != null && !mDelAddress.equals( "" ) && !mDelUserId.equals( "" ))
                {
                    // Finds the slot that holds this address; if several match, the last one wins.
                    for (int idx = 0; idx < 3; idx++)
                    {
                        if (doorGlobal.MAC_DEVICE_MAC[idx] != null && doorGlobal.MAC_DEVICE_MAC[idx].equals(mDelAddress))
                        {
                            mSelectedDoorIndex = idx;
                        }
                    }

                    DoorLockProtocol.writeDeleteTag(btInfo, mDelUserId, null);
                    // Deleting my own last registration schedules both follow-ups (1400 at 1 s,
                    // 1100 at 2 s); another user's last one schedules only 1400.
                    if (mIsMyDevice && mIsDelDeviceLast)
                    {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(1400, nIndex, 0), 1000);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(1100, nIndex, 0), 2000);
                    }
                    else if (mIsDelDeviceLast)
                    {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(1400, nIndex, 0), 1000);
                    }
                }
                else
                {
                    // door not connected: delete with the stored thing object
                    byte[] Thingobj = intent.getByteArrayExtra("THNGOBJ");

                    // With no tracked connection nIndex is 0, so getBTDeviceAt looks up the first
                    // registered door's connection, which may be null.
                    DoorLockProtocol.writeDeleteTag(getBTDeviceAt(nIndex), mDelUserId, Thingobj);

                    if (mIsDelDeviceLast)
                    {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(1400, nIndex, 0), 1000);
                    }
                }
            }
            else if(action.equals("ti.android.ble.common.ACTION_DEVICE_DOORTHNGREQT"))
              {
                  // VALUE is passed to writeDoorThingReq as its index; ADDRESS selects the
                  // connection.
                  int nIndex = intent.getIntExtra("VALUE", 0);
                strAddress = intent.getStringExtra("ADDRESS");

                  LogDebug.logd(TAG, "mReceiver 수신 받음[ACTION_DEVICE_DOORTHNGREQ]: " + strAddress + "("+nIndex+")");

                  GattConnection btInfo = getBTDevice(strAddress == null ? "" : strAddress);
                    if(btInfo != null)
                {
                        DoorLockProtocol.writeDoorThingReq(btInfo, nIndex);
                    }
                else
                {
                    LogDebug.loge(TAG, "mReceiver 수신 받음[ACTION_DEVICE_DOORTHNGREQ]: gatt null (" + strAddress + ")" );
                }
            }
            else if(action.equals("ACTION_DEVICE_DISCONNECT_ALL"))
              {
                  LogDebug.logd(TAG, "mReceiver 수신 받음[INTENT_ACTION_DEVICE_DISCONNECT_ALL]");
                  disconnectBTGatt("");
            }
            else if (action.equals("nordic.android.ble.common.ACTION_CALL_OPEN_DOOR_IN_TIME"))
              {
                  LogDebug.logd(TAG, "mReceiver 수신 받음[ACTION_CALL_OPEN_DOOR_IN_TIME] from PollingWidget");
                  scanStartWithPollingWidget();
            }
            else if(action.equals("ACTION_TIMESYNC_REQUEST"))
              {
                  // The slot comes from INDEX; an out-of-range slot throws inside the try and
                  // leaves strAddress empty, which makes getBTDevice return null.
                  try { strAddress = doorGlobal.MAC_DEVICE_MAC[intent.getIntExtra("INDEX", 0)]; } catch (Exception e) { e.printStackTrace(); }
                LogDebug.logd(TAG, "mReceiver 수신 받음[INTENT_ACTION_TIMESYNC_REQUEST]  " + strAddress);
                GattConnection btInfo = getBTDevice(strAddress==null? "": strAddress);
                if(btInfo != null)
                    DoorLockProtocol.writeCurrentTime(btInfo, getUserId(btInfo.address));
                else
                  LogDebug.loge(TAG, "mReceiver 수신 받음[INTENT_ACTION_TIMESYNC_REQUEST]: gatt null (" + intent.getIntExtra("INDEX", 0) + ")");
            }
            else if (action.equals("ACTION_ONETIME_REQUEST"))
              {
                // INDEX is passed to the one-time password request; ADDRESS selects the
                // connection.
                int nIndex = intent.getIntExtra("INDEX", 0);
                  strAddress = intent.getStringExtra("ADDRESS");

                LogDebug.logd(TAG, "mReceiver 수신 받음[INTENT_ACTION_ONETIME_REQUEST] " + nIndex + "/2 :" + strAddress);

                GattConnection btInfo = getBTDevice(strAddress==null? "": strAddress);
                if(btInfo != null)
                    DoorLockProtocol.writeOneTimePasswordReq(btInfo, getUserId(btInfo.address), nIndex);
                else
                  LogDebug.loge(TAG, "mReceiver 수신 받음[INTENT_ACTION_ONETIME_REQUEST]: gatt null (" + nIndex + ")");
            }
            else if(action.equals("ACTION_ONETIME_EDIT"))
              {
                  // Type and index are stored in static fields before the write, and DATA selects
                  // the door slot.
                  mOneTimeIndex = intent.getIntExtra("INDEX", 0);
                  mOneTimeType = intent.getIntExtra("TYPE", 0);
                  String sValue = intent.getStringExtra("VALUE");
                  try { strAddress = doorGlobal.MAC_DEVICE_MAC[intent.getIntExtra("DATA", 0)]; } catch (Exception e) { e.printStackTrace(); }

                LogDebug.logd(TAG, "mReceiver 수신 받음[INTENT_ACTION_ONETIME_EDIT] index : " + mOneTimeIndex + ", type : " + mOneTimeType);

                GattConnection btInfo = getBTDevice(strAddress==null? "": strAddress);
                if(btInfo != null)
                    DoorLockProtocol.writeOneTimePassword(btInfo, sValue, mOneTimeType, mOneTimeIndex);
                else
                  LogDebug.loge(TAG, "mReceiver 수신 받음[INTENT_ACTION_ONETIME_EDIT]: gatt null ");
            }
            else if (action.equals("ACTION_CERTIFICATION_CNT_REQUEST"))
              {
                  try { strAddress = doorGlobal.MAC_DEVICE_MAC[intent.getIntExtra("INDEX", 0)]; } catch (Exception e) { e.printStackTrace(); }

                LogDebug.logd(TAG, "mReceiver 수신 받음[INTENT_ACTION_CERTIFICATION_CNT_REQUEST]");

                GattConnection btInfo = getBTDevice(strAddress==null? "": strAddress);
                if(btInfo != null)
                    DoorLockProtocol.writeCertReqCount(btInfo, getUserId(btInfo.address));
                else
                  LogDebug.loge(TAG, "mReceiver 수신 받음[INTENT_ACTION_CERTIFICATION_CNT_REQUEST]: gatt null (" + intent.getIntExtra("INDEX", 0) + ")");
            }
            else if(action.equals("ACTION_CERTIFICATION_REQUEST"))
              {
                  // The certification and enter-list requests below take only the connection
                  // chosen by ADDRESS.
                  strAddress = intent.getStringExtra("ADDRESS");
                LogDebug.logd(TAG, "mReceiver 수신 받음[INTENT_ACTION_CERTIFICATION_REQUEST] left count : " + mCertLeftCount);

                GattConnection btInfo = getBTDevice(strAddress==null? "": strAddress);
                if(btInfo != null)
                    DoorLockProtocol.requestCertList(btInfo);
                else
                  LogDebug.loge(TAG, "mReceiver 수신 받음[INTENT_ACTION_CERTIFICATION_REQUEST]: gatt null ");
            }
            else if (action.equals("ACTION_CERTIFICATION_ENTER_REQUEST"))
              {
                  strAddress = intent.getStringExtra("ADDRESS");
                LogDebug.logd(TAG, "mReceiver 수신 받음[INTENT_ACTION_CERTIFICATION_ENTER_REQUEST] left count : " + mEnterCertLeftCount);

                GattConnection btInfo = getBTDevice(strAddress==null? "": strAddress);
                if(btInfo != null)
                    DoorLockProtocol.requestEnterList(btInfo);
                else
                  LogDebug.loge(TAG, "mReceiver 수신 받음[INTENT_ACTION_CERTIFICATION_ENTER_REQUEST]: gatt null ");
            }
            else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
              {
                LogDebug.logd(TAG, "mReceiver 수신 받음[BluetoothAdapter.ACTION_STATE_CHANGED] - TimeCheckCode");

                  // Only a completed TURNING_ON to ON or TURNING_OFF to OFF change restarts this
                  // service with BT_ON or BT_OFF; any other pair is ignored, and missing extras
                  // default to STATE_OFF, which matches neither pair.
                  final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                                                           BluetoothAdapter.STATE_OFF);
                  final int curState  = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                                           BluetoothAdapter.STATE_OFF);
                  Intent intent1 = new Intent(context, BTConnectionService.class);

                if (prevState == BluetoothAdapter.STATE_TURNING_ON && curState == BluetoothAdapter.STATE_ON)
                {
                    LogDebug.loge(TAG, "curState : BluetoothAdapter.STATE_ON");
                    intent1.setAction("BT_ON");
                }
                else if (prevState == BluetoothAdapter.STATE_TURNING_OFF && curState == BluetoothAdapter.STATE_OFF)
                {
                    LogDebug.loge(TAG, "curState : BluetoothAdapter.STATE_OFF");
                    intent1.setAction("BT_OFF");
                }
                else return;

                try
                {
                    // From Android 8 the service is started through startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        context.startForegroundService(intent1);
                    }
                    else
                    {
                        context.startService(intent1);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            }
        };

    public BTConnectionService()
    {
        new BroadcastReceiver()
        {
            @Override @SuppressLint("NewApi") public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                new Preference(mContext);
                LogDebug.logd(TAG, "[GearStatusChangeReceiver] ConsumerService -------------");
                action.equals("ti.android.ble.common.ACTION_RECV_OPEN_DOOR");
            }
        };
    }

    /**
     * Closes every tracked link (empty address) and then stops scanning.
     */
    public static void disconnectAndStopScan()
    {
        disconnectBTGatt("");
        stopScan();
    }

    /**
     * Opens a 5 s guard window. If no connect callback stops it first, the window ends with
     * isConnectionGuardTimeout set for 30 s, during which scan results reconnect even to addresses
     * that already have an entry.
     */
    public static void startConnectionGuardTimer()
    {
        connectionGuardFlag = true;
        Timer timer = mConnectionGuardTimer;
        if (timer != null)
        {
            timer.cancel();
        }
        mConnectionGuardTimer = new Timer();
        TimerTask guardTask = new TimerTask()
        {
            @Override public void run()
            {
                cancelConnectionGuardTimer();
                isConnectionGuardTimeout = true;
                startGuardTimeoutTimer();
            }
        };
        mConnectionGuardTimer.schedule(guardTask, 5000);
    }

    /**
     * Starts a 600000 ms (ten-minute) window; when it ends, resetGattErrorCount clears the count
     * and the running flag.
     */
    public static void startGattErrorCountTimer()
    {
        isGattErrorCountTimerRunning = true;
        Timer timer = mGattErrorTimer;
        if (timer != null)
        {
            timer.cancel();
        }
        mGattErrorTimer = new Timer();
        TimerTask resetTask = new TimerTask()
        {
            @Override public void run()
            {
                resetGattErrorCount();
            }
        };
        mGattErrorTimer.schedule(resetTask, 600000);
    }

    /**
     * Clears the count and the running flag and cancels the window timer; called on timeout, after
     * a successful connect, and after the error preference is set.
     */
    public static void resetGattErrorCount()
    {
        isGattErrorCountTimerRunning = false;
        gattErrorCount = 0;
        Timer timer = mGattErrorTimer;
        if (timer != null)
        {
            timer.cancel();
        }
    }

    public static void clearUseGear()
    {
        mUseGear = false;
    }

    /**
     * Cancels both guard timers and clears the timeout flag, so the next connectBTGatt can open a
     * fresh guard window.
     */
    public static void stopConnectionGuard()
    {
        cancelConnectionGuardTimer();
        Timer timer = mGuardTimeoutTimer;
        if (timer != null)
        {
            timer.cancel();
        }
        isConnectionGuardTimeout = false;
    }

    /**
     * Stores the gatt with advertised byte 0 as its lastStatus.
     */
    public static int addBTDevice(BluetoothGatt gatt) {
        return addBTDeviceData(gatt, (byte)0);
    }

	/**
	 * Wraps the gatt in a new GattConnection keyed by its address and stores the advertised byte
	 * as lastStatus, replacing any entry for that address. The replace and put branches have the
	 * same effect, and a size of 3 or more is only logged, not refused. Returns the new map size,
	 * or 0 for a null gatt.
	 */
	public static int addBTDeviceData(BluetoothGatt gatt, byte advertiseData)
    {
      if(mBTDeviceList == null)
        {
            mBTDeviceList = new HashMap<>();
    }

        if(mBTDeviceList != null && gatt != null)
        {
            GattConnection btgatt = new GattConnection( gatt );

            btgatt.lastStatus = advertiseData;
            if (mBTDeviceList.get(btgatt.address) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                mBTDeviceList.replace(btgatt.address, btgatt);
            }
            else
            {
                mBTDeviceList.put(btgatt.address, btgatt);
            }

            if(mBTDeviceList.size() >= 3)
            {
                LogDebug.logd(TAG, "[addBTDeviceCount] FAIL mBTDeviceList size : " + mBTDeviceList.size());
            }

            return mBTDeviceList.size();
        }
        else
            {
            return 0;
        }
    }

    /**
     * Stores an existing GattConnection under its address, replacing any entry; returns the map
     * size, or 0 when the argument is null.
     */
    public static int putBTDevice(GattConnection gatt)
    {
      if(mBTDeviceList == null)
        {
            mBTDeviceList = new HashMap<String, GattConnection >();
    }

        if(mBTDeviceList != null && gatt != null)
        {
            if (mBTDeviceList.get(gatt.address) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                mBTDeviceList.replace(gatt.address, gatt);
            }
            else
            {
                mBTDeviceList.put(gatt.address, gatt);
            }

            if(mBTDeviceList.size() >= 3)
            {
                LogDebug.logd(TAG, "[addBTDeviceCount] FAIL mBTDeviceList size : " + mBTDeviceList.size());
            }

            return mBTDeviceList.size();
        }
        else
            {
            return 0;
        }
    }

    /**
     * The index refers to registeredDevList, not to the map: the stored door's address at that
     * position is looked up in mBTDeviceList. Index 3, the not-found value, gives null when three
     * or fewer doors are stored.
     */
    public static GattConnection getBTDeviceAt(int index)
    {
        if (mBTDeviceList != null && index < registeredDevList.size())
        {
            LogDebug.logd(TAG, "[getBTDevice] registeredDevList size : " + registeredDevList.size());
            String address = registeredDevList.get(index).getAddress();
            if (address != null && address.length() != 0)
            {
                return mBTDeviceList.get(address);
            }
        }
        return null;
    }

    /**
     * Connects to the device named by the ADDRESS extra if DoorServiceUtil can resolve it.
     */
    public static void startConnection(Intent intent)
    {
        String address = intent.getStringExtra("ADDRESS");
        LogDebug.logd(TAG, "[startConnection] address : " + address);
        BluetoothDevice device = DoorServiceUtil.getRemoteDevice2(address);
        if (device != null)
        {
            connectBTGatt(device);
        }
    }

    /**
     * Opens an auto-connect GATT link to a door after a series of gates: the guard window, the
     * one-second debounce, an entry already waiting outside registration, and a door already
     * connected in mode 2. Any old entry for the address is closed first, and the new gatt is
     * tracked at once.
     */
    public static void connectBTGatt(final BluetoothDevice device)
    {
        LogDebug.logd(TAG, "[connectBTGatt] isConnecting : " + isConnecting);
        // Opens a guard window only when none is running and no timeout period is active.
        if (!connectionGuardFlag && !isConnectionGuardTimeout)
        {
            startConnectionGuardTimer();
        }
        // startConnectingTimer(1) makes this true for one second, so repeated scan results for the
        // same door within that second start only one connect.
        if (isConnecting)
        {
            LogDebug.loge(TAG, "[connectBTGatt] return due to previous connecting request");
            return;
        }
        startConnectingTimer(1);
        GattConnection gattConnection = null;
        try
        {
            gattConnection = getBTDevice(device == null ? "" : device.getAddress());
            // An existing entry for this device outside registration, while DoorServiceUtil
            // reports no connected GATT, returns without a new connectGatt.
            if (device != null && gattConnection != null && mConnectMode != 1
                    && gattConnection.address.equalsIgnoreCase(device.getAddress()) && DoorServiceUtil.getGattConnectionState() != BluetoothProfile.STATE_CONNECTED)
            {
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // In mode 2, with the door screen running, a device that DoorServiceUtil reports as
        // connected (state 2) is left alone.
        if (gattConnection != null && mConnectMode == 2 && digitalDoorLockActivity.IS_RUNNING
                && DoorServiceUtil.getConnectionState(device != null ? device.getAddress() : "") == 2)
        {
            LogDebug.logi(TAG, "[connectBTGatt] diff device : " + gattConnection.address
                    + ":" + (device == null ? "Null" : device.getAddress()));
            return;
        }
        // Any old entry is closed and removed first, so the map never holds two gatt objects for
        // one address.
        if (gattConnection != null)
        {
            disconnectBTGatt(gattConnection.address);
        }
        if (Application.availableAPILevel >= 21)
        {
            BluetoothGatt gatt;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // autoConnect is true, so the platform keeps the attempt pending; from Android 6,
                // TRANSPORT_LE requests an LE link.
                gatt = device.connectGatt(mContext, true, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            }
            else
            {
                gatt = device.connectGatt(mContext, true, mGattCallback);
            }
            mConnectRetryCount = 0;
            if (gatt != null && gatt.getDevice() != null)
            {
                // Scanning stops while connecting. With the door screen visible, a one-shot timer
                // 2 s later restarts the scan if it is still idle and the door is not connected,
                // first clearing isConnecting when the state reads disconnected (0).
                if (mIsScanning)
                {
                    stopScan();
                    if (digitalDoorLockActivity.IS_RESUME && digitalDoorLockActivity.IS_RUNNING)
                    {
                        new Timer().schedule(new TimerTask()
                        {
                            @Override public void run()
                            {
                                int doorState = DoorServiceUtil.getGattConnectionState();
                                if (!mIsScanning && doorState != 2)
                                {
                                    if (doorState == 0)
                                    {
                                        LogDebug.logd(TAG, "[disconnectBTGatt] device : " + (device == null ? "Null" : device.getAddress()));
                                        isConnecting = false;
                                        if (device != null && mConnectMode == 2
                                                && (!digitalDoorLockActivity.IS_RESUME || !digitalDoorLockActivity.IS_RUNNING))
                                        {
                                            disconnectBTGatt(device.getAddress());
                                        }
                                    }
                                    startScanWithFilter(getUseFilter());
                                }
                            }
                        }, 2000);
                    }
                }
                // The gatt is tracked right after connectGatt, with the advertised byte from the
                // last scan result.
                addBTDeviceData(gatt, mAdvertiseData);
                if (gatt != null)
                {
                    LogDebug.logi(TAG, "[connectBTGatt] connectGatt mGatt : " + gatt.getDevice().getName() + "["
                            + gatt.getDevice().getAddress() + "](" + (int) mAdvertiseData + ") - TimeCheckCode");
                }
            }
        }
        else
        {
            // Below API 21 the connect is posted to the main looper and follows the same steps
            // without the state check in the timer.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override public void run()
                {
                    BluetoothGatt gatt = device.connectGatt(mContext, true, mGattCallback);
                    mConnectRetryCount = 0;
                    if (gatt != null && gatt.getDevice() != null)
                    {
                        if (mIsScanning)
                        {
                            stopScan();
                            if (digitalDoorLockActivity.IS_RESUME && digitalDoorLockActivity.IS_RUNNING)
                            {
                                new Timer().schedule(new TimerTask()
                                {
                                    @Override public void run()
                                    {
                                        if (!mIsScanning)
                                        {
                                            startScanWithFilter(getUseFilter());
                                        }
                                    }
                                }, 2000);
                            }
                        }
                        addBTDeviceData(gatt, mAdvertiseData);
                        if (gatt != null)
                        {
                            LogDebug.logi(TAG, "[connectBTGatt] connectGatt mGatt : " + gatt.getDevice().getName() + "["
                                    + gatt.getDevice().getAddress() + "]");
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts an API 21 scan with mode and filters chosen from mConnectMode, mUseFilter and app
     * state; any exception is caught and only printed.
     */
    public static void scanStart(ScanCallback callback)
    {
        try
        {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothAdapter adapter = mBluetoothManager.getAdapter();
            BluetoothLeScanner bluetoothLeScanner;
            // Registration takes the scanner from BluetoothManager's adapter, other modes from the
            // default adapter.
            if (mConnectMode != 1)
            {
                bluetoothLeScanner = defaultAdapter.getBluetoothLeScanner();
            }
            else
            {
                bluetoothLeScanner = adapter.getBluetoothLeScanner();
            }
            if (defaultAdapter == null)
            {
                LogDebug.loge(TAG, "[scanStart] btAdapter == null");
                return;
            }
            if (bluetoothLeScanner == null)
            {
                LogDebug.loge(TAG, "[scanStart] btLeScanner == null");
                return;
            }
            if (callback == null)
            {
                LogDebug.loge(TAG, "[scanStart] mScanCallback == null");
                return;
            }
            List<ScanFilter> filters = new ArrayList<>();
            // Low latency is the default; a background scan outside registration, with auto
            // connection off and no gear or widget polling, drops to balanced.
            mScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
            boolean autoConnection = new Preference(mContext).get_PREF_KEY_AUTOCONNECTION();
            if (mDBManager != null)
            {
                boolean foreground = AppProcessUtill.isForeground(mContext, digitalDoorLockActivity.class.getCanonicalName());
                LogDebug.logi(TAG, "[scanStart] isForegroundC/Filter : " + foreground + "/" + mUseFilter);
                if (mConnectMode != 1 && !autoConnection && !foreground && !mUsePollingWidget && !mUseGear)
                {
                    mScanMode = ScanSettings.SCAN_MODE_BALANCED;
                }
            }
            ScanSettings.Builder builder = new ScanSettings.Builder();
            if (DoorServiceUtil.checkDiscoverCondition())
            {
                int sdkInt = Build.VERSION.SDK_INT;
            }
            ScanSettings settings = builder.setScanMode(mScanMode).build();
            LogDebug.loge(TAG, "[scanStart] startScan()  - TimeCheckCode");
            mScanStartTime = LocalDateTime.now();
            if (mConnectMode != 1)
            {
                if (mUseFilter)
                {
                    // One filter per stored door slot; in mode 6 the loop jumps to CURRENT_INDEX
                    // and breaks after it, so only the current door is filtered. A slot with no
                    // MAC of at least 17 characters adds no filter, and with no filters at all the
                    // scan runs unfiltered.
                    UUID[] uuids = new UUID[3];
                    for (int idx = 0; idx < 3; idx++)
                    {
                        if (mConnectMode == 6)
                        {
                            idx = digitalDoorLockActivity.CURRENT_INDEX;
                        }
                        String mac = doorGlobal.MAC_DEVICE_MAC[idx];
                        if (mac != null && mac.length() >= 17)
                        {
                            // service uuid advertised by the door, built from its MAC address
                            String uuidString = mac.substring(0, 2) + mac.substring(3, 5) + mac.substring(6, 8)
                                    + mac.substring(9, 11) + "-" + mac.substring(12, 14) + mac.substring(15, 17)
                                    + "-6B63-6F4C-207472616D53";
                            // Example: MAC AA:BB:CC:DD:EE:FF gives
                            // AABBCCDD-EEFF-6B63-6F4C-207472616D53; the first two groups are the
                            // MAC digits without colons and the rest is fixed.
                            uuids[idx] = UUID.fromString(uuidString);
                            ParcelUuid uuid = new ParcelUuid(uuids[idx]);
                            LogDebug.logd(TAG, "[scanStart] UseFilter uuid : " + uuidString + "(" + mFilterInfo + ")");
                            filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
                        }
                        if (mConnectMode == 6)
                        {
                            break;
                        }
                    }
                }
                LogDebug.logd(TAG, "[scanStart] not reg cnt : " + filters.size() + "/" + settings.toString());
                bluetoothLeScanner.startScan(filters, settings, callback);
            }
            else
            {
                // In registration the name filters apply only on API 24 to 26 and when
                // DoorServiceUtil has not disabled them; otherwise the scan is unfiltered and the
                // callback checks names itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O && !DoorServiceUtil.isFilterDisabled())
                {
                    filters.add(new ScanFilter.Builder().setDeviceName("SmartDoorLock").build());
                    filters.add(new ScanFilter.Builder().setDeviceName("SmartDoorLock_V2").build());
                    filters.add(new ScanFilter.Builder().setDeviceName("SmartDoorLock_V3").build());
                }
                bluetoothLeScanner.startScan(filters, settings, callback);
                LogDebug.logd(TAG, "[scanStart] name cnt : " + filters.size() + "/" + settings.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds a door unless the same address and user id are already present. When three are stored
     * the list is reloaded from the DB and checked again, and any entry with the same address but
     * another user is removed before adding, so an address appears once.
     */
    public static void addRegisteredDev(RegisteredDevice device)
    {
        if (indexOfRegisteredDev(device) >= 0)
        {
            return;
        }
        if (registeredDevList.size() >= 3)
        {
            loadRegisteredDevList();
        }
        if (registeredDevList.size() >= 3)
        {
            return;
        }
        removeRegisteredDev(device.getAddress());
        registeredDevList.add(device);
    }

    /**
     * Keeps the filter choice for later restarts (what 5 and the polling timers) and starts a scan
     * without stopping a running one.
     */
    public static void startScanWithFilter(Boolean useFilter)
    {
        mUseFilter = useFilter;
        reScanStart();
    }

    /**
     * Removes the entries whose address matches, ignoring case.
     */
    public static void removeRegisteredDev(String address)
    {
        ArrayList<RegisteredDevice> list = registeredDevList;
        if (list != null && list.size() > 0)
        {
            for (int idx = 0; idx < registeredDevList.size(); idx++)
            {
                RegisteredDevice device = registeredDevList.get(idx);
                if (device != null && device.getAddress().equalsIgnoreCase(address))
                {
                    registeredDevList.remove(idx);
                }
            }
        }
    }

    /**
     * Decides after start-up or a disconnect whether to connect, scan or drop links. With auto
     * connection on and outside registration it handles the first auto-open door; otherwise it
     * drops all links when the door screen is not running, or starts an unfiltered scan.
     * Exceptions are caught and printed.
     */
    public static void doInitialOperation(boolean isInit, boolean isConnect)
    {
        LogDebug.logd(TAG, "[doInitialOperation] : " + isInit + " : " + isConnect);
        try
        {
            if (mDBManager == null && mContext != null)
            {
                mDBManager = DBManager.getInstance(mContext);
            }
            if (mDBManager == null)
            {
                LogDebug.logi(TAG, "[doInitialOperation] mDBManager = null (" + mContext + " : " + mDBManager + " )");
                return;
            }

            Preference preference = new Preference(mContext);
            // Only the first stored door with auto-open flag 1 is handled; the method returns
            // after it.
            if (preference.get_PREF_KEY_AUTOCONNECTION() && mConnectMode != 1)
            {
                // isInit reloads MAC addresses and moves a fresh mode 0 into mode 2 when not
                // scanning.
                if (isInit)
                {
                    CommonUtil.readMacAddressForDevice(preference);
                    if (!mIsScanning && mConnectMode == 0)
                    {
                        setConnectMode(2);
                    }
                    LogDebug.logd(TAG, "[doInitialOperation] dev_size : " + mDBManager.connectedList_dev_size());
                }
                if (mDBManager.connectedList_dev_size() > 0)
                {
                    for (int idx = 0; idx < mDBManager.connectedList_dev_size(); idx++)
                    {
                        ConnectedDevItem item = mDBManager.connectedList_dev_get(idx);
                        if (item == null || item.getAutoOpenFlag() != 1)
                        {
                            continue;
                        }
                        item.getAddress();
                        mNickName = item.getNickName();
                        CommonUtil.isPollingDoor(item.getFName());
                        // An already connected GATT link suppresses a new connect, but the scan
                        // below still restarts.
                        if (isConnect && DoorServiceUtil.getGattConnectionState() == BluetoothProfile.STATE_CONNECTED)
                        {
                            isConnect = false;
                        }
                        BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(item.getAddress());
                        if (remoteDevice == null)
                        {
                            return;
                        }
                        GattConnection gattConnection = getBTDevice(remoteDevice.getAddress());
                        // A door that already has a tracked connection gets only a filtered scan
                        // restart.
                        if (gattConnection != null)
                        {
                            BluetoothDevice device = gattConnection.gatt.getDevice();
                            if (device != null && device.getAddress().equalsIgnoreCase(remoteDevice.getAddress()))
                            {
                                LogDebug.logd(TAG, "[doInitialOperation] isScanning : " + mIsScanning);
                                if (mIsScanning)
                                {
                                    return;
                                }
                                AppProcessUtill.isForeground(mContext, digitalDoorLockActivity.class.getCanonicalName());
                                startScanWithFilter(true);
                                return;
                            }
                        }
                        LogDebug.logd(TAG, "[doInitialOperation] ( " + isConnect + " : " + mUsePollingWidget + " : " + mUseGear + " )");
                        // No direct connect is made during gear or widget polling; scan results
                        // drive those connects.
                        if (isConnect && !mUsePollingWidget && !mUseGear)
                        {
                            connectBTGatt(remoteDevice);
                            startConnectionGuardTimer();
                        }
                        if (mIsScanning)
                        {
                            return;
                        }
                        // Always true here, since this block runs only outside registration, so
                        // the per-door UUID filter is used.
                        startScanWithFilter(mConnectMode != 1);
                        return;
                    }
                }
                return;
            }
            // With auto connection off, outside registration and with the door screen not running,
            // every link is dropped; otherwise an unfiltered scan starts if none is running.
            if (mConnectMode != 1 && !digitalDoorLockActivity.IS_RUNNING)
            {
                disconnectAll();
                return;
            }
            if (mIsScanning)
            {
                return;
            }
            startScanWithFilter(false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Legacy scan for API levels below 21; returns startLeScan's result, or false on a missing
     * adapter or callback or an exception.
     */
    public static boolean scanStartLe(BluetoothAdapter.LeScanCallback callback)
    {
        boolean started = false;
        try
        {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter == null)
            {
                LogDebug.loge(TAG, "[scanStart] btAdapter == null");
                return false;
            }
            if (callback == null)
            {
                LogDebug.loge(TAG, "[scanStart] mLeScanCallback == null");
                return false;
            }
            LogDebug.logi(TAG, "[scanStart] startScan()  - TimeCheckCode");
            mScanStartTime = LocalDateTime.now();
            LogDebug.logi(TAG, "[scanStart] digitalDoorLockActivity.IS_RESUME : " + digitalDoorLockActivity.IS_RESUME
                    + ", digitalDoorLockActivity.IS_RUNNING : " + digitalDoorLockActivity.IS_RUNNING);
            started = defaultAdapter.startLeScan(callback);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return started;
    }

    /**
     * Position of the entry matching both address and user id (ignoring case), or -1.
     */
    public static int indexOfRegisteredDev(RegisteredDevice device)
    {
        ArrayList<RegisteredDevice> list = registeredDevList;
        if (list != null && list.size() > 0)
        {
            for (int idx = 0; idx < registeredDevList.size(); idx++)
            {
                RegisteredDevice item = registeredDevList.get(idx);
                if (item.getAddress().equalsIgnoreCase(device.getAddress()) && item.getUserId().equalsIgnoreCase(device.getUserId()))
                {
                    return idx;
                }
            }
        }
        return -1;
    }

    public static void setConnectMode(int mode)
    {
        mConnectMode = mode;
    }

    /**
     * Stops the legacy scan; a missing adapter or callback is only logged.
     */
    public static void scanStopLe(BluetoothAdapter.LeScanCallback callback)
    {
        try
        {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter == null)
            {
                LogDebug.loge(TAG, "[scanStop] btAdapter == null");
                return;
            }
            if (callback == null)
            {
                LogDebug.loge(TAG, "[scanStop] mLeScanCallback == null");
                return;
            }
            defaultAdapter.stopLeScan(callback);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops the API 21 scan started with the same callback; exceptions are caught and printed.
     */
    @TargetApi(21)
    public static void scanStop(ScanCallback callback)
    {
        LogDebug.loge(TAG, "[scanStop] TimeCheckCode");
        try
        {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner bluetoothLeScanner = defaultAdapter.getBluetoothLeScanner();
            if (defaultAdapter == null)
            {
                LogDebug.loge(TAG, "[scanStop] btAdapter == null");
                return;
            }
            if (bluetoothLeScanner == null)
            {
                LogDebug.loge(TAG, "[scanStop] btLeScanner == null");
                return;
            }
            if (callback == null)
            {
                LogDebug.loge(TAG, "[scanStop] callback == null");
                return;
            }
            bluetoothLeScanner.stopScan(callback);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes and forgets one link, or every tracked link when the address is empty or null or in
     * registration mode. Each closed gatt is disconnected, closed and removed, and the map is
     * cleared when the count reaches 0.
     */
    public static void disconnectBTGatt(String address)
    {
        if (mBTDeviceList == null)
        {
            LogDebug.loge(TAG, "[disconnectBTGatt] mBTDeviceList == null");
            return;
        }
        LogDebug.logi(TAG, "[disconnectBTGatt] mBTDeviceList.size() 0 : " + mBTDeviceList.size() + " - TimeCheckCode/" + address);
        int size = mBTDeviceList.size();
        try
        {
            List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            BluetoothDevice device = null;
            // disconnect all devices in registration mode or when no address is given
            boolean disconnectAll = mConnectMode == 1 || address == null || address.length() == 0;
            // The matching connected device is only logged; the links closed come from
            // mBTDeviceList, not from the connected list.
            for (BluetoothDevice connected : connectedDevices)
            {
                if (!disconnectAll && (connected == null || !connected.getAddress().equalsIgnoreCase(address)))
                {
                    continue;
                }
                device = connected;
                break;
            }
            String[] addresses;
            if (disconnectAll)
            {
                // toArray with a length-3 array pads with null when fewer keys exist, e.g. one key
                // gives [addr, null, null]; the null check below skips the padding.
                addresses = mBTDeviceList.keySet().toArray(new String[3]);
            }
            else
            {
                addresses = new String[]{address};
            }
            LogDebug.logd(TAG, "[disconnectBTGatt] mBTDeviceList.size() 1 : " + device + " / " + disconnectAll + " / " + addresses.length);
            for (String key : addresses)
            {
                if (key != null && key.length() != 0 && mBTDeviceList.containsKey(key))
                {
                    BluetoothGatt gatt = mBTDeviceList.get(key).gatt;
                    if (gatt != null)
                    {
                        // Outside registration, any reliable write in progress is aborted before
                        // the disconnect.
                        if (mConnectMode != 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        {
                            gatt.abortReliableWrite();
                        }
                        gatt.disconnect();
                        gatt.close();
                    }
                    mBTDeviceList.remove(key);
                    // size counts down from the starting map size; at 0 or below the map is
                    // cleared as well.
                    size--;
                }
            }
            LogDebug.logd(TAG, "[disconnectBTGatt] mBTDeviceList.size() 2 : " + mBTDeviceList.size());
            if (size <= 0)
            {
                mBTDeviceList.clear();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * With check true, returns true while now is at or before mPollingEndTime and clears an
     * expired end time; with check false, or no window set, returns false.
     */
    public static boolean isPollingTime(boolean check)
    {
        if (check)
        {
            LocalDateTime endTime = mPollingEndTime;
            if (endTime != null)
            {
                if (!endTime.isBefore(LocalDateTime.now()))
                {
                    return true;
                }
                mPollingEndTime = null;
            }
        }
        return false;
    }

    /**
     * Tracked connection for the exact address string, or null for a null or empty address or an
     * unknown one.
     */
    public static GattConnection getBTDevice(String address)
    {
        if (mBTDeviceList != null && address != null && address.length() != 0)
        {
            LogDebug.logi(TAG, "[getBTDevice] mBTDeviceList size : " + mBTDeviceList.size() + "/" + address);
            return mBTDeviceList.get(address);
        }
        return null;
    }

    /**
     * Sets isConnecting and schedules its reset after the given seconds, cancelling any earlier
     * reset timer.
     */
    public static void startConnectingTimer(int seconds)
    {
        isConnecting = true;
        Timer timer = mConnectingTimer;
        if (timer != null)
        {
            timer.cancel();
        }
        mConnectingTimer = new Timer();
        TimerTask resetTask = new TimerTask()
        {
            @Override public void run()
            {
                isConnecting = false;
            }
        };
        mConnectingTimer.schedule(resetTask, seconds * 1000);
    }

    /**
     * Gatt of the tracked connection for the address, or null when there is none.
     */
    public static BluetoothGatt getBTGatt(String address)
    {
        if (mBTDeviceList != null && address != null && address.length() != 0)
        {
            LogDebug.logi(TAG, "[getBTDevice] mBTDeviceList size : " + mBTDeviceList.size() + "/" + address);
            GattConnection gattConnection = mBTDeviceList.get(address);
            return (gattConnection == null) ? null : gattConnection.gatt;
        }
        return null;
    }

    /**
     * Schedules three checks at mKeepScanSeconds / 4 seconds apart, using integer division: 8 s
     * gives 2000, 4000 and 6000 ms, and 7 s gives 1000, 2000 and 3000 ms. Each check restarts the
     * filtered scan when no door is GATT-connected (state 2); the first two run for gear or widget
     * polling, the third only for the widget. Earlier timers are cancelled first, so a new polling
     * run replaces the old checks.
     */
    private static void startCheckPollingTimer()
    {
        Timer timer1 = mPollingCheckTimer1;
        if (timer1 != null)
        {
            timer1.cancel();
        }
        mPollingCheckTimer1 = new Timer();
        Timer timer2 = mPollingCheckTimer2;
        if (timer2 != null)
        {
            timer2.cancel();
        }
        mPollingCheckTimer2 = new Timer();
        Timer timer3 = mPollingCheckTimer3;
        if (timer3 != null)
        {
            timer3.cancel();
        }
        mPollingCheckTimer3 = new Timer();
        TimerTask firstCheck = new TimerTask()
        {
            @Override public void run()
            {
                if (mUsePollingWidget || mUseGear)
                {
                    if (DoorServiceUtil.getGattConnectionState() != 2)
                    {
                        if (mIsScanning)
                        {
                            try
                            {
                                stopScan();
                                Thread.sleep(20);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        startScanWithFilter(Boolean.valueOf(true));
                    }
                    LogDebug.logd(TAG, "[StartCheckStartPollingTimer] check mUsePollingWidget");
                }
            }
        };
        mPollingCheckTimer1.schedule(firstCheck, mKeepScanSeconds / 4 * 1000);
        TimerTask secondCheck = new TimerTask()
        {
            @Override public void run()
            {
                if (mUsePollingWidget || mUseGear)
                {
                    if (DoorServiceUtil.getGattConnectionState() != 2)
                    {
                        if (mIsScanning)
                        {
                            try
                            {
                                stopScan();
                                Thread.sleep(20);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        startScanWithFilter(Boolean.valueOf(true));
                    }
                    LogDebug.logd(TAG, "[StartCheckStartPollingTimer] check2 mUsePollingWidget");
                }
            }
        };
        mPollingCheckTimer2.schedule(secondCheck, mKeepScanSeconds / 4 * 2000);
        TimerTask thirdCheck = new TimerTask()
        {
            @Override public void run()
            {
                if (mUsePollingWidget)
                {
                    if (DoorServiceUtil.getGattConnectionState() != 2)
                    {
                        if (mIsScanning)
                        {
                            stopScan();
                        }
                        startScanWithFilter(Boolean.valueOf(true));
                    }
                    LogDebug.loge(TAG, "[scanStartWithPollingWidget] check3 mUsePollingWidget");
                }
            }
        };
        mPollingCheckTimer3.schedule(thirdCheck, mKeepScanSeconds / 4 * 3000);
    }

    /**
     * Position of the address in registeredDevList, ignoring case; 3 when the list is null or
     * empty or the address is not found, and 0 when the list has entries but the address is null
     * or empty. Callers pass it as a message arg1, and mHandler maps values above the map size to
     * 0.
     */
    public static int getRegisteredDevListIndex(String address)
    {
        ArrayList<RegisteredDevice> list = registeredDevList;
        if (list != null && list.size() != 0)
        {
            if (address != null && address.length() != 0)
            {
                LogDebug.logd(TAG, "[getRegisteredDevListIndex] registeredDevList size : " + registeredDevList.size());
                if (registeredDevList.size() > 0)
                {
                    for (int idx = 0; idx < registeredDevList.size(); idx++)
                    {
                        try
                        {
                            LogDebug.logd(TAG, registeredDevList.get(idx).getAddress());
                            if (registeredDevList.get(idx).getAddress().equalsIgnoreCase(address))
                            {
                                return idx;
                            }
                        }
                        catch (Exception ignored) {}
                    }
                }
                return 3;
            }
            return 0;
        }
        return 3;
    }

    /**
     * Puts the service in the foreground with a notification whose behaviour depends on the auto
     * gear setting read from the DB.
     */
    private void startForegroundNotification()
    {
        String packageName = getPackageName();
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_notification);
        DBManager manager = mDBManager;
        mAutoGearUse = CommonUtil.getAutoGearUseFromDBManager(manager, true, true);
        views.setTextViewText(R.id.tv_widget_notification2, "App is running in background = BT1");
        LogDebug.loge(TAG, "[StartForeground] : " + mAutoGearUse);
        // From Android 8 a silent channel (importance none, hidden on the lock screen) is created.
        // The notification stays ongoing only with auto gear use on; otherwise startForeground is
        // followed at once by stopForeground(true), which removes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(packageName, "BT Background Service", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent activity = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            try
            {
                Notification.Builder builder = new Notification.Builder(this, packageName);
                Notification notification = builder.setOngoing(mAutoGearUse)
                        .setSmallIcon(R.drawable.launcher_72_2)
                        .setContentText(getString(R.string.backgrounddisplay))
                        .setCategory("service").setAutoCancel(!mAutoGearUse).setContentIntent(activity).build();
                startForeground(getNotificationId(), notification);
                if (!mAutoGearUse)
                {
                    stopForeground(true);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Before Android 8 the service always stays in the foreground with an ongoing
            // notification.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, packageName);
            builder.setOngoing(true);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.launcher_72_2);
            builder.setContentTitle(getString(R.string.backgrounddisplay));
            builder.setPriority(1);
            builder.setCategory("service");
            Notification notification = builder.build();
            startForeground(getNotificationId(), notification);
        }
    }

    /**
     * Registration returns mRegUserId for any address. Otherwise it returns the user id stored for
     * the address in registeredDevList (ignoring case), or an empty string, which the scan
     * callbacks treat as not registered.
     */
    public static String getUserId(String address)
    {
        if (mConnectMode == 1)
        {
            return mRegUserId;
        }
        ArrayList<RegisteredDevice> list = registeredDevList;
        if (list != null && list.size() > 0)
        {
            for (int idx = 0; idx < registeredDevList.size(); idx++)
            {
                RegisteredDevice device = registeredDevList.get(idx);
                if (device.getAddress().equalsIgnoreCase(address))
                {
                    return device.getUserId();
                }
            }
        }
        return "";
    }

    static Boolean getUseFilter()
    {
        return mUseFilter;
    }

    /**
     * Drops any tracked link for the address and reconnects to the bonded device with that
     * address. The new gatt is tracked whether or not connect() succeeds.
     */
    public static void reconnectBondedDevice(String address)
    {
        try
        {
            if (mBTDeviceList != null && mBTDeviceList.size() != 0 && mBTDeviceList.containsKey(address))
            {
                mBTDeviceList.get(address).gatt.close();
                mBTDeviceList.remove(address);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        DBManager manager = mDBManager;
        BluetoothGatt gatt = null;
        BluetoothDevice device = null;
        // Bonded devices are searched only when the DB holds doors; the address must match
        // exactly, case included, and the last match wins.
        if (manager != null && manager.connectedList_dev_size() > 0)
        {
            int count = 0;
            for (BluetoothDevice bonded : mBluetoothAdapter.getBondedDevices())
            {
                if (bonded.getAddress().equals(address))
                {
                    device = bonded;
                }
                count++;
                LogDebug.logd(TAG, "[scanStart] bond device(" + count + ") : " + bonded.getName() + "(" + bonded.getAddress()
                        + ") : " + device);
            }
        }
        if (device != null)
        {
            try
            {
                gatt = device.connectGatt(mContext, true, mGattCallback);
                if (gatt.connect())
                {
                    LogDebug.logd(TAG, "connect.");
                }
                else
                {
                    LogDebug.logd(TAG, "connect fail");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            addBTDevice(gatt);
        }
    }

    public static void refresh() {}

    /**
     * Rebuilds registeredDevList from the DB: the list is cleared, the DB cache is reset and
     * reloaded, and one RegisteredDevice is added per stored door, with no cap here.
     * registeredDevList must already exist, which onCreate ensures.
     */
    public static void loadRegisteredDevList()
    {
        registeredDevList.clear();
        ArrayList<ConnectedDevItem> list = new ArrayList<>();
        DBManager manager = mDBManager;
        if (manager != null)
        {
            manager.clear_all();
            mDBManager.doorlock_dev_loadfromDB();
            list = mDBManager.connectedList_getAll();
        }
        if (list != null)
        {
            for (int idx = 0; idx < list.size(); idx++)
            {
                ConnectedDevItem item = list.get(idx);
                registeredDevList.add(new RegisteredDevice(item.getIconIndex(), item.getAddress(), item.getUserId()));
            }
        }
    }

    /**
     * Cancels the 5 s guard timer and clears its flag; a timeout period already running is left
     * alone.
     */
    public static void cancelConnectionGuardTimer()
    {
        Timer timer = mConnectionGuardTimer;
        if (timer != null)
        {
            timer.cancel();
        }
        connectionGuardFlag = false;
    }

    /**
     * With stored doors, stops the scan and closes every link; with none, registration mode only
     * stops the scan. Nothing happens while mDBManager is null.
     */
    public static void disconnectAll()
    {
        DBManager manager = mDBManager;
        if (manager != null)
        {
            if (manager.connectedList_dev_size() > 0)
            {
                stopScan();
                disconnectBTGatt("");
            }
            else if (mConnectMode == 1)
            {
                stopScan();
            }
        }
    }

    /**
     * Asks the adapter to turn on and busy-waits on the calling thread until it reports STATE_ON.
     */
    @SuppressLint("WrongConstant")
    public static void enableBLEAdapter()
    {
        mBluetoothAdapter.enable();
        while (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {}
        LogDebug.logd(TAG, "enableBLEAdapter  : " + mBluetoothAdapter.getScanMode());
    }

    /**
     * First tracked connection whose device BluetoothManager reports as GATT-connected; HashMap
     * order is unspecified, so with several connected devices any one may be returned.
     */
    public static GattConnection getBTDeviceConnected()
    {
        HashMap<String, GattConnection> list = mBTDeviceList;
        if (list == null)
        {
            return null;
        }
        for (String key : list.keySet().toArray(new String[3]))
        {
            GattConnection gattConnection = mBTDeviceList.get(key);
            if (gattConnection != null)
            {
                BluetoothDevice device = gattConnection.gatt.getDevice();
                if (device != null)
                {
                    BluetoothManager manager = mBluetoothManager;
                    if (manager != null && manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)
                    {
                        return gattConnection;
                    }
                }
            }
        }
        LogDebug.logd(TAG, "[getBTDeviceConnected] registeredDevList size : " + registeredDevList.size());
        return null;
    }

    /**
     * Number of tracked connections, 0 when the map is null or empty.
     */
    public static int getBTDeviceCount()
    {
        HashMap<String, GattConnection> list = mBTDeviceList;
        if (list != null && list.size() != 0)
        {
            return mBTDeviceList.size();
        }
        return 0;
    }

    public static int getConnectMode()
    {
        return mConnectMode;
    }

    /**
     * Derived once from the clock as millis modulo 10000, e.g. a time ending in ...73456 gives
     * 3456; a result of 0 leaves the field unset, so the next call computes a new id.
     */
    public static int getNotificationId()
    {
        if (mNotificationId == 0)
        {
            mNotificationId = (int) (System.currentTimeMillis() % 10000L);
        }
        return mNotificationId;
    }

    public static boolean isScanning()
    {
        return mIsScanning;
    }

    public static boolean isUseFilter()
    {
        return mUseFilter;
    }

    /**
     * Registers mReceiver for the app's actions: not exported from Android 13, and behind a
     * package permission before that. The open-door result action is also registered with
     * LocalBroadcastManager so in-process local broadcasts reach it; onDestroy unregisters both.
     */
    private void registerReceivers()
    {
        IntentFilter filter = new IntentFilter("ti.android.ble.common.ACTION_RECV_OPEN_DOOR");
        filter.addAction("ti.android.ble.common.ACTION_SEND_DEL_DOOR");
        filter.addAction("ti.android.ble.common.ACTION_SEND_DEL_DOOR_OUT_DEVICE");
        filter.addAction("ACTION_DEVICE_DISCONNECT_ALL");
        filter.addAction("ti.android.ble.common.ACTION_DEVICE_DOORTHNGREQT");
        filter.addAction("nordic.android.ble.common.ACTION_CALL_OPEN_DOOR_IN_TIME");
        filter.addAction("CONNECTION_STATE");
        filter.addAction("SCAN_START_REQ");
        filter.addAction("ACTION_ONETIME_REQUEST");
        filter.addAction("ACTION_ONETIME_EDIT");
        filter.addAction("ACTION_CERTIFICATION_CNT_REQUEST");
        filter.addAction("ACTION_CERTIFICATION_REQUEST");
        filter.addAction("ACTION_CERTIFICATION_ENTER_REQUEST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        IntentFilter localFilter = new IntentFilter("ti.android.ble.common.ACTION_RECV_OPEN_DOOR");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, localFilter);
    }

    /**
     * Routes the platform adapter and device broadcasts to a BluetoothEventReceiver.
     */
    private void registerBluetoothEventReceiver()
    {
        mBluetoothEventReceiver = new BluetoothEventReceiver();
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.UUID");
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        filter.addAction("android.bluetooth.device.action.FOUND");
        filter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
        registerReceiver(mBluetoothEventReceiver, filter);
    }

    /**
     * Clears isConnectionGuardTimeout after 30 s, replacing any earlier timer.
     */
    public static void startGuardTimeoutTimer()
    {
        Timer timer = mGuardTimeoutTimer;
        if (timer != null)
        {
            timer.cancel();
        }
        mGuardTimeoutTimer = new Timer();
        TimerTask resetTask = new TimerTask()
        {
            @Override public void run()
            {
                isConnectionGuardTimeout = false;
            }
        };
        mGuardTimeoutTimer.schedule(resetTask, 30000);
    }

    /**
     * Turns the adapter off and on again, busy-waiting on the calling thread for STATE_OFF and
     * then STATE_ON.
     */
    public static void restartBLEAdapter()
    {
        mBluetoothAdapter.cancelDiscovery();
        if (mBluetoothAdapter.isEnabled())
        {
            LogDebug.logi(TAG, "Restarting BLEAdapter");
            mBluetoothAdapter.disable();
            while (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {}
        }
        mBluetoothAdapter.enable();
        while (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {}
        LogDebug.logi(TAG, "BLEAdapter (Re)started - TimeCheckCode");
    }

    /**
     * Marks scanning before the call, so mIsScanning is true even if the start fails; registration
     * resets the edit-add try count so message 21 can fire again. The API 21 scanner or the legacy
     * one is picked by SDK level.
     */
    protected static void reScanStart()
    {
        mIsScanning = true;
        if (mConnectMode == 1)
        {
            mEditAddTryCount = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            scanStart(mScanCallback);
        }
        else
        {
            scanStartLe(mLeScanCallback);
        }
    }

    /**
     * Opens a gear polling window of mKeepScanSeconds: restarts the scan with the UUID filter and
     * schedules the in-window checks.
     */
    public static void scanStartWithGear()
    {
        mPollingEndTime = LocalDateTime.now();
        mPollingEndTime = mPollingEndTime.plusSeconds(mKeepScanSeconds);
        // Assignment chain: mUseGear becomes true and useFilter holds the same true.
        Boolean useFilter = mUseGear = true;
        // A running scan is stopped first, with a 20 ms pause, so the restart uses the new filter.
        if (mIsScanning)
        {
            try
            {
                GattConnection gattConnection = getBTDevice(GlobalConstants.POLLING_OPEN_MAC == null ? "" : GlobalConstants.POLLING_OPEN_MAC);
                if (gattConnection != null && !gattConnection.address.equalsIgnoreCase(GlobalConstants.POLLING_OPEN_MAC))
                {
                    disconnectAndStopScan();
                }
                else
                {
                    stopScan();
                }
                Thread.sleep(20);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        startScanWithFilter(useFilter);
        LogDebug.logd(TAG, "[scanStartWithGear] call StartCheckStartPollingTimer");
        startCheckPollingTimer();
    }

    /**
     * Opens a widget polling window of mKeepScanSeconds: restarts the filtered scan, schedules the
     * end-of-window task and the in-window checks, and announces the start by broadcast.
     */
    public static void scanStartWithPollingWidget()
    {
        mPollingEndTime = LocalDateTime.now();
        mPollingEndTime = mPollingEndTime.plusSeconds(mKeepScanSeconds);
        Timer timer = mPollingWidgetTimer;
        if (timer != null)
        {
            timer.cancel();
        }
        mPollingWidgetTimer = new Timer();
        mUsePollingWidget = true;
        if (mIsScanning)
        {
            try
            {
                GattConnection gattConnection = getBTDevice(GlobalConstants.POLLING_OPEN_MAC == null ? "" : GlobalConstants.POLLING_OPEN_MAC);
                if (gattConnection != null && !gattConnection.address.equalsIgnoreCase(GlobalConstants.POLLING_OPEN_MAC))
                {
                    disconnectAndStopScan();
                }
                else
                {
                    stopScan();
                }
                Thread.sleep(20);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        startScanWithFilter(Boolean.valueOf(true));
        TimerTask stopTask = new TimerTask()
        {
            // These initializers run when the task object is built, so the auto connection setting
            // is read at the start of the window, not when the task fires.
            Preference preference = new Preference(mContext);
            boolean autoConnection = preference.get_PREF_KEY_AUTOCONNECTION();

            // When the window ends with auto connection off, a running scan stops, or if no scan
            // runs, what 4 re-runs the start-up logic; the widget flag is cleared and the end
            // broadcast always goes out.
            @Override public void run()
            {
                if (mIsScanning)
                {
                    if (!autoConnection)
                    {
                        try
                        {
                            stopScan();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else if (!autoConnection)
                {
                    mHandler.sendEmptyMessage(4);
                }
                LogDebug.loge(TAG, "[scanStartWithPollingWidget] stop mUsePollingWidget");
                if (mUsePollingWidget)
                {
                    mUsePollingWidget = false;
                }
                Intent intent = new Intent("nordic.android.ble.common.ACTION_END_OPEN_DOOR_IN_SCAN");
                mContext.sendBroadcast(intent);
            }
        };
        mPollingWidgetTimer.schedule(stopTask, mKeepScanSeconds * 1000);
        startCheckPollingTimer();
        Intent intent = new Intent("nordic.android.ble.common.ACTION_REQ_OPEN_DOOR_IN_SCAN");
        mContext.sendBroadcast(intent);
    }

    /**
     * Clears the scanning flag before stopping, choosing the scanner by
     * Application.availableAPILevel.
     */
    public static void stopScan()
    {
        mIsScanning = false;
        if (Application.availableAPILevel >= 21)
        {
            scanStop(mScanCallback);
        }
        else
        {
            scanStopLe(mLeScanCallback);
        }
    }

    /**
     * Refreshes the widget UI and picks the door used for gear polling into
     * GlobalConstants.POLLING_OPEN_MAC; does nothing without a context.
     */
    public void updatePollingMac()
    {
        if(mContext == null)
        {
            return;
        }

        Preference pref = new Preference(mContext);
        boolean gearConnection = pref.get_PREF_KEY_GEARCONNECTION();
        String IdStr = pref.get_PREF_KEY_GEARTHNGID();

        try
        {
            Handler handler = new Handler(mContext.getMainLooper());
            // The UI refresh is posted 100 ms later on the main looper and sent only when MAC slot
            // 0 is set.
            handler.postDelayed(new Runnable()
            {
              @Override public void run()
                {
                    if( DoorServiceUtil.hasMacSlot( 0 ))
                    {
                        mContext.sendBroadcast(new Intent("ACTION_WIDGET_UPDATE_UI"));
                    }
                }
            }, 100);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        try
        {
            if (mDBManager != null && mDBManager.connectedList_dev_size() > 0)
            {
                for (int idx = 0; idx < mDBManager.connectedList_dev_size(); idx++)
                {
                    ConnectedDevItem sdl_dev = mDBManager.connectedList_dev_get(idx);
                  // Without the gear-connection preference the loop selects nothing. With it, a
                  // saved gear thing id picks the polling door with that thing id; with no saved
                  // id, the first polling door is chosen only if POLLING_OPEN_MAC is still empty,
                  // and its thing id is saved.
                  if(gearConnection)
                  {
                        if(sdl_dev != null && CommonUtil.isPollingDoor(sdl_dev.getFName()))
                        {
                            if(IdStr.length() > 0 )
                            {
                                if(IdStr.equals(sdl_dev.getThingId()))
                                {
                                    GlobalConstants.POLLING_OPEN_MAC = sdl_dev.getAddress();
                                    break;
                                }
                            }
                            else if (GlobalConstants.POLLING_OPEN_MAC == null || GlobalConstants.POLLING_OPEN_MAC.length() == 0)
                            {
                                GlobalConstants.POLLING_OPEN_MAC = sdl_dev.getAddress();
                            pref.set_PREF_KEY_GEARTHNGID(sdl_dev.getThingId());
                                break;
                        }
                    }
                  }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts an ID-info widget update (again through CommonUtil from Android 8), posts a UI
     * refresh 100 ms later when SDL slot 0 is set, and records the auto-open door.
     */
    public void updateWidget()
    {
        if (mContext != null)
        {
            mContext.sendBroadcast(new Intent("ACTION_WIDGET_UPDATE_ID_INFO"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)      // Android Oreo
            {
                CommonUtil.sendWidgetUpdateIntent( mContext,"ACTION_WIDGET_UPDATE_ID_INFO", "", 3, true);
            }
        }
        else
          LogDebug.loge(TAG, "mContext == null");

        try
        {
            Handler handler = new Handler(mContext.getMainLooper());
            handler.postDelayed(new Runnable()
            {
              @Override public void run()
                {
                    if( DoorServiceUtil.hasSdlSlot( 0 ))
                    {
                        mContext.sendBroadcast(new Intent("ACTION_WIDGET_UPDATE_UI"));
                    }
                }
            }, 100);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (mDBManager != null && mDBManager.connectedList_dev_size() > 0)
            {
                for (int idx = 0; idx < mDBManager.connectedList_dev_size(); idx++)
                {
                    ConnectedDevItem sdl_dev = mDBManager.connectedList_dev_get(idx);
                    // The loop does not stop at a match, so AUTO_OPEN_MAC ends as the last
                    // auto-open door in DB order.
                    if(sdl_dev != null && sdl_dev.getAutoOpenFlag() == 1)
                    {
                        GlobalConstants.AUTO_OPEN_MAC = sdl_dev.getAddress();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the scan callback for the running SDK level; every accepted door result is handled on
     * a new thread and may call connectBTGatt.
     */
    public void initScanCallback()
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mScanCallback = new ScanCallback()
      {
        // Batch results are only logged; connects come from onScanResult.
        @Override public void onBatchScanResults(List<ScanResult> results)
        {
            super.onBatchScanResults(results);

            if (results != null && results.size() > 0)
            {
                for (int idx = 0; idx < results.size(); idx++)
                {
                    ScanResult scan_result = results.get(idx);

                    if (scan_result != null) Log.i(TAG, "[ScanCallback][" + idx + "] " + scan_result.getDevice().getName());
          }
        }
      }

      // Scan failures are only logged; no scan is restarted from here.
      @Override public void onScanFailed(int errorCode)
      {
          super.onScanFailed(errorCode);
          LogDebug.loge(TAG, "[ScanCallback] errorCode : " + errorCode);

          switch (errorCode)
          {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED
                : LogDebug.logi(TAG, "[ScanCallback] errorCode : SCAN_FAILED_ALREADY_STARTED");
                break;

              case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
                : LogDebug.logi(TAG, "[ScanCallback] errorCode : SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                break;

              case ScanCallback.SCAN_FAILED_INTERNAL_ERROR
                : LogDebug.logi(TAG, "[ScanCallback] errorCode : SCAN_FAILED_INTERNAL_ERROR");
                break;

              case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED
                : LogDebug.logi(TAG, "[ScanCallback] errorCode : SCAN_FAILED_FEATURE_UNSUPPORTED");
                break;
          }
          }

                // Filters each advert by its advertised byte and mode, then, on a worker thread,
                // broadcasts registration results and decides whether to connect to the door.
                @Override public void onScanResult(int callbackType, final ScanResult scan_result)
          {
              super.onScanResult(callbackType, scan_result);
              if (scan_result == null)
            {
              LogDebug.loge(TAG, "[ScanCallback] ScanResult == null");
            }
            else
              {
                    byte data = 0;

                    ScanRecord sr = scan_result.getScanRecord();
                  // The advertised byte is the first byte of manufacturer data under ID 734, or
                  // under ID 65280 when the first is missing or 0.
                  byte[] buildParams = sr.getManufacturerSpecificData(734);
                    if (buildParams != null) data = buildParams[0];
                    if(data == 0)
              {
                          buildParams = sr.getManufacturerSpecificData(65280);
                        if (buildParams != null) data = buildParams[0];
                    }

                    List<ParcelUuid> uList = sr.getServiceUuids();

                    // Mode 2 accepts bytes 10, 5 and 13; registration and mode 6 accept only 5.
                    // Other adverts are dropped before any thread starts.
                    if (mConnectMode == 2 && data != 10 && data != 5 && data != 13) return;
                    if (mConnectMode == 1 && data != 5) return;
                    if (mConnectMode == 6 && data != 5) return;

                    LogDebug.logi(TAG, "[ScanCallback] device : " + scan_result.getDevice() + " data : " + data);

                          if(uList != null && uList.size() > 0){
                              LogDebug.logi(TAG, "[ScanCallback] uuid(" + uList.size() + "):" + uList.toString() );
                          }

          // Kept for connectBTGatt, which stores it as the new entry's lastStatus.
          mAdvertiseData = data;

                    // A new thread runs per result, so results can be handled at once;
                    // isConnecting in connectBTGatt limits them to one connect per second.
                    new Thread(new Runnable()
            {
              BluetoothDevice device = scan_result.getDevice();

              @Override public void run()
                    {
                        // Only names of at least SMART_DOOR_LOCK_NMAE_LENGTH characters whose
                        // first BleUuids.sizeLimit characters equal SmartDoorLock are handled.
                        if (device != null && device.getName() != null &&
                              device.getName().length() >= doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH &&
                              device.getName().substring(0, BleUuids.sizeLimit).equals("SmartDoorLock"))
                        {
							if(mConnectMode == 1){
								// In edit-add, each sighting of a door already in the DB counts
								// once, and once more if it is also bonded; the count reaching
								// mEditAddMaxCount (5) posts message 21 after 300 ms, and the ==
								// test fires once until reScanStart resets the count.
								if(doorGlobal.MODE_EDIT_ADD_SETTING){
                                    DBManager manager = mDBManager;
                                    if(manager != null && manager.connectedMap_dev_get(device.getAddress() ) != null){
										LogDebug.loge(TAG, "[mScanCallback]This device is alreay registered.(Already exist in DB)");
										if( ++mEditAddTryCount == mEditAddMaxCount)
											mHandler.sendEmptyMessageDelayed(21, 300);
									}

									for (BluetoothDevice bt_temp : mBluetoothAdapter.getBondedDevices()){
										if(bt_temp.getAddress().equalsIgnoreCase(device.getAddress())
												&& ++mEditAddTryCount == mEditAddMaxCount){
											mHandler.sendEmptyMessageDelayed(21, 300);
										}
									}
								}

								// Registration outside add or delete editing ignores the door;
								// otherwise the result is broadcast to the UI and the connect
								// check follows.
								if (!doorGlobal.MODE_EDIT_DEL_SETTING && !doorGlobal.MODE_EDIT_ADD_SETTING)
                                {
                                  LogDebug.loge(TAG, "등록 모드가 아니므로 신호를 받지 않는다!!");
                                  return;
							    }
                                LogDebug.logd(TAG, "ACTION_GATT_SCAN_RESULT 브로드 캐스팅 전송");
						        Intent intent = new Intent(
						                "ti.android.ble.common.ACTION_GATT_SCAN_RESULT");
						        intent.putExtra(BluetoothDevice.EXTRA_DEVICE,
						                device);
                                mContext.sendBroadcast(intent);
                            }

                            int connectionState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                          boolean mbCheckAutoConn = new Preference(mContext).get_PREF_KEY_AUTOCONNECTION();

                              LogDebug.logi(TAG, "[ScanCallback] connectionState : " + connectionState + ",  mbCheckAutoConn : " + mbCheckAutoConn);

                            // Only a door with no GATT link yet is considered.
                            if (connectionState == BluetoothProfile.STATE_DISCONNECTED)
                          {
                            String stringUserId = getUserId(device.getAddress());

                              // A door with a stored user id connects when it is the auto-open
                              // door with auto connection on, when the door screen is visible,
                              // when it is the polling door during gear or widget polling, or
                              // during delete editing; registration connects whatever the user id.
                              if ((!stringUserId.equals(""))
                                      &&
                                      ((mbCheckAutoConn && device.getAddress().equalsIgnoreCase(GlobalConstants.AUTO_OPEN_MAC))
                                      || (digitalDoorLockActivity.IS_RESUME && digitalDoorLockActivity.IS_RUNNING)
                                      || (mUseGear || mUsePollingWidget) && device.getAddress().equalsIgnoreCase(GlobalConstants.POLLING_OPEN_MAC)
                                      || doorGlobal.MODE_EDIT_DEL_SETTING) || mConnectMode == 1)
                            {
                              LogDebug.logi(TAG, "connectionGuardFlag : " + connectionGuardFlag + ",  isConnectionGuardTimeout : " + isConnectionGuardTimeout);

                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                               GattConnection mGattConnection = getBTDevice((device == null)? "": device.getAddress());

                                // A new connect is made when the door has no entry or the guard
                                // window timed out, so a door whose attempt produced no callback
                                // gets another try.
                                if(mGattConnection == null ||
                                   !mGattConnection.address.equalsIgnoreCase(device.getAddress()) || isConnectionGuardTimeout)
                                {
                                    connectBTGatt(device);
                                }
                            }
                                else if (!getUserId(device.getAddress()).equals("")
                                      && device.getAddress().equalsIgnoreCase(GlobalConstants.POLLING_OPEN_MAC))
                                {
                                    // A registered polling door outside the cases above is only
                                    // logged.
                                    LogDebug.logd( TAG, "[ScanCallback] " + mUseGear + "/" + mUsePollingWidget + ":" + GlobalConstants.POLLING_OPEN_MAC );
                                }
                                else
                                {
                                  LogDebug.logi(TAG,
                                        "[ScanCallback] Do not excute connect command! "
                                                + "(It's not registered device, or this is not registration procedure) ["
                                                + device.getName() + "(" + device.getAddress() + "):"
                                                + digitalDoorLockActivity.IS_RESUME
                                                + digitalDoorLockActivity.IS_RUNNING
                        + doorGlobal.MODE_EDIT_DEL_SETTING + "]");
                }
              }
            }
                    }
                    }).start();
          }
        }
          };
        }
        else
        {
            // Below API 21 the legacy callback takes every advert without the advertised-byte
            // check; in edit-add a door already in the DB is dropped at once, and polling doors
            // get no special case.
            mLeScanCallback = new BluetoothAdapter.LeScanCallback()
            {
              @Override public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
              {
                if (device == null)
                  {
                    LogDebug.loge(TAG, "[ScanCallback] ScanResult == null");
                    }
                  else
                  {
                    LogDebug.logi(TAG, "[ScanCallback] device : " + device.getName() + "  " + device.getAddress());

                    new Thread(new Runnable()
                  {
                    @Override public void run()
                        {
                            if (device != null && device.getName() != null &&
                              device.getName().length() >= doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH &&
                              device.getName().substring(0, BleUuids.sizeLimit).equals("SmartDoorLock"))
                            {
                              if (mConnectMode == 1)
                              {
                                    if (doorGlobal.MODE_EDIT_ADD_SETTING && mDBManager != null && mDBManager.connectedMap_dev_get(device.getAddress()) != null)
                                {
                                        LogDebug.loge(TAG, "This device is alreay registered.(Already exist in DB)");
                                        return;
                                }

                                if (!doorGlobal.MODE_EDIT_DEL_SETTING && !doorGlobal.MODE_EDIT_ADD_SETTING)
                                {
                                    LogDebug.loge(TAG, "등록 모드가 아니므로 신호를 받지 않는다!!");
                                    return;
                                }
                                LogDebug.logd(TAG, "ACTION_GATT_SCAN_RESULT 브로드 캐스팅 전송");
                                Intent intent = new Intent("ti.android.ble.common.ACTION_GATT_SCAN_RESULT");
                                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                                mContext.sendBroadcast(intent);
                            }

                            int connectionState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                                boolean mbCheckAutoConn = new Preference(mContext).get_PREF_KEY_AUTOCONNECTION();

                              LogDebug.logi(TAG, "[ScanCallback] connectionState : " + connectionState + ",  mbCheckAutoConn : " + mbCheckAutoConn);
                                if (connectionState == BluetoothProfile.STATE_DISCONNECTED)
                            {
                                    String stringUserId = getUserId(device.getAddress());
                                if (!stringUserId.equals("") &&
                                      (( mbCheckAutoConn && device.getAddress().equalsIgnoreCase(GlobalConstants.AUTO_OPEN_MAC) )
                                    || (digitalDoorLockActivity.IS_RESUME && digitalDoorLockActivity.IS_RUNNING) || doorGlobal.MODE_EDIT_DEL_SETTING) || mConnectMode == 1)
                                    {
                                      LogDebug.logi(TAG, "connectionGuardFlag : " + connectionGuardFlag + ",  isConnectionGuardTimeout : " + isConnectionGuardTimeout);

                                      GattConnection btInfo = getBTDevice((device == null)? "": device.getAddress());
                                      if(btInfo == null || !btInfo.address.equalsIgnoreCase(device.getAddress())
                                        || isConnectionGuardTimeout)
                                        {
                                            connectBTGatt(device);
                                        }
                                    }
                                  else
                                  {
                                    LogDebug.logi(TAG, "Do not excute connect command!" +
                                          " (It's not registered device, or this is not registration procedure)");
                            }
                        }
                      }
                    }
                    }).start();
                  }
                }
                };
        }
    }

    /**
     * Not bindable; other components reach the service through broadcasts and its static methods.
     */
    @Override public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Sets up shared state in dependency order and runs the first start-up pass.
     */
    @Override public void onCreate()
    {
        LogDebug.logd(TAG, "[onCreate]");
        super.onCreate();
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mContext = this;
        // The lists and callbacks are created before the receivers are registered, since any
        // received broadcast may use them.
        registeredDevList = new ArrayList<>();
        mBTDeviceList = new HashMap<>();
        initScanCallback();
        registerReceivers();
        mDBManager = DBManager.getInstance(mContext);
        // Loads the registered doors once the DB manager exists; getUserId and the scan callbacks
        // depend on this list.
        loadRegisteredDevList();
        startForegroundNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            registerBluetoothEventReceiver();
        }
        // isInit true reloads MAC addresses and may switch mode 0 to 2 before connecting or
        // scanning.
        doInitialOperation(true, true);
    }

    /**
     * Drops all links and unregisters both receivers before the service goes away.
     */
    @Override public void onDestroy()
    {
        LogDebug.loge(TAG, "[onDestroy]");
        disconnectAll();
        BroadcastReceiver receiver = mReceiver;
        if (receiver != null)
        {
            unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            BluetoothEventReceiver eventReceiver = mBluetoothEventReceiver;
            if (eventReceiver != null)
            {
                unregisterReceiver(eventReceiver);
            }
        }
        super.onDestroy();
    }

    @Override public void onLowMemory()
    {
        LogDebug.loge(TAG, "[onLowMemory]");
        super.onLowMemory();
    }

    /**
     * BT_ON re-runs the start-up logic and BT_OFF closes all links; every start, with or without
     * an action, refreshes the widgets and the polling door. START_STICKY asks the system to
     * recreate the service after it is killed, with a null intent, which the null check covers.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        LogDebug.loge(TAG, "[onStartCommand]");
        String  action = null;
        if(intent != null)      action = intent.getAction();

        if (action != null)
        {
            if (action.equals("BT_ON"))
            {
                doInitialOperation(false, true);
            }
            else if (action.equals("BT_OFF"))
            {
                disconnectAll();
            }
            else
            {
                LogDebug.loge(TAG, "[onStartCommand] : " + action);
            }
        }

        updateWidget();
        updatePollingMac();
        return START_STICKY;
    }

    @Override public boolean onUnbind(Intent intent)
    {
        return false;
    }

    /**
     * Per-connection progress: ST_STEP after discovery, BEFORE_STEP once the open-door-before
     * broadcast is sent, WAIT_STEP when a NORDIC door answers in BEFORE_STEP, and END_STEP when
     * the connect request is written.
     */
    public enum ConnectStep
    {
        DEFAULT_STEP,
        ST_STEP,
        BEFORE_STEP,
        REV_DOOR_STEP,
        WAIT_STEP,
        END_STEP
    }
}
