package com.ih.app.btsdlsvc;

import android.content.Context;

import com.ih.app.btsdlsvc.data.Preference;

import org.robolectric.RuntimeEnvironment;

import standin.rest.RestServer;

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
}
