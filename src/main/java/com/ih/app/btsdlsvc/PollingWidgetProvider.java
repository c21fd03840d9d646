/*
 * Drives a home-screen widget and a matching notification for the one door lock whose address is
 * held in GlobalConstants.POLLING_OPEN_MAC. onReceive sorts broadcasts into widget lifecycle
 * events, an open-door signal from a connected lock, a scan-start signal, disconnect or scan-end
 * signals, and app requests to redraw or remove the widget. Most branches end in refreshUI, which
 * picks one of three layouts (connected, scanning, idle) from the live GATT state and the flags
 * passed in. Values shared across broadcasts live in static fields, because receiver instances are
 * not kept between broadcasts: the cached widget ids, the door name, and the showTime/showTimer
 * pair that holds the connected layout for a short spell after an open-door signal.
 */
package com.ih.app.btsdlsvc;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.LocalDateTime;

/**
 * 고정 스캔 홈화면 위젯 프로바이더.
 */

public class PollingWidgetProvider extends AppWidgetProvider {
    public final String tag = PollingWidgetProvider.class.getCanonicalName();
    /**
     * Cached ids of this provider's widgets, reloaded in onDeleted, onUpdate and on
     * ACTION_WIDGET_UPDATE_ID_INFO; onReceive reads it to gate vibration and to choose the widget
     * to delete, while refreshUI always queries the manager afresh.
     */
    public static int[] appWidgetIds;
    /**
     * End of the hold window, set to two seconds after an accepted open-door signal; while it lies
     * in the future a disconnect only schedules a redraw for that moment. It is reset to null only
     * when a disconnect arrives after the window has passed, and vibration fires only while it is
     * null.
     */
    private static LocalDateTime showTime;
    /**
     * At most one pending redraw is kept: a disconnect inside the window cancels the previous
     * timer before scheduling a new one.
     */
    private static Timer showTimer;          //일정 시간동안만, 확실히 새로고침 되게.
    private static int showDelaySeconds = 2; //showTimer delay 시간 (초)
    /**
     * Static so a name read in one broadcast is seen by the next; it is also copied to
     * BTConnectionService.mDeviceName when the auto-connection setting changes.
     */
    public static String doorName = "";
    RemoteViews views;
    /**
     * Device from the last accepted open-door broadcast on this instance; showNotification and the
     * connected layout's click intent pass it on, and it stays null on an instance that has not
     * handled such a broadcast.
     */
    public BluetoothDevice device = null;
    /**
     * Index of the polling MAC as returned by findMacIndex, used to read that door's notification
     * preference.
     */
    public static int macIndex = 0;
    public PowerManager.WakeLock wakeLock;

    /**
     * isConnected forces the connected layout; otherwise the layout follows the GATT state of the
     * polling MAC. isScan selects the scanning layout only if BTConnectionService also reports a
     * scan in progress, and every other case gets the idle layout.
     */
    public void refreshUI(Context context, boolean isConnected, boolean isScan) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // This local lookup shadows the static cache, so redraws do not depend on the cache being
        // current.
        int[] appWidgetIds =  appWidgetManager.getAppWidgetIds(new ComponentName(context, PollingWidgetProvider.class));
        LogDebug.logi(tag, "[RefreshUI] appWidgetIds.length : " + appWidgetIds.length);
        if (appWidgetIds.length <= 0) {
            LogDebug.logi(tag, "[RefreshUI] Widget is not registered yet.");
            return;
        }

        // A null MAC is mapped to an empty string so the lookup always receives a non-null key.
        int connectionState = DoorServiceUtil.getConnectionState(GlobalConstants.POLLING_OPEN_MAC == null ? "" : GlobalConstants.POLLING_OPEN_MAC);
        BluetoothDevice device = null;
        // The GATT device is fetched only when not forced connected; with isConnected true the
        // forced flag alone selects the connected layout, so the address check is not needed.
        if (isConnected == false) {
            device = DoorServiceUtil.getGattDevice(GlobalConstants.POLLING_OPEN_MAC == null ? "" : GlobalConstants.POLLING_OPEN_MAC);
        }
        // When the stored name is empty and ensureGearConnection succeeds, only the static name is
        // refreshed; the local doorName used for the scanning and idle labels keeps the value read
        // here for this pass.
        String doorName = DoorServiceUtil.getPollingDoorName(context);
        //초기 주소설정
        if ((doorName == null || doorName.length() == 0)
                && DoorServiceUtil.ensureGearConnection(DBManager.instance(), new Preference(context))) {
            PollingWidgetProvider.doorName = DoorServiceUtil.getPollingDoorName(context);
        }

        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.i(tag, "[RefreshUI] connectionState : " + connectionState);

            RemoteViews views;
            // Example: state CONNECTED with a device whose address equals the MAC ignoring case
            // gives the connected layout; state CONNECTED with isConnected true and device null is
            // still connected; state CONNECTED, isConnected false and a different address falls
            // through to scanning or idle.
            if ((connectionState == BluetoothGatt.STATE_CONNECTED && device != null && device.getAddress().equalsIgnoreCase(GlobalConstants.POLLING_OPEN_MAC) == true)
                    || isConnected == true) {
                // If connected
                Log.i(tag, "[RefreshUI] STATE_CONNECTED");
                views = new RemoteViews(context.getPackageName(), R.layout.layout_polling_widget_connected);
                // The tap target is armed only when the caller says connected and GATT agrees;
                // otherwise the connected layout gets no click action. The extra carries the
                // instance field this.device, not the local device.
                if (isConnected && connectionState == BluetoothGatt.STATE_CONNECTED) {
                    Intent clickConnectIntent = new Intent("ti.android.ble.common.ACTION_RECV_OPEN_DOOR");
                    clickConnectIntent.putExtra("VALUE", 2); //도어락 열기를 요청할 경우 (2), 사용자가 직접 연결해서 열기를 요청할 경우 (1)
                    clickConnectIntent.putExtra("android.bluetooth.device.extra.DEVICE", this.device);
                    PendingIntent clickConectPendingIntent = PendingIntent.getBroadcast(context, 0, clickConnectIntent, 0);
                    views.setOnClickPendingIntent(R.id.widget_iv, clickConectPendingIntent);
                }
                PollingWidgetProvider.doorName = DoorServiceUtil.getPollingDoorName(context);
                views.setTextViewText(R.id.widget_doorname_tv, PollingWidgetProvider.doorName);

            } else if (isScan == true && BTConnectionService.isScanning()) {
                //스캔 상태 레이아웃
                views = new RemoteViews(context.getPackageName(), R.layout.layout_polling_widget_scaning);
                // Through the instance reference, this.doorName writes the shared static field.
                if (doorName != null) {
                    views.setTextViewText(R.id.widget_doorname_tv, doorName);
                    this.doorName = doorName;
                }
                //도어락 열기 요청
                Intent clickConnectIntent = new Intent("nordic.android.ble.common.ACTION_CALL_OPEN_DOOR_IN_TIME");
                clickConnectIntent.putExtra("VALUE", 2); //도어락 열기를 요청할 경우 (2), 사용자가 직접 연결해서 열기를 요청할 경우 (1)
                // Same action and request code 0 here and in the idle branch, so both layouts
                // resolve to one shared PendingIntent; extras do not distinguish PendingIntents.
                PendingIntent clickConectPendingIntent = PendingIntent.getBroadcast(context, 0, clickConnectIntent, 0);
                views.setOnClickPendingIntent(R.id.widget_iv, clickConectPendingIntent);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.layout_polling_widget_idle);
                if (doorName != null) {
                    views.setTextViewText(R.id.widget_doorname_tv, doorName);
                    this.doorName = doorName;
                }
                //도어락 열기 요청
                Intent clickConnectIntent = new Intent("nordic.android.ble.common.ACTION_CALL_OPEN_DOOR_IN_TIME");
                clickConnectIntent.putExtra("VALUE", 2); //도어락 열기를 요청할 경우 (2), 사용자가 직접 연결해서 열기를 요청할 경우 (1)
                PendingIntent clickConectPendingIntent = PendingIntent.getBroadcast(context, 0, clickConnectIntent, 0);
                views.setOnClickPendingIntent(R.id.widget_iv, clickConectPendingIntent);
            }
            Log.i(tag, "[RefreshUI] appWidgetId : " + appWidgetId + ",  doorName : " + DoorServiceUtil.getPollingDoorName(context));

            // Each pass builds a fresh RemoteViews per widget, so switching layouts fully replaces
            // what was shown before.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * WakeLock을 생성하고 wakelock 을 획득한다.
     */
    @SuppressLint("InvalidWakeLockTag")
    public void acquireWakeLock(Context context) {
        //이미 wakelock이 설정되어 있다면 return
        if (wakeLock != null) {
            // The guard only matters while another call is between acquire and release, since the
            // finally block below clears the field.
            return;
        }

        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken and
            // ON_AFTER_RELEASE keeps it lit a little after release; the finally block releases the
            // lock and clears the field even on success.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "hi");
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * Posts notification 10000 offering to open the door, only when that door's preference allows
     * it and at least one widget is placed.
     */
    public void showNotification(Context context) {
        Preference mPref = new Preference(context);
        macIndex            = DoorServiceUtil.findMacIndex(GlobalConstants.POLLING_OPEN_MAC);
        boolean show_widget_noti = mPref.get_PREF_KEY_SHOW_WIDGET_NOTI(macIndex);
        if(!show_widget_noti){
            LogDebug.loge(tag, "[showNotification] SHOW_WIDGET_NOTI : " + show_widget_noti);
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds =  appWidgetManager.getAppWidgetIds(new ComponentName(context, PollingWidgetProvider.class));
        LogDebug.logi(tag, "[showNotification] appWidgetIds.length : " + appWidgetIds.length);
        // With no placed widget the notification is skipped, the same check cancelNotification
        // uses before removing it.
        if (appWidgetIds.length <= 0) {
            LogDebug.logi(tag, "[showNotification] Widget is not registered yet.");
            return;
        }
        NotificationManager notificationManager      = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String              fcmNotificationChannelId = context.getString(R.string.fcm_notification_channel_id);
        // The button's broadcast goes to widgetReceiver with the stored device and VALUE 2;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0.
        Intent              notificationIntent       = new Intent(context, widgetReceiver.class);
        notificationIntent.setAction("com.widgetReceiver");
        notificationIntent.putExtra("android.bluetooth.device.extra.DEVICE", this.device);
        notificationIntent.putExtra("VALUE", 2); //도어락 열기를 요청할 경우 (2), 사용자가 직접 연결해서 열기를 요청할 경우 (1)
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent moveIntent = new Intent(context, digitalDoorLockActivity.class);
        moveIntent.putExtra("connection" , "connected");
        moveIntent.putExtra("SCREEN_LOCK_FREE", true);
        moveIntent.putExtra("android.bluetooth.device.extra.DEVICE", device);
        moveIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        moveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification body opens the door-lock screen, marked as connected and free
        // of the screen lock.
        PendingIntent activityIntent = PendingIntent.getActivity(context, 0, moveIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification);
        // This custom layout, with its button, is attached only in the pre-O branch; the O branch
        // shows title and text only.
        remoteViews.setOnClickPendingIntent(R.id.excute, broadcastIntent);

        //영어 권 사용자를 배려하여 Layout 조절
        if (RestHelper.getLanguage() == Language.ENG) {
            // English text gets 16 sp and 14 sp for the two lines; other languages keep the
            // layout's own sizes.
            remoteViews.setTextViewTextSize(R.id.tv_widget_notification1, TypedValue.COMPLEX_UNIT_SP, 16);
            remoteViews.setTextViewTextSize(R.id.tv_widget_notification2, TypedValue.COMPLEX_UNIT_SP, 14);
        }

        // locale 적용
        String title =  context.getString(R.string.str_widget_notification_contents1);
        String message = context.getString(R.string.str_widget_notification_contents2);
        // From O on a channel is required; createNotificationChannel with an existing id only
        // updates its name and description, so calling it on every post does not add channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(fcmNotificationChannelId, title, importance);
            notificationChannel.setDescription(message);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
            try {
                Notification noti = new Notification.Builder(context, fcmNotificationChannelId)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.topbar_icon_m)
                        .setAutoCancel(true)
                        /* Notification Text CLick */
                        .setContentIntent(activityIntent)
                        .build();
                // The fixed id 10000 replaces any earlier notification from here and is the id
                // cancelNotification removes.
                notificationManager.notify(10000, noti);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            Notification noti = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.topbar_icon_m)
                    .setContent(remoteViews)
                    .setAutoCancel(true)
                    .setContentIntent(activityIntent)
                    .build();
            notificationManager.notify(10000, noti);
        }
    }

    /**
     * With no widget placed this returns early, leaving any shown notification in place.
     */
    public void cancelNotification(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds =  appWidgetManager.getAppWidgetIds(new ComponentName(context, PollingWidgetProvider.class));
        LogDebug.logi(tag, "[cancelNotification] appWidgetIds.length : " + appWidgetIds.length);
        if (appWidgetIds.length <= 0) {
            LogDebug.logi(tag, "[cancelNotification] Widget is not registered yet.");
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(10000);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        Log.e(tag, "[onAppWidgetOptionsChanged]");
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.e(tag, "[onDeleted]");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // After a removal the cache is reloaded so it lists only the widgets still placed.
        PollingWidgetProvider.appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PollingWidgetProvider.class));
        LogDebug.logi(tag, "[onDeleted] mAppWidgetIds.length : " + PollingWidgetProvider.appWidgetIds.length);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.e(tag, "[onDisabled]");
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.e(tag, "[onEnabled]");
        // If no polling MAC is known yet, resolve the polling door from the database, then cache
        // its name for the first widget.
        if (GlobalConstants.POLLING_OPEN_MAC == null || GlobalConstants.POLLING_OPEN_MAC.length() == 0) {
            DoorServiceUtil.findPollingDevice(DBManager.getInstance(context), false, "");
        }
        doorName = DoorServiceUtil.getPollingDoorName(context);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(tag, "[onReceive] intent : " + intent.toUri(Intent.URI_INTENT_SCHEME));
        final String action = intent.getAction();
        // Lifecycle actions fall through to super.onReceive at the end, which dispatches them to
        // onUpdate, onEnabled, onDeleted and onDisabled.
        if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) || AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            // handled by super.onReceive below
        } else if ("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_FOR_MOVE".equals(action) || "ti.android.ble.common.ACTION_CALL_OPEN_DOOR_STATE".equals(action)) {
            // Open-door signal from a connected lock: accepted only when the device extra matches
            // the polling MAC ignoring case.
            boolean isConnected = false;
            BluetoothDevice device  = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // An exception inside these checks is printed and handling continues; only a null
            // device or a plainly different address returns early.
            try{
                if(device == null){
                    LogDebug.loge(tag, "[onReceive] mDevice == null");
                    return;
                }
                if(device.getAddress().equalsIgnoreCase(GlobalConstants.POLLING_OPEN_MAC) != true){
                    LogDebug.loge(tag, "[onReceive] mDevice != GlobalConstants.POLLING_WIDGET_OPEN_MAC");
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Kept for showNotification and the connected layout's click intent.
            this.device = device;
            //화면 turn on
            acquireWakeLock(context);
            //알림과 진동으로 알림
            Vibrator vr = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibration and the forced connected layout happen only on the first signal of a hold
            // period (showTime null) with cached widget ids; a repeat signal still posts the
            // notification and redraws, with the layout then following GATT state.
            if(this.device.getAddress().equalsIgnoreCase(GlobalConstants.POLLING_OPEN_MAC)) {
                LogDebug.logd(tag, "[vibrateCall] : " + GlobalConstants.POLLING_OPEN_MAC);
                if (PollingWidgetProvider.showTime == null && PollingWidgetProvider.appWidgetIds != null && PollingWidgetProvider.appWidgetIds.length > 0) {
                    vr.vibrate(200);
                    isConnected = true;
                }
            }
            showNotification(context);
            refreshUI(context, isConnected, false);
            // Example: a signal at 10:00:00.500 sets showTime to 10:00:02.500, and a disconnect
            // before then waits for it.
            PollingWidgetProvider.showTime = LocalDateTime.now();
            PollingWidgetProvider.showTime = PollingWidgetProvider.showTime.plusSeconds(showDelaySeconds);
        } else if ("nordic.android.ble.common.ACTION_REQ_OPEN_DOOR_IN_SCAN".equals(action)) {
            refreshUI(context, false, true);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                || "ti.android.ble.common.ACTION_ACL_DISCONNECTED".equals(action)
                || "nordic.android.ble.common.ACTION_END_OPEN_DOOR_IN_SCAN".equals(action)) {
            // A disconnect or scan end inside the hold window defers the redraw to showTime, so
            // the connected layout stays visible that long.
            if (PollingWidgetProvider.showTime != null && PollingWidgetProvider.showTime.isAfter(LocalDateTime.now())) {
                if (PollingWidgetProvider.showTimer != null) {
                    PollingWidgetProvider.showTimer.cancel();
                }
                PollingWidgetProvider.showTimer= new Timer();
                // Milliseconds left, by subtracting time of day. Example: showTime 10:00:02.000
                // and now 10:00:00.500 (36,000,500 ms into the day) give 00:00:01.500, so delay is
                // 1500.
                long delay = PollingWidgetProvider.showTime.minusMillis(LocalDateTime.now().getMillisOfDay()).getMillisOfDay();
                LogDebug.loge(tag, "[onReceive] showTime : " + delay);
                TimerTask task = new TimerTask(){
                    @Override
                    public void run() {
                        LogDebug.loge(tag, "[onReceive] task showTime : " + delay);
                        // Runs on the Timer's own thread with the context captured from this
                        // broadcast; showTime is left set here.
                        refreshUI(context, false, false);
                    }
                };
                PollingWidgetProvider.showTimer.schedule(task, delay);
            } else {
                // Past the window: clear showTime so the next open-door signal vibrates again,
                // then redraw at once.
                if (PollingWidgetProvider.showTime != null) {
                    PollingWidgetProvider.showTime = null;
                }
                refreshUI(context, false, false);
            }
            // 디스커넥트 시 알림 취소
            cancelNotification(context);
        } else if ("ACTION_WIDGET_AUTOCONNECTION_SET_CHANGED".equals(action)) {
            PollingWidgetProvider.doorName =  DoorServiceUtil.getPollingDoorName(context);
            // The service gets the same name the widget shows.
            BTConnectionService.mDeviceName = PollingWidgetProvider.doorName;
            refreshUI(context, false, false);
        } else if ("ACTION_WIDGET_UPDATE_ID_INFO".equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Reload the cache, then redraw from the manager's current list.
            PollingWidgetProvider.appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PollingWidgetProvider.class));
            refreshUI(context, false, false);
        } else if ("ACTION_WIDGET_UPDATE_UI".equals(action)) {
            refreshUI(context, false, false);
        } else if ("ACTION_WIDGET_DELETE".equals(action)) {
            // The extra named NAME is compared with the cached door name; only on a match, and
            // with cached ids, is the first cached id removed through a host with id 0.
            String macAddress = intent.getStringExtra("android.bluetooth.device.extra.NAME");
            if (PollingWidgetProvider.doorName != null && PollingWidgetProvider.doorName.equals(macAddress)
                    && appWidgetIds != null && appWidgetIds.length > 0) {
                AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                AppWidgetHost mAppWidgetHost = new AppWidgetHost(context, 0);
                mAppWidgetHost.deleteAppWidgetId(appWidgetIds[0]);
            }
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                LogDebug.logd(tag, "[deleteAppWidgetId] : " + macAddress + "(" + appWidgetIds[0] + ")");
            }
        }
        // Runs for every action; it dispatches the lifecycle actions to the callbacks above.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        Log.e(tag, "[onRestored]");
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e(tag, "[onUpdate] appWidgetIds.length : " + appWidgetIds.length);

        for (int i = 0; i < appWidgetIds.length; i++) {
            Log.i(tag, "[onUpdate] [" + i + "] " + appWidgetIds[i]);

            int appWidgetId = appWidgetIds[i];
            //도어락 열기 요청
            Intent clickConnectIntent = new Intent("nordic.android.ble.common.ACTION_CALL_OPEN_DOOR_IN_TIME");
            clickConnectIntent.putExtra("VALUE", 2); //도어락 열기를 요청할 경우 (2), 사용자가 직접 연결해서 열기를 요청할 경우 (1)
            PendingIntent clickConectPendingIntent = PendingIntent.getBroadcast(context, 0, clickConnectIntent, 0);
            views = new RemoteViews(context.getPackageName(), R.layout.layout_polling_widget_connected);
            views.setOnClickPendingIntent(R.id.widget_iv, clickConectPendingIntent);

            BluetoothDevice device = null;
            int connectionState = DoorServiceUtil.getConnectionState(GlobalConstants.POLLING_OPEN_MAC == null ? "" : GlobalConstants.POLLING_OPEN_MAC);
            if (connectionState == BluetoothGatt.STATE_CONNECTED) {
                device = DoorServiceUtil.getGattDevice(GlobalConstants.POLLING_OPEN_MAC == null ? "" : GlobalConstants.POLLING_OPEN_MAC);
            }

        }
        // The cache is reloaded after the loop; the ids passed in are used only if the manager
        // returns null.
        PollingWidgetProvider.appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PollingWidgetProvider.class));
        if (PollingWidgetProvider.appWidgetIds == null && appWidgetIds != null) {
            PollingWidgetProvider.appWidgetIds = appWidgetIds;
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Resolve the polling door if no MAC is known, so refreshUI has an address to check.
        if (GlobalConstants.POLLING_OPEN_MAC == null || GlobalConstants.POLLING_OPEN_MAC.length() == 0) {
            DoorServiceUtil.findPollingDevice(DBManager.getInstance(context), false, "");
        }
        // The displayed layout comes from this call, which reads the current GATT state.
        refreshUI(context, false, false);
    }
}
