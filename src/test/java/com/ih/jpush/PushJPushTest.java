/*
 * Robolectric tests of how a China build handles JPush. ChinaBuild prepares preferences,
 * ANDROID_ID and a region asset before the app's own onCreate runs. jpush() delivers a broadcast
 * the way the JPush client sends it and drains the main looper. The tests check that the receiver
 * is enabled and shows each case from PushFcmTest.CASES. They also check that a registration id is
 * stored and announced, then reaches the REST server's user record: once through Intro after an
 * app-lock PIN check, and once while the main screen is up. Static doorGlobal.IS_LOCK_COUNT and
 * the RestServer are reset or stopped in finally.
 */
package com.ih.jpush;

import static com.ih.app.btsdlsvc.fcm.PushFcmTest.CASES;
import static com.ih.app.btsdlsvc.fcm.PushFcmTest.assertShown;
import static com.ih.app.btsdlsvc.fcm.PushFcmTest.pushMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;

import com.ih.app.btsdlsvc.IntroActivity;
import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.activity.appLockPasswordInputActivity;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterTry;
import com.ih.app.btsdlsvc.service.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.rest.RestServer;

/** JPush in a China build: com.ih.jpush.JPushReceiver's broadcasts and the registration id's way to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushJPushTest.ChinaBuild.class)
public class PushJPushTest {

    /**
     * Used as the broadcast category and target package, to resolve button ids by name, and to get
     * the launch intent.
     */
    static final String PKG = "com.ih.app.btsdlsvc";
    static final String REG_ID = "1a0018970a8e2c3f";

    /**
     * The app started again after the first-start consents, on a phone with an ANDROID_ID, as a
     * China build: the region marker as Settings.isChina reads it (getAssets().open("cn")) comes
     * from a temporary archive holding assets/cn, added through a ResourcesLoader (Robolectric's
     * asset manager reads the path as an archive). Nothing is shipped.
     */
    public static class ChinaBuild extends com.ih.app.btsdlsvc.Application {
        @Override
        public void onCreate() {
            // commit writes synchronously, so these values are on disk before super.onCreate runs.
            getSharedPreferences("Setting", MODE_PRIVATE).edit().putBoolean("PREF_KEY_TERMS", true)
                    .putBoolean("PREF_KEY_PRIVACY", true).putBoolean("permissionConfirm", true)
                    .putBoolean("PREF_KEY_COMPLETETION", true).commit();
            android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3a9c0e7b1d2468");
            try {
                // The archive is a temporary file removed when the JVM exits.
                File archive = File.createTempFile("region", ".apk");
                archive.deleteOnExit();
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
                    // The entry holds no bytes; only that assets/cn can be opened matters.
                    zip.putNextEntry(new ZipEntry("assets/cn"));
                    zip.closeEntry();
                }
                ResourcesLoader loader = new ResourcesLoader();
                loader.addProvider(ResourcesProvider.loadFromDirectory(archive.getPath(), null));
                // The loader is added before super.onCreate, so any region check made while the
                // app starts already finds the asset.
                getResources().addLoaders(loader);
            } catch (Exception e) {
                // Any failure stops application creation instead of letting the tests run as a
                // build without the region marker.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** A broadcast as the JPush client sends it to the app. */
    static void jpush(String action, String extra, String value) {
        // Category and package both name this app, so only its receiver is targeted. idle() then
        // runs the delivery and anything it posts to the main looper before the caller asserts.
        TestSupport.app().sendBroadcast(new Intent(action).addCategory(PKG).setPackage(PKG).putExtra(extra, value));
        shadowMainLooper().idle();
    }

    static void enterPin(Activity lock, String pin) {
        // Each digit selects a button by id name, for example '2' selects btnNumber2.
        for (char digit : pin.toCharArray())
            lock.findViewById(lock.getResources().getIdentifier("btnNumber" + digit, "id", PKG)).performClick();
        shadowMainLooper().idleFor(Duration.ofMillis(200));
    }

    @Test
    public void applicationEnablesTheReceiverWhichShowsEachMessageType() {
        // ENABLED, rather than DEFAULT, is reported only after an explicit
        // setComponentEnabledSetting, so this shows the app switched the receiver on.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, TestSupport.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(TestSupport.app(), JPushReceiver.class)));
        // For each case, c[0] and c[1] build the message, and c[0] and c[2] are what assertShown
        // checks.
        for (String[] c : CASES) {
            jpush("cn.jpush.android.intent.MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", pushMessage(c[0], c[1]));
            assertShown(c[0], c[2]);
        }
    }

    /** A door registered on this phone, with its user on the server; returns the user id. */
    static String registeredDoor() throws Exception {
        // Registers the door on the REST server through the app's own API call. Its user id and
        // thngId are then saved locally, so the app sees this door as registered.
        DoorLockRegisterTry.Result registered = TestSupport.call(l -> DoorLockRegisterTry.ask(0, "AA:BB:CC:DD:EE:01", "Front", "Tom",
                "SmartDoorLock", true, "1.0", doorGlobal.DoorTypes.BOX_TYPE, "1.0", l));
        DBManager.instance().connectedDev_savetoDB("AA:BB:CC:DD:EE:01", "SmartDoorLock", "Front", "Front", "Tom",
                registered.getUserId(), registered.thngId, 5, "1.0", "", 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0);
        return registered.getUserId();
    }

    @Test
    public void registrationIdIsStoredAnnouncedAndRegisteredByIntro() throws Exception {
        Context app = TestSupport.app();
        RestServer rest = TestSupport.startRest();
        try {
            // The id arrives before any door exists, yet it is still stored and announced with
            // ACTION_CALL_SENDJPUSH_REG.
            jpush("cn.jpush.android.intent.REGISTRATION", "cn.jpush.android.REGISTRATION_ID", REG_ID);
            assertEquals(REG_ID, new Preference(app).get_JPUSH_REGISTRATION_ID());
            assertTrue(shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                    .anyMatch(i -> "ti.android.ble.common.ACTION_CALL_SENDJPUSH_REG".equals(i.getAction())));

            String userId = registeredDoor();

            // the app-lock PIN, set as the settings screen sets it, then entered when Intro asks for it
            Activity lock = Robolectric.buildActivity(appLockPasswordInputActivity.class, new Intent(app, appLockPasswordInputActivity.class)
                    .putExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET)).setup().get();
            enterPin(lock, "2580");
            lock.findViewById(R.id.btnNext).performClick();
            shadowMainLooper().idleFor(Duration.ofMillis(200));
            enterPin(lock, "2580");
            lock.findViewById(R.id.btn_confirm).performClick();
            doorGlobal.IS_LOCK_COUNT = 0; // the app starts anew
            // Built from the package's launch intent, so Intro starts as it would from the
            // launcher.
            ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(PKG)).setup();
            // Intro's first started activity must be the PIN check.
            Intent verify = shadowOf(intro.get()).getNextStartedActivity();
            assertEquals(appLockPasswordInputActivity.class.getName(), verify.getComponent().getClassName());
            // The lock screen is built from Intro's own intent, so it runs in the mode Intro asked
            // for.
            lock = Robolectric.buildActivity(appLockPasswordInputActivity.class, verify).setup().get();
            enterPin(lock, "2580");
            // The right PIN finishes the lock screen.
            assertTrue(lock.isFinishing());
            // Pausing and resuming Intro, as when the lock screen closes, lets Intro go on with
            // its routing.
            intro.pause().resume();

            Preference pref = new Preference(app);
            // Waits for both flags to become true, or gives up after the given bound and fails the
            // assertion.
            assertTrue(TestSupport.waitFor(() -> pref.getValue("USEJPUSH", false) && pref.getValue("USEUUID", false), 10000));
            assertEquals(REG_ID, TestSupport.serverUser(rest, userId).get("jpushRegId").getAsString());
        } finally {
            // Reset again here so a failure above cannot leave the static count for later tests.
            doorGlobal.IS_LOCK_COUNT = 0;
            rest.stop();
        }
    }

    /** An id that arrives while the main screen is up reaches the server without Intro's routing. */
    @Test
    public void registrationIdReceivedOnTheMainScreenIsRegistered() throws Exception {
        // Uses the same ANDROID_ID that ChinaBuild writes.
        RestServer rest = TestSupport.startedApp("5f3a9c0e7b1d2468");
        try {
            String userId = registeredDoor();
            // The main screen is built before the broadcast, so the id arrives while that screen
            // is up.
            Robolectric.buildActivity(digitalDoorLockActivity.class).setup();
            jpush("cn.jpush.android.intent.REGISTRATION", "cn.jpush.android.REGISTRATION_ID", REG_ID);
            Preference pref = new Preference(TestSupport.app());
            // Only USEJPUSH is awaited here, unlike the Intro test, which also waits for USEUUID.
            assertTrue(TestSupport.waitFor(() -> pref.getValue("USEJPUSH", false), 10000));
            assertEquals(REG_ID, TestSupport.serverUser(rest, userId).get("jpushRegId").getAsString());
        } finally {
            rest.stop();
        }
    }
}
