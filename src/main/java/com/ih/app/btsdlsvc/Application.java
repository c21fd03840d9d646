/*
 * Process-wide application object that prepares shared state at launch and offers helpers that the
 * rest of the app reaches through the static instance() accessor. onCreate first sets that
 * accessor, caches the context and API level, and loads preferences and the stored FCM token. It
 * then sets up the REST helper, the language fix and the locale-change receiver. Push
 * registration, the native security init and JPush setup run only once the privacy preference is
 * accepted, and BTConnectionService is started last. Static fields such as the permission results,
 * checkpermission and availableAPILevel are shared with CheckPermission, pendingIntent and other
 * callers, so they hold real values only after onCreate has run.
 */
package com.ih.app.btsdlsvc;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.gear.SAProviderService;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.jpush.JPushReceiver;
import com.sds.common.util.SecurityUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Application extends android.app.Application {
    private static final String TAG = Application.class.getCanonicalName();
    private static Application _instance = null;
    static {
        // The native library is loaded during class initialisation, before any instance exists, so
        // native methods backed by it are available by the time onCreate runs.
        System.loadLibrary("securityUtil");
    }

    /**
     * Latest checkSelfPermission results stored by CheckPermission; PERMISSION_GRANTED is 0, so
     * any non-zero value means denied.
     */
    public static int permissionCheckAccessCoarseLocation;
    public static int permissionCheckAccessFineLocation;
    public static int permissionCheckBluetooth;
    public static int permissionCheckSystemAlertWindow;
    /**
     * Set from Build.VERSION.SDK_INT in onCreate; it stays 0 before that, which sends
     * pendingIntent to the plain AlarmManager.set branch.
     */
    public static int availableAPILevel = 0;
    public static Context mContext;
    /**
     * When true, the next CheckPermission call queries the system again; CheckPermission then
     * stores its argument here, so passing false makes the following call reuse the cached
     * results.
     */
    public static boolean checkpermission = true;
    private static boolean firstCheck = false;
    private static boolean nurmalCheck = true;
    /**
     * Never changed in this class, so it stays 0 and the locale receiver always takes its kill
     * branch.
     */
    private static int sendUserDevceCntryCdPutCnt = 0;
    /**
     * Created during class initialisation, so it posts to the looper of the thread that
     * initialised the class; runOnUiThread relies on it.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Wrong-password threshold used by isUselessState.
     */
    public static int mCheckLimitCnt = 5;
    public Preference	mPreference;



    /**
     * Empty until setLatestVersion is called; needUpdate returns false while it is empty because
     * splitting it yields one part.
     */
    private String latestVersion = "";

    public static Application instance() {
        return _instance;
    }

    public static boolean isEmulator() {
        return android.os.Build.MODEL.contains("SDK");
    }

    /**
     * 비정상일 경우 true 리턴
     */
    public static boolean IsCheckPossible() {
        // nurmalCheck is never reassigned in this class, so the result equals firstCheck, which
        // onCreate sets to true right after wbcInit returns; the non-short-circuit & evaluates
        // both operands.
        return firstCheck & nurmalCheck;
    }

    /**
     * Generates a 256-bit AES key and, for a non-null private key, passes the key's encoded bytes
     * to AndroidKeyStore under the alias "Key", then builds a KeyProtection from the private key's
     * algorithm. EC gets sign and verify, RSA also gets encrypt and decrypt with PKCS1, OAEP and
     * PSS paddings, and any other algorithm throws KeyStoreException. With null, as onCreate
     * passes, it returns null right after key generation and stores nothing.
     */
    private static KeyProtection getLegacyKeyProtectionParameter(PrivateKey privateKey) throws KeyStoreException, NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        SecretKey secretKey = keyGenerator.generateKey();

        if (privateKey == null) {
            return null;
        }
        LogDebug.logd(TAG, secretKey.toString());

        // Keystore failures are only printed; the method still goes on to build the protection
        // parameters.
        try {
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            KeyStore.SecretKeyEntry e = new KeyStore.SecretKeyEntry(secretKey);
            mKeyStore.setKeyEntry("Key", e.getSecretKey().getEncoded(), null);
            SecretKey key = (SecretKey) mKeyStore.getKey("Key", null);

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }

        if (privateKey == null) {
            return null;
        }
        String keyAlgorithm = privateKey.getAlgorithm();
        KeyProtection.Builder specBuilder;
        if ("EC".equalsIgnoreCase(keyAlgorithm)) {
            specBuilder = new KeyProtection.Builder(
                    KeyProperties.PURPOSE_SIGN
                            | KeyProperties.PURPOSE_VERIFY);
            specBuilder.setDigests(
                    KeyProperties.DIGEST_NONE,
                    KeyProperties.DIGEST_SHA1,
                    KeyProperties.DIGEST_SHA224,
                    KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA384,
                    KeyProperties.DIGEST_SHA512);
        } else if ("RSA".equalsIgnoreCase(keyAlgorithm)) {
            specBuilder = new KeyProtection.Builder(
                    KeyProperties.PURPOSE_ENCRYPT
                            | KeyProperties.PURPOSE_DECRYPT
                            | KeyProperties.PURPOSE_SIGN
                            | KeyProperties.PURPOSE_VERIFY);
            specBuilder.setDigests(
                    KeyProperties.DIGEST_NONE,
                    KeyProperties.DIGEST_MD5,
                    KeyProperties.DIGEST_SHA1,
                    KeyProperties.DIGEST_SHA224,
                    KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA384,
                    KeyProperties.DIGEST_SHA512);
            specBuilder.setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_NONE,
                    KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1,
                    KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
            specBuilder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
                    KeyProperties.SIGNATURE_PADDING_RSA_PSS);
            // Allows encryption that is not randomized, such as ENCRYPTION_PADDING_NONE set above.
            specBuilder.setRandomizedEncryptionRequired(false);
        } else {
            throw new KeyStoreException("Unsupported key algorithm: " + keyAlgorithm);
        }
        specBuilder.setUserAuthenticationRequired(false);
        return specBuilder.build();
    }

    /**
     * All three Chinese constants report the language "zh", so any zh default locale is rebuilt
     * from just "zh" and its country. Other fields such as a script are dropped, e.g. zh-Hant-TW
     * becomes zh_TW, while other languages are left alone.
     */
    private void initLanguageCode() {
        final Locale DEFAULT = Locale.getDefault();

        String currentLanguage = DEFAULT.getLanguage();
        if(currentLanguage.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) ||
                currentLanguage.equals(Locale.TRADITIONAL_CHINESE.getLanguage()) ||
                currentLanguage.equals(Locale.TAIWAN.getLanguage())) {

            currentLanguage = Locale.CHINESE.getLanguage();
            Locale.setDefault(new Locale(currentLanguage, Locale.getDefault().getCountry()));

        }

    }


    @SuppressLint("NewApi")
    private void pendingIntent(Intent Intent) {

        // Request code 123456 with FLAG_CANCEL_CURRENT replaces an existing matching PendingIntent
        // instead of reusing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 123456, Intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mg = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The alarm fires at the current time, so the activity opens almost at once; the exact and
        // allow-while-idle variants are picked by the cached API level so the launch is not
        // deferred by batching or Doze.
        if(availableAPILevel >= Build.VERSION_CODES.M) {
            mg.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
        } else if (availableAPILevel >= Build.VERSION_CODES.KITKAT) {
            mg.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
        } else {
            mg.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
        }

    }

    /**
     * Runs the action inline when already on the main thread; otherwise it posts the action to
     * mHandler and returns without waiting.
     */
    public static final void runOnUiThread(Runnable action) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            action.run();
        } else {
            mHandler.post(action);
        }
    }

    /**
     * Logs the counter and ends the process; only the locale receiver calls it.
     */
    private void killApplication() {
        LogDebug.logd(TAG, "[killApplication] : " + sendUserDevceCntryCdPutCnt);

        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    /**
     * On a locale change it records the change in preferences and commits it before killing the
     * process, so the flag is persisted for the next start.
     */
    private final BroadcastReceiver locChngReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            LogDebug.logd(TAG, "Locale Changed...");
            String action = arg1.getAction();
            switch(action){
                case Intent.ACTION_LOCALE_CHANGED:
                    mPreference.set_PREF_ACTION_LOCALE_CHANGED(true);
                    mPreference.commit();
                    if(sendUserDevceCntryCdPutCnt == 0) {
                        killApplication();
                    }
                    break;
            }
        }
    };

    private void regLocChngReceiver(){
        try {
            // Registration errors are logged and ignored, so startup continues without locale
            // tracking.
            registerReceiver(locChngReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        }catch (Exception e){
            LogDebug.logd(TAG, e.getMessage());
        }

    }

    /**
     * Starts SAProviderService only when CommonUtil reports the Samsung accessory service running,
     * using startForegroundService on Android O and later.
     */
    public void checkCurrentSamsungApps(){
        try {
            if(CommonUtil.isSamsungAccessoryServiceRunning(this)) {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, SAProviderService.class));
                }else {
                    startService(new Intent(this, SAProviderService.class));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Overwrites a static Typeface field found by reflection, e.g. "SERIF", so code reading that
     * default gets the new face; an unknown field name or an access error is printed and ignored.
     */
    protected static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
        try {
            final Field StaticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            StaticField.setAccessible(true);
            StaticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    /**
     * Loads the font from the app's assets and installs it over the named Typeface default.
     */
    public static void setDefaultFont(Context context,
                                      String staticTypefaceFieldName, String fontAssetName) {
        final Typeface regular = Typeface.createFromAsset(context.getAssets(),
                fontAssetName);
        replaceFont(staticTypefaceFieldName, regular);
    }

    public int getAPILevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Returns a bit mask of missing permissions: 2 when either location permission is denied, 4
     * when overlays are not allowed on Android M and later, and 32 when Bluetooth, or a location
     * permission it depends on, is denied. For example, with Bluetooth and coarse granted, fine
     * denied and overlays allowed, fine's denial is copied into permissionCheckBluetooth, so the
     * result is 2 + 32 = 34.
     */
    public int CheckPermission(boolean checkperm)
    {
        if(checkpermission) {
            permissionCheckAccessCoarseLocation= androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionCheckAccessFineLocation  = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            permissionCheckBluetooth = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH);

            if(permissionCheckBluetooth == PackageManager.PERMISSION_GRANTED) {
                // Bluetooth scanning also needs a location permission
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionCheckBluetooth = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                } else if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionCheckBluetooth = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }

        }
        int checked = 0;
        if(permissionCheckAccessCoarseLocation != 0 || permissionCheckAccessFineLocation != 0) {
            checked += 2;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!android.provider.Settings.canDrawOverlays(this)) {

                checked += 4;
            }
        }


        if(permissionCheckBluetooth != 0) {
            checked += 32;
        }
        Application.checkpermission = checkperm;
        return checked;
    }

    public boolean isUselessState() {
        // True once the wrong-password count from Settings reaches mCheckLimitCnt, 5 unless
        // changed.
        return Settings.instance().getPasswordWrongCount() >= mCheckLimitCnt;
    }
    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Callers get this text instead of a version; needUpdate splits it into one part and so
        // returns false.
        return "ERROR caused by getApkVersion";
    }

    public String getJpushAppKey() {
        try {
            // Reads the JPUSH_APPKEY meta-data entry declared for the application.
            return getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA).metaData.getString("JPUSH_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
        }

        return "ERROR caused by getJpushAppKey";
    }

    public void setLatestVersion(String version) {
        latestVersion = version;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Compares the latest and installed versions as three dot-separated integers, most significant
     * first, and is true only when the installed one is lower. E.g. installed 1.2.9 against latest
     * 1.2.10: majors and minors match and 9 < 10, so true; equal versions fall through to false.
     * Anything other than three parts, or a non-numeric part whose parse throws, also gives false.
     */
    public boolean needUpdate() {
        try {
            String[] vers = getLatestVersion().split("\\.");
            if (vers.length != 3) {
                LogDebug.logw(TAG, "invalid lastest version info - vers.length : " + vers.length);
                return false;
            }

            final int api_l_mayor = Integer.parseInt(vers[0]);
            final int api_l_minor = Integer.parseInt(vers[1]);
            final int api_l_build = Integer.parseInt(vers[2]);


            String curVer = getVersion();
            vers = curVer.split("\\.");
            if (vers.length != 3) {
                LogDebug.logw(TAG, "invalid current version info - vers.length : " + vers.length);
                return false;
            }

            final int major = Integer.parseInt(vers[0]);
            final int minor = Integer.parseInt(vers[1]);
            final int build = Integer.parseInt(vers[2]);

            LogDebug.logd(TAG, curVer + " vs " + getLatestVersion());

            if (major < api_l_mayor)
                return true;

            if (major > api_l_mayor)
                return false;

            if (minor < api_l_minor)
                return true;

            if (minor > api_l_minor)
                return false;

            if (build < api_l_build)
                return true;

            if (build > api_l_build)
                return false;
        } catch(Exception e) {
            LogDebug.loge(TAG, e.toString());
        }
        return false;
    }

    public void requestRemoveApplication() {
        // Builds the system uninstall request for this package and launches it through the
        // immediate alarm in pendingIntent.
        Uri packageURI = Uri.parse("package:"+instance().getPackageName());
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        pendingIntent(uninstallIntent);
    }

    public void run(Runnable runnable) {
        // Each call makes a new main-looper Handler, so the runnable is queued for the main thread
        // even when called from it.
        new Handler(getMainLooper()).post(runnable);
    }

    public void runWithDelay(long delay, Runnable runnable) {
        new Handler(getMainLooper()).postDelayed(runnable, delay);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // Set before anything else so code reached from the rest of onCreate can use instance().
        _instance = this;

        LogDebug.logw(TAG, "[onCreate]");
        super.onCreate();

        mContext = this.getApplicationContext();
        availableAPILevel = this.getAPILevel();

        LogDebug.logw(TAG, "[onCreate] availableAPILevel : " + availableAPILevel);


        // Only on Android P and later; with the null argument the helper only generates an AES key
        // and returns null.
        if(availableAPILevel >= Build.VERSION_CODES.P) {
            try {
                getLegacyKeyProtectionParameter(null);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }

        try {
            // Preferences, the REST helper, the language fix and the receiver share one try, so a
            // failure skips the steps after it.
            mPreference = 		new Preference(this);
            // FCM hands the token only when it is new: door registration reads the stored one.
            doorGlobal.FCMtoken = mPreference.get_FCM_REGISTRATION_ID();

            RestHelper.initialize(getApplicationContext());

            initLanguageCode();

            regLocChngReceiver();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Push registration runs only after the privacy policy was accepted and saved push
        // parameters exist.
        if(mPreference.get_PREF_KEY_PRIVACY() && (Settings.instance().pushParameters != null)) {
            LogDebug.logi(TAG, "[onCreate] Settings.instance().pushParameters : " +  Settings.instance().pushParameters.toString());
            Settings.instance().pushParameters.registerPush2();
        }else {
            LogDebug.logw(TAG, "[1] Skip for privacy policy, Android id=" + doorGlobal.android_id + ", MAC[0]=" + doorGlobal.MAC_DEVICE_MAC[0]);
        }

        // 개인정보보호 취급방침
        if(mPreference.get_PREF_KEY_PRIVACY()) {
            try {
                // Native security init; firstCheck is set only when it returns without throwing.
                SecurityUtil.wbcInit(getApplicationInfo().nativeLibraryDir, getCacheDir().toString(), getPackageCodePath(), getPackageName());
                this.firstCheck = true;
                // After wbcInit IsCheckPossible is true, so a non-empty Android id with no stored
                // gear thing id shows the error toast and returns, leaving JPush and
                // BTConnectionService unstarted.
                if (doorGlobal.android_id != null && doorGlobal.android_id.length() > 0 && !mPreference.check_PREF_KEY_GEARTHNGID() && IsCheckPossible()) {
                    LogDebug.logi(TAG, "[onCreate] WBC fail ");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wbc_exception_message), Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            LogDebug.logw(TAG, "[2] Skip for privacy policy, Android id=" + doorGlobal.android_id + ", MAC[0]=" + doorGlobal.MAC_DEVICE_MAC[0]);
        }

        // JPush is set up only for China builds (isChina or isSTGChina) after privacy consent.
        if(mPreference.get_PREF_KEY_PRIVACY() && (Settings.isChina() || Settings.isSTGChina())) {
            try {
                LogDebug.logd(TAG, "[onCreate] JPushInterface (" +Settings.isChina() + ":" + Settings.isSTGChina() + ")");

                // Enables JPushReceiver at runtime without killing the app, before JPush is
                // initialised.
                ComponentName componentName = new ComponentName(this, JPushReceiver.class);
                getPackageManager().setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                JPushInterface.setDebugMode(true);
                JPushInterface.init(this);

                // Stores the JPush registration id only when JPush has one and none is stored yet,
                // so an existing stored id is never overwritten.
                if(JPushInterface.getRegistrationID(this) != null && JPushInterface.getRegistrationID(this).length() > 0 && mPreference.get_JPUSH_REGISTRATION_ID().length() == 0) {
                    mPreference.set_JPUSH_REGISTRATION_ID(JPushInterface.getRegistrationID(this));
                    LogDebug.logd(TAG, "[onCreate] JPushInterface Registration Id : " + mPreference.get_JPUSH_REGISTRATION_ID());
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }else {
            LogDebug.logw(TAG, "[3] Skip for privacy policy, Android id=" + doorGlobal.android_id + ", MAC[0]=" + doorGlobal.MAC_DEVICE_MAC[0]);
        }


        try {
            // Reached at the end of every onCreate that passes the WBC check; Android O and later
            // use startForegroundService.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, BTConnectionService.class));
            }else {
                startService(new Intent(this, BTConnectionService.class));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }



    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        try {
            if (locChngReceiver != null) {
                // The receiver is unregistered only when isOrderedBroadcast reports true; errors
                // are logged and ignored.
                if (locChngReceiver.isOrderedBroadcast()) {
                    unregisterReceiver(locChngReceiver);
                }
            }
        } catch (Exception e) {
            LogDebug.logd(TAG, e.getMessage());
        }
        super.onTerminate();
    }

    @SuppressLint("NewApi")
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
