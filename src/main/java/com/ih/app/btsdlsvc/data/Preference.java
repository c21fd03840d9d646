/*
 * Stores the app's settings in one private SharedPreferences file and gives typed getters and
 * setters over it, reached as a lazily built singleton through instance(). Every method shares one
 * editor, and most setters commit at once. The lock password is kept encrypted with Modulator
 * under keyPassword, which the constructor derives only when the privacy flag is set, from a
 * device id saved once under PREF_GET_UPDATEID. A second form, the lock value, is built with
 * CommonUtil.getEncValue and compared by Use_PREF_KEY_LOCK_PASS with the decrypted password.
 * Passwords that still decrypt only under RestHelper.PrekeyPassword are re-saved under the current
 * key when they are read or checked.
 */
package com.ih.app.btsdlsvc.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.Settings;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.Modulator;

import java.util.ArrayList;

public class Preference {

    // //////////////////////////////////////////////////////////////////////
    // -> Property
    static Preference _instance = null;
    // Setting Data
    private static final String LOGIN_NAME = "sdl";
    /**
     * Name of the file that the instance and both static privacy helpers open; all of them must
     * use the same name to see the same data.
     */
    private static final String PREFERENCES_NAME = "Setting";
    private Context mContext = null;
    /**
     * Left empty in this class; it only appears in the constructor's log line.
     */
    private String PREF_NAME = "";
    /**
     * Stays null until getKeyPassword runs; every Modulator call on the lock password uses it.
     */
    private String keyPassword;

    private final String PREF_KEY_MYHOME_POSITION_LAT_E6 = "home_position_latE6";
    private final String PREF_KEY_MYHOME_POSITION_LONG_E6 = "home_position_longE6";
    private final String PREF_KEY_AUTO_DOOROPEN = "auto_door_open";

    private final String PREF_KEY_AUTO_LOGIN = "auto_login";
    private final String PREF_KEY_ID_SAVE_CHECK = "id_save_check";
    private final String PREF_KEY_SAVED_ID = "saved_id";
    private final String PREF_KEY_SAVED_LOCKPW = "saved_password";
    private final String PREF_KEY_REGIST_CONNECTED_DEV_ADDRESS = "regist_dev_address";
    private final String PREF_KEY_REGIST_CONNECTED_DEV_NAME = "regist_dev_name";
    private final String PREF_KEY_REGIST_CONNECTED_DEV_FNAME = "regist_dev_fname";
    private final String PREF_KEY_AP_ADDRESS = "ap_address";
    private final String PREF_KEY_SET_LOG_POS = "setting_log_position";
    private final String PREF_KEY_AP_MODE = "setting_ap_mode";
    private final String PREF_KEY_POS_USE_MODE = "position_use_mode";
    private final String PREF_KEY_DONT_NEVER_SEE_INTRO_MSG = "dont_never_see"; // 소개화면이 나오지
    // 않도록
    // 한다
    private final String PREF_KEY_FIRST_GUIDE_MSG = "first_guide";

    private final String PREF_KEY_BLUETOOTH_AUTO_ON = "PREF_KEY_BLUETOOTH_AUTO_ON";
    private final String PREF_KEY_BATTERY_CHANGE_NOTICE = "PREF_KEY_BATTERY_CHANGE_NOTICE";
    private final String PREF_KEY_PUSH_NOTICE_RECEIVE = "PREF_KEY_PUSH_NOTICE_RECEIVE";

    private final String PREF_KEY_POPUP_MESSAGE_BT_OFF = "PREF_KEY_POPUP_MESSAGE_BT_OFF";
    private final String PREF_KEY_POPUP_MESSAGE_OTHER_BLE_DEV = "PREF_KEY_POPUP_MESSAGE_OTHER_BLE_DEV";
    private final String PREF_KEY_POPUP_MESSAGE_AUTO_BT_ON = "PREF_KEY_POPUP_MESSAGE_AUTO_BT_ON";

    private final String PREF_KEY_CURRENT_LOGIN_ID = "PREF_KEY_CURRENT_LOGIN_ID";

    private final String PREF_KEY_TERMS = "PREF_KEY_TERMS";
    private final String PREF_KEY_COMPLETETION = "PREF_KEY_COMPLETETION";
    private final String PREF_KEY_AUTOCONNECTION = "PREF_KEY_AUTOCONNECTION";
    private final String PREF_KEY_AUTO_ENTEROUT = "PREF_KEY_AUTO_ENTEROUT";

    private final String PREF_KEY_SHOW_WIDGET_NOTI = "PREF_KEY_SHOW_WIDGET_NOTI";
    private final String PREF_KEY_GATT_ERROR_OCCURED = "PREF_KEY_GATT_ERROR_OCCURED";

    private final String PREF_KEY_SHOW_WIDGET_NOTI0 = "PREF_KEY_SHOW_WIDGET_NOTI0";
    private final String PREF_KEY_SHOW_WIDGET_NOTI1 = "PREF_KEY_SHOW_WIDGET_NOTI1";
    private final String PREF_KEY_SHOW_WIDGET_NOTI2 = "PREF_KEY_SHOW_WIDGET_NOTI2";

    // gear s
    private final String PREF_KEY_GEARCONNECTION = "PREF_KEY_GEARCONNECTION";
    private final String PREF_KEY_GEARTHNGID = "PREF_KEY_GEARTHNGID";

    private final String PREF_KEY_AUTO_ENTEROUT_0 = "PREF_KEY_AUTO_ENTEROUT_0";
    private final String PREF_KEY_AUTO_ENTEROUT_1 = "PREF_KEY_AUTO_ENTEROUT_1";
    private final String PREF_KEY_AUTO_ENTEROUT_2 = "PREF_KEY_AUTO_ENTEROUT_2";
    private final String PREF_ACTION_LOCALE_CHANGED = "PREF_ACTION_LOCALE_CHANGED";
    private final String PREF_INTERACTIVE_GUIDE_0 = "PREF_INTERACTIVE_GUIDE_0";
    private final String PREF_INTERACTIVE_GUIDE_1 = "PREF_INTERACTIVE_GUIDE_1";
    private final String PREF_INTERACTIVE_GUIDE_2 = "PREF_INTERACTIVE_GUIDE_2";
    public final static String USEUUID_PERMIISSION = "USEUUID";
    public final static String USEFCM_PERMIISSION = "USEFCM";
    public final static String USEJPUSH_PERMIISSION = "USEJPUSH";

    public static final String PREF_KEY_URGENT_NOTICE_OFF = "PREF_KEY_URGENT_NOTICE_OFF";

    private final String PREF_KEY_PRIVACY = "PREF_KEY_PRIVACY";

    private final String PREF_KEY_LOCK_TYPE = "PREF_KEY_LOCK_TYPE";
    private final String PREF_KEY_LOCK_PASS = "PREF_KEY_LOCK_PASS";
    private final String PREF_KEY_LOCK_VALUE = "PREF_KEY_LOCK_VALUE";

    private final String PREF_KEY_LOCK_INDEX_0 = "PREF_KEY_LOCK_INDEX_0";
    private final String PREF_KEY_LOCK_INDEX_1 = "PREF_KEY_LOCK_INDEX_1";
    private final String PREF_KEY_LOCK_INDEX_2 = "PREF_KEY_LOCK_INDEX_2";

    public final static String LOGIN_PREF = "l";
    /**
     * Holds the device id that getKeyPassword writes only once, so the derived key stays the same
     * across restarts.
     */
    public static final String PREF_GET_UPDATEID = "PREF_GET_UPDATEID";
    private final String JPUSH_REGISTRATION_ID = "JPUSH_REGISTRATION_ID";
    private final String FCM_REGISTRATION_ID = "FCM_REGISTRATION_ID";

    private SharedPreferences m_pref = null;
    /**
     * Single editor shared by all methods: a put that is not followed by a commit stays pending
     * and is written by the next commit from any method.
     */
    private SharedPreferences.Editor m_prefEditro = null;

    /**
     * Filled only by the migration branch of Use_PREF_KEY_LOCK_PASS and kept on the instance
     * afterwards.
     */
    private ArrayList<ConnectedDevItem> dev_List = null;

    private String profileUri;
    private String myProfilePath;

    // ////////////////////////////////////////////////////////////////////
    // -> Method

    @SuppressLint("MissingPermission")
    public Preference(Context context) {
        mContext = context;
        // The application context is used, so the singleton keeps no reference to a shorter-lived
        // context.
        m_pref = mContext.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        m_prefEditro = m_pref.edit();

        // The key must exist before any lock-password call; when privacy is off here, keyPassword
        // stays null unless getKeyPassword is called later.
        if (get_PREF_KEY_PRIVACY())
            getKeyPassword(context);

        LogDebug.logd(PREFERENCES_NAME, PREF_NAME + "/" + m_pref.getString(PREF_GET_UPDATEID, ""));

    }

    /**
     * Lets callers read the privacy flag without the singleton. The literal key must match
     * PREF_KEY_PRIVACY, because that constant is an instance field and cannot be used here.
     */
    public static boolean Get_PREF_KEY_PRIVACY_Static(Context context) {
        boolean result = false;

        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        result = pref.getBoolean("PREF_KEY_PRIVACY", false);

        return result;
    }

    /**
     * Drops the legacy lock-type flag once Use_PREF_KEY_LOCK_PASS has turned it into a lock value.
     */
    private void RemovePREF_KEY_LOCK_TYPE() {
        m_prefEditro.remove(PREF_KEY_LOCK_TYPE);
        m_prefEditro.commit();
    }

    /**
     * Static counterpart of set_PREF_KEY_PRIVACY; it writes the same key in the same file with a
     * synchronous commit.
     */
    public static void Set_PREF_KEY_PRIVACY_Static(Context context, boolean value) {

        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditro = pref.edit();
        prefEditro.putBoolean("PREF_KEY_PRIVACY", value);
        prefEditro.commit();
    }

    /**
     * When no password is stored, the default handed to decrypt is the placeholder "VACANT"
     * encrypted under the same key. Any exception, such as a wrong key, gives "".
     */
    private String get_PREF_KEY_LOCK_PASS() {
        String result = "";

        try {
            result = Modulator.decrypt(m_pref.getString(PREF_KEY_LOCK_PASS, Modulator.encrypt("VACANT", keyPassword)), keyPassword);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Read only during the migration in Use_PREF_KEY_LOCK_PASS, where true means the lock value is
     * built from the saved cipher text.
     */
    private boolean get_PREF_KEY_LOCK_TYPE() {
        return m_pref.getBoolean(PREF_KEY_LOCK_TYPE, false);
    }

    private String get_PREF_KEY_LOCK_VALUE() {
        String result = "";

        try {
            // A fixed encoded default is passed to getDecValue when no lock value is stored; any
            // failure gives "".
            String tmp = m_pref.getString(PREF_KEY_LOCK_VALUE, "RIFKEU0UIZ8=");
            result = CommonUtil.getDecValue(mContext, tmp);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Builds the instance on first use from Application.instance(), so the Application must
     * already exist by then.
     */
    public static Preference instance() {
        if (_instance == null) {
            _instance = new Preference(Application.instance());
        }
        return _instance;
    }

    private void set_PREF_KEY_LOCK_TYPE(boolean bType) {
        m_prefEditro.putBoolean(PREF_KEY_LOCK_TYPE, bType);
        m_prefEditro.commit();
    }

    /**
     * Decrypts the stored password with the current key. If that gives null or "", it decrypts the
     * same stored text t with RestHelper.PrekeyPassword instead, and on success rewrites it under
     * the current key so later reads succeed on the first try. It returns the plain password, or
     * "" if neither key works. If the first read threw, t is still "" and the second decryption
     * works on "".
     */
    private String update_PREF_KEY_LOCK_PASS() {
        String result = "";
        String t = "";
        try {
            t = m_pref.getString(PREF_KEY_LOCK_PASS, Modulator.encrypt("VACANT", keyPassword));
            result = Modulator.decrypt(t, keyPassword);
            LogDebug.logd(PREFERENCES_NAME, "[update_PREF_KEY_LOCK_PASS] 1 :" + t);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 이전 키로 저장된 암호는 현재 키로 다시 저장한다
        if (result == null || result.length() == 0) {
            try {
                result = Modulator.decrypt(t, RestHelper.PrekeyPassword);

                LogDebug.logd(PREFERENCES_NAME, "[update_PREF_KEY_LOCK_PASS] 2 :" + t);

                if (result != null && result.length() > 0) {
                    set_PREF_KEY_LOCK_PASS(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    /**
     * With bFromSavedPass true, the raw stored cipher text is encoded as is. With false, the
     * decrypted password is encoded, and "EMPTYV" is seeded first when needed. The result of
     * CommonUtil.getEncValue becomes the lock value, and all exceptions are swallowed, leaving the
     * old value in place.
     */
    public void Make_PREF_KEY_LOCK_VALUE(boolean bFromSavedPass) {
        try {
            String temp = "";
            if (bFromSavedPass)
                temp = m_pref.getString(PREF_KEY_LOCK_PASS, "");
            else {
                // Seeds a password when none exists, so the decryption below has something to work
                // on.
                if (!m_pref.contains(PREF_KEY_LOCK_PASS)) {
                    set_PREF_KEY_LOCK_PASS("EMPTYV");
                }
                temp = get_PREF_KEY_LOCK_PASS();
                // Decryption failed, for example because the text was stored under another key;
                // the stored password is overwritten with the seed and read back.
                if (temp.length() == 0) {
                    set_PREF_KEY_LOCK_PASS("EMPTYV");
                    temp = get_PREF_KEY_LOCK_PASS();
                }
            }
            String enc = CommonUtil.getEncValue(mContext, temp);

            m_prefEditro.putString(PREF_KEY_LOCK_VALUE, enc);
            m_prefEditro.commit();
        } catch (Exception e) {
        }
    }

    /**
     * The lock type is set to false rather than removed; that call commits on its own, and one
     * more commit then writes the two removals.
     */
    public void Remove_PREF_KEY_LOCK() {
        set_PREF_KEY_LOCK_TYPE(false);
        m_prefEditro.remove(PREF_KEY_LOCK_VALUE);
        m_prefEditro.remove(PREF_KEY_LOCK_PASS);
        m_prefEditro.commit();
    }

    /**
     * Returns true when the lock value or the password is missing, or when the lock value decodes
     * to ""; otherwise it returns true only if the decoded lock value differs from the decrypted
     * password. Before that it may create a missing lock value from older data.
     */
    public boolean Use_PREF_KEY_LOCK_PASS() {
        // 암호 타입이 만들어진 후귀 암호가 만들어져 있지 않은 버전 처리
        if (!m_pref.contains(PREF_KEY_LOCK_VALUE)) {

            LogDebug.logw("Preference", "[1]");

            // Older data with both the lock type and the privacy flag: the lock value is built
            // according to the old type, and the type key is then removed so this branch runs only
            // once.
            if (m_pref.contains(PREF_KEY_LOCK_TYPE) && m_pref.contains(PREF_KEY_PRIVACY)) {
                LogDebug.logw("Preference", "[2]");

                Make_PREF_KEY_LOCK_VALUE(get_PREF_KEY_LOCK_TYPE());
                RemovePREF_KEY_LOCK_TYPE();
            } else if (!m_pref.contains(PREF_KEY_PRIVACY)) { // LOCK VALUE 도 없는
                // 경우 입니다.

                LogDebug.logw("Preference", "[3]");

                // DB에 등록된 connected Device 가 없으면 기본 암호 값을 만듭니다.
                if (DBManager.instance() != null) {
                    LogDebug.logw("Preference", "[4]");

                    dev_List = DBManager.instance().connectedList_getAll();
                }
                if (dev_List == null || dev_List.size() == 0) {

                    LogDebug.logw("Preference", "[5]");

                    Make_PREF_KEY_LOCK_VALUE(false);
                }
            } else if (m_pref.contains(PREF_KEY_PRIVACY) && getValue(PREF_KEY_PRIVACY, false))
            {
                LogDebug.logw("Preference", "[6]");
                Make_PREF_KEY_LOCK_VALUE(false);
            }

        }

        String lockValue = m_pref.getString(PREF_KEY_LOCK_VALUE, "");
        String lockPass = m_pref.getString(PREF_KEY_LOCK_PASS, "");

        LogDebug.logd(PREFERENCES_NAME, "[Use_PREF_KEY_LOCK_PASS] 1 :" + lockValue + "/" + lockPass);

        // Any missing piece counts as true, without decoding anything.
        if (lockValue == null || lockValue.length() == 0 || lockPass == null || lockPass.length() == 0)
            return true;

        String decodedLockValue = CommonUtil.getDecValue(mContext, lockValue);

        LogDebug.logd(PREFERENCES_NAME, "[Use_PREF_KEY_LOCK_PASS] 2 :" + lockValue);

        if (decodedLockValue == null || decodedLockValue.length() == 0)
            return true;

        // Besides returning the plain password, this call re-saves under the current key a
        // password that only the previous key can decrypt.
        String password = update_PREF_KEY_LOCK_PASS();

        LogDebug.logd(PREFERENCES_NAME, "[Use_PREF_KEY_LOCK_PASS] 3 :" + decodedLockValue.equals(password));

        return !decodedLockValue.equals(password);
    }

    /**
     * With no stored id, it encrypts the key name only to probe whether wbcEncrypt works, and
     * saves nothing. With a stored id, it decrypts it; when that gives "", the raw stored string
     * is re-encrypted and staged in the editor without a commit. It returns false only when a call
     * returns the "CDDLWbcFail" marker.
     */
    public boolean check_PREF_KEY_GEARTHNGID() {
        boolean result = true;

        String a1 = m_pref.getString(PREF_KEY_GEARTHNGID, "");

        if (a1.length() == 0) {
            a1 = CommonUtil.wbcEncrypt(PREF_KEY_GEARTHNGID);

            if (a1.equals("CDDLWbcFail"))
                result = false;
        } else {
            a1 = CommonUtil.wbcDecrypt(a1);
            if (a1.equals("CDDLWbcFail")) {
                result = false;

            } else if (a1.length() == 0) {
                a1 = CommonUtil.wbcEncrypt(m_pref.getString(PREF_KEY_GEARTHNGID, ""));

                if (a1.equals("CDDLWbcFail")) {
                    result = false;

                } else {
                    if (a1.length() == 0) {
                        result = true;

                    } else {
                        m_prefEditro.putString(PREF_KEY_GEARTHNGID, a1);

                    }
                }
            }
        }
        return result;
    }

    /**
     * Encodes the entered text and the password decrypted with the current key through getEncValue
     * and compares the two. On a mismatch it tries again with RestHelper.PrekeyPassword, and a
     * match there re-saves the password under the current key. An exception at any step, including
     * the first decryption, gives false without trying the previous key.
     */
    public boolean check_PREF_KEY_LOCK_PASS(String password) {

        boolean result;
        try {
            String entered = CommonUtil.getEncValue(mContext, password);
            String stored = CommonUtil.getEncValue(mContext, Modulator.decrypt(m_pref.getString(PREF_KEY_LOCK_PASS,
                    Modulator.encrypt("VACANT", keyPassword)), keyPassword));

            result = entered.equals(stored);

            if (!result) {

                String storedUnderPreviousKey = CommonUtil.getEncValue(mContext, Modulator.decrypt(m_pref.getString(PREF_KEY_LOCK_PASS,
                        Modulator.encrypt("VACANT", RestHelper.PrekeyPassword)), RestHelper.PrekeyPassword));

                result = entered.equals(storedUnderPreviousKey);

                if (result) {
                    set_PREF_KEY_LOCK_PASS(Modulator.decrypt(m_pref.getString(PREF_KEY_LOCK_PASS,
                            Modulator.encrypt("VACANT", RestHelper.PrekeyPassword)), RestHelper.PrekeyPassword));

                    // Log line only: it reports the lengths and whether the re-saved password now
                    // matches under the current key.
                    LogDebug.logd(
                            Preference.class.getSimpleName(),
                            entered.length() + "/"
                                    + m_pref.getString(PREF_KEY_LOCK_PASS, Modulator.encrypt("VACANT",
                                            keyPassword)).length()
                                    + "/"
                                    + entered.
                                    equals(CommonUtil.getEncValue(mContext, Modulator.decrypt(m_pref.getString(PREF_KEY_LOCK_PASS,
                                            Modulator.encrypt("VACANT", keyPassword)), keyPassword))));
                }
            }

        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * Writes edits that were staged without a commit, such as those from setCurrentLoginID or
     * check_PREF_KEY_GEARTHNGID.
     */
    public void commit() {
        m_prefEditro.commit();
    }

    /**
     * Returns null when no id has been saved.
     */
    public String getCurrentLoginID() {
        return m_pref.getString(PREF_KEY_CURRENT_LOGIN_ID, null);
    }

    /**
     * The device id is fetched and stored only when absent, so later calls derive the same key
     * from a fixed string and the stored id.
     */
    public void getKeyPassword(Context context) {
        if (!m_pref.contains(PREF_GET_UPDATEID)) {
            m_prefEditro.putString(PREF_GET_UPDATEID, RestHelper.getDeviceId(context, true));
            m_prefEditro.commit();
        }

        keyPassword = RestHelper.getKeyPassword(context, "LIS#", m_pref.getString(PREF_GET_UPDATEID, ""));
    }

    /**
     * Length of the decrypted password; 0 when decryption throws.
     */
    public int getLen_PREF_KEY_LOCK_PASS() {
        int result = 0;

        try {
            result = Modulator.decrypt(m_pref.getString(PREF_KEY_LOCK_PASS, Modulator.encrypt("VACANT", keyPassword)), keyPassword).length();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns the stored "targetApiUrl" when it is not empty, else the Settings default. Only when
     * m_pref is null does it open the file named by LOGIN_NAME instead of the usual one, and any
     * exception keeps the default.
     */
    public String getTargetApiUrl() {
        String defaultRest = Settings.getBaseRestUri();
        try {
            if (m_pref == null)
                m_pref = mContext.getApplicationContext().getSharedPreferences(LOGIN_NAME, Context.MODE_PRIVATE);

            if (!m_pref.getString("targetApiUrl", "").equals("")) {
                defaultRest = m_pref.getString("targetApiUrl", "");
            }
        } catch (Exception e) {
            LogDebug.logw("Preferenca", e.getMessage());
        }
        return defaultRest;
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds another type; that case, like
     * any exception, returns the default.
     */
    public String getValue(String key, String valDefValue) {
        try {
            return m_pref.getString(key, valDefValue);
        } catch (Exception ex) {
            return valDefValue;
        }
    }

    public boolean getValue(String key, boolean valDefValue) {
        try {
            return m_pref.getBoolean(key, valDefValue);
        } catch (Exception ex) {
            return valDefValue;
        }
    }

    public String get_FCM_REGISTRATION_ID() {
        return m_pref.getString(FCM_REGISTRATION_ID, "");
    }

    public String get_JPUSH_REGISTRATION_ID() {
        return m_pref.getString(JPUSH_REGISTRATION_ID, "");
    }

    public boolean get_PREF_ACTION_LOCALE_CHANGED() {
        return m_pref.getBoolean(PREF_ACTION_LOCALE_CHANGED, false);
    }

    public String get_PREF_GET_UPDATEID() {
        return m_pref.getString(PREF_GET_UPDATEID, "");
    }

    /**
     * Only indexes 0 to 2 have keys; any other index reads as 0.
     */
    public int get_PREF_INTERACTIVE_GUIDE(int no) {
        switch (no) {
            case 0:
                return m_pref.getInt(PREF_INTERACTIVE_GUIDE_0, 0);
            case 1:
                return m_pref.getInt(PREF_INTERACTIVE_GUIDE_1, 0);
            case 2:
                return m_pref.getInt(PREF_INTERACTIVE_GUIDE_2, 0);
            default:
                return 0;
        }

    }

    // //////////////////////////////////////////////////////////////////////
    // -> Setting Preferences

    public boolean get_PREF_KEY_AUTOCONNECTION() {
        // Reads as true until it is set.
        return m_pref.getBoolean(PREF_KEY_AUTOCONNECTION, true);
    }

    /**
     * Indexes 0 to 2 map to three string keys; any other index gives "". The boolean under
     * PREF_KEY_AUTO_ENTEROUT is a separate key.
     */
    public String get_PREF_KEY_AUTO_ENTEROUT(int index) {
        String result = "";
        switch (index) {
            case 0:
                result = m_pref.getString(PREF_KEY_AUTO_ENTEROUT_0, "");
                break;
            case 1:
                result = m_pref.getString(PREF_KEY_AUTO_ENTEROUT_1, "");
                break;
            case 2:
                result = m_pref.getString(PREF_KEY_AUTO_ENTEROUT_2, "");
                break;
        }
        return result;
    }

    public boolean get_PREF_KEY_COMPLETETION() {
        return m_pref.getBoolean(PREF_KEY_COMPLETETION, false);
    }

    public boolean get_PREF_KEY_GATT_ERROR_OCCURED() {
        return m_pref.getBoolean(PREF_KEY_GATT_ERROR_OCCURED, false);
    }

    public boolean get_PREF_KEY_GEARCONNECTION() {
        return m_pref.getBoolean(PREF_KEY_GEARCONNECTION, true);
    }

    /**
     * Decrypts the stored id; an empty store, the "CDDLWbcFail" marker or an empty decryption all
     * give "".
     */
    public String get_PREF_KEY_GEARTHNGID() {
        String result = m_pref.getString(PREF_KEY_GEARTHNGID, "");
        if (result.length() == 0) {
            return result;
        } else {
            result = CommonUtil.wbcDecrypt(result);

            if (result.equals("CDDLWbcFail") || result.length() == 0)
                return "";
            else {
                return result;
            }
        }
    }

    /**
     * Returns the stored text without decryption; an index outside 0 to 2 gives "".
     */
    public String get_PREF_KEY_LOCK_INDEX(int no) {
        String result = "";
        switch (no) {
            case 0:
                result = m_pref.getString(PREF_KEY_LOCK_INDEX_0, "");
                break;
            case 1:
                result = m_pref.getString(PREF_KEY_LOCK_INDEX_1, "");
                break;
            case 2:
                result = m_pref.getString(PREF_KEY_LOCK_INDEX_2, "");
                break;
        }

        return result;
    }

    /**
     * Empty storage gives "". A decryption failure gives the "CDDLWbcFail" marker when reset is
     * true and the raw stored text when it is false. An empty decryption also gives the raw text;
     * otherwise the plain text is returned.
     */
    public String get_PREF_KEY_LOCK_INDEX(int no, boolean reset) {
        String result = "";
        String ret = "";
        switch (no) {
            case 0:
                result = m_pref.getString(PREF_KEY_LOCK_INDEX_0, "");
                break;
            case 1:
                result = m_pref.getString(PREF_KEY_LOCK_INDEX_1, "");
                break;
            case 2:
                result = m_pref.getString(PREF_KEY_LOCK_INDEX_2, "");
                break;
        }

        if (result.length() == 0)
            return result;
        ret = CommonUtil.wbcDecrypt(result);

        if (ret.equals("CDDLWbcFail")) {
            if (reset)
                return "CDDLWbcFail";
            else
                return result;
        } else if (ret.length() == 0)
            return result;
        else
            return ret;
    }

    public String get_PREF_KEY_LOCK_INDEX_0() {
        String result = "";
        result = m_pref.getString(PREF_KEY_LOCK_INDEX_0, "");

        return (result);
    }

    public String get_PREF_KEY_LOCK_INDEX_1() {
        String result = "";
        result = m_pref.getString(PREF_KEY_LOCK_INDEX_1, "");

        return (result);
    }

    public String get_PREF_KEY_LOCK_INDEX_2() {
        String result = "";
        result = m_pref.getString(PREF_KEY_LOCK_INDEX_2, "");

        return (result);
    }

    public boolean get_PREF_KEY_PRIVACY() {
        return m_pref.getBoolean(PREF_KEY_PRIVACY, false);
    }

    /**
     * Reads as true until it is set, and any index outside 0 to 2 also gives true.
     */
    public boolean get_PREF_KEY_SHOW_WIDGET_NOTI(int no) {
        boolean result = true;

        switch (no) {
            case 0:
                result = m_pref.getBoolean(PREF_KEY_SHOW_WIDGET_NOTI0, true);
                break;
            case 1:
                result = m_pref.getBoolean(PREF_KEY_SHOW_WIDGET_NOTI1, true);
                break;
            case 2:
                result = m_pref.getBoolean(PREF_KEY_SHOW_WIDGET_NOTI2, true);
                break;
        }
        return result;
    }

    public boolean get_PREF_KEY_TERMS() {
        return m_pref.getBoolean(PREF_KEY_TERMS, false);
    }

    /**
     * Generic boolean writer for keys that have no dedicated setter, such as
     * PREF_KEY_URGENT_NOTICE_OFF.
     */
    public void put(String key, boolean value) {
        m_prefEditro.putBoolean(key, value);
        m_prefEditro.commit();
    }

    /**
     * Removes every key in the file, including the lock data and the device id. The keyPassword
     * field keeps its value until getKeyPassword runs again, and that call stores a new device id.
     */
    public void setClearAllData() {
        m_prefEditro.clear();
        m_prefEditro.commit();
    }

    /**
     * Only staged: the id is written by commit() or by any later call that commits.
     */
    public void setCurrentLoginID(String id) {
        m_prefEditro.putString(PREF_KEY_CURRENT_LOGIN_ID, id);
    }

    public void setMyProfilePath(String myProfilePath) {
        this.myProfilePath = myProfilePath;
    }

    public void setProfileUri(String profileUri) {
        this.profileUri = profileUri;
    }

    public void set_FCM_REGISTRATION_ID(String id) {
        m_prefEditro.putString(FCM_REGISTRATION_ID, id);
        m_prefEditro.commit();
    }

    public void set_JPUSH_REGISTRATION_ID(String id) {
        m_prefEditro.putString(JPUSH_REGISTRATION_ID, id);
        m_prefEditro.commit();
    }

    public void set_PREF_ACTION_LOCALE_CHANGED(boolean value) {
        m_prefEditro.putBoolean(PREF_ACTION_LOCALE_CHANGED, value);
        m_prefEditro.commit();
    }

    /**
     * An index outside 0 to 2 returns before the commit, so nothing is written.
     */
    public void set_PREF_INTERACTIVE_GUIDE(int no, int vale) {
        switch (no) {

            case 0:
                m_prefEditro.putInt(PREF_INTERACTIVE_GUIDE_0, vale);
                break;
            case 1:
                m_prefEditro.putInt(PREF_INTERACTIVE_GUIDE_1, vale);
                break;
            case 2:
                m_prefEditro.putInt(PREF_INTERACTIVE_GUIDE_2, vale);
                break;
            default:
                return;
        }
        m_prefEditro.commit();
    }

    public void set_PREF_KEY_AUTOCONNECTION(boolean value) {
        m_prefEditro.putBoolean(PREF_KEY_AUTOCONNECTION, value);
        m_prefEditro.commit();
    }

    /**
     * Boolean switch stored apart from the three indexed strings of the same name.
     */
    public void set_PREF_KEY_AUTO_ENTEROUT(boolean value) {
        m_prefEditro.putBoolean(PREF_KEY_AUTO_ENTEROUT, value);
        m_prefEditro.commit();
    }

    public void set_PREF_KEY_AUTO_ENTEROUT(int no, String value) {
        switch (no) {

            case 0:
                m_prefEditro.putString(PREF_KEY_AUTO_ENTEROUT_0, value);
                break;
            case 1:
                m_prefEditro.putString(PREF_KEY_AUTO_ENTEROUT_1, value);
                break;
            case 2:
                m_prefEditro.putString(PREF_KEY_AUTO_ENTEROUT_2, value);
                break;
            default:
                return;
        }
        m_prefEditro.commit();
    }

    public void set_PREF_KEY_COMPLETETION(boolean value) {
        m_prefEditro.putBoolean(PREF_KEY_COMPLETETION, value);
        m_prefEditro.commit();
    }

    public void set_PREF_KEY_GATT_ERROR_OCCURED(boolean value) {
        m_prefEditro.putBoolean(PREF_KEY_GATT_ERROR_OCCURED, value);
        m_prefEditro.commit();
    }

    public void set_PREF_KEY_GEARCONNECTION(boolean value) {
        m_prefEditro.putBoolean(PREF_KEY_GEARCONNECTION, value);
        m_prefEditro.commit();
    }

    /**
     * When encryption returns the "CDDLWbcFail" marker, nothing is written and the previous id
     * stays.
     */
    public void set_PREF_KEY_GEARTHNGID(String value) {
        String result = CommonUtil.wbcEncrypt(value);

        if (result.equals("CDDLWbcFail"))
            return;
        m_prefEditro.putString(PREF_KEY_GEARTHNGID, result);
        m_prefEditro.commit();
    }

    /**
     * Stores the value exactly as given; the two-argument reader tries wbcDecrypt on it and falls
     * back to this raw text.
     */
    public void set_PREF_KEY_LOCK_INDEX(int no, String value) {

        switch (no) {

            case 0:
                m_prefEditro.putString(PREF_KEY_LOCK_INDEX_0, value);
                break;
            case 1:
                m_prefEditro.putString(PREF_KEY_LOCK_INDEX_1, value);
                break;
            case 2:
                m_prefEditro.putString(PREF_KEY_LOCK_INDEX_2, value);
                break;
            default:
                return;
        }
        m_prefEditro.commit();
    }

    public void set_PREF_KEY_LOCK_INDEX_0(String value) {

        m_prefEditro.putString(PREF_KEY_LOCK_INDEX_0, value);

        m_prefEditro.commit();
    }

    public void set_PREF_KEY_LOCK_INDEX_1(String value) {

        m_prefEditro.putString(PREF_KEY_LOCK_INDEX_1, value);

        m_prefEditro.commit();
    }

    public void set_PREF_KEY_LOCK_INDEX_2(String value) {

        m_prefEditro.putString(PREF_KEY_LOCK_INDEX_2, value);

        m_prefEditro.commit();
    }

    /**
     * Encrypts under the current keyPassword. Any exception is swallowed, so the previously stored
     * password stays unchanged.
     */
    public void set_PREF_KEY_LOCK_PASS(String value) {
        String enc_value;

        try {
            enc_value = Modulator.encrypt(value, keyPassword);

            m_prefEditro.putString(PREF_KEY_LOCK_PASS, enc_value);
            m_prefEditro.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same key that Set_PREF_KEY_PRIVACY_Static writes, so either route is seen by both
     * readers.
     */
    public void set_PREF_KEY_PRIVACY(boolean value) {
        m_prefEditro.putBoolean(PREF_KEY_PRIVACY, value);
        m_prefEditro.commit();
    }

    public void set_PREF_KEY_SHOW_WIDGET_NOTI(int no, boolean value) {

        switch (no) {

            case 0:
                m_prefEditro.putBoolean(PREF_KEY_SHOW_WIDGET_NOTI0, value);
                break;
            case 1:
                m_prefEditro.putBoolean(PREF_KEY_SHOW_WIDGET_NOTI1, value);
                break;
            case 2:
                m_prefEditro.putBoolean(PREF_KEY_SHOW_WIDGET_NOTI2, value);
                break;
            default:
                return;
        }
        m_prefEditro.commit();
    }

    public void set_PREF_KEY_TERMS(boolean value) {
        m_prefEditro.putBoolean(PREF_KEY_TERMS, value);
        m_prefEditro.commit();
    }


} // end class Preference
