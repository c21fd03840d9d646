/*
 * Configuration step for a home-screen widget that decides at once, without user input, whether
 * the widget may be added. onCreate reads the widget id from the launching intent. It uses
 * DoorServiceUtil to check that a door lock is registered and that a gear connection can be
 * ensured, and it refuses when MAC slot 1 is already taken. The outcome is returned through
 * setResult with the same widget id, and the activity finishes inside onCreate.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;

public class PollingWidgetConfigureActivity extends Activity {
    public final String TAG = PollingWidgetConfigureActivity.class.getCanonicalName();
    /**
     * Static, so the manager and the preference from the latest onCreate are shared beyond this
     * instance.
     */
    public static DBManager mDBManager;
    public int mAppWidgetId;

    /**
     * Starts at 0, which equals Activity.RESULT_CANCELED; only the registered-device path sets
     * RESULT_OK.
     */
    public int result = 0;

    private static Preference mPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "[onCreate]");
        setContentView(R.layout.activity_polling_widget_configure);
        Bundle extras = getIntent().getExtras();

        // Without extras, mAppWidgetId keeps its default of 0, the same value as
        // INVALID_APPWIDGET_ID, and that is what gets returned.
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        mPreference = new Preference(this);
        mDBManager = DBManager.getInstance(this);
        if (DoorServiceUtil.hasConnectedDevices()) { // 등록된 도어락이 있어야 함.
            result = RESULT_OK;
            // If the connection cannot be ensured, the message depends on whether auto connection
            // is on, and the result falls back to cancelled.
            if (!DoorServiceUtil.ensureGearConnection(mDBManager, mPreference)) {
                if (DoorServiceUtil.isAutoConnection(this)) {
                    Toast.makeText(this, getResources().getString(R.string.str_widget_enable_fail_with_AutoConnectDoor), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "[onCreate] with_AutoConnectDoor Fail");
                } else {
                    Toast.makeText(this, getResources().getString(R.string.str_widget_enable_fail_with_ConnectDoor), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "[onCreate] with_ConnectDoor Fail");
                }
                result = RESULT_CANCELED;
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.str_widget_enable_fail_door_registration), Toast.LENGTH_LONG).show();
            Log.e(TAG, "[onCreate] DoorRegistered Fail");
        }

        // Checked last, so a taken slot overrides an earlier RESULT_OK.
        if (DoorServiceUtil.hasMacSlot(1)) {
            result = RESULT_CANCELED;
            Toast.makeText(this, getResources().getString(R.string.str_widget_enable_fail_already_enabled), Toast.LENGTH_LONG).show();
        }

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The widget host reads the widget id back from the result intent.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        Log.e(TAG, "resutl : " + result);
        setResult(result, resultValue);
        finish();
        Log.e(TAG, "[onCreate] end");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns true when the preferences already hold a gear connection with a non-empty thing id.
     * Otherwise it looks up a polling device through DoorServiceUtil. If one is found, it stores
     * the device's thing id and the connection flag in pref, publishes the address in
     * GlobalConstants.POLLING_OPEN_MAC and returns true.
     */
    private boolean checkGearConnectionDevice(Preference pref){
        if (pref.get_PREF_KEY_GEARCONNECTION() && pref.get_PREF_KEY_GEARTHNGID().length() > 0) {
            return true;
        }else{
            ConnectedDevItem item = DoorServiceUtil.findPollingDevice(mDBManager, false, "");
            if (item != null) {
                pref.set_PREF_KEY_GEARTHNGID(item.getThingId());
                pref.set_PREF_KEY_GEARCONNECTION(true);
                GlobalConstants.POLLING_OPEN_MAC = item.getAddress();
                return true;
            }
        }
        return false;
    }

}
