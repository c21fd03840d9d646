/*
 * Shows a permission notice screen and leads the user through granting permissions. onCreate hides
 * the action bar, and init binds the views, applies fonts and wires two click handlers. The
 * confirm button first records in Preference that the notice was accepted. It then opens a consent
 * dialog if the overlay permission is not yet granted, or requests the permissions at once if it
 * is. Whatever a permission request returns, onRequestPermissionsResult moves on to IntroActivity
 * and closes this screen.
 */
package com.ih.app.btsdlsvc.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.IntroActivity;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;

public class PermissionNoticeActivity extends AppCompatActivity {

    private String TAG = PermissionNoticeActivity.class.getSimpleName();
    /**
     * Preference key that the confirm handler sets to true when the user accepts this notice.
     */
    public static final String PERMISSION_CONFIRM = "permissionConfirm";
    /**
     * Same value as the literal request code used by the confirm handler when the overlay
     * permission is already granted; the consent dialog path uses 0 instead.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Set to this activity in onCreate and used for the permission check and as the consent
     * dialog's context.
     */
    private Context mContext;
    private RelativeLayout mLayout1, mLayout2, mLayout3, mLayout4;
    private RelativeLayout mLayoutAll;

    private CheckBox mCheckboxAll;
    private Button mBtnConfirm;
    private ScrollView mScrollView;
    TextViewPlus mtxtLinkSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_notice);
        mContext = this;
        Log.w(TAG, "OnCreate()");
        setActionBarStyle();
        // Must run after setContentView, because init looks up views in the inflated layout and
        // findViewById would otherwise return null.
        init();


    }
    /**
     * Runs for both request codes 0 and 1. requestCode, permissions and grantResults are never
     * read, so a denial leads to IntroActivity just as a grant does, and finish takes this screen
     * off the back stack.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        overridePendingTransition(0, android.R.anim.fade_in);
        startActivity(new Intent(PermissionNoticeActivity.this, IntroActivity.class));
        finish();
    }

    /**
     * Binds the widgets from activity_permission_notice and applies strUtil fonts: the three title
     * views get index 6 and the remaining text views get index 5.
     */
    private void init() {

        mCheckboxAll = (CheckBox) findViewById(R.id.permission_notice_checkbox_all);
        mBtnConfirm = (Button) findViewById(R.id.permission_notice_btn_confirm);
        mBtnConfirm.setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));

        mLayout2 = (RelativeLayout) findViewById(R.id.permission_notice_perm_layout2);
        mLayout3 = (RelativeLayout) findViewById(R.id.permission_notice_perm_layout3);
        mLayout4 = (RelativeLayout) findViewById(R.id.permission_notice_perm_layout4);
        mLayoutAll = (RelativeLayout) findViewById(R.id.permission_notice_perm_layout_all);

        mScrollView = (ScrollView) findViewById(R.id.permission_notice_scrollview);
        mtxtLinkSetting = (TextViewPlus) findViewById(R.id.permission_title_textview5);
        mtxtLinkSetting.setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));

        ((TextView) findViewById(R.id.permission_notice_textview2)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));
        ((TextView) findViewById(R.id.permission_notice_dtl_textview2)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));
        ((TextView) findViewById(R.id.permission_notice_textview3)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));
        ((TextView) findViewById(R.id.permission_notice_dtl_textview3)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));
        ((TextView) findViewById(R.id.permission_notice_textview4)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));
        ((TextView) findViewById(R.id.permission_notice_dtl_textview4)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));
        ((TextView) findViewById(R.id.permission_notice_textview_all)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));
        ((TextView) findViewById(R.id.permission_title_dtl_textview5)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));
        ((TextView) findViewById(R.id.permission_title_dtl_textview5_2)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));

        ((TextView) findViewById(R.id.permission_title_textview1)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 6));
        ((TextView) findViewById(R.id.permission_title_dtl_textview1)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));
        ((TextView) findViewById(R.id.permission_title_textview2)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 6));
        ((TextView) findViewById(R.id.permission_title_dtl_textview2)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));
        ((TextView) findViewById(R.id.permission_title_textview3)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 6));
        ((TextView) findViewById(R.id.permission_title_dtl_textview3)).setTypeface(strUtil.setFont(PermissionNoticeActivity.this, 5));

        mBtnConfirm.setEnabled(true);
        mtxtLinkSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system App info page for this package, where the user can change
                // permissions by hand; this settings action expects a "package:" URI.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + Application.instance().getPackageName()));
                startActivity(intent);
            }
        });

        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flags are written and committed before any permission prompt, so acceptance
                // is stored even if the user later denies or leaves.
                Preference pref = new Preference(PermissionNoticeActivity.this);
                pref.put(PERMISSION_CONFIRM, true);
                pref.set_PREF_KEY_COMPLETETION(true);
                pref.commit();
                String[] writePermission = {Manifest.permission.SYSTEM_ALERT_WINDOW,
                        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
                // The overlay permission decides the path. If it is not granted, the consent
                // dialog explains it first; if it is granted, the array is requested directly with
                // code 1.
                if(androidx.core.content.ContextCompat.checkSelfPermission(mContext, Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED){
                    showConsentConfirm(getResources().getString(R.string.permission_window_bluetooth));
                }else{
                    ActivityCompat.requestPermissions(PermissionNoticeActivity.this, writePermission, 1) ;
                }
            }
        });
    }

    private void setActionBarStyle() {
        getSupportActionBar().hide();
    }
    /**
     * Builds a two-button dialog from popup_consent_dialog with message as its body; the title
     * view is looked up but keeps the text set by the layout. Cancel only dismisses, so the user
     * stays here and can press confirm again.
     */
    private void showConsentConfirm(String message) {

        View view = getLayoutInflater().inflate(R.layout.popup_consent_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.popup_title);
        TextView content = (TextView) view.findViewById(R.id.popup_content);
        Button ok = (Button) view.findViewById(R.id.popup_bt_ok);
        Button cancel = (Button) view.findViewById(R.id.popup_bt_cancel);

        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(view);

        content.setText(message);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] writePermission = {Manifest.permission.SYSTEM_ALERT_WINDOW,
                        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
                // Uses request code 0, which onRequestPermissionsResult handles the same way as 1.
                // The overlay settings page is opened right after, so one tap starts both the
                // permission prompt and the settings screen.
                ActivityCompat.requestPermissions(PermissionNoticeActivity.this, writePermission, 0) ;
                showPopupPermission();
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Any exception thrown while showing the dialog is printed rather than propagated.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system "display over other apps" page for this package with request code 300;
     * setData replaces the constructor's URI with the same value.
     */
    private void showPopupPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
        Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, 300);
    }
}
