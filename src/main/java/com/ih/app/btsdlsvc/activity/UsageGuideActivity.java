/*
 * A menu screen with three image buttons. Each button opens TermsAndPolicyActivity in a different
 * mode by passing the mode extra. One shared listener picks the mode from the clicked view id,
 * starts the activity and sets a slide-in animation. The action bar back button and the system
 * back key both end in finish(). Lifecycle callbacks record this class name in the shared
 * doorGlobal resume and pause fields and run the screen lock check.
 */
package com.ih.app.btsdlsvc.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.ActivityStack;

public class UsageGuideActivity extends BaseActivity {

    /**
     * Reused on every click and replaced with a new Intent each time. It is only read right after
     * the switch sets it.
     */
    private Intent mintent;
    private String TAG = UsageGuideActivity.class.getSimpleName();

    private ImageButton mibServiceTerms; //서비스 이용약관
    private ImageButton mibPrivacyPolicy; // 개인정보 보호정책
    private ImageButton mibOpenSource; // 오픈소스 라이센스

    /**
     * One listener serves all three buttons. An id it does not handle returns before
     * startActivity, so a stale intent from an earlier click is never launched again.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch( v.getId() ) {

                case R.id.ibServiceTerms: //서비스 이용약관
                    mintent = new Intent(UsageGuideActivity.this, TermsAndPolicyActivity.class );
                    // The extra key and mode constants come from TermsAndPolicyActivity, which
                    // reads them back in its onCreate.
                    mintent.putExtra(TermsAndPolicyActivity.EXTRA_NAME_ACTIVITY_MODE, TermsAndPolicyActivity.ACTIVITY_MODE_SERVICE_TERMS);
                    break;
                case R.id.ibPrivacyPolicy: //개인정보보호 정책
                    mintent = new Intent(UsageGuideActivity.this, TermsAndPolicyActivity.class );
                    mintent.putExtra(TermsAndPolicyActivity.EXTRA_NAME_ACTIVITY_MODE, TermsAndPolicyActivity.ACTIVITY_MODE_PRIVACY_POLICY);
                    break;
                case R.id.ibOpenSource: // 오픈소스 라이센스
                    mintent = new Intent(UsageGuideActivity.this, TermsAndPolicyActivity.class );
                    mintent.putExtra(TermsAndPolicyActivity.EXTRA_NAME_ACTIVITY_MODE, TermsAndPolicyActivity.ACTIVITY_MODE_OPEN_SOURCE);
                    break;
                default:
                    return;
            }

            // The animation override is applied right after startActivity, so it affects this
            // transition.
            startActivity(mintent);

            //애니메이션 변경
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
        }
    };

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
        // ibSettingIcon holds the ibBack view and is shown as the back button. The ibSetting view
        // is kept INVISIBLE, so it still reserves its layout space.
        ImageButton ibSettingIcon = (ImageButton)actionBarView.findViewById(R.id.ibBack);
        ImageButton ibDummy = (ImageButton)actionBarView.findViewById(R.id.ibSetting);

        txtCaption.setTypeface(strUtil.setFont(this, 6));
        ibSettingIcon.setVisibility(View.VISIBLE);
        ibDummy.setVisibility(View.INVISIBLE);

        //actionbar back 버튼 listener
        ibSettingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden onBackPressed, so the action bar button and the
                // system back key behave the same.
                onBackPressed();
            }
        });

        txtCaption.setText(getText(R.string.usageGuideActivity_title));
    }

    @Override
    public void onBackPressed() {
        // Logs the activity stack, then only finishes this screen; no other screen is started.
        ActivityStack.printActivityStack("Settings");
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_guide);

        //set actionbar
        setActionBarStyle();

        //서비스 이용약관
        mibServiceTerms = (ImageButton)findViewById(R.id.ibServiceTerms);
        // All three buttons share mClickListener, which tells them apart by view id.
        mibServiceTerms.setOnClickListener(mClickListener);

        //개인정보 보호정책
        mibPrivacyPolicy = (ImageButton)findViewById(R.id.ibPrivacyPolicy);
        mibPrivacyPolicy.setOnClickListener(mClickListener);

        //오픈소스 라이센스
        mibOpenSource = (ImageButton)findViewById(R.id.ibOpenSource);
        mibOpenSource.setOnClickListener(mClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Logs the shared settings-mode flag when the screen is torn down.
        LogDebug.logd(TAG, "doorGlobal.IS_SEETING_MODE[" + doorGlobal.IS_SEETING_MODE+ "]");
    }

    @Override
    protected void onPause() {
        super.onPause();
        doorGlobal.RESUM_CLASS_NAME_PAUSE = UsageGuideActivity.class.getSimpleName();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recorded in a shared global, which the next screen's onResume logs alongside the pause
        // value.
        doorGlobal.RESUM_CLASS_NAME_RESUME = UsageGuideActivity.class.getSimpleName();

        LogDebug.logd(TAG,"Resume========");
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);

        screenLock screenLock = new screenLock(this);
        screenLock.chckScreen();

    }

}
