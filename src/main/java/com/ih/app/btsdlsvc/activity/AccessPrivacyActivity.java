/*
 * Shows the privacy policy text fetched from the server under a custom action bar with no back or
 * setting button. The two buttons are wired before the request starts, so they exist when its
 * result arrives. Each pause and resume writes this screen's simple name into the doorGlobal
 * fields that the other screens also write in the same hooks. Each resume then runs the screen
 * lock check.
 */
package com.ih.app.btsdlsvc.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ih.app.btsdlsvc.IntroActivity;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.PrivacyGet;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.PopupMessage;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.LogDebug;

/**
 * Privacy consent step of IntroActivity's gate, after the terms. Agree stores the consent and
 * opens IntroActivity again. Cancel closes the screen without storing anything.
 */
public class AccessPrivacyActivity extends BaseActivity {

	private String TAG = "AccessPrivacyActivity";

	private TextView mtxtCaptionContext;
	private Button mbtnStart;
	private Button mbtnCancel;

	/**
	 * Finishing here keeps this screen off the back stack behind IntroActivity.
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

		// The bar background is set as a plain ColorDrawable built from the shared action bar
		// colour, as the other screens in this app do.
		Drawable drawable = new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color));
		bar.setBackgroundDrawable(drawable);

		View view = getLayoutInflater().inflate(R.layout.custom_action_bar, null);

		TextViewPlus txtCaption = (TextViewPlus) view.findViewById(R.id.txtCaption);
		ImageButton ibBack = (ImageButton) view.findViewById(R.id.ibBack);
		ImageButton ibSetting = (ImageButton) view.findViewById(R.id.ibSetting);

		// Font index 6 is the caption font used in the other screens' action bars, and 5 is used
		// for the body text and buttons in onCreate.
		txtCaption.setTypeface(strUtil.setFont(this, 6));
		txtCaption.setText(getString(R.string.privacy_policy));
		// INVISIBLE keeps the two buttons' space in the custom bar's layout, unlike GONE.
		ibBack.setVisibility(View.INVISIBLE);
		ibSetting.setVisibility(View.INVISIBLE);

		bar.setCustomView(view);

		// The custom view gets its Toolbar parent only after setCustomView, so this must follow
		// it. Zero insets let the custom view span the whole bar width.
		Toolbar parent = (Toolbar)view.getParent();
		parent.setContentInsetsAbsolute(0,0);
	}

	private void setPressButton() {

		mbtnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The log holds the device id and the MAC of slot 0, which may be empty when no
				// door is registered.
				LogDebug.logw(TAG, "onClick[privacy]" + ", Android id=" + doorGlobal.android_id + ", MAC[0]=" + doorGlobal.MAC_DEVICE_MAC[0]);

				// The setter commits at once, so IntroActivity's routing sees the consent.
				Preference preference = new Preference(AccessPrivacyActivity.this);
				preference.set_PREF_KEY_PRIVACY(true);

				nextActivity();
			}
		});

		mbtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccessPrivacyActivity.this.finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accessprivacy);

		setActionBarStyle();

		mtxtCaptionContext = (TextView) findViewById(R.id.txtCaptionContext);
		mtxtCaptionContext.setTypeface(strUtil.setFont(this, 5));

		mbtnStart = (Button) findViewById(R.id.btnStart);
		mbtnStart.setTypeface(strUtil.setFont(this, 5));

		mbtnCancel = (Button) findViewById(R.id.btnCancel);
		mbtnCancel.setTypeface(strUtil.setFont(this, 5));

		setPressButton();

		RestHelper.beginProgressDialog(this);
		// Agree is enabled only after the privacy text arrives.
		PrivacyGet.ask(new OnResultListener<PrivacyGet.Result>() {
			@Override
			public void onSuccess(final PrivacyGet.Result result) {
				// Views may only be changed on the UI thread, so the text and the Agree button are
				// updated through runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mtxtCaptionContext.setText(result.contentText);
						mbtnStart.setEnabled(true);
					}
				});
			}

			@Override
			public void onFailure(PrivacyGet.Result result) {
				PopupMessage.showError(AccessPrivacyActivity.this, AccessPrivacyActivity.this.getString(R.string.network_err_context));
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records this screen as the last one paused. onResume records it as the last one resumed.
		doorGlobal.RESUM_CLASS_NAME_PAUSE = AccessPrivacyActivity.class.getSimpleName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		doorGlobal.RESUM_CLASS_NAME_RESUME = AccessPrivacyActivity.class.getSimpleName();

		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);

		// The check runs on every resume, so returning from another app or the home screen is
		// covered too.
		new screenLock(AccessPrivacyActivity.this).chckScreen();
	}
}
