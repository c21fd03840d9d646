/*
 * Title-less dialog with a transparent background that shows a progress bar, a body text and a
 * whole-number percentage, and closes itself once progress reaches the maximum. Call setMax before
 * setProgress, because the percentage divides by max. The close goes through dismissHandler 200 ms
 * later.
 */
package com.ih.app.btsdlsvc.progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;

public class ProgressPopupDialog extends Dialog {
	private double max = 0;
	private double progress = 0;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView bodyText;
	
	/**
	 * Any message this handler receives dismisses the dialog; it runs on the looper of the thread
	 * that built the dialog, where the delayed close from setProgress arrives.
	 */
	private Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismiss();
		}
	};

	public ProgressPopupDialog(Context context) {
		super(context);
		// requestWindowFeature must run before setContentView adds content, and this order keeps
		// that rule.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.progress_dialog);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		WindowManager display = (WindowManager) context.getApplicationContext().getSystemService(context.getApplicationContext().WINDOW_SERVICE);
		Point size = new Point();
		display.getDefaultDisplay().getSize(size);
		
		// The width is 90% of the display size's y value; for example, a y of 1920 gives 1728
		// pixels.
		params.width =(int) (size.y*0.9);
		getWindow().setAttributes((WindowManager.LayoutParams) params);


		bodyText = (TextView) findViewById(R.id.txtBody);
		progressText = (TextView) findViewById(R.id.txtProgress);
		progressBar = (ProgressBar) findViewById(R.id.pb_valid);

		progressText.setText("0");
	}

	/**
	 * Sets the maximum progress value; negative values are ignored.
	 */
	public void setMax(int max) {
		if (max >= 0) {
			this.max = max;
			progressBar.setMax(max);
		}
	}

	public void setBodyText(String text) {
		if (text != null) {
			bodyText.setText(text);
		}
	}

	/**
	 * Sets the current progress and shows it as a percentage; the dialog
	 * dismisses itself shortly after the maximum is reached.
	 */
	public void setProgress(int progress) {
		if (progress >= 0) {
			this.progress = progress;
			progressBar.setProgress((int) this.progress);
			// Example: max 200 and progress 50 give 50 / 200 * 100 = 25, shown as "25". The double
			// math keeps the fraction until the cast truncates, so 1 of 3 shows 33.
			int percent = (int) (this.progress / max * 100);
			progressText.setText(Integer.toString(percent));
		}
		// This check runs even when a negative argument was ignored and compares the last stored
		// progress; each call at or past max queues another delayed dismiss.
		if (this.progress >= this.max) {
			dismissHandler.sendEmptyMessageDelayed(0, 200);
		}
	}
}
