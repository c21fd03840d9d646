/*
 * Runs a three-page guide that ends by reconciling the user ids stored in a door lock with the
 * user ids the server reports, removing from the lock those the server lacks. onCreate builds the
 * pages, registers mReceiver and, when started with WITHSERVER, fills the static server_dev_List
 * through DoorLockUsersGet. Reaching the last page starts a filtered BLE scan. A connected-state
 * broadcast then starts a request phase that asks the lock for ids 1 to 8, each guarded by a 1200
 * ms timer, and queues unknown ids in del_dev_List. A delete phase follows, sending one delete
 * broadcast per queued id at one-second spacing. goBack decides between moving back a page,
 * finishing, or opening registrationCompletionActivity with the result it leaves in doorGlobal.
 */
package com.ih.app.btsdlsvc.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.DelThngItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag00;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag01;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag02;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.DoorLockUsersGet;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.PopupMessage;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.userwidget.ViewPagerCustomDuration;
import com.ih.app.btsdlsvc.util.AppProcessUtill;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class interactiveGuideDoorSyncActivity extends BaseActivity {

    /**
     * Intent extra key read in onCreate; when its value is START_WITHSERVER, the server user list
     * is reset and fetched before any lock ids arrive.
     */
    public static String START_OPTION = "START_OPTION";
    public static String START_WITHSERVER = "WITHSERVER";
    public static String ParameterUserId; //서버용 userId
    public static String ParameterThingId; //ThingId
    public static boolean isActive;
    /**
     * Static, so it is shared by every instance; the request phase fills it, the delete phase
     * walks it by ListIndex, and goBack clears it once the last page finishes.
     */
    public static ArrayList<DelThngItem> del_dev_List = new ArrayList<DelThngItem>();
    /**
     * Replaced with a new list instead of cleared in place; while it is empty the receiver queues
     * nothing, so the delete phase finishes at once with success.
     */
    public static ArrayList<DelThngItem> server_dev_List = new ArrayList<DelThngItem>();
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    public static final int MSG_DEVINFO_RSP_FAIL  = 11;
    public static final int MSG_READ_RSSI  = 12;
    private static final int MSG_NOTI_SET  = 13;
    public static final int MSG_READ_BATTERY  = 14;
    public static final int MSG_DISTROY_POPUP  = 15;
    public static final int MSG_ALREDY_REGIST_DEV  = 16;
    public static final int MSG_SET_CURRENT_TIME  = 17;
    public static final int MSG_DOOR_REG_SUCCESS = 18;
    private String TAG = interactiveGuideDoorSyncActivity.class.getSimpleName();
    private ViewPagerCustomDuration mGuidePages;
    private ViewFlipper vf_guidelist;
    private TextView mtxtGuidestep, mtxtGuidesubscribe;
    private Button mbtnNext, mGuidefaringbtn;
    private LinearLayout mbtnNextlayout;
    private Fragment mGuideFrag_00 = new Fragment();
    private Fragment mGuideFrag_01 = new Fragment();
    private Fragment mGuideFrag_02 = new Fragment();
    private TextView mtxtOvers[] = new TextView[3];
    private Fragment mGuideFrag[] = new Fragment[3];
    /**
     * -1 means no page header has been drawn yet; otherwise it holds the last page shown (0 to 2)
     * and steers goBack.
     */
    private int mPrevPostion = -1;
    private Context mContext = null;
    private ServiceConnection onService = null;
    private BluetoothDevice mDevice = null;
    private BluetoothAdapter mBtAdapter = null;
    private DBManager mDBManager = null;
    private String DevNickName = null;
    private String DevModelName = null;
    private int SelectedIconIndex = 0;
    private int SelectedColorIndex = 0;
    private Geocoder geocoder;
    private float xAtDown;
    private float xAtUp;
    Button AddDumyData_BTN = null;
    TextView message_txt = null;
    TextView txtSubText = null;
    ProgressBar pb_loading = null;
    boolean savecompleted = false;
    private ArrayList<ConnectedDevItem> dev_List = null;
    /**
     * Filled from the EXTRA_DEVICE of lock broadcasts, sent as ADDRESS with each id request and
     * passed as MAC to the completion screen.
     */
    private String Send_Max_address = "";
    private int Send_Index = 0;
    private String Send_Door_Name = "";
    private String Send_User_Name = "";
    private String Send_User_ID = "";
    private String Send_Thing_ID = "";
    private boolean FlagTestDelete = false;
    private AlertDialog mTxtDlg = null;
    private boolean bShowDlg = true;
    /**
     * One-shot guard: only the first connected-state broadcast that carries a device starts the
     * request phase.
     */
    private boolean bShowDel = true;
    /**
     * Position in del_dev_List during the delete phase; reset to 0 when that phase begins and
     * advanced by setTimerTask.
     */
    private int ListIndex = 0;
    /**
     * The id currently being deleted, built from the queued item's bytes; setTimerTask compares it
     * with the address DoorServiceUtil reports back.
     */
    private String mThngId = "";
    private Timer mTimerDelay = null;
    private TimerTask mTaskDelay;
    private ProgressDialog mDialog = null;
    private boolean IS_TEST = false;
    /**
     * True from the moment the progress dialog first shows; onPause and onResume use it to skip
     * the screen-lock check while the lock is being worked on.
     */
    private boolean isWorking = false;
    /**
     * Counts Next advances and stops at 2; the scan on the last page starts only once it has
     * reached 2.
     */
    private int mCurPageIndex = 0;
    /**
     * Set while a back action or the lock work is in progress so that onBackPressed ignores
     * further presses; goBack clears it again only when moving back a page.
     */
    private boolean GO_BACK = false;
    /**
     * Result of the last goBack call, reused when the ACL link drops so the completion screen
     * shows the same outcome.
     */
    private boolean syncresult = false;
    private String autoFlagMacAddress = "";
    private int delArrayIndex = -1;
    private int mResult = 0;
    /**
     * Makes sure the last-page branch of goBack opens the completion screen at most once, even if
     * several timers or broadcasts call it.
     */
    private boolean mCompletionPosted = false;

    /*
     * Collects the user ids stored in the door lock and deletes those the server does not know.
     * */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            // In test mode readTestArrayListDelay_01 drives the flow instead, so all lock
            // broadcasts are ignored.
            if (IS_TEST) {
                return;
            }
            if (action.equals("ti.android.ble.common.ACTION_DOOR_CONNECTION_SATE")) {
                int connectionstate = DoorServiceUtil.getGattConnectionState();
                LogDebug.logd(TAG, "onReceive >> connectionState : " + connectionstate);
                // Only the value 2 from DoorServiceUtil is acted on; any other connection state is
                // only logged.
                if (connectionstate != 2) {
                    LogDebug.logd(TAG, "RETURN >> SDLService.CONNECTION_STATE");
                    return;
                }

                LogDebug.logd(TAG, "onReceive >> action[ACTION_DOOR_CONNECTION_SATE][" + bShowDlg + "]" + " SERVICEDISCOVER_COUNT[" + BTConnectionService.mConnectRetryCount + "]");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    Send_Max_address = device.getAddress();
                }
                int status = intent.getIntExtra("STATUS", 0);

                if( !bShowDel ){
                    return;
                }

                // The request phase needs a device; a state broadcast without one leaves bShowDel
                // set so a later broadcast can still start it.
                if (device != null) {
                    if (bShowDel){
                        bShowDel = false;
                        mDoorThngReqMode = DoorThngReqTypes.DOORTHNGID_REQMODE;
                        ThngReqCnt = 1;
                        // showProDialog must run before the first send, because
                        // SendDelDeviceMessageForTimer writes its progress into mDialog.
                        del_dev_List = new ArrayList<>();
                        del_dev_List.clear();
                        showProDialog();
                        // The post-increment passes 1 and leaves ThngReqCnt at 2, so each reply
                        // handler below knows the next id to ask for.
                        SendDelDeviceMessageForTimer(DoorThngReqTypes.DOORTHNGID_REQMODE , ThngReqCnt ++);
                    }
                }
            }else if (action.equals("ti.android.ble.common.ACTION_DOOR_DOORTHNGRES")) {
                // Replies that come in outside request mode are not compared; they only reach the
                // counter check below.
                if (mDoorThngReqMode == DoorThngReqTypes.DOORTHNGID_REQMODE) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        Send_Max_address = device.getAddress();
                    }
                    String user_id = intent.getStringExtra("USER_ID");
                    byte[] thingid = intent.getByteArrayExtra("THNGOBJ");

                    boolean dev_ischk = true;
                    // An id is queued only when the server list is non-empty, the reply has a
                    // non-empty USER_ID and no server entry has that id. For example, with server
                    // ids A and B, a reply C is queued for deletion and a reply A is not.
                    if (server_dev_List != null ) {
                        if (server_dev_List.size() > 0 && user_id != null && user_id.length() > 0) {
                            for (DelThngItem ditem : server_dev_List) {
                                if (ditem.user_id.equals(user_id)) {
                                    dev_ischk = false;
                                }
                                LogDebug.logd(TAG, "[REQ] " + user_id + "/" + ditem.user_id);
                            }
                            if (dev_ischk) {
                                del_dev_List.add(new DelThngItem(thingid, user_id, 0));
                                LogDebug.logd(TAG, "[mReceiver] add : " + user_id);
                            }
                        }
                    }
                }
                // ThngReqCnt passes 8 only after the reply to request 8 (the counter is then 9),
                // so exactly eight ids are asked for before the switch to delete mode at index 0.
                if( ThngReqCnt > 8 ){
                    mDoorThngReqMode = DoorThngReqTypes.DOORTHNGID_DELMODE;
                    ListIndex = 0;
                    SendDelDeviceMessageForTimer(DoorThngReqTypes.DOORTHNGID_DELMODE , ListIndex);
                }else{
                    SendDelDeviceMessageForTimer(DoorThngReqTypes.DOORTHNGID_REQMODE , ThngReqCnt ++);
                }
            }else if ( action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

                // A dropped link ends the flow, reusing whatever result the last goBack recorded.
                goBack(syncresult);
            }
        }
    };

    /**
     * Replaces the action bar with the custom layout: caption set to the sync title, back button
     * routed to onBackPressed, settings button hidden but kept in the layout.
     */
    private void setActionBarStyle() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(3);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                R.color.custom_actionbar_bg_color)));
        View mCustomView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
        actionBar.setCustomView(mCustomView);

        TextView txtCaption = (TextViewPlus) mCustomView.findViewById(R.id.txtCaption);
        ImageButton ibBack = (ImageButton) mCustomView.findViewById(R.id.ibBack);
        ImageButton ibSetting = (ImageButton) mCustomView.findViewById(R.id.ibSetting);
        txtCaption.setTypeface(strUtil.setFont(this, 6));
        ibBack.setVisibility(View.VISIBLE);
        ibSetting.setVisibility(View.INVISIBLE);

        txtCaption.setText(getText(R.string.SyncTitle));
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive_delguide);
        LogDebug.loge(TAG, "==onCreate:()[START]==");
        mContext = this;
        // Global edit/delete flag for other screens; onDestroy clears it again.
        doorGlobal.MODE_EDIT_DEL_SETTING = true;
        GO_BACK = false;
        syncresult = false;
        autoFlagMacAddress = "";
        mResult = 0;
        doorGlobal.IS_DOOR_OPEN = false;
        delArrayIndex = -1;
        setActionBarStyle();
        mGuidePages = (ViewPagerCustomDuration) findViewById(R.id.guidePages);
        mbtnNextlayout = (LinearLayout) findViewById(R.id.btnNextlayout);
        mbtnNext = (Button) findViewById(R.id.btnNext);
        mbtnNext.setTypeface(strUtil.setFont(this, 5));
        mbtnNextlayout.setVisibility(View.VISIBLE);
        mtxtGuidestep = (TextView)findViewById(R.id.guidestep);
        mtxtGuidestep.setTypeface(strUtil.setFont(mContext, 6));
        mtxtGuidesubscribe = (TextView)findViewById(R.id.guidesubscribe);
        mGuideFrag_00 = new interactiveGuideFrag00();
        mGuideFrag[0] = mGuideFrag_00;
        // The fragments were just constructed, so their page views may not exist yet;
        // onPageChangeBottomImage reads txtOver again once each page is shown.
        if ( ((interactiveGuideFrag00)mGuideFrag_00).mPageView != null ) {
            mtxtOvers[0] = (TextView) ((interactiveGuideFrag00) mGuideFrag_00).mPageView.findViewById(R.id.txtOver);
        }
        mGuideFrag_01 = new interactiveGuideFrag01();
        mGuideFrag[1] = mGuideFrag_01;
        if ( ((interactiveGuideFrag01)mGuideFrag_01).mPageView != null ) {
            mtxtOvers[1] = (TextView) ((interactiveGuideFrag01) mGuideFrag_01).mPageView.findViewById(R.id.txtOver);
        }
        mGuideFrag_02 = new interactiveGuideFrag02();

        mGuideFrag[2] = mGuideFrag_02;
        if ( ((interactiveGuideFrag02)mGuideFrag_02).mPageView != null ) {
            mtxtOvers[2] = (TextView) ((interactiveGuideFrag02) mGuideFrag_02).mPageView.findViewById(R.id.txtOver);
        }

        for (int i = 0; i < 3; i++) {
            if (mtxtOvers[i] != null) {
                setOverBtnOnClickListener(mtxtOvers[i]);
            }
        }

        // Doubles the ViewPager's scroll animation time.
        mGuidePages.setScrollDurationFactor(2);
        frgAdapter myadapter = new frgAdapter(getSupportFragmentManager());
        mGuidePages.setAdapter(myadapter);
        mGuidePages.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                onPageChangeBottomImage(position);
            }
        });
        mGuidePages.getAdapter().notifyDataSetChanged();
        setClickButton();
        // dev_List comes from the local database and is only used by setBasicData.
        getDevList();
        bShowDlg = true;
        bShowDel = true;
        // mReceiver must be registered here because onDestroy unregisters it without a check.
        registerBroadCast();
        if (IS_TEST) {
            readTestArrayListDelay_01();
        }
        // Defaults the result to 310 (failure) until gotoregistrationCompletionActivity writes the
        // real code; showProDialog creates its dialog only while the code is not 300.
        doorGlobal.REG_DEL_DOOR_RESULT_CODE = 310;

        Intent mIntent = new Intent(getIntent());
        final String option = mIntent.getStringExtra(START_OPTION);
        LogDebug.loge(TAG, "[onCreate]:"+ option);

        // With no START_OPTION, server_dev_List keeps whatever an earlier instance or
        // refreshServerList left in it.
        if (option != null) {
            if (option.equals(START_WITHSERVER)) {
                server_dev_List = new ArrayList<DelThngItem>();
                server_dev_List.clear();
                refresh();
            }
        }

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Is Bluetooth supported on this device?
        if (mBtAdapter == null) {
            // Without a Bluetooth adapter the main lock screen is opened and setup stops here;
            // this activity is not finished.
            startActivity(new Intent(this, digitalDoorLockActivity.class));
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
            return;
        } else {
            // Is Bluetooth turned on?
            if (!mBtAdapter.isEnabled()) {
                // Turning the adapter on is requested without waiting for it; when it is already
                // on, any running scan is stopped before the guide drives its own scan.
                mBtAdapter.enable();
            } else {
                if( BTConnectionService.isScanning()){
                    BTConnectionService.stopScan();
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Ignores Back while a previous back action or the lock work (see showProDialog) is in
        // progress.
        if (GO_BACK == true){
            return;
        }
        GO_BACK = true;
        goBack(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Returns the connection service to mode 2 when the screen goes away; onResume sets mode 6
        // while it is shown.
        BTConnectionService.setConnectMode(2);
        isWorking = false;
        doorGlobal.MODE_EDIT_DEL_SETTING = false;
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records this class as the paused screen only when no lock work is running; otherwise a
        // different marker string is stored.
        doorGlobal.RESUM_CLASS_NAME_PAUSE = !isWorking ? interactiveGuideDoorSyncActivity.class.getSimpleName() : "FFSDFSDF";
    }

    @Override
    protected void onResume() {
        super.onResume();
        doorGlobal.RESUM_CLASS_NAME_RESUME = interactiveGuideDoorSyncActivity.class.getSimpleName();
        LogDebug.logd(TAG, "Resume========");
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);
        // The screen-lock check is skipped during lock work, and the home-key flag is cleared
        // instead.
        if (!isWorking) {
            new screenLock(this).chckScreen();
        }else{
            doorGlobal.HOME_KEY_CLICK = false;
        }
        BTConnectionService.setConnectMode(6);
    }

    /**
     * Redraws the step header for a page 10 ms after selection and is also called once from
     * frgAdapter for the first page. Reaching page 2 calls setNextPosition, which starts the scan
     * once enough advances have been counted.
     */
    private void onPageChangeBottomImage(final int position) {
        new Handler().postDelayed(new Runnable() {

            public void run() {
                CharSequence tmp_Msg = "";

                // Fills the step format with the 1-based page and the total; page index 1 gives
                // "2" and "3".
                tmp_Msg = String.format(getString(R.string.regdel_step), new Integer(position + 1).toString(),
                        new Integer(3).toString());

                mtxtGuidestep.setText(tmp_Msg);

                if (position == 0) {
                    tmp_Msg = mContext.getText(R.string.regdel_step1_sub);
                    // By the time a page is selected its fragment view exists, so txtOver is
                    // looked up again here; the lookup in onCreate may have found nothing.
                    mtxtOvers[0] = (TextView) ((interactiveGuideFrag00) mGuideFrag_00).mPageView.findViewById(R.id.txtOver);
                } else if (position == 1) {
                    tmp_Msg = mContext.getText(R.string.regdel_step2_sub);
                    mtxtOvers[1] = (TextView) ((interactiveGuideFrag01) mGuideFrag_01).mPageView.findViewById(R.id.txtOver);
                } else if (position == 2) {
                    tmp_Msg = mContext.getText(R.string.regdel_step3_sub);
                    mtxtOvers[2] = (TextView) ((interactiveGuideFrag02) mGuideFrag_02).mPageView.findViewById(R.id.txtOver);
                } else {
                    tmp_Msg = "";
                }

                mtxtGuidesubscribe.setText(tmp_Msg);
                // Only pages 0 to 2 get a non-empty subtitle, and only those get the
                // jump-to-last-page listener.
                if (tmp_Msg.length() > 0) {
                    if (mtxtOvers[position] != null) {
                        setOverBtnOnClickListener(mtxtOvers[position]);
                    }
                }

                mbtnNextlayout.setVisibility(View.VISIBLE);

                // goBack relies on this value to choose between finishing, moving back a page and
                // completing.
                mPrevPostion = position;
                if (position == 2) {
                    setNextPosition();
                }
            }
        }, 10);
    }

    private void setClickButton() {

        mbtnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setNextPosition();
            }
        });

    }

    /**
     * Test path: after one second it shows the progress dialog, and one second later it marks
     * every queued id as deleted (state 1) and calls goBack(false).
     */
    private void readTestArrayListDelay_01() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showProDialog();
                readTestArrayListDelay_02();
            }
        }, 1000);
    }

    private void readTestArrayListDelay_02() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                for (int i=0 ; i < del_dev_List.size() ; i++){
                    del_dev_List.get(i).Del_state = 1;
                }
                goBack(false);
            }
        }, 1000);
    }

    /**
     * Loads all connected doors from DBManager into dev_List. A missing manager or list is only
     * logged, and exceptions are printed, so dev_List can remain null.
     */
    @SuppressLint("NewApi")
    private void getDevList() {
        try {
            mDBManager = DBManager.instance();
            if (mDBManager == null) {
                LogDebug.loge(TAG, "[getDevList] mDBManager == null");
                return;
            }

            if (mDBManager != null) {

                dev_List = mDBManager.connectedList_getAll();
            }

            if (dev_List == null) {
                LogDebug.loge(TAG, "[getDevList] dev_List == null");
            } else {
                LogDebug.loge(TAG, "[getDevList] dev_List : " + dev_List.size());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the name, user name, user id and thing id of the door whose address matches
     * DEL_WORK_LOCK_MAC, resets every door's auto-open setting, then sets the auto-open flag of
     * the target door to 1 in the database.
     */
    private void setBasicData() {
        Send_Max_address = doorGlobal.DEL_WORK_LOCK_MAC;

        Send_Door_Name = "";
        Send_User_Name = "";
        Send_User_ID = "";
        Send_Thing_ID = "";
        Send_Index = doorGlobal.DEL_WORK_INDEX;
        // The comparison ignores case, and when several entries match, the last one wins.
        for (int i = 0; i < dev_List.size(); i++) {
            ConnectedDevItem item = (ConnectedDevItem) dev_List.get(i);
            if (item.getAddress().equalsIgnoreCase(doorGlobal.DEL_WORK_LOCK_MAC)) {
                Send_Door_Name = item.getNickName();
                Send_User_Name = item.getUsername();
                Send_User_ID = item.getUserId();
                Send_Thing_ID = item.getThingId();
            }
        }
        LogDebug.logd(TAG, "Send_Nic_Name  :" + Send_Door_Name);
        LogDebug.logd(TAG, "Send_User_Name :" + Send_User_Name);
        LogDebug.logd(TAG, "Send_User_ID   :" + Send_User_ID);
        LogDebug.logd(TAG, "Send_Thing_ID :" + Send_Thing_ID);
        autoFlagMacAddress = "";
        if (dev_List != null && dev_List.size() != 0) {
            for (int i = 0; i < dev_List.size(); i++) {
                ConnectedDevItem connItem = dev_List.get(i);
                LogDebug.logd(TAG, " conn[" + i + "] :" + connItem.getAddress());
                AppProcessUtill.setingAutoOpenFlag(connItem, null, false, "");
            }
        }
        // connectedMap_dev_get must return an item for DEL_WORK_LOCK_MAC; its database id is what
        // update_AutoOpenFlag takes.
        ConnectedDevItem Delitem = mDBManager.connectedMap_dev_get(doorGlobal.DEL_WORK_LOCK_MAC);
        long dev_db_id = Delitem.getDBId();

        mDBManager.update_AutoOpenFlag(dev_db_id, 1);
        if(doorGlobal.DEL_WORK_LOCK_MAC.equals(autoFlagMacAddress) || autoFlagMacAddress.equals("")){
            autoFlagMacAddress = "";
        }else{
            ConnectedDevItem Iteminfo = mDBManager.connectedMap_dev_get(autoFlagMacAddress);
            dev_db_id = Iteminfo.getDBId();
            mDBManager.update_AutoOpenFlag(dev_db_id, 0);
        }
    }

    /**
     * Fetches the lock's user list for ParameterThingId. On failure it shows a network error whose
     * dismissal runs onBackPressed, unless the activity is finishing; on success it appends the
     * users to server_dev_List.
     */
    private void refresh() {

        RestHelper.beginProgressDialog(this);
        DoorLockUsersGet.ask(interactiveGuideDoorSyncActivity.ParameterThingId, new OnResultListener<DoorLockUsersGet.Result>() {
            @Override
            public void onFailure(DoorLockUsersGet.Result result) {
                LogDebug.loge(TAG, result.resultMsg);
                try{
                    if(!isFinishing()) {
                        PopupMessage.showError(getContext(), getString(R.string.network_err_context), new Runnable() {
                            public void run() {
                                onBackPressed();
                            }
                        });
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onSuccess(DoorLockUsersGet.Result result) {
                updateServerList(result.users);
            }
        });
    }

    /**
     * Appends one DelThngItem per server user with the id's getBytes() bytes, the id string and 1
     * as the third value; users equal to ParameterUserId get the same values as the rest.
     */
    private static void updateServerList(DoorLockUsersGet.Result.User[] Users) {
        for (DoorLockUsersGet.Result.User user : Users) {
            String data = user.getUserId();
            byte[] tmp_addr = data.getBytes();
            if (user.getUserId().equals(ParameterUserId)) {
                server_dev_List.add(new DelThngItem(tmp_addr, data,1));
            }else{
                server_dev_List.add(new DelThngItem(tmp_addr, data,1));
            }
        }
    }

    /**
     * Public entry that replaces server_dev_List with a fresh list before filling it, so users
     * from earlier fetches do not remain.
     */
    public static void refreshServerList(DoorLockUsersGet.Result.User[] Users) {
        server_dev_List = new ArrayList<DelThngItem>();
        server_dev_List.clear();
        updateServerList(Users);
    }

    /**
     * Pager adapter over the three fragments built in onCreate; positions outside 0 to 2 yield
     * null.
     */
    private class frgAdapter extends FragmentPagerAdapter{

        public frgAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            if (position >= 0 && 3 > position) {
                // A ViewPager does not report its first page through onPageSelected, so the first
                // getItem call, seeing -1, draws page 0's header instead.
                if (mPrevPostion == -1) {
                    LogDebug.logd(TAG,"getItem same [" + position + "]");
                    mPrevPostion = 0;
                    onPageChangeBottomImage(mPrevPostion);
                }

                return mGuideFrag[position];
            }else
                return null;
        }
    }

    /**
     * Next-button and last-page handler. Below page 2 it moves forward one page after 10 ms. On
     * page 2, once two advances have been counted, it hides the button, turns txtOver into a back
     * link to the main lock screen and restarts a filtered scan. Either way the advance count
     * grows, up to 2.
     */
    private void setNextPosition() {
        int act_pos = mGuidePages.getCurrentItem();
        if (act_pos >= 2) {
            LogDebug.logd(TAG, "[setNextPosition] getCurrentItem(): " + mGuidePages.getCurrentItem() + ", mCurPageIndex: " + mCurPageIndex);
            // Reaching page 2 through the txtOver shortcut leaves the count below 2, so the scan
            // waits until later Next presses bring it to 2.
            if (mCurPageIndex == 2) {
                mbtnNextlayout.setVisibility(View.GONE);
                mtxtOvers[mGuidePages.getCurrentItem()].setText(R.string.regdel_step_backbutton);
                mtxtOvers[mGuidePages.getCurrentItem()].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            startdoordigitalDoorLockActivity();
                        } catch (Exception e) {
                        }
                    }
                });

                // Any running scan and connection are stopped first, so the filtered scan that
                // leads to the connected-state broadcast starts fresh.
                if(BTConnectionService.isScanning()){
                    BTConnectionService.disconnectAndStopScan();
                }
                BTConnectionService.startScanWithFilter(true);
            }
        } else {
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    mGuidePages.setCurrentItem(mGuidePages.getCurrentItem() + 1);
                }
            }, 10);
        }
        // Capped at 2, so repeated presses on the last page keep meeting the scan condition.
        if (mCurPageIndex < 2) {
            mCurPageIndex++;
        }
    }

    /**
     * Opens the main door-lock screen and finishes this one; the slide animation is applied after
     * finish.
     */
    private void startdoordigitalDoorLockActivity() {
        Intent Intent = new Intent(this, digitalDoorLockActivity.class);
        startActivity(Intent);
        this.finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
    }

    /**
     * Every txtOver link jumps straight to the last page, whatever the current page is.
     */
    private void setOverBtnOnClickListener(TextView mtxtOver) {
        mtxtOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGuidePages.setCurrentItem(2);
            }
        });
    }

    /**
     * Broadcasts a request to drop all device connections; the action name carries no package
     * prefix.
     */
    private void disConnectDevice() {
        Intent connect_intent = new Intent(
                "ACTION_DEVICE_DISCONNECT_ALL");
        sendBroadcast(connect_intent);
    }

    /**
     * Routes back navigation and completion by the last page shown. On page 0 it finishes. On page
     * 1 it moves to page 0 and allows Back again. On page 2 it runs once: after two advances it
     * disconnects, clears the queue and opens the completion screen, one second later if the
     * progress dialog is up; otherwise the result is forced to false.
     */
    private void goBack(boolean _result) {
        GO_BACK = true;
        syncresult = _result;
        LogDebug.logd(TAG, "[goBack] : " + _result);
        if (mPrevPostion == 0) {
            finish();
        } else if (mPrevPostion + 1 < 3) {
            mGuidePages.setCurrentItem(mPrevPostion - 1);
            GO_BACK = false;
        } else {
            if (mCompletionPosted) {
                return;
            }
            mCompletionPosted = true;
            if (mCurPageIndex == 2) {
                disConnectDevice();
                if (del_dev_List != null){
                    del_dev_List.clear();
                }
                // The dialog is dismissed after a one-second delay on the main looper, because
                // timer threads can call goBack too.
                if (mDialog != null && mDialog.isShowing()) {
                    final boolean result = _result;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mDialog != null && mDialog.isShowing()) {
                                try {
                                    mDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            gotoregistrationCompletionActivity(result, "");
                        }
                    }, 1000);
                    return;
                }
            } else {
                // Leaving the last page before the scan stage was reached always counts as
                // failure, whatever result the caller passed.
                _result = false;
            }
            gotoregistrationCompletionActivity(_result, "");
        }
    }

    /**
     * Runs on the UI thread because callers include Timer threads. It writes 300 and
     * REG_DEL_SUCCESS or 310 and REG_DEL_COMERR into doorGlobal, marks the door screen to open,
     * then starts registrationCompletionActivity and finishes this one.
     */
    private void gotoregistrationCompletionActivity(final boolean reg_result, String Resultreason) {
        final String error = Resultreason;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDevice != null) {
                    LogDebug.logd(TAG, "COMAND ==> write_SDL_Disconnect_Request");
                }
                if (reg_result) {
                    doorGlobal.REG_DEL_DOOR_RESULT_CODE = 300;
                    doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_SUCCESS;
                }else{
                    doorGlobal.REG_DEL_DOOR_RESULT_CODE = 310;
                    doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_COMERR;
                }
                LogDebug.logd(TAG, "[gotoregistrationCompletionActivity] : " + reg_result +"( "+doorGlobal.REG_DEL_DOOR_RESULT_CODE +"/" + doorGlobal.REG_DEL_DOOR_RESULT_REASON + ") ");
                doorGlobal.IS_DOOR_OPEN = true;

                Intent Intent = new Intent(interactiveGuideDoorSyncActivity.this,
                        registrationCompletionActivity.class);
                // The completion screen receives the sync title, the lock address, the door name,
                // the error text and the work index; Send_Door_Name and Send_Index are set only by
                // setBasicData.
                Intent.putExtra("VALUE", getText(R.string.SyncTitle));
                Intent.putExtra("MAC", Send_Max_address);
                Intent.putExtra("NICK", Send_Door_Name);
                Intent.putExtra("ERROR", error);
                Intent.putExtra("INDEX", Send_Index);
                startActivity(Intent);
                interactiveGuideDoorSyncActivity.this.finish();
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
            }
        });

    }

    /**
     * Shows an alert with the given message under the door-lock title; its confirm button only
     * closes it, and the result and error code do not change what is shown.
     */
    private void setDoorLockDelResult(String Message, boolean bresult, int errorcode){
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
        mAlertDialog.setTitle(getText(R.string.doorlock_title)).setMessage(Message).setCancelable(false)
                .setPositiveButton(getText(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = mAlertDialog.create();
        alert.show();
    }

    /**
     * Empties the stored lock slot for the main screen's CURRENT_INDEX (only 0, 1 and 2 have
     * slots) and clears the stored thing id and connection flag.
     */
    private void setDelMacAddress(){
        Preference mPref = new Preference(mContext);
        switch (digitalDoorLockActivity.CURRENT_INDEX){
            case 0:mPref.set_PREF_KEY_LOCK_INDEX_0("");break;
            case 1:mPref.set_PREF_KEY_LOCK_INDEX_1("");break;
            case 2:mPref.set_PREF_KEY_LOCK_INDEX_2("");break;
        }
        mPref.set_PREF_KEY_GEARTHNGID("");
        mPref.set_PREF_KEY_GEARCONNECTION(false);
    }

    /**
     * One second after a delete is sent, records its outcome and moves on. The item counts as
     * deleted (state 1) only when DoorServiceUtil reports the same address as mThngId with a state
     * above 0; otherwise it is marked 2. With two queued ids this sends index 0, marks it, sends
     * index 1, marks it, then ListIndex reaches 2 and goBack(true) runs.
     */
    private void setTimerTask() {
        new Handler().postDelayed(new Runnable() {

            public void run() {
                LogDebug.logd(TAG, "CommonUtils.getResultUserId() [" + DoorServiceUtil.getDeviceAddress() + "]");
                if( mThngId.equals("") == false ){
                    if( ListIndex < del_dev_List.size() ) {
                        if (mThngId.equals(DoorServiceUtil.getDeviceAddress()) && DoorServiceUtil.getDeviceState() > 0) {
                            del_dev_List.get(ListIndex).Del_state = 1;
                        } else {
                            del_dev_List.get(ListIndex).Del_state = 2;
                        }
                    }
                }
                // The index advances even when mThngId was empty, so one bad item never stalls the
                // queue.
                ListIndex++;
                if( ListIndex < del_dev_List.size() ){
                    SendDelDeviceMessageForTimer(DoorThngReqTypes.DOORTHNGID_DELMODE , ListIndex);
                }else{
                    goBack(true);
                }
            }
        }, 1000);
    }

    /**
     * REQMODE asks the lock for stored ids and compares them; DELMODE sends deletes for the queued
     * ids.
     */
    public enum DoorThngReqTypes {
        DOORTHNGID_REQMODE,
        DOORTHNGID_DELMODE
    }

    public DoorThngReqTypes mDoorThngReqMode = DoorThngReqTypes.DOORTHNGID_REQMODE;

    /**
     * Next id number to request; starts at 1 and passes 8 after the eighth request has been
     * answered.
     */
    private int ThngReqCnt = 0;
    /**
     * Single reply timer for the request phase; each new schedule or the start of delete mode
     * cancels the previous one.
     */
    private Timer CheckSyncTimerTimer = null;

    /**
     * Sends one step of the current phase. In delete mode value is only used to detect the first
     * step; the item comes from ListIndex. In request mode value is the id number to ask for.
     * mDialog must already exist, since both branches update its message.
     */
    private void SendDelDeviceMessageForTimer(final DoorThngReqTypes mThngReqMode ,int value) {
        if( mThngReqMode == DoorThngReqTypes.DOORTHNGID_DELMODE ){
            // Starting delete mode at index 0 cancels the pending reply timer so a late timeout
            // cannot end the flow with failure.
            if ( value == 0 ){
                if( CheckSyncTimerTimer != null ){
                    CheckSyncTimerTimer.cancel();
                }
            }

            // An empty queue or an index past its end means nothing remains to delete, so the flow
            // completes as a success.
            if( del_dev_List.size() == 0 || ListIndex >= del_dev_List.size() ){
                LogDebug.logd(TAG, "[SendDelDeviceMessageForTimer] " + ListIndex + "/"+ del_dev_List.size() + "/" + server_dev_List.size());
                goBack(true);
                return;
            }

            mThngId = new String(del_dev_List.get(ListIndex).thngIds);
            DelThngItem obj = del_dev_List.get(ListIndex);

            // Clears the reported address and state so setTimerTask sees only what the lock
            // reports for this delete.
            DoorServiceUtil.setDeviceAddress("");
            DoorServiceUtil.setDeviceState(0);

            LogDebug.logd(TAG, "---ListIndex[" + ListIndex + "]---");
            LogDebug.logd(TAG, "mThngId    :" + mThngId);
            LogDebug.logd(TAG, "del_dev_List.size():" + del_dev_List.size());
            doorGlobal.RELAOD_MAIN_PAGE_VIEW = true;
            // Marks the result as pending; RELAOD_MAIN_PAGE_VIEW asks the main screen to reload
            // its view.
            mResult = -1;
            LogDebug.logd(TAG, "mResult:"+mResult+"삭제");

            Intent intent = new Intent("ti.android.ble.common.ACTION_SEND_DEL_DOOR_OUT_DEVICE");
            intent.putExtra("THNGOBJ", obj.thngIds);
            intent.putExtra("MYDEVICE", false);
            intent.putExtra("USER_ID", mThngId);
            intent.putExtra("ADDRESS", "");

            // Tells the receiver of the broadcast whether this is the last delete in the batch.
            if (del_dev_List.size() - 1 == ListIndex) {
                intent.putExtra("DEL_DEVICE_LAST", true);
            } else {
                intent.putExtra("DEL_DEVICE_LAST", false);
            }
            sendBroadcast(intent);

            setTimerTask();
            mDialog.setMessage(getText(R.string.device_user_del_prog));
            LogDebug.logd(TAG, "[SendDelDeviceMessageForTimer]" + mThngId + ":" + getText(R.string.device_user_del_prog));
        }else if( mThngReqMode == DoorThngReqTypes.DOORTHNGID_REQMODE ){
            Intent intent = new Intent("ti.android.ble.common.ACTION_DEVICE_DOORTHNGREQT");
            intent.putExtra("VALUE", value);
            intent.putExtra("ADDRESS", Send_Max_address);
            sendBroadcast(intent);
            // If no reply arrives within 1200 ms, setSyncTimerTask ends the flow; a reply sends
            // the next request and replaces this timer.
            setSyncTimerTask(1200 ,value );
            mDialog.setMessage(" "+value+" ");
            LogDebug.logd(TAG, "[SendDelDeviceMessageForTimer]" + value + ":" + Send_Max_address);
        }
        LogDebug.logd(TAG, "SendDelDeviceMessage [END] ==");
    }

    /**
     * Timeout guard for one id request, run on a Timer thread. When it fires without a reply,
     * ThngReqCnt is already one past ThngCnt (the send used a post-increment), so the else branch
     * calls goBack(false) while still in request mode. For example, request 3 sets the counter to
     * 4, and a timeout then finds 4 != 3 and ThngCnt <= 8.
     */
    private void setSyncTimerTask(long time ,final int ThngCnt) {
        if( CheckSyncTimerTimer != null ){
            CheckSyncTimerTimer.cancel();
        }
        CheckSyncTimerTimer = new Timer();

        TimerTask syncTask = new TimerTask() {  // timer task 설정
            public void run() {
                LogDebug.logd(TAG, "[setSyncTimerTask] "+ThngCnt+":"+ThngReqCnt+" ("+mDoorThngReqMode+")");
                // Reached only when the counter still equals the guarded number: it asks again
                // while at most 8 and otherwise fails.
                if (ThngReqCnt == ThngCnt ){
                    if( ThngReqCnt <= 8 ){
                        SendDelDeviceMessageForTimer(DoorThngReqTypes.DOORTHNGID_REQMODE, ThngReqCnt ++);
                        return;
                    }
                    goBack(false);
                }else if(  ThngCnt <= 8  ){
                    if( mDoorThngReqMode == DoorThngReqTypes.DOORTHNGID_REQMODE ){
                        goBack(false);
                    }
                }
            }
        };//task 내용 정의
        // Each call replaces CheckSyncTimerTimer with a new Timer, so at most one reply timeout is
        // pending at a time.
        CheckSyncTimerTimer.schedule(syncTask, time);
    }

    /**
     * Asks for confirmation: Yes sends the delete for the global DEL_WORK_INDEX, No runs
     * goBack(false).
     */
    private void showDeleteDialog(final int index) {

        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        mAlertDialog.setTitle(getText(R.string.doorlock_title))
                .setMessage(getText(R.string.doorlock_delete_msg)).setCancelable(false)
                .setPositiveButton(getText(R.string.MsgYes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                SendDelDeviceMessage(doorGlobal.DEL_WORK_INDEX);
                            }
                        }).setNegativeButton(getText(R.string.MsgNo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                goBack(false);
                            }
                        });
        AlertDialog alert = mAlertDialog.create();
        alert.show();
    }

    private void SendDelDeviceMessage(int index) {
        LogDebug.logd("LYB", "SendDelDeviceMessage >> ["+index+"]");
        LogDebug.logd("COMMAND", "삭제명령 command 송신 >> ["+index+"]");
        // Clears the global delete-success flag before broadcasting, so any later check of that
        // flag reflects this delete.
        doorGlobal.BL_DEVICE_DETETE_SUCCESS = false;

        Intent intent = new Intent("ti.android.ble.common.ACTION_SEND_DEL_DOOR");
        intent.putExtra("VALUE", index);
        sendBroadcast(intent);
    }

    /**
     * Listens for connection state, scan results, id replies, tag-delete success and ACL
     * disconnects; only the connection-state, id-reply and disconnect actions are handled in
     * onReceive.
     */
    private void registerBroadCast(){
        IntentFilter filter = new IntentFilter("ti.android.ble.common.ACTION_DOOR_CONNECTION_SATE");
        filter.addAction("ti.android.ble.common.ACTION_GATT_SCAN_RESULT");
        filter.addAction("ti.android.ble.common.ACTION_DOOR_DOORTHNGRES");
        filter.addAction("ti.android.ble.common.ACTION_DATA_TAG_DELETE_ITEM_SUCCESS");
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // The overload that takes a flag exists from API 33; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Marks lock work as started (Back ignored, screen-lock check skipped) and shows or updates
     * the progress dialog with the current id. Exceptions from the dialog are printed, not
     * rethrown.
     */
    private void showProDialog() {
        GO_BACK = true;
        isWorking = true;
        try{
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (mDialog == null) {
                // A new dialog is created only while the result code is not 300; after a success
                // code nothing is shown.
                if(doorGlobal.REG_DEL_DOOR_RESULT_CODE != 300){
                    mDialog = ProgressDialog.show(this, "",mThngId+" "+
                            getText(R.string.device_user_del_prog), true);
                }
            }else{
                // An existing dialog is reused and only its message is changed.
                mDialog.setMessage(mThngId+" "+getText(R.string.device_user_del_prog));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
