/*
 * Stands in for cn.jpush.android.api.JPushInterface, the JPush Android client (Application,
 * Settings.PushParameters). No network: init gives this install a registration id once and keeps it
 * in SharedPreferences; getRegistrationID returns it, or "" before the first init. JPush's broadcasts
 * to com.ih.jpush.JPushReceiver are sent by a run, not from here.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush_standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString(KEY_REGISTRATION_ID, "").length() == 0) {
            byte[] b = new byte[8];
            new SecureRandom().nextBytes(b);
            StringBuilder id = new StringBuilder();
            for (byte x : b)
                id.append(String.format("%02x", x & 0xff));
            prefs.edit().putString(KEY_REGISTRATION_ID, id.toString()).commit();
        }
        if (debugMode)
            Log.d(TAG, "init, registration id " + getRegistrationID(context));
    }

    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }
}
