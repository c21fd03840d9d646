/*
 * Runs a four-page guide that ends by pairing a Bluetooth door lock and registering it both in the
 * local database and on a server. Pages advance by buttons or swipes. Pressing the start button on
 * the last page registers two broadcast receivers and starts a filtered scan. Scan, bond and link
 * events set mDevice and a stage marker, mNowKeyValue, which is mirrored into DoorServiceUtil. The
 * Handler mHandler, also installed in DoorServiceUtil, then drives each step: a local row on
 * bonding, a trial server registration, service discovery, the lock's info report and a final
 * server call. Success and failure both reach the result screen through setGotoResultPage, which
 * acts only once per activity.
 */
package com.ih.app.btsdlsvc.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.Interfaces;
import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.Settings;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag00;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag01;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag02;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag03;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.AlarmPost;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterFinalize;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterTry;
import com.ih.app.btsdlsvc.rest.api.DoorLockUsersGet;
import com.ih.app.btsdlsvc.rest.api.UsersGet;
import com.ih.app.btsdlsvc.rest.mod.DeleteUsers;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorLockProtocol;
import com.ih.app.btsdlsvc.serviceNew.GattConnection;
import com.ih.app.btsdlsvc.serviceNew.GattUtil;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.serviceNew.RegisteredDevice;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.ButtonViewPlus;
import com.ih.app.btsdlsvc.userwidget.EditTextLayout;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.userwidget.ViewPagerCustomDuration;
import com.ih.app.btsdlsvc.util.AppProcessUtill;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.util.WriteLog;

import java.util.ArrayList;
import java.util.Set;

import org.joda.time.LocalDateTime;

public class interactiveGuideActivity extends BaseActivity {

    private String TAG = interactiveGuideActivity.class.getSimpleName();
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    public static boolean isActive;
    private Geocoder geocoder;
    private Button mbtnNext;
    private LinearLayout mbtnNextlayout;
    private ViewPagerCustomDuration mGuidePages;
    private int mCurPostion = 0;
    private ViewFlipper vf_guidelist;
    private float xAtDown, xAtUp;
    private TextView mtxtGuidestep;
    private TextView mtxtGuidesubscribe;
    private Button mGuidefaringbtn;
    /**
     * Caches the txtOver view of each guide page by position 0..3. onPageChangeBottomImage fills
     * an entry the first time that page is shown, by reading it from the fragment's mPageView.
     */
    private TextView[] mtxtOvers = new TextView[4];
    private interactiveGuideFrag00 mGuideFrag_00;
    private interactiveGuideFrag01 mGuideFrag_01;
    private interactiveGuideFrag02 mGuideFrag_02;
    private interactiveGuideFrag03 mGuideFrag_03;
    /**
     * Page fragments by position, built once in onCreate and handed out by frgAdapter.getItem. The
     * separate mGuideFrag_0x fields point to the same objects, so their mPageView can be read
     * without a cast.
     */
    private Fragment[] mGuideFrag = new Fragment[4];
    /**
     * Stays -1 until the adapter first builds a page. After that it holds the last page whose
     * labels were applied, and goBack uses it to decide where back leads.
     */
    private int mPrevPostion = -1;
    /**
     * Failure text passed to the result screen as the ERROR extra. An empty value means no
     * specific reason was set, and gotoregistrationCompletionActivity then fills in the generic
     * connection error.
     */
    private String MsgFailReason = "";
    private Context mContext = null;
    /**
     * The lock being registered. A scan result in connect mode 1 sets it, and the bond-state event
     * then replaces it with the event's device. Several handler cases and the failure cleanup read
     * it, so it stays null until a scan or bond event has arrived.
     */
    private BluetoothDevice mDevice = null;
    private BluetoothAdapter mBtAdapter = null;
    private DBManager mDBManager = null;
    private String DevNickName = null;
    private String DevModelName = null;
    private int SelectedIconIndex = 0;
    private int SelectedColorIndex = 0;
    Button AddDumyData_BTN = null;
    TextViewPlus message_txt = null;
    TextViewPlus txtSubText = null;
    ProgressBar pb_loading = null;
    /**
     * Set true on success, on an already-registered lock and on bond loss. Only
     * MSG_DOOR_REG_SUCCESS passes it on as the success argument of
     * gotoregistrationCompletionActivity, and it sets the flag immediately before doing so.
     */
    boolean savecompleted = false;

    /**
     * Snapshot of stored devices from DBManager.connectedList_getAll. MSG_DOOR_REG_SUCCESS and
     * checkAutoFlag refresh it right before indexing it, so an older snapshot is never used there.
     */
    private ArrayList<ConnectedDevItem> dev_List = null;

    /**
     * MAC of the lock under registration, captured on bonding and captured again in
     * sendForRegKeyToServer. It keys every DB update and delete in the server steps and is sent as
     * the MAC extra. It stays empty before bonding, and then the failure cleanup deletes nothing.
     */
    private String Send_Max_address = "";
    /**
     * Slot chosen on the main screen, copied from digitalDoorLockActivity.CURRENT_INDEX. It is
     * sent to the server, stored as the row's icon index and passed as the INDEX extra.
     */
    private int Send_Index = 0;
    private String Send_Device_Name = "";
    private String Send_Door_Name = "";
    private String Send_User_Name = "";
    private String Send_User_ID = "";
    private String Send_Thing_ID = "";
    public String tmpStr = "";
    /**
     * Advertised name of the bonded lock, plus the auto-connect flag that
     * CommonUtil.getAutoConnectFlag derives from it and the slot. Both are sent with the trial and
     * final server calls. They keep "" and false when the bond event found no GattConnection.
     */
    private String Send_doorlockBTName = "";
    private boolean Send_autoConnecOn = false;

    private final int mHANDEL_GOTO_COMPLETION = 5*1000; // 5초
    /**
     * What codes for mHandler. Several are also stored as the stage marker mNowKeyValue.
     * MSG_DEVINFO_RSP_FAIL also serves as a 10 s watchdog posted on bonding. The info, name,
     * trial-server, discover and success steps remove it before going on.
     */
    public static final int MSG_DEVICE_CONNECTED = 0x09;
    public static final int MSG_DEVINFO_RSP_FAIL = 0x0B;
    public static final int MSG_DOOR_REG_SUCCESS = 0x12;
    public static final int MSG_DOOR_DISCONNECT = 0x15;
    private static final int MSG_NOTI_SET = 0x0D;
    public static final int MSG_READ_RSSI = 0x0C;
    public static final int MSG_READ_BATTERY = 0x0E;
    public static final int MSG_DISTROY_POPUP = 0x0F;
    public static final int MSG_ALREDY_REGIST_DEV = 0x10;
    public static final int MSG_SET_CURRENT_TIME = 0x11;

    // ------------------------------------------
    // 전송 에러 있을때 재시도 관련한 메시지 상수
    public static final int MSG_SEND_TO_SERVER = 0x13;
    public static final int MSG_SEND_TO_DISCOVER = 0x14;
    public static final int MSG_DOOR_GOTO_FAIL_ACT = 0x16;
    /**
     * Posted 1 s after a link loss at stage 0 while the final server call is in ING_STEP. When
     * handled, it fails the registration only if the step has since left ING_STEP without reaching
     * SUCCESS_STEP.
     */
    public static final int MSG_REGINT_DOORDISCONNECT = 0x19;
    /**
     * Posted only by retryRegistration(2). The first final attempt is a direct call of
     * setSendRegToServer from gotoregistrationCompletionActivity.
     */
    public static final int MSG_SEND_TO_SERVER_FINAL = 0x1E;
    // ------------------------------------------


    private int mNowKeyValue = 0;
    /**
     * Latch for setGotoResultPage. Once it is true, later success or failure results are ignored,
     * so the result screen is started at most once even when a server callback and a failure timer
     * both arrive.
     */
    private boolean mPrgEnd = false;
    /**
     * True from initReg until onDestroy. While it is true, onPause stores a marker instead of the
     * class name, and onResume skips the screen lock check.
     */
    private boolean isWorking = false;
    /**
     * Highest page count reached. setNextPosition raises it by one per press up to 4, and
     * onPageSelected raises it to any higher page shown. A value of 4 while the pager is on page 3
     * is what starts registration.
     */
    private int mCurPageIndex = 0;

    private boolean mReg_Success = false;

    // ------------------------------------------
    // 5가지 상태에 대한 상수
    public enum RegStep {
        /**
         * BEFORE_STEP holds until the final server call starts, and ING_STEP lasts while that call
         * runs. FAIL1_STEP marks a failed final call that may still be retried. FAIL_STEP is set
         * when retries run out or a failure result is shown, and SUCCESS_STEP after a successful
         * result.
         */
        BEFORE_STEP
        , ING_STEP
        , FAIL1_STEP
        , FAIL_STEP
        , SUCCESS_STEP
    }
    /**
     * Read by the link-loss handling at stage 0. A disconnect in SUCCESS_STEP is ignored, one in
     * ING_STEP waits for MSG_REGINT_DOORDISCONNECT, and one in any other step fails at once.
     * initReg resets it to BEFORE_STEP for each attempt.
     */
    private RegStep mRegStep = RegStep.BEFORE_STEP;
    // ------------------------------------------


    private static LocalDateTime mBondedTime = null;
    /**
     * Deadline set on BONDED to now plus mCheckLimitSeconds. If the bond drops (mBondedTime)
     * before it, the failure reason becomes REG_NUMBER_FADED. For example, bonded at 10:00:00
     * gives a deadline of 10:00:03, and a bond lost at 10:00:02 qualifies. Both fields are static;
     * initReg clears them for each attempt.
     */
    private static LocalDateTime mBondingTime = null;
    public static int mCheckLimitSeconds = 3;

    /**
     * Delays in ms for the two messages queued after a lock report. The GATT disconnect (20) fires
     * before the success or failure step (1000), so the link is already closing when the result
     * flow begins.
     */
    private int INT_DISCONNEVT_DELAY = 20;
    private int INT_SUCCESS_FAIL_DELAY = 1000;
    /**
     * Values from the lock's info report: byte 7 for battery, byte 8 for smart keys and byte 9 for
     * card keys. The first DB save on bonding writes whatever they hold at that moment, which is 0
     * unless an earlier report set them. mSmartKeyCount == 1 later triggers removal of other
     * server users.
     */
    private byte mBattery = 0x00;
    private int  mSmartKeyCount= 0x00;
    private int  mCardkey_cnt= 0x00;

    /**
     * Server retry counter. Each retryRegistration adds one, and a failure is retried only while
     * the counter is below 3. It is reset on bonding, on MSG_DOOR_REG_SUCCESS and after the result
     * page. Example: failures seen at 0, 1 and 2 are retried and the one at 3 is final, so each
     * phase gets at most four attempts.
     */
    public int    failoverCount       = 0;


    /**
     * The hardware back key and the action bar back button both arrive here and go through goBack.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Decides by mPrevPostion, the last page whose labels were applied. On page 3, back steps one
     * page while the start button is still enabled. Once the start button has been pressed, back
     * ends registration with a failure result. On page 0 it returns to doorRegistrationActivity,
     * and on pages 1 and 2 it moves back one page.
     */
    private void goBack() {
        // With four pages, mPrevPostion + 1 >= 4 holds only on page 3.
        if (mPrevPostion + 1 >= 4) {
            if (mGuidefaringbtn.isEnabled()) {
                mGuidePages.setCurrentItem(mPrevPostion - 1);
            } else {
                // super.onBackPressed finishes this activity. The failure path still runs
                // afterwards: it shows the result screen with the default connection error and
                // deletes the row unless the MAC is connected or bonded.
                super.onBackPressed();
                gotoregistrationCompletionActivity(false, "", false);
            }
        } else if (mPrevPostion == 0) {
            super.onBackPressed();
            startdoorRegistrationActivity();
        } else {
            mGuidePages.setCurrentItem(mPrevPostion - 1);
        }
    }

    /**
     * Builds the four pages and the initial state. It installs mHandler into DoorServiceUtil and
     * sets connect mode 1, which is the only mode in which mReceiver accepts scan results. No
     * receivers are registered here; initReg registers them when the user starts registration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactiveguide);
        // IS_DOOR_OPEN stays false during the guide. setGotoResultPage sets it true right before
        // leaving for the next screen.
        doorGlobal.B_DELAY_LOCATION_START = true;
        doorGlobal.IS_DOOR_OPEN = false;
        mContext = this;

        setActionBarStyle();

        mGuidePages = (ViewPagerCustomDuration) findViewById(R.id.guidePages);
        mbtnNextlayout = (LinearLayout) findViewById(R.id.btnNextlayout);
        mbtnNext = (Button) findViewById(R.id.btnNext);
        mbtnNext.setTypeface(strUtil.setFont(this, 5));
        mbtnNextlayout.setVisibility(View.VISIBLE);

        mtxtGuidestep = (TextView) findViewById(R.id.guidestep);
        mtxtGuidestep.setTypeface(strUtil.setFont(mContext, 6));
        mtxtGuidesubscribe = (TextView) findViewById(R.id.guidesubscribe);
        mGuidefaringbtn = (Button) findViewById(R.id.guidefaringbtn);
        mGuidefaringbtn.setTypeface(strUtil.setFont(mContext, 6));
        mGuideFrag_00 = new interactiveGuideFrag00();
        mGuideFrag[0] = mGuideFrag_00;
        mGuideFrag_01 = new interactiveGuideFrag01();
        mGuideFrag[1] = mGuideFrag_01;
        mGuideFrag_02 = new interactiveGuideFrag02();
        mGuideFrag[2] = mGuideFrag_02;
        mGuideFrag_03 = new interactiveGuideFrag03();
        mGuideFrag[3] = mGuideFrag_03;

        mGuidePages.setScrollDurationFactor(2);
        mGuidePages.setAdapter(new frgAdapter(getSupportFragmentManager()));
        mGuidePages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // mCurPageIndex only ever grows here. After swiping to page 3 and back to page 2,
                // a press of next makes it 4 before page 3 shows again. setNextPosition still
                // needs the pager on page 3 before it starts registration.
                if (position > mCurPageIndex) {
                    mCurPageIndex = position;
                }
                LogDebug.logd(TAG, "onPageSelected[" + position + "/" + mCurPageIndex + "]");
                onPageChangeBottomImage(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Stage 0 is the value the ACL_CONNECTED and ACL_DISCONNECTED branches test for, and it is
        // written to DoorServiceUtil so that both sides start from the same state.
        mPrgEnd = false;
        mNowKeyValue = 0;
        DoorServiceUtil.setLastState(mNowKeyValue);
        mGuidePages.getAdapter().notifyDataSetChanged();
        setClickButton();
        mCurPageIndex = 0;
        setInitForReg();
        // From here, anything holding DoorServiceUtil's handler posts to mHandler. The delayed
        // re-post in case 12 goes through this same getter. onDestroy sets it back to null.
        DoorServiceUtil.setHandler(mHandler);
        // mReceiver ignores scan results unless the connect mode is 1, and discoverServiceCall
        // sets mode 1 again before discovery.
        BTConnectionService.setConnectMode(1);

        // Default failure reason until a later step sets a more specific one. An ACL connect
        // overwrites it with REG_FAIL_BT, and a successful result overwrites it with
        // REG_DEL_SUCCESS.
        doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_NODEVICE;
        mSmartKeyCount = 0;

        LogDebug.logi(TAG, "[onCreate] isScanning: "+BTConnectionService.isScanning()+" : "+doorGlobal.REG_INPUT_USER_COUNTRY);
        // scan mode 이면 중지 시킨다 중복 스캔 방지용
        if(BTConnectionService.isScanning()) {
            BTConnectionService.disconnectAndStopScan();
        }
    }

    /**
     * RESUM_CLASS_NAME_PAUSE names this class only when no registration is running. During
     * registration a marker string is stored instead.
     */
    @Override
    protected void onPause() {
        super.onPause();
        doorGlobal.RESUM_CLASS_NAME_PAUSE = !isWorking ? interactiveGuideActivity.class.getSimpleName(): "***////";
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setSendRegToServer compares RESUM_CLASS_NAME_RESUME with this class name. It uses the
        // comparison to decide whether a server success with no local row may still open the
        // failure result.
        doorGlobal.RESUM_CLASS_NAME_RESUME = interactiveGuideActivity.class.getSimpleName();
        LogDebug.logd(TAG, "Resume========");
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);
        // 등록중 이면 그냥 넘어간다
        if (!isWorking) {
            // 잠금모드로 복귀
            screenLock sL = new screenLock(this);
            sL.chckScreen();
        } else {
            // During registration the screen lock check is skipped and only HOME_KEY_CLICK is
            // cleared.
            doorGlobal.HOME_KEY_CLICK = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isWorking = false;
        // 등록상태 변경
        doorGlobal.MODE_EDIT_ADD_SETTING = false;
        // unregisterReceiver throws when a receiver was never registered. That happens when the
        // user leaves before initReg ran, because both receivers are registered together there.
        // The empty catch absorbs this case.
        try {
            unregisterReceiver(SDLStatusChangeReceiver);
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }

        // Detaches mHandler so that DoorServiceUtil stops delivering to this activity. A pending
        // re-post from case 12 finds null and drops its message.
        DoorServiceUtil.setHandler(null);
    }

    /**
     * Reads the door nickname chosen on the previous screen and the login id, then loads the
     * stored device list. With no Bluetooth adapter it opens digitalDoorLockActivity and returns.
     * If the adapter is off it asks it to turn on; if on, it stops any running scan.
     */
    private void setInitForReg() {
        Preference mPreference = new Preference(this);
        mPreference.getCurrentLoginID();

        // 등록할 이름
        DevNickName = doorGlobal.REG_INPUT_DOOR_NICK_NAME;

        // USerId
        Send_User_ID = mPreference.getCurrentLoginID();

        mDBManager = DBManager.instance();
        dev_List = mDBManager.connectedList_getAll();

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // BLE is not supported
        if (mBtAdapter == null) {
            startActivity(new Intent(this, digitalDoorLockActivity.class));
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
            return;
        }

        // bluetooth is disabled
        if (!mBtAdapter.isEnabled()) {
            // BluetoothAdapter.enable returns before the radio is on. setNextPosition checks the
            // adapter again and calls BTConnectionService.enableBLEAdapter if it is still off when
            // scanning starts.
            mBtAdapter.enable();
        } else {
            if (BTConnectionService.isScanning()) {
                BTConnectionService.stopScan();
            }
        }
    }

    /**
     * Runs when the start button is pressed on the last page. It resets the per-attempt state,
     * including both bond timestamps and the registration step. It marks the activity busy, then
     * registers the two receivers that drive registration.
     */
    private void initReg() {
        mReg_Success = false;
        mRegStep = RegStep.BEFORE_STEP;
        mBondedTime = null;
        mBondingTime = null;
        isWorking = true;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bond changes and ACL link up/down go to SDLStatusChangeReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(SDLStatusChangeReceiver, filter);
        // Scan results arrive under a custom action string. The discovery-finished action and the
        // registration-failed action share this same receiver.
        IntentFilter scanFilter = new IntentFilter("ti.android.ble.common.ACTION_GATT_SCAN_RESULT");
        scanFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        scanFilter.addAction("ACTION_REGISTRATION_FAILED");
        registerReceiver(mReceiver, scanFilter);
    }

    /**
     * Installs a custom action bar view with a title and a back button that routes to
     * onBackPressed. The settings button from the same layout is kept invisible, so it takes space
     * but shows nothing.
     */
    private void setActionBarStyle() {

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(3);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));

        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_action_bar, null);
        actionBar.setCustomView(mCustomView);

        TextViewPlus title_txt = (TextViewPlus) mCustomView.findViewById(R.id.txtCaption);
        final ImageButton cancel_btn = (ImageButton) mCustomView.findViewById(R.id.ibBack);
        ImageButton goto_Btn = (ImageButton) mCustomView.findViewById(R.id.ibSetting);
        title_txt.setTypeface(strUtil.setFont(this, 6));
        cancel_btn.setVisibility(View.VISIBLE);
        goto_Btn.setVisibility(View.INVISIBLE);

        title_txt.setText(this.getText(R.string.interactiveGuideActivity_title));
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    /**
     * Serves the four prebuilt fragments. Positions outside 0..3 get null, though getCount never
     * asks for them.
     */
    private class frgAdapter extends FragmentPagerAdapter {
        public frgAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            return 4;
        }
        @Override
        public Fragment getItem(int position) {
            if (0 <= position && 4 > position) {
                // The first getItem call comes when the pager first lays out, so page 0's step
                // text and buttons are applied here once. mPrevPostion leaves its -1 sentinel at
                // this point.
                if (mPrevPostion == -1) {
                    LogDebug.logd(TAG, "getItem same [" + position + "]");
                    mPrevPostion = 0;
                    onPageChangeBottomImage(mPrevPostion);
                }
                return mGuideFrag[position];
            }
            return null;
        }
    }

    /**
     * Updates the step text, subtitle, bottom buttons and txtOver link for a page after a 10 ms
     * post. Example: position 1 formats regdel_step with "2" and "4", shows the step-2 subtitle
     * and the next button. Pages 0..2 get a txtOver that jumps to page 3. Page 3's txtOver is
     * relabelled and leads to digitalDoorLockActivity. mPrevPostion is written last, so goBack
     * sees a page only after its labels are set.
     */
    private void onPageChangeBottomImage(final int position) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String strSum;
                strSum = String.format(interactiveGuideActivity.this.getString(R.string.regdel_step)
                        , new Integer(position + 1).toString(), new Integer(4).toString());
                mtxtGuidestep.setText(strSum);
                CharSequence strText = "";
                if (position == 0) {
                    strText = mContext.getText(R.string.regdel_step1_sub);
                    // The fragment's mPageView must exist by the time the post runs. The view is
                    // looked up once per page and cached in mtxtOvers.
                    if (mtxtOvers[position] == null) {
                        mtxtOvers[position] = (TextView) mGuideFrag_00.mPageView.findViewById(R.id.txtOver);
                    }
                } else if (position == 1) {
                    strText = mContext.getText(R.string.regdel_step2_sub);
                    if (mtxtOvers[position] == null) {
                        mtxtOvers[1] = (TextView) mGuideFrag_01.mPageView.findViewById(R.id.txtOver);
                    }
                } else if (position == 2) {
                    strText = mContext.getText(R.string.regdel_step3_sub);
                    if (mtxtOvers[position] == null) {
                        mtxtOvers[2] = (TextView) mGuideFrag_02.mPageView.findViewById(R.id.txtOver);
                    }
                } else if (position == 3) {
                    // Page 3 gets an HTML subtitle set directly and leaves strText empty. Because
                    // of that, the listener step below skips it and keeps the custom listener
                    // attached to its txtOver.
                    mtxtGuidesubscribe.setText(Html.fromHtml(getString(R.string.regdel_step4_sub)));
                    if (mtxtOvers[position] == null) {
                        mtxtOvers[position] = (TextView) mGuideFrag_03.mPageView.findViewById(R.id.txtOver);
                        mtxtOvers[position].setText(R.string.regdel_step_backbutton);
                        mtxtOvers[position].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    startdoordigitalDoorLockActivity();
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }
                if (position != 3) {
                    mtxtGuidesubscribe.setText(strText);
                }
                // Only pages 0..2 reach this, since their strText is never empty. Each visit just
                // replaces the same jump-to-last-page listener.
                if (0 < strText.length()) {
                    if (mtxtOvers[position] != null) {
                        setOverBtnOnClickListener(mtxtOvers[position]);
                    }
                }
                // The last page swaps the next button for the start button. Every other page hides
                // the start button and shows the next button.
                if (position == 3) {
                    mGuidefaringbtn.setVisibility(View.VISIBLE);
                    mbtnNextlayout.setVisibility(View.GONE);
                }
                else {
                    mGuidefaringbtn.setVisibility(View.GONE);
                    mbtnNextlayout.setVisibility(View.VISIBLE);
                }

                mPrevPostion = position;
            }
        }, 10L);
    }

    /**
     * Makes a page's txtOver jump straight to the last page, where the start button is.
     */
    private void setOverBtnOnClickListener(TextView view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGuidePages.setCurrentItem(3);
            }
        });
    }

    private void setLastOverBtnOnClickListener(TextView view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoregistrationCompletionActivity(false, "", true);
            }
        });
    }


    /**
     * Main-thread state machine for registration. It receives door lock events through
     * DoorServiceUtil as well as its own delayed messages. Its cases advance registration by
     * posting further messages, and the end cases call gotoregistrationCompletionActivity.
     */
    @SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogDebug.logd(TAG, "mHandler()++");
            // Copies are final so that the delayed runnable in case 12 can reuse this message's
            // bundle.
            final Message message = msg;
            final Bundle data = msg.getData();

            switch (message.what) {

                case 28: // 도어락 모델명 요청
                    LogDebug.logd(TAG, "mHandler()+ SDLService.SDL_DEV_NAME_REQUEST_MSG");
                    if (mDevice == null) {
                        LogDebug.loge(TAG, "mDevice == null");
                    } else {
                        // Looks up the live GattConnection for mDevice's MAC and requests the
                        // device name on its gatt. It logs only the door type.
                        GattConnection gatt = BTConnectionService.getBTDevice(mDevice == null ? "" : mDevice.getAddress());

                        DoorLockProtocol.readDeviceName(gatt.gatt, mDevice);
                        LogDebug.logd(TAG, "mHandler()+ SDLService.SDL_DEV_NAME_REQUEST_MSG " + gatt.doorType);
                    }
                    break;

                case 29: // 도어락 모델명 수신
                    LogDebug.logd(TAG, "mHandler()+ BTConstants.BT_HANDLER_SDL_DEV_NAME_NOTIFY_MSG:");
                    // Any name reply counts as the lock responding, so the pending failure
                    // watchdog is dropped before the payload is checked.
                    mHandler.removeMessages(MSG_DEVINFO_RSP_FAIL);
                    byte[] devNameodel = data.getByteArray("VALUE");
                    if (devNameodel == null) {
                        LogDebug.logi(TAG, "SDL_DEV_NAME_NOTIFY_MSG value is null");
                        return;
                    }

                    LogDebug.logi(TAG, "SDL_DEV_NAME_NOTIFY_MSG SIZE = " + devNameodel.length);
                    LogDebug.logi(TAG, "SDL_DEV_NAME_NOTIFY_MSG VALUE = " + DoorServiceUtil.bytesToLatin1(devNameodel).trim());

                    // The name is decoded as Latin-1 and trimmed of padding, then written to the
                    // row for mDevice's MAC. clear_all followed by doorlock_dev_loadfromDB
                    // rebuilds DBManager's in-memory list from the database, the same pair used
                    // after every write here.
                    DevModelName = DoorServiceUtil.bytesToLatin1(devNameodel).trim();
                    // 기기 정보 업데이트
                    if (mDBManager != null) {
                        ConnectedDevItem item = null;
                        if(mDevice != null)
                            item = mDBManager.getDevItemfromAddress(mDevice.getAddress());
                        else LogDebug.loge(TAG, "[SDL_DEV_NAME_NOTIFY_MSG mDevice == null");
                        if (item != null) {
                            int dbId = (int) item.getDBId();
                            mDBManager.update_devModelName(dbId, DevModelName);
                            // 업데이트 한 데이터로 리스트를 가지고 온다
                            mDBManager.clear_all();
                            mDBManager.doorlock_dev_loadfromDB();
                        } else {
                            LogDebug.loge(TAG, "[SDL_DEV_NAME_NOTIFY_MSG] item == null");
                        }
                    }
                    break;

                case 12: // 도어락 정보 수신
                    LogDebug.logd(TAG, "mHandler()+ SDLService.SDL_DEV_NOTIFY_DOORLOCK_INFO_MSG:");
                    // On LG-brand builds, an info report that arrives while pairing is still
                    // BONDING is not processed yet. The same payload is re-posted every 2 s to
                    // whatever handler DoorServiceUtil holds. This repeats until the bond state
                    // changes or the handler is cleared.
                    if (DoorServiceUtil.isLgBrand() && mDevice != null) {
                        LogDebug.loge(TAG, "status :" + mDevice.getAddress() + "(" + mDevice.getBondState() + ")");
                        if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING &&
                                DoorServiceUtil.getHandler() != null) {
                            LogDebug.loge(TAG, "send SDL_DEV_NOTIFY_DOORLOCK_INFO_MSG :" + mDevice.getAddress() + "(" + mDevice.getBondState() + ")");
                            // 페어링 중이면 2초 뒤에 같은 메시지를 다시 보낸다
                            Handler mH = new Handler();
                            mH.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Handler target = DoorServiceUtil.getHandler();
                                    if (target == null) {
                                        return;
                                    }
                                    Bundle extra = new Bundle();
                                    Message message1 = Message.obtain(target, 12);
                                    extra.putByteArray("VALUE", data.getByteArray("VALUE"));
                                    message1.setData(extra);
                                    message1.sendToTarget();
                                }
                            }, 2000);

                            return;
                        }
                    }
                    // Reports shorter than 13 bytes are dropped and the watchdog stays pending.
                    // The layout used is byte 0 result, 1..6 lock address, 7 battery, 8 smart key
                    // count, 9 card key count and 10..12 version.
                    byte[] value = data.getByteArray("VALUE");
                    if (value == null || value.length < 13) {
                        LogDebug.logi(TAG, "SDL_DEV_NOTIFY_DOORLOCK_INFO_MSG value is too short");
                        return;
                    }
                    mHandler.removeMessages(MSG_DEVINFO_RSP_FAIL);
                    String strValue = DoorServiceUtil.bytesToHex(value);
                    LogDebug.logi(TAG, "SDL_DEV_NOTIFY_DOORLOCK_INFO_MSG = " + strValue);
                    byte result = value[0];
                    byte address[] = new byte[6];
                    byte version[] = new byte[3];
                    byte battery = value[7];
                    byte smartkey_cnt = value[8];
                    byte cardkey_cnt = value[9];
                    LogDebug.logd(TAG, "[도어락 수신]+ battery     [" + (int) battery + "]");
                    LogDebug.logd(TAG, "[도어락 수신]+ result      [" + (int) result + "]");
                    LogDebug.logd(TAG, "[도어락 수신]+ smartkey_cnt[" + (int) smartkey_cnt + "]");
                    LogDebug.logd(TAG, "[도어락 수신]+ cardkey_cnt [" + (int) cardkey_cnt + "]");
                    // A result byte of 0 is treated as failure. The reason becomes REG_OVER_8 with
                    // a two-line message, and the failure case is posted at once without delay.
                    if (result == 0x00) {
                        LogDebug.loge(TAG, "Regist Fail response---------");
                        doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_OVER_8;
                        MsgFailReason = getString(R.string.recv_device_conneciton_err);
                        MsgFailReason += "\n";
                        MsgFailReason += getString(R.string.reg_max_err_doorlock);
                        mHandler.sendEmptyMessage(MSG_DEVINFO_RSP_FAIL);
                    } else {
                        // idx walks 1..6 while ix counts 0..5, so address receives bytes 1..6 of
                        // the report.
                        int idx = 1;
                        for (int ix = 0; ix < 6; ix++) {
                            address[ix] = value[idx++];
                        }
                        for (int ix = 0; ix < 3; ix++) {
                            version[ix] = value[ix + 10];
                        }

                        // Version bytes are read as signed Java bytes and joined with dots.
                        // Example: 0x01 0x02 0x0A gives "1.2.10", while a byte of 0x80 or more
                        // would print as a negative number.
                        Integer xA = new Integer((int) version[0]);
                        Integer yA = new Integer((int) version[1]);
                        Integer zA = new Integer((int) version[2]);
                        String strVer = xA.toString() + "." + yA.toString() + "." + zA.toString();
                        // 기기 정보에 배터리 버전 정보를 업데이트 한다
                        if (mDBManager != null) {
                            LogDebug.logi(TAG, "mDBManager UPDATE MacAddress : " + mDevice.getAddress());
                            ConnectedDevItem item = mDBManager.getDevItemfromAddress(mDevice.getAddress());
                            if (item != null) {
                                LogDebug.loge(TAG, "[스마트폰 신규 등록 완료 메세지 수신]");
                                int dbId = (int) item.getDBId();
                                mDBManager.update_devinfo(dbId, battery, strVer, smartkey_cnt, cardkey_cnt, 0, 0, 0);

                                // 기기등록시간 업데이트
                                String timeStr = WriteLog.getDate_3();
                                LogDebug.loge(TAG, "[스마트폰 신규 등록 update_timeinfo] = " + timeStr);
                                mDBManager.update_timeinfo(dbId, timeStr);

                                // 업데이트한 데이터로 리스트를 가지고 온다
                                mDBManager.clear_all();
                                mDBManager.doorlock_dev_loadfromDB();

                                LogDebug.loge(TAG, "[스마트폰 신규 등록 CURRENT_INDEX] = " + digitalDoorLockActivity.CURRENT_INDEX);
                                Preference preference = new Preference(mContext);
                                // Stores the lock's MAC in the preference slot for index 0..2 and
                                // records whether the door type is ROUND_TYPE. Any other index
                                // writes neither. The Gear thing id and Gear connection flag are
                                // cleared for every index.
                                switch (digitalDoorLockActivity.CURRENT_INDEX) {
                                    case 0:
                                        preference.set_PREF_KEY_LOCK_INDEX_0(item.getAddress());
                                        preference.set_PREF_INTERACTIVE_GUIDE(0, doorGlobal.mDoorType == doorGlobal.DoorTypes.ROUND_TYPE ? 1 : 0);
                                        LogDebug.logi(TAG, "PERF[0]" + item.getAddress());
                                        break;
                                    case 1:
                                        preference.set_PREF_KEY_LOCK_INDEX_1(item.getAddress());
                                        preference.set_PREF_INTERACTIVE_GUIDE(1, doorGlobal.mDoorType == doorGlobal.DoorTypes.ROUND_TYPE ? 1 : 0);
                                        LogDebug.logi(TAG, "PERF[1]" + item.getAddress());
                                        break;
                                    case 2:
                                        preference.set_PREF_KEY_LOCK_INDEX_2(item.getAddress());
                                        preference.set_PREF_INTERACTIVE_GUIDE(2, doorGlobal.mDoorType == doorGlobal.DoorTypes.ROUND_TYPE ? 1 : 0);
                                        LogDebug.logi(TAG, "PERF[2]" + item.getAddress());
                                        break;

                                    default:
                                        break;
                                }
                                preference.set_PREF_KEY_GEARTHNGID("");
                                preference.set_PREF_KEY_GEARCONNECTION(false);
                            } else {
                                LogDebug.logi(TAG, "item is " + item);
                            }
                        } else {
                            LogDebug.logi(TAG, "mDBManager is " + mDBManager);
                        }

                        // Schedules the disconnect after 20 ms and the success step after 1 s. The
                        // reported counts and battery are kept for the result and for the old-user
                        // cleanup.
                        mHandler.sendEmptyMessageDelayed(MSG_DOOR_DISCONNECT, INT_DISCONNEVT_DELAY);
                        mHandler.sendEmptyMessageDelayed(MSG_DOOR_REG_SUCCESS, INT_SUCCESS_FAIL_DELAY);
                        mSmartKeyCount = smartkey_cnt;
                        mBattery = battery;
                        mCardkey_cnt = cardkey_cnt;
                    }

                    break;
                // Common failure path. It drops the GATT link and pairing for mDevice, deletes its
                // row and reloads the cache. It then disconnects GATT again after 20 ms and opens
                // the failure result after 1 s. An exception while unpairing, for example with
                // mDevice null, is printed and the later steps still run.
                case MSG_DEVINFO_RSP_FAIL:
                    LogDebug.logd(TAG, "mHandler()+ MSG_DEVINFO_RSP_FAIL:");
                    LogDebug.logd(TAG, "MSG_DEVINFO_RSP_FAIL 001");
                    String addreass = null;
                    BluetoothDevice devNowInfo = null;
                    try {
                        devNowInfo = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mDevice.getAddress());
                        DoorServiceUtil.disconnect(devNowInfo);
                        addreass = devNowInfo.getAddress();

                        if (addreass.equalsIgnoreCase(mDevice.getAddress())) {
                            DoorServiceUtil.removeBond(devNowInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    LogDebug.logd(TAG, "MSG_DEVINFO_RSP_FAIL 002");
                    if ((mDBManager != null) && (mDevice != null)) {
                        // 기기정보 삭제
                        mDBManager.deleteDevItem(mDevice.getAddress());
                        // 날려진 데이터를 기반으로 다시 로딩
                        mDBManager.clear_all();
                        mDBManager.doorlock_dev_loadfromDB();
                    }

                    LogDebug.logd(TAG, "MSG_DEVINFO_RSP_FAIL 003");
                    mHandler.sendEmptyMessageDelayed(MSG_DOOR_DISCONNECT, INT_DISCONNEVT_DELAY);
                    mHandler.sendEmptyMessageDelayed(MSG_DOOR_GOTO_FAIL_ACT, INT_SUCCESS_FAIL_DELAY);
                    break;

                // A location message is treated as a completed registration. It queues the
                // disconnect and the success step with the same delays as a good info report.
                case 102: // 위치 수신
                    LogDebug.logd(TAG, "mHandler()+ MESSAGE_MY_LOCATION:");
                    mHandler.sendEmptyMessageDelayed(MSG_DOOR_DISCONNECT, INT_DISCONNEVT_DELAY);
                    mHandler.sendEmptyMessageDelayed(MSG_DOOR_REG_SUCCESS, INT_SUCCESS_FAIL_DELAY);
                    mReg_Success = true;
                    break;

                case MSG_DISTROY_POPUP:
                    LogDebug.logd(TAG, "mHandler()+ MSG_DISTROY_POPUP");
                    break;

                case MSG_DOOR_GOTO_FAIL_ACT:
                    LogDebug.logd(TAG, "mHandler()+ MSG_DOOR_GOTO_FAIL_ACT:");
                    gotoregistrationCompletionActivity(false, "", false);
                    break;

                // A lock already in the local database stops the flow with reason
                // REG_REREG_BEFORE_DEL and the str_alreadyRegMsg text. savecompleted is set, but
                // this call passes false, so the failure result is shown.
                case MSG_ALREDY_REGIST_DEV:
                    LogDebug.logd(TAG, "mHandler()+ MSG_ALREDY_REGIST_DEV:");
                    LogDebug.logd(TAG, "이미 등록된 장치입니다.");
                    doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_REREG_BEFORE_DEL;
                    MsgFailReason = getString(R.string.str_alreadyRegMsg);

                    savecompleted = true;
                    gotoregistrationCompletionActivity(false, "", false);
                    break;

                // Runs after a successful trial registration. The watchdog is cleared and service
                // discovery starts on a background thread.
                case MSG_SEND_TO_DISCOVER:
                    LogDebug.logd(TAG, "mHandler()+ MSG_SEND_TO_DISCOVER:");
                    mHandler.removeMessages(MSG_DEVINFO_RSP_FAIL);
                    discoverServiceCall();
                    break;

                // 서버에서 키값을 받아오기 요청
                case MSG_SEND_TO_SERVER:
                    // Trial registration step, posted 500 ms after bonding and re-posted by
                    // retryRegistration(1).
                    LogDebug.logd(TAG, "mHandler()+ MSG_SEND_TO_SERVER:");
                    mHandler.removeMessages(MSG_DEVINFO_RSP_FAIL);
                    sendForRegKeyToServer();
                    break;

                // 최종 등록 재시도
                case MSG_SEND_TO_SERVER_FINAL:
                    // Retry of the final registration, posted by retryRegistration(2) after a
                    // failed attempt.
                    setSendRegToServer();
                    break;

                case MSG_REGINT_DOORDISCONNECT:
                    LogDebug.logd(TAG, "mHandler()+ MSG_REGINT_DOORDISCONNECT:");
                    // A link drop during the final server call is tolerated. If the step is still
                    // ING_STEP nothing happens; if it moved to anything other than success, the
                    // failure path runs after 1 s.
                    if (mRegStep == RegStep.ING_STEP) {
                        LogDebug.logd(TAG, "mHandler()+ MSG_REGINT_DOORDISCONNECT: Server : " + String.valueOf(mRegStep));
                    } else if (mRegStep != RegStep.SUCCESS_STEP) {
                        MsgFailReason = getString(R.string.recv_device_conneciton_err);
                        mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 1000);
                    }
                    break;

                case MSG_DOOR_DISCONNECT:
                    LogDebug.logd(TAG, "mHandler()+ MSG_DOOR_DISCONNECT:");
                    // Closes the GATT link held by BTConnectionService. It is queued 20 ms ahead
                    // of each success or failure step.
                    BTConnectionService.disconnectBTGatt("");
                    break;

                // Checks the row at the selected index before accepting success. If its device
                // name or update time is still "empty", the row is deleted, the pairing removed
                // and the failure path posted after 1 s. Otherwise retry state is cleared and the
                // final server registration starts. Example: CURRENT_INDEX 1 with only one stored
                // row is out of range, so devItem stays null and success proceeds.
                case MSG_DOOR_REG_SUCCESS:
                    LogDebug.logd(TAG, "mHandler()+ MSG_DOOR_REG_SUCCESS:");
                    // Also cancels a failure that an ACL_DISCONNECTED event posted after the 20 ms
                    // disconnect, since at a non-zero stage every link drop posts one.
                    mHandler.removeMessages(MSG_DEVINFO_RSP_FAIL);
                    savecompleted = true;
                    if (mDBManager != null) {
                        dev_List = mDBManager.connectedList_getAll();

                        ConnectedDevItem devItem = null;
                        if (digitalDoorLockActivity.CURRENT_INDEX < dev_List.size() && digitalDoorLockActivity.CURRENT_INDEX >= 0) {
                            devItem = dev_List.get(digitalDoorLockActivity.CURRENT_INDEX);
                        }

                        if (devItem != null) {
                            LogDebug.logd(TAG, "mHandler()+ MSG_DOOR_REG_SUCCESS: +" + devItem.getDevName());
                            LogDebug.logd(TAG, "mHandler()+ MSG_DOOR_REG_SUCCESS: +" + devItem.getUpdateTime());
                            if (devItem.getDevName().equals("empty") || devItem.getUpdateTime().equals("empty")) {
                                LogDebug.logd(TAG, "mHandler()+ MSG_DOOR_REG_SUCCESS: 1001");
                                if (mDBManager != null) {
                                    mDBManager.deleteDevItem(devItem.getAddress());
                                    // 날려진 데이터를 기반으로 다시 로딩
                                    mDBManager.clear_all();
                                    mDBManager.doorlock_dev_loadfromDB();
                                }
                                DoorServiceUtil.removeBond(mDevice);
                                mNowKeyValue = MSG_DEVINFO_RSP_FAIL;
                                DoorServiceUtil.setLastState(mNowKeyValue);
                                mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 1000);
                                return;
                            }
                        }
                    }

                    LogDebug.logd(TAG, "mHandler()+ MSG_DOOR_REG_SUCCESS : gotoregistrationCompletionActivity()");
                    resetNetworkFailover();
                    // Resetting the stage to 0 makes later ACL_DISCONNECTED events take the
                    // step-aware branch. That branch ignores or defers drops during the final call
                    // instead of always posting a failure.
                    if (mNowKeyValue == MSG_SEND_TO_DISCOVER) {
                        LogDebug.loge(TAG, "[mNowKeyValue] = " + mNowKeyValue);
                        mNowKeyValue = 0;
                        DoorServiceUtil.setLastState(mNowKeyValue);
                    }
                    // savecompleted is true here, so this starts the final server registration
                    // rather than the failure screen.
                    gotoregistrationCompletionActivity(savecompleted, "", false);

                    break;
                case 23: // 도어락 준비 완료
                    LogDebug.logd(TAG, "mHandler()+BTConstants.BT_HANDLER_SDL_DEV_READY_MSG");
                    break;

                case MSG_SET_CURRENT_TIME:
                    LogDebug.logd(TAG, "mHandler()+ MSG_SET_CURRENT_TIME");
                    break;

                default:
                    LogDebug.logd(TAG, "mHandler()+ default:");
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Calls GattUtil.startDiscover for Send_Max_address on a new thread, so the handler is not
     * blocked. A false return is only logged.
     */
    private void discoverServiceCall() {
        LogDebug.logd(TAG, "[디스커버 서비스를 실행한다]");
        BTConnectionService.setConnectMode(1);
        Thread mThread = new Thread(new Runnable(){
            @Override
            public void run() {
                if (!GattUtil.startDiscover(Send_Max_address)) {
                    LogDebug.loge(TAG, "[discoverServiceCall] startDiscover() false");
                }
            }
        });
        mThread.start();

    }


    // 서버에 최종 등록을 요청하고 성공하면 결과 페이지로 전환한다
    private void setSendRegToServer() {
        LogDebug.logd(TAG, "*REG_DEL_DOOR_RESULT_CODE*");
        LogDebug.logd(TAG, "index:"+digitalDoorLockActivity.CURRENT_INDEX);
        LogDebug.logd(TAG, "mac:" + doorGlobal.REG_INPUT_DOOR_MAC_ADDRESS);
        LogDebug.logd(TAG, "door:" + doorGlobal.REG_INPUT_DOOR_NICK_NAME);
        LogDebug.logd(TAG, "user:" + doorGlobal.REG_INPUT_USER_NICK_NAME);

        Preference preference = new Preference(this);

        // ING_STEP is set before the request, so a link drop during the call is deferred to
        // MSG_REGINT_DOORDISCONNECT instead of failing at once.
        mRegStep = RegStep.ING_STEP;

        RestHelper.beginProgressDialog(this);
        // China builds add the JPush registration id. Both branches send the same other fields:
        // slot, MAC and both nicknames from doorGlobal, BT name, auto-connect flag, app version,
        // door type, and BT version info that falls back to "0.0.0".
        if (Settings.isChina() || Settings.isSTGChina()) {
            DoorLockRegisterFinalize.ask(
                    digitalDoorLockActivity.CURRENT_INDEX,
                    doorGlobal.REG_INPUT_DOOR_MAC_ADDRESS,
                    doorGlobal.REG_INPUT_DOOR_NICK_NAME,
                    doorGlobal.REG_INPUT_USER_NICK_NAME,
                    preference.get_JPUSH_REGISTRATION_ID(),
                    Send_doorlockBTName,
                    Send_autoConnecOn,
                    ((Application)getApplication()).getVersion(),
                    doorGlobal.mDoorType,
                    BTConnectionService.lastAddress != null && BTConnectionService.lastAddress.length() > 0 ? BTConnectionService.lastAddress : "0.0.0",

                    new OnResultListener<DoorLockRegisterFinalize.Result>() {
                        @Override
                        public void onSuccess(final DoorLockRegisterFinalize.Result result) {
                            // Here a server success is accepted even when the local row for the
                            // MAC is gone; that case is only logged. USEJPUSH is set only when a
                            // JPush id exists.
                            if (Send_Max_address != null && Send_Max_address.length() > 0 && mDBManager.connectedMap_dev_get(Send_Max_address) == null) {
                                LogDebug.loge(TAG, "Reg Server true but local fail : " + Send_Max_address);
                            }
                            setGotoResultPage(true, "", false, result);

                            Preference preference = new Preference(interactiveGuideActivity.this);
                            if( preference.get_JPUSH_REGISTRATION_ID().length() > 0 ) {
                                preference.put("USEJPUSH", true);
                            }
                            LogDebug.logd(TAG, "JPushRegId finished : "+preference.get_JPUSH_REGISTRATION_ID()+"/ "+preference.getValue("USEJPUSH", false));
                        }

                        @Override
                        public void onFailure(DoorLockRegisterFinalize.Result result) {
                            // FAIL1_STEP marks a failed attempt. While failoverCount is under 3
                            // the final call is re-posted after 300 ms. Otherwise the failure
                            // becomes final on the UI thread: reason REG_DEL_COMERR, stage
                            // MSG_DEVINFO_RSP_FAIL, the row deleted and the failure path run after
                            // 1 s.
                            mRegStep = RegStep.FAIL1_STEP;
                            LogDebug.loge(TAG, "[DoorLockRegisterFinalize] onFailure - failoverCount : " + failoverCount);
                            if (failoverCount < 3) {
                               retryRegistration(2);
                            } else {
                                mRegStep = RegStep.FAIL_STEP ;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 오류메세지를 보여주고 디비에서 장치를 지운다
                                        doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_COMERR;
                                        MsgFailReason = mContext.getResources().getString(R.string.recv_device_conneciton_err);
                                        mNowKeyValue = MSG_DEVINFO_RSP_FAIL;
                                        DoorServiceUtil.setLastState(mNowKeyValue);

                                        mDBManager.deleteDevItem(Send_Max_address);
                                        mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 1000);

                                    }
                                });
                            }
                        }
                    });
        } else {

            DoorLockRegisterFinalize.ask(
                    digitalDoorLockActivity.CURRENT_INDEX,
                    doorGlobal.REG_INPUT_DOOR_MAC_ADDRESS,
                    doorGlobal.REG_INPUT_DOOR_NICK_NAME,
                    doorGlobal.REG_INPUT_USER_NICK_NAME,
                    Send_doorlockBTName,
                    Send_autoConnecOn,
                    ((Application)getApplication()).getVersion(),
                    doorGlobal.mDoorType,
                    BTConnectionService.lastAddress != null && BTConnectionService.lastAddress.length() > 0 ? BTConnectionService.lastAddress : "0.0.0",

                    new OnResultListener<DoorLockRegisterFinalize.Result>() {
                        @Override
                        public void onSuccess(final DoorLockRegisterFinalize.Result result) {
                            // Outside China, a server success with no local row becomes a failure
                            // result. It does so only when this activity is the one last resumed
                            // according to RESUM_CLASS_NAME_RESUME; otherwise nothing is shown,
                            // and the method returns in both cases.
                            if (Send_Max_address != null && Send_Max_address.length() > 0 && mDBManager.connectedMap_dev_get(Send_Max_address) == null) {
                                LogDebug.loge(TAG, "Reg Server true but local fail : " + Send_Max_address + "(" + doorGlobal.RESUM_CLASS_NAME_RESUME + ")");
                                if (interactiveGuideActivity.this.getClass().getSimpleName().equals(doorGlobal.RESUM_CLASS_NAME_RESUME)) {
                                    setGotoResultPage(false, "", false, result);
                                }
                                return;
                            }
                            setGotoResultPage(true, "", false, result);
                        }

                        @Override
                        public void onFailure(DoorLockRegisterFinalize.Result result) {
                            // Same retry rule as the China branch: under 3 failures re-post the
                            // final call, otherwise fail with REG_DEL_COMERR and delete the row.
                            mRegStep = RegStep.FAIL1_STEP;

                            LogDebug.loge(TAG, "[DoorLockRegisterFinalize] onFailure - failoverCount : " + failoverCount);
                            if (failoverCount < 3) {
                               retryRegistration(2);
                            } else {
                                mRegStep = RegStep.FAIL_STEP ;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 오류메세지를 보여주고 디비에서 장치를 지운다
                                        doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_COMERR;
                                        MsgFailReason = mContext.getResources().getString(R.string.recv_device_conneciton_err);
                                        mNowKeyValue = MSG_DEVINFO_RSP_FAIL;
                                        DoorServiceUtil.setLastState(mNowKeyValue);

                                        mDBManager.deleteDevItem(Send_Max_address);
                                        mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 1000);

                                    }
                                });
                            }
                        }
                    });
        }
    }

    // 서버에 임시 등록하고 응답받은 값으로 DB를 업데이트한다
    private void sendForRegKeyToServer() {

        LogDebug.logi(TAG, "[서버에서 키값을 얻어온다]");

        // The MAC and both names are re-read on every attempt. A user nickname changed in the
        // rename dialog is therefore sent by the retry.
        Send_Max_address = mDevice.getAddress();
        Send_Index = digitalDoorLockActivity.CURRENT_INDEX;
        Send_Door_Name = doorGlobal.REG_INPUT_DOOR_NICK_NAME;
        Send_User_Name = doorGlobal.REG_INPUT_USER_NICK_NAME;
        // The final registration reads the MAC from doorGlobal rather than from Send_Max_address,
        // so both are set here.
        doorGlobal.REG_INPUT_DOOR_MAC_ADDRESS = Send_Max_address;
        LogDebug.logd("#SAVE#", "sendDataToServer() : " + mDevice);

        mDBManager = DBManager.instance();
        Preference mPreference = new Preference(this);

        RestHelper.beginProgressDialog(this);
        if (Settings.isChina() || Settings.isSTGChina()) {

            DoorLockRegisterTry.ask(
                    Send_Index,
                    Send_Max_address,
                    Send_Door_Name,
                    Send_User_Name,
                    mPreference.get_JPUSH_REGISTRATION_ID(),
                    Send_doorlockBTName,
                    Send_autoConnecOn,
                    ((Application)getApplication()).getVersion(),
                    doorGlobal.mDoorType,
                    BTConnectionService.lastAddress != null && BTConnectionService.lastAddress.length() > 0 ? BTConnectionService.lastAddress : "0.0.0",
                    new OnResultListener<DoorLockRegisterTry.Result>() {
                        @Override
                        public void onSuccess(DoorLockRegisterTry.Result result) {
                            LogDebug.logi(TAG, "onSuccess()");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Interfaces.onRegisterDoorLockTry(result);
                                    LogDebug.logd(TAG, "DB_UPDATE[START]===============================================");
                                    LogDebug.logd(TAG, "#SAVE# result.getUserId():" + result.getUserId() + "," + result.thngId);
                                    LogDebug.logd(TAG, "#SAVE# Send_Max_address :: " + Send_Max_address);
                                    LogDebug.logd(TAG, "SAVE_RUN()");
                                    LogDebug.logd("#SAVE#","SAVE_RUN()");
                                    // Looks up the row saved at bonding. If found, the server's
                                    // user id, thing id and the slot index are stored, the user id
                                    // becomes DoorServiceUtil's target address, and discovery is
                                    // posted after 100 ms. If not found, the error text lists the
                                    // MAC, user id and thing id, and the failure path runs with
                                    // REG_DEL_DBERR.
                                    ConnectedDevItem devItem = mDBManager.connectedMap_dev_get(Send_Max_address);
                                    if (devItem != null) {
                                        long dbId = devItem.getDBId();
                                        mDBManager.update_userid(dbId, result.getUserId());
                                        mDBManager.update_thingid(dbId, result.thngId);
                                        mDBManager.update_icon_index(dbId, Send_Index);

                                        tmpStr = result.getUserId();
                                        Send_User_ID = tmpStr;
                                        DoorServiceUtil.setTargetAddress(Send_User_ID);
                                        mNowKeyValue = MSG_SEND_TO_DISCOVER;
                                        DoorServiceUtil.setLastState(mNowKeyValue);
                                        mHandler.sendEmptyMessageDelayed(MSG_SEND_TO_DISCOVER, 100);
                                    } else {
                                        String err = "DB Update Error"+ "\n" ;
                                        err += "MacAddress:" + Send_Max_address + "\n" ;
                                        err += "UserId:" + result.getUserId() + "\n" ;
                                        err += "ThingId:" + result.thngId + "\n" ;
                                        mDBManager.deleteDevItem(Send_Max_address);
                                        doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_DBERR;
                                        MsgFailReason = err;
                                        mNowKeyValue = MSG_DEVINFO_RSP_FAIL;
                                        DoorServiceUtil.setLastState(mNowKeyValue);
                                        mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 1000);
                                    }
                                    LogDebug.logd(TAG, "DB_UPDATE[END]===============================================");
                                }
                            });
                        }

                        @Override
                        public void onFailure(DoorLockRegisterTry.Result result) {

                            LogDebug.loge(TAG, "[DoorLockRegisterTry] onFailure - failoverCount : " + failoverCount);
                            if (failoverCount < 3) {
                                // While retries remain, codes PT0005 and PT0201 open the rename
                                // dialog instead of retrying; its OK button retries with the new
                                // nickname. Other codes retry after 300 ms.
                                if( result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0005))
                                    || result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0201)))
                                {
                                    showRenameNotification(mContext);
                                } else {
                                    retryRegistration(1);
                                }
                            } else {
                                // After the limit, the result code chooses the reason and text.
                                // PT0005 and PT0201 both give REG_NICKNAME_DUPLI with different
                                // messages, and PT0207 and PT0208 give REG_PARALLEL_IMPORT. Any
                                // other code gives REG_DEL_COMERR, and the row is deleted in every
                                // case.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 오류 메세지를 보여주고 장치를 삭제한다

                                        if( result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0005)) ) {
                                            doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_NICKNAME_DUPLI;
                                            MsgFailReason = mContext.getResources().getString(R.string.registration_fail_msg_use_same_name);
                                        } else if( result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0201)) ) {
                                            doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_NICKNAME_DUPLI;
                                            MsgFailReason = mContext.getResources().getString(R.string.registration_fail_msg_duplicate_nickname);
                                        } else if( result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0207)) ||
                                                result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0208)) ) {
                                            doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_PARALLEL_IMPORT;
                                            MsgFailReason = mContext.getResources().getString(R.string.registration_fail_msg_not_allowed_country);
                                        } else {
                                            doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_COMERR;
                                            MsgFailReason = mContext.getResources().getString(R.string.recv_device_conneciton_err);
                                        }

                                        mNowKeyValue = MSG_DEVINFO_RSP_FAIL;
                                        DoorServiceUtil.setLastState(mNowKeyValue);
                                        mDBManager.deleteDevItem(Send_Max_address);
                                        mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 1000);

                                    }
                                });
                            }
                        }
                    });


        } else {
            // Same request without the JPush id. The success and failure handling below match the
            // China branch line for line.
            DoorLockRegisterTry.ask(
                    Send_Index,
                    Send_Max_address,
                    Send_Door_Name,
                    Send_User_Name,
                    Send_doorlockBTName,
                    Send_autoConnecOn,
                    ((Application)getApplication()).getVersion(),
                    doorGlobal.mDoorType,
                    BTConnectionService.lastAddress != null && BTConnectionService.lastAddress.length() > 0 ? BTConnectionService.lastAddress : "0.0.0",
                    new OnResultListener<DoorLockRegisterTry.Result>() {
                        @Override
                        public void onSuccess(DoorLockRegisterTry.Result result) {
                            LogDebug.logi(TAG, "onSuccess()");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Interfaces.onRegisterDoorLockTry(result);
                                    LogDebug.logd(TAG, "DB_UPDATE[START]===============================================");
                                    LogDebug.logd(TAG, "#SAVE# result.getUserId():" + result.getUserId() + "," + result.thngId);
                                    LogDebug.logd(TAG, "#SAVE# Send_Max_address :: " + Send_Max_address);
                                    LogDebug.logd(TAG, "SAVE_RUN()");
                                    LogDebug.logd("#SAVE#","SAVE_RUN()");
                                    ConnectedDevItem devItem = mDBManager.connectedMap_dev_get(Send_Max_address);
                                    if (devItem != null) {
                                        long dbId = devItem.getDBId();
                                        mDBManager.update_userid(dbId, result.getUserId());
                                        mDBManager.update_thingid(dbId, result.thngId);
                                        mDBManager.update_icon_index(dbId, Send_Index);

                                        tmpStr = result.getUserId();
                                        Send_User_ID = tmpStr;
                                        DoorServiceUtil.setTargetAddress(Send_User_ID);
                                        mNowKeyValue = MSG_SEND_TO_DISCOVER;
                                        DoorServiceUtil.setLastState(mNowKeyValue);
                                        mHandler.sendEmptyMessageDelayed(MSG_SEND_TO_DISCOVER, 100);
                                    } else {
                                        String err = "DB Update Error"+ "\n" ;
                                        err += "MacAddress:" + Send_Max_address + "\n" ;
                                        err += "UserId:" + result.getUserId() + "\n" ;
                                        err += "ThingId:" + result.thngId + "\n" ;
                                        mDBManager.deleteDevItem(Send_Max_address);
                                        doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_DBERR;
                                        MsgFailReason = err;
                                        mNowKeyValue = MSG_DEVINFO_RSP_FAIL;
                                        DoorServiceUtil.setLastState(mNowKeyValue);
                                        mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 1000);
                                    }
                                    LogDebug.logd(TAG, "DB_UPDATE[END]===============================================");
                                }
                            });
                        }

                        @Override
                        public void onFailure(DoorLockRegisterTry.Result result) {

                            LogDebug.loge(TAG, "[DoorLockRegisterTry] onFailure - failoverCount : " + failoverCount);
                            if (failoverCount < 3) {
                                if( result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0005))
                                        || result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0201)))
                                {
                                    showRenameNotification(mContext);
                                } else {
                                    retryRegistration(1);
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 오류 메세지를 보여주고 장치를 삭제한다
                                        if( result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0005)) ) {
                                            doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_NICKNAME_DUPLI;
                                            MsgFailReason = mContext.getResources().getString(R.string.registration_fail_msg_use_same_name);
                                        } else if( result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0201)) ) {
                                            doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_NICKNAME_DUPLI;
                                            MsgFailReason = mContext.getResources().getString(R.string.registration_fail_msg_duplicate_nickname);
                                        } else if( result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0207)) ||
                                                result.resultCode.equals(mContext.getResources().getString(R.string.retCode_PT0208)) ) {
                                            doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_PARALLEL_IMPORT;
                                            MsgFailReason = mContext.getResources().getString(R.string.registration_fail_msg_not_allowed_country);
                                        } else {
                                            doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_COMERR;
                                            MsgFailReason = mContext.getResources().getString(R.string.recv_device_conneciton_err);
                                        }

                                        mNowKeyValue = MSG_DEVINFO_RSP_FAIL;
                                        DoorServiceUtil.setLastState(mNowKeyValue);
                                        mDBManager.deleteDevItem(Send_Max_address);
                                        mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 1000);

                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Posts a KEY_ADD, NORMAL, BT alarm for the new thing id and user id; both outcomes are only
     * logged. It is called only from a successful setGotoResultPage when the final result carried
     * a non-empty thing id.
     */
    private void setSendEventToServer(DoorLockRegisterFinalize.Result result) {

        RestHelper.beginProgressDialog(this);
        AlarmPost.ask(
                result.thngId,
                result.getUserId(),
                AlarmPost.AlarmDstnct.KEY_ADD,
                AlarmPost.AlarmType.NORMAL,
                AlarmPost.AlarmObject.BT,
                new OnResultListener<AlarmPost.Result>() {
                    @Override
                    public void onSuccess(AlarmPost.Result result) {
                        LogDebug.logd(TAG, "onSuccess()");
                    }

                    @Override
                    public void onFailure(AlarmPost.Result result) {
                        LogDebug.logd(TAG, "onFailure()");
                    }
                }
        );
    }


    private void setClickButton() {
        mbtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNextPosition();
            }
        });
        mGuidefaringbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNextPosition();
                // 시작버튼 중복 클릭 방지
                mGuidefaringbtn.setEnabled(false);
            }
        });

    }

    /**
     * Counts one forward press. It either moves one page on after 10 ms or, on the last page once
     * the count has reached 4, starts registration. Example: from page 0 with count 0, three
     * presses of next give counts 1, 2 and 3 and show pages 1, 2 and 3. The start button then
     * makes the count 4, and registration begins.
     */
    private void setNextPosition() {
        if (mCurPageIndex < 4) mCurPageIndex++;
        LogDebug.logd(TAG, "setNextPosition():[" + mCurPageIndex + "/4] :"+mGuidePages.getCurrentItem());
        if (3 <= mGuidePages.getCurrentItem()) {
            LogDebug.logd(TAG, "setNextPosition mGuidePages.getCurrentItem() ["+mGuidePages.getCurrentItem()+"]");

            if (mCurPageIndex == 4) {
                // If Bluetooth is still off when registration starts, it is turned on again
                // through BTConnectionService.
                if (!mBtAdapter.isEnabled()) {
                    BTConnectionService.enableBLEAdapter();
                }
                ((ViewGroup) mbtnNext.getParent()).removeView(mbtnNext);
                // Receivers are registered before the scan starts, so scan, bond and link events
                // from this attempt are received.
                initReg();
                doorGlobal.MODE_EDIT_ADD_SETTING = true; // 등록 중인지 아닌지 판단지표
                if(BTConnectionService.isScanning()) {
                    BTConnectionService.disconnectAndStopScan();
                }
                // Scan results reach mReceiver under the custom scan-result action.
                BTConnectionService.startScanWithFilter(false);
                LogDebug.logd(TAG, "setNextPosition mGuidePages.getCurrentItem():initReg()");
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mGuidePages.setCurrentItem(mGuidePages.getCurrentItem() + 1);
                }
            }, 10L);
        }
    }

    /**
     * Last branch point for both outcomes. It refreshes the global auto-open state and closes the
     * GATT link if a device was found. On success it starts the final server registration, which
     * opens the result page itself. On failure it fills in a default message, deletes the row
     * unless the MAC is still in use, and opens the failure result.
     */
    private void gotoregistrationCompletionActivity(boolean bSuccess, String sType, boolean isScreenOn) {
        checkAutoFlag();

        if (mDevice != null) {
            LogDebug.logd(TAG, "COMAND ==> write_SDL_Disconnect_Request");
            BTConnectionService.disconnectBTGatt("");
        }

        if (bSuccess) {
            setSendRegToServer();
        } else {
            if (MsgFailReason.equals("")) {
                MsgFailReason = getString(R.string.recv_device_conneciton_err);
            }

            boolean changeFlag = true;
            // An empty MAC means no device was captured, so nothing is deleted. A MAC equal to
            // CON_DEV[0], [1] or [2]'s address keeps its row.
            if (Send_Max_address != null && Send_Max_address.length() > 0) {
                if (doorGlobal.CON_DEV[0] != null && Send_Max_address.equals(doorGlobal.CON_DEV[0].getAddress())) {
                    changeFlag = false;
                } else {
                    if (doorGlobal.CON_DEV[1] != null && Send_Max_address.equals(doorGlobal.CON_DEV[1].getAddress())) {
                        changeFlag = false;
                    } else {
                        if (doorGlobal.CON_DEV[2] != null && Send_Max_address.equals(doorGlobal.CON_DEV[2].getAddress())) {
                            changeFlag = false;
                        } else {
                            // The bonded list is compared case-insensitively. A MAC still paired
                            // with the phone keeps its row, and only a MAC found nowhere is
                            // deleted.
                            Set<BluetoothDevice> alreadyBonded = mBtAdapter.getBondedDevices();
                            if (alreadyBonded.size() > 0) {
                                LogDebug.logd(TAG, "device List[START]===================================");
                                for (BluetoothDevice device : alreadyBonded) {
                                    LogDebug.logd(TAG, "device::" + device.getName() + " Address::" + device.getAddress() + " :" + Send_Max_address);
                                    if( device.getAddress().equalsIgnoreCase(Send_Max_address) ) {
                                        changeFlag = false;
                                        break;
                                    }
                                }
                                LogDebug.logd(TAG, "device List[END]===================================");
                            }
                            if( changeFlag )
                            {
                                mDBManager.deleteDevItem(Send_Max_address);
                                LogDebug.logi(TAG, "[gotoregistrationCompletionActivity] deleteDevItem : "+Send_Max_address);
                            }
                        }
                    }
                }
            }

            setGotoResultPage(false, "", isScreenOn, null);
        }
    }

    /**
     * Input layout for the rename dialog. checkText returns true only when the input equals the
     * current non-empty user nickname. Example: with current "home", input "home" gives true and
     * input "home2" gives false. Callers retry only on false, and clearText does nothing.
     */
    public class UserNickNamelayout extends EditTextLayout {
        public UserNickNamelayout(Context context, RelativeLayout rInputlayout, EditText etInput, ImageButton ibErase) {
            super(context, rInputlayout, etInput, ibErase);
        }

        @Override
        protected boolean checkText(String inputValue) {
            String curNickName = doorGlobal.REG_INPUT_USER_NICK_NAME;
            // An empty or null current nickname makes every input count as new.
            if( curNickName != null && curNickName.length() > 0 && doorGlobal.REG_INPUT_USER_NICK_NAME.equals(inputValue)) {
                return true;
            }

            return false;
        }

        @Override
        protected void clearText() {}
    }

    /**
     * Runs after a result whose lock reported one smart key. It lists the user's registrations on
     * the server. For each entry whose macaddrId equals doorGlobal.REG_INPUT_DOOR_MAC_ADDRESS, it
     * asks getUserId to remove other users of that lock. Failures are only logged.
     */
    public void checkOldUsers(final String MAC, final String nick) {
        UsersGet.ask(new OnResultListener<UsersGet.Result>() {
            @Override
            public void onSuccess(UsersGet.Result result) {
                if(result.counts > 0) {
                    for(int i = 0; i < result.counts; i++) {
                        LogDebug.logi(TAG, "[" + i + "] getUserId - " + result.users[i].getUserId());
                        LogDebug.logi(TAG, "[" + i + "] thngId - " + result.users[i].thngId);
                        LogDebug.logi(TAG, "[" + i + "] thngIdx - " + result.users[i].thngIdx);
                        LogDebug.logi(TAG, "[" + i + "] thngNickName - " + result.users[i].thngNickName);
                        LogDebug.logi(TAG, "[" + i + "] userNickName - " + result.users[i].userNickName);
                        LogDebug.logi(TAG, "[" + i + "] mobilDevceNo - " + result.users[i].mobilDevceNo);
                        LogDebug.logi(TAG, "[" + i + "] macaddrId - " + result.users[i].macaddrId);
                        // The MAC comparison is case-sensitive here, unlike the bonded-device
                        // checks elsewhere in this class.
                        if(doorGlobal.REG_INPUT_DOOR_MAC_ADDRESS.equals(result.users[i].macaddrId)) {
                            getUserId(result.users[i].thngId, doorGlobal.REG_INPUT_USER_NICK_NAME);
                        }
                    }
                }
            }

            @Override
            public void onFailure(UsersGet.Result result) {
                LogDebug.loge(TAG, "[checkOldUsers] onFailure - " + result.resultMsg);
            }
        });

    }

    /**
     * Fetches the users of one thing id. When there is more than one, it deletes every user whose
     * nickname differs from Name. Example: three users with one matching Name give two ids to
     * deleteOldUsers, and a single user is left alone.
     */
    private void getUserId(String thinID, final String Name) {
        DoorLockUsersGet.ask(thinID, new OnResultListener<DoorLockUsersGet.Result>() {
            @Override
            public void onSuccess(DoorLockUsersGet.Result result) {
                if(result.users.length > 1) {
                    ArrayList<String> oldIdList = new ArrayList<>(result.users.length - 1);

                    // 현재 사용자 외의 이전 사용자를 모은다
                    for(int i = 0; i < result.users.length; i++) {
                        LogDebug.logi(TAG, "[" + i + "] userNickName : " + result.users[i].userNickName);
                        LogDebug.logi(TAG, "[" + i + "] thngIdx : " + result.users[i].thngIdx);
                        LogDebug.logi(TAG, "[" + i + "] getUserId : " + result.users[i].getUserId());
                        if(!result.users[i].userNickName.equals(Name)) {
                            oldIdList.add(result.users[i].getUserId());
                        }
                    }
                    deleteOldUsers(oldIdList);
                }
            }

            @Override
            public void onFailure(DoorLockUsersGet.Result result) {}
        });
    }

    /**
     * Sends all ids as one array in a single DeleteUsers request. Both outcomes are only logged.
     */
    public void deleteOldUsers(ArrayList<String> userIdList) {
        DeleteUsers.ask(userIdList.toArray(new String[userIdList.size()]), new OnResultListener<DeleteUsers.Result>() {
            @Override
            public void onSuccess(DeleteUsers.Result result) {
                LogDebug.loge(TAG, "[deleteOldUsers] onSuccess");
            }

            @Override
            public void onFailure(DeleteUsers.Result result) {
                LogDebug.loge(TAG, "[deleteOldUsers] onFailure");
            }
        });
    }

    /**
     * Returns to the previous registration screen and finishes this one with a slide-in
     * transition.
     */
    private void startdoorRegistrationActivity() {
        Intent doorRegisterIntent = new Intent(mContext, doorRegistrationActivity.class);
        startActivity(doorRegisterIntent);
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
    }

    private void startdoordigitalDoorLockActivity() {
        Intent doorRegisterIntent = new Intent(this, digitalDoorLockActivity.class);
        startActivity(doorRegisterIntent);
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
    }


    // ------------------------------------------
    // 등록도어락의 정보를 가져와서
    // 자동 연결상태인장치인지 체크해준다
    private void checkAutoFlag() {

        // Reloads the device list, clears AUTO_OPEN_MAC and POLLING_OPEN_MAC, then passes each
        // stored device to AppProcessUtill.setingAutoOpenFlag. Each call also gets the
        // auto-connect, Gear connection and Gear thing id preferences. With no stored devices both
        // globals stay empty.
        mDBManager = DBManager.instance();
        if (mDBManager != null) {
            dev_List = mDBManager.connectedList_getAll();
        }
        ConnectedDevItem item;

        Preference mMine = new Preference(this);
        // 자동연결 조작여부
        boolean mbCheckAutoConn = mMine.get_PREF_KEY_AUTOCONNECTION();
        // Gear 가 연결되어 있는지 판단
        boolean mbGearCon = mMine.get_PREF_KEY_GEARCONNECTION();
        // Gear 가 등록되어 있는 thingid
        String gearThingID = mMine.get_PREF_KEY_GEARTHNGID();
        LogDebug.logd(TAG, "[자동연결]mbCheckAutoConn [" + mbCheckAutoConn + "]");
        GlobalConstants.AUTO_OPEN_MAC = "";
        GlobalConstants.POLLING_OPEN_MAC = "";
        if( dev_List != null && dev_List.size() != 0) {
            for (int i = 0; i < dev_List.size(); i++) {
                item = dev_List.get(i);
                LogDebug.logd(TAG, "[" + i + "]================");
                LogDebug.logd(TAG, "getAddress     [" + i + "]:" + item.getAddress());
                LogDebug.logd(TAG, "getDBId        [" + i + "]:" + item.getDBId());
                LogDebug.logd(TAG, "getDevName     [" + i + "]:" + item.getDevName());
                LogDebug.logd(TAG, "getNickName    [" + i + "]:" + item.getNickName());
                LogDebug.logd(TAG, "getUsername    [" + i + "]:" + item.getUsername());
                LogDebug.logd(TAG, "getUserId      [" + i + "]:" + item.getUserId());
                LogDebug.logd(TAG, "getThingId     [" + i + "]:" + item.getThingId());
                LogDebug.logd(TAG, "getAutoOpenFlag[" + i + "]:" + item.getAutoOpenFlag());
                LogDebug.logd(TAG, "getGearUseFlag [" + i + "]:" + item.getGearUseFlag());

                // The row for the lock under registration is only logged in more detail. It gets
                // the same setingAutoOpenFlag call as every other row.
                if (Send_Max_address.equals(item.getAddress())) {
                    LogDebug.logd(TAG, "[자동연결] 정상적으로 DB 에 설정됨");
                    LogDebug.logd(TAG, "getAddress      >>:" + item.getAddress());
                    LogDebug.logd(TAG, "getDBId         >>:" + item.getDBId());
                    LogDebug.logd(TAG, "getDevName      >>:" + item.getDevName());
                    LogDebug.logd(TAG, "getNickName     >>:" + item.getNickName());
                    LogDebug.logd(TAG, "getUsername     >>:" + item.getUsername());
                    LogDebug.logd(TAG, "getUserId       >>:" + item.getUserId());
                    LogDebug.logd(TAG, "getThingId      >>:" + item.getThingId());
                    LogDebug.logd(TAG, "getAutoOpenFlag >>:" + item.getAutoOpenFlag());
                    LogDebug.logd(TAG, "getGearUseFlag  >>:" + item.getGearUseFlag());
                }

                AppProcessUtill.setingAutoOpenFlag(item, mMine, mbGearCon, gearThingID);
            }
        } else {
            LogDebug.logd(TAG, "dev_List is Null");
            GlobalConstants.AUTO_OPEN_MAC = "";
            GlobalConstants.POLLING_OPEN_MAC = "";
        }
    }

    // ------------------------------------------
    // 본딩 및 연결 상태 브로드캐스트 리시버
    // ------------------------------------------
    private final BroadcastReceiver SDLStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogDebug.logd(TAG, "action[" + action + "]");
            final Intent mIntent = intent;

            // Bond change: first decides which device the event belongs to. With a GattConnection
            // for its MAC, the event is handled and mDevice comes from the intent or the
            // connection. Without one, a null device or a bond dropped to NONE sets the stage to
            // 0x15 and stops; any other bond state adopts the device as mDevice.
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogDebug.logi(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");

                GattConnection fairingGatt = BTConnectionService.getBTDevice(device == null ? "" : device.getAddress());
                if(fairingGatt != null) {
                    // Below API 18 (JELLY_BEAN_MR2) the event is not handled beyond setting the
                    // stage to 0x15.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        LogDebug.loge(TAG, "no device infomation " + fairingGatt);
                        mNowKeyValue = 0x15;
                        DoorServiceUtil.setLastState(mNowKeyValue);
                        return;
                    }

                    if (device == null) mDevice = fairingGatt.gatt.getDevice();
                    else mDevice = device;
                } else {
                    LogDebug.loge(TAG, "Not My event --- gatt == null");
                    if( device == null ) {
                        mNowKeyValue = 0x15;
                        DoorServiceUtil.setLastState(mNowKeyValue);
                        return;
                    }

                    LogDebug.loge(TAG, "addreass :" + device.getAddress() + ",  Event: "+device.getBondState());
                    if( device.getBondState() == BluetoothDevice.BOND_NONE) {
                        if (DoorServiceUtil.isSmartDoorLock(device.getName()) && DoorServiceUtil.isLgBrand()) {
                            LogDebug.loge(TAG, "name :" + device.getName() + "(" + action + ")");
                        }

                        mNowKeyValue = 0x15;
                        DoorServiceUtil.setLastState(mNowKeyValue);
                        return;
                    } else {
                        mDevice = device;
                    }
                }

                LogDebug.loge(TAG, "mDevice : " + mDevice.getAddress());
                if( !device.equals(mDevice) ) {
                    return;
                }
                // Bond state is read again inside the runnable, so it reflects the state when the
                // UI thread runs it rather than when the broadcast was sent.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogDebug.logi(TAG, "mDevice.getBondState() " + mDevice.getBondState());
                        if(mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {

                            LogDebug.loge(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED-------------------------BluetoothDevice.BOND_BONDED");
                            // Bonded but the GATT link is already down. The bond is removed and
                            // nothing else happens; no watchdog is posted and no row is written.
                            if (DoorServiceUtil.getConnectionState(mDevice == null ? "" : mDevice.getAddress()) == BluetoothGatt.STATE_DISCONNECTED) {
                                BTConnectionService.disconnectBTGatt("");
                                DoorServiceUtil.removeBond(mDevice);
                                return;
                            }

                            // The deadline is now plus mCheckLimitSeconds, used by the
                            // REG_NUMBER_FADED rule. A 10 s failure watchdog starts here, and the
                            // trial server step posted below removes it.
                            mBondingTime = LocalDateTime.now();
                            mBondingTime = mBondingTime.plusSeconds(mCheckLimitSeconds);
                            mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 10000);
                            LogDebug.loge(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED---------------fairing finished");

                            GattConnection fairingGatt = BTConnectionService.getBTDevice(device == null ? "" : device.getAddress());
                            if(fairingGatt != null) {
                                Send_doorlockBTName = fairingGatt.gatt.getDevice().getName();
                                Send_autoConnecOn = CommonUtil.getAutoConnectFlag(digitalDoorLockActivity.CURRENT_INDEX, Send_doorlockBTName);
                                LogDebug.logd(TAG, "Send_autoConnecOn :" + Send_doorlockBTName + "(" + Send_doorlockBTName + ")");
                            }

                            // Any old row for this MAC is deleted and the cache reloaded before
                            // the new row is written, so the new row replaces it.
                            if (mDBManager != null) {
                                // 새로 등록한 장치 정보 삭제
                                LogDebug.logi(TAG, "DB [" + mDevice.getAddress() + "]======");

                                mDBManager.deleteDevItem(mDevice.getAddress());
                                mDBManager.clear_all();
                                mDBManager.doorlock_dev_loadfromDB();

                                int tmpAutoOpenFlag = 0;
                                // Auto-open is set only when no stored lock uses auto-open yet and
                                // this one is named exactly "SmartDoorLock". If none uses it and
                                // this lock has another name, the auto-connect preference is
                                // turned off. When auto-open locks already exist the flag stays 0
                                // for either name.
                                int auto_open_count = mDBManager.auto_open_mode_count();
                                if (auto_open_count == 0) {
                                    if (mDevice.getName().equals("SmartDoorLock") == true) {
                                        tmpAutoOpenFlag = 1;
                                    } else {
                                        // 첫 도어락이 스마트 도어락이 아니면 자동연결 끄기
                                        Preference preference = new Preference(interactiveGuideActivity.this);
                                        preference.set_PREF_KEY_AUTOCONNECTION(false);
                                    }
                                } else {
                                    if (mDevice.getName().equals("SmartDoorLock") == true) {
                                        tmpAutoOpenFlag = 0;
                                    } else {
                                        tmpAutoOpenFlag = 0;
                                    }
                                }
                                LogDebug.loge(TAG, "DB auto_open: [" + tmpAutoOpenFlag + "] DevName : " + mDevice.getName());

                                Send_Max_address = mDevice.getAddress();
                                Send_Index = digitalDoorLockActivity.CURRENT_INDEX;
                                Send_Door_Name = doorGlobal.REG_INPUT_DOOR_NICK_NAME;
                                Send_User_Name = doorGlobal.REG_INPUT_USER_NICK_NAME;
                                Send_Thing_ID = "";

                                String devName = mDevice.getName();
                                LogDebug.logd(TAG, " SAVE FIRST[START]====================================");
                                LogDebug.logd("#SAVE#", "DB WRITE");
                                LogDebug.logd(TAG, "DB WRITE + FIRST");

                                // A null login id is replaced by a fixed placeholder so the row
                                // can be written. The trial registration later stores the user id
                                // returned by the server.
                                if (Send_User_ID == null) {
                                    Send_User_ID = "12345678";
                                }

                                LogDebug.logd("#SAVE#", "Send_Max_address    :" + Send_Max_address);
                                LogDebug.logd("#SAVE#", "Device_name         :" + devName);
                                LogDebug.logd("#SAVE#", "DevNickName         :" + DevNickName);
                                LogDebug.logd("#SAVE#", "Send_User_Name      :" + Send_User_Name);
                                LogDebug.logd("#SAVE#", "Send_User_ID        :" + Send_User_ID);
                                LogDebug.logd("#SAVE#", "Send_Thing_ID       :" + Send_Thing_ID);
                                LogDebug.logd("#SAVE#", "SelectedIconIndex   :" + SelectedIconIndex);
                                LogDebug.logd("#SAVE#", "SelectedColorIndex  :" + SelectedColorIndex);
                                LogDebug.logd("#SAVE#", "DoorBTVerinfo  \t\t:" + BTConnectionService.lastAddress);

                                // Writes the first row with "empty" in two text fields, the
                                // battery and key counts held so far, and the BT version info
                                // ("0.0.0" when missing). It also writes the selected icon and
                                // colour indexes, the auto-open flag and the battery shape for the
                                // door type. The returned id is only logged.
                                long dbId = mDBManager.connectedDev_savetoDB_Result(
                                        Send_Max_address,                        // 장치 맥 어드레스
                                        "empty",
                                        devName,                            // fairing name
                                        DevNickName,                        // nick Name
                                        Send_User_Name,                        // User Name
                                        Send_User_ID,                            // User ID
                                        Send_Thing_ID,
                                        mBattery,
                                        BTConnectionService.lastAddress != null && BTConnectionService.lastAddress.length() > 0 ? BTConnectionService.lastAddress : "0.0.0",                            // BT Version info
                                        "empty",
                                        SelectedIconIndex,                    // selectedIconIndex
                                        SelectedColorIndex,                    // selectedColorIndex
                                        mSmartKeyCount,
                                        mCardkey_cnt,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        tmpAutoOpenFlag,
                                        0,
                                        0,
                                        CommonUtil.getBatteryShape(doorGlobal.mDoorType),
                                        0
                                );

                                LogDebug.logd("#SAVE#", "DB SAVE RESULT:" + dbId);
                                LogDebug.logd(TAG, "DB SAVE RESULT:" + dbId);
                                DBManager.instance();
                                LogDebug.logd(TAG, " SAVE FIRST[END]====================================");
                                // A new attempt starts with a zero retry count. The trial server
                                // registration follows after 500 ms, with the stage marker already
                                // set to match.
                                resetNetworkFailover();
                                mNowKeyValue = MSG_SEND_TO_SERVER;
                                DoorServiceUtil.setLastState(mNowKeyValue);
                                mHandler.sendEmptyMessageDelayed(MSG_SEND_TO_SERVER, 500);
                            }
                        } else {
                            // BONDING only records the device name, which is later sent as the
                            // TYPE extra.
                            if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                                LogDebug.loge(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED-------------------------BluetoothDevice.BOND_BONDING");
                                Send_Device_Name = mDevice.getName();
                            } else if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                                LogDebug.loge(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED-------------------------BluetoothDevice.BOND_NONE");
                                mHandler.removeMessages(MSG_DOOR_REG_SUCCESS);
                                mBondedTime = LocalDateTime.now();

                                DoorServiceUtil.disconnect(mDevice);
                                DoorServiceUtil.removeBond(mDevice);

                                savecompleted = true;
                                mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 1000);
                            }
                        }
                    }
                });
            }

            else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // At stage 0, only a drop of mDevice counts. It is ignored after success, deferred
                // during the final server call, and otherwise a failure. At any other stage every
                // drop posts the failure path after 1 s; MSG_DOOR_REG_SUCCESS removes that pending
                // failure when it runs first.
                LogDebug.logd(TAG, "디스커넥트 이벤트 받음:1 mNowKeyValue["+mNowKeyValue+"]");

                BluetoothDevice mBTDevice = mIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (mNowKeyValue) {
                    case 0x00:
                        if(mBTDevice.equals(mDevice)) {
                            if (mRegStep == RegStep.SUCCESS_STEP) break;
                            LogDebug.logd(TAG, "디스커넥트 이벤트 받음: 장비 연결 실패 보냄:2");
                            if (mRegStep == RegStep.ING_STEP)
                                mHandler.sendEmptyMessageDelayed(MSG_REGINT_DOORDISCONNECT, 1000);
                            else {
                                MsgFailReason = getString(R.string.recv_device_conneciton_err);
                                mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 1000);
                            }
                        }
                        break;

                    default:
                        mHandler.sendEmptyMessageDelayed(MSG_DEVINFO_RSP_FAIL, 1000);
                        break;
                }
            }

            // ------------------------------------------
            // 연결은 최초에서만 감지하면 되는 상태
            else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // Every connect sets the reason to REG_FAIL_BT, so a later failure without a more
                // specific reason reports a Bluetooth failure. Only stage 0 acts on the connect
                // itself.
                LogDebug.logd(TAG, "커넥트 이벤트 받음: mNowKeyValue["+mNowKeyValue+"]");
                doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_FAIL_BT;

                BluetoothDevice mBTDevice = mIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                switch (mNowKeyValue) {
                    case 0x00:
                        if (mBTDevice != null) {
                            // 이미 등록된 장치
                            if (mDBManager != null && mDBManager.connectedMap_dev_get(mBTDevice.getAddress()) != null) {
                                DoorServiceUtil.disconnect(mBTDevice);
                                mHandler.sendEmptyMessage(MSG_ALREDY_REGIST_DEV);
                                mNowKeyValue = MSG_ALREDY_REGIST_DEV;
                                DoorServiceUtil.setLastState(mNowKeyValue);
                                return;
                            }

                            // The name must be at least SMART_DOOR_LOCK_NMAE_LENGTH long, and its
                            // first BleUuids.sizeLimit characters must equal "SmartDoorLock". A
                            // match moves the stage to MSG_DEVICE_CONNECTED, after which later
                            // connects skip this block.
                            if (mBTDevice.getName() != null && mBTDevice.getName().length() >= doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH && mBTDevice.getName().substring(0, com.ih.app.btsdlsvc.serviceNew.BleUuids.sizeLimit).equals("SmartDoorLock")) {
                                mNowKeyValue = MSG_DEVICE_CONNECTED;
                                DoorServiceUtil.setLastState(mNowKeyValue);
                                LogDebug.logd(TAG, "Name [" + mBTDevice.getName() + "] Mac [" + mBTDevice.getAddress() + "]");
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    // ------------------------------------------
    // 블루투스 스캔을 위한 리시버
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scan results count only in connect mode 1. If the scanned MAC is bonded and has a DB
            // row, registration stops as already registered. If it is bonded without a row, the
            // old pairing is removed. The device then becomes mDevice. ACTION_REGISTRATION_FAILED
            // goes straight to the failure path, and discovery end is only logged.
            final String action = intent.getAction();
            LogDebug.logi(TAG, "mReceiver----");

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogDebug.logd(TAG, "mReceiver[A]----");
            } else if ("ti.android.ble.common.ACTION_GATT_SCAN_RESULT".equals(action)) {
                LogDebug.logd(TAG, "mReceiver[B]00----");
                if (BTConnectionService.getConnectMode() != 1) {
                    return;
                }
                LogDebug.logd(TAG, "mReceiver[B]01----");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogDebug.logi(TAG, "............connect...........onActivityResultdevice.address== " + device);
                // 본딩 목록에 있으면 등록 여부를 확인하고, 미등록이면 본딩을 해제한다
                Set<BluetoothDevice> alreadyBonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                for (BluetoothDevice device1 : alreadyBonded) {
                    ConnectedDevItem item = null;
                    if (device1.getAddress().equalsIgnoreCase(device.getAddress())) {
                        if (mDBManager != null) {
                            item = mDBManager.getDevItemfromAddress(device1.getAddress());
                        }
                        if (item != null) {
                            LogDebug.loge(TAG, "====already registed=====");
                            mHandler.sendEmptyMessage(MSG_ALREDY_REGIST_DEV);
                            return;
                        }
                        DoorServiceUtil.removeBond(device);
                    }
                }

                if (BTConnectionService.getConnectMode() == 1) {
                    mDevice = device;
                } else {
                    LogDebug.logi(TAG, "---- not DefaultMode");
                }
            } else if (action.equals("ACTION_REGISTRATION_FAILED")) {
                mHandler.sendEmptyMessage(MSG_DEVINFO_RSP_FAIL);
            }
        }
    };

    /**
     * Shows the rename prompt as a window added directly to the WindowManager with
     * TYPE_SYSTEM_ERROR instead of a dialog. OK with a new nickname stores it and retries the
     * trial registration. Cancel removes the window.
     */
    public void showRenameNotification2() {
        LogDebug.logd(TAG, "[showRenameNotification] nickname : "+doorGlobal.REG_INPUT_USER_NICK_NAME);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        Handler handler = new Handler();
        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final View mView;
        mView = layoutInflater.inflate(R.layout.activity_interactive_renamedlg, null);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                LayoutParamFlags,
                PixelFormat.TRANSLUCENT);

        TextView popup_title = (TextView)mView.findViewById(R.id.popup_title);
        TextView popup_content = (TextView)mView.findViewById(R.id.popup_content);
        popup_title.setTypeface(popup_title.getTypeface(), Typeface.BOLD);
        popup_title.setText(R.string.NoticeMsgTitle);
        popup_content.setText(R.string.registration_error_same_name);

        TextView popup_bt_cancel = (TextView)mView.findViewById(R.id.popup_bt_cancel);
        TextView popup_bt_ok = (TextView)mView.findViewById(R.id.popup_bt_ok);

        final EditText txtInputData = (EditText) mView.findViewById(R.id.etInputData);
        RelativeLayout rlIntentSubLayout = (RelativeLayout) mView.findViewById(R.id.UserInputlayout);

        ImageButton eraseBtn = (ImageButton) mView.findViewById(R.id.ibEraseIcon);
        final UserNickNamelayout nickNameLayout =
                new UserNickNamelayout(
                        this
                        , rlIntentSubLayout
                        , txtInputData
                        , eraseBtn);

        popup_bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String nickName = txtInputData.getText().toString().trim();
                    LogDebug.logd(TAG, "[showRenameNotification] onClick  nickname : " + nickName);
                    if(!nickNameLayout.checkText(nickName)) {
                        doorGlobal.REG_INPUT_USER_NICK_NAME = nickName;
                        retryRegistration(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        popup_bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    LogDebug.logd(TAG, "[showRenameNotification] onClick  cancel : ");
                    windowManager.removeView(mView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        handler.post(new Runnable() {
                         @Override
                         public void run() {
                             LogDebug.logd(TAG, "[showRenameNotification] run");
                             windowManager.addView(mView, params);
                         }
                     }
        );
    }

    /**
     * Shows the rename dialog for a duplicate nickname, with the current nickname in the message.
     * OK trims the input; when it differs from the current nickname, it stores it in doorGlobal
     * and retries the trial registration, which re-reads it. Either button closes the dialog, and
     * exceptions are only printed.
     */
    public void showRenameNotification(Context context) {
        LogDebug.logd(TAG, "[showRenameNotification] nickname : "+doorGlobal.REG_INPUT_USER_NICK_NAME);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            View view = layoutInflater.inflate(R.layout.activity_interactive_renamedlg, null);
            dialogBuilder.setView(view);

            TextView popup_title = (TextViewPlus) view.findViewById(R.id.popup_title);
            TextView popup_content = (TextViewPlus) view.findViewById(R.id.popup_content);
            Button popup_bt_cancel = (ButtonViewPlus) view.findViewById(R.id.popup_bt_cancel);
            Button popup_bt_ok = (ButtonViewPlus) view.findViewById(R.id.popup_bt_ok);

            popup_title.setTypeface(popup_title.getTypeface(), Typeface.BOLD);
            popup_title.setText(R.string.NoticeMsgTitle);

            popup_content.setText(
                    String.format(
                            getString(R.string.registration_error_same_name_pop)
                            , doorGlobal.REG_INPUT_USER_NICK_NAME));

            final EditText txtInputData = (EditText) view.findViewById(R.id.etInputData);
            RelativeLayout rlIntentSubLayout = (RelativeLayout) view.findViewById(R.id.UserInputlayout);
            ImageButton eraseBtn = (ImageButton) view.findViewById(R.id.ibEraseIcon);
            final UserNickNamelayout nickNameLayout =
                    new UserNickNamelayout(
                            interactiveGuideActivity.this
                            , rlIntentSubLayout
                            , txtInputData
                            , eraseBtn);

            final AlertDialog dialog = dialogBuilder.create();
            popup_bt_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String nickName = txtInputData.getText().toString().trim();
                        LogDebug.logd(TAG, "[showRenameNotification] onClick  nickname : " + nickName);
                        // Re-entering the current nickname skips the retry, and the dialog still
                        // closes.
                        if(!nickNameLayout.checkText(nickName)) {
                            doorGlobal.REG_INPUT_USER_NICK_NAME = nickName;
                            retryRegistration(1);
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            popup_bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        LogDebug.logd(TAG, "[showRenameNotification] onClick  cancel : ");
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the attempt, then re-posts the trial (1) or final (2) registration after
     * regiRetryInterval ms. Example: failoverCount 2 becomes 3 and MSG_SEND_TO_SERVER fires 300 ms
     * later. If that attempt fails too, 3 is not below 3 and the failure becomes final. Any other
     * type only counts.
     */
    public void retryRegistration(int type) {
        failoverCount ++;
        switch (type) {
            case 1 :
                mHandler.sendEmptyMessageDelayed(MSG_SEND_TO_SERVER, regiRetryInterval);
                return;
            case 2 :
                mHandler.sendEmptyMessageDelayed(MSG_SEND_TO_SERVER_FINAL, regiRetryInterval);
                return;
            default: break;
        }
    }

    /**
     * Zeroes the count and drops pending retries of both server steps. A retry queued from an
     * earlier failure then cannot run after a new phase has begun.
     */
    public void resetNetworkFailover() {
        failoverCount = 0 ;
        mHandler.removeMessages(MSG_SEND_TO_SERVER);
        mHandler.removeMessages(MSG_SEND_TO_SERVER_FINAL);
    }


    public final int REGISTRATION_MODE_TEMP = 0x01;
    public final int REGISTRATION_MODE_FINAL = 0x02;
    public final int regiRetryInterval = 300;
    public final int LayoutParamFlags = 4980776;

    /**
     * Ends the flow with one result, guarded by mPrgEnd. Success sets code 0x64 and
     * REG_DEL_SUCCESS, adds the lock to BTConnectionService's registered list and posts the
     * key-add alarm when a thing id came back. Failure sets code 0x6E, turns a leftover success
     * reason into REG_DEL_COMERR and applies the REG_NUMBER_FADED rule. It then opens
     * registrationCompletionActivity with the MAC, nickname, error, index and type extras.
     */
    private void setGotoResultPage(boolean bSuccess, String sType, boolean isScreenOn, DoorLockRegisterFinalize.Result result)
    {
        // 중복 방지
        if( mPrgEnd ) return;

        mPrgEnd = true;

        if( bSuccess ) {    // Registration
            doorGlobal.REG_DEL_DOOR_RESULT_CODE       = 0x64;
            doorGlobal.REG_DEL_DOOR_RESULT_REASON       = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_SUCCESS;
            BTConnectionService.addRegisteredDev(new RegisteredDevice(Send_Index, Send_Max_address, Send_User_ID));
            mReg_Success = true;

            mRegStep = RegStep.SUCCESS_STEP;
            if(result != null)
            {
                final String thngId = result.thngId;
                if( thngId != null && thngId.length() > 0 )
                    setSendEventToServer(result);
            }

        } else {
            doorGlobal.REG_DEL_DOOR_RESULT_CODE       = 0x6E;
            if( doorGlobal.REG_DEL_DOOR_RESULT_REASON == doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_SUCCESS)
                doorGlobal.REG_DEL_DOOR_RESULT_REASON       = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_COMERR;

            mRegStep = RegStep.FAIL_STEP;
            // Both times are set only when the bond completed and then dropped within the same
            // attempt. A loss after the deadline keeps the earlier reason.
            if (mBondingTime != null && mBondedTime != null && mBondedTime.isBefore(mBondingTime)) {
                doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_NUMBER_FADED;
            }
        }

        // Runs on success and on failure alike. With exactly one smart key reported by the lock,
        // other server users of this MAC are removed.
        if( mSmartKeyCount == 1 )
            checkOldUsers(doorGlobal.REG_INPUT_DOOR_MAC_ADDRESS, doorGlobal.REG_INPUT_USER_NICK_NAME);

        doorGlobal.IS_DOOR_OPEN = true;
        Intent intent = new Intent(this, registrationCompletionActivity.class);
        intent.putExtra("VALUE", getText(R.string.interactiveGuideActivity_title));
        intent.putExtra("MAC", Send_Max_address);
        intent.putExtra("NICK", Send_Door_Name);
        intent.putExtra("ERROR", MsgFailReason);
        intent.putExtra("INDEX", Send_Index);
        intent.putExtra("TYPE", Send_Device_Name);

        // isScreenOn skips the result screen and returns to digitalDoorLockActivity instead.
        if(isScreenOn) {
            startdoordigitalDoorLockActivity();
        }
        else {
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
        }

        // Pending server retries are dropped after leaving, so none can fire into the finished
        // activity.
        resetNetworkFailover();
    }
}
