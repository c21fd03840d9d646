/*
 * Shows up to three one-time passwords of a Bluetooth door lock and lets the user add new ones.
 * onCreate starts with a single edit row, then broadcasts ACTION_ONETIME_REQUEST for slot 1. Each
 * successful ACTION_ONETIME_RESPONSE draws that slot and requests the next, so slots are fetched
 * one at a time in order. A failed slot ends the chain and shows an add button, or the edit row
 * again when slot 1 is empty. An edit response restarts the fetch from slot 1 and reports the
 * change to the server, and a disconnect of the lock named by the MACADDRESS extra shows a dialog
 * that closes the screen.
 */
package com.ih.app.btsdlsvc.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.AlarmPost;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.ItemDoorLockPwd;
import com.ih.app.btsdlsvc.usercls.ItemDoorlockPwdEdit;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

public class oneTimePwdActivity extends BaseActivity {
    private String TAG = oneTimePwdActivity.class.getSimpleName();

    private LayoutInflater mInflater;
    /**
     * Set to 1 in onCreate as the first slot requested; the receiver takes slot numbers from its
     * intents, not from this field.
     */
    public int index = 0;
    /**
     * Number of password slots; it bounds the request chain and the size of both arrays. Slot
     * numbers start at 1, and only slots 1 and 2 pass the 0 < i < MAX_VALUE guards used to index
     * the arrays.
     */
    public static final int MAX_VALUE = 3;
    public static final int MIN_ONETIME_LEN = 4;
    private LinearLayout pwdList;
    /**
     * A single inflated add-button row, moved into and out of pwdList rather than inflated again
     * each time.
     */
    private View mAddtView;
    /**
     * Holds the disconnect alert so onPause can dismiss it.
     */
    private Dialog mDialog = null;
    private Button mbAddEdit;
    private String USERID, THINGID;
    /**
     * Edit rows by slot minus one; read when an edit fails so that row can show its failure state.
     */
    private ItemDoorlockPwdEdit[] mEdits = new ItemDoorlockPwdEdit[MAX_VALUE];
    /**
     * Last value received for each slot, by slot minus one; handed back to the edit row when its
     * edit fails.
     */
    private String mValue[] = new String[MAX_VALUE];
    private String MACADDRESS = "";
    /**
     * Taken from the INDEX extra, default 0; only exposed through getIndex here.
     */
    private int mIndex = 0;

    public int getIndex() {
        return mIndex;
    }

    private void ClosePopUpDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Builds the password rows. _size 0 gives one edit row plus a disabled add button. A null view
     * with _size 2 gives an enabled add button, while _size 1 or 3 and above adds nothing. A
     * non-null view is appended only for _size 1 to 3.
     */
    private void SetpwdList(int _size, boolean isRemove, RelativeLayout view) {
        if (isRemove) {
            LogDebug.logd(TAG, "[SetpwdList] type : " + _size);
            pwdList.removeAllViews();
        }
        // Cleared so that only calls which actually place the add row attach a click handler
        // below.
        mbAddEdit = null;
        try {
            if (_size == 0) {
                ItemDoorlockPwdEdit _itemEdit = new ItemDoorlockPwdEdit(this);
                pwdList.addView(_itemEdit);
                pwdList.addView(mAddtView);

                mbAddEdit = (Button) mAddtView.findViewById(R.id.btnadd);
                mbAddEdit.setEnabled(false);
                mEdits[0] = _itemEdit;
            } else {
                if (view == null) {
                    if (_size == 1 || _size >= MAX_VALUE)
                        return;
                    pwdList.addView(mAddtView);
                    mbAddEdit = (Button) mAddtView.findViewById(R.id.btnadd);
                    mbAddEdit.setEnabled(true);
                } else {
                    if (_size == 1) {
                        pwdList.addView(view);
                    } else if (_size == 2 || _size == MAX_VALUE) {
                        pwdList.addView(view);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mbAddEdit != null) {
            // The handler captures _size, so the slot of the new edit row depends on the call that
            // placed the button.
            mbAddEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        ItemDoorlockPwdEdit _itemEdit = new ItemDoorlockPwdEdit(oneTimePwdActivity.this);
                        // Size 0 means slot 1 is empty, so the new row is slot 1; the only other
                        // size that places a button is 2, reached when slot 2 came back empty, so
                        // the row is slot 2.
                        int index = _size == 0 ? 1 : 2;
                        _itemEdit.setData(index);

                        if (index > 0 && index < MAX_VALUE) {
                            mEdits[index - 1] = _itemEdit;
                        }
                        pwdList.addView(_itemEdit);
                        // One new row per button: it is disabled and taken out of the list, and
                        // only a later SetpwdList call brings it back.
                        mbAddEdit.setEnabled(false);
                        pwdList.removeView(mAddtView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void registerBroadCast() {
        try {
            // CONNECTION_STATE carries the Bluetooth link status that is watched for a disconnect
            // of this lock.
            IntentFilter _ft = new IntentFilter("ACTION_ONETIME_RESPONSE");
            _ft.addAction("ACTION_ONETIME_EDIT_RESPONSE");
            _ft.addAction("CONNECTION_STATE");

            // From Android 13 the export flag can be passed; not exported limits the receiver to
            // broadcasts from this app or the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mReceiver, _ft, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mReceiver, _ft);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            CommonUtil.hideSoftKeyboard(this);
            // Pairs with the registration in onCreate; the catch absorbs the exception
            // unregisterReceiver throws when the receiver is not registered.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records this screen as the last one paused in the shared doorGlobal state.
        doorGlobal.RESUM_CLASS_NAME_PAUSE = oneTimePwdActivity.class.getSimpleName();
        CommonUtil.hideSoftKeyboard(this);
        // Dismissed here so a disconnect dialog does not outlive the visible screen.
        ClosePopUpDialog();
    }

    private Context mContext;

    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        // Lets this screen appear over the lock screen and turn the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_onetimepwd);

        setActionBarStyle();

        mInflater = LayoutInflater.from(this);
        pwdList = (LinearLayout) findViewById(R.id.pwdList);
        Intent intent = getIntent();
        if (intent != null) {
            USERID = intent.getStringExtra("USERID");
            THINGID = intent.getStringExtra("THINGID");
            MACADDRESS = intent.getStringExtra("MACADDRESS");
            mIndex = intent.getIntExtra("INDEX", 0);
        }
        // Inflated without a parent so SetpwdList can add it to pwdList later.
        mAddtView = mInflater.inflate(R.layout.item_doorlock_onetimepwd_add, null);
        // Layout before any response arrives: one empty edit row and a disabled add button.
        SetpwdList(0, false, null);

        index = 1;
        try {
            // Drops any earlier registration of this receiver first; the catch covers the usual
            // case where none exists.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerBroadCast();
        // Starts the chain with slot 1; later slots are requested from the receiver.
        sendOneTimePwdReqest(index);
    }

    private void sendOneTimePwdReqest(int index) {
        Intent intent = new Intent("ACTION_ONETIME_REQUEST");
        // Restricting delivery to this package keeps the request, with the lock address, inside
        // the app.
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("INDEX", index);
        intent.putExtra("ADDRESS", MACADDRESS);
        getActivity().sendBroadcast(intent);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the action is logged; the extras may carry the one-time password
            LogDebug.logi(TAG, "[mReceiver] intent : " + action);

            if (action.equals("ACTION_ONETIME_RESPONSE")) {
                int _result = intent.getIntExtra("RESULT", 0);
                int i = intent.getIntExtra("INDEX", 0);
                // The value is read only for a positive result; a negative result still takes the
                // success branch below, with an empty value.
                final String _value = _result > 0 ? intent.getStringExtra("VALUE") : "";

                if (_result != 0) {
                    // Requests the next slot before drawing this one. Responses for slots 1 and 2
                    // each request one more, while slot 3 requests nothing, so one start leads to
                    // at most three requests.
                    if (i < MAX_VALUE) {
                        sendOneTimePwdReqest(i + 1);
                    }
                    ItemDoorLockPwd _itemText = new ItemDoorLockPwd(oneTimePwdActivity.this);
                    _itemText.setData(i, _value);

                    if (i > 0 && i < MAX_VALUE) {
                        mValue[i - 1] = _value;
                    }
                    LogDebug.logd(TAG, "[mReceiver] ONETIMEPWD_RESPONSE : " + i);
                    // Slot 1 clears the list, replacing the initial edit row, and each later slot
                    // appends its row. Successes for slots 1, 2 and 3 leave three rows and no add
                    // button.
                    SetpwdList(i, i == 1, _itemText);
                } else {
                    LogDebug.logd(TAG, "[mReceiver] result 0 : " + i + "/" + _value);
                    // An empty slot ends the chain. Slot 1 empty rebuilds the list as an edit row
                    // plus a disabled add button, slot 2 empty appends an enabled add button after
                    // row 1, and slot 3 empty changes nothing.
                    SetpwdList(i == 1 ? 0 : i, i == 1, null);
                }
            } else if (action.equals("ACTION_ONETIME_EDIT_RESPONSE")) {
                int _result = intent.getIntExtra("RESULT", 0);
                int _type = intent.getIntExtra("TYPE", 0);
                int index = intent.getIntExtra("INDEX", 0);

                // Only RESULT 1 counts as success; TYPE 2 marks a deletion, and any other type an
                // added password.
                if (_result == 1) {
                    Toast.makeText(getContext(),
                            _type == 2 ? R.string.onetimepwd_send_delexplain : R.string.onetimepwd_send_explain,
                            Toast.LENGTH_LONG).show();
                    // Refetches from slot 1 so the list shows the lock's values after the change.
                    sendOneTimePwdReqest(1);
                    setToServerPost(_type == 2);
                } else {
                    Context _context = getContext();
                    if (_type == 2) {
                        Toast.makeText(_context, R.string.onetimepwd_sendfail_delexplain,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(_context, R.string.onetimepwd_sendfail_explain,
                                Toast.LENGTH_LONG).show();
                        // Only a failed add marks its edit row, and only for slots 1 and 2, which
                        // have entries in the arrays.
                        if (index > 0 && index < MAX_VALUE) {
                            if (mEdits[index - 1] != null) {
                                mEdits[index - 1].setDisplayFailMent(true, mValue[index - 1]);
                            }
                        }
                    }
                }
            } else if (action.equals("CONNECTION_STATE")) {
                final String status = intent.getStringExtra("STATUS");
                final BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                // Reacts only to an ACL disconnect of this screen's lock; the address comparison
                // ignores case.
                if (status != null && status.equals("android.bluetooth.device.action.ACL_DISCONNECTED")
                        && device != null && device.getAddress().equalsIgnoreCase(MACADDRESS)) {
                    LogDebug.logd(TAG, "[mReceiver] INTENT_ACTION_NAME_CONNECTION_STATE : " + MACADDRESS + "/" + status);

                    try {
                        // Kept in mDialog so onPause can dismiss it; confirming closes the screen.
                        mDialog = CommonUtil.callWarningDoAlertDialog(oneTimePwdActivity.this, getLayoutInflater(),
                                getText(R.string.NoticeMsgTitle),
                                getText(R.string.main_ddl_status_disconnect),
                                getText(R.string.confirm),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @SuppressLint("WrongConstant")
    private void setActionBarStyle() {
        ActionBar _ab = getSupportActionBar();

        _ab.setDisplayShowTitleEnabled(false);
        _ab.setDisplayHomeAsUpEnabled(true);
        _ab.setDisplayShowHomeEnabled(false);
        _ab.setElevation(3);
        _ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));

        @SuppressLint("WrongConstant") View _cabView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
        _ab.setCustomView(_cabView);

        TextViewPlus _txtCaption = (TextViewPlus) _cabView.findViewById(R.id.txtCaption);
        _txtCaption.setText(getText(R.string.onetimepwd_subtitle));

        ImageButton _ibBack = (ImageButton) _cabView.findViewById(R.id.ibBack);
        ImageButton _ibSetting = (ImageButton) _cabView.findViewById(R.id.ibSetting);

        _txtCaption.setTypeface(strUtil.setFont(this, 6));

        _ibBack.setVisibility(View.VISIBLE);
        // The settings button keeps its space in the bar but is hidden on this screen.
        _ibSetting.setVisibility(View.INVISIBLE);

        _ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void setToServerPost(boolean isDelete) {
        // Shows a progress dialog while the alarm post is sent.
        RestHelper.beginProgressDialog(this);
        // Posts an OTP alarm for this thing and user, as a key deletion or a key addition; both
        // callbacks only log.
        AlarmPost.ask(THINGID, USERID,
                isDelete ? AlarmPost.AlarmDstnct.KEY_DEL : AlarmPost.AlarmDstnct.KEY_ADD,
                AlarmPost.AlarmType.NORMAL, AlarmPost.AlarmObject.OTP,

                new OnResultListener<AlarmPost.Result>() {
                    @Override
                    public void onSuccess(AlarmPost.Result result) {
                        LogDebug.logd(TAG, "onSuccess()");
                    }

                    @Override
                    public void onFailure(AlarmPost.Result result) {
                        LogDebug.logi(TAG, "[setToServerPost] onFailure()");
                    }
                });
    }
}
