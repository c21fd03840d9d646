package com.ih.app.btsdlsvc;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.service.DBManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Collection;

import standin.rest.RestServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared test setup: the REST replacement, the device id, and the first-start steps a user has taken. */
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
     * Starts the app again as a new process does, in the state the test stored: the static caches a
     * process starts without (stores bound to an earlier test's Application, the device id read, the app-lock
     * count, the resumed and paused screen names) are cleared and Application.onCreate runs again.
     */
    public static Application startApp() throws Exception {
        for (Field field : new Field[] { Preference.class.getDeclaredField("_instance"),
                Settings.class.getDeclaredField("_instance"), DBManager.class.getDeclaredField("sInstance") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Field deviceIdRead = RestHelper.class.getDeclaredField("fdeviceId");
        deviceIdRead.setAccessible(true);
        deviceIdRead.set(null, false);
        doorGlobal.IS_LOCK_COUNT = 0;
        doorGlobal.android_id = null;
        doorGlobal.RESUM_CLASS_NAME_RESUME = "";
        doorGlobal.RESUM_CLASS_NAME_PAUSE = "";
        Application app = (Application) app();
        app.onCreate();
        return app;
    }

    /**
     * True once no REST call of the app is queued or running and no result waits on the main looper:
     * the calls are AsyncTasks that run one after another on AsyncTask's serial executor, which takes
     * the next only after the last one has posted its result to the main looper.
     */
    public static boolean restIdle() {
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        synchronized (serial) {
            if (ReflectionHelpers.getField(serial, "mActive") != null
                    || !ReflectionHelpers.<Collection<?>>getField(serial, "mTasks").isEmpty())
                return false;
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }
}
