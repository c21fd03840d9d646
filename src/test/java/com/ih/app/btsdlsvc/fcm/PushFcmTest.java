/*
 * Feeds hand-built FCM messages to FCMMessagingService and checks what reaches the user. The
 * channel description, the single overlay popup and the single posted notification all carry text
 * built from the message type, door nickname and user nickname, plus the server time in the
 * phone's zone. pushMessage and fcm wrap the payload as the server does: Base64 text fields inside
 * an oVo object, inside the pushMsg data key. assertShown is the check the tests share. Other
 * tests cover malformed or incomplete messages, a token delivered before any door exists, and the
 * WorkJobservice job.
 */
package com.ih.app.btsdlsvc.fcm;

import static com.ih.app.btsdlsvc.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.messaging.RemoteMessage;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.RestJobsFixture;
import com.ih.app.btsdlsvc.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

import standin.rest.RestServer;

/** FCM: messages handed to fcm/FCMMessagingService, its new token, and the WorkJobservice job. */
@RunWith(RobolectricTestRunner.class)
public class PushFcmTest {

    /** The server's time stamp 2024-01-02 03:04 GMT as the popup shows it, in the phone's time zone. */
    public static final String WHEN = ZonedDateTime.of(2024, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC)
            .withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));

    /** Type, server text, text shown (English): door "Front", user "Tom". */
    public static final String[][] CASES = {
            {"LOG_IN", "server text", "\"Tom\" came in through \"Front\"."},
            {"LOG_OUT", "server text", "\"Tom\" went out through \"Front\"."},
            {"KEY_ADD", "A fingerprint key was added.", "A fingerprint key was added."},
            {"DELETE_USER", "server text", "\"Front\" was deleted."},
            {"KEY_DEL", "server text", "\"Front\" was deleted."},
    };

    /** A PushMessage as the server sends it: text fields in Base64, time in plain text. */
    public static String pushMessage(String type, String message) {
        // The time is fixed at 20240102030405 so it matches WHEN, and the nicknames are always
        // Front and Tom, which is why every expected text in CASES names them.
        return "{\"type\":\"" + b64(type) + "\",\"message\":\"" + b64(message) + "\",\"title\":\"" + b64("title")
                + "\",\"drlkNickNm\":\"" + b64("Front") + "\",\"userNickNm\":\"" + b64("Tom") + "\",\"time\":\"20240102030405\"}";
    }

    static String b64(String s) {
        // Standard Base64 with padding over UTF-8 bytes, applied to every text field of the
        // payload.
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A message as FCM hands it to the service; with a notification part, or data only. */
    static RemoteMessage fcm(String pushMsg, boolean notification) {
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        data.putString("google.message_id", "0:1");
        // These gcm.n keys form the notification part; leaving them out gives a data-only message,
        // which the second test expects to show nothing.
        if (notification) {
            data.putString("gcm.n.e", "1");
            data.putString("gcm.n.title", "Smart Door Lock");
            data.putString("gcm.n.body", "door event");
        }
        data.putString("pushMsg", pushMsg);
        return new RemoteMessage(data);
    }

    /** The overlay popups (layout activity_dialog) on screen. */
    public static List<View> popups() {
        // Robolectric records views added through the window manager, so this list empties once
        // the popup's close button removes its view.
        return ((ShadowWindowManagerImpl) Shadow.extract(TestSupport.app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The app's push channel, whose description holds the last message's text. */
    public static NotificationChannel channel() {
        // Null until some message with text to show has created the channel, which the second test
        // relies on.
        return ((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(TestSupport.app().getString(R.string.fcm_notification_channel_id));
    }

    /** The channel and the one popup on screen hold the text built for the message. */
    public static void assertShown(String label, String shown) {
        assertEquals(label, shown, channel().getDescription());
        List<View> views = popups();
        // Exactly one popup after each case: the first test loops over five messages without
        // closing any, so each new popup must replace the previous one.
        assertEquals(label, 1, views.size());
        assertEquals(label, "Notice", text(views.get(0), R.id.popup_title));
        // The popup puts the time on its own line, while the notification appends it in brackets.
        assertEquals(label, shown + "\n" + WHEN, text(views.get(0), R.id.popup_content));
        List<Notification> posted = shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // A single notification after several messages means each new one replaces the last.
        assertEquals(label, 1, posted.size());
        assertEquals(label, shown + " [" + WHEN + "]", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void eachMessageTypeShowsItsTextInTheChannelAndThePopup() {
        // Resolving the MESSAGING_EVENT intent proves the manifest routes FCM messages to this
        // service.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(TestSupport.app().getPackageName());
        assertEquals(FCMMessagingService.class.getName(),
                TestSupport.app().getPackageManager().resolveService(event, 0).serviceInfo.name);
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class, event).create().get();

        for (String[] c : CASES) {
            // Every case goes in with a notification part and the LOG category, differing only in
            // type and server text.
            service.onMessageReceived(fcm("{\"category\":\"LOG\",\"oVo\":" + pushMessage(c[0], c[1]) + "}", true));
            // Runs the main-looper work that builds the popup, so assertShown sees it.
            shadowMainLooper().idle();
            assertShown(c[0], c[2]);
        }
        // Closes the popup left by the last case; after idling, none may remain.
        popups().get(0).findViewById(R.id.popup_bt_close).performClick();
        shadowMainLooper().idle();
        assertTrue(popups().isEmpty());
    }

    @Test
    public void messagesWithoutBuiltTextShowNothingOrTheServerText() {
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(fcm("{\"oVo\":" + pushMessage("LOG_IN", "x") + "}", false)); // data only
        // Unparseable JSON must be dropped without throwing.
        service.onMessageReceived(fcm("not json", true));
        service.onMessageReceived(fcm("{\"category\":\"LOG\"}", true)); // no oVo
        service.onMessageReceived(fcm(null, true)); // no pushMsg
        // KEY_ADD shows the server's message verbatim (see CASES), so an empty message leaves
        // nothing to show.
        service.onMessageReceived(fcm("{\"oVo\":" + pushMessage("KEY_ADD", "") + "}", true));
        shadowMainLooper().idle();
        // Still null: none of these messages had text to show, so none of them created the
        // channel.
        assertNull(channel());
        assertTrue(popups().isEmpty());

        // a type the code doesn't handle shows the server's own text
        service.onMessageReceived(fcm("{\"oVo\":" + pushMessage("BATT_LVL", "Battery low") + "}", true));
        shadowMainLooper().idle();
        assertShown("BATT_LVL", "Battery low");
    }

    /** FCM hands a token only when it is new: a door registered after the next process start still sends it. */
    @Test
    public void newTokenIsSentByADoorRegisteredAfterARestart() throws Exception {
        RestServer rest = RestJobsFixture.start();
        try {
            // The token arrives before any door exists and before the app restarts, so it must be
            // kept across startApp for the later registration to send it.
            Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("eX3kQ9:APA91bH-7tz0Lm2QwRrT4uVy8");
            TestSupport.startApp();
            RestJobsFixture.Door door = RestJobsFixture.registerDoor(0, "AA:BB:CC:DD:EE:01", "Front", "Tom", 1);
            // The server's user record for the new door's user id carries the token as appRegstId.
            assertEquals("eX3kQ9:APA91bH-7tz0Lm2QwRrT4uVy8", TestSupport.serverUser(rest, door.userId).get("appRegstId").getAsString());
        } finally {
            rest.stop();
        }
    }

    @Test
    public void workJobserviceRunsItsJobAndStops() {
        Context app = TestSupport.app();
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(app));
        // Scheduling must succeed and leads to a started-service intent, which the next line reads
        // back.
        assertEquals(FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS, dispatcher.schedule(
                dispatcher.newJobBuilder().setService(WorkJobservice.class).setTag("btfcm-job-tag").build()));
        Intent started = shadowOf((android.app.Application) app).getNextStartedService();
        // Resolving the intent confirms the manifest declares the service it targets.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        // One start command runs the job; the service must then stop itself rather than be stopped
        // from outside.
        WorkJobservice job = Robolectric.buildService(WorkJobservice.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(job).isStoppedBySelf());
    }
}
