/*
 * Shows the terms of service text fetched with TermsGet and asks the user to accept it. onCreate
 * styles the action bar, sets fonts and button handlers, opens a progress dialog and requests the
 * terms. On success the text is shown and the start button is enabled on the UI thread. Accepting
 * stores a terms-agreed flag through Preference and moves to IntroActivity, while cancel only
 * closes the screen.
 */
package com.ih.app.btsdlsvc.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ih.app.btsdlsvc.IntroActivity;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.TermsGet;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.PopupMessage;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.LogDebug;

public class accessTermsActivity extends BaseActivity {

	private String TAG = "accessTermsActivity";

	private TextView mtxtCaptionTitle;
	private TextView mtxtCaptionContext;
	private CheckBox mchkAgreement;
	private Button mbtnStart;
	private Button mbtnCancel;

	/**
	 * finish removes this screen from the back stack, so going back from IntroActivity does not
	 * return to the terms.
	 */
	private void nextActivity() {
		Intent intent = new Intent(this, IntroActivity.class);
		startActivity(intent);
		finish();
	}

	private void setActionBarStyle() {
		androidx.appcompat.app.ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setElevation(3.0F);

		Drawable drawable = new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color));
		bar.setBackgroundDrawable(drawable);

		View view = getLayoutInflater().inflate(R.layout.custom_action_bar, null);

		TextViewPlus  txtCaption = (TextViewPlus) view.findViewById(R.id.txtCaption);
		ImageButton ibBack = (ImageButton) view.findViewById(R.id.ibBack);
		ImageButton ibSetting = (ImageButton) view.findViewById(R.id.ibSetting);

		txtCaption.setTypeface(strUtil.setFont(this, 6));
		// Both action bar buttons are hidden here, so the bar offers no back navigation on this
		// screen.
		ibBack.setVisibility(View.INVISIBLE);
		ibSetting.setVisibility(View.INVISIBLE);

		// This call must come before the parent lookup below, because the inflated view has no
		// parent until the action bar attaches it.
		bar.setCustomView(view);

		Toolbar parent = (Toolbar)view.getParent();
		// Removes the toolbar's default content insets so the custom view spans its full width.
		parent.setContentInsetsAbsolute(0,0);
	}

	private void setPressButton() {

		mbtnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LogDebug.logw(TAG, "onClick[terms]" + ", Android id=" + doorGlobal.android_id + ", MAC[0]=" + doorGlobal.MAC_DEVICE_MAC[0]);

				// The flag is committed before nextActivity so the acceptance is written before
				// IntroActivity starts and this screen finishes.
				Preference preference = new Preference(accessTermsActivity.this);
				preference.set_PREF_KEY_TERMS(true);
				preference.commit();

				nextActivity();
			}
		});

		mbtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accessTermsActivity.this.finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accessterms);

		setActionBarStyle();

		mtxtCaptionContext = (TextView) findViewById(R.id.txtCaptionContext);
		mtxtCaptionContext.setTypeface(strUtil.setFont(this, 5));

		mbtnStart = (Button) findViewById(R.id.btnStart);
		mbtnStart.setTypeface(strUtil.setFont(this, 5));

		mbtnCancel = (Button) findViewById(R.id.btnCancel);
		mbtnCancel.setTypeface(strUtil.setFont(this, 5));

		setPressButton();

		RestHelper.beginProgressDialog(this);
		TermsGet.ask(new OnResultListener<TermsGet.Result>() {
			@Override
			public void onSuccess(final TermsGet.Result result) {
				// Posts the view updates to the UI thread, where Android requires view changes to
				// run, and enables start only once the terms text has been set.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mtxtCaptionContext.setText(result.contentText);
						mbtnStart.setEnabled(true);
					}
				});
			}

			@Override
			public void onFailure(TermsGet.Result result) {
				PopupMessage.showError(accessTermsActivity.this, accessTermsActivity.this.getString(R.string.network_err_context));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records this class as the last paused or resumed screen in the shared doorGlobal state,
		// which onResume also logs.
		doorGlobal.RESUM_CLASS_NAME_PAUSE = accessTermsActivity.class.getSimpleName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		doorGlobal.RESUM_CLASS_NAME_RESUME = accessTermsActivity.class.getSimpleName();

		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);

		new screenLock(accessTermsActivity.this).chckScreen();

		LogDebug.logw(TAG, "Check[0]" + ", Android id=" + doorGlobal.android_id + ", MAC[0]=" + doorGlobal.MAC_DEVICE_MAC[0]);
	}
}
