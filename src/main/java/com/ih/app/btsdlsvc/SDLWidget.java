/*
 * Drives a home-screen widget and a companion notification for a Bluetooth door lock whose address
 * is held in GlobalConstants.AUTO_OPEN_MAC. onReceive dispatches broadcasts. A door "move" call
 * stores the device, wakes the screen, vibrates when connected, posts the notification and redraws
 * the widget. A disconnect redraws the widget and cancels the notification. Several string
 * commands, arriving either as the action or as the VALUE extra, reload the door name, cache
 * widget IDs, redraw or delete a widget. refreshUI picks a connected or idle layout from the
 * lock's connection state and screen density and pushes it to every widget ID. The static fields
 * are shared by every instance, while device and wakeLock belong to one instance.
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
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

public class SDLWidget extends AppWidgetProvider {
    public final String TAG = SDLWidget.class.getCanonicalName();

    /**
     * Set only by the ACTION_CALL_OPEN_DOOR_FOR_MOVE branch of onReceive after its address checks.
     * refreshUI reads it to choose the connected layout, and showNotification puts it into both
     * notification intents. It stays null until such a call arrives on this instance.
     */
    public BluetoothDevice device = null;

    /**
     * Converts dp to pixels with the display density, truncating toward zero; at density 3.0, 50
     * dp gives 150 px. Here it only feeds the size log line in refreshUI.
     */
    public int dpToPx(Context context, int dp)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics(); int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }
    public void refreshUI(Context context)
    {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, SDLWidget.class);
        // Queries the system each call instead of reading the static appWidgetIds cache, so the
        // redraw reaches every widget currently placed; this local shadows the static field.
        final int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
        LogDebug.logi(TAG, "[RefreshUI] appWidgetIds.length : " + appWidgetIds.length);
        if (appWidgetIds.length <= 0) {
            LogDebug.logi(TAG, "[RefreshUI] Widget is not registered yet.");
            return;
        }

        for(int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            // A null AUTO_OPEN_MAC is passed as "" so getConnectionState never receives null.
            String address = GlobalConstants.AUTO_OPEN_MAC == null ? "" : GlobalConstants.AUTO_OPEN_MAC;
            int connectionState = DoorServiceUtil.getConnectionState(address);
            Log.i(TAG, "[RefreshUI] connectionState : " + connectionState);
            RemoteViews layout = null;
            // The connected layout needs three things together: the service reports
            // STATE_CONNECTED for the MAC, the device field is set, and its address matches the
            // MAC ignoring case. Otherwise the idle layout is shown, including when the link is up
            // but no move call has reached this instance yet.
            if (connectionState == BluetoothProfile.STATE_CONNECTED && device != null && device.getAddress().equalsIgnoreCase(GlobalConstants.AUTO_OPEN_MAC)) {
                Log.i(TAG, "[RefreshUI] STATE_CONNECTED");

                // scaledDensity includes the user's font scale. A value of 3.5 or more picks
                // variant 4, from 2.6 up to under 3.5 picks variant 3, and anything lower picks
                // the base layout; for example, 3.0 gives layout_widget_connected3.
                if (context.getResources().getDisplayMetrics().scaledDensity >= 3.5f)
                    layout = new RemoteViews(context.getPackageName(), R.layout.layout_widget_connected4);
                else if (context.getResources().getDisplayMetrics().scaledDensity >= 2.6f)
                    layout = new RemoteViews(context.getPackageName(), R.layout.layout_widget_connected3);
                else
                    layout = new RemoteViews(context.getPackageName(), R.layout.layout_widget_connected);

                // Tapping the widget image sends this action with the device and VALUE 2;
                // setPackage limits delivery to receivers in this app.
                Intent eventIntent = new Intent("ti.android.ble.common.ACTION_RECV_OPEN_DOOR");
                eventIntent.setPackage(context.getPackageName());
                if(device!=null) {
                    eventIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                } else {
                    Log.e(TAG, "[RefreshUI] mDevice is null : " + device);

                    String auto_open_mac =  GlobalConstants.AUTO_OPEN_MAC == null ? "" : GlobalConstants.AUTO_OPEN_MAC;;
                    BluetoothDevice gattDevice = DoorServiceUtil.getGattDevice(auto_open_mac);
                    if(gattDevice.getAddress().equalsIgnoreCase(GlobalConstants.AUTO_OPEN_MAC))
                        eventIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gattDevice);
                }

                eventIntent.putExtra("VALUE", 2);
                // Extras do not make PendingIntents different. With request code 0,
                // FLAG_UPDATE_CURRENT swaps this call's extras into a matching PendingIntent that
                // already exists.
                int eventFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent eventPendingIntent = PendingIntent.getBroadcast(context, 0, eventIntent, eventFlags);
                Log.e(TAG, "[RefreshUI] eventIntent : " + eventIntent.toString());

                layout.setOnClickPendingIntent(R.id.widget_iv, eventPendingIntent);
                // doorName is the shared static label; when the service returns null, the text
                // view keeps the layout's own text.
                doorName = DoorServiceUtil.getDeviceName();
                if (doorName != null) {
                    layout.setTextViewText(R.id.widget_doorname_tv, doorName);
                }
            } else {
                // Same density thresholds as the connected branch, applied to the idle layouts.
                if (context.getResources().getDisplayMetrics().scaledDensity >= 3.5f)
                    layout = new RemoteViews(context.getPackageName(), R.layout.layout_widget_idle4);
                else if (context.getResources().getDisplayMetrics().scaledDensity >= 2.6f)
                    layout = new RemoteViews(context.getPackageName(), R.layout.layout_widget_idle3);
                else
                    layout = new RemoteViews(context.getPackageName(), R.layout.layout_widget_idle);

                doorName = DoorServiceUtil.getDeviceName();
                if (doorName != null) {
                    layout.setTextViewText(R.id.widget_doorname_tv, doorName);
                }
            }

            // Each widget has its own try, so an exception for one ID is printed and the loop
            // moves on. The size log line runs before updateAppWidget, so an exception there also
            // skips that widget's update.
            try {
                Log.d(TAG, "[RefreshUI] appWidgetId : " + appWidgetId + ",  Height (" + widgetManager.getAppWidgetInfo(appWidgetId).minHeight + ",  " + widgetManager.getAppWidgetInfo(appWidgetId).minResizeHeight + ")  Width (" + widgetManager.getAppWidgetInfo(appWidgetId).minWidth + ",  " + widgetManager.getAppWidgetInfo(appWidgetId).minResizeWidth + ") " + context.getResources().getDisplayMetrics().scaledDensity + "/" + dpToPx(context, 50));
                widgetManager.updateAppWidget(appWidgetId, layout);
                Log.i(TAG, "[RefreshUI] appWidgetId : " + appWidgetId + ",  doorName : " + DoorServiceUtil.getDeviceName());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Cached widget IDs. onUpdate, onDeleted and ACTION_WIDGET_UPDATE_ID_INFO fill it; the
     * vibration check and ACTION_WIDGET_DELETE read it, so it is null until one of those has run.
     */
    public static int[] appWidgetIds = null;
    /**
     * Widget label. onEnabled, refreshUI and the set-changed command write it, and
     * ACTION_WIDGET_DELETE compares it with the requested nickname.
     */
    public static String doorName = "";
    /**
     * Index returned by findMacIndex for the current MAC; it selects which lock's
     * show-notification preference is read.
     */
    public static int notiPrefKey = 0;

    /**
     * Fetched on first use by either notification method and reused afterwards.
     */
    public static NotificationManager notificationManager = null;
    /**
     * Removes notification 10000, the ID showNotification posts under. It does nothing while no
     * widget is placed.
     */
    public void cancelNotification(Context context)
    {

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, SDLWidget.class);
        final int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);

        LogDebug.logi(TAG, "[cancelNotification] appWidgetIds.length : " + appWidgetIds.length);

        if (appWidgetIds.length <= 0) {
            LogDebug.logi(TAG, "[cancelNotification] Widget is not registered yet.");
            return;
        }

        if (notificationManager == null)
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(10000);
    }

    public PowerManager.WakeLock wakeLock;

    @SuppressLint("InvalidWakeLockTag")
    public void wakeScreen(Context context)
    {
        // The lock is acquired and then released in the finally block of the same call, so the
        // field is back to null on return. ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire,
        // and ON_AFTER_RELEASE resets the user-activity timer at release so the screen stays lit a
        // little longer.
        if(wakeLock != null) return;

        try {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "hi");
            wakeLock.acquire();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }
    /**
     * Checks run in order: the per-lock preference, then widget presence. Only after both pass is
     * the notification built and posted under ID 10000.
     */
    public void showNotification(Context context)
    {
        LogDebug.loge(TAG, "[showNotification] SHOW_WIDGET_NOTI");
        final Preference preference = new Preference(context);
        // Stored in the static field so the preference lookup uses the index of the lock currently
        // selected for auto-open.
        notiPrefKey = DoorServiceUtil.findMacIndex(GlobalConstants.AUTO_OPEN_MAC);
        boolean show_widget_noti = preference.get_PREF_KEY_SHOW_WIDGET_NOTI(notiPrefKey);
        if (!show_widget_noti) {
            LogDebug.loge(TAG, "[showNotification] SHOW_WIDGET_NOTI : " + show_widget_noti);
            return;
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, SDLWidget.class);
        final int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);

        LogDebug.logi(TAG, "[showNotification] appWidgetIds.length : " + appWidgetIds.length);

        if (appWidgetIds.length <= 0) {
            LogDebug.logi(TAG, "[showNotification] Widget is not registered yet.");
            return;
        }

        if (notificationManager == null)
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The package name serves as both channel ID and the reused text, so every post goes to
        // the same single channel.
        CharSequence name    = context.getPackageName();
        String channelId     = name.toString();
        CharSequence reg_name= context.getPackageName();

        // The notification's R.id.excute button sends this explicit broadcast to widgetReceiver
        // with the device and VALUE 2.
        Intent settingBroadCastIntent  = new Intent(context, widgetReceiver.class);
        settingBroadCastIntent.setAction("com.widgetReceiver");
        settingBroadCastIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        settingBroadCastIntent.putExtra("VALUE", 2);
        PendingIntent settingBroadCastPendingIntent = PendingIntent.getBroadcast(context, 0, settingBroadCastIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Tapping the notification body opens digitalDoorLockActivity with the connection and
        // lock-screen extras plus the device.
        Intent activityIntent = new Intent(context, digitalDoorLockActivity.class);
        activityIntent.putExtra("connection", "connected");
        activityIntent.putExtra("SCREEN_LOCK_FREE", true);
        activityIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent activitytPendingIntent = PendingIntent.getActivity(context, 0, activityIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_notification);
        rv.setOnClickPendingIntent(R.id.excute, settingBroadCastPendingIntent);

        // setTextViewTextSize exists from API 16. Only English gets explicit 16 sp and 14 sp text;
        // other languages keep the sizes set in the layout.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && RestHelper.getLanguage() == Language.ENG) {
            rv.setTextViewTextSize(R.id.tv_widget_notification1, TypedValue.COMPLEX_UNIT_SP, 16);
            rv.setTextViewTextSize(R.id.tv_widget_notification2, TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            LogDebug.logd(TAG, "[showNotification] ");
        }

        // From API 26 a channel is required. Recreating one with an existing ID only refreshes its
        // name and description, so calling this each time is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName   = context.getString(R.string.str_widget_notification_contents1);
            String channelDesc   = context.getString(R.string.str_widget_notification_contents2);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDesc);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder;
            try {
                builder = new NotificationCompat.Builder(context, channelId);
                builder.setSmallIcon(R.drawable.launcher_72_2);
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                builder.setCustomContentView(rv);
                builder.setCustomBigContentView((RemoteViews) null);
                // Auto-cancel removes the notification once the user taps its body.
                builder.setAutoCancel(true);
                builder.setContentIntent(activitytPendingIntent);

                android.app.Notification notification = builder.build();

                notificationManager.notify(10000, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Before API 26 the framework builder is used with a different small icon, and the
            // custom view is set directly through setContent.
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.topbar_icon_m)
                    .setContent(rv)
                    .setAutoCancel(true)
                    .setContentIntent(activitytPendingIntent);

            notificationManager.notify(10000, builder.build());


        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Only logs and defers to the base class; widget sizing is handled through the
        // density-based layouts in refreshUI.
        Log.e(TAG, "[onAppWidgetOptionsChanged]");

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.e(TAG, "[onDeleted]");

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName1 = new ComponentName(context, SDLWidget.class);
        // The parameter lists the deleted IDs, so the remaining ones are read back from the system
        // to keep the static cache current.
        SDLWidget.appWidgetIds = widgetManager.getAppWidgetIds(componentName1);
        LogDebug.logi(TAG, "[onDeleted] mAppWidgetIds.length : " + SDLWidget.appWidgetIds.length);

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.e(TAG, "[onDisabled]");

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {

        Log.e(TAG, "[onEnabled]");
        // Runs when the first instance of the widget is placed, loading the label before any
        // redraw.
        doorName = DoorServiceUtil.getWidgetDoorName(context);
        Log.e(TAG, "[onEnabled] doorName : " + doorName);

        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Formatting the intent for the log is wrapped so that a failure there cannot stop the
        // dispatch below.
        try {
            Log.i(TAG, "[onReceive] intent : " + intent.toUri(4));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String action = intent.getAction();
        // Only the autoconnection-update branch sets this from the VALUE extra. A null result
        // matches none of the string commands in the second chain, because equals(null) is false.
        String value = "";
        if(AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action))
        {
            // nothing to do here
        }
        else if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))
        {
            LogDebug.logd(TAG, "ACTION_APPWIDGET_UPDATE");
        }
        else if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) || AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action))
        {
            // nothing to do here
        }
        else if("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_FOR_MOVE".equals(action))
        {
            BluetoothDevice mDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            try
            {
                // A null device or a different address returns early, which also skips
                // super.onReceive at the end. Exceptions raised during the check are printed and
                // handling continues.
                if(mDevice==null)
                {
                    LogDebug.loge(TAG, "[onReceive] mDevice == null");
                    return;
                }
                else if(!mDevice.getAddress().equalsIgnoreCase(GlobalConstants.AUTO_OPEN_MAC))
                {
                    LogDebug.loge(TAG, "[onReceive] mDevice != GlobalConstants.AUTO_OPEN_MAC");
                    return;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Kept for refreshUI's connected test and for the notification intents built next.
            device = mDevice;

            wakeScreen(context);

            String address = GlobalConstants.AUTO_OPEN_MAC == null ? "" : GlobalConstants.AUTO_OPEN_MAC;
            int connectionState = DoorServiceUtil.getConnectionState(address);
            // Vibration additionally needs the static appWidgetIds cache to be non-empty, so it
            // stays silent until the cache has been filled.
            if(connectionState == BluetoothProfile.STATE_CONNECTED)
            {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                //mDevice가 현재 선택된 도어락 블루투스 디바이스일 경우만 진동 울림.
                if(mDevice!=null
                   && mDevice.getAddress().equalsIgnoreCase(GlobalConstants.AUTO_OPEN_MAC))
                {
                    if(appWidgetIds != null && appWidgetIds.length > 0)
                    {
                        LogDebug.logd(TAG, "[vibrateCall] : " + GlobalConstants.AUTO_OPEN_MAC);
                        // Vibrates for 200 milliseconds.
                        vibrator.vibrate(200);
                    }
                }
            }

            // The notification is posted before the redraw, and both run even when the lock is not
            // connected; refreshUI then shows the idle layout.
            showNotification(context);
            
            refreshUI(context);
        }
        else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || "ti.android.ble.common.ACTION_ACL_DISCONNECTED".equals(action)) {
            // The redraw reads the connection state again, so after a disconnect the idle layout
            // normally appears; the notification is then removed.
            refreshUI(context);

            cancelNotification(context);
        }
        else if("sd.android.ble.common.ACTION_WIDGET_AUTOCONNECTION_UPDATE".equals(action))
        {
            value = intent.getStringExtra("VALUE");
            LogDebug.logd(TAG, "[onReceive] ACTION_WIDGET_AUTOCONNECTION_UPDATE : " + value);
        }

        // This second chain runs after the first one. A command therefore works either as its own
        // action or as the VALUE string of ACTION_WIDGET_AUTOCONNECTION_UPDATE.
        if("ACTION_WIDGET_AUTOCONNECTION_SET_CHANGED".equals(action) || "ACTION_WIDGET_AUTOCONNECTION_SET_CHANGED".equals(value))
        {
           
            doorName = DoorServiceUtil.getWidgetDoorName(context);
            // Copies the reloaded door name to the service's nickname so the service and the
            // widget show the same label.
            BTConnectionService.mNickName=doorName;

            refreshUI(context);
        }
        else if("ACTION_WIDGET_UPDATE_ID_INFO".equals(action) || "ACTION_WIDGET_UPDATE_ID_INFO".equals(value))
        {

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName1 = new ComponentName(context, SDLWidget.class);
            // Fills the static cache used by the vibration check and by ACTION_WIDGET_DELETE.
            appWidgetIds = widgetManager.getAppWidgetIds(componentName1);
        }
        else if("ACTION_WIDGET_UPDATE_UI".equals(action) || "ACTION_WIDGET_UPDATE_UI".equals(value))
        {
            refreshUI(context);
        }
        else if("ACTION_WIDGET_DELETE".equals(action) || "ACTION_WIDGET_DELETE".equals(value))
        {
            try {
                String nickName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                String id =doorName;
                // Deletion happens only when the EXTRA_NAME nickname equals the current doorName.
                // It then removes the first cached ID through an AppWidgetHost with host ID 0; a
                // null or empty cache throws here, and the exception is caught and printed.
                if(id!=null && id.equals(nickName))
                {
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                    int appWidgetInstanceId = appWidgetIds[0]; 
                    AppWidgetHost AppWidgetHost = new AppWidgetHost(context, 0);
                    AppWidgetHost.deleteAppWidgetId(appWidgetInstanceId);
                }
                
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Logging only: it prints the nickname, first cached ID and doorName when the cache
            // holds at least one ID.
            if(appWidgetIds!=null) {
                String nickName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                try {
                    if(appWidgetIds.length > 0)
                        LogDebug.logd(TAG, "[deleteAppWidgetId] : " + nickName  +"("+appWidgetIds[0]+")"+ doorName);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            } 
        }
        // The base class turns the standard widget broadcasts into onUpdate, onDeleted, onEnabled
        // and the other callbacks, which is why the first chain leaves those actions empty.
        super.onReceive(context, intent);

        

    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        Log.e(TAG, "[onRestored]");

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        

        Log.e(TAG, "[onUpdate] appWidgetIds.length : " + appWidgetIds.length);
        for(int i = 0; i < appWidgetIds.length; i++) {
            Log.i(TAG, "[onUpdate] [" + i + "] " + appWidgetIds[i]);
        }

        // The static cache is written through this and refreshed from the system. The incoming IDs
        // are only a fallback when the query returns null, and refreshUI then redraws every placed
        // widget, not just these IDs.
        this.appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SDLWidget.class));
        if(this.appWidgetIds == null) {
            if(appWidgetIds != null)
                this.appWidgetIds = appWidgetIds;
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        refreshUI(context);
    }
 
}
