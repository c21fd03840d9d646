/*
 * Shows one of the user's door locks with its title, registered-person count and a push alarm
 * toggle, and opens screens to rename the lock or edit its registered persons. setData must run
 * first, because it stores the user id, thing id and push state that the click handlers use. The
 * toggle looks the lock up in Interfaces by thing id and sends the opposite state through UserPut.
 * It updates the stored state and the toggle image only when the call succeeds.
 */
package com.ih.app.btsdlsvc.usercls;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ih.app.btsdlsvc.Interfaces;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.activity.BaseActivity;
import com.ih.app.btsdlsvc.activity.ChangeNamesActivity;
import com.ih.app.btsdlsvc.activity.regPersonInfoEditAcitivty;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.UserPut;
import com.ih.app.btsdlsvc.util.LogDebug;

public class ItemMyDoorLock extends RelativeLayout {
	/**
	 * Log tag built from the class's canonical name.
	 */
	private final String TAG = ItemMyDoorLock.class.getCanonicalName();
	private BaseActivity _activity;

	private TextView txtTitle;
	private TextView txtRegPersonCount;
	private ImageButton ibRecMessgeSwitch;

	
	private String _userId;
	private String _thingId;	
	private boolean _pushOn;

	public ItemMyDoorLock(BaseActivity act) {
		super(act);
		_activity = act;

		LayoutInflater vi = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.item_my_doorlock, this, true);
		
		assignProperties();
	}

	private void assignProperties() {
		
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtRegPersonCount = (TextView)findViewById(R.id.txtRegPersonCount);
		ibRecMessgeSwitch = (ImageButton)findViewById(R.id.ibRecMessgeSwitch);
		
		ImageButton buttonDoorNickName = (ImageButton)findViewById(R.id.ibNickName);
		ImageButton buttonRegPersonInfo = (ImageButton)findViewById(R.id.ibRegPersonInfo);		

				
		buttonDoorNickName.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { 
				callChangeNameActivity();
			}
		});
		buttonRegPersonInfo.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { 
				callEditUserListActivity();
			}
		});
		ibRecMessgeSwitch.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { 
				// Always asks for the inverse of the last confirmed state, so after a failed call
				// the next tap retries the same change.
				changePushAlarmState(!_pushOn);
			}
		});		
	}
	
	private void callChangeNameActivity() 
	{
		Intent intent = new Intent(_activity,ChangeNamesActivity.class);
		// ChangeNamesActivity receives the thing id through a static field, so the field is set
		// before the activity starts. Its result comes back to the hosting activity under request
		// code 101.
		ChangeNamesActivity.ParameterThingId = _thingId;
		_activity.startActivityForResult(intent, 101);
		_activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
	}
	
	private void callEditUserListActivity() 
	{
		Intent intent = new Intent(_activity, regPersonInfoEditAcitivty.class);
		// Both ids travel through static fields of regPersonInfoEditAcitivty and are set before
		// the start. Results come back under request code 99.
		regPersonInfoEditAcitivty.ParameterThingId = _thingId;
		regPersonInfoEditAcitivty.ParameterUserId = _userId;
		_activity.startActivityForResult(intent, 99);
		_activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
	}

	
	private void changePushButtonState(boolean pushOn) {
		ibRecMessgeSwitch.setImageResource(pushOn ? R.drawable.com_toggle_bt_on : R.drawable.com_toggle_bt_off);
	}

	private void lockComponents() {
		ibRecMessgeSwitch.setEnabled(false);
	}
	
	private void unlockComponents() {
		ibRecMessgeSwitch.setEnabled(true);
	}	

	protected void changePushAlarmState(final boolean pushOn) {
		// A null result means no connected device entry matches the thing id. In that case a toast
		// tells the user the alarm cannot change, and no request is sent.
		ConnectedDevItem device = Interfaces.getDoorLockWithThingId(_thingId);				
		if (device == null) {
			
			// a Toast needs a Looper, so show it on the UI thread
			_activity.runOnUiThread(new Runnable() {
				@Override public void run() {
					Toast.makeText(_activity.getContext(), "You cannot change push alarm state on Virtual Doorlock", Toast.LENGTH_SHORT).show();					
				}
			});	
			
			return; }
		
		RestHelper.beginProgressDialog(_activity);
		
		// The toggle is disabled while the request is pending, so a second tap cannot send a
		// competing change. Both callbacks re-enable it.
		lockComponents();
		// The user id sent comes from the device entry, not from _userId, and RestHelper.toYesNo
		// converts pushOn into a yes/no value.
		UserPut.ask(device.getUserId(), RestHelper.toYesNo(pushOn), null, null, new OnResultListener<UserPut.Result>() {
			@Override public void onSuccess(UserPut.Result response) {
				_pushOn = pushOn;						
				changePushButtonState(pushOn);
				unlockComponents();
			}

			@Override public void onFailure(UserPut.Result response) {
				// On failure _pushOn and the image keep their previous values, so the toggle still
				// shows the last confirmed state.
				_activity.showPopup(_activity.getString(R.string.network_err_context));
				unlockComponents();
			}	
		});
	}	

	public void setData(String userId, String thingId, String title, String userCount, boolean pushOn) 
	{
		// The thing id is required because every handler in this row works by it; userId and title
		// are not checked.
		if(thingId==null || thingId.isEmpty()) {
			throw new RuntimeException("thngId is null or empty");
		}
		
		_userId = userId;
		_thingId = thingId;
		_pushOn = pushOn;

		txtTitle.setText(title);
		
		LogDebug.logi(TAG,"Message : " + String.format(_activity.getResources().getString(R.string.person_count), userCount));
		
		LogDebug.logi(TAG,"userCounts : " + userCount);
		// person_count is a format string that receives userCount as its argument. The same text
		// is logged just above.
		txtRegPersonCount.setText(String.format(_activity.getResources().getString(R.string.person_count), userCount));
		
		changePushButtonState(pushOn);
	}
}
