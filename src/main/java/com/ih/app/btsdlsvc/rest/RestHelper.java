/*
 * Static helpers shared by the REST request classes: one tracked progress dialog, device-id and
 * UUID derivation from the Android ID, a key password string, language and country codes, user-id
 * prefixing and date conversions. Device-id state lives in static fields plus
 * doorGlobal.android_id. initialize or setDeviceId must run before _deviceId holds a value,
 * because getDeviceId only fills doorGlobal.android_id. Server timestamps are parsed and formatted
 * in GMT as yyyyMMddHHmmss, while display strings use the device's default zone.
 */
package com.ih.app.btsdlsvc.rest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class RestHelper {

    public static String TAG = "com.ih.app.btsdlsvc.rest.RestHelper";

    /**
     * Last prekey built by getKeyPassword. It is kept across calls and left unchanged when the
     * imeino length matches neither branch there.
     */
    public static String PrekeyPassword = "";
    /**
     * Assigned only by setDeviceId, from doorGlobal.android_id, so it stays null until initialize
     * or setDeviceId runs.
     */
    private static String _deviceId;
    /**
     * Id treated as unset: getUUID and getOldUUID fall back to a random UUID for it, and
     * isDeviceDeaultValue compares against it.
     */
    private static String defaultdeviceId = "ANDROID_EMUL_0000";
    /**
     * Turns true on the first getDeviceId call with prv set and is never reset, so later calls
     * skip the Android ID lookup.
     */
    private static boolean fdeviceId = false;
    private static final String PrefixUserId = "MDV";

    /**
     * The only dialog tracked. beginProgressDialog replaces it and dismissProgressDialog clears
     * it.
     */
    static Dialog _progress;

    /**
     * Lengths checked against imeino in getKeyPassword: 15 selects the imeino branch, while 16,
     * empty or null select the device-id branch.
     */
    public static final int imeiLen = 15;
    public static final int AidLen = 16;

    public static boolean checkPossibilityDeviceId() {
        return fdeviceId;
    }

    public static void endProgressDialog() {
        LogDebug.logi(TAG, "[endProgressDialog]");
        try {
            dismissProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void beginProgressDialog(final Activity activity) {
        LogDebug.logi(TAG, "[beginProgressDialog]");
        try {
            Application.instance().run(new Runnable() {
                @Override
                public void run() {
	                // Dismiss any earlier dialog first, so at most one dialog is tracked and none
	                // is left on screen without a reference.
	                dismissProgressDialog();
                    Dialog dlg = new CustomProgressDialog(activity);
                    dlg.show();
	                _progress = dlg;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissProgressDialog() {
        try {
            if (_progress != null) {
                _progress.dismiss();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Cleared even if dismiss threw, so a dialog that failed to close is not tried again.
        _progress = null;
    }

    /**
     * Records a prekey in PrekeyPassword that is chosen by the imeino length, and returns prefix +
     * android_id + password, where the prefix comes from CommonUtil.getRestValue(context, 2). If
     * an exception other than SecurityException is thrown, it returns "".
     */
    public static String getKeyPassword(Context context, String password, String imeino) {
        String ret = "";
        try {
            String deviceId = getDeviceId(context, true);
            String preKey;
            if (imeino != null && imeino.length() == imeiLen) {
                preKey = CommonUtil.getRestValue(context, 2) + imeino + password;
                PrekeyPassword = preKey;
            } else if (imeino == null || imeino.length() == 0 || imeino.length() == AidLen) {
                preKey = CommonUtil.getRestValue(context, 2) + deviceId + password;
                PrekeyPassword = preKey;
            }
            // The returned value does not depend on the branches above: it always uses
            // doorGlobal.android_id, or "" when that is null, between the prefix and the password.
            ret = CommonUtil.getRestValue(context, 2) + (doorGlobal.android_id == null ? "" : doorGlobal.android_id) + password;
        } catch (SecurityException se) {
            // A SecurityException still yields the same android_id-based value.
            ret = CommonUtil.getRestValue(context, 2) + (doorGlobal.android_id == null ? "" : doorGlobal.android_id) + password;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the language of the resource configuration: Korean maps to KOREAN (1), Chinese to
     * CHINESE (2) and anything else to ENGLISH (3).
     */
    public static int getCurrentLanguage(Context c) {
        int lang = ENGLISH;
        String curLang = c.getResources().getConfiguration().locale.getLanguage();

        if (curLang.equals(Locale.KOREAN.getLanguage())) {
            lang = KOREAN;
        } else if (curLang.equals(Locale.CHINESE.getLanguage())) {
            lang = CHINESE;
        }

        return lang;
    }


    public static final int KOREAN = 1;
    public static final int CHINESE = 2;
    public static final int ENGLISH = 3;


    public static Language getLanguage() {
        Language ret = Language.ENG;
        String lang = Locale.getDefault().getLanguage();
        // The listed Chinese locales all share the language code "zh", so any Chinese variant maps
        // to CHI. Every other language except Korean stays ENG.
        if (lang.equals(Locale.KOREAN.getLanguage())) {
            ret = Language.KOR;
        } else if (lang.equals(Locale.CHINESE.getLanguage())
                || lang.equals(Locale.TAIWAN.getLanguage())
                || lang.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                || lang.equals(Locale.CHINA.getLanguage())
                || lang.equals(Locale.TRADITIONAL_CHINESE.getLanguage()))
            ret = Language.CHI;
        return ret;
    }


    public static RestTypes.Country getCountry() {
        RestTypes.Country ret = RestTypes.Country.ENG;
        String l = getLanguage().toString();
        // Maps the Language constant by its string form. KOR, ENG and CHI all exist in Country, so
        // TWN and HKG are never returned here.
        ret = RestTypes.Country.valueOf(l);
        return ret;
    }

    public static String getCountryISO3() {
        String ret = "";
        try {
            // Takes the country of the first configured locale, for example "KR".
            String countryCode = Application.instance().getResources().getConfiguration().getLocales().get(0).getCountry();

            // Locale built from the country code only (empty language)
            Locale obj = new Locale("", countryCode);
            // Converts the two-letter code to three letters, for example "KR" to "KOR". An empty
            // country gives "", and an unknown code throws, which the catch turns into "".
            ret = obj.getISO3Country();

            Log.e(TAG, "[getSimCountryIso] " + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void initialize(Context context) {
        // Boolean.valueOf is true only for "true" in any case, so a null or any other stored value
        // leaves the device id unset.
        if (Boolean.valueOf(Preference.Get_PREF_KEY_PRIVACY_Static(context)))
            setDeviceId(context);
    }

    private static void setDeviceId(Context context) {
        // The Android ID is read from Settings.Secure only when it is missing, so a value already
        // held in doorGlobal is kept.
        if (doorGlobal.android_id == null || doorGlobal.android_id.length() == 0) {

            try {
                doorGlobal.android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        _deviceId = doorGlobal.android_id;
    }

    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context, boolean prv) {

        // Only the first call with prv set runs this block. It fills doorGlobal.android_id when
        // empty but does not touch _deviceId.
        if (prv && fdeviceId == false) {
            if (doorGlobal.android_id == null || doorGlobal.android_id.length() == 0)
                doorGlobal.android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.i(TAG, "[getDeviceId] Default value : " + _deviceId);

            fdeviceId = true;
        }
        // Returns _deviceId, which only setDeviceId assigns; before that it is null.
        return _deviceId;
    }

    public static enum DateFormatTypes {
        yyyyMMddHHmmss,
        yyyyMMddHHmm,
        yyyyMMdd,
    }

    /**
     * Only an 8-character id gets the prefix, for example "12345678" becomes "MDV12345678". Ids of
     * other lengths and null come back unchanged.
     */
    public static String restoreUserId(String userId) {
        String result = userId;

        if (userId != null) {
            if (userId.length() == 8)
                result = PrefixUserId + userId;
        }
        return result;
    }

    public static String trimUserId(String userId) {
        // Removes every occurrence of "MDV", not only a leading one. userId must not be null.
        String result = userId.replace(PrefixUserId, "");
        return result;
    }

    static public Date getDateFromString(String s) {
        String sourceString;
        // Strips dots, spaces and colons, so text shaped like "yyyy.MM.dd HH:mm:ss" collapses into
        // the yyyyMMddHHmmss pattern. It returns null when parsing fails.
        sourceString = s.replace(".", "");
        sourceString = sourceString.replace(" ", "");
        sourceString = sourceString.replace(":", "");
        // The enum constant's name doubles as the SimpleDateFormat pattern.
        SimpleDateFormat formatter = new SimpleDateFormat(DateFormatTypes.yyyyMMddHHmmss.name(), Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("Greenwich"));
        Date date = null;
        try {
            date = formatter.parse(sourceString);
        } catch (ParseException em) {
            LogDebug.loge("ReST", "Parse Time Exception:" + em.toString());
            em.printStackTrace();
        }

        return date;
    }


    /**
     * Inverse of getDateFromString: it formats in GMT as yyyyMMddHHmmss with no separators.
     */
    static public String getStringFromDate(Date date) {
        TimeZone tz = TimeZone.getTimeZone("Greenwich");

        SimpleDateFormat formatter = new SimpleDateFormat(DateFormatTypes.yyyyMMddHHmmss.name(), Locale.getDefault());
        formatter.setTimeZone(tz);
        String s = formatter.format(date);
        return s;
    }


    /**
     * Uses the caller's pattern in the device's default time zone, unlike the GMT server formats
     * above.
     */
    static public String getFormattedDateString(Date date, String formatype) {
        SimpleDateFormat formatter = new SimpleDateFormat(formatype, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        String s = formatter.format(date);
        return s;
    }

    /**
     * Display form for server dates: the default zone with dots and colons, as AlarmGet shows
     * them.
     */
    public static String getLocalTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(date);
    }

    public static boolean isDeviceDeaultValue() {
        return _deviceId.equals(defaultdeviceId);
    }

    /**
     * The result is always getUUID(); neither the argument nor the SDK version affects it.
     */
    public static String getmobilDevceNo(boolean purpleGcm) {
        int sdkVersion = Build.VERSION.SDK_INT;

        return getUUID();
    }

    /**
     * Same derivation as getUUID, but it is based on _deviceId instead of doorGlobal.android_id.
     */
    public static String getOldUUID() {
        UUID uuid = null;
        if (_deviceId == null || _deviceId.isEmpty() || _deviceId.equals(defaultdeviceId)) {
            uuid = UUID.randomUUID();
        } else {
            try {
                uuid = UUID.nameUUIDFromBytes(_deviceId.getBytes("UTF8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                uuid = UUID.randomUUID();
            }
        }
        Log.i(TAG, "[getOldUUID] getUUID  Default value : " + uuid.toString() + "/" + _deviceId);
        return uuid.toString();
    }

    public static String getUUID() {
        UUID uuid = null;
        if (doorGlobal.android_id == null || doorGlobal.android_id.isEmpty() || doorGlobal.android_id.equals(defaultdeviceId)) {
            uuid = UUID.randomUUID();
        } else {
            try {
                // nameUUIDFromBytes gives an MD5 name-based UUID, so the same Android ID yields
                // the same string on every call. A missing or default id instead gives a new
                // random value each time.
                uuid = UUID.nameUUIDFromBytes(doorGlobal.android_id.getBytes("UTF8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                uuid = UUID.randomUUID();
            }
        }
        Log.i(TAG, "[getUUID] Default value : " + uuid.toString() + "/" + doorGlobal.android_id);
        return uuid.toString();
    }

    public static YesNo toYesNo(boolean b) {
        return b ? YesNo.Y : YesNo.N;
    }

    public static boolean toBoolean(YesNo yesno) {
        return yesno.equals(YesNo.Y);
    }
}
