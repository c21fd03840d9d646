/*
 * Turns a tap on the notification's button into an ACTION_RECV_OPEN_DOOR broadcast that carries
 * the device extra and VALUE 2; an exception while building or sending it is printed and dropped.
 */
package com.ih.app.btsdlsvc;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

public class widgetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyguardManager km    = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        try{
            //BLE 통신 req
            Intent connect = new Intent("ti.android.ble.common.ACTION_RECV_OPEN_DOOR");
            // The device is the one showNotification stored, and may be null.
            connect.putExtra("android.bluetooth.device.extra.DEVICE", (Parcelable) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE"));
            connect.putExtra("VALUE", 2); //도어락 열기를 요청할 경우 (2), 사용자가 직접 연결해서 열기를 요청할 경우 (1)
            context.sendBroadcast(connect);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
