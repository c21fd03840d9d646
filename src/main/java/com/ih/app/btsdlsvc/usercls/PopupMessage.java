/*
 * Shows a modal message dialog with a title, text and one confirm button, optionally running a
 * callback when that button is pressed. The showError variants take the title from the app's
 * notice title string.
 */
package com.ih.app.btsdlsvc.usercls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.R;

public class PopupMessage {
	public static void showConfirm(Context context, String title, String msg) {
		showConfirm(context, title, msg, null);
	}
	
	public static void showConfirm(final Context context, String title, String msg, final Runnable onCloseDialog) {
		// The context must be an Activity, because the cast is needed to reach its layout
		// inflater; any other context throws here.
		LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.popup_dialog, null);
        
        TextView txtTitle = (TextView)dialogLayout.findViewById(R.id.popup_title);
        TextView txtMessage = (TextView)dialogLayout.findViewById(R.id.popup_content);
        Button btnOK = (Button)dialogLayout.findViewById(R.id.popup_bt_ok);        

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(dialogLayout);

        txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.BOLD); // popup_dialog에 title은 bold 처리
        txtTitle.setText(title);
        txtMessage.setText(msg);
        btnOK.setText(R.string.confirm);
        btnOK.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {                
				if (onCloseDialog != null) {
					// The callback runs before dismissal, so the dialog is still on screen when it
					// runs. Closing the dialog any other way does not run it, because it is tied
					// only to this button.
					onCloseDialog.run();
				}
				dialog.dismiss();
			}
		});
        // If showing the dialog fails, the error is printed and no dialog appears.
        try{
            dialog.show();
        } catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public static void showError(Context context, String msg) {
		showConfirm(context,
				Application.instance().getString(R.string.NoticeMsgTitle), msg);
	}

	public static void showError(Context context, String msg, Runnable onCloseDialog) {
		showConfirm(context,
				Application.instance().getString(R.string.NoticeMsgTitle), msg, onCloseDialog);
	}

}
