/*
 * Decides, on each call to chckScreen, whether to put the app-lock password screen in front of the
 * user. It reads privacy consent and lock-password settings from Preference and shared static
 * flags in doorGlobal and digitalDoorLockActivity. In one of three mutually exclusive cases it
 * finishes any existing password activity and starts a new one in verify-to-release mode.
 */
package com.ih.app.btsdlsvc.usercls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.activity.appLockPasswordInputActivity;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.util.LogDebug;

public class screenLock {
    private String TAG = screenLock.class.getCanonicalName();
    public Context mContext;

    public screenLock(Context context) {
        mContext = context;
    }

    public void chckScreen() {
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);

        Preference preference = new Preference(mContext);
        // Without privacy consent nothing is checked or shown, whatever the lock setting is.
        if (!preference.get_PREF_KEY_PRIVACY()) {
            LogDebug.loge(TAG, "Skip for Privacy consent");
            return;
        }

        if (preference.Use_PREF_KEY_LOCK_PASS()) {
            // Every branch below launches the password screen only when this stored length is
            // nonzero.
            int len = preference.getLen_PREF_KEY_LOCK_PASS();

            if (doorGlobal.HOME_KEY_CLICK) {
                LogDebug.logd("screenLock", "doorGlobal.HOME_KEY_CLICK " + doorGlobal.HOME_KEY_CLICK);
                // The home-key flag is consumed here even when len is 0, so a later call falls
                // through to the other cases.
                doorGlobal.HOME_KEY_CLICK = false;
                if (len != 0) {
                    // Finishing the existing instance first makes the new one replace it rather
                    // than stack on top of it.
                    if (appLockPasswordInputActivity.MY_ACTIVITY != null) {
                        appLockPasswordInputActivity.MY_ACTIVITY.finish();
                    }
                    Intent intent = new Intent(mContext, appLockPasswordInputActivity.class);
                    intent.putExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE);
                    mContext.startActivity(intent);
                }
            } else if (doorGlobal.RESUM_CLASS_NAME_RESUME.equals(doorGlobal.RESUM_CLASS_NAME_PAUSE)) {
                if (len != 0) {
                    if (appLockPasswordInputActivity.MY_ACTIVITY != null) {
                        appLockPasswordInputActivity.MY_ACTIVITY.finish();
                    }
                    Intent intent = new Intent(mContext, appLockPasswordInputActivity.class);
                    intent.putExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE);

                    mContext.startActivity(intent);
                }

            } else if (doorGlobal.RESUM_CLASS_NAME_PAUSE.equals(digitalDoorLockActivity.class.getSimpleName()) && digitalDoorLockActivity.STARTED_BY_OPENDOOR) {
                if (len != 0) {
                    if (appLockPasswordInputActivity.MY_ACTIVITY != null) {
                        appLockPasswordInputActivity.MY_ACTIVITY.finish();
                    }
                    Intent intent = new Intent(mContext, appLockPasswordInputActivity.class);
                    intent.putExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE);

                    mContext.startActivity(intent);
                    // Cleared only after a launch, so with len 0 the flag stays set for a later
                    // call.
                    digitalDoorLockActivity.STARTED_BY_OPENDOOR = false;
                }
            }
        }
    }
}
