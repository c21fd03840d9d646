/*
 * Lets the user rename a door lock's nickname and their own user name for the thing whose id the
 * caller puts in the static ParameterThingId before starting the screen. On create, refresh asks
 * the server for the user list, picks the entry for that thing id, fills both fields and remembers
 * the original names. Confirm trims and validates the input, then tryChangeName sends it to the
 * server. On success alertAndReturn writes the names to the local database, refreshes the matching
 * slot of the shared doorGlobal.CON_DEV array, notifies widgets and shows a dialog that returns
 * RESULT_OK; on failure the fields go back to the original names.
 */
package com.ih.app.btsdlsvc.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;

import com.ih.app.btsdlsvc.Interfaces;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.UsersGet;
import com.ih.app.btsdlsvc.rest.mod.SetNames;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.PopupMessage;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;

public class ChangeNamesActivity extends BaseActivity {

	private EditText		editDoorLockName;
	private EditText		editUserName;
	private ImageButton		buttonClearDoorLockName;
	private ImageButton		buttonClearUserName;
	/**
	 * Names last loaded from or accepted by the server; confirm compares the trimmed input with
	 * them to skip a no-change request, and a failed request restores the fields from them.
	 */
	private String			originalDoorLockName;
	private String			originalUserName;
	/**
	 * Captured when confirm is pressed and read later by tryChangeName and alertAndReturn, so both
	 * must run only after the confirm handler has set them.
	 */
	private String       	_trimmedDoorLockName;
	private String       	_trimmedUserName;

	/**
	 * Static, so the caller must set it before launching; refresh matches it against each user's
	 * thngId, and SetNames uses it as the target of the rename.
	 */
	public static String ParameterThingId;
	/**
	 * Filled from the matching server user in refresh; alertAndReturn uses it to find the
	 * connected door lock, and with the initial empty value that lookup may return no device.
	 */
	private String _userId = "";
	
	public Context mContext;
	private Button mbtnConfirm;

	private                Dialog mDialog = null;
	/**
	 * Nulling the field after dismissing means a second call does nothing.
	 */
	private void ClosePopUpDialog() {
		if( mDialog != null ) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	private String TAG = "ChangeNamesActivity";

	@SuppressLint("NewApi")
	private void alertAndReturn() {
		boolean isSmartDoorLock = false;
		int icon_index = 3;
		ConnectedDevItem bleDevItem = Interfaces.getDoorLockWithUserId(_userId);
		if( bleDevItem != null ) {

			// Must come before connectedList_getAll so the reloaded rows already carry the new
			// names that the loop below matches against.
			DBManager.instance().update_nick(bleDevItem.getDBId(), _trimmedDoorLockName, _trimmedUserName);

			ArrayList<ConnectedDevItem>		ListDB;
			ConnectedDevItem            	ListTbDB;
			ListDB 		  = DBManager.instance().connectedList_getAll();

			String strMacAddress = "";
			String strUserName = "";
			LogDebug.logd(TAG ,"_trimmedDoorLockName :"+_trimmedDoorLockName);
			LogDebug.logd(TAG ,"_trimmedUserName     :"+_trimmedUserName);
			if(ListDB==null) {
			    //Nothing to do
			} else {
                LogDebug.logd(TAG ,"------------------------------------");
                for(int i = 0 ; i < ListDB.size(); i++){

                    ListTbDB = ListDB.get(i);

                    LogDebug.logd(TAG ,"MacAddress :"+ListTbDB.getAddress());
                    LogDebug.logd(TAG ,"UserName   :"+ListTbDB.getUsername());
                    LogDebug.logd(TAG ,"NickName   :"+ListTbDB.getNickName());

                    // A row matches only when both names equal the new trimmed values; if several
                    // rows match, the last one decides strMacAddress and strUserName.
                    if(ListTbDB.getNickName().equals(_trimmedDoorLockName)&&ListTbDB.getUsername().equals(_trimmedUserName)){
                        strMacAddress        = ListTbDB.getAddress();
                        strUserName        = ListTbDB.getUsername();
                        originalDoorLockName =_trimmedDoorLockName;
                        originalUserName     =_trimmedUserName;


                        // Scans slots 0 to 2 and replaces a slot whose MAC equals the row's
                        // address, ignoring case, with the reloaded row, taking its icon index and
                        // whether its F name is "SmartDoorLock".
                        for(int doorIdx = 0; doorIdx<3; doorIdx++){
                            if(doorGlobal.CON_DEV[doorIdx] != null) {
                                if (doorGlobal.CON_DEV[doorIdx].getAddress().equalsIgnoreCase(strMacAddress)) {
                                    doorGlobal.CON_DEV[doorIdx] = ListTbDB;
									icon_index = ListTbDB.getIconIndex();
									isSmartDoorLock = "SmartDoorLock".equals(ListTbDB.getFName());
                                }
                            }

                        }


                    }
                }
                LogDebug.logd(TAG ,"------------------------------------");
                LogDebug.logd(TAG , "Mac["+strMacAddress+","+strUserName+"]");

                // Runs even when no row matched, in which case both arguments are empty strings.
                DBManager.instance().update_EnterList(strMacAddress, strUserName);
            }
		}

		int msgRtId = R.string.NoticeMsgDoorNickNameChangeContext;

		// The dialog closes the screen only through its confirm button; it is kept in mDialog so
		// onPause can dismiss it.
		mDialog = CommonUtil.callWarningDoAlertDialog(this,
				getLayoutInflater(),
				getText(R.string.NoticeMsgDoorNickNameChangeTitle),
				getText(msgRtId),
				getText(R.string.confirm),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						returnToPreviousActivity();
					}
				});


        // The plain broadcast is sent on every version; Android O and later also get a widget
        // update intent carrying the new name, icon index and smart-lock flag.
        sendBroadcast(new Intent("ACTION_WIDGET_AUTOCONNECTION_SET_CHANGED"));
        // co-work process with widget
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CommonUtil.sendWidgetUpdateIntent(
					this,
					"ACTION_WIDGET_AUTOCONNECTION_SET_CHANGED",
					_trimmedDoorLockName,
                    icon_index,
                    isSmartDoorLock
            );
        }
    }

	/**
	 * Moves each cursor to the end of its field so typing continues after the existing text.
	 */
	private void fillNames(String _doorLockName, String _userName) {
        editDoorLockName.setText(_doorLockName);
        editDoorLockName.setSelection(editDoorLockName.getText().toString().length());

        editUserName.setText(_userName);
        editUserName.setSelection(editUserName.getText().toString().length());
    }

	/**
	 * Confirm stays disabled and the fields empty until the server answers. Clearing the door lock
	 * field also fires its TextWatcher, which disables confirm again. On success the first user
	 * whose thngId equals ParameterThingId fills the fields and originals; if none matches, an
	 * error is shown and the screen goes back.
	 */
	private void refresh() {
		mbtnConfirm.setEnabled(false);
	    RestHelper.beginProgressDialog(this);

		editDoorLockName.setText("");
		editUserName.setText("");
	    
		UsersGet.ask(new OnResultListener<UsersGet.Result>() {
			@Override
			public void onSuccess(UsersGet.Result result) {
				// Enabled before the search, so confirm stays enabled even when no user matches
				// and the error popup follows.
				mbtnConfirm.setEnabled(true);
				for (UsersGet.Result.User user : result.users) {
					if (user.thngId.equals(ParameterThingId)) {
						_userId = user.getUserId();
						fillNames(user.thngNickName, user.userNickName);
						originalDoorLockName = user.thngNickName;
						originalUserName = user.userNickName;
						return;
					}
				}
				showPopupAndPressBack("CN:102 General Error.");
			}

			@Override
			public void onFailure(UsersGet.Result result) {
				showPopupAndPressBack(result.resultMsg);
			}
		});
	}

	/**
	 * Hands the launching intent back unchanged with RESULT_OK; onBackPressed finishes without
	 * calling setResult, so the caller gets the default cancelled result.
	 */
	private void returnToPreviousActivity() {
	    setResult(RESULT_OK, getIntent());
	    finish();
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
	}
	
	@Override
	public void onBackPressed() {
	    finish();
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
	}
	
	/**
	 * Replaces the title with a custom view whose back button calls onBackPressed and whose
	 * settings button stays invisible but keeps its space.
	 */
	private void setActionBarStyle() {
		ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayShowHomeEnabled(false);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(false);
	    actionBar.setElevation(3.0F);

	    Drawable backgroundDrawable = new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color));
	    actionBar.setBackgroundDrawable(backgroundDrawable);
	    
	    LayoutInflater inflator = (LayoutInflater) this.getLayoutInflater();
        View v = inflator.inflate(R.layout.custom_action_bar, null);
        actionBar.setCustomView(v);
        
        TextViewPlus txtCaption = (TextViewPlus) v.findViewById(R.id.txtCaption);
        ImageButton ibBack = (ImageButton) v.findViewById(R.id.ibBack);
        ImageButton ibSetting = (ImageButton) v.findViewById(R.id.ibSetting);
        
        txtCaption.setTypeface(strUtil.setFont(this, 6));
        ibBack.setVisibility(View.VISIBLE);
        ibSetting.setVisibility(View.INVISIBLE);
        ibBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {onBackPressed();}
		});
        
        txtCaption.setText(getText(R.string.NoticeMsgDoorNickNameChangeTitle));
	}
	
	/**
	 * Validation runs in a fixed order and stops at the first failed rule: unchanged names, empty
	 * door lock name, door lock name used by another registered slot, empty user name, then user
	 * name equal to door lock name.
	 */
	private void setButtoncliock() {
		buttonClearDoorLockName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editDoorLockName.setText("");
			}
		});
		
		buttonClearUserName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editUserName.setText("");
			}
		});
		
		mbtnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Trimming means surrounding spaces alone are not a change: with the original
				// "Front", the input " Front " returns early and sends no request.
				_trimmedDoorLockName = editDoorLockName.getText().toString().trim();
				_trimmedUserName = editUserName.getText().toString().trim();

				if( _trimmedDoorLockName.equals(originalDoorLockName) &&
					_trimmedUserName.equals(originalUserName))
				{
				    return;
				}

				if( _trimmedDoorLockName.equals(""))
				{
					PopupMessage.showError(ChangeNamesActivity.this, getString(R.string.empty_doorlock_name));
					return;
				}

				// show an error when the door lock name is already used by a registered door
				if( !_trimmedDoorLockName.equals(originalDoorLockName) )
				{
					// Runs only when the door lock name changed, so keeping the current name never
					// clashes with the lock's own slot; slots with an empty MAC entry are skipped.
					for( int i = 0; i < 3; i++)
					{
						if(! doorGlobal.MAC_DEVICE_MAC[i].equals("") )
						{
							if( doorGlobal.CON_DEV[i] != null &&
								_trimmedDoorLockName.equals(doorGlobal.CON_DEV[i].getNickName()) )
							{
								String msg = String.format(getString(R.string.registration_error_same_door_name), _trimmedDoorLockName);
								PopupMessage.showError(ChangeNamesActivity.this, msg);
								return;
							}
						}
					}
				}

				if( _trimmedUserName.equals(""))
				{
					PopupMessage.showError(ChangeNamesActivity.this, getString(R.string.empty_user_name));
					return;
				}

				// prohibit setting user and door-lock names identically
				if( _trimmedUserName.equals(_trimmedDoorLockName) )
				{
					PopupMessage.showError(ChangeNamesActivity.this, getString(R.string.duplication_user_doorlock_names));
					return;
				}

				tryChangeName();
			}
		});
	}
	
	/**
	 * Only the door lock field is watched: emptying it disables confirm and any text enables it.
	 * The user name field has no watcher, so an empty user name is caught by the confirm checks
	 * instead.
	 */
	private void setEditText() {
		editDoorLockName.requestFocus();
		
		editDoorLockName.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			
			}
		});
		
		editDoorLockName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() < 1)
					setDisableDel();
				else
					setEnableDel();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	private void setEnableDel() {
		mbtnConfirm.setEnabled(true);
	}
	
	private void setDisableDel() {
		mbtnConfirm.setEnabled(false);
	}

	/**
	 * Disables confirm and starts the progress dialog before the request. On failure, two result
	 * codes compared with strings from resources get local messages and any other code shows the
	 * server's own message; the fields then return to the original names and confirm is enabled
	 * again.
	 */
	private void tryChangeName() {
		mbtnConfirm.setEnabled(false);
	    RestHelper.beginProgressDialog(this);
		SetNames.ask(ParameterThingId, _trimmedDoorLockName, _trimmedUserName, new OnResultListener<SetNames.Result>() {
			@Override
			public void onSuccess(SetNames.Result result) {
				alertAndReturn();
			}

			@Override
			public void onFailure(SetNames.Result result) {

				LogDebug.logi(TAG, "result.resultCode : " + result.resultCode);

				String msg = result.resultMsg;
				if( result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0005)) ){
					msg = mContext.getResources().getString(R.string.registration_fail_msg_use_same_name);
				}
				else if( result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0201)) ){
					msg = mContext.getResources().getString(R.string.registration_fail_msg_duplicate_nickname);
				}

				LogDebug.logi(TAG, "msg : " + msg);
				PopupMessage.showError(getContext(), msg);
				fillNames(originalDoorLockName, originalUserName);
				mbtnConfirm.setEnabled(true);
			}
		});
	}

	/**
	 * The views must be bound before the listener setup methods use them; setEnableDel turns
	 * confirm on, but refresh turns it off again until the server answers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_change_names);        
		mContext = this;
		
	    setActionBarStyle();
	    
		editDoorLockName = (EditText) findViewById(R.id.editDoorLockName);
		buttonClearDoorLockName = (ImageButton) findViewById(R.id.buttonClearDoorLockName);

		editUserName = (EditText) findViewById(R.id.editUserName);
		buttonClearUserName = (ImageButton) findViewById(R.id.buttonClearUserName);
		mbtnConfirm = (Button) findViewById(R.id.btnConfirm);
		mbtnConfirm.setTypeface(strUtil.setFont(this, 5));

		setEditText();
		setButtoncliock();	
		setEnableDel();
        refresh();
	}
	
	/**
	 * Records this class in the shared pause and resume markers and dismisses any open dialog
	 * before the window is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		doorGlobal.RESUM_CLASS_NAME_PAUSE = ChangeNamesActivity.class.getSimpleName();
		ClosePopUpDialog();
	}
	
	/**
	 * Runs the screen lock check on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		doorGlobal.RESUM_CLASS_NAME_RESUME = ChangeNamesActivity.class.getSimpleName();

		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);

		screenLock service = new screenLock(this);
		service.chckScreen();
	}
}
