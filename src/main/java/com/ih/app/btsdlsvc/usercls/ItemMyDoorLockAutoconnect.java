/*
 * Row for one door lock showing its name and an auto-connect check box. setData stores the ids and
 * installs a listener that reports each check change to the caller. The caller can then call
 * askChange to send the new state to the server through DoorLockPut.
 */
package com.ih.app.btsdlsvc.usercls;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.DoorLockPut;

public class ItemMyDoorLockAutoconnect extends LinearLayout {
	private String _userId;
	private String _thingId;

	private TextView txtName;
	private CheckBox checkConn;

	public ItemMyDoorLockAutoconnect(Activity act) {
		super(act);

		LayoutInflater vi = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.item_doorlock_auto_connect, this, true);
		
		assignProperties();
	}
	
	private void assignProperties() {
		txtName = (TextView)findViewById(R.id.txtName);
		checkConn = (CheckBox)findViewById(R.id.checkConn);
	}
	
	public void askChange(boolean checked, OnResultListener<DoorLockPut.Result> callback) {
		// Sends the thing id, the user id, the name currently shown and the flag as a yes/no
		// value. The outcome goes only to callback; this row does not change its check box itself.
		DoorLockPut.ask(getThingId(), _userId, txtName.getText().toString(), RestHelper.toYesNo(checked), callback);
	}

	public String getThingId() {
		return _thingId;
	}

	public void setChecked(boolean checked) {
		checkConn.setChecked(checked);
	}
	
	public static interface OnClickPushNotificationCheckBox {
		public void onClickCheckBoxInItem(ItemMyDoorLockAutoconnect item, boolean isChecked);
	}
	
	public void setData(String thingId, String userId, String name, boolean isConnect, final OnClickPushNotificationCheckBox listener) 
	{
		_thingId = thingId;
		_userId = userId;

		txtName.setText(name);
		// Runs before the new listener is attached, so on a freshly built row the initial state is
		// not reported as a click.
		setChecked(isConnect);
		
		checkConn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				listener.onClickCheckBoxInItem(ItemMyDoorLockAutoconnect.this, isChecked);
			}
		});
	}
}
