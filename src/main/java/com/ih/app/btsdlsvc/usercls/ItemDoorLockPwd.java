/*
 * Shows one stored one-time password row for a door lock, masked except for its first character,
 * with an edit button. The hosting oneTimePwdActivity supplies the door index at construction.
 * setData later supplies the row index and the password. The button broadcasts both, plus the door
 * index, to receivers inside this app package.
 */
package com.ih.app.btsdlsvc.usercls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.activity.oneTimePwdActivity;

public class ItemDoorLockPwd extends RelativeLayout {
	private RelativeLayout layout;
	private LinearLayout itemLayout;
	private TextView txtRevPwd,mtxtstoreexplain;
	private TextView mtxtTitleNum;
	private Button mbRegEdit;
	
	private String keepinfo="";
	private int doorIndex = 0;
	private int index = 0;
	
	/**
	 * The activity must be a oneTimePwdActivity, or the cast throws. The door index is read once
	 * here, so later changes in the activity are not seen by this row.
	 */
	public ItemDoorLockPwd(Activity act) {
		super(act);

		LayoutInflater vi = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		oneTimePwdActivity oneAct = (oneTimePwdActivity)act;
		doorIndex = oneAct.getIndex();	
		vi.inflate(R.layout.item_doorlock_onetimepwd, this, true);
		assignProperties();
	}
	
	private void assignProperties() {
		itemLayout = (LinearLayout)findViewById(R.id.layoutDoorlockItem);
		layout = (RelativeLayout)findViewById(R.id.layoutibErase);
		
		txtRevPwd = (TextView)findViewById(R.id.txtRevPwd);
		mtxtTitleNum = (TextView)findViewById(R.id.txtTitleNum);
		mtxtstoreexplain = (TextView)findViewById(R.id.txtstoreexplain);
		
		Button btnEdit = (Button)findViewById(R.id.btnEdit);
		
		btnEdit.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				try{
					// Sends the index and password stored by the last setData call; before any
					// call these are 0 and the empty string.
					sendOneTimePwdDeleteReqest(index,keepinfo);
				} catch(Exception e) {

				}			
			}
		});
		
	}
	
	/**
	 * The broadcast carries TYPE 2, while ItemDoorlockPwdEdit sends TYPE 1 on the same action, so
	 * receivers can tell the two apart. setPackage limits delivery to this app.
	 */
	private void sendOneTimePwdDeleteReqest(int Index, String value){
		Intent i = new Intent("ACTION_ONETIME_EDIT");
		i.putExtra("INDEX", Index);
		i.putExtra("TYPE", 2);
		i.putExtra("VALUE", value);
		i.putExtra("DATA", doorIndex);	
		i.setPackage(getContext().getPackageName());
		getContext().sendBroadcast(i);
	}
	
	public void setData(int index, String password) 
	{
		this.index = index;
		this.keepinfo = password;	
		// The store explanation is hidden for every row except index 1, and nothing here shows it
		// again.
		if(index != 1)
		{
			mtxtstoreexplain.setVisibility(View.GONE);
		}
		String title = "";
		if(keepinfo != null && keepinfo.length() > 0)
		{
			// show only the first character, mask the rest
			title = new String(keepinfo.substring(0, 1));
			// Appends one bullet per remaining character, so "abcd" becomes "a●●●". A null or
			// empty password leaves the title empty.
			for(int i = 1;i < keepinfo.length();i++ )
			title+="●";
			
		}		
		txtRevPwd.setText(title);
	}
}
