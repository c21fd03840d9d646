/*
 * Displays one registered user of a door lock: a name, a formatted date and an optional selection
 * check box. setData fills the name through CommonUtil and keeps the user and thing ids, which
 * callers read back through the getters. showCheckBox switches the row between selection mode and
 * plain mode and resizes the name column to match.
 */
package com.ih.app.btsdlsvc.usercls;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.activity.BaseActivity;
import com.ih.app.btsdlsvc.activity.regPersonInfoEditAcitivty;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.util.CommonUtil;

import java.util.Date;

public class ItemDoorLockUser extends RelativeLayout {
	private RelativeLayout layout;
	private LinearLayout itemLayout;
	private TextView txtName, txtDate;
	private CheckBox checkSelection;
	private String _thngId;
	private String _userId;

	public ItemDoorLockUser(Activity act) {
		super(act);

		LayoutInflater vi = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.item_doorlock_user, this, true);
		
		assignProperties();
	}

	private void assignProperties() {
		itemLayout = (LinearLayout)findViewById(R.id.layoutDoorlockItem);
		layout = (RelativeLayout)findViewById(R.id.layoutDoorLockUser);
		
		txtName = (TextView)findViewById(R.id.txtName);
		txtDate = (TextView)findViewById(R.id.txtDate);
		
		checkSelection = (CheckBox)findViewById(R.id.checkSelection);	
		checkSelection.setEnabled(true);	
		// Rows start outside selection mode, with the check box gone and the wider name column.
		showCheckBox(false);
		
		

	}
	
	public String getThngId() {
		return _thngId;
	}
	
	public String getUserId() {
		return _userId;
	}
	
	public String getUserName() {
		// Returns the displayed text, which is the name after CommonUtil.getNameDisplay, not the
		// raw name passed to setData.
		return txtName.getText().toString();
	}
	
	public boolean isChecked() {
		return checkSelection.isChecked();
	}
	
	public void setData(String userId, String userName, String userDate, String thngId) 
	{
		_userId = userId;
		_thngId = thngId;
		
		txtName.setText(CommonUtil.getNameDisplay(userName));
		// RestHelper parses the incoming date string, and the row shows it as month.day
		// hour:minute, e.g. "03.14 09:05".
		Date date = RestHelper.getDateFromString(userDate);
        txtDate.setText(RestHelper.getFormattedDateString(date,"MM.dd HH:mm"));
	}
	
	public void showCheckBox(boolean show)
	{
		if(show)
		{
			checkSelection.setVisibility(View.VISIBLE);	
			
			try{			
				// Density is read through the static regPersonInfoEditAcitivty.mContext and
				// truncated to int, so 1.5 becomes 1. With density 2 the name column is 280 px
				// wide here and 330 px in plain mode, each with a 26 px left margin. The
				// difference of 25 units leaves room for the visible check box.
				int density = (int)BaseActivity.getDensity(regPersonInfoEditAcitivty.mContext);
				
				LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(140*density,LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(13*density,0,0,0);
				txtName.setLayoutParams(params);				
				txtName.setGravity(Gravity.CENTER_VERTICAL);			
				itemLayout.setGravity(Gravity.CENTER_VERTICAL);
			}catch (Exception e)
			{
				 e.printStackTrace();		
			}
            
		
		}
		else
		{
			checkSelection.setVisibility(View.GONE);

			try{			
				int density = (int)BaseActivity.getDensity(regPersonInfoEditAcitivty.mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(165*density,LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(13*density,0,0,0);
				txtName.setLayoutParams(params);
				txtName.setGravity(Gravity.CENTER_VERTICAL);			
				itemLayout.setGravity(Gravity.CENTER_VERTICAL);
			}catch (Exception e)
			{
				 e.printStackTrace();			 
			}							
		}
	}



}
