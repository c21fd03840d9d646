/*
 * Runs a three-page guide that deletes the lock whose address and index are in
 * doorGlobal.DEL_WORK_LOCK_MAC and DEL_WORK_INDEX. Reaching the last page disconnects and starts a
 * filtered scan. mReceiver waits for that lock to report connection state 3 and then asks the user
 * to confirm. A yes sends the delete command as a broadcast. The result broadcast then leads
 * through AlarmPost, UserDelete and a short delay to registrationCompletionActivity. Progress is
 * shared through doorGlobal statics, the one-shot flags bShowDlg and bShowDel, and GO_BACK, which
 * blocks repeated back presses.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag00;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag01;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag02;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag03;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestCommonUtil;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.AlarmPost;
import com.ih.app.btsdlsvc.rest.api.UserDelete;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.userwidget.ViewPagerCustomDuration;
import com.ih.app.btsdlsvc.util.AppProcessUtill;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;

/**
 * Lifecycle pairs to keep in step: mReceiver is registered in onCreate and unregistered in
 * onDestroy, and the connect mode is set to 6 on every resume and back to 2 on destroy.
 */
public class interactiveGuideDelActivity extends  BaseActivity {
	private String TAG = interactiveGuideDelActivity.class.getSimpleName();

	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	public static final int MSG_DEVINFO_RSP_FAIL = 11;
	public static final int MSG_READ_RSSI = 12;
	private static final int MSG_NOTI_SET = 13;
	public static final int MSG_READ_BATTERY=14;
	public static final int MSG_DISTROY_POPUP = 15;
	public static final int MSG_ALREDY_REGIST_DEV = 16;
	public static final int MSG_SET_CURRENT_TIME = 17;
	public static final int MSG_DOOR_REG_SUCCESS = 18;
	private ViewPagerCustomDuration mGuidePages;
	private LinearLayout mbtnNextlayout;
	private Button mbtnNext;
	private TextView mtxtGuidestep;
	private TextView mtxtGuidesubscribe;
	private int mCurPostion = 0;
	/**
	 * Placeholders that onCreate replaces with the concrete guide fragments; the casts in
	 * onPageChangeBottomImage depend on that replacement having happened first.
	 */
	private Fragment mGuideFrag_00 = new Fragment(), mGuideFrag_01 = new Fragment(), mGuideFrag_02 = new Fragment(), mGuideFrag_03 = new Fragment();
	/**
	 * txtOver view of each page, indexed by page position, filled lazily because a fragment's
	 * mPageView can still be null while onCreate runs.
	 */
	private TextView[] mtxtOvers = new TextView[3];
	/**
	 * Backing array for frgAdapter.getItem; index equals pager position 0..2.
	 */
	private Fragment[] mGuideFrag = new Fragment[3];
	/**
	 * -1 means page 0 has not been set up yet, and frgAdapter.getItem uses that to trigger the
	 * first bottom-text update; goBack treats 0 as "leave the activity".
	 */
	private int mPrevPostion = -1;

	private Context mContext = null;
	private Dialog mDialog = null;
	private ServiceConnection onService = null;
	private BluetoothDevice mDevice = null;
	private BluetoothAdapter mBtAdapter = null;
	private DBManager mDBManager = null;

	private String DevNickName = null;
	private String DevModelName = null;
	public static boolean isActive = false;
	private int SelectedIconIndex = 0, SelectedColorIndex = 0;
	Button AddDumyData_BTN = null;
	TextViewPlus message_txt = null;
	TextViewPlus txtSubText = null;
	ProgressBar pb_loading = null;


	boolean savecompleted = false;

	/**
	 * Snapshot of the connected-device table, read in getDevList and read again in
	 * reloadAutoConnectionPoint.
	 */
	private ArrayList<ConnectedDevItem> dev_List = null;

	/**
	 * The Send_* values are copied in setBasicData from the list entry whose address matches
	 * DEL_WORK_LOCK_MAC, ignoring case; they stay empty when no entry matches and feed the REST
	 * calls and the completion screen.
	 */
	private String Send_Max_address = "";
	private int Send_Index = 0;
	private String Send_Door_Name = "";
	private String Send_User_Name = "";
	private String Send_User_ID = "";
	private String Send_Thing_ID = "";

	private ViewFlipper vf_guidelist;
	private float xAtDown;
	private float xAtUp;

	private Geocoder geocoder;
	private AlertDialog mTxtDlg = null;
	/**
	 * One-shot guards: bShowDlg lets the confirm dialog open once, and bShowDel lets the delete
	 * result be handled once; this class never sets either back to true.
	 */
	private boolean bShowDlg       = true;
	private boolean bShowDel       = true;
	/**
	 * Set once the target lock connects; onPause and onResume branch on it.
	 */
	private boolean isWorking      = false;
	/**
	 * Highest page reached, raised by onPageSelected and by setNextPosition (which caps it at 2),
	 * lowered by goBack.
	 */
	private int mCurPageIndex = 0;

	/**
	 * Blocks a second back press while one is being handled or while a confirmed delete is
	 * pending; onPageChangeBottomImage clears it on every page change.
	 */
	private boolean GO_BACK = false;
	private String autoFlagMacAddress ="" ;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			LogDebug.logd(TAG, "onReceive >> action[" + action + "][" + bShowDlg + "]");
			// Only the lock being deleted matters here; other devices' connection broadcasts fall
			// through without effect.
			if(action.equals("ti.android.ble.common.ACTION_DOOR_CONNECTION_SATE") ) {
				if (bShowDlg) {
					BluetoothDevice mUseDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					int OpenMode = intent.getIntExtra("STATUS", 0);

					LogDebug.logd(TAG, "도어락 연결 상태 DEVICE[" + mUseDev + "] openMode[" + OpenMode + "]");

					// 삭제 작업 중인 도어락 address와 비교 해서 Dialog를 띄워 준다.
					if(mUseDev !=null && doorGlobal.DEL_WORK_LOCK_MAC.equals(mUseDev.getAddress())){
						if(OpenMode == 3){ // connected 상태 값
							// bShowDlg is cleared before the dialog opens so that a repeated
							// connected broadcast cannot open a second one.
							isWorking = true;
							bShowDlg = false;
							showDeleteDialog(doorGlobal.DEL_WORK_INDEX);
						}
					}
				}
			}else if(action.equals("ti.android.ble.common.ACTION_RESULT_DEL_DOOR")){
				if(bShowDel) {
					bShowDel = false;
					int value = intent.getIntExtra("VALUE", -1);
					boolean result = intent.getBooleanExtra("RESULT", false);
					LogDebug.logd(TAG, "Device 삭제 수신 index[" + value + "] result[" + result + "]");

					// Success needs RESULT true and a VALUE of zero or more; a missing VALUE
					// defaults to -1 and counts as failure. For example, VALUE 0 with RESULT true
					// goes straight to setSendServer(true), while VALUE -1 shows the failure
					// dialog, whose confirm button calls setSendServer(false).
					if(result && value > -1) {
						setSendServer(true);
					}else{
						setDoorLockDelResult(getString(R.string.doorlock_delete_Fail), false, value);
					}

				}
			}

		}
	};


	// [블루투스] 도어 삭제명령 전송
	private void SendDelDeviceMessage(int _index) {
		LogDebug.logd("DEV", "SendDelDeviceMessage >> [" + _index + "]");
		LogDebug.logd("COMMAND", "삭제명령 command 송신 >> [" + _index + "]");
		doorGlobal.BL_DEVICE_DETETE_SUCCESS = false;
		// The lock index travels as VALUE; the outcome comes back as ACTION_RESULT_DEL_DOOR and is
		// handled in mReceiver.
		Intent intent = new Intent("ti.android.ble.common.ACTION_SEND_DEL_DOOR");
		intent.putExtra("VALUE", _index);
		sendBroadcast(intent);
	}

	/**
	 * Removes the user on the server with Send_User_ID. Both server outcomes continue identically,
	 * so the lock result _result, not the server reply, decides how the flow ends.
	 */
	private void SendDelToServer(final boolean _result) {

		UserDelete.ask(Send_User_ID, new OnResultListener<UserDelete.Result>() {
			@Override
			public void onFailure(UserDelete.Result result) {
				SendDisConnectDevice(_result);
			}

			@Override
			public void onSuccess(UserDelete.Result result) {
				SendDisConnectDevice(_result);
			}
		});
	}

	/**
	 * On failure, broadcasts a disconnect-all and waits 1000 ms; on success it waits only 100 ms.
	 * Either way it then opens the completion screen with _result.
	 */
	private void SendDisConnectDevice(final boolean _result){
		LogDebug.logd(TAG, "SendDisConnectDevice 001>>>");
		int delaytime = 1000;
		if(!_result){
			Intent disconnectMSG = new Intent("ACTION_DEVICE_DISCONNECT_ALL");
			sendBroadcast(disconnectMSG);
		}else{
			delaytime = 100;
		}
		// Posting to the main looper puts the continuation on the UI thread even when this is
		// reached from a REST callback.
		Handler handler=new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LogDebug.logd(TAG, "SendDisConnectDevice 002>>>");
				gotoregistrationCompletionActivity(_result, "");

			}
		}, delaytime);
	}

	/**
	 * Leaves dev_List null when DBManager has no instance, which is why onCreate checks mDBManager
	 * before reading the list size; exceptions are logged and swallowed.
	 */
	private void getDevList(){
		try{
			mDBManager = DBManager.instance();
			if(mDBManager==null){
				LogDebug.loge(TAG, "[getDevList] mDBManager == null");

				return;
			}
			if(mDBManager != null){
				dev_List = mDBManager.connectedList_getAll();
			}

			if(dev_List==null){
				LogDebug.loge(TAG, "[getDevList] dev_List == null");

			}else{
				LogDebug.loge(TAG, "[getDevList] dev_List : " + dev_List.size());


			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}



	/**
	 * Example: on page 1 with mCurPageIndex 1, the index drops to 0 and the pager moves to page 0.
	 * On page 2 after setNextPosition has hidden the Next row, the scan is already running, so
	 * back ends the flow as a failure. When mPrevPostion is 0, the activity just finishes.
	 */
	private void goBack() {
		if(mPrevPostion == 0){
			finish();
		}else{
			if (mCurPageIndex <= 2){
				if(mCurPageIndex == 2 && mbtnNext.getVisibility() == View.GONE){
					gotoregistrationCompletionActivity(false, "");
					return;
				}
				mCurPageIndex --;
				mGuidePages.setCurrentItem(mPrevPostion-1);
			} else if (mCurPageIndex == 2){
				SendDisConnectDevice(false);
			} else {
				gotoregistrationCompletionActivity(false, "");
			}
		}
	}
	// 블루투스 disConnect message 송신
	private void gotoDisConnectionForFinish(boolean _result) {
		//블루투스 연결끊기
		senToDisconnectMsg();
		// Gives the disconnect-all broadcast two seconds before moving on to the completion
		// screen.
		Handler postpondhanddler = new Handler(Looper.getMainLooper());
		postpondhanddler.postDelayed(new Runnable() {
			@Override
			public void run() {

				gotoregistrationCompletionActivity(_result, "");

			}
		}, 2*1000);
	}

	/**
	 * Everything runs on the UI thread because callers include REST callbacks. The result code
	 * (200 success, 210 failure) and its reason go into doorGlobal for the next screen. Only on
	 * success is the deleted index cleared through RestCommonUtil and the widget told. Auto-open
	 * points are recomputed before the completion activity starts and this one finishes.
	 */
	private void gotoregistrationCompletionActivity(final boolean regResult, final String reason) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mDevice != null) {
					LogDebug.logd(TAG, "COMAND ==> write_SDL_Disconnect_Request");
				}
				if (regResult){
					doorGlobal.REG_DEL_DOOR_RESULT_CODE = 200;
					doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_SUCCESS;

					RestCommonUtil.setDelMacAddress(mContext, doorGlobal.DEL_WORK_INDEX);
					RestCommonUtil.sendWidgetDelMessage(mContext, Send_Door_Name, doorGlobal.DEL_WORK_INDEX);
					LogDebug.logd(TAG, "[sendWidgetDelMessage] del " + Send_Door_Name);

				}else{
					doorGlobal.REG_DEL_DOOR_RESULT_CODE = 210;
					doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_COMERR;
				}
				// Recomputes the auto-open and polling targets from the database now that the
				// device list may have changed.
				reloadAutoConnectionPoint();

				// Reverses the false that onCreate set.
				doorGlobal.IS_DOOR_OPEN = true;
				Intent regEndIntent = new Intent(interactiveGuideDelActivity.this, registrationCompletionActivity.class);
				regEndIntent.putExtra("VALUE", getText(R.string.doorLock_self_dele));
				regEndIntent.putExtra("MAC", Send_Max_address);
				regEndIntent.putExtra("NICK", Send_Door_Name);
				regEndIntent.putExtra("INDEX", Send_Index);

				startActivity(regEndIntent);
				finish();
				overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);


			}
		});


	}

	/**
	 * Recomputes which stored lock is the auto-open or polling target. An empty or missing list
	 * clears both global MACs. Otherwise each device goes through
	 * AppProcessUtill.setingAutoOpenFlag. If AUTO_OPEN_MAC is non-empty afterwards, the method
	 * stops there. If not, it updates the gear preference and POLLING_OPEN_MAC, then may set the
	 * database auto-open flag on one standalone lock.
	 */
	private void reloadAutoConnectionPoint(){
		mDBManager = DBManager.instance();
		if (mDBManager == null) {
			return;
		}

		if(mDBManager != null){
			dev_List = mDBManager.connectedList_getAll();
		}
		if(dev_List==null || dev_List.size() == 0){
			GlobalConstants.AUTO_OPEN_MAC = "";
			GlobalConstants.POLLING_OPEN_MAC = "";
			return;
		}

		LogDebug.logd(TAG, "MAC_DEVICE_MAC_0:"+ doorGlobal.MAC_DEVICE_MAC[0]);
		LogDebug.logd(TAG, "MAC_DEVICE_MAC_1:"+ doorGlobal.MAC_DEVICE_MAC[1]);
		LogDebug.logd(TAG, "MAC_DEVICE_MAC_2:"+ doorGlobal.MAC_DEVICE_MAC[2]);
		// Cleared before the loop, so the check after the loop sees only what this pass produced.
		GlobalConstants.AUTO_OPEN_MAC ="";
		GlobalConstants.POLLING_OPEN_MAC ="";

		String devName_0 = "";
		String devName_1 = "";
		String devName_2 = "";

		long dbIndex_0 =-1;
		long dbIndex_1 =-1;
		long dbIndex_2 =-1;

		// changeDbID and changeDevName end up holding the last entry's values; they are used only
		// in the one-device case, where the last entry is the only one.
		long changeDbID = 0;
		String changeDevName = "";

		boolean gearConnection = false;

		Preference preference = new Preference(mContext);
		gearConnection = preference.get_PREF_KEY_GEARCONNECTION();
		String gearThingID = preference.get_PREF_KEY_GEARTHNGID();

		ConnectedDevItem autoOpenItem = null;
		ConnectedDevItem readyToPollingItem = null;
		for(int i = 0; i < dev_List.size(); i++) {
			ConnectedDevItem returnItem = dev_List.get(i);

			LogDebug.logd(TAG, "["+i+"]==================================");
			LogDebug.logd(TAG, "getDbId        [" + i + "]:" + returnItem.getDBId());
			LogDebug.logd(TAG, "getAddress     [" + i + "]:" + returnItem.getAddress());
			LogDebug.logd(TAG, "getDBId        [" + i + "]:" + returnItem.getDBId());
			LogDebug.logd(TAG, "getDevName     [" + i + "]:" + returnItem.getDevName());
			LogDebug.logd(TAG, "getNickName    [" + i + "]:" + returnItem.getNickName());
			LogDebug.logd(TAG, "getUsername    [" + i + "]:" + returnItem.getUsername());
			LogDebug.logd(TAG, "getUserId      [" + i + "]:" + returnItem.getUserId());
			LogDebug.logd(TAG, "getThingId     [" + i + "]:" + returnItem.getThingId());
			LogDebug.logd(TAG, "getAutoOpenFlag[" + i + "]:" + returnItem.getAutoOpenFlag());
			LogDebug.logd(TAG, "getGearUseFlag [" + i + "]:" + returnItem.getGearUseFlag());


			ConnectedDevItem returnDev = returnItem;
			changeDbID = returnDev.getDBId();


			String address = returnDev.getAddress();


			// Matches each entry against the three doorGlobal.MAC_DEVICE_MAC slots by exact
			// equals; a slot with no match keeps index -1 and an empty name.
			if(doorGlobal.MAC_DEVICE_MAC[0].equals(address)){
				dbIndex_0 = returnDev.getDBId();
				devName_0 = returnDev.getDevName();
			}
			if(doorGlobal.MAC_DEVICE_MAC[1].equals(address)){
				dbIndex_1 = returnDev.getDBId();
				devName_1 = returnDev.getDevName();
			}

			if(doorGlobal.MAC_DEVICE_MAC[2].equals(address)){
				dbIndex_2 = returnDev.getDBId();
				devName_2 = returnDev.getDevName();
			}
			changeDevName = returnDev.getDevName();

			doorGlobal.ConnectTypes openFalgType = AppProcessUtill.setingAutoOpenFlag(returnDev, preference, gearConnection, gearThingID);
			// Among the returned types, the last AUTOPOLLING entry wins because it overwrites
			// autoOpenItem, while the first READYPOLLING entry wins because readyToPollingItem is
			// only set while null.
			if(
					openFalgType == doorGlobal.ConnectTypes.READYPOLLING_TYPE
					|| openFalgType == doorGlobal.ConnectTypes.AUTOPOLLING_TYPE
			){
				if(openFalgType == doorGlobal.ConnectTypes.AUTOPOLLING_TYPE){
					autoOpenItem = returnDev;
				}else{
					if(readyToPollingItem == null){
						readyToPollingItem = returnDev;
					}
				}
			}

		}

		if(GlobalConstants.AUTO_OPEN_MAC.equals("")){
			// A single remaining lock that is not a polling door gets auto-open flag 1, and
			// nothing else is changed.
			if(dev_List.size() == 1 && !CommonUtil.isPollingDoor(changeDevName)){
				LogDebug.logd(TAG, "DB AutoOpenFlag Update 완료[" + changeDbID + "]");
				mDBManager.update_AutoOpenFlag(changeDbID, 1);
				return;
			}

			// With a gear link saved: an AUTOPOLLING candidate only sets POLLING_OPEN_MAC; a
			// READYPOLLING candidate also replaces the stored gear thing id; with neither, the
			// gear connection preference is turned off and its thing id cleared.
			if(gearConnection){	// Gear에 연결된 경우
				if(autoOpenItem == null){	// 연결할 폴링도어가 없는경우
					if(readyToPollingItem == null){	// 연결할 단독도어가 없는경우
						preference.set_PREF_KEY_GEARCONNECTION(false);
						preference.set_PREF_KEY_GEARTHNGID("");
					}else{	// 연결할 단독도어가 있는경우
						preference.set_PREF_KEY_GEARTHNGID(readyToPollingItem.getThingId());
						GlobalConstants.POLLING_OPEN_MAC = readyToPollingItem.getAddress();
					}
				}else{	// 연결할 폴링도어가 있는경우
					GlobalConstants.POLLING_OPEN_MAC = autoOpenItem.getAddress();
				}
			}
			LogDebug.loge(TAG, "[reloadAutoConnectionPoint]DevName : " + changeDevName + ":" + devName_0 + "/" + devName_1 + "/" + devName_2 );
		}else{
			LogDebug.logd(TAG, "AUTO_OPEN_MAC 이 존재함");
			return;
		}
		LogDebug.logd(TAG, "dev_List.size["+dev_List.size()+"]");


		// Acts only when exactly two of the three slots are filled; then the first non-polling
		// door in that pair's order gets flag 1. For example, with slots 0 and 2 filled, slot 2 is
		// tried before slot 0. If all three slots are filled, or only one, no flag is written.
		if( dev_List.size() > 1 ) {

			if (dbIndex_0 > -1 && dbIndex_1 > -1 && dbIndex_2 == -1) {                    // 0,1 번만 있는 경우
				LogDebug.logd(TAG, "0번:ID[" + dbIndex_0 + "]");
				if (!CommonUtil.isPollingDoor(devName_0)) {                        // 단독의 경우 순서대로
					mDBManager.update_AutoOpenFlag(dbIndex_0, 1);
				} else {
					if (!CommonUtil.isPollingDoor(devName_1)) {                    // 단독의 경우 순서대로
						mDBManager.update_AutoOpenFlag(dbIndex_1, 1);
					}
				}
			}

			if (dbIndex_0 == -1 && dbIndex_1 > -1 && dbIndex_2 > -1) {                    // 1,2 번만 있는 경우
				LogDebug.logd(TAG, "1번:ID[" + dbIndex_1 + "]");

				if (!CommonUtil.isPollingDoor(devName_1)) {                        // 단독의 경우 순서대로
					mDBManager.update_AutoOpenFlag(dbIndex_1, 1);
				} else {
					if (!CommonUtil.isPollingDoor(devName_2)) {                    // 단독의 경우 순서대로
						mDBManager.update_AutoOpenFlag(dbIndex_2, 1);
					}
				}
			}

			if (dbIndex_0 > -1 && dbIndex_1 == -1 && dbIndex_2 > -1) {                    // 0,2 번만 있는 경우
				LogDebug.logd(TAG, "2번:ID[" + dbIndex_2 + "]");

				if (!CommonUtil.isPollingDoor(devName_2)) {                        // 단독의 경우 순서대로
					mDBManager.update_AutoOpenFlag(dbIndex_2, 1);
				} else {
					if (!CommonUtil.isPollingDoor(devName_0)) {                    // 단독의 경우 순서대로
						mDBManager.update_AutoOpenFlag(dbIndex_0, 1);
					}
				}
			}
		}
	}

	/**
	 * Runs 10 ms later on a handler bound to the calling thread's looper. It writes the step label
	 * from regdel_step; position 1, for example, formats current "2" with total "3". It looks up
	 * missing txtOver views and records the page for goBack.
	 */
	private void onPageChangeBottomImage(final int position) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				String strcurrent = new String(String.valueOf(position + 1));
				String strtotal = new String(String.valueOf(3));
				String strstep = String.format(getString(R.string.regdel_step), strcurrent, strtotal);
				mtxtGuidestep.setText(strstep);

				CharSequence strSub = "";
				if (position == 0) {
					strSub = mContext.getText(R.string.regdel_step1_sub);
					if (mtxtOvers[position] == null)
						mtxtOvers[position] = (TextView) ((interactiveGuideFrag00) mGuideFrag_00).mPageView.findViewById(R.id.txtOver);
				} else if (position == 1) {
					strSub = mContext.getText(R.string.regdel_step2_sub);
					if (mtxtOvers[position] == null)
						mtxtOvers[position] = (TextView) ((interactiveGuideFrag01) mGuideFrag_01).mPageView.findViewById(R.id.txtOver);
				} else if (position == 2) {
					strSub = mContext.getText(R.string.regdel_step3_sub);
					if (mtxtOvers[position] == null)
						mtxtOvers[position] = (TextView) ((interactiveGuideFrag02) mGuideFrag_02).mPageView.findViewById(R.id.txtOver);
				}
				mtxtGuidesubscribe.setText(strSub);

				// Only positions 0 to 2 produce a non-empty subtitle, so any other position leaves
				// its over link without a listener.
				if (strSub.length() > 0) {
					if(mtxtOvers[position] != null) {
						setOverBtnOnClickListener(mtxtOvers[position]);
					}
				}

				mbtnNextlayout.setVisibility(View.VISIBLE);
				// goBack steps back from this value, and clearing GO_BACK lets the next back press
				// through.
				mPrevPostion = position;

				GO_BACK = false;
				// Landing on the last page triggers the same handling as pressing Next, which is
				// what starts the scan for the lock.
				if(position == 2){
					setNextPosition();
				}
			}
		}, 10);
	}

	/**
	 * Serves a fixed three pages from mGuideFrag; positions outside 0..2 return null.
	 */
	private class frgAdapter extends FragmentPagerAdapter {
		public frgAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			if (0 <= position && 3 > position) {

				// 첫 페이지 요청 시 하단 안내 문구를 설정한다
				if (mPrevPostion == -1) {
					LogDebug.logd(TAG, "getItem same [" + position + "]");
					mPrevPostion = 0;
					onPageChangeBottomImage(mPrevPostion);
				}
				return mGuideFrag[position];
			} else
				return null;
		}
	}

	/**
	 * ACTION_GATT_SCAN_RESULT is registered, but the receiver has no branch for it, so those
	 * intents are only logged. From TIRAMISU on, the receiver is registered as not exported, so
	 * broadcasts from other apps are not delivered to it.
	 */
	private void registerBroadCast() {
		IntentFilter intentFilter = new IntentFilter("ti.android.ble.common.ACTION_RESULT_DEL_DOOR");
		intentFilter.addAction("ti.android.ble.common.ACTION_DOOR_CONNECTION_SATE");
		intentFilter.addAction("ti.android.ble.common.ACTION_GATT_SCAN_RESULT");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_interactive_delguide);

		doorGlobal.MODE_EDIT_DEL_SETTING = true;
		autoFlagMacAddress = "";

		mContext = this;

		doorGlobal.IS_DOOR_OPEN = false;
		GO_BACK = false;
		doorGlobal.B_DELAY_LOCATION_START = true;

		setActionBarStyle();

		// ViewPager
		mGuidePages = (ViewPagerCustomDuration) findViewById(R.id.guidePages);

		mbtnNextlayout = (LinearLayout) findViewById(R.id.btnNextlayout);

		// Button
		mbtnNext = (Button) findViewById(R.id.btnNext);
		mbtnNext.setTypeface(strUtil.setFont(this, 5));

		mbtnNextlayout.setVisibility(View.VISIBLE);

		// TextView
		mtxtGuidestep = (TextView) findViewById(R.id.guidestep);
		mtxtGuidestep.setTypeface(strUtil.setFont(mContext, 6));
		mtxtGuidesubscribe = (TextView) findViewById(R.id.guidesubscribe);

		// Add Fragment to ViewPager
		mGuideFrag_00 = new interactiveGuideFrag00();
		mGuideFrag[0] = mGuideFrag_00;
		// The fragments are newly created, so their views usually do not exist yet;
		// onPageChangeBottomImage fills these later.
		if (((interactiveGuideFrag00) mGuideFrag_00).mPageView != null) {
			mtxtOvers[0] = (TextView) ((interactiveGuideFrag00) mGuideFrag_00).mPageView.findViewById(R.id.txtOver);
		}

		mGuideFrag_01 = new interactiveGuideFrag01();
		mGuideFrag[1] = mGuideFrag_01;
		if (((interactiveGuideFrag01) mGuideFrag_01).mPageView != null) {
			mtxtOvers[1] = (TextView) ((interactiveGuideFrag01) mGuideFrag_01).mPageView.findViewById(R.id.txtOver);
		}

		mGuideFrag_02 = new interactiveGuideFrag02();
		mGuideFrag[2] = mGuideFrag_02;
		if (((interactiveGuideFrag02) mGuideFrag_02).mPageView != null) {
			mtxtOvers[2] = (TextView) ((interactiveGuideFrag02) mGuideFrag_02).mPageView.findViewById(R.id.txtOver);
		}

		mGuideFrag_03 = new interactiveGuideFrag03();

		for (int i = 0; i < 3; i++) {
			if (mtxtOvers[i] != null)
				setOverBtnOnClickListener(mtxtOvers[i]);
		}

		// Makes page transitions take twice the default scroll time.
		mGuidePages.setScrollDurationFactor(2);
		mGuidePages.setAdapter(new frgAdapter(getSupportFragmentManager()));
		mGuidePages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Moving back to an earlier page does not lower the high-water mark; only goBack
				// does.
				if (position > mCurPageIndex) {
					mCurPageIndex = position;
				}
				onPageChangeBottomImage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mGuidePages.getAdapter().notifyDataSetChanged();

		setClickButton();

		getDevList();
		// setBasicData reads dev_List and the database, so it only runs when both are present and
		// the list has entries.
		if(mDBManager != null && dev_List.size() > 0) {
			setBasicData();
		}

		registerBroadCast();

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) {
			Intent intent = new Intent(this, digitalDoorLockActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
		} else {
			if (!mBtAdapter.isEnabled()) {
				mBtAdapter.enable();
			} else {
				if(BTConnectionService.mEnabled){
					return;
				}
				if(BTConnectionService.isScanning()){
					BTConnectionService.stopScan();
				}
			}
		}
	}

	/**
	 * Copies the target lock's details into the Send_* fields; when several entries match, the
	 * last one wins. Each device then goes through setingAutoOpenFlag with no preference. The lock
	 * being deleted gets auto-open flag 1 unless its FName marks it as a polling door.
	 */
	private void setBasicData() {
		LogDebug.logd(TAG, "doorGlobal.DEL_WORK_LOCK_MAC["+doorGlobal.DEL_WORK_LOCK_MAC+"]");

		Send_Max_address = doorGlobal.DEL_WORK_LOCK_MAC;

		Send_Door_Name = "";
		Send_User_Name = "";
		Send_User_ID = "";
		Send_Thing_ID = "";
		Send_Index = doorGlobal.DEL_WORK_INDEX;

		for (int j = 0; j < dev_List.size(); j++) {
			ConnectedDevItem entry = dev_List.get(j);
			if (entry.getAddress().equalsIgnoreCase(doorGlobal.DEL_WORK_LOCK_MAC)) {
				Send_Door_Name = entry.getNickName();
				Send_User_Name = entry.getUsername();
				Send_User_ID = entry.getUserId();
				Send_Thing_ID = entry.getThingId();
			}
		}

		LogDebug.logd(TAG, "Send_Nic_Name  :" + Send_Door_Name);
		LogDebug.logd(TAG, "Send_User_Name :" + Send_User_Name);
		LogDebug.logd(TAG, "Send_User_ID   :" + Send_User_ID);
		LogDebug.logd(TAG, "Send_Thing_ID :" + Send_Thing_ID);
		autoFlagMacAddress = "";
		if (dev_List != null && dev_List.size() != 0) {

			for (int i = 0; i < dev_List.size(); i++) {
				ConnectedDevItem returnDev = dev_List.get(i);
				LogDebug.logd(TAG, " conn[" + i + "] :" + returnDev.getAddress());

				AppProcessUtill.setingAutoOpenFlag(returnDev, null, false, "" );
			}
		}
		// Looked up by the exact DEL_WORK_LOCK_MAC, whereas the loop above compares ignoring case.
		ConnectedDevItem returnDev = mDBManager.connectedMap_dev_get(doorGlobal.DEL_WORK_LOCK_MAC);
		long dbId = returnDev.getDBId();
		if(!CommonUtil.isPollingDoor(returnDev.getFName())) {
			mDBManager.update_AutoOpenFlag(dbId, 1);
		}

		if (!doorGlobal.DEL_WORK_LOCK_MAC.equals(autoFlagMacAddress) && !autoFlagMacAddress.equals("")) {
			ConnectedDevItem returnBackDev = mDBManager.connectedMap_dev_get(autoFlagMacAddress);
			long prevdbId = returnBackDev.getDBId();
			mDBManager.update_AutoOpenFlag(prevdbId, 0);
		}else{
			autoFlagMacAddress="";
		}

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
	 * Jumps straight to the last page, which in turn triggers setNextPosition through
	 * onPageChangeBottomImage.
	 */
	private void setOverBtnOnClickListener(TextView btn) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGuidePages.setCurrentItem(2);
			}
		});
	}

	// 다음페이지 넘어가기 , 마지막 start doorDigaital눌렀을때 처리
	private void setNextPosition() {
		LogDebug.logd(TAG, "[setNextPosition] getCurrentItem(): " + mGuidePages.getCurrentItem() + ", mCurPageIndex: " + mCurPageIndex + ", mPrevPostion: " + mPrevPostion);
		if (mGuidePages.getCurrentItem() >= 2) {
			LogDebug.logd(TAG, "[setNextPosition] getCurrentItem(): " + mGuidePages.getCurrentItem() + ", mCurPageIndex: " + mCurPageIndex);
			if(mCurPageIndex == 2){
				mbtnNextlayout.setVisibility(View.GONE);
				// mtxtOvers[2] has been filled by onPageChangeBottomImage for position 2 when this
				// is reached through it.
				mtxtOvers[mGuidePages.getCurrentItem()].setText(R.string.regdel_step_backbutton);
				mtxtOvers[mGuidePages.getCurrentItem()].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							startdoordigitalDoorLockActivity();
						} catch (Exception e) {
						}
					}
				});
				BTConnectionService.disconnectAndStopScan();
				BTConnectionService.startScanWithFilter(true);
			}
		} else {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mGuidePages.setCurrentItem(mGuidePages.getCurrentItem() + 1);
				}
			}, 10);
		}
		if (mCurPageIndex < 2){
			mCurPageIndex ++;
		}
	}

	// Gear에 모든 도어락 연결 끊기 요청
	private void senToDisconnectMsg() {
		Intent disconnectMSG = new Intent("ACTION_DEVICE_DISCONNECT_ALL");
		sendBroadcast(disconnectMSG);
	}

	/****
	 * 도어락 삭제 결과 dialog
	 */
	private void setDoorLockDelResult(String message, final boolean delYn, final int index){


		ClosePopUpDialog();
		mDialog = CommonUtil.callWarningDoAlertDialog(this, getLayoutInflater(), getText(R.string.doorlock_title), message, getText(R.string.confirm),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setSendServer(delYn);

					}
				});

	}
	/**
	 * The first server step shows a progress dialog and posts a delete alarm for Send_Thing_ID and
	 * Send_User_ID. Success and failure both continue to SendDelToServer, so the chain runs
	 * AlarmPost, UserDelete, the delayed disconnect and then the completion screen.
	 */
	private void setSendServer(final boolean _result){
		LogDebug.logd(TAG, "setSendServer["+_result+"]");
		RestHelper.beginProgressDialog(this);
		AlarmPost.ask(
				Send_Thing_ID,
				Send_User_ID,
				AlarmPost.AlarmDstnct.KEY_DEL,
				AlarmPost.AlarmType.NORMAL,
				AlarmPost.AlarmObject.BT,
				new OnResultListener<AlarmPost.Result>() {
					@Override
					public void onFailure(AlarmPost.Result result) {
						LogDebug.logd(TAG, "onFailure()");
						SendDelToServer(_result);
					}

					@Override
					public void onSuccess(AlarmPost.Result result) {
						LogDebug.logd(TAG,"onSuccess()");
						SendDelToServer(_result);
					}
				});

	}
	/**
	 * Yes sends the delete command for doorGlobal.DEL_WORK_INDEX and sets GO_BACK, so back is
	 * ignored until a page change clears it. No ends the flow as a failure through
	 * SendDisConnectDevice(false).
	 */
	private void showDeleteDialog(int g_index) {
		try {

			ClosePopUpDialog();
			mDialog = CommonUtil.callSelectedAlertDialog(this, getLayoutInflater(), getText(R.string.doorlock_title),
					getText(R.string.doorlock_delete_msg), getText(R.string.MsgYes), getText(R.string.MsgNo),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GO_BACK = true;
							SendDelDeviceMessage(doorGlobal.DEL_WORK_INDEX);
							ClosePopUpDialog();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SendDisConnectDevice(false);
							ClosePopUpDialog();
						}
					});


		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Safe to call repeatedly; a second call finds mDialog null and does nothing.
	 */
	private void ClosePopUpDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	private void startdoordigitalDoorLockActivity() {
		Intent disIntent = new Intent(this, digitalDoorLockActivity.class);
		startActivity(disIntent);
		finish();
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
	}

	@Override
	public void onBackPressed() {
		if (GO_BACK){
			return;
		}
		GO_BACK = true;
		goBack();
	}



	private void setActionBarStyle(){
		androidx.appcompat.app.ActionBar mActonBar = getSupportActionBar();

		mActonBar.setDisplayShowHomeEnabled(false);
		mActonBar.setDisplayShowCustomEnabled(true);
		mActonBar.setDisplayShowTitleEnabled(false);
		mActonBar.setElevation(3);
		mActonBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));

		View mCustomView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		mActonBar.setCustomView(mCustomView);

		TextViewPlus ivCaption = (TextViewPlus) mCustomView.findViewById(R.id.txtCaption);
		ImageButton ivLeft = (ImageButton) mCustomView.findViewById(R.id.ibBack);
		ImageButton ivRight = (ImageButton) mCustomView.findViewById(R.id.ibSetting);

		ivCaption.setTypeface(strUtil.setFont(this, 6));

		ivLeft.setVisibility(View.VISIBLE);
		ivRight.setVisibility(View.INVISIBLE);

		ivCaption.setText(getText(R.string.doorLock_self_dele));
		// The custom back icon goes through onBackPressed, so it is subject to the same GO_BACK
		// guard.
		ivLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogDebug.loge(TAG, "[onPause] Check : " + isWorking);
		String className = isWorking ? "%%%GG" : interactiveGuideDelActivity.class.getSimpleName();
		doorGlobal.RESUM_CLASS_NAME_PAUSE = className;
		ClosePopUpDialog();
	}


	@Override
	protected void onResume() {
		super.onResume();
		doorGlobal.RESUM_CLASS_NAME_RESUME = interactiveGuideDelActivity.class.getSimpleName();
		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);

		if (!isWorking) {
			screenLock cm = new screenLock(this);
			cm.chckScreen();
		} else {
			doorGlobal.HOME_KEY_CLICK = false;
		}

		BTConnectionService.setConnectMode(6);

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		BTConnectionService.setConnectMode(2);
		doorGlobal.MODE_EDIT_DEL_SETTING = false;
		unregisterReceiver(mReceiver);
		isWorking = false;
		LogDebug.loge(TAG, "[onDestroy] Check");
	}


}
