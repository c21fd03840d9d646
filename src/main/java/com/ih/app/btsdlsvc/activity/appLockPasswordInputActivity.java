/*
 * Drives a numeric keypad screen for an app lock PIN in one of three modes read from the launching
 * intent: setting a new PIN by entering it twice, changing it by first checking the stored PIN and
 * then switching to set mode, and verifying it to release the lock. Each key press goes through
 * setInsertPassPrev, which edits currentInputNum and redraws the dot indicators through
 * refreshProgressDot. When the input reaches mLenMax, it calls setPassInAgain, which after a short
 * delay either starts the second entry or runs checkPassConfirm. The mode, the entry index
 * mcurIndex, the two input strings and mLenMax are shared state that these methods read and
 * rewrite, so resetApp is called after a mode change to bring mLenMax and the indicators back in
 * line. In verify mode wrong attempts are counted in Settings; while the application reports the
 * useless state, attempts are refused until a time window held in the static mStartTime has
 * passed.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.Settings;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class appLockPasswordInputActivity extends BaseActivity {

	private String                     TAG        = appLockPasswordInputActivity.class.getSimpleName();

	/**
	 * Set to the live instance in onCreate and cleared in onDestroy, so other code can reach this
	 * screen while it exists.
	 */
	public static appLockPasswordInputActivity MY_ACTIVITY;

	public Context 		mContext;
	private Preference 	mPreference;

	private TextViewPlus mActionBarTitle;

	private Button 		  mbtnNumber0;
	private Button 		  mbtnNumber1;
	private Button 		  mbtnNumber2;
	private Button 		  mbtnNumber3;
	private Button 		  mbtnNumber4;
	private Button 		  mbtnNumber5;
	private Button 		  mbtnNumber6;
	private Button 		  mbtnNumber7;
	private Button 		  mbtnNumber8;
	private Button 		  mbtnNumber9;
	private ImageButton   mibbackkey;

	private Button  mbtnCancel;
	private Button  mbtnNext;
	private Button  mBtnConfirm;

	/**
	 * Dot slots for the first and second entry rows; index i holds the (i+1)th digit, and all
	 * twelve slots of each array are looked up in onCreate.
	 */
	private RelativeLayout 	mIndicatelayout[]  		   = new RelativeLayout[12];
	private RelativeLayout 	mIndicate2layout[]  	   = new RelativeLayout[12];
	private ImageView[]     mivIndicate         		   = new ImageView[12];
	private ImageView[]     miv2Indicate              = new ImageView[12];
	/**
	 * Row widths in unscaled units, indexed by dot count minus one and multiplied by
	 * doorGlobal.scale; the first four are equal, so one to four dots all give 122, while six dots
	 * give 186.
	 */
	private int IndicatelayoutWidth[]				          = {122,122,122,122,154,186,218,250,250,278,286,312}; // min 4, max 12

	private String 			memorizedInputNum    = ""; 	// 최초 설정한 비밀번호를 가진다.
	private String 			currentInputNum      = ""; 	// 현재 입력중인 비밀번호를 가진다.

	private int		 		mcurIndex            = 0; 	// 입력중인 첫번째인지 두번째 입력인지를 가진다.
	/**
	 * Set only in change mode from the stored preference; together with originLength it lets
	 * finishActivity keep the existing lock when the user backs out.
	 */
	private boolean 		IsOrigin = false;

	/**
	 * Input length that ends an entry: 12 for the first entry in set mode, the first entry's
	 * length for the second entry, and the stored PIN length (at least 4) in verify and change
	 * modes.
	 */
	private int                       mLenMax              = 12;

	/**
	 * Overwritten from the intent in onCreate, and switched from change to set mode in
	 * checkPassConfirm once the old PIN is accepted.
	 */
	private int currentDisplayMode = GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET;

	/**
	 * Stored PIN length captured in change mode; finishActivity only keeps the lock on a failed
	 * close when this is at least MIN_NUM.
	 */
	private int originLength  = 0;
	/**
	 * End of the lockout window; being static, it outlives this activity instance and carries over
	 * when the screen is reopened in the same process.
	 */
	private static LocalDateTime    mStartTime;
	private final static int MIN_NUM 	 = 4;
	private final static int MAX_NUM     = 12;

	private LinearLayout            mAIndicatelayout;
	private LinearLayout            mAIndicate2layout;
	private RelativeLayout          minputboxayout1;
	private RelativeLayout          minputboxayout2;
	private LinearLayout            minputlayout1;
	private LinearLayout            minputlayout2;
	private LinearLayout            minputbuttonlayout;
	private TextViewPlus            mtxtErrSubcribe;  // 비밀번호 불일치 에러 메세지
	private TextViewPlus            mtxtInputTitle1;
	private TextViewPlus            mtxtInputhint;
	/**
	 * The wrong-PIN dialog while it is shown, kept so it can be dismissed before another one opens
	 * and in onPause.
	 */
	private Dialog mDialog = null;
	/**
	 * Length of the lockout window in minutes, added to the current time when a window starts.
	 */
	public static int 				mCheckLimitMinutes 			= 3;

	/**
	 * Dismisses and forgets the current dialog; with none open it does nothing, so it can be
	 * called repeatedly.
	 */
	private void  ClosePopUpDialog()
	{
		if(mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * Acts on a complete entry posted from setPassInAgain, by mode: set mode compares the two
	 * entries, change mode checks the old PIN, and verify mode applies the lockout window before
	 * checking the PIN and counting failures.
	 */
	private void checkPassConfirm()
	{
		// Check Password ...
		if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET)
		{
			// A match saves the PIN, returns both boxes to their normal frame and swaps the keypad
			// for the confirm button, which closes the screen as a completed set.
			if(currentInputNum.equals(memorizedInputNum))
			{
				setSavePref();

				minputboxayout1.setBackgroundResource(R.drawable.custom_layout_box);
				minputboxayout2.setBackgroundResource(R.drawable.custom_layout_box);
				minputbuttonlayout.setVisibility(View.GONE);
				mBtnConfirm.setVisibility(View.VISIBLE);
			}
			else
			{
				// On a mismatch memorizedInputNum is kept and mcurIndex stays 1, so only the
				// second entry is cleared and retyped.
				setPassFail();
			}
		}
		else if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_CHANGE)
		{
			if(mPreference.check_PREF_KEY_LOCK_PASS(currentInputNum))
			{
				// The mode must change before setInitInputToSet, because resetApp inside it picks
				// mLenMax and titles from the mode: mLenMax becomes 12 and both rows return to
				// four dots.
				currentDisplayMode = GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET;
				setInitInputToSet(true);
			}
			else
			{
				mtxtErrSubcribe.setVisibility(View.VISIBLE);

				resetApp();
			}
		}
		else if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE)
		{
			// While the application reports the useless state, a window is opened on the first
			// attempt and each entry made before it closes is refused without being compared.
			if(Application.instance().isUselessState())
			{
				if(mStartTime == null)
				{
					// For example, an attempt at 10:00 with the 3-minute limit sets the window end
					// to 10:03.
					mStartTime = LocalDateTime.now();
					mStartTime = mStartTime.plusMinutes(mCheckLimitMinutes);
				}

				LogDebug.loge(TAG, "[checkPassConfirm] mStartTime [ " + mStartTime +"] - CurrentCode [" + LocalDateTime.now() +"]");
				// Once the window end is in the past, the wrong count is zeroed and the window
				// cleared, and the entry falls through to the normal PIN check below.
				if(mStartTime != null && mStartTime.isBefore(LocalDateTime.now()))
				{
					Settings.instance().setPasswordWrongCount(0);
					mStartTime = null;
				}
				else
				{
					Integer iMaxCount = new Integer(com.ih.app.btsdlsvc.Application.mCheckLimitCnt);
					Integer iCurrentCount = new Integer(com.ih.app.btsdlsvc.Settings.instance().getPasswordWrongCount());
					Integer iMinutes = new Integer(mCheckLimitMinutes);

					LocalTime localTime = mStartTime.minusMillis(LocalDateTime.now().getMillisOfDay()).toLocalTime();

					// The refusal message is filled with the attempt limit and the window length
					// in minutes.
					String pCheckAlarmMessage =  String.format(getString(R.string.AppPassAlarmContext), iMaxCount.toString(), iMinutes.toString());

					mtxtErrSubcribe.setText(pCheckAlarmMessage);
					mtxtErrSubcribe.setVisibility(View.VISIBLE);

					// resetApp clears the typed digits so the next try starts from an empty row.
					resetApp();

					return;
				}
			}

			if(mPreference.check_PREF_KEY_LOCK_PASS(currentInputNum))
			{
				// Correct Password.... finish Activity
				Settings.instance().setPasswordWrongCount(0);
				finishActivity(GlobalConstants.LOCK_PASSWORD_FINISH_MODE_RESUME_ACTIVITY);
			}
			else
			{
				// The persisted counter goes up by one before the message and the state check read
				// it, so the count shown includes this attempt.
				Settings.instance().setPasswordWrongCount(Settings.instance().getPasswordWrongCount() + 1);

				Integer iWrongCount = new Integer(com.ih.app.btsdlsvc.Settings.instance().getPasswordWrongCount());
				String pCheckTimeOverContext =  String.format(getString(R.string.AppPassTimeOverContext), iWrongCount.toString());

				LogDebug.logd(TAG, "[checkPassConfirm] CurCnt [ " + iWrongCount +"] - pwd [" + mPreference.getLen_PREF_KEY_LOCK_PASS() + "]");
				// Checked again after the increment; when it now holds, this attempt starts a
				// fresh lockout window and shows a dialog instead of the inline error.
				if(Application.instance().isUselessState())
				{
					mStartTime = LocalDateTime.now();
					mStartTime = mStartTime.plusMinutes(mCheckLimitMinutes);

					pCheckTimeOverContext = String.format(getString(R.string.AppPassTimeOverInitContext), iWrongCount.toString());

					// Any earlier dialog is dismissed first so mDialog only ever holds the newest
					// one.
					ClosePopUpDialog();

					// The first button closes this screen and the second only dismisses the
					// dialog.
					mDialog = CommonUtil.callSelectedAlertDialog(this, this.getLayoutInflater(),
							this.getText(R.string.AppPassChange_Fail_Title),
							pCheckTimeOverContext,
							this.getText(R.string.Del),
							this.getText(R.string.cancel),
							new View.OnClickListener(){
								@Override
								public void onClick(View v){
									finish();
								}
							}, new View.OnClickListener(){
								@Override
								public void onClick(View v){
									ClosePopUpDialog();
								}
							}
					);

					// Clears the input one second after the dialog appears, leaving the dialog
					// itself open.
					Handler mHandlerDel = new Handler();
					mHandlerDel.postDelayed(new Runnable(){
						@Override
						public void run(){
							resetApp();
						}
					},1000);
				}
				else
				{
					showPassFail();
				}
			}
		}
	}

	/**
	 * Sends the user to the home screen without finishing this activity, so cancelling in verify
	 * mode does not go through finishActivity.
	 */
	private void moveToHomeLauncher()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);

		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// BUTTON onClickListener
	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Digit keys append their digit; the back key takes the same path with the delete flag
			// set, so its "0" argument is not used.
			int id2 = v.getId();
			switch (id2) {
				case R.id.btnNumber0:
					setInsertPass("0", false);
					break;

				case R.id.btnNumber1:
					setInsertPass("1", false);
					break;

				case R.id.btnNumber2:
					setInsertPass("2", false);
					break;

				case R.id.btnNumber3:
					setInsertPass("3", false);
					break;

				case R.id.btnNumber4:
					setInsertPass("4", false);
					break;

				case R.id.btnNumber5:
					setInsertPass("5", false);
					break;

				case R.id.btnNumber6:
					setInsertPass("6", false);
					break;

				case R.id.btnNumber7:
					setInsertPass("7", false);
					break;

				case R.id.btnNumber8:
					setInsertPass("8", false);
					break;

				case R.id.btnNumber9:
					setInsertPass("9", false);
					break;

				case R.id.ibbackkey:
					setInsertPass("0", true);
					break;

				// Cancel in verify mode leaves through the home screen; in other modes it finishes
				// as a failed set, which can turn the lock off in finishActivity.
				case R.id.btnCancel:
					if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE)
					{
						moveToHomeLauncher();
					}
					else
					{
						finishActivity(GlobalConstants.LOCK_PASSWORD_FINISH_MODE_SET_FAILED);
					}
					break;

				default:
					break;
			}
		}

	};

	/**
	 * Redraws one row of dot indicators (_curIndex 0 or 1) for the current input length. With
	 * length 0 it resets the row to _curMaxPassLength empty dots and hides the rest; otherwise it
	 * fills the dot for the last digit, empties the freed slot after a delete and, in the first
	 * row of set mode, resizes the row to match the input.
	 */
	private void refreshProgressDot(int _CurrentInputPassLength, int _curIndex, int _curMaxPassLength, boolean isdelete) {

		int iCurrentInputPos = _CurrentInputPassLength-1;

		// The reset loop hides slots past the maximum in both rows, but shows and empties slots
		// only in the row named by _curIndex.
		if (_CurrentInputPassLength == 0) {

			for (int i = 0; i < MAX_NUM; i++) {

				if (i >= _curMaxPassLength) {
					mIndicatelayout[i].setVisibility(View.GONE);
					mIndicate2layout[i].setVisibility(View.GONE);
				} else {
					if (_curIndex == 0) {
						mivIndicate[i].setImageResource(R.drawable.icon_password_d);
						mIndicatelayout[i].setVisibility(View.VISIBLE);
					} else if (_curIndex == 1) {
						miv2Indicate[i].setImageResource(R.drawable.icon_password_d);
						mIndicate2layout[i].setVisibility(View.VISIBLE);
					}
				}
			}

			// Only the second row's width is reset here; the first row keeps its width until a
			// digit is typed in set mode or onCreate sets it.
			if(_curIndex == 1)
			{
				mAIndicate2layout.getLayoutParams().width = (int)(doorGlobal.scale * IndicatelayoutWidth[_curMaxPassLength-1]);
				mAIndicate2layout.requestLayout();
			}
			else
			{
				// While an error is shown the box keeps its error frame instead of the active one.
				if(mtxtErrSubcribe.getVisibility() == View.VISIBLE)
					return;

				minputboxayout1.setBackgroundResource(R.drawable.custom_layout_boxing);
			}

			return;
		}

		// Clamps the slot index when the input has run past mLenMax, so it stays inside the drawn
		// row.
		if(iCurrentInputPos >= mLenMax)
			iCurrentInputPos = mLenMax-1;

		if(_curIndex == 0)
		{
			mivIndicate[iCurrentInputPos].setImageResource(R.drawable.icon_password_n);
			mIndicatelayout[iCurrentInputPos].setVisibility(View.VISIBLE);

			if(mtxtErrSubcribe.getVisibility() != View.VISIBLE)
				minputboxayout1.setBackgroundResource(R.drawable.custom_layout_boxing);

			// After a delete the slot at the new length is the one just freed, so it goes back to
			// empty; deleting from 5 digits to 4 fills slot 3 and empties slot 4.
			if(isdelete)
				mivIndicate[_CurrentInputPassLength].setImageResource(R.drawable.icon_password_d);

			// Outside set mode the row keeps the fixed size taken from the stored PIN length.
			if(currentDisplayMode != GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET)
				return;

			if(isdelete)
			{
				// In set mode the row grows past four dots as digits are added, so a delete hides
				// the freed slot again; going from 4 digits to 3 hides nothing, because the four
				// base dots stay.
				if(_CurrentInputPassLength >= MIN_NUM)
				{
					mIndicatelayout[_CurrentInputPassLength].setVisibility(View.GONE);
				}
			}

			// Width follows the index of the last digit: five digits use IndicatelayoutWidth[4] =
			// 154, and one to four digits all use 122.
			mAIndicatelayout.getLayoutParams().width = (int)(doorGlobal.scale * IndicatelayoutWidth[iCurrentInputPos]);
			mAIndicatelayout.requestLayout();
		}
		else if(_curIndex == 1)
		{
			miv2Indicate[iCurrentInputPos].setImageResource(R.drawable.icon_password_n);
			mIndicate2layout[iCurrentInputPos].setVisibility(View.VISIBLE);

			if(isdelete)
				miv2Indicate[_CurrentInputPassLength].setImageResource(R.drawable.icon_password_d);


			// Second row: the active frame is not drawn while the mismatch error is visible.
			if(mtxtErrSubcribe.getVisibility() == View.VISIBLE)
				return;

			minputboxayout2.setBackgroundResource(R.drawable.custom_layout_boxing);
		}

	}

	/**
	 * Clears both typed strings and redraws the indicators for the current mode. Set mode goes
	 * back to a first entry of up to 12 digits with both rows at four dots; verify and change
	 * modes redraw only the first row, sized to the stored PIN length. mcurIndex is not touched
	 * here, so callers that need a first entry set it themselves.
	 */
	private void resetApp()
	{
		mActionBarTitle.setText(this.getText(R.string.setting_pchecktitle));

		currentInputNum 		= "";
		memorizedInputNum 		= "";

		if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET)
		{
			mLenMax = 12;
			int iInit0 = 0;
			int iInit1 = 1;

			mActionBarTitle.setText(this.getText(R.string.setting_pchecksettitle));

			refreshProgressDot(0, iInit0, 4, false);
			refreshProgressDot(0, iInit1, 4, false);
		}
		else if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE
				|| currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_CHANGE
				)
		{
			int iInit0 = 0;

			// A stored length under 4 is raised to 4, so the row has at least four dots and the
			// width table index stays at 3 or more.
			mLenMax = mPreference.getLen_PREF_KEY_LOCK_PASS();
			if(mLenMax < 4)
				mLenMax = 4;

			if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_CHANGE)
			{
				mActionBarTitle.setText(this.getText(R.string.setting_pchecksettitle));
			}

			refreshProgressDot(0, iInit0, mLenMax, false);
		}
		
	}

	/**
	 * Builds the custom action bar. It must run after currentDisplayMode is known, since the back
	 * button and title depend on it, and before anything else sets text on mActionBarTitle.
	 */
	private void setActionBarStyle()
	{
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setElevation(3.0F);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));

		LayoutInflater mInflater = (LayoutInflater) getLayoutInflater();
		View mCustomView = mInflater.inflate(R.layout.custom_action_bar, null);
		actionBar.setCustomView(mCustomView);

		mActionBarTitle = (TextViewPlus)mCustomView.findViewById(R.id.txtCaption);
		ImageButton mActionBarBackBtn 	= (ImageButton)mCustomView.findViewById(R.id.ibBack);
		ImageButton mActionBarSettingBtn 	= (ImageButton)mCustomView.findViewById(R.id.ibSetting);

		mActionBarTitle.setTypeface(strUtil.setFont(this, 6));

		mActionBarBackBtn.setVisibility(View.VISIBLE);
		// Verify mode hides the back button so the lock cannot be left from the action bar.
		if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE)
		{
			mActionBarBackBtn.setVisibility(View.INVISIBLE);
		}

		mActionBarSettingBtn.setVisibility(View.INVISIBLE);

		// The back button finishes as a failed set, like the keypad's cancel outside verify mode.
		mActionBarBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity(GlobalConstants.LOCK_PASSWORD_FINISH_MODE_SET_FAILED);
			}
		});

		if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET
				|| currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_CHANGE)
		{
			mActionBarTitle.setText(this.getText(R.string.setting_pchecksettitle));
		}
		else
		{
			mActionBarTitle.setText(this.getText(R.string.setting_pchecktitle));
		}
	}

	/**
	 * Single entry point for keypad input; all the work happens in setInsertPassPrev.
	 */
	private void setInsertPass(String num, boolean isdelete)
	{
		setInsertPassPrev(num, isdelete);
	}

	/**
	 * Enables the Next button at full opacity or disables it at half opacity.
	 */
	private void  setChangePass(boolean bEnable) {

		if (bEnable) {
			mbtnNext.setEnabled(true);
			mbtnNext.setAlpha(1.0F);
		} else {
			mbtnNext.setEnabled(false);
			mbtnNext.setAlpha(0.5F);
		}
	}

	/**
	 * Applies one key press. A delete on empty input is dropped; otherwise the digit string is
	 * trimmed or extended, the active row is redrawn, and reaching exactly mLenMax hands off to
	 * setPassInAgain.
	 */
	private void setInsertPassPrev(String num, boolean isdelete)
	{
		// Delete Processing
		if(isdelete) // delete
		{
			if(currentInputNum == null || currentInputNum.length() == 0)
				return;

			currentInputNum = currentInputNum.substring(0, currentInputNum.length() - 1);
		}
		else // add
		{
			currentInputNum = currentInputNum + num;
		}

		{
			LogDebug.logi(TAG, "currentInputNum length : " + currentInputNum.length());
			LogDebug.logd(TAG, "memorizedInputNum length : " + memorizedInputNum.length());
			LogDebug.logd(TAG, "mLenMax : " + mLenMax);
		}

		// The second entry is handled first whatever the mode, since mcurIndex becomes 1 only in
		// set mode.
		if(mcurIndex == 1)
		{
			refreshProgressDot(currentInputNum.length(), mcurIndex, mLenMax, isdelete);
			if(mtxtErrSubcribe.getVisibility() == View.VISIBLE && currentInputNum.length() > 0)
				mtxtErrSubcribe.setVisibility(View.INVISIBLE);
		}
		else if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET)
		{
			// First entry in set mode: the row shows at least four dots and grows with the input,
			// so 6 digits draw 6 dots; Next becomes usable from 4 digits.
			refreshProgressDot(currentInputNum.length(), mcurIndex, (currentInputNum.length() > 4 ? currentInputNum.length() : 4), isdelete);
			if(currentInputNum.length() >= 4)
				setChangePass(true);
			else
				setChangePass(false);
		}
		else if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE)
		{
			refreshProgressDot(currentInputNum.length(), mcurIndex, mLenMax, isdelete);
			if(mtxtErrSubcribe.getVisibility() == View.VISIBLE&& currentInputNum.length() > 0)
				mtxtErrSubcribe.setVisibility(View.INVISIBLE);
		}
		else if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_CHANGE)
		{
			refreshProgressDot(currentInputNum.length(), mcurIndex, mLenMax, isdelete);
			// In change mode the error is hidden on the first digit of a new try.
			if(currentInputNum.length() == 1)
				mtxtErrSubcribe.setVisibility(View.INVISIBLE);
		}

		// The test is exact equality, so a delete does not trigger it, and a set-mode first entry
		// shorter than 12 digits advances through the Next button instead.
		if(currentInputNum.length() == mLenMax)
		{
			setPassInAgain();
		}
	}

	/**
	 * Puts the screen into the first-entry set layout: second row and confirm button hidden, Next
	 * disabled, error hidden, mcurIndex 0. With isDisplay true it also shows Next and the keypad
	 * and calls resetApp, which the change-to-set switch needs; onCreate passes false and sizes
	 * the dots itself.
	 */
	private void setInitInputToSet(boolean isDisplay)
	{
		minputlayout2.setVisibility(View.GONE);
		mBtnConfirm.setVisibility(View.GONE);
		setChangePass(false);
		mtxtErrSubcribe.setVisibility(View.INVISIBLE);
		mtxtInputTitle1.setText(R.string.setting_pchecktitle1);
		mcurIndex = 0;

		if(isDisplay)
		{
			mbtnNext.setVisibility(View.VISIBLE);
			minputbuttonlayout.setVisibility(View.VISIBLE);

			resetApp();
		}
	}

	/**
	 * Stores memorizedInputNum, which equals the second entry at this point, and marks the lock as
	 * on; without the application's Preference it writes only the PIN through a new Preference.
	 */
	private void setSavePref()
	{
		if(mPreference != null)
		{
			mPreference.set_PREF_KEY_LOCK_PASS(memorizedInputNum);
			mPreference.Make_PREF_KEY_LOCK_VALUE(true);
		}
		else
		{
			try
			{
				Preference curpref = new Preference(this);
				curpref.set_PREF_KEY_LOCK_PASS(memorizedInputNum);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the next step 100 ms later on the current thread's looper. In the first entry of set
	 * mode it stores the input as the first PIN and opens the second row sized to that PIN;
	 * otherwise it runs checkPassConfirm.
	 */
	private void setPassInAgain()
	{
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET
						&& mcurIndex==0)
				/* ONLY for Set mode */
				{
					mActionBarTitle.setText(getText(R.string.appLockPassInsertActivity_again_title));

					memorizedInputNum = currentInputNum;
					currentInputNum = "";

					mcurIndex = 1;
					// The second entry completes on its own at the first entry's length: after a
					// 6-digit first PIN, the sixth digit of the retype triggers the comparison.
					mLenMax = memorizedInputNum.length();

					LogDebug.logd(TAG, "[setPassInAgain] " + mcurIndex + " :  " + memorizedInputNum.length() + " (" + mLenMax + ")");

					mtxtInputTitle1.setText(R.string.setting_pchecktitle1);

					refreshProgressDot(0, mcurIndex, mLenMax, false);
					minputlayout2.setVisibility(View.VISIBLE);
					mtxtInputhint.setVisibility(View.VISIBLE);
					if(mcurIndex != 0)
					{
						minputboxayout1.setBackgroundResource(R.drawable.custom_layout_box);
						minputboxayout2.setBackgroundResource(R.drawable.custom_layout_boxing);
						mbtnNext.setEnabled(false);
					}
				}
				else
				{
					checkPassConfirm();
				}
			}
		},100);

	}

	/**
	 * Shows the wrong-PIN message with the current count over the attempt limit, then clears the
	 * input and gives the active box the error frame.
	 */
	private void showPassFail()
	{
		Integer iCurrentCount = new Integer(com.ih.app.btsdlsvc.Settings.instance().getPasswordWrongCount());
		Integer iMaxCount = new Integer(com.ih.app.btsdlsvc.Application.mCheckLimitCnt);

		String pChangePassWrong = getText(R.string.setting_pcheckerr) + " (" + iCurrentCount + "/" + iMaxCount+")";

		mtxtErrSubcribe.setText(pChangePassWrong);
		mtxtErrSubcribe.setVisibility(View.VISIBLE);

		resetApp();

		if(mcurIndex==0)
			minputboxayout1.setBackgroundResource(R.drawable.custom_layout_boxerr);
		else
			minputboxayout2.setBackgroundResource(R.drawable.custom_layout_boxerr);
	}

	/**
	 * Set-mode mismatch: shows the error, clears only the current entry and redraws its row,
	 * keeping the first entry and mcurIndex so the user retypes just the second one.
	 */
	private void setPassFail()
	{
		mtxtErrSubcribe.setVisibility(View.VISIBLE);
		currentInputNum = "";
		refreshProgressDot(0, mcurIndex, mLenMax, false);

		if(mcurIndex==0)
			minputboxayout1.setBackgroundResource(R.drawable.custom_layout_boxerr);
		else
			minputboxayout2.setBackgroundResource(R.drawable.custom_layout_boxerr);
	}

	/**
	 * Overrides Activity.finishActivity(int) and treats the argument as a close type. A completed
	 * set turns the lock on; a failed set turns it off unless change mode found an existing PIN of
	 * at least MIN_NUM digits; other types, such as the resume close, leave the preference alone.
	 * Each call raises doorGlobal.IS_LOCK_COUNT before finishing.
	 */
	@Override
	public void finishActivity(int closeType)
	{
		if(closeType == GlobalConstants.LOCK_PASSWORD_FINISH_MODE_SET_COMPLETED)
		{
			mPreference.Make_PREF_KEY_LOCK_VALUE(true);
		}
		else if(closeType == GlobalConstants.LOCK_PASSWORD_FINISH_MODE_SET_FAILED)
		{
			if(IsOrigin == true && originLength >= MIN_NUM)
			{
			}
			else
				mPreference.Make_PREF_KEY_LOCK_VALUE(false);
		}

		doorGlobal.IS_LOCK_COUNT++;

		this.finish();
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
	}

	/**
	 * Back is ignored in verify mode so the lock screen stays. In other modes the activity closes
	 * without going through finishActivity, so the lock preference and IS_LOCK_COUNT are left
	 * unchanged.
	 */
	@Override
	public void onBackPressed()
	{
		if(currentDisplayMode != GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE)
		{
			this.finish();
			overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The mode must be read before setActionBarStyle, and mPreference must be set before the
		// mode branch reads the stored PIN length.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_lock_pass_input);

		mContext = this;

		Intent intent = getIntent();

		if(intent != null)
		{
			// A missing extra falls back to set mode.
			currentDisplayMode = intent.getIntExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE,
					GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET);
		}

		memorizedInputNum = "";
		currentInputNum   = "";

		setActionBarStyle();

		MY_ACTIVITY = this;

		mbtnNumber1 = (Button) findViewById(R.id.btnNumber1);
		mbtnNumber1.setTypeface(strUtil.setFont(this, 5));
		mbtnNumber1.setOnClickListener(mClickListener);

		mbtnNumber2 = (Button) findViewById(R.id.btnNumber2);
		mbtnNumber2.setTypeface(strUtil.setFont(this, 5));
		mbtnNumber2.setOnClickListener(mClickListener);

		mbtnNumber3 = (Button) findViewById(R.id.btnNumber3);
		mbtnNumber3.setTypeface(strUtil.setFont(this, 5));
		mbtnNumber3.setOnClickListener(mClickListener);

		mbtnNumber4 = (Button) findViewById(R.id.btnNumber4);
		mbtnNumber4.setTypeface(strUtil.setFont(this, 5));
		mbtnNumber4.setOnClickListener(mClickListener);

		mbtnNumber5 = (Button) findViewById(R.id.btnNumber5);
		mbtnNumber5.setTypeface(strUtil.setFont(this, 5));
		mbtnNumber5.setOnClickListener(mClickListener);

		mbtnNumber6 = (Button) findViewById(R.id.btnNumber6);
		mbtnNumber6.setTypeface(strUtil.setFont(this, 5));
		mbtnNumber6.setOnClickListener(mClickListener);

		mbtnNumber7 = (Button) findViewById(R.id.btnNumber7);
		mbtnNumber7.setTypeface(strUtil.setFont(this, 5));
		mbtnNumber7.setOnClickListener(mClickListener);

		mbtnNumber8 = (Button) findViewById(R.id.btnNumber8);
		mbtnNumber8.setTypeface(strUtil.setFont(this, 5));
		mbtnNumber8.setOnClickListener(mClickListener);

		mbtnNumber9 = (Button) findViewById(R.id.btnNumber9);
		mbtnNumber9.setTypeface(strUtil.setFont(this, 5));
		mbtnNumber9.setOnClickListener(mClickListener);

		mbtnNumber0 = (Button) findViewById(R.id.btnNumber0);
		mbtnNumber0.setTypeface(strUtil.setFont(this, 5));
		mbtnNumber0.setOnClickListener(mClickListener);

		mbtnCancel = (Button) findViewById(R.id.btnCancel);
		mbtnCancel.setTypeface(strUtil.setFont(this, 5));
		mbtnCancel.setOnClickListener(mClickListener);

		mibbackkey = (ImageButton) findViewById(R.id.ibbackkey);
		mibbackkey.setOnClickListener(mClickListener);

		minputboxayout1 = (RelativeLayout) findViewById(R.id.inputboxayout1);
		minputboxayout2 = (RelativeLayout) findViewById(R.id.inputboxayout2);

		// 1st Number
		mivIndicate[0] = (ImageView) findViewById(R.id.ivIndicate0);
		mivIndicate[1] = (ImageView) findViewById(R.id.ivIndicate1);
		mivIndicate[2] = (ImageView) findViewById(R.id.ivIndicate2);
		mivIndicate[3] = (ImageView) findViewById(R.id.ivIndicate3);
		mivIndicate[4] = (ImageView) findViewById(R.id.ivIndicate4);
		mivIndicate[5] = (ImageView) findViewById(R.id.ivIndicate5);
		mivIndicate[6] = (ImageView) findViewById(R.id.ivIndicate6);
		mivIndicate[7] = (ImageView) findViewById(R.id.ivIndicate7);
		mivIndicate[8] = (ImageView) findViewById(R.id.ivIndicate8);
		mivIndicate[9] = (ImageView) findViewById(R.id.ivIndicate9);
		mivIndicate[10] = (ImageView) findViewById(R.id.ivIndicate10);
		mivIndicate[11] = (ImageView) findViewById(R.id.ivIndicate11);

		// 2nd Number
		miv2Indicate[0] = (ImageView) findViewById(R.id.iv2Indicate0);
		miv2Indicate[1] = (ImageView) findViewById(R.id.iv2Indicate1);
		miv2Indicate[2] = (ImageView) findViewById(R.id.iv2Indicate2);
		miv2Indicate[3] = (ImageView) findViewById(R.id.iv2Indicate3);
		miv2Indicate[4] = (ImageView) findViewById(R.id.iv2Indicate4);
		miv2Indicate[5] = (ImageView) findViewById(R.id.iv2Indicate5);
		miv2Indicate[6] = (ImageView) findViewById(R.id.iv2Indicate6);
		miv2Indicate[7] = (ImageView) findViewById(R.id.iv2Indicate7);
		miv2Indicate[8] = (ImageView) findViewById(R.id.iv2Indicate8);
		miv2Indicate[9] = (ImageView) findViewById(R.id.iv2Indicate9);
		miv2Indicate[10] = (ImageView) findViewById(R.id.iv2Indicate10);
		miv2Indicate[11] = (ImageView) findViewById(R.id.iv2Indicate11);

		// 1st ImageData
		mIndicatelayout[0] = (RelativeLayout) findViewById(R.id.Indicatelayout0);
		mIndicatelayout[1] = (RelativeLayout) findViewById(R.id.Indicatelayout1);
		mIndicatelayout[2] = (RelativeLayout) findViewById(R.id.Indicatelayout2);
		mIndicatelayout[3] = (RelativeLayout) findViewById(R.id.Indicatelayout3);
		mIndicatelayout[4] = (RelativeLayout) findViewById(R.id.Indicatelayout4);
		mIndicatelayout[5] = (RelativeLayout) findViewById(R.id.Indicatelayout5);
		mIndicatelayout[6] = (RelativeLayout) findViewById(R.id.Indicatelayout6);
		mIndicatelayout[7] = (RelativeLayout) findViewById(R.id.Indicatelayout7);
		mIndicatelayout[8] = (RelativeLayout) findViewById(R.id.Indicatelayout8);
		mIndicatelayout[9] = (RelativeLayout) findViewById(R.id.Indicatelayout9);
		mIndicatelayout[10] = (RelativeLayout) findViewById(R.id.Indicatelayout10);
		mIndicatelayout[11] = (RelativeLayout) findViewById(R.id.Indicatelayout11);

		// 2nd ImageData
		mIndicate2layout[0] = (RelativeLayout) findViewById(R.id.Indicate2layout0);
		mIndicate2layout[1] = (RelativeLayout) findViewById(R.id.Indicate2layout1);
		mIndicate2layout[2] = (RelativeLayout) findViewById(R.id.Indicate2layout2);
		mIndicate2layout[3] = (RelativeLayout) findViewById(R.id.Indicate2layout3);
		mIndicate2layout[4] = (RelativeLayout) findViewById(R.id.Indicate2layout4);
		mIndicate2layout[5] = (RelativeLayout) findViewById(R.id.Indicate2layout5);
		mIndicate2layout[6] = (RelativeLayout) findViewById(R.id.Indicate2layout6);
		mIndicate2layout[7] = (RelativeLayout) findViewById(R.id.Indicate2layout7);
		mIndicate2layout[8] = (RelativeLayout) findViewById(R.id.Indicate2layout8);
		mIndicate2layout[9] = (RelativeLayout) findViewById(R.id.Indicate2layout9);
		mIndicate2layout[10] = (RelativeLayout) findViewById(R.id.Indicate2layout10);
		mIndicate2layout[11] = (RelativeLayout) findViewById(R.id.Indicate2layout11);

		mAIndicatelayout  = (LinearLayout) findViewById(R.id.Indicatelayout);
		mAIndicate2layout = (LinearLayout) findViewById(R.id.Indicate2layout);
		minputlayout1 = (LinearLayout) findViewById(R.id.inputlayout1);
		minputlayout2 = (LinearLayout) findViewById(R.id.inputlayout2);
		minputbuttonlayout = (LinearLayout) findViewById(R.id.inputbuttonlayout);
		mbtnNext = (Button) findViewById(R.id.btnNext);
		mtxtErrSubcribe = (TextViewPlus) findViewById(R.id.txtErrSubcribe);
		mtxtInputTitle1 = (TextViewPlus) findViewById(R.id.txtInputTitle1);
		mtxtInputhint = (TextViewPlus) findViewById(R.id.txtInputhint);

		mBtnConfirm = (Button)findViewById(R.id.btn_confirm);

		// Next ends a set-mode first entry of 4 to 11 digits by hand; a 12-digit entry advances on
		// its own.
		mbtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET)
					{
						if(mcurIndex == 0)
						{
							setPassInAgain();
						}
					}
				}
				catch(Exception e)
				{}
			}
		});

		// Confirm is shown only after the two set-mode entries match, and it closes the screen as
		// a completed set.
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET
							&& mcurIndex == 1)
					{
						finishActivity(GlobalConstants.LOCK_PASSWORD_FINISH_MODE_SET_COMPLETED);
					}
				}
				catch(Exception e)
				{}
			}
		});

		mPreference = ((Application)getApplication()).mPreference;

		// number of dots shown initially
		int iInitLength = MIN_NUM;

		if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE
				|| currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_CHANGE)
		{
			minputlayout2.setVisibility(View.GONE);
			mBtnConfirm.setVisibility(View.GONE);
			mbtnNext.setVisibility(View.GONE);
			mtxtErrSubcribe.setVisibility(View.INVISIBLE);
			mtxtInputTitle1.setText(R.string.setting_pchecktitle);
			setChangePass(false);
			mcurIndex = 0;

			// Verify and change modes size both rows to the stored PIN length, raised to MIN_NUM
			// if shorter; a stored 6-digit PIN gives six dots and a width of
			// IndicatelayoutWidth[5] = 186 before scaling.
			mLenMax = mPreference.getLen_PREF_KEY_LOCK_PASS();

			if(mLenMax < MIN_NUM)
				mLenMax = MIN_NUM;

			iInitLength = mLenMax;

			if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_CHANGE) {
				// Captured so that backing out of a change keeps the existing lock in
				// finishActivity.
				originLength = mPreference.getLen_PREF_KEY_LOCK_PASS();
				IsOrigin = mPreference.Use_PREF_KEY_LOCK_PASS();
			}
		}
		else if(currentDisplayMode == GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET)
		{
			setInitInputToSet(false);
		}

		int iInit0 = 0;
		int iInit1 = 1;

		refreshProgressDot(0, iInit0, iInitLength, false);
		refreshProgressDot(0, iInit1, iInitLength, false);

		// Both rows start at the width for the initial dot count: 122 units for the four dots of
		// set mode.
		mAIndicatelayout.getLayoutParams().width = (int)(doorGlobal.scale * IndicatelayoutWidth[iInitLength-1]);
		mAIndicatelayout.requestLayout();

		mAIndicate2layout.getLayoutParams().width = (int)(doorGlobal.scale * IndicatelayoutWidth[iInitLength-1]);
		mAIndicate2layout.requestLayout();
	}

   @Override
	protected void onDestroy() {
		// Clears the static reference so it does not point at a destroyed activity.
		MY_ACTIVITY = null;

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Records this class as the last paused screen in shared global state, and closes any
		// dialog so none stays open over a paused activity.
		doorGlobal.RESUM_CLASS_NAME_PAUSE = appLockPasswordInputActivity.class.getSimpleName();

		ClosePopUpDialog();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Records this class as the last resumed screen in shared global state.
		doorGlobal.RESUM_CLASS_NAME_RESUME = appLockPasswordInputActivity.class.getSimpleName();


		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);
	}
}
