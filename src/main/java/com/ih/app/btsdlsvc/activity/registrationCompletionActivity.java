/*
 * Shows the result screen after a door lock registration, lock deletion, user deletion or user
 * sync, picking layout, icon and text from the result code and reason that other code left in
 * doorGlobal before starting it. onCreate reads intent extras, styles the action bar, then fills
 * views per code; the confirm button leads back to digitalDoorLockActivity, and pressing back also
 * starts digitalDoorLockActivity. For the over-limit failure on polling doors it asks the server
 * for the lock's user count through DoorLockGet and keeps it in usercnt. The lifecycle hooks set
 * the Bluetooth connect mode, reload saved devices and record this class's name in doorGlobal.
 * showNotification puts a popup in its own window through WindowManager.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.DoorLockGet;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

public class registrationCompletionActivity extends BaseActivity{
	/**
	 * Log tag passed to every LogDebug call in this class.
	 */
	private String TAG = registrationCompletionActivity.class.getSimpleName();
	private ImageView mivIcon = null;
	private TextView mtxtMessage = null, mtxtSubMessage = null;
	private Button mbtnConfirm;
	private ProgressDialog mProgressDialog;
	private Handler mHandler;
	/**
	 * MAC from the "MAC" extra; read for codes 100, 200, 300, 400 and 110, and used as the key for
	 * the user-count query.
	 */
	private String Recv_Max_address = "";
	private String Recv_Nic_Name = "";

	/**
	 * From the "INDEX" extra; stays 0 when the extra is absent.
	 */
	private int Recv_Index = 0;

	/**
	 * From the "TYPE" extra, read only for code 110; CommonUtil.isPollingDoor on it decides
	 * whether the user count is fetched.
	 */
	private String Recv_Device_Type = "";

	/**
	 * From the "ERROR" extra for any code other than 100, 200, 300 and 400; shown as the sub
	 * message on failure.
	 */
	private String MsgFailReason = "";
	/**
	 * From the "VALUE" extra; setActionBarStyle shows it as the caption, so it must be set before
	 * that call.
	 */
	private String mtxtTitle = "";
	/**
	 * Written only from the async callback; it stays 0 until a response arrives, and is 0 when
	 * counts is null.
	 */
	private int usercnt = 0;

	// Get doorlock
	private void GetDoorlockUserCnt(String max_address) {
		RestHelper.beginProgressDialog(this);
		LogDebug.logi(TAG, "[GetDoorlockUserCnt] : " + max_address);
		DoorLockGet.ask(99, max_address, new OnResultListener<DoorLockGet.Result>()
		{
			@Override
			public void onSuccess(DoorLockGet.Result result)
			{
				int userCnt = 0;
				for(DoorLockGet.Result.Thing newData : result.thngs)
				{

				}
				LogDebug.logi(TAG, "[GetDoorlockUserCnt] : " + result.counts + ", " + result.pagination.total + "/" + result.pagination.limit);

				// counts arrives as a string, so "5" becomes 5 and null becomes 0; a non-numeric
				// value would make Integer.parseInt throw inside onSuccess.
				userCnt = result.counts != null? Integer.parseInt(result.counts) : 0;
				usercnt = userCnt;
			}

			@Override
			public void onFailure(DoorLockGet.Result result)
			{
				// On failure only the message is logged; usercnt keeps whatever value it had.
				LogDebug.logi(TAG, result.resultMsg);
			}
		});
	}


	/**
	 * Called from onPause so the stored MAC device list is reloaded each time this screen leaves
	 * the front.
	 */
	private void readMacAddressForDevice() {
		DoorServiceUtil.loadMacDevices(registrationCompletionActivity.this);
	}


	/**
	 * Replaces the default bar with custom_action_bar and hides its back and setting buttons, so
	 * only the caption from mtxtTitle remains; font index 6 comes from strUtil.setFont.
	 */
	private void setActionBarStyle() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setElevation(3);

		ColorDrawable customColor = new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color));
		actionBar.setBackgroundDrawable(customColor);

		LayoutInflater Linflater = getLayoutInflater();
		View customView = Linflater.inflate(R.layout.custom_action_bar, null);

		actionBar.setCustomView(customView);
		// txtCaption must be a TextViewPlus in custom_action_bar, or this cast throws.
		TextView title = (TextViewPlus) customView.findViewById(R.id.txtCaption);
		ImageButton backButton = (ImageButton)customView.findViewById(R.id.ibBack);
		ImageButton settingButton = (ImageButton)customView.findViewById(R.id.ibSetting);

		Typeface face = strUtil.setFont(this, 6);
		title.setTypeface(face);

		backButton.setVisibility(View.INVISIBLE);
		settingButton.setVisibility(View.INVISIBLE);

		title.setText(mtxtTitle);
	}


	/**
	 * (reg fail) fail messsage
	 * */

	private void setRegistrationFail() {
		// Fills the three-section failure layout (ids such as txtSubTitle2 and txtSubTitle3) from
		// doorGlobal.REG_DEL_DOOR_RESULT_REASON; it relies on onCreate having set mivIcon and
		// mtxtMessage, and any missing view or bad cast is caught and logged, leaving the screen
		// partly filled.
		try {
			mtxtSubMessage = (TextViewPlus)findViewById(R.id.txtSublMessage);
			final TextView txtSubTitle = (TextViewPlus)findViewById(R.id.txtSubTitle);
			final TextView txtSubTitleMsg = (TextViewPlus)findViewById(R.id.txtSubTitleMessage);
			final TextView txtLinkMsg = (TextViewPlus)findViewById(R.id.txtLinkMessage);

			final TextView txtSubTitle2 = (TextViewPlus)findViewById(R.id.txtSubTitle2);
			final TextView txtSubTitleMsg2 = (TextViewPlus)findViewById(R.id.txtSubTitleMessage2);
			final TextView txtLinkMsg2 = (TextViewPlus)findViewById(R.id.txtLinkMessage2);

			final TextView txtSubTitle3 = (TextViewPlus)findViewById(R.id.txtSubTitle3);
			final TextView txtSubTitleMsg3 = (TextViewPlus)findViewById(R.id.txtSubTitleMessage3);


			mivIcon.setImageResource(R.drawable.icon_error);
			mtxtMessage.setText(getText(R.string.fail_sync_user));

			LogDebug.logd(TAG, "onCreate : " + mivIcon.getPaddingTop());

			// The reason is read again at click time: faded number or Bluetooth failure opens the
			// overlay popup, re-register-before-delete does nothing, over-limit opens the app
			// guide, and anything else returns to the lock list.
			txtLinkMsg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_NUMBER_FADED || doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_FAIL_BT) {
						showNotification(getString(R.string.Reg_Link_default), getString(R.string.Reg_Fail_Message_FADED));
					} else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_REREG_BEFORE_DEL) {
					} else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_OVER_8) {
						startAppGuideActivity();
					} else {
						startdoordigitalDoorLockActivity();
					}
				}
			});

			// The second link is made visible only in the Bluetooth-failure branch, where it
			// returns to the lock list.
			txtLinkMsg2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_OVER_8) {
						startAppGuideActivity();
					} else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_FAIL_BT) {
						startdoordigitalDoorLockActivity();
					}
				}
			});


			mtxtSubMessage.setText(MsgFailReason);

			// A communication error shows only the network section; the reason chain below is
			// skipped.
			if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_COMERR) {
				txtSubTitle.setText(getText(R.string.network_err));
				txtSubTitleMsg.setText(getText(R.string.network_err_context));
				txtSubTitle.setVisibility(View.VISIBLE);
				txtSubTitleMsg.setVisibility(View.VISIBLE);
			}  else {

				// Each branch sets text and visibility only for its own sections; views it does
				// not touch keep their layout defaults.
				if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_NUMBER_FADED ) {
					txtSubTitle.setText(getText(R.string.Reg_Fail_SubTitle_FADED));
					txtSubTitleMsg.setText(getText(R.string.Reg_Link_PopMessage_FADED));
					txtLinkMsg.setText(getText(R.string.Reg_Link_FADED));
					txtSubTitle.setVisibility(View.VISIBLE);
					txtSubTitleMsg.setVisibility(View.VISIBLE);
					txtLinkMsg.setVisibility(View.VISIBLE);

				} else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_NICKNAME_DUPLI) {

				} else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_PARALLEL_IMPORT) {

				} else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_NODEVICE) {
					txtSubTitleMsg.setText(getText(R.string.registration_no_device));
					txtSubTitleMsg.setVisibility(View.VISIBLE);

				} else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_FAIL_BT) {
					txtSubTitle.setText(getText(R.string.Reg_Fail_SubTitle_FADED));
					txtSubTitleMsg.setText(getText(R.string.Reg_Link_PopMessage_FADED));
					txtLinkMsg.setText(getText(R.string.Reg_Link_FADED));

					txtSubTitle2.setText(getText(R.string.Reg_Fail_SubTitle_Fail));
					txtSubTitleMsg2.setText(getText(R.string.Reg_Fail_SubTitleMessage_Fail));
					txtLinkMsg2.setText(getText(R.string.Reg_Fail_Link_Fail));

					txtSubTitle.setVisibility(View.VISIBLE);
					txtSubTitleMsg.setVisibility(View.VISIBLE);
					txtLinkMsg.setVisibility(View.VISIBLE);

					txtSubTitle2.setVisibility(View.VISIBLE);
					txtSubTitleMsg2.setVisibility(View.VISIBLE);
					txtLinkMsg2.setVisibility(View.VISIBLE);

				} else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_REREG_BEFORE_DEL) {
					txtSubTitle.setText(getText(R.string.str_alreadyRegMsg));
					txtSubTitleMsg.setText(getString(R.string.Reg_Fail_SubTitleMessage_No_Device) + getString(R.string.Reg_Fail_SubTitleMessage_Check));
					// The subtitle is shown only when the failure text from the intent is not
					// already the same already-registered text, so it is not shown twice.
					if(!MsgFailReason.equals(getText(R.string.str_alreadyRegMsg))) {
						txtSubTitle.setVisibility(View.VISIBLE);
					}

				} else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_OVER_8) {
					txtSubTitle.setText(getText(R.string.Reg_Fail_SubTitle_No_Device));
					txtSubTitleMsg.setText(getString(R.string.Reg_Fail_SubTitleMessage_Comment) + "\n" + getString(R.string.Reg_Fail_SubTitleMessage_OVER1));
					txtSubTitle.setVisibility(View.VISIBLE);
					txtSubTitleMsg.setVisibility(View.VISIBLE);
					// Only polling doors with a known MAC start the user-count query and show
					// section two; the query result does not change any view here.
					if(Recv_Device_Type != null  && CommonUtil.isPollingDoor(Recv_Device_Type) && Recv_Max_address != null ) {
						GetDoorlockUserCnt(Recv_Max_address);
						txtSubTitle2.setText(getText(R.string.Reg_Fail_SubTitle_OVER));
						txtSubTitleMsg2.setText(getText(R.string.Reg_Fail_SubTitleMessage_OVER2));
						txtSubTitle2.setVisibility(View.VISIBLE);
						txtSubTitleMsg2.setVisibility(View.VISIBLE);
					}
					txtSubTitle3.setText(getText(R.string.Reg_Fail_SubTitle_Comment));
					txtSubTitleMsg3.setText(getText(R.string.Reg_Fail_SubTitleMessage_INIT));

				} else {
					txtSubTitle.setText(getText(R.string.Reg_Fail_SubTitle_REREG));
					txtSubTitleMsg.setText(getText(R.string.Reg_Fail_SubTitleMessage_REREG));
					txtLinkMsg.setText(getText(R.string.Reg_Link_REREG));
					txtSubTitle.setVisibility(View.VISIBLE);
					txtSubTitleMsg.setVisibility(View.VISIBLE);
					txtLinkMsg.setVisibility(View.VISIBLE);
				}
			}

			// Underlining reads back each link's current text, so it must run after the branches
			// above set it; it is applied even to links left hidden.
			SpannableString content = new SpannableString(txtLinkMsg.getText());
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			txtLinkMsg.setText(content);


			SpannableString content2 = new SpannableString(txtLinkMsg2.getText());
			content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
			txtLinkMsg2.setText(content2);


			// Section three is set for every reason, repeating what the over-limit branch already
			// wrote.
			txtSubTitle3.setText(getText(R.string.Reg_Fail_SubTitle_Comment));
			txtSubTitleMsg3.setText(getText(R.string.Reg_Fail_SubTitleMessage_INIT));

		} catch (Exception e) {
			LogDebug.logi(TAG, "Exception:" + e.toString());
		}
	}


	/**
	 * This activity is not finished, so back from the guide returns here.
	 */
	private void startAppGuideActivity(){
		Intent i;
		i = new Intent(this, AppGuideActivity.class);
		this.startActivity(i);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
	}


	/**
	 * Same pattern as the guide: started on top, this screen stays underneath.
	 */
	private void startRegistrationFailureSolutionActivity(){
		Intent i;
		i = new Intent(this, RegistrationFailureSolutionActivity.class);
		this.startActivity(i);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
	}

	/**
	 * Starts the lock list and finishes this screen, then sets connect mode 2, the same value
	 * onDestroy sets.
	 */
	private void startdoordigitalDoorLockActivity(){
		Intent i;
		i = new Intent(this, digitalDoorLockActivity.class);
		this.startActivity(i);
		finish();
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);

		BTConnectionService.setConnectMode(2);


		// Only after a successful registration (code 100) on Android 9 and when
		// DoorServiceUtil.isLgBrand() is true is the BLE adapter restarted.
		if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 100) {
			if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.P &&
				DoorServiceUtil.isLgBrand()) {
				BTConnectionService.restartBLEAdapter();
				LogDebug.logi(TAG, "restartBLEAdapter :" + android.os.Build.VERSION.SDK_INT);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes this activity; the lock list is then started with the same transition as
		// the confirm button, but without the connect-mode and adapter steps of
		// startdoordigitalDoorLockActivity.
		super.onBackPressed();
		Intent intent = new Intent(this, digitalDoorLockActivity.class);
		this.startActivity(intent);
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Code 110 with one of these four reasons gets the second layout; every other code and
		// reason uses the single-message layout.
		if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 110 &&
			(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_FAIL_BT
				|| doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_OVER_8
				|| doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_NUMBER_FADED
				|| doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_COMERR)) {
			setContentView(R.layout.activity_registrationcompletion2);
		} else {
			setContentView(R.layout.activity_registrationcompletion);
		}

		// The intent is null-checked before each read; a missing extra gives null for strings.
		Intent i = getIntent();
		if(i != null) {
			mtxtTitle = i.getStringExtra("VALUE");
		}

		setActionBarStyle();

		// Codes 100, 200, 300 and 400 carry MAC, nickname and index; all other codes carry an
		// error text, and 110 also carries MAC and device type.
		if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 100 || doorGlobal.REG_DEL_DOOR_RESULT_CODE == 200 || doorGlobal.REG_DEL_DOOR_RESULT_CODE == 400 || doorGlobal.REG_DEL_DOOR_RESULT_CODE == 300) {
			if(i != null) {
				LogDebug.logi(TAG, "intent  :" + i.toString());
				Recv_Max_address = i.getStringExtra("MAC");
				Recv_Nic_Name = i.getStringExtra("NICK");
				Recv_Index = i.getIntExtra("INDEX", 0);
				LogDebug.logd(TAG, "MAC  :" + Recv_Max_address);
				LogDebug.logd(TAG, "NICK_NAME :" + Recv_Nic_Name);
				LogDebug.logd(TAG, "Recv_Index :" + Recv_Index);
			}
		} else {
			if(i != null) {
				MsgFailReason = i.getStringExtra("ERROR");
				if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 110) {
					Recv_Max_address = i.getStringExtra("MAC");
					Recv_Device_Type = i.getStringExtra("TYPE");
				}
			}
		}

		// Both views are looked up in whichever layout was chosen above; a null is only logged
		// here.
		mivIcon = (ImageView)findViewById(R.id.ivIcon);
		mtxtMessage = (TextView)findViewById(R.id.txtMessage);

		if(null == mivIcon) {
			LogDebug.logd(TAG, "onCreate : mivIcon null");
		}
		if(null == mtxtMessage) {
			LogDebug.logd(TAG, "onCreate : mtxtMessage null");
		}


		// Each code picks icon and text, e.g. 100 gives the ok icon with the completion text, 210
		// the error icon with the delete-failure text; a code not listed leaves the layout
		// defaults.
		if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 100) {
			mivIcon.setImageResource(R.drawable.icon_ok);
			mtxtMessage.setText(getText(R.string.RegistrationCompletionActivity_context));

		 } else if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 110) {

			 // For code 110 the generic no-registration text is set first and then replaced per
			 // reason; the try block turns a missing view into a log line.
			 try {
				 mtxtSubMessage = (TextView)findViewById(R.id.txtSublMessage);
				 final TextView link = (TextView)findViewById(R.id.txtLinkMessage);

				 mivIcon.setImageResource(R.drawable.icon_error);
				 mtxtMessage.setText(getText(R.string.regerr_noreg_context));

				 LogDebug.logd(TAG, "onCreate : " + mivIcon.getPaddingTop());

				 mtxtSubMessage.setText(MsgFailReason);

				 if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_COMERR) {
					 mtxtMessage.setText(getText(R.string.regerr_network_context));

				 } else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_NODEVICE) {
					 mtxtMessage.setText(getText(R.string.regerr_noreg_context));

				 } else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_NICKNAME_DUPLI) {
					 mtxtSubMessage.setText(getText(R.string.registration_fail_msg_duplicate_nickname));
					 mtxtSubMessage.setVisibility(View.VISIBLE);
				 } else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_PARALLEL_IMPORT) {
					 mtxtMessage.setText(getText(R.string.registration_fail_msg_not_allowed_country));
				 } else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON  == doorGlobal.REG_DEL_RESULT_TYPE.REG_OVER_8) {

					 // Same polling-door and MAC check as in setRegistrationFail; the count is
					 // fetched but not shown on this layout.
					 if(Recv_Device_Type != null && CommonUtil.isPollingDoor(Recv_Device_Type) && Recv_Max_address != null ) {
						 GetDoorlockUserCnt(Recv_Max_address);
					 }

					 mtxtSubMessage.setText(getText(R.string.Reg_Fail_SubTitleMessage_OVER1));
					 mtxtSubMessage.setVisibility(View.VISIBLE);

				 } else if(doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_REREG_BEFORE_DEL) {
					 mtxtMessage.setText(getText(R.string.regerr_alreadyexit_context));
				 } else {
					 // The fallback covers every reason not matched above, including faded number
					 // and Bluetooth failure, and is the only branch that shows the link.
					 mtxtMessage.setText(getText(R.string.regerr_trouble_context));
					 link.setText(getText(R.string.regerr_trouble_link));
					 link.setVisibility(View.VISIBLE);

					 if(doorGlobal.REG_DEL_DOOR_RESULT_REASON  == doorGlobal.REG_DEL_RESULT_TYPE.REG_NUMBER_FADED ||
						 doorGlobal.REG_DEL_DOOR_RESULT_REASON  == doorGlobal.REG_DEL_RESULT_TYPE.REG_FAIL_BT) {
					 }
				 }

				 // The listener is attached for every reason, but the link is visible only when
				 // the fallback branch made it so.
				 link.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 startRegistrationFailureSolutionActivity();
					 }
				 });
				 SpannableString content = new SpannableString(link.getText());
				 content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				 link.setText(content);

			 } catch (Exception e) {
				 LogDebug.logi(TAG, "Exception:" + e.toString());
			 }


		} else if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 200) {
			mivIcon.setImageResource(R.drawable.icon_ok);
			mtxtMessage.setText(getText(R.string.doorlock_delete_Success));
		 } else if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 400) {
			mivIcon.setImageResource(R.drawable.icon_ok);
			mtxtMessage.setText(getText(R.string.completed_delete_user));
		 } else if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 110) {
			mivIcon.setImageResource(R.drawable.icon_error);
			mtxtMessage.setText(getText(R.string.regist_doorlock_incompleted));
		 } else if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 210) {
			mivIcon.setImageResource(R.drawable.icon_error);
			mtxtMessage.setText(getText(R.string.doorlock_delete_Fail));
		 } else if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 410) {
			mivIcon.setImageResource(R.drawable.icon_error);
			mtxtMessage.setText(getText(R.string.not_delete_try_again));


		 } else if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 300) {
			mivIcon.setImageResource(R.drawable.icon_ok);
			mtxtMessage.setText(getText(R.string.device_user_sync_success));

		 } else if(doorGlobal.REG_DEL_DOOR_RESULT_CODE == 310) {
			mivIcon.setImageResource(R.drawable.icon_error);
			mtxtMessage.setText(getText(R.string.device_user_sync_fail));
		}


		// On Android 7.0 the BLE adapter is restarted every time this screen is created, whatever
		// the result code.
		if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N) {
			BTConnectionService.restartBLEAdapter();
			LogDebug.logi(TAG, "restartBLEAdapter :" + android.os.Build.VERSION.SDK_INT);
		}


		// Confirm button uses font index 5; its click takes the same path as the lock-list links.
		mbtnConfirm = (Button)findViewById(R.id.btnConfirm);
		Typeface face = strUtil.setFont(this, 5);
		mbtnConfirm.setTypeface(face);

		mbtnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startdoordigitalDoorLockActivity();
			}
		});
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting mode 2 here covers leaving by back or by the system, not only by confirm.
		BTConnectionService.setConnectMode(2);
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Reloads saved MAC devices and connect types before recording this class as the last
		// paused screen in doorGlobal.
		readMacAddressForDevice();
		DoorServiceUtil.setConnectTypes();

		doorGlobal.RESUM_CLASS_NAME_PAUSE = registrationCompletionActivity.class.getSimpleName();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Records this class as the last resumed screen; both names are logged next to each other.
		doorGlobal.RESUM_CLASS_NAME_RESUME = registrationCompletionActivity.class.getSimpleName();
		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);

		// Runs the screen-lock check on every resume.
		screenLock lock = new screenLock(this);
		lock.chckScreen();

	}





	/**
	 * Not focusable and not touch-modal, so touches outside the popup reach windows behind it; the
	 * last two flags let it show over the lock screen and dismiss the keyguard.
	 */
	public final int LayoutParamFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

	/**
	 * These are reassigned on each showNotification call, so a later call replaces the references
	 * held from the previous popup.
	 */
	public WindowManager.LayoutParams params;
	public WindowManager windowManager;
	public LayoutInflater inflater;
	/**
	 * Created with the activity, so its posts run on the thread that built it, normally the main
	 * thread.
	 */
	public final Handler h = new Handler();


	public void showNotification(String title, final String message) {

		// A wrap-content, translucent, centered window of type TYPE_SYSTEM_ERROR, added outside
		// the activity's own view tree.
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				LayoutParamFlags, PixelFormat.TRANSLUCENT);

		params.gravity = android.view.Gravity.CENTER;

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		inflater = LayoutInflater.from(this);
		final View layoutView = inflater.inflate(R.layout.activity_notification, null);

		// The view is added in a posted task, and the texts are set in a second post; the handler
		// runs posts in order, so the texts are set after the view is added.
		h.post(new Runnable() {
			@Override
			public void run() {
				windowManager.addView(layoutView, params);
			}
		});

		final TextView tvTitle = (TextView) layoutView.findViewById(R.id.popup_title);
		final TextView tvContent = (TextView) layoutView.findViewById(R.id.popup_content);


		h.post(new Runnable() {
			@Override
			public void run() {
				// The title always comes from the NoticeMsgTitle string; the content shows the
				// message argument.
				tvTitle.setText(Application.instance().getString(R.string.NoticeMsgTitle));
				tvContent.setText(message);
			}
		});


		final TextView tvClose = (TextView) layoutView.findViewById(R.id.popup_bt_close);
		// Closing bolds the title, then posts the removal, which sleeps 150 ms on the handler's
		// thread before removing the window; errors in removal are logged, errors in the click
		// body are dropped.
		tvClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					tvClose.onBeginBatchEdit();
					tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
					tvClose.onEndBatchEdit();
					h.post(new Runnable() {
						public void run() {
							try {
								Thread.sleep(150);
								windowManager.removeView(layoutView);
							} catch (Exception e) {
								LogDebug.loge("OCPSDKService", e.toString());
							}
						}
					});
				} catch(Exception e) {

				}
			}
		});
	}
}
