package com.ih.app.btsdlsvc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/** Setup shared by the widget and keep-alive tests: a fresh process, a registered door, a placed widget. */
public final class WidgetsFixture {
    public static final String USER = "87654321";

    private WidgetsFixture() {
    }

    /**
     * The tests share one JVM: a new process starts without what an earlier test left in the app's
     * statics (the database singleton, the service's scan and connect flags, the widgets' id caches).
     */
    public static void newProcess() {
        stopTimers();
        ReflectionHelpers.setStaticField(DBManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BTConnectionService.class, "mIsScanning", false);
        ReflectionHelpers.setStaticField(PollingWidgetProvider.class, "showTime", null);
        BTConnectionService.setConnectMode(0);
        BTConnectionService.isConnecting = false;
        BTConnectionService.connectionGuardFlag = false;
        BTConnectionService.isConnectionGuardTimeout = false;
        BTConnectionService.mUsePollingWidget = false;
        BTConnectionService.mUseGear = false;
        BTConnectionService.mNickName = "";
        BTConnectionService.mContext = null;
        BTConnectionService.mDBManager = null;
        BTConnectionService.mBTDeviceList = null;
        SDLWidget.appWidgetIds = null;
        PollingWidgetProvider.appWidgetIds = null;
        doorGlobal.MAC_DEVICE_MAC = new String[] {"", "", ""};
        doorGlobal.android_id = null;
        GlobalConstants.AUTO_OPEN_MAC = "";
        GlobalConstants.POLLING_OPEN_MAC = "";
        digitalDoorLockActivity.IS_RUNNING = false;
        digitalDoorLockActivity.IS_RESUME = false;
        dropDisabledManifestReceivers();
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

    /**
     * Android delivers no broadcast to a manifest receiver that is disabled (android:enabled), but
     * Robolectric registers every manifest receiver: take those out again.
     */
    private static void dropDisabledManifestReceivers() {
        Application app = (Application) TestSupport.app();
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

    /** A door registered in slot 0 as registration leaves it: its database row and its slot. */
    public static void door(String mac, String model, String nick, int autoOpen) {
        Context app = TestSupport.app();
        DBManager.instance().connectedDev_savetoDB_Result(mac, "empty", model, nick, "Kim", USER, "THNG-" + nick,
                100, "1.0.0", "empty", 0, 0, 0, 0, 0, 0, 0, 0, 0, autoOpen, 0, 0, 0, 0);
        Preference pref = new Preference(app);
        pref.set_PREF_KEY_LOCK_INDEX_0(mac);
        pref.set_PREF_KEY_AUTOCONNECTION(autoOpen == 1);
    }

    /** The user has been through the first start and opened the app once, Bluetooth on. */
    public static void appStarted() {
        TestSupport.setAndroidId("4f3e2d1c0b0a0908");
        TestSupport.firstStartDone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildActivity(IntroActivity.class).create();
    }

    /** Application started BTConnectionService in the foreground; Android creates it from that intent. */
    public static void serviceStarted() {
        Intent start = shadowOf((Application) TestSupport.app()).getNextStartedService();
        Robolectric.buildService(BTConnectionService.class, start).create().startCommand(0, 1);
        idle(0);
    }

    /** The launcher binds a widget of the provider: the system then sends that provider the update for it. */
    public static int place(Class<? extends AppWidgetProvider> provider, int id) {
        Context app = TestSupport.app();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
        ReflectionHelpers.callConstructor(provider).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        idle(0);
        return id;
    }

    public static View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(TestSupport.app())).getViewFor(widgetId);
    }

    public static void idle(long fakeMillis) {
        waitFor(() -> false, fakeMillis);
    }

    /** Idles the main looper in steps until the condition holds; the service's scan threads run meanwhile. */
    public static void waitFor(BooleanSupplier done, long fakeMillis) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < fakeMillis && !done.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
