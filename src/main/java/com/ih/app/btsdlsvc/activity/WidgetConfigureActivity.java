/*
 * A widget configuration step with no interaction: onCreate decides whether to accept the new
 * widget and finishes at once. The result is RESULT_OK only when all of these hold: a connected
 * device exists, its connect type is not none, ready-connect or either polling type, and slot 1 is
 * not already in use. Each rejection shows a toast. The widget id always goes back in the result
 * intent.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;

/**
 * 이 액티비티의 설정을 마치고 나면 위젯이 추가 된다.
 */
public class WidgetConfigureActivity extends Activity {

    public final String TAG = WidgetConfigureActivity.class.getCanonicalName();
    /**
     * Stays at the int default 0 if the launching intent has no extras.
     */
    public int mAppWidgetId;
    /**
     * Starts as RESULT_CANCELED, so every path that is not explicitly accepted rejects the widget.
     */
    public int result = RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_configure);
        Log.e("SDLWidget", "[onCreate]");
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        boolean hasConnectedDevices = DoorServiceUtil.hasConnectedDevices();
        if(hasConnectedDevices) {
            // Each branch except the last leaves the result canceled and shows a reason. Only the
            // remaining connect types set RESULT_OK.
            doorGlobal.ConnectTypes connectTypes = DoorServiceUtil.getConnectType(DBManager.getInstance(this));

            if (connectTypes == doorGlobal.ConnectTypes.NONE_TYPE){
                Toast.makeText(this, getResources().getString(R.string.str_widget_enable_fail_door_registration), Toast.LENGTH_LONG).show();
            } else if(connectTypes == doorGlobal.ConnectTypes.READYCONNECT_TYPE){
                Toast.makeText(this, getResources().getString(R.string.str_widget_enable_fail_auto_connection), Toast.LENGTH_LONG).show();
            } else if (connectTypes == doorGlobal.ConnectTypes.AUTOPOLLING_TYPE || connectTypes == doorGlobal.ConnectTypes.READYPOLLING_TYPE) {
                Toast.makeText(this, getResources().getString(R.string.str_widget_enable_fail_with_PollingDoor), Toast.LENGTH_LONG).show();
            } else {
                result = RESULT_OK;
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.str_widget_enable_fail_door_registration), Toast.LENGTH_LONG).show();
        }

        //이미 위젯이 활성화된 경우 에러 표시
        boolean hasSdlSlot = DoorServiceUtil.hasSdlSlot(1);
        // Checked after the connect type and overrides an earlier OK. When both checks fail, two
        // toasts are shown.
        if(hasSdlSlot) {
            result = RESULT_CANCELED;
            Toast.makeText(this, getResources().getString(R.string.str_widget_enable_fail_already_enabled), Toast.LENGTH_LONG).show();
        }


        Intent resultValue = new Intent();
        // The widget id is echoed back in the result, as the app widget host expects from a
        // configuration activity.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        Log.e("SDLWidget", "resut: "+result+"("+mAppWidgetId+")");
        setResult(result, resultValue);
        // Finishes inside onCreate, so the layout set above is never shown for long.
        finish();
        Log.e("SDLWidget", "[onCreate] end");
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
}
