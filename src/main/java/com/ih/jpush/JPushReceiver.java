/*
 * Receives JPush broadcast intents and dispatches on the action. A registration intent stores the
 * registration ID in Preference and sends an app broadcast. A custom message is turned into
 * localized door-lock text and shown; the other known actions are only logged. Showing a message
 * posts a system notification that opens digitalDoorLockActivity and adds a popup view through
 * WindowManager. The managers, layout params, Handler and current popup view are instance fields
 * shared by showNotification calls on the same receiver object, and oldView lets a new popup
 * replace the previous one.
 */
package com.ih.jpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.Settings;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.fcm.PushMessage;
import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.util.AppProcessUtill;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPushReceiver";
    private static final Class<?> CCLASS = JPushReceiver.class;
    private static final String CLASSNAME = CCLASS.getName();
    public static final int INTEGER_JPUSH_NOTI_ID = 10004;

    /**
     * Created on the first showNotification call and reused afterwards, including by the popup's
     * close button.
     */
    public NotificationManager mNotificationManager = null;
    public LayoutInflater inflater;
    public WindowManager.LayoutParams params;
    public WindowManager windowManager;
    /**
     * The popup view most recently handed to WindowManager. It is removed before a new popup is
     * added and set to null when the close button removes it.
     */
    public View oldView = null;
    /**
     * Bound to the looper of the thread that constructs the receiver. Every popup add, text update
     * and removal runs there, in the order it was posted.
     */
    public final Handler h = new Handler();
    /**
     * Window flags used only for the pre-O overlay parameters in showNotification.
     */
    public final int LayoutParamFlags = 4980776;

    // 디버깅을 위해 받은 데이터(extra)를 출력하여 확인하위함
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Each key is read with the type JPush uses for it: the notification ID as an int and the
        // connection change as a boolean. EXTRA is parsed as JSON and expanded to one line per
        // key, e.g. {"a":"1"} gives "key:cn.jpush.android.EXTRA, value: [a - 1]". An empty EXTRA
        // or a JSON error is logged and the loop goes on to the next key. A null bundle throws
        // here, and onReceive's catch absorbs it.
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    LogDebug.logi(TAG, "This message has no Extra data");
                    continue;
                }
                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    LogDebug.loge(TAG, "Get message extra JSON error!");
                }
            } else {
                // Any remaining key is read as a String, so a value of another type prints as
                // null.
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void processCustomMessage(Context context, Bundle bundle) {
        String jPushMessage = bundle.getString("cn.jpush.android.MESSAGE");
        String jPushExtra = bundle.getString("cn.jpush.android.EXTRA");
        LogDebug.logi(CLASSNAME, "[INFO] Push Message : " + jPushMessage + ",  " + jPushExtra);

        // The raw message is kept in jPushMessage only for the log line above. After parsing, all
        // text comes from pushMessage fields.
        PushMessage pushMessage = PushMessage.createWithRawMessage(jPushMessage);
        // The displayed text is rebuilt from the parsed push message
        jPushMessage = "";
        String doorlockName = pushMessage.getDoorlockNickName();
        String type = "";

        // Localized text is built only when the door lock nickname is non-empty. Otherwise
        // jPushMessage stays empty and the fallback below uses the parsed message as is.
        if (doorlockName != null && !doorlockName.equals("")) {
            String userInfo = pushMessage.getUserNickName();
            type = pushMessage.getType();
            Resources res = context.getResources();
            // Korean wording uses two fragments around the lock name, e.g. quotation + user + in_1
            // + lock + in_2. Other languages quote the user, add the "in" fragment and the lock
            // name, then close the quotation and add a comma. LOG_OUT below follows the same
            // pattern.
            if(type.equals("LOG_IN")){
                if(RestHelper.getLanguage() == Language.KOR){
                    jPushMessage = new StringBuilder()
                            .append(res.getString(R.string.str_push_msg_quotation))
                            .append(userInfo)
                            .append(res.getString(R.string.str_push_msg_in_1))
                            .append(doorlockName)
                            .append(res.getString(R.string.str_push_msg_in_2))
                            .toString();
                } else {
                    jPushMessage = new StringBuilder()
                            .append(res.getString(R.string.str_push_msg_quotation))
                            .append(userInfo)
                            .append(res.getString(R.string.str_push_msg_in))
                            .append(doorlockName)
                            .append(res.getString(R.string.str_push_msg_quotation))
                            .append(res.getString(R.string.str_push_msg_comma))
                            .toString();
                }
            }else if(type.equals("LOG_OUT")){
                if(RestHelper.getLanguage() == Language.KOR){
                    jPushMessage = new StringBuilder()
                            .append(res.getString(R.string.str_push_msg_quotation))
                            .append(userInfo)
                            .append(res.getString(R.string.str_push_msg_out_1))
                            .append(doorlockName)
                            .append(res.getString(R.string.str_push_msg_out_2))
                            .toString();
                } else {
                    jPushMessage = new StringBuilder()
                            .append(res.getString(R.string.str_push_msg_quotation))
                            .append(userInfo)
                            .append(res.getString(R.string.str_push_msg_out))
                            .append(doorlockName)
                            .append(res.getString(R.string.str_push_msg_quotation))
                            .append(res.getString(R.string.str_push_msg_comma))
                            .toString();
                }
            }else if(type.equals("KEY_ADD")){
                // KEY_ADD shows the server text unchanged. If that text is empty, no notification
                // or popup is shown at all, unlike the other types, which fall back to the parsed
                // message.
                jPushMessage = pushMessage.getMessage();
                if(jPushMessage == null || jPushMessage.length() == 0){
                    return;
                }
            }else if(type.equals("DELETE_USER") || type.equals("KEY_DEL")){
                // Deletion has three layouts: Korean puts the lock name between two fragments,
                // English quotes the name before the deleted text, and every other language puts
                // the deleted text first and closes with a quotation.
                if(RestHelper.getLanguage() == Language.KOR){
                    jPushMessage = new StringBuilder()
                            .append(res.getString(R.string.str_push_msg_deleted_1))
                            .append(doorlockName)
                            .append(res.getString(R.string.str_push_msg_deleted_2))
                            .toString();
                } else if(RestHelper.getLanguage() == Language.ENG) {
                    jPushMessage = new StringBuilder()
                            .append(res.getString(R.string.str_push_msg_quotation))
                            .append(doorlockName)
                            .append(res.getString(R.string.str_push_msg_deleted))
                            .toString();
                } else {
                    jPushMessage = new StringBuilder()
                            .append(res.getString(R.string.str_push_msg_deleted))
                            .append(doorlockName)
                            .append(res.getString(R.string.str_push_msg_quotation))
                            .toString();
                }
            }
        }
        // Reached for unknown types, an empty nickname, or an empty built string. The parsed
        // message is used and may itself still be null or empty.
        if(jPushMessage == null || jPushMessage.length() == 0){
            jPushMessage = pushMessage.getMessage();
            LogDebug.logi(CLASSNAME, "[INFO] Push Message : " + jPushMessage + "/" + RestHelper.getLanguage() + "/" +type);
        }

        // The notification, popup and app name all use the application context rather than the
        // receiver's context.
        Context appContext = Application.instance();
        showNotification(appContext,
                appContext.getString(R.string.app_name),
                jPushMessage,
                pushMessage.getTime());

        LogDebug.logd(CLASSNAME, "[INFO] Push Message : " + jPushMessage);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // printBundle runs for every action before dispatch. An intent without extras makes it
            // throw, so none of the branches below run.
            LogDebug.logd(TAG, "[" + TAG + "] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            // The registration ID is saved to Preference before the broadcast goes out, so
            // anything reacting to that broadcast can already read it.
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");

                Preference preference = new Preference(context);
                preference.set_JPUSH_REGISTRATION_ID(regId);

                LogDebug.logd(TAG, "[" + TAG + "] Receive Registration Id : " + regId + ", " + preference.get_JPUSH_REGISTRATION_ID());
                context.sendBroadcast(new Intent("ti.android.ble.common.ACTION_CALL_SENDJPUSH_REG"));

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                LogDebug.logd(TAG, "[" + TAG + "] Receive Define Message : " + bundle.getString("cn.jpush.android.MESSAGE"));
                processCustomMessage(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                LogDebug.logd(TAG, "[" + TAG + "] Receive Target Message");
                LogDebug.logd(TAG, "[" + TAG + "] Receive Target Message noti ID: " + bundle.getInt("cn.jpush.android.NOTIFICATION_ID"));


            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                LogDebug.logd(TAG, "[" + TAG + "] User Click Open Message");

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                LogDebug.logd(TAG, "[" + TAG + "] User Receive RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())){
                // The connection state is read from the intent with a false default, not from the
                // bundle.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                LogDebug.logw(TAG, "[" + TAG + "]" + intent.getAction() + " connected state change to " + connected);

            } else {
                LogDebug.logd(TAG, "[" + TAG + "] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts a status bar notification with the time appended and then shows the same text in a
     * popup window. It is called from processCustomMessage with the application context.
     */
    public void showNotification(Context context, String title, final String message, String time) {
        String channelId = null;
        Intent intent = null;
        if(CCLASS == null) {
            Settings.instance().pushParameters.registerPush2();
        }

        // Tapping the notification opens digitalDoorLockActivity. With request code 0 and the same
        // intent, every call gets the same PendingIntent. FLAG_IMMUTABLE is only available from
        // API 23 and is required from API 31.
        intent = new Intent(context, digitalDoorLockActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(title);
        // The time goes in brackets after the message, e.g. message "Hi" and time "T" give "Hi
        // [T]".
        builder.setContentText(message + " [" + time + "]");

        builder.setSmallIcon(R.drawable.launcher_512);
        builder.setTicker(message);

        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        channelId = context.getString(R.string.fcm_notification_channel_id);

        if(mNotificationManager == null){
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Creating a channel whose ID already exists does not create a second channel. Its name
        // and description are updated to the latest title and message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(message);
            mChannel.enableLights(true);
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(channelId);
            // The notification ID comes from AppProcessUtill, so whether a new push replaces the
            // old notification depends on that value.
            mNotificationManager.notify(AppProcessUtill.getNOTIFICATION_ID(), builder.build());
        }else{
            Notification notification = builder.build();
            mNotificationManager.notify(AppProcessUtill.getNOTIFICATION_ID(), notification);
        }

        // Cached like the notification manager. The popup view and layout params are rebuilt on
        // every call.
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }



        inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout's own root size is ignored and the WindowManager
        // params below decide it.
        final View layoutView = inflater.inflate(R.layout.activity_dialog, null);

        int iWidth = 300;
        int iHeight = 170;
        // Before API 26 the popup uses TYPE_SYSTEM_ALERT with wrap-content size. From API 26 that
        // type is not allowed for app overlays, so TYPE_APPLICATION_OVERLAY is used with a
        // computed position.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    LayoutParamFlags,
                    PixelFormat.TRANSLUCENT);
        }else {
            // The offsets centre a 300 x 170 box measured in scaledDensity units, e.g. height 1920
            // px at density 3 gives (1920 - 510) / 6 = 235. Width 1080 px gives (1080 - 900) / 6 =
            // 30. The results are passed as x and y unchanged.
            int displayHeight = (int)( ( context.getResources().getDisplayMetrics().heightPixels - ( iHeight * (context.getResources().getDisplayMetrics().scaledDensity)) ) / (2 *  (context.getResources().getDisplayMetrics().scaledDensity)) );
            int displayWidth = (int)( ( context.getResources().getDisplayMetrics().widthPixels - ( iWidth * (context.getResources().getDisplayMetrics().scaledDensity)) ) / (2 *  (context.getResources().getDisplayMetrics().scaledDensity)) );
            LogDebug.logd("OCPSDKService",displayHeight + "="  + context.getResources().getDisplayMetrics().heightPixels +"-"+ (iHeight * (context.getResources().getDisplayMetrics().scaledDensity)) +"/2\n" +
                    displayWidth + "=" + context.getResources().getDisplayMetrics().widthPixels +"-"+ (int)(iWidth * (context.getResources().getDisplayMetrics().scaledDensity)) +"/2");
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    displayWidth, displayHeight,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

        }

        try {
            // The previous popup is taken down before the new one is added. A failed removal, such
            // as a view already gone, is printed and does not stop the new popup.
            if(oldView != null) {
                windowManager.removeView(oldView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // oldView is set right away even though the view is only added when the posted runnable
        // runs. A second push in between will try to remove a view that is not attached yet, and
        // that error is caught above.
        oldView = layoutView;
        // The view is added through the Handler. If adding fails, for example without overlay
        // permission, the error is printed and the notification posted above remains.
        h.post(new Runnable() {
            public void run() {
                try {
                    windowManager.addView(layoutView, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final TextView tvTitle = (TextView) layoutView.findViewById(R.id.popup_title);
        final TextView tvContent = (TextView) layoutView.findViewById(R.id.popup_content);
        // Posted after the addView runnable, so the text is set once the view has been queued for
        // display. The time appears on its own line under the message.
        h.post(new Runnable() {
            public void run() {
                tvTitle.setText(Application.instance().getString(R.string.NoticeMsgTitle));
                tvContent.setText(message + "\n" + time);
            }
        });

        final TextView tvClose = (TextView) layoutView.findViewById(R.id.popup_bt_close);
        // Closing the popup is done on the Handler. It cancels notification ID 0 and waits 150 ms
        // on that thread before removing this popup, then clears oldView so the next call does not
        // remove it again.
        tvClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    tvClose.onEndBatchEdit();

                    h.post(new Runnable() {
                        public void run() {
                            try {
                                mNotificationManager.cancel(0);
                                Thread.sleep(150);
                                windowManager.removeView(layoutView);
                                oldView = null;
                            } catch (Exception e) {
                                LogDebug.loge("OCPSDKService", e.toString());
                            }
                        }
                    });
                } catch (Exception e) {

                }
            }
        });
    }

}
