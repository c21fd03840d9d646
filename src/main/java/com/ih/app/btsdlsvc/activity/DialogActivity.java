/*
 * Shows a notification's title, message and time in a dialog-styled screen, first from the
 * launching intent's extras and then from each "NEW_MESSAGE" broadcast received while it is in the
 * foreground, which replaces the text. The receiver is registered in onResume, not exported on
 * Android 13 and later, and unregistered in onDestroy. Because onPause calls finish, leaving the
 * screen closes it instead of keeping it in the back stack.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.util.LogDebug;

public class DialogActivity  extends Activity {

    public final String TAG = DialogActivity.class.getCanonicalName();

    private LinearLayout layout = null;
    public TextView tvTitle;
    public TextView tvContent;
    public TextView tvClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        tvTitle 	= (TextView) findViewById(R.id.popup_title);
        tvContent 	= (TextView) findViewById(R.id.popup_content);
        tvClose 	= (TextView) findViewById(R.id.popup_bt_close);

        tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent getintent = getIntent();
        String title = getintent.getStringExtra(GlobalConstants.INTENT_EXTRA_NAME_NOTIFICATION_TITLE);
        String message = getintent.getStringExtra(GlobalConstants.INTENT_EXTRA_NAME_NOTIFICATION_MESSAGE);
        String time = getintent.getStringExtra(GlobalConstants.INTENT_EXTRA_NAME_NOTIFICATION_TIME);

        tvTitle.setText(title);
        // String concatenation turns a missing extra into the text "null", so a launch without a
        // message still shows its time line.
        tvContent.setText(message + "\n" + time);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    protected void onResume() {

        // Registering here means messages arrive only while the screen is resumed, and pausing
        // finishes the activity before onDestroy unregisters.
        IntentFilter filter = new IntentFilter("NEW_MESSAGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

        super.onResume();
    }

    /**
     * Overwrites the shown title and content in place, so only the latest message stays visible.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogDebug.loge(TAG, "[onReceive] action : " + action);

            if( action.equals("NEW_MESSAGE") )
            {
                String title = intent.getStringExtra(GlobalConstants.INTENT_EXTRA_NAME_NOTIFICATION_TITLE);
                String message = intent.getStringExtra(GlobalConstants.INTENT_EXTRA_NAME_NOTIFICATION_MESSAGE);
                String time = intent.getStringExtra(GlobalConstants.INTENT_EXTRA_NAME_NOTIFICATION_TIME);

                tvTitle.setText(title);
                tvContent.setText( message + "\n" + time);
            }
        }
    };
}
