/*
 * Runs the launch screen of the door-lock app. On each resume it either sends the user through the
 * terms, privacy, permission and Bluetooth-notice screens, or, once all are accepted, loads the
 * stored locks and opens the main door-lock screen. onCreate fills the three global MAC slots from
 * preferences. onResume then either asks for the app-lock password or runs checkBt, which loads
 * the stored device list, compares it with the adapter's bonded devices and hands over to
 * LocServiceStart. That method resets the auto-open globals, collects user IDs, reloads the entry
 * list and posts mDelayTask one second later to pick the next screen.
 */
package com.ih.app.btsdlsvc;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.activity.AccessPrivacyActivity;
import com.ih.app.btsdlsvc.activity.BaseActivity;
import com.ih.app.btsdlsvc.activity.PermissionNoticeActivity;
import com.ih.app.btsdlsvc.activity.accessTermsActivity;
import com.ih.app.btsdlsvc.activity.appLockPasswordInputActivity;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.EnterListItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.RestCommonUtil;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.userUtil.prefutil;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.AppProcessUtill;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class IntroActivity extends BaseActivity {

    private String TAG = IntroActivity.class.getSimpleName();
    private TextView mTxtCaption;
    /**
     * Created with the activity on the main thread, so mDelayTask posted here runs on the UI
     * thread and can start activities and show dialogs.
     */
    private Handler  mHandler = new Handler();

    private DBManager           mDBManager  = null;
    private BluetoothAdapter    mBtAdapter  = null;
    private BluetoothDevice     mDevice     = null;
    /**
     * Stored lock list shared by checkBt, LocServiceStart, readConnectTypeForDevice, checkDBlist
     * and mDelayTask. It stays null until checkBt or LocServiceStart loads it from DBManager.
     */
    private ArrayList<ConnectedDevItem> dev_List=null;
    private ArrayList<ConnectedDevItem> dev_List_for_del=null;

    /**
     * User IDs of up to the first three stored devices, filled in LocServiceStart and passed to
     * RestCommonUtil.RegJPushRegId in mDelayTask.
     */
    private ArrayList<String> Send_User_IDs = new ArrayList<String>();

    public static final int PERMISSION_ACCESS_FINE_LOCATION = 2;
    public static final int PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW = 4;

    public static final int PERMISSIONS_BLUETOOTH = 32;

    /**
     * Assigned in onResume before checkBt runs, because readDoorLockPass reads it. It is null
     * before the first onResume.
     */
    private Preference mPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogDebug.logi(TAG, "onCreate()");
        BaseActivity.reserveLockScreen(true);

        try {
            // A failure here is only printed, so the intro screen still comes up when the REST
            // helper cannot start.
            RestHelper.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_intro);

        getSupportActionBar().hide ();

        // Must run before the log below and before onResume, since it fills
        // doorGlobal.MAC_DEVICE_MAC and digitalDoorLockActivity.CURRENT_INDEX, which
        // readConnectTypeForDevice then matches against.
        checkScreenSize();

        mTxtCaption = (TextView) findViewById(R.id.txtCaption);
        ImageView imageView = (ImageView) findViewById(R.id.imageView1);

        doorGlobal.WORK_LOCK_STEP_0_ADD       = true;                                           // 전역변수 초기화
        doorGlobal.WORK_LOCK_STEP_1_ADD       = true;                                           // 전역변수 초기화
        doorGlobal.WORK_LOCK_STEP_2_ADD       = true;                                           // 전역변수 초기화

        doorGlobal.IS_SEETING_MODE = false;

        // Screen density kept globally, for example 3.0 on a 480 dpi screen, for later dp-to-pixel
        // conversions.
        doorGlobal.scale = getContext().getResources().getDisplayMetrics().density;

        LogDebug.logw(TAG, "Check[0], Android id=" + doorGlobal.android_id + ", MAC[0]=" + doorGlobal.MAC_DEVICE_MAC[0] + ", LoginID=" + readTel());
    }

    private String readTel()
    {
        // Returns the same fixed string on every call. It is stored as the current login ID and
        // written in the log lines.
        String tel = "12345678";
        return tel;
    }

    // serviceStart
    private void LocServiceStart() {
        LogDebug.logi(TAG, "LocServiceStart()");

        Preference pref = new Preference(this);
        // The login ID is saved and committed before any device data is read.
        pref.setCurrentLoginID(readTel());
        pref.commit();
        mDBManager   = DBManager.instance();

        // On an emulator the adapter steps are skipped, so mBtAdapter keeps whatever checkBt
        // assigned.
        if (!Application.isEmulator()) {
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBtAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            if (!mBtAdapter.isEnabled() && !Application.isEmulator()) {
                // enable() only asks for Bluetooth to be switched on and does not wait for it, so
                // the adapter may still report off right after this call.
                mBtAdapter.enable();
            }
        }

        if(mDBManager != null)
        {
            dev_List = mDBManager.connectedList_getAll();
        }

        boolean mbCheckAutoConn = pref.get_PREF_KEY_AUTOCONNECTION();
        LogDebug.logd(TAG, "[자동연결]mbCheckAutoConn [" + mbCheckAutoConn + "]");

        // Both globals are cleared before the loop so that values left from an earlier run never
        // survive. Only the per-device AppProcessUtill call below can set them again.
        GlobalConstants.AUTO_OPEN_MAC = "";
        GlobalConstants.POLLING_OPEN_MAC="";

        boolean gear_use    = pref.get_PREF_KEY_GEARCONNECTION();
        String gear_thing_id= pref.get_PREF_KEY_GEARTHNGID();

        // With no stored devices the loop is skipped and the globals stay empty.
        if(dev_List == null || dev_List.size() == 0){
            LogDebug.logd(TAG, "dev_List is Null");
            GlobalConstants.AUTO_OPEN_MAC = "";
            GlobalConstants.POLLING_OPEN_MAC="";
        }
        else{
            for(int i=0; i< dev_List.size(); i++){
                ConnectedDevItem conn = dev_List.get(i);                                //dev

                LogDebug.logd(TAG, "["+i+"]================");
                LogDebug.logd(TAG, "getDbId        [" + i + "]:" + conn.getDBId());
                LogDebug.logd(TAG, "getAddress     [" + i + "]:" + conn.getAddress());
                LogDebug.logd(TAG, "getAddress     [" + i + "]:" + conn.getAddress());
                LogDebug.logd(TAG, "getDBId        [" + i + "]:" + conn.getDBId());
                LogDebug.logd(TAG, "getDevName     [" + i + "]:" + conn.getDevName());
                LogDebug.logd(TAG, "getNickName    [" + i + "]:" + conn.getNickName());
                LogDebug.logd(TAG, "getUsername    [" + i + "]:" + conn.getUsername());
                LogDebug.logd(TAG, "getUserId      [" + i + "]:" + conn.getUserId());
                LogDebug.logd(TAG, "getThingId     [" + i + "]:" + conn.getThingId());
                LogDebug.logd(TAG, "getAutoOpenFlag[" + i + "]:" + conn.getAutoOpenFlag());
                LogDebug.logd(TAG, "getGearUseFlag [" + i + "]:" + conn.getGearUseFlag());

                // Only indexes 0 to 2 are kept. The list is a field that is never cleared here, so
                // each pass through this method appends again.
                if(i < 3){
                    Send_User_IDs.add(conn.getUserId());                            // JPUSH 등록을 위해서...
                }

                // Called once per stored device with the same gear flag and gear thing ID read
                // from preferences above. The AUTO_OPEN_MAC value logged after the loop reflects
                // whatever these calls left.
                AppProcessUtill.setingAutoOpenFlag( conn,
                                                    pref,
                                                    gear_use,
                                                    gear_thing_id);
            }
        }
        LogDebug.logw("####", "GlobalConstants.AUTO_OPEN_MAC:" + GlobalConstants.AUTO_OPEN_MAC);

        // The in-memory entry list is cleared before it is reloaded from the database, so repeated
        // resumes do not stack the same entries twice.
        mDBManager.EnterList_clear_all();                                           //EnterList Init
        mDBManager.EnterList_loadfromDB();

        ArrayList<EnterListItem> enterList = mDBManager.EnterList_getAll();
        if (enterList != null)
        {
            LogDebug.logd(TAG, "[입출력 리스트]");
            LogDebug.logd(TAG, "enterList.size :" + enterList.size());

            for (int j = 0; j < enterList.size(); j++) {
                EnterListItem currentEnter = enterList.get(j);

                LogDebug.logd(TAG, "[" + j + "]---------------------------");
                LogDebug.logd(TAG, "NAME       [" + j + "]:" + currentEnter.getName());
                LogDebug.logd(TAG, "ENTER TIME [" + j + "]:" + currentEnter.getEnterTime());
                LogDebug.logd(TAG, "GET   TAG  [" + j + "]:" + currentEnter.getTagType());

            }
        }

        //1초 지연
        mHandler.postDelayed(mDelayTask, 1000);
    }

    // 블루투스 On 확인
    private void checkBt() {
        LogDebug.logi(TAG, "checkBt()");
        mDBManager = DBManager.instance();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();


        // Without a Bluetooth adapter the app cannot work, so the screen closes before any device
        // data is touched.
        if (mBtAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if ( !mBtAdapter.isEnabled() && !Application.isEmulator() ){
            mBtAdapter.enable();
        }

        // Collects stored devices that are no longer bonded with the phone. It is rebuilt from
        // empty on each call.
        dev_List_for_del = new ArrayList<ConnectedDevItem>();
        dev_List_for_del.clear();

        if(mDBManager != null)
        {
            dev_List = mDBManager.connectedList_getAll();
        }

        LogDebug.logd(TAG, "checkBt == 001");
        // dev_List is iterated without a null check, so this relies on DBManager.instance()
        // returning a manager whose list is non-null.
        for(int i=0; i< dev_List.size(); i++){
            ConnectedDevItem conn = dev_List.get(i);

            LogDebug.logd(TAG, " conn["+i+"] :" + conn.getAddress());
        }

        LogDebug.logd(TAG, "checkBt == 002");
        // strMissing starts as an empty string, so each name is appended with a leading ", ", for
        // example ", Front" after the first missing device. The text is only logged.
        String strMissing = "";       // 디스플레이용
        // The bonded-list comparison runs only while the adapter reports on. Just after enable()
        // it may still be off, and then no device is collected.
        if(mBtAdapter.isEnabled()){

            //체크 pairlist
            for(int i=0; i<dev_List.size(); i++){
                // A stored device whose address is absent from the bonded set is recorded as
                // missing, for example a lock whose pairing was removed in system settings.
                if(!checkPairlist(dev_List.get(i).getAddress())){
                    if(strMissing != null){
                        strMissing = strMissing + ", " + dev_List.get(i).getNickName();
                    }
                    else{
                        strMissing = dev_List.get(i).getNickName();
                    }

                    LogDebug.logd(TAG, "CHECK_BT==>001["+strMissing+"]");

                    ConnectedDevItem cv = dev_List.get(i);
                    dev_List_for_del.add(cv);
                }
            }
        }

        LogDebug.logd(TAG, "checkBt == 003");
        //일단은 연결이 되어 있는지에 대한 체크를 하지 않는다.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            Iterator<BluetoothDevice> it = pairedDevices.iterator();
            while(it.hasNext()) {
                mDevice = it.next();
                LogDebug.logd(TAG, "device::"+mDevice.getName()+" Address::"+mDevice.getAddress());

                // Only bonded devices whose name begins with the door-lock prefix are checked. The
                // length test keeps substring from throwing on shorter names.
                if(mDevice.getName()!=null && mDevice.getName().length() >= doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH){
                    if(mDevice.getName().substring(0, doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH).equals(doorGlobal.SMART_DOOR_LOCK_NMAE)){
                        // A bonded door lock that has no row in the stored list has its address
                        // added to strMissing.
                        if(!checkDBlist(mDevice.getAddress().trim())){
                            if(strMissing != null){
                                strMissing = strMissing + ", " + mDevice.getAddress();
                            }
                            else{
                                strMissing = mDevice.getAddress();
                            }
                        }

                        LogDebug.logd(TAG, "CHECK_BT==>002["+strMissing+"]");
                    }
                }
            }
        }

        LogDebug.logd(TAG, "checkBt == 004");
        //위치서비스 Start
        LocServiceStart();
        // Reads mPreference, which onResume assigns before calling checkBt.
        readDoorLockPass();
    }

    private void checkScreenSize()
    {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( outMetrics);
        // Screen metrics are read only for logging. The dp values below are pixels divided by
        // density, for example 1080 px at density 3.0 gives 360 dp.
        float dpi = outMetrics.densityDpi;
        float density = outMetrics.density;

        LogDebug.logd(TAG, "dpi    :"+dpi);
        LogDebug.logd(TAG, "Density:"+density);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LogDebug.logd(TAG, "deviceWidth :(px)" + width);
        LogDebug.logd(TAG, "deviceHeight:(px)" + height);

        LogDebug.logd(TAG, "deviceWidth :(dp)" + width / density);
        LogDebug.logd(TAG, "deviceHeight:(dp)" + height / density);

        // The screen check ends by loading the saved MAC slots, so onCreate gets both in one call.
        readMacAddressForDevice();
    }

    private void readConnectTypeForDevice()
    {
        // When the password screen branch in onResume runs before checkBt has loaded dev_List,
        // this block is skipped and only setConnectTypes runs.
        if (dev_List != null)
        {
            for(int i=0; i<dev_List.size(); i++)
            {
                ConnectedDevItem conn = dev_List.get(i);

                LogDebug.logd(TAG, "conn.getAddress():" + conn.getAddress());

                // Each stored device is compared with all three global MAC slots. A match puts
                // that device into the same index of doorGlobal.CON_DEV, and a device in no slot
                // is not placed.
                for(int j=0; j<3; j++)
                {
                    if(doorGlobal.MAC_DEVICE_MAC[j].equals(conn.getAddress()))
                    {
                        doorGlobal.CON_DEV[j] = conn;
                    }
                }
            }
        }
        // Runs whether or not any slot was matched, after CON_DEV has been filled.
        CommonUtil.setConnectTypes(TAG);
    }


    private void readDoorLockPass()
    {
        LogDebug.logi(TAG, "readDoorLockPass()");

        LogDebug.logd(TAG, "DOOR_PASS:****");
        // Logs the auto enter/out setting for each of the three slots. mPreference must be
        // non-null here.
        LogDebug.logd(TAG, "Adddress0 : " + mPreference.get_PREF_KEY_AUTO_ENTEROUT(0));
        LogDebug.logd(TAG, "Adddress1 : " + mPreference.get_PREF_KEY_AUTO_ENTEROUT(1));
        LogDebug.logd(TAG, "Adddress2 : " + mPreference.get_PREF_KEY_AUTO_ENTEROUT(2));
    }


    // 단말기에 저장된 MAC 주소
    private void readMacAddressForDevice()
    {
        Preference pref = new Preference(this);

        for(int i=0; i<3; i++)
        {
            // Fills the three global MAC slots from preferences, index by index. An unused slot is
            // expected to hold an empty string, as the loop below checks.
            doorGlobal.MAC_DEVICE_MAC[i] = pref.get_PREF_KEY_LOCK_INDEX(i);
            LogDebug.logd(TAG, "devce_mac[" + i + "]:" + doorGlobal.MAC_DEVICE_MAC[i]);
        }

        // The default is slot 0 when no slot holds an address.
        digitalDoorLockActivity.CURRENT_INDEX = 0;

        for(int i=0; i<3; i++)
        {
            // Picks the first filled slot. For example, with slot 0 empty and slot 1 filled,
            // CURRENT_INDEX becomes 1.
            if(!doorGlobal.MAC_DEVICE_MAC[i].equals(""))
            {
                digitalDoorLockActivity.CURRENT_INDEX = i;                              // 등록된 디바이스중에 첫번째 것을 초기로 보여 준다.
                break;
            }
        }
    }

    /**
     * Returns true when any stored device has this address, compared without regard to case. It
     * returns false for a null or empty list.
     */
    private boolean checkDBlist(String chkAddr){
        if(dev_List == null || dev_List.size() == 0){
            LogDebug.logd(TAG, "r[001]");
            return false;
        }

        for(int j=0; j< dev_List.size(); j++){

            ConnectedDevItem conn = dev_List.get(j);

            if(conn.getAddress().equalsIgnoreCase(chkAddr)){
                LogDebug.logd(TAG, "r[002]["+conn.getAddress() + "]["+chkAddr+"]");
                return true;
            }
        }

        LogDebug.logd(TAG, "r[003]");
        return false;
    }

    /**
     * Scans the adapter's bonded devices for an address, compared without regard to case, and
     * stops at the first match. It needs mBtAdapter to be set, which checkBt does before calling
     * it.
     */
    private boolean checkPairlist(String chkAddr){
        boolean res = false;
        //일단은 연결이 되어 있는지에 대한 체크를 하지 않는다.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        for(BluetoothDevice bt : pairedDevices){

            if(bt.getAddress().equalsIgnoreCase(chkAddr)){
                res = true;
                break;
            }
        }

        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Resetting the counter makes the next launch ask for the app-lock password again.
        doorGlobal.IS_LOCK_COUNT = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Records this screen as the last one paused, in a global that other screens can read.
        doorGlobal.RESUM_CLASS_NAME_PAUSE = IntroActivity.class.getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogDebug.logi(TAG, "onResume()");

        // prefutil is asked about the password check at every resume, before this screen decides
        // where to go.
        prefutil.setCheckPassWord(this);

        doorGlobal.RESUM_CLASS_NAME_RESUME = IntroActivity.class.getSimpleName();
        // A fresh Preference is created at each resume, so values saved by the terms or privacy
        // screens are seen when the user comes back.
        mPreference = new Preference(this);

        // Before privacy consent, only the delayed task runs. It finds terms or privacy not
        // accepted and opens that screen, so dev_List is never needed on this path.
        if (!mPreference.get_PREF_KEY_PRIVACY())
        {
            mHandler.postDelayed(mDelayTask, 1000);

            LogDebug.logw(TAG, "Check[1], Android id=" + doorGlobal.android_id + ", MAC[0]=" + doorGlobal.MAC_DEVICE_MAC[0] + ", LoginID=" + readTel());
        }
        else
        {
            LogDebug.logw(TAG, "Privacy consented, Android id=" + doorGlobal.android_id + ", MAC[0]=" + doorGlobal.MAC_DEVICE_MAC[0] + ", LoginID=" + readTel());

            // 앱 잠금 사용 시 pw 확인 절차를 위해 호출
            if (mPreference.Use_PREF_KEY_LOCK_PASS() && doorGlobal.IS_LOCK_COUNT == 0)
            {
                LogDebug.logw(TAG, "Start appLockPasswordInputActivity");

                Intent intent = new Intent(this, appLockPasswordInputActivity.class);
                intent.putExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE);
                startActivity(intent);

                doorGlobal.IS_LOCK_COUNT++;
            }
            else
            {
                LogDebug.logw(TAG, "Start here");
                LogDebug.logw(TAG, "Check[1], Android id=" + doorGlobal.android_id + ", MAC[0]=" + doorGlobal.MAC_DEVICE_MAC[0] + ", LoginID=" + readTel());


                // Set before checkBt, so the global is already true when the location and device
                // setup starts.
                doorGlobal.B_DELAY_LOCATION_START = true;

                checkBt();

                screenLock mLock = new screenLock(this);
                mLock.chckScreen();
            }

            // Runs after either branch. After checkBt it can match the freshly loaded dev_List
            // against the MAC slots.
            readConnectTypeForDevice();
        }
    }


    protected void showBluetoothRequiredGuidePopup()
    {
        // A popup cannot be shown on a destroyed activity, so the method returns before inflating
        // anything.
        if (getActivity() != null && getActivity().isDestroyed()) {
            LogDebug.loge(TAG, "[showBluetoothRequiredGuidePopup] isDestroyed : " + getActivity().isDestroyed());
            return;
        }

        LogDebug.loge(TAG, "[showBluetoothRequiredGuidePopup] 1 ");

        try {

            View dialogView = getLayoutInflater().inflate(R.layout.alert_view_check_box_dialog, null);

            final CheckBox skipCheckBox = (CheckBox)dialogView.findViewById(R.id.skip);

            TextView title = (TextViewPlus) dialogView.findViewById(R.id.popup_title);
            skipCheckBox.setTypeface(strUtil.setFont(this, 5));
            TextView description = (TextViewPlus) dialogView.findViewById(R.id.popup_content);
            Button okButton = (Button) dialogView.findViewById(R.id.popup_bt_ok);

            // The skip box is checked and hidden, so pressing OK always stores the completion flag
            // as true. On later launches mDelayTask then skips this popup and goes straight to the
            // main screen.
            skipCheckBox.setChecked(true);
            skipCheckBox.setVisibility(View.GONE);
            title.setText(getText(R.string.NoticeMsgTitle));
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            description.setText(getText(R.string.NoticeBtMsgTitleConfirm));

            okButton.setText(getText(R.string.confirm));

            final Dialog dialog = new Dialog(this);
            dialog.setContentView(dialogView);

            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Preference pref = Preference.instance();
                    pref.set_PREF_KEY_COMPLETETION(skipCheckBox.isChecked());
                    pref.commit();

                    startMainActivity();
                    dialog.dismiss();
                }
            });

            // Any failure while building the dialog is only printed, and the user then stays on
            // this screen.
            dialog.show();
            LogDebug.loge(TAG, "[showBluetoothRequiredGuidePopup] 2 ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void startMainActivity()
    {
        Intent intent = new Intent(this, digitalDoorLockActivity.class);

        // With no device already announced by the connection service, the main screen is told to
        // start with a sync.
        if (BTConnectionService.mNotifiedDevice == null)
        {
            intent.putExtra(digitalDoorLockActivity.START_OPTION, digitalDoorLockActivity.START_WITHSYNC);
        }

        startActivity(intent);
        // This screen is finished so that Back from the main screen does not return to it.
        finish();
    }

    private Runnable mDelayTask = new Runnable()
    {
        @Override
        public void run() {

            Preference pref = Preference.instance();

            // The checks run in a fixed order: terms, privacy, the "permissionConfirm" flag, then
            // the Bluetooth notice. The first one not yet accepted opens its screen and ends this
            // task.
            if (!pref.get_PREF_KEY_TERMS())
            {
                try {
                    LogDebug.logw(TAG, "Start Access Term activity");
                    Intent intent = new Intent(IntroActivity.this, accessTermsActivity.class);
                    IntroActivity.this.startActivity(intent);
                    IntroActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else  if (!pref.get_PREF_KEY_PRIVACY())
            {
                LogDebug.logw(TAG, "Start Access Privacy policy activity");
                Intent privacy = new Intent(IntroActivity.this, AccessPrivacyActivity.class);
                startActivity(privacy);
                finish();
            }
            else if (!pref.getValue("permissionConfirm", false))
            {
                LogDebug.logw(TAG, "Start Permission Confirm activity");
                Intent intent = new Intent(IntroActivity.this, PermissionNoticeActivity.class);
                startActivity(intent);
                finish();
            }
            else if (!pref.get_PREF_KEY_COMPLETETION())
            {
                try {
                    showBluetoothRequiredGuidePopup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // In the China builds, the JPush ID is registered with the stored devices and up
                // to three user IDs before the main screen opens.
                if(Settings.isChina() || Settings.isSTGChina())
                {
                    RestCommonUtil.RegJPushRegId(IntroActivity.this, dev_List, Send_User_IDs);
                }
                startMainActivity();
            }
        }
    };
}
