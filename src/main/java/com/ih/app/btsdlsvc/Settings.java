/*
 * Picks the REST, OCP and chatbot endpoints by checking which region marker asset is packaged, and
 * keeps one Settings object stored as JSON in private shared preferences. instance() loads that
 * JSON lazily with Gson, or builds and stores defaults through init(). setPasswordWrongCount() and
 * any caller of save() write the whole object back. Gson skips static fields by default, so only
 * the password wrong count, the extras table and the push parameters are persisted. PushParameters
 * builds push connection credentials from server results and takes its OCP URI from the same
 * region checks.
 */
package com.ih.app.btsdlsvc;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ih.app.btsdlsvc.rest.api.DoorLockIGPInfo;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterTry;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.io.IOException;
import java.util.Hashtable;

public class Settings {
    @SerializedName("PropertyKey")
    private static final String PropertyKey = "Settings";
    @SerializedName("REGI_TEST_ENABLED")
    public static final boolean REGI_TEST = false;
    @SerializedName("PUSH_TEST")
    public static final boolean PUSH_TEST = false;
    @SerializedName("REGI_TEST_ENABLED")
    public static boolean REGI_TEST_ENABLED = false;

    @SerializedName("IS_TESTING_LOGIC")
    public static final boolean IS_TESTING_LOGIC = false;

    @SerializedName("RestUriDevelopment")
    public static final String RestUriDevelopment = "https://api-dev.doorlock.example:443/";
    @SerializedName("OcpUriDevelopment")
    public static final String OcpUriDevelopment = "ssl://mqtt-dev.doorlock.example:9100";
    @SerializedName("RestUriStaging")
    public static final String RestUriStaging = "https://api-kr-stg.doorlock.example:8483/";
    @SerializedName("OcpUriStaging")
    public static final String OcpUriStaging = "ssl://mqtt-kr-stg.doorlock.example:9100";
    @SerializedName("RestUriKorea")
    public static final String RestUriKorea = "https://api-kr.doorlock.example:8483/";
    @SerializedName("OcpUriKorea")
    public static final String OcpUriKorea = "ssl://mqtt-kr.doorlock.example:9100";

    @SerializedName("RestUriChina")
    public static final String RestUriChina = "https://api-cn.doorlock.example:8483/";
    @SerializedName("OcpUriChina")
    public static final String OcpUriChina = "ssl://mqtt-cn.doorlock.example:9100";
    @SerializedName("RestUriSTGChina")
    public static final String RestUriSTGChina = "https://api-cn-stg.doorlock.example:8483/";
    @SerializedName("OcpUriSTGChina")
    public static final String OcpUriSTGChina = "ssl://mqtt-cn-stg.doorlock.example:9100";

    @SerializedName("ChatBotUriPRD")
    public static final String ChatBotUriPRD = "https://webchat.chatbot.example/webchat.html?botCd=DDL";
    @SerializedName("ChatBotUriSTG")
    public static final String ChatBotUriSTG = "https://webchat-stg.chatbot.example:1443/webchat.html?botCd=DDL";

    @SerializedName("KOREA_COUNTRY_CODE")
    public static final String KOREA_COUNTRY_CODE = "KOR";
    @SerializedName("CHINA_COUNTRY_CODE")
    public static final String CHINA_COUNTRY_CODE = "CHI";
    @SerializedName("TEST_COUNTRY_CODE")
    public static final String TEST_COUNTRY_CODE = "ENG";
    /**
     * Mutable static, so it is never written to or read from the stored JSON.
     */
    @SerializedName("DEBUG_LEVEL")
    public static int DEBUG_LEVEL = 4;
    @SerializedName("_instance")
    private static Settings _instance;
    @SerializedName("passwordWrongCount")
    private int passwordWrongCount = 0;
    @SerializedName("extras")
    public Hashtable<String, ExtraValue> extras = new Hashtable<>();
    @SerializedName("pushParameters")
    public PushParameters pushParameters = null;

    // The build region is marked by the presence of an asset file named after it.
    public static boolean isKorea() {
        boolean isKorea = false;
        try {
            // AssetManager.open throws when the asset is missing, so a missing marker leaves the
            // flag false and a present one sets it true.
            if (Application.instance().getAssets().open("kr") != null)
                isKorea = true;
        } catch (IOException e) {
        }
        return isKorea;
    }

    public static boolean isChina() {
        boolean isChina = false;
        try {
            if (Application.instance().getAssets().open("cn") != null)
                isChina = true;
        } catch (IOException e) {
        }
        return isChina;
    }

    public static boolean isSTGChina() {
        boolean isChina = false;
        try {
            if (Application.instance().getAssets().open("cnstg") != null)
                isChina = true;
        } catch (IOException e) {
        }
        return isChina;
    }

    public static boolean isSTGKorea() {
        boolean isSTGKorea = false;
        try {
            if (Application.instance().getAssets().open("krstg") != null)
                isSTGKorea = true;
        } catch (IOException e) {
        }
        return isSTGKorea;
    }

    /**
     * Checks run in a fixed order and the first match wins. If both "krstg" and "cn" are packaged,
     * isKorea() is false, isSTGKorea() is true, and the Korean staging URI is returned. With no
     * marker at all, the development URI is used.
     */
    public static String getBaseRestUri() {
        if (isKorea())
            return RestUriKorea;
        else if (isSTGKorea())
            return RestUriStaging;
        else if (isChina())
            return RestUriChina;
        else if (isSTGChina())
            return RestUriSTGChina;
        else
            return RestUriDevelopment;
    }


    /**
     * Uses the same region order as getBaseRestUri(), so the REST and OCP endpoints always come
     * from the same environment.
     */
    public static String getBaseOcpUri() {
        if (isKorea())
            return OcpUriKorea;
        else if (isSTGKorea())
            return OcpUriStaging;
        else if (isChina())
            return OcpUriChina;
        else if (isSTGChina())
            return OcpUriSTGChina;
        else
            return OcpUriDevelopment;
    }

    /**
     * Only a Korean production build gets the production chatbot. Every other build, China
     * included, falls back to the staging chatbot.
     */
    public static String geChatBotUri() {
        if (isKorea()) {
            return ChatBotUriPRD;
        } else {
            return ChatBotUriSTG;
        }
    }

    /**
     * Lazy singleton. The first call reads the stored JSON, and later calls return the cached
     * object without touching preferences.
     */
    public static Settings instance() {
        LogDebug.loge("Setting", "[instance] S");
        if (_instance == null) {
            try {
                Gson gson = new Gson();
                LogDebug.loge("Setting", "[instance] " + gson);

                // Reads with "" as the default, so a first launch with nothing stored goes to
                // init().
                String value = getSharedPreferences().getString(PropertyKey, "");
                LogDebug.loge("Setting", "[instance]  " + (value == null ? null : value.toString()));
                if (!value.isEmpty()) {
                    _instance = gson.fromJson(value, Settings.class);
                }
                // Also covers JSON that Gson turns into null, so a usable object is created in
                // that case too.
                if (_instance == null) {
                    _instance = init();
                }
            } catch (Exception e) {
                // Any failure while reading or parsing is only printed. The method then returns
                // whatever _instance holds, which can still be null.
                e.printStackTrace();
            }
        }

        return _instance;
    }

    private static SharedPreferences getSharedPreferences() {
        // Both save() and instance() use this one preference file and the key "Settings".
        return Application.instance().getSharedPreferences("ExtraSettings", Context.MODE_PRIVATE);
    }

    /**
     * Saves the new defaults right away, so the next instance() call, even after a restart, finds
     * stored JSON instead of creating another object.
     */
    public static Settings init() {
        Settings settings = new Settings();
        settings.save();
        return settings;
    }

    public int getPasswordWrongCount() {
        return this.passwordWrongCount;
    }

    public void setPasswordWrongCount(int passwordWrongCount) {
        this.passwordWrongCount = passwordWrongCount;
        this.save();
    }

    /**
     * Serializes the whole object each time and overwrites the single stored string.
     */
    public void save() {
        Gson gson = new Gson();
        String value = gson.toJson(this);

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PropertyKey, value);
        // commit() writes synchronously on the calling thread, so the data is on disk when save()
        // returns.
        editor.commit();
    }

    /**
     * Credentials and the broker URI for the push connection. The fields are strings copied
     * unchanged from the server results.
     */
    public static class PushParameters {
        @SerializedName("apiKey")
        public String apiKey = null;
        @SerializedName("apiSecret")
        public String apiSecret = null;
        @SerializedName("uri")
        public String uri = null;
        @SerializedName("expireDate")
        public String expireDate = null;
        @SerializedName("issueTimestamp")
        public String issueTimestamp = null;

        public static PushParameters fromRegisterTry(DoorLockRegisterTry.Result result) {
            PushParameters pushParameters = new PushParameters();
            pushParameters.uri = result.please_look_at_me_i_am_the_field_ocp_server_uri_____null_if_not_implemented____;
            // A missing or empty URI in the registration result falls back to the OCP URI of the
            // current build region.
            if (pushParameters.uri == null || pushParameters.uri.isEmpty()) {
                pushParameters.uri = getBaseOcpUri();
            }
            pushParameters.apiKey = result.apiKey;
            pushParameters.apiSecret = result.apiSecret;
            pushParameters.issueTimestamp = result.issueTimestamp;
            pushParameters.expireDate = result.expireDate;

            return pushParameters;
        }

        /**
         * Unlike fromRegisterTry, this takes no URI from the result and always uses the OCP URI of
         * the build region.
         */
        public static PushParameters fromIgpInfo(DoorLockIGPInfo.Result result) {
            PushParameters pushParameters = new PushParameters();
            pushParameters.uri = getBaseOcpUri();
            pushParameters.apiKey = result.apiKey;
            pushParameters.apiSecret = result.apiSecret;
            pushParameters.issueTimestamp = result.issueTimestamp;
            pushParameters.expireDate = result.expireDate;

            return pushParameters;
        }

        @Override
        public String toString() {
            return "MQTT [" + apiKey + "/" + apiSecret + "/" + issueTimestamp + "/" + expireDate + "]";
        }


        /**
         * Only initializes JPush, and only in China builds (production or staging). In Korean and
         * development builds the call does nothing beyond logging.
         */
        public void registerPush2() {
            LogDebug.logw("Settings", "registerPush()");
            if (isChina() || isSTGChina()) {
                JPushInterface.init(Application.instance().getApplicationContext());
            }

        }
    }

    /**
     * Wrapper for one string in the extras table.
     */
    public static class ExtraValue {

        public String value;

        public ExtraValue(String value) {
            this.value = value;
        }

    }


}
