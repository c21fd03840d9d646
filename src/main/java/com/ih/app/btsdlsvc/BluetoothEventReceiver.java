/*
 * Reacts to system Bluetooth broadcasts. Completed adapter on and off transitions are forwarded to
 * BTConnectionService as intents with the action BT_ON or BT_OFF. ACL connect and disconnect
 * events for devices that service tracks are re-sent as a package-only CONNECTION_STATE broadcast
 * carrying the original action, the device and a scan-elapsed value. Discovery, pairing, UUID and
 * scan-mode events are only logged.
 */
package com.ih.app.btsdlsvc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.GattConnection;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.text.SimpleDateFormat;

import org.joda.time.LocalDateTime;

public class BluetoothEventReceiver extends BroadcastReceiver {
    private String tag = BluetoothEventReceiver.class.getCanonicalName();
    @Override
    public void onReceive(Context context, Intent intent) {

        LogDebug.logi(tag, "intent : " + intent.toUri(Intent.URI_INTENT_SCHEME));
        String action = intent.getAction();
        LogDebug.logi(tag, "action : " + action);

        if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Missing extras default to STATE_OFF; only the TURNING_ON to ON and TURNING_OFF to
            // OFF pairs act, so intermediate steps are ignored.
            int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,BluetoothAdapter.STATE_OFF);
            int curState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.STATE_OFF);

            LogDebug.loge(tag, "intent : " + intent.toUri(Intent.URI_INTENT_SCHEME) + " action : " + action + "(" + prevState + " => " + curState + ")" );

            if(prevState == BluetoothAdapter.STATE_TURNING_ON && curState == BluetoothAdapter.STATE_ON){
                LogDebug.loge(tag, "curState : BluetoothAdapter.STATE_ON");

                try {
                    Intent serviceIntent = new Intent(context, BTConnectionService.class);
                    serviceIntent.setAction("BT_ON");

                    // From Android O the service is started with startForegroundService, otherwise
                    // with startService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }else if(prevState == BluetoothAdapter.STATE_TURNING_OFF && curState == BluetoothAdapter.STATE_OFF){
                LogDebug.loge(tag, "curState : BluetoothAdapter.STATE_OFF");

                Intent serviceIntent = new Intent(context, BTConnectionService.class);
                serviceIntent.setAction("BT_OFF");

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                }else {
                    context.startService(serviceIntent);
                }
            }
        }else if(action.equals(BluetoothDevice.ACTION_FOUND)){
            LogDebug.logd(tag, "intent : " + intent.toUri(Intent.URI_INTENT_SCHEME));

        }else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
            LogDebug.logd(tag, "intent : " + intent.toUri(Intent.URI_INTENT_SCHEME) + " action : " + action);
            final BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Looks up the tracked GATT connection by address; a null device is looked up as the
            // empty string.
            final GattConnection mBTDevice = BTConnectionService.getBTDevice(mDevice==null?"":mDevice.getAddress());

            if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {

                // A connect for an untracked address, or for a device other than the tracked GATT
                // one, is dropped without any broadcast.
                if(mBTDevice == null) {
                    LogDebug.logd(tag, "[BluetoothEventReceiver] getBTDevice is null ");
                    return;
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if(mBTDevice != null && !mBTDevice.gatt.getDevice().equals(mDevice)) {
                            LogDebug.logi(tag, "[BluetoothEventReceiver] ACTION_ACL_CONNECTED: " + mBTDevice.address + "/" + (mDevice==null?mDevice:mDevice.getAddress()));
                            return;
                        }
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }

            }else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // A disconnect is dropped only when both devices are known and differ; an
                // untracked or null device is still relayed.
                if(mBTDevice != null && mDevice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if(!mBTDevice.gatt.getDevice().equals(mDevice)) {
                        LogDebug.logi(tag, "[BluetoothEventReceiver] ACTION_ACL_DISCONNECTED : " + mBTDevice.address + ":" + (mDevice==null?"Null":mDevice.getAddress()));
                        return;
                    }
                }
            }

            // Only this app's own receivers get it, because the package is set.
            Intent intent1  = new Intent("CONNECTION_STATE");
            intent1.setPackage(context.getPackageName());
            intent1.putExtra("STATUS",action);
            intent1.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
            try {
                // VALUE is the time since BTConnectionService.mScanStartTime, kept as seconds and
                // milliseconds only. A start of 10:00:01.200 and a now of 10:00:03.450 give
                // 00:00:02.250, formatted as "02.250", and a 61.5 s gap shows as "01.500". It is
                // null when no scan start is recorded, and a failure leaves VALUE out while the
                // broadcast is still sent.
                LocalDateTime scanCompleteTime = LocalDateTime.now();
                SimpleDateFormat formatter = new SimpleDateFormat("ss.SSS");
                intent1.putExtra("VALUE",
                        BTConnectionService.mScanStartTime==null?null:formatter.format(scanCompleteTime.minusMillis(BTConnectionService.mScanStartTime.getMillisOfDay()).toDate()));
            }catch(Exception e){
                e.printStackTrace();
            }
            context.sendBroadcast(intent1);
        }else if(action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)){
            LogDebug.logd(tag, "intent : " + intent.toUri(Intent.URI_INTENT_SCHEME));

        }else if(action.equals(BluetoothDevice.ACTION_UUID)){
            LogDebug.logd(tag, "intent : " + intent.toUri(Intent.URI_INTENT_SCHEME));

        }else if(action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)){
            LogDebug.logd(tag, "intent : " + intent.toUri(Intent.URI_INTENT_SCHEME));

        }
    }
}
