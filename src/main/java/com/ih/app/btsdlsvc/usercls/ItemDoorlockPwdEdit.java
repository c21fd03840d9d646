/*
 * Lets the user type a new one-time password for one slot of a door lock and submit it. The nested
 * OneTimePwdlayout watches the text field through EditTextLayout. Once four or more characters are
 * typed, it reveals the edit area and enables the submit button; clearing the field resets the
 * explanation and disables the button. Submitting broadcasts the slot index, the value and the
 * door index. The button then stays disabled until setDisplayFailMent(true, ...) reports a
 * rejection and re-enables it.
 */
package com.ih.app.btsdlsvc.usercls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.activity.oneTimePwdActivity;
import com.ih.app.btsdlsvc.userwidget.EditTextLayout;

public class ItemDoorlockPwdEdit extends RelativeLayout {
	private RelativeLayout layout;
	private LinearLayout itemLayout;
	private RelativeLayout editLayout;
	private TextView mtxtstoreexplain;
	private TextView mtxtTitleNum;
	private Button mbRegEdit;
	private EditText txtOneTimePwd;  
	private String _userId;	
	/**
	 * Defaults to 1, so the store explanation stays visible until setData passes another index.
	 */
	private int index = 1;
	private int doorIndex = 0;
	private ImageButton mibEraseDoorNickName;

	public ItemDoorlockPwdEdit(Activity act) {
		super(act);

		LayoutInflater vi = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		oneTimePwdActivity oneAct = (oneTimePwdActivity)act;
		doorIndex = oneAct.getIndex();	
		vi.inflate(R.layout.item_doorlock_onetimepwd_edit, this, true);
		assignProperties(act);
	}

	private void assignProperties(Activity act) {
		itemLayout = (LinearLayout)findViewById(R.id.layoutDoorlockItem);
		layout = (RelativeLayout)findViewById(R.id.layoutDoorLockUser);
		editLayout = (RelativeLayout)findViewById(R.id.edit_layout);
		txtOneTimePwd = (EditText)findViewById(R.id.txtOneTimePwd);
		mbRegEdit = (Button)findViewById(R.id.btnEdit);	
		
		mtxtTitleNum = (TextView)findViewById(R.id.txtTitleNum);	
		mtxtstoreexplain = (TextView)findViewById(R.id.txtstoreexplain);
		mibEraseDoorNickName = (ImageButton)findViewById(R.id.ibEraseDoorNickName);
		
		// Asks the keyboard, through a private IME option, to start in English input mode.
		txtOneTimePwd.setPrivateImeOptions("defaultInputmode=english;");
		mOneTimePwdEditlayout = new OneTimePwdlayout(act, (RelativeLayout)findViewById(R.id.OneTimePwdlayout),txtOneTimePwd ,mibEraseDoorNickName);
		// Focus is requested after the watcher layout is built, so typing goes to the password
		// field at once.
		txtOneTimePwd.requestFocus();
		mbRegEdit.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				try{
					String message = txtOneTimePwd.getText().toString().trim();
					boolean bShow = sendOneTimePwdReqest(index,txtOneTimePwd.getText().toString().trim());
					// The button is disabled only when a request was actually sent. A value
					// shorter than four characters after trimming sends nothing and leaves the
					// button as it was.
					if(bShow)
						mbRegEdit.setEnabled(false);
				} catch(Exception e) {

				}			
			}
		});
		
	}
	private boolean sendOneTimePwdReqest(int Index, String value){
		// Applies the same length rule as checkText, but to the trimmed text, so "  12 " counts as
		// 2 characters and is refused.
		if(value != null && value.length() >= 4) {
			Intent i = new Intent("ACTION_ONETIME_EDIT");
			i.putExtra("INDEX", Index);
			// TYPE 1 separates this request from the TYPE 2 request that ItemDoorLockPwd sends on
			// the same action.
			i.putExtra("TYPE", 1);
			i.putExtra("VALUE", value);
			i.putExtra("DATA", doorIndex);
			i.setPackage(getContext().getPackageName());
			getContext().sendBroadcast(i);
			return true;
		} else {
			return false;
		}		
	}

	public void setData(int index) 
	{
		this.index = index;
		if(index != 1) {
			mtxtstoreexplain.setVisibility(View.GONE);
		}
	}
	
	public void setDisplayFailMent(boolean bShow, String storeValue) {	
		if(bShow) {
			mtxtstoreexplain.setText(R.string.onetimepwd_rejectexplain1);
			// The second rejection message is chosen only when the stored value equals the text
			// now in the field, e.g. a stored "1234" with "1234" typed; otherwise the first
			// message stays.
			if(storeValue != null && storeValue.length() > 0 && storeValue.equals(txtOneTimePwd.getText().toString().trim()))
				mtxtstoreexplain.setText(R.string.onetimepwd_rejectexplain2);
			mtxtstoreexplain.setTextColor(getResources().getColor(R.color.color_errtext));
			mbRegEdit.setEnabled(true);
		} else {
			mtxtstoreexplain.setText(R.string.onetimepwd_store_explain);
			mtxtstoreexplain.setTextColor(getResources().getColor(R.color.color_preinputtext));
		}
	}

	/**
	 * Field initializers run before the constructor body, so this null does not overwrite the
	 * instance assigned in assignProperties.
	 */
	private OneTimePwdlayout mOneTimePwdEditlayout = null;
	public class OneTimePwdlayout extends EditTextLayout {
		public OneTimePwdlayout(Context context, RelativeLayout layout, EditText editText,
				ImageButton button) {
			super(context, layout, editText, button);			
		}
		
		@Override
		protected boolean checkText(final String text) 
		{
			// Below four characters nothing changes, and the button keeps its state. The
			// explanation is reset and the edit area shown only while that area is hidden.
			if(text.length() >= 4) {	
				try{
					if(editLayout.getVisibility() != View.VISIBLE) {	
						setDisplayFailMent(false, null);
						editLayout.setVisibility(View.VISIBLE);
					}
					mbRegEdit.setEnabled(true);
				}catch (Exception e) {
					 e.printStackTrace();			
				}				
			}
			// Returns false for every input, including input that enabled the button.
			return false;
		}	
		
		@Override
		protected void clearText() 
		{	
			setDisplayFailMent(false, null);
			mbRegEdit.setEnabled(false);
		}
	}	
}
