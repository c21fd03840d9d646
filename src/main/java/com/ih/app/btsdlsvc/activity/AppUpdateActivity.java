/*
 * Shows the installed and latest app versions and, when an update is needed, offers a dialog that
 * opens a store page. onCreate sets up the action bar and calls requestAppVersion. That method
 * uses the latest version cached in Application, or fetches it with LastAppVersionGet and caches
 * it when the cached value is empty or "0". In both cases setVersionText fills the labels and
 * chooses between the update button and a long-press debug toast. The dialog is held in mDialog so
 * that onPause can dismiss it.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.Settings;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.LastAppVersionGet;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

public class AppUpdateActivity extends BaseActivity {
    private String TAG = AppUpdateActivity.class.getSimpleName();

    private Dialog mDialog = null;
    private Application app;

    /**
     * Call on the oncCreate()
     */
    private void requestAppVersion() {
        // Kept in a field because setVersionText later calls app.needUpdate(), so this method has
        // to run before any setVersionText call.
        app = (Application) getApplication();
        LogDebug.logi(TAG, "[getLatestVersion] " + app.getLatestVersion());
        // Empty and "0" both count as unknown: "0" triggers a network request, while any other
        // cached value is shown at once without one.
        if (app.getLatestVersion().isEmpty() || app.getLatestVersion().equals("0")) {
            RestHelper.beginProgressDialog(this);
            LastAppVersionGet.ask(new OnResultListener<LastAppVersionGet.Result>() {
                @Override
                public void onSuccess(LastAppVersionGet.Result result) {
                    LogDebug.loge(TAG, "[LastAppVersionGet] onSuccess : " + result.andAppVer);
                    // Caching the result in Application lets later visits skip the request.
                    app.setLatestVersion(result.andAppVer);
                    setVersionText(app.getVersion(), app.getLatestVersion());
                }

                @Override
                public void onFailure(LastAppVersionGet.Result result) {
                    // On failure only a log line is written and setVersionText is never called, so
                    // the version labels are not filled.
                    LogDebug.loge(TAG, "[LastAppVersionGet] onFailure : " + result.resultMsg);
                }
            });
        } else setVersionText(app.getVersion(), app.getLatestVersion());
    }

    /**
     * Custom action bar showing only the custom view, with a back button that calls onBackPressed,
     * the settings button hidden, and the update title in font 6.
     */
    private void setActionBarStyle() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setElevation(3);

        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));
        View customView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
        ab.setCustomView(customView);

        TextViewPlus txtTitle = (TextViewPlus) customView.findViewById(R.id.txtCaption);
        ImageButton ibBack = (ImageButton) customView.findViewById(R.id.ibBack);
        ImageButton ibsetting = (ImageButton) customView.findViewById(R.id.ibSetting);

        txtTitle.setTypeface(strUtil.setFont(this, 6));
        ibBack.setVisibility(View.VISIBLE);
        ibsetting.setVisibility(View.INVISIBLE);

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        txtTitle.setText(getText(R.string.update_app_version));
    }

    private void setAppUpdate() {
        mDialog = CommonUtil.callSelectedAlertDialog(AppUpdateActivity.this, getLayoutInflater(),
                getText(R.string.AppUpdate_Title), getText(R.string.AppUpdate_Context),
                getText(R.string.confirm), getText(R.string.Later),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only Korean and Chinese builds, production or STG, open a store page; in
                        // any other region, confirm just closes the activity, the same as Later.
                        if (Settings.isKorea() || Settings.isSTGKorea()) {
                            moveToGooglePlayStorePage();
                        } else if (Settings.isChina() || Settings.isSTGChina()) {
                            moveToBaiduPage();
                        }
                        finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    private void moveToGooglePlayStorePage() {
        // Opens this package's store listing through the market scheme, which some app on the
        // device must handle.
        Intent googlePlayIntent = new Intent(
                Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ih.app.btsdlsvc"));
        startActivity(googlePlayIntent);
    }

    private void moveToBaiduPage() {
        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
        googlePlayIntent.setData(Uri.parse("http://shouji.baidu.com/appsearch"));
        startActivity(googlePlayIntent);
    }

    /**
     * Nulling the field after dismissing makes repeated calls, such as on every onPause, do
     * nothing.
     */
    private void ClosePopUpDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void setVersionText(String currentVersion, String latestVersion) {
        TextView currentVersionView = (TextViewPlus) findViewById(R.id.current_version);
        TextView latestVersionView = (TextViewPlus) findViewById(R.id.latest_version);

        currentVersionView.setText(getString(R.string.update_current_version) + " " + currentVersion);
        latestVersionView.setText(getString(R.string.update_latest_version) + " " + latestVersion);

        // 하단 버전 설명 글
        TextView versionDescription = (TextViewPlus) findViewById(R.id.version_description);

        // needUpdate picks the branch: the update button is shown and wired only when it is true,
        // and the long-press on the current version is wired only when it is false.
        if (app.needUpdate()) {
            TextView updateButton = (TextViewPlus) findViewById(R.id.update_button);
            versionDescription.setText(R.string.update_need_to_update);
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAppUpdate();
                }
            });
        } else {
            currentVersionView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return showdebugMessage();
                }
            });
            versionDescription.setText(R.string.update_dont_need_to_update);
        }

    }

    /**
     * Shows the USEFCM and USEUUID preferences, each read with a default of false, joined as for
     * example "true, false"; returning true marks the long press as handled.
     */
    private boolean showdebugMessage() {
        Preference pref = new Preference(Application.instance());
        String VAL_output = pref.getValue("USEFCM", false) + ", " + pref.getValue("USEUUID", false);

        Toast.makeText(Application.instance(), VAL_output, Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update);

        setActionBarStyle();
        requestAppVersion();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Closes any open update dialog so it does not stay on screen after the activity pauses.
        doorGlobal.RESUM_CLASS_NAME_PAUSE = AppUpdateActivity.class.getSimpleName();
        ClosePopUpDialog();
    }
}
