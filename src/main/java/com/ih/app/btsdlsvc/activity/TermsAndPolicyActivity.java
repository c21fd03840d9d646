/*
 * Shows one of four text screens, chosen by an int extra: service terms, privacy policy,
 * open-source licenses, or a connection diagnostics report. onCreate reads the mode first, then
 * builds the action bar caption from it. It then binds the content TextView and calls getContents.
 * getContents fetches the terms or the privacy text over REST and posts it to the UI thread, swaps
 * in a license layout, or builds a local status report. onPause and onResume write this class name
 * into shared doorGlobal fields, and onResume also runs the screen lock check.
 */
package com.ih.app.btsdlsvc.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NotificationManagerCompat;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.PrivacyGet;
import com.ih.app.btsdlsvc.rest.api.TermsGet;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.PopupMessage;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.AppProcessUtill;
import com.ih.app.btsdlsvc.util.LogDebug;

public class TermsAndPolicyActivity extends BaseActivity {

    private TextView mtxtCaptionContext;

    private String TAG = TermsAndPolicyActivity.class.getCanonicalName();

    public static final int ACTIVITY_MODE_SERVICE_TERMS = 1;
    public static final int ACTIVITY_MODE_PRIVACY_POLICY = 2;
    public static final int ACTIVITY_MODE_OPEN_SOURCE = 3;
    public static final int ACTIVITY_MODE_CONNECTIONFAIL = 4;

    public static final String EXTRA_NAME_ACTIVITY_MODE = "activityMode";
    /**
     * Defaults to service terms, which is what shows when the intent has no mode extra.
     */
    public int activityMode = ACTIVITY_MODE_SERVICE_TERMS;


    private void setActionBarStyle() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(3f);

        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));

        View actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
        actionBar.setCustomView(actionBarView);

        TextView txtCaption = (TextViewPlus)actionBarView.findViewById(R.id.txtCaption);
        txtCaption.setTypeface(strUtil.setFont(this, 6));

        // A mode outside 1 to 4 matches no case, so the caption keeps whatever text the inflated
        // layout gives it.
        switch(this.activityMode) {
            case ACTIVITY_MODE_OPEN_SOURCE: txtCaption.setText(getResources().getString(R.string.openSource_title)); break;
            case ACTIVITY_MODE_PRIVACY_POLICY: txtCaption.setText(getResources().getString(R.string.privacy_policy)); break;
            case ACTIVITY_MODE_SERVICE_TERMS: txtCaption.setText(getResources().getString(R.string.agreement_using_service_title)); break;
            case ACTIVITY_MODE_CONNECTIONFAIL: txtCaption.setText(getResources().getString(R.string.connectionFailActivity_title)); break;
        }

        // ibSettingIcon holds the ibBack view and works as the back button. The ibSetting view is
        // made INVISIBLE, so it still takes up its layout space but cannot be seen.
        ImageButton ibSettingIcon = (ImageButton)actionBarView.findViewById(R.id.ibBack);
        ImageButton ibDummy = (ImageButton)actionBarView.findViewById(R.id.ibSetting);
        ibSettingIcon.setVisibility(View.VISIBLE);
        ibDummy.setVisibility(View.INVISIBLE);

        ibSettingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Modes 1, 2 and 4 write into mtxtCaptionContext, so onCreate must bind that view before
     * calling this. Any other mode value does nothing.
     */
    public void getContents(int ActivityMode) {
        if(ActivityMode == TermsAndPolicyActivity.ACTIVITY_MODE_SERVICE_TERMS) {
            // The progress dialog is opened here, before the request. Both fetch branches open it
            // the same way.
            RestHelper.beginProgressDialog(this);
            TermsGet.ask(new OnResultListener<TermsGet.Result>() {
                @Override
                public void onSuccess(final TermsGet.Result result)
                {
                    // The view update is posted with runOnUiThread, because setText has to run on
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mtxtCaptionContext.setText(result.contentText);
                        }
                    });

                }

                @Override
                public void onFailure(TermsGet.Result result)
                {
                    // On failure only a generic network error popup is shown, and the content view
                    // keeps its previous text.
                    PopupMessage.showError(TermsAndPolicyActivity.this, getString(R.string.network_err_context));
                }
            });
        }
        else if(ActivityMode == TermsAndPolicyActivity.ACTIVITY_MODE_PRIVACY_POLICY) {
            RestHelper.beginProgressDialog(this);
            PrivacyGet.ask(new OnResultListener<PrivacyGet.Result>() {
                @Override
                public void onSuccess(final PrivacyGet.Result result)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mtxtCaptionContext.setText(result.contentText);
                        }
                    });
                }

                @Override
                public void onFailure(PrivacyGet.Result result)
                {
                    PopupMessage.showError(TermsAndPolicyActivity.this, getString(R.string.network_err_context));
                }
            });
        }
        else if(ActivityMode == TermsAndPolicyActivity.ACTIVITY_MODE_OPEN_SOURCE) {
            // This replaces the whole content view, so the bound mtxtCaptionContext is no longer
            // on screen in this mode.
            setContentView(R.layout.layout_opensource_license);
        }
        else if(ActivityMode == TermsAndPolicyActivity.ACTIVITY_MODE_CONNECTIONFAIL) {
            // The connection-fail mode makes no network call; it reports local state only.
            setConnectionStatus(mtxtCaptionContext);
        }
    }

    /**
     * Builds a newline-separated report. It always includes the service running flag, then adds
     * the scan state and permission check only while the service runs. It then adds the location
     * mode, the notification permission, and each stored door lock MAC. If any step throws, the
     * report built so far gets the exception message appended and is still shown.
     */
    protected void setConnectionStatus(TextView textView) {
        String strStatus = "";
        try {

            boolean mIsRunningService = AppProcessUtill.IsRunningService(this, BTConnectionService.class.getCanonicalName());
            strStatus = "Bluetooth Service Status : "+ mIsRunningService +"\n";
            if( mIsRunningService == true) {
                boolean statusFlag = BTConnectionService.mEnabled;
                boolean isScan = BTConnectionService.isScanning();
                strStatus += "Bluetooth scan Status : "+ isScan +"\n";
                strStatus +="permmission : "+ ((Application)getApplication()).CheckPermission(true) +"\n";

            }
            boolean bGpsEnable = false;
            try {
                int gpsMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Only LOCATION_MODE_OFF (0) counts as disabled. For example, gpsMode 3 gives "GPS
                // Status : true(3 - ONLY/BATTERY/HIGH)".
                bGpsEnable = gpsMode == Settings.Secure.LOCATION_MODE_OFF? false : true;
                strStatus += "GPS Status : "+(bGpsEnable)+"("+gpsMode+" - ONLY/BATTERY/HIGH)\n";
            } catch (Settings.SettingNotFoundException e) {
                // If the setting is missing, the exception message takes the place of the status
                // value.
                strStatus += "GPS Status : "+e.getMessage()+"\n";
                e.printStackTrace();
            }

            //! 알림 허용 여부 : 허용된 경우 true 반환, 아니면 false반환
            NotificationManagerCompat compat = NotificationManagerCompat.from(this);
            boolean isNofiSetting = compat.areNotificationsEnabled();
            strStatus += "Notification Status : "+isNofiSetting +"\n";

            //mac address 출력
            for(int i=0; i<3; i++) {
                // Reads indices 0 to 2, so the MAC array must hold at least three entries. Null or
                // empty slots are left out of the report.
                if (doorGlobal.MAC_DEVICE_MAC[i] != null && doorGlobal.MAC_DEVICE_MAC[i].length()>0) {
                    strStatus += "DOORLOCK MAC : " + doorGlobal.MAC_DEVICE_MAC[i] + "\n";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The partial report stays, and the error message is added to its end.
            strStatus += e.getMessage();
        }

        textView.setText(strStatus);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_policy);

        Intent intent = getIntent();
        if (intent != null) {
            // getIntExtra falls back to service terms when the extra is absent.
            activityMode = intent.getIntExtra(EXTRA_NAME_ACTIVITY_MODE, ACTIVITY_MODE_SERVICE_TERMS);
        }

        // Must come after the mode is read, because the caption depends on activityMode.
        setActionBarStyle();

        // Bound before getContents, which writes into this view.
        mtxtCaptionContext = (TextView)findViewById(R.id.txtCaptionContext);
        mtxtCaptionContext.setTypeface(strUtil.setFont(this, 5));

        getContents(activityMode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // A shared global that records the last screen paused. onResume logs it next to the last
        // screen resumed.
        doorGlobal.RESUM_CLASS_NAME_PAUSE = TermsAndPolicyActivity.class.getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        doorGlobal.RESUM_CLASS_NAME_RESUME = TermsAndPolicyActivity.class.getSimpleName();

        LogDebug.logd(TAG,"Resume========");
        LogDebug.logd(TAG,"doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);
        // Runs the screen lock check on every resume, including a return from the background.
        screenLock screenLock = new screenLock(this);
        screenLock.chckScreen();

    }
}
