package com.ih.app.btsdlsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.gear.ResDevInfo;
import com.ih.app.btsdlsvc.gear.ResDevStatus;
import com.ih.app.btsdlsvc.gear.SAProviderService;
import com.ih.app.btsdlsvc.gear.SAProviderServiceV2;
import com.ih.app.btsdlsvc.global.arrayutil;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.rest.RestServer;

/** Shared test setup: a new process of the app, the REST replacement, the device id, the first-start steps, and waits for the app's work. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the REST replacement and points the app at it through the `targetApiUrl` setting. */
    public static RestServer startRest() throws Exception {
        RestServer rest = new RestServer();
        rest.start(0);
        app().getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                .putString("targetApiUrl", rest.getBaseUrl()).commit();
        return rest;
    }

    /** The user the REST replacement keeps under the app's user id (the server's own view of it). */
    @SuppressWarnings("unchecked")
    public static JsonObject serverUser(RestServer rest, String userId) throws Exception {
        Field users = RestServer.class.getDeclaredField("users");
        users.setAccessible(true);
        return ((Map<String, JsonObject>) users.get(rest)).get("MDV" + userId);
    }

    /** The phone's ANDROID_ID, from which the app derives its device number. */
    public static void setAndroidId(String id) {
        android.provider.Settings.Secure.putString(app().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, id);
    }

    /** Terms, privacy, permission notice and Bluetooth popup confirmed, as the first-start screens store them. */
    public static void firstStartDone() {
        Preference pref = new Preference(app());
        pref.set_PREF_KEY_TERMS(true);
        pref.set_PREF_KEY_PRIVACY(true);
        pref.put(com.ih.app.btsdlsvc.activity.PermissionNoticeActivity.PERMISSION_CONFIRM, true);
        pref.set_PREF_KEY_COMPLETETION(true);
        pref.commit();
    }

    /**
     * The app's statics as a new process has them (each test class runs in a JVM of its own, but its
     * tests share it): the stores bound to an earlier Application, the device id read, the app-lock
     * count, the door slots and the main screen's state, the service's connect and scan flags and
     * its timers, the widgets' id caches, the watch companion's state. Android delivers no broadcast
     * to a manifest receiver that is disabled (android:enabled), but Robolectric registers every
     * manifest receiver: those are taken out.
     */
    public static void newProcess() {
        stopTimers();
        ReflectionHelpers.setStaticField(Preference.class, "_instance", null);
        ReflectionHelpers.setStaticField(Settings.class, "_instance", null);
        ReflectionHelpers.setStaticField(DBManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(RestHelper.class, "fdeviceId", false);
        ReflectionHelpers.setStaticField(BTConnectionService.class, "mIsScanning", false);
        ReflectionHelpers.setStaticField(PollingWidgetProvider.class, "showTime", null);
        doorGlobal.IS_LOCK_COUNT = 0;
        doorGlobal.android_id = null;
        doorGlobal.FCMtoken = null;
        doorGlobal.RESUM_CLASS_NAME_RESUME = "";
        doorGlobal.RESUM_CLASS_NAME_PAUSE = "";
        doorGlobal.MAC_DEVICE_MAC = new String[] {"", "", ""};
        doorGlobal.CON_DEV = new ConnectedDevItem[3];
        doorGlobal.CONNECTTYPE_DEVICE = new doorGlobal.ConnectTypes[] {doorGlobal.ConnectTypes.NONE_TYPE,
                doorGlobal.ConnectTypes.NONE_TYPE, doorGlobal.ConnectTypes.NONE_TYPE};
        doorGlobal.RELAOD_MAIN_PAGE_VIEW = false;
        doorGlobal.IS_SEETING_MODE = false;
        doorGlobal.MODE_EDIT_ADD_SETTING = false;
        doorGlobal.MODE_EDIT_DEL_SETTING = false;
        doorGlobal.REG_DEL_DOOR_RESULT_CODE = 0;
        arrayutil.GMESSAGE_ARRAY.clear();
        GlobalConstants.AUTO_OPEN_MAC = "";
        GlobalConstants.POLLING_OPEN_MAC = "";
        digitalDoorLockActivity.CURRENT_INDEX = 0;
        digitalDoorLockActivity.MY_ACTIVITY = null;
        digitalDoorLockActivity.IS_RESUME = false;
        digitalDoorLockActivity.IS_RUNNING = false;
        digitalDoorLockActivity.SCREEN_LOCK_FREE = false;
        digitalDoorLockActivity.STARTED_BY_OPENDOOR = false;
        BTConnectionService.setConnectMode(0);
        BTConnectionService.isConnecting = false;
        BTConnectionService.connectionGuardFlag = false;
        BTConnectionService.isConnectionGuardTimeout = false;
        BTConnectionService.isWaitingResponse = false;
        BTConnectionService.mNotifiedDevice = null;
        BTConnectionService.mPrevDevice = null;
        BTConnectionService.mRegUserId = "";
        BTConnectionService.mUseGear = false;
        BTConnectionService.mUsePollingWidget = false;
        BTConnectionService.mNickName = "";
        BTConnectionService.mContext = null;
        BTConnectionService.mDBManager = null;
        BTConnectionService.mBTDeviceList = null;
        BTConnectionService.registeredDevList = null;
        BTConnectionService.lastAddress = "";
        BTConnectionService.mEnterList = null;
        BTConnectionService.mCertificationList = null;
        DoorServiceUtil.setHandler(null);
        SDLWidget.appWidgetIds = null;
        PollingWidgetProvider.appWidgetIds = null;
        for (Class<?> watch : new Class<?>[] {SAProviderService.class, SAProviderServiceV2.class}) {
            ReflectionHelpers.setStaticField(watch, "gearDevInfo", new ResDevInfo());
            ReflectionHelpers.setStaticField(watch, "gearDevStatus", new ResDevStatus());
            ReflectionHelpers.setStaticField(watch, "mPreference", null);
            ReflectionHelpers.setStaticField(watch, "mDBManager", null);
            ReflectionHelpers.setStaticField(watch, "mNotificationManager", null);
            ReflectionHelpers.setStaticField(watch, "mNOTIFICATION_CHANNEL_ID", "");
            ReflectionHelpers.setStaticField(watch, "mIsUseKepp", false);
        }
        SAProviderService.mContext = null;
        SAProviderService.mGearUseStep = SAProviderService.GearUseTypes.ST_STEP;
        SAProviderServiceV2.mGearUseStep = SAProviderServiceV2.GearUseTypes.ST_STEP;
        android.app.Application app = (android.app.Application) app();
        PackageManager pm = app.getPackageManager();
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            ComponentName component = new ComponentName(app, registered.broadcastReceiver.getClass());
            try {
                boolean enabled = pm.getReceiverInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
                int setting = pm.getComponentEnabledSetting(component);
                if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        || setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && !enabled) {
                    app.unregisterReceiver(registered.broadcastReceiver);
                }
            } catch (PackageManager.NameNotFoundException registeredAtRunTime) {
                // not a manifest receiver
            }
        }
    }

    /** The service's and the polling widget's timers run on real time: none may act in a later test. */
    public static void stopTimers() {
        for (Class<?> owner : new Class<?>[] {BTConnectionService.class, PollingWidgetProvider.class}) {
            for (Field field : owner.getDeclaredFields()) {
                if (field.getType() == Timer.class && Modifier.isStatic(field.getModifiers())) {
                    Timer timer = ReflectionHelpers.getStaticField(field);
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }
        }
    }

    /** Starts the app again as a new process does, in the state the test stored: Application.onCreate runs again. */
    public static Application startApp() {
        newProcess();
        Application app = (Application) app();
        app.onCreate();
        return app;
    }

    /**
     * A new process after the first-start steps on a phone with this ANDROID_ID, the REST replacement
     * up, and the device id read as Application reads it once consent is given.
     */
    public static RestServer startedApp(String androidId) throws Exception {
        newProcess();
        RestServer rest = startRest();
        setAndroidId(androidId);
        firstStartDone();
        RestHelper.initialize(app());
        return rest;
    }

    /** The user has been through the first start and opened the app once, Bluetooth on. */
    public static void appStarted() {
        setAndroidId("4f3e2d1c0b0a0908");
        firstStartDone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the launcher screen reads the device id once the user has consented
        Robolectric.buildActivity(IntroActivity.class).create();
    }

    /** Application started BTConnectionService in the foreground; Android creates it from that intent. */
    public static ServiceController<BTConnectionService> serviceStarted() {
        Intent start = shadowOf((android.app.Application) app()).getNextStartedService();
        ServiceController<BTConnectionService> service = Robolectric.buildService(BTConnectionService.class, start).create().startCommand(0, 1);
        idle(0);
        return service;
    }

    /** Makes one of the app's REST calls and returns its result, success or failure. */
    public static <T extends Rest.ResultBase> T call(Consumer<OnResultListener<T>> ask) throws Exception {
        AtomicReference<T> got = new AtomicReference<>();
        ask.accept(new OnResultListener<T>() {
            @Override
            public void onSuccess(T result) {
                got.set(result);
            }

            @Override
            public void onFailure(T result) {
                got.set(result);
            }
        });
        waitFor(() -> got.get() != null);
        return got.get();
    }

    /** Runs what is due on the main looper, its clock unmoved, until done holds (20 s at most): REST results arrive there. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = done.call()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", met);
    }

    /**
     * Runs the main looper, moving its clock on in steps of 50 ms, until done holds or fakeMillis
     * have passed; returns whether done holds. Before each step the app's own background work (scan
     * callback threads, REST calls, timer tasks) is let finish, so the clock does not run ahead of it.
     */
    public static boolean waitFor(BooleanSupplier done, long fakeMillis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            for (long t = 0; t < fakeMillis && !done.getAsBoolean(); t += 50) {
                Thread.sleep(5);
                for (int i = 0; i < 400 && appWorking(); i++) {
                    Thread.sleep(5);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return done.getAsBoolean();
    }

    /** Lets fakeMillis of the main looper's clock pass, as waitFor does. */
    public static void idle(long fakeMillis) {
        waitFor(() -> false, fakeMillis);
    }

    /** True while a thread other than the test's runs the app's code, or a REST call is queued or running. */
    static boolean appWorking() {
        if (restBusy()) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.ih.app.btsdlsvc.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The app's REST calls are AsyncTasks that run one after another on AsyncTask's serial executor,
     * which takes the next only after the last one has posted its result to the main looper.
     */
    static boolean restBusy() {
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        synchronized (serial) {
            return ReflectionHelpers.getField(serial, "mActive") != null
                    || !ReflectionHelpers.<Collection<?>>getField(serial, "mTasks").isEmpty();
        }
    }

    /** True once no REST call of the app is queued or running and no result waits on the main looper. */
    public static boolean restIdle() {
        return !restBusy() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The text of the TextView with this id in a view: a screen's content, a row, a popup. */
    public static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Clicks the view with this id on the screen; the screen it starts must be target's. */
    public static Intent click(Activity from, int id, Class<?> target) {
        from.findViewById(id).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started for " + target.getSimpleName(), next);
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for the app's popup with this text. */
    public static Dialog popup(String message) throws Exception {
        waitFor(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            View content = shown == null || !shown.isShowing() ? null : shown.findViewById(R.id.popup_content);
            return content != null && ((TextView) content).getText().toString().equals(message);
        });
        return ShadowDialog.getLatestDialog();
    }
}
