/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification plus an
 * on-screen overlay popup. onMessageReceived passes the "pushMsg" data entry to
 * processCustomMessage. That method parses the entry with Gson into MessageVo, builds localized
 * text from the embedded push message's type and the REST language, and calls showNotification.
 * showNotification keeps the notification manager, the window manager and the current overlay view
 * in instance fields, so a new push replaces the previous popup. onNewToken records a refreshed
 * token in doorGlobal and Preference.
 */
package com.ih.app.btsdlsvc.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.annotations.SerializedName;
import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.Settings;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.util.AppProcessUtill;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.GsonHelper;

import java.util.ArrayList;

@SuppressWarnings("SpellCheckingInspection")
public class FCMMessagingService extends FirebaseMessagingService {
	/**
	 * CCLASS is the Firebase base class, not this service. CLASSNAME, the log tag, is built
	 * from it.
	 */
	private static final Class<?> CCLASS = FirebaseMessagingService.class;
    private static final String CLASSNAME = CCLASS.getName()+"";

	/**
	 * Gson target for the pushMsg JSON; each serialized name is the JSON key, and
	 * processCustomMessage reads only oVo, the nested push message.
	 */
	static public class MessageVo {
		@SerializedName("category")
		public String category;
		@SerializedName("deviceId")
		public String deviceId;
		@SerializedName("uuid")
		public String uuid;
		@SerializedName("thingName")
		public String thingName;
		@SerializedName("contentAvailable")
		public String contentAvailable;
		@SerializedName("messageType")
		public String messageType;
		@SerializedName("level")
		public String level;
		@SerializedName("msg")
		public String msg;
		@SerializedName("type")
		public String type;
		@SerializedName("status")
		public String status;
		@SerializedName("title")
		public String title;
		@SerializedName("oVo")
		public PushMessage oVo;
    }

	/**
	 * Returns without notifying in three cases: the JSON fails to parse, it lacks oVo, or a
	 * KEY_ADD push carries a doorlock nickname but empty message text. Every other path ends in
	 * showNotification.
	 */
	private void processCustomMessage(Context context, String data) {
		PushMessage pushMessage = null;
		MessageVo messageVo = null;
		try {
			// A parse error is caught here and leaves messageVo null, which the check below turns
			// into an early return.
			messageVo = GsonHelper.gson().fromJson(data, MessageVo.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if ( messageVo == null || messageVo.oVo == null ) {
			LogDebug.logi(CLASSNAME, "[INFO] Push Message : " + (messageVo != null ? messageVo.oVo : messageVo) + ", " + data);
			return;
		}

		LogDebug.logd(CLASSNAME, "[INFO] Push Message : " + data + ", " + messageVo.oVo);

		try {
			pushMessage = messageVo.oVo;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if ( pushMessage == null ) return;
		
		String rtnString = "";
		String logType = "";

		{
			// Text is built only when the push names a doorlock nickname. With a null or empty
			// nickname, rtnString stays empty and the fallback below uses the server's message as
			// it is.
			String nickName = pushMessage.getDoorlockNickName();
			if ( nickName != null && !nickName.equals("") ){
				String userNickName = pushMessage.getUserNickName();
				logType = pushMessage.getType();

				Resources res = context.getResources();
				// Under Language.KOR, LOG_IN joins quotation, user nickname, str_push_msg_in_1,
				// doorlock nickname and str_push_msg_in_2. Other languages use str_push_msg_in and
				// close with a quotation and str_push_msg_comma. LOG_OUT follows the same pattern
				// with the out strings.
				if ( logType.equals("LOG_IN") )
				{
					if ( RestHelper.getLanguage() == Language.KOR )
					{
						rtnString = res.getString(R.string.str_push_msg_quotation) + userNickName + res.getString(R.string.str_push_msg_in_1)
									+ nickName + res.getString(R.string.str_push_msg_in_2);
					}
					else
					{
						rtnString = res.getString(R.string.str_push_msg_quotation) + userNickName + res.getString(R.string.str_push_msg_in)
									+ nickName + res.getString(R.string.str_push_msg_quotation) + res.getString(R.string.str_push_msg_comma);
					}
				}
				else if ( logType.equals("LOG_OUT") )
				{
					if ( RestHelper.getLanguage() == Language.KOR )
					{
						rtnString = res.getString(R.string.str_push_msg_quotation) + userNickName + res.getString(R.string.str_push_msg_out_1)
									+ nickName + res.getString(R.string.str_push_msg_out_2);
					}
					else
					{
						rtnString = res.getString(R.string.str_push_msg_quotation) + userNickName + res.getString(R.string.str_push_msg_out)
									+ nickName + res.getString(R.string.str_push_msg_quotation) + res.getString(R.string.str_push_msg_comma);
					}
				}
				else if ( logType.equals("DELETE_USER") || logType.equals("KEY_DEL") )
				{
					// Deletion pushes (DELETE_USER or KEY_DEL) name only the doorlock nickname, in
					// three orderings. KOR puts it between deleted_1 and deleted_2. ENG puts it
					// after a quotation and before deleted. Any other language puts it after
					// deleted and before a quotation.
					if ( RestHelper.getLanguage() == Language.KOR )
					{
						rtnString = res.getString(R.string.str_push_msg_deleted_1) + nickName + res.getString(R.string.str_push_msg_deleted_2);
					}
					else if ( RestHelper.getLanguage() == Language.ENG )
					{
						rtnString = res.getString(R.string.str_push_msg_quotation) + nickName + res.getString(R.string.str_push_msg_deleted);
					}
					else
					{
						rtnString = res.getString(R.string.str_push_msg_deleted) + nickName + res.getString(R.string.str_push_msg_quotation);
					}
				}
				else if ( logType.equals("KEY_ADD") )
				{
					// KEY_ADD shows the server's message text directly and, unlike the other
					// types, drops the push when that text is missing.
					rtnString = pushMessage.getMessage();
					if ( rtnString == null || rtnString.length() == 0 ) return;
				}
			}
		}

		// Reached for unmatched types or an absent nickname; the server message is passed on even
		// if null or empty, because no further check follows.
		if ( rtnString == null || rtnString.length() == 0 ) {
			rtnString = pushMessage.getMessage();
			LogDebug.logi(CLASSNAME, "[INFO] Push Message : " + rtnString + "/" + RestHelper.getLanguage() + "/" + logType);
		}
		// The title here is the app name taken from Application.instance() rather than from the
		// context argument; showNotification appends the push time to the text.
		showNotification(Application.instance(), Application.instance().getString(R.string.app_name),
				rtnString, pushMessage.getTime());
		LogDebug.logd(CLASSNAME, "[INFO] Push Message : " + rtnString);
		
	}

	/**
	 * Builds a new dispatcher on each call and schedules a WorkJobservice job tagged with jobname.
	 */
	private void scheduleJob() {

        dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        try {
            Job.Builder jobBuilder = dispatcher.newJobBuilder();
            jobBuilder.setService(WorkJobservice.class);
            jobBuilder.setTag(jobname);
            Job job = jobBuilder.build();
            dispatcher.schedule(job);
        }catch (Exception e){
            // scheduling failures are ignored
        }
    }

    /**
     * TAG is this class's canonical name, while CLASSNAME names the Firebase base class;
     * onMessageReceived and onNewToken log under TAG, processCustomMessage under CLASSNAME.
     */
    public final String TAG = FCMMessagingService.class.getCanonicalName();
    public final String jobname = "btfcm-job-tag";
    private FirebaseJobDispatcher dispatcher = null;

    /**
     * Created by showNotification from the first context it receives and reused after that; the
     * popup's close button also cancels through it.
     */
    public NotificationManager mNotificationManager  = null;
    
    public LayoutParams params;
    public WindowManager windowManager;
    public android.view.LayoutInflater inflater;
    /**
     * The overlay currently attached to windowManager, or null; showNotification removes it before
     * attaching a new one, and the close button clears it.
     */
    public View oldView = null;
    /**
     * Bound to the looper of the thread that constructs the service, so posted view work runs
     * there in posting order: addView first, then the text update.
     */
    public final Handler h = new Handler();

    /**
     * Used only for the pre-Oreo TYPE_PHONE overlay; the Oreo branch passes its own flags.
     */
    public final int LayoutParamFlags = LayoutParams.FLAG_NOT_FOCUSABLE| LayoutParams.FLAG_NOT_TOUCH_MODAL| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH| LayoutParams.FLAG_SHOW_WHEN_LOCKED| LayoutParams.FLAG_DISMISS_KEYGUARD;


    /**
     * Acts only on Oreo and later. It recreates the channel, then posts notification ID 0 with a
     * one-shot intent that opens digitalDoorLockActivity with CLEAR_TOP.
     */
    private void sendNotification(String title, String notiMessage) {

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

            Intent intent = new Intent(this, digitalDoorLockActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            String channelId = getString(R.string.fcm_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.launcher_72_2)
                    .setContentTitle(getString(R.string.xiaomidisplaypopup))
                    .setContentText(notiMessage)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }

	
	@Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
	    LogDebug.logd(TAG, remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LogDebug.logd(TAG, "Message data payload: " + remoteMessage.getData());
        }

        if ( remoteMessage.getNotification() != null ) {

            LogDebug.logd(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody() + "\n"+ remoteMessage.getData().get("pushMsg"));

            processCustomMessage(this, remoteMessage.getData().get("pushMsg"));
        } else {
            LogDebug.logd(TAG, "Message Notification Body0: \n"+ remoteMessage.getData().get("pushMsg"));
        }
    }


    /**
     * The token is stored globally first, and in the preferences when it is new (Application puts it
     * back after a restart). Exceptions in the comparison are caught, so super.onNewToken always runs.
     */
    @Override
    public void onNewToken(String token) {
        LogDebug.logd(TAG, "[onNewToken/FCM] : " + token);

        doorGlobal.FCMtoken = token;

        try{
            if(!token.equals(new Preference(this).get_FCM_REGISTRATION_ID())){
                new Preference(this).set_FCM_REGISTRATION_ID(token);

                ArrayList<String> mac_addr = new ArrayList<String>();;
                // Reads user ids from the first three doorGlobal.CON_DEV slots and skips null
                // ones; any exception here is caught by the surrounding catch.
                for(int i =0; i<3;i++)
                {
                    if(doorGlobal.CON_DEV[i] != null)
                        mac_addr.add(doorGlobal.CON_DEV[i].getUserId());
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        super.onNewToken(token);
    }

	/**
	 * The message is posted as a notification; from Oreo on, its channel is created first. In
	 * every case an overlay view is shown, and only one overlay exists at a time.
	 */
	public void showNotification(
            final Context context, String title, final String message, final String time) {
			if( CCLASS == null ) Settings.instance().pushParameters.registerPush2();

        // FLAG_IMMUTABLE is requested from Marshmallow on and no flags before that; tapping the
        // notification opens digitalDoorLockActivity.
        PendingIntent renderIntent = PendingIntent.getActivity(context, 0, new Intent(context, digitalDoorLockActivity.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification.Builder mBuilder = new Notification.Builder(context);
        mBuilder.setContentTitle(title);
        // For example, message "Door opened" and time "10:30" appear as "Door opened [10:30]".
        mBuilder.setContentText(message + " [" + time + "]");
        mBuilder.setSmallIcon(R.drawable.launcher_512);
        mBuilder.setTicker(message);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentIntent(renderIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        String CHANNEL_ID = getString(R.string.fcm_notification_channel_id);

		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

        // The channel is created again on every call, named after the title and described by the
        // message; creating a channel with an existing ID updates that channel instead of adding a
        // second one.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel;
            mChannel = new NotificationChannel(CHANNEL_ID, title, importance);
            mChannel.setDescription(message);
            mChannel.enableLights(true);
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId(CHANNEL_ID);
            mNotificationManager.notify(AppProcessUtill.getNOTIFICATION_ID(), mBuilder.build());

        } else {

            Notification notification = mBuilder.build();
            mNotificationManager.notify(AppProcessUtill.getNOTIFICATION_ID(), notification);
        }


        // Cached like mNotificationManager; failures when attaching or removing the overlay are
        // caught and printed, not thrown.
        if (windowManager == null) {
            windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }

        inflater = LayoutInflater.from(context);
        final View layoutView = inflater.inflate(R.layout.activity_dialog, null);

        // Before Oreo the popup wraps its content and uses LayoutParamFlags; from Oreo on it fills
        // the parent and is positioned with the computed offsets.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    LayoutParamFlags,
                    PixelFormat.TRANSLUCENT);
        }
        else
        {
            // offsets that centre a 300 x 170 sp popup on the screen
            final int cx = (int) ((context.getResources().getDisplayMetrics().heightPixels - context.getResources().getDisplayMetrics().scaledDensity * 170) / (context.getResources().getDisplayMetrics().scaledDensity * 2));
            // Example: heightPixels 1920, widthPixels 1080 and scaledDensity 3 give cx = (1920 -
            // 510) / 6 = 235 and cy = (1080 - 900) / 6 = 30; cy is passed as x and cx as y.
            final int cy = (int) ((context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDisplayMetrics().scaledDensity * 300) / (context.getResources().getDisplayMetrics().scaledDensity * 2));
            LogDebug.logd("OCPSDKService", cx+"="+context.getResources().getDisplayMetrics().heightPixels+"-"+context.getResources().getDisplayMetrics().scaledDensity*170+"/2\n"+cy+"="+context.getResources().getDisplayMetrics().widthPixels+"-"+(int)(context.getResources().getDisplayMetrics().scaledDensity*300)+"/2");

            params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    cy, cx,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }


        {
            // Removing the previous overlay first keeps at most one popup attached; if removal
            // fails, the exception is printed and the new view still takes oldView's place.
            if (oldView != null) {
                try {
                    windowManager.removeView(oldView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            oldView = layoutView;
        }
        h.post(new Runnable() {
			@Override
			public void run() {
                try {
					windowManager.addView(layoutView, params);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
		});
		final TextView tvTitle = (TextView)layoutView.findViewById(R.id.popup_title);
		final TextView tvContent = (TextView)layoutView.findViewById(R.id.popup_content);
		h.post(new Runnable() {

			@Override
			public void run() {
				// The popup title comes from NoticeMsgTitle, not the title argument, and the body
				// puts the time on its own line below the message.
				tvTitle.setText(Application.instance().getString(R.string.NoticeMsgTitle));
				tvContent.setText(message + "\n" + time);
			}
		});
		final TextView tvClose = (TextView)layoutView.findViewById(R.id.popup_bt_close);

		tvClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				try {

					tvClose.onEndBatchEdit();
					h.post(new Runnable() {

						@Override
						public void run() {
							try {

                                // Teardown cancels notification ID 0, pauses 150 ms on h's thread,
                                // then detaches this layout and clears oldView so the next push
                                // does not try to remove it again.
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
