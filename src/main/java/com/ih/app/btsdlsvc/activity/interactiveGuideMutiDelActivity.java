/*
 * Runs a three-page guide that leads the user to connect a door lock, then deletes a batch of
 * users from that lock once it connects. The pager's page-change callback updates the step
 * captions. On the last page it restarts a filtered Bluetooth scan, and a broadcast receiver waits
 * for the GATT connection, records the lock's address and starts the deletion chain. Each user in
 * the shared DelListArray.DEL_DEVICE_ARRAY gets a delete broadcast, and one second later a timer
 * step stores the outcome in the item's Del_state and moves to the next entry, so entries are
 * handled strictly one at a time. When the list runs out, or the user backs out, the activity
 * writes result codes into doorGlobal and finishes.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.DelListArray;
import com.ih.app.btsdlsvc.data.DelListItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag00;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag01;
import com.ih.app.btsdlsvc.fragment.interactiveGuideFrag02;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.UserDelete;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.userwidget.ViewPagerCustomDuration;
import com.ih.app.btsdlsvc.util.AppProcessUtill;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class interactiveGuideMutiDelActivity extends BaseActivity {

	private float xAtDown, xAtUp;
	private String TAG = interactiveGuideMutiDelActivity.class.getSimpleName();
	private Fragment mGuideFrag_00 = new Fragment();
	private Fragment mGuideFrag_01 = new Fragment();
	private Fragment mGuideFrag_02 = new Fragment();
	private TextView[] mtxtOvers = new TextView[3];
	private Fragment[] mGuideFrag = new Fragment[3];
	/**
	 * Last page whose caption was applied. It is -1 until the adapter first builds a page, which
	 * frgAdapter.getItem uses to set the page-0 caption once.
	 */
	private int mPrevPostion = -1;
	private Context mContext = null;
	public static boolean isActive = false;
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	private ServiceConnection onService = null;
	private BluetoothDevice mDevice = null;
	private BluetoothAdapter mBtAdapter = null;
	private DBManager mDBManager = null;
	private String DevNickName = null;
	private String DevModelName = null;
	private int SelectedIconIndex = 0;
	private int SelectedColorIndex = 0;

	private static final int MSG_NOTI_SET = 13;

	public static final int MSG_DOOR_REG_SUCCESS = 18;
	public static final int MSG_DEVINFO_RSP_FAIL = 11;
	public static final int MSG_READ_RSSI = 12;
	public static final int MSG_READ_BATTERY = 14;
	public static final int MSG_ALREDY_REGIST_DEV = 16;
	public static final int MSG_DISTROY_POPUP = 15;
	public static final int MSG_SET_CURRENT_TIME = 17;

	Button AddDumyData_BTN = null;
	TextViewPlus message_txt = null;
	TextViewPlus txtSubText = null;
	ProgressBar pb_loading = null;

	private Button mbtnNext;
	private LinearLayout mbtnNextlayout;
	private TextViewPlus mtxtGuidestep;
	private TextViewPlus mtxtGuidesubscribe;
    private Geocoder geocoder;

	boolean savecompleted = false;

	private Button mGuidefaringbtn;

	private ViewFlipper vf_guidelist;

	private ArrayList<ConnectedDevItem> dev_List = null;

	private ViewPagerCustomDuration mGuidePages;

	private String Send_Max_address = "";
	private int Send_Index = 0;
	private String Send_Door_Name = "";
	private String Send_User_Name = "";
	private String Send_User_ID = "";
	private String Send_Thing_ID = "";

	private AlertDialog mTxtDlg = null;
	/**
	 * bShowDel gates the receiver so the deletion chain starts only on the first connected-state
	 * broadcast. It is cleared when the chain starts and set again only in onCreate.
	 */
	private boolean bShowDlg = true;
	private boolean bShowDel = true;
	/**
	 * Position in DelListArray.DEL_DEVICE_ARRAY of the user being deleted. It is reset to 0 when
	 * the chain starts and advanced by setTimerTask.
	 */
	private int ListIndex = 0;
	/**
	 * Address of the lock that reported the connection, used for the database lookup and for every
	 * delete broadcast of the session.
	 */
	private String mMacAddress = "";
	private String mUserID = "";
	private String mUserName = "";
	private Timer mTimerDelay = null;
	private TimerTask mTaskDelay;
	private ProgressDialog mDialog = null;

	private boolean IS_TEST = false;
	/**
	 * True once the progress dialog has been shown. It changes what onPause records and whether
	 * onResume runs the screen lock check.
	 */
	private boolean isWorking = false;
	/**
	 * Furthest guide page reached. It never decreases, and the value 2 marks the guide as complete
	 * for setNextPosition and goBack.
	 */
	private int mCurPageIndex = 0;
	/**
	 * Makes back presses one-shot. showProDialog also sets it, so back is ignored while deletion
	 * runs.
	 */
	private boolean GO_BACK = false;
	private String autoFlagMacAddress = "";
	/**
	 * Original index of the connected user's entry after that entry was re-queued at the end of
	 * the list, or -1 if none was. goBack removes the entry at this index.
	 */
	private int delArrayIndex = -1;
	/**
	 * Result code returned to the caller. It becomes Activity.RESULT_OK as soon as one delete
	 * broadcast is sent and otherwise stays 0.
	 */
	private int mResult = 0;

	/**
	 * Serves the three guide fragments built in onCreate, in a fixed order.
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
			// Positions outside 0..2 yield null.
			if (position < 0 || 3 <= position) {
				return null;
			}

			// The first page request shows the pager is building pages, so the page-0 caption is
			// set here exactly once.
			if (mPrevPostion == -1) {
				LogDebug.logd(TAG, "getItem same [" + position + "]");
				mPrevPostion = 0;
				onPageChangeBottomImage(mPrevPostion);
			}

			return mGuideFrag[position];
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interactive_delguide);

		// MODE_EDIT_DEL_SETTING stays true until onDestroy. IS_DOOR_OPEN stays false until the
		// activity leaves through gotoregistrationCompletionActivity.
		doorGlobal.MODE_EDIT_DEL_SETTING = true;
		GO_BACK = false;
		autoFlagMacAddress = "";
		mResult = 0;

		mContext = this;
		doorGlobal.IS_DOOR_OPEN = false;
		delArrayIndex = -1;
		setActionBarStyle();

		// 가이드
		mGuidePages = (ViewPagerCustomDuration) findViewById(R.id.guidePages);
		mbtnNextlayout = ((LinearLayout) findViewById(R.id.btnNextlayout));
		mbtnNext = ((Button) findViewById(R.id.btnNext));
		mbtnNext.setTypeface(strUtil.setFont(this, 5));
		mbtnNextlayout.setVisibility(0);
		mtxtGuidestep = ((TextViewPlus) findViewById(R.id.guidestep));
		mtxtGuidestep.setTypeface(strUtil.setFont(mContext, 6));
		mtxtGuidesubscribe = ((TextViewPlus) findViewById(R.id.guidesubscribe));

		mGuideFrag_00 = new interactiveGuideFrag00();
		mGuideFrag[0] = mGuideFrag_00;

		// The fragments were just created, so mPageView may still be null and these lookups may
		// find nothing. onPageChangeBottomImage repeats them later.
		if (((interactiveGuideFrag00) mGuideFrag_00).mPageView != null) {
			mtxtOvers[0] = ((TextView) ((interactiveGuideFrag00) mGuideFrag_00).mPageView
					.findViewById(R.id.txtOver));
		}

		mGuideFrag_01 = new interactiveGuideFrag01();
		mGuideFrag[1] = mGuideFrag_01;

		if (((interactiveGuideFrag01) mGuideFrag_01).mPageView != null) {
			mtxtOvers[1] = ((TextView) ((interactiveGuideFrag01) mGuideFrag_01).mPageView
					.findViewById(R.id.txtOver));
		}

		mGuideFrag_02 = new interactiveGuideFrag02();
		mGuideFrag[2] = mGuideFrag_02;

		if (((interactiveGuideFrag02) mGuideFrag_02).mPageView != null) {
			mtxtOvers[2] = ((TextView) ((interactiveGuideFrag02) mGuideFrag_02).mPageView
					.findViewById(R.id.txtOver));
		}

		for (int idx = 0; idx < 3; ++idx) {
			if (mtxtOvers[idx] != null) {
				setOverBtnOnClickListener(mtxtOvers[idx]);
			}
		}

		mGuidePages.setScrollDurationFactor(2);
		mGuidePages.setAdapter(new frgAdapter(getSupportFragmentManager()));
		mGuidePages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Only raises mCurPageIndex, so swiping back does not undo guide progress.
				if (position > mCurPageIndex) {
					mCurPageIndex = position;
				}

				onPageChangeBottomImage(position);
			}
		});

		mGuidePages.getAdapter().notifyDataSetChanged();

		setClickButton();

		getDevList();

		bShowDlg = true;
		bShowDel = true;
		// The receiver is registered before the Bluetooth check's early return, and onDestroy
		// unregisters it unconditionally.
		registerBroadCast();
		
		// Test mode skips the real Bluetooth flow. The receiver ignores all broadcasts, and a
		// delayed routine marks every entry as deleted.
		if (IS_TEST) 
			readTestArrayListDelay_01();

		LogDebug.logd("####", "수신받은Array=====================");
		for (int i = 0; i < DelListArray.DEL_DEVICE_ARRAY.size(); i++) {
			DelListItem item = DelListArray.DEL_DEVICE_ARRAY.get(i);
			LogDebug.logd(TAG, "[" + i + "] [" + item.isthis + "]["
					+ item.user_name + "][" + item.user_id + "]");
			LogDebug.logd("####", "[" + i + "] [" + item.isthis + "]["
					+ item.user_name + "][" + item.user_id + "]");
		}

		// With no adapter, the lock screen activity is started instead. If Bluetooth is off it is
		// switched on; otherwise any running scan is stopped, and a filtered scan is started again
		// on the last guide page.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) {
			Intent intent = new Intent(this, digitalDoorLockActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_fade_in,
					R.anim.anim_slide_out_right);
			return;
		} else {
			if (!mBtAdapter.isEnabled()) {
				mBtAdapter.enable();
			} else {
				if (BTConnectionService.isScanning())
					BTConnectionService.stopScan();
			}
		}
	}

	/**
	 * Test path. After one second it shows the progress dialog, which also blocks back presses,
	 * then chains to the second step.
	 */
	private void readTestArrayListDelay_01() {
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showProDialog();
				readTestArrayListDelay_02();
			}
		}, 1000);
	}
	
	/**
	 * After another second it gives every entry Del_state 1, the value setTimerTask uses for a
	 * confirmed deletion, then leaves through goBack.
	 */
	private void readTestArrayListDelay_02() {
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {

				for (int i = 0; i < DelListArray.DEL_DEVICE_ARRAY.size(); i++) {
					DelListItem item = DelListArray.DEL_DEVICE_ARRAY.get(i);
					item.Del_state = 1;
				}
				goBack();
			}
		}, 1000);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		// Switches the service to connect mode 2, replacing the mode 6 set in onResume.
		BTConnectionService.setConnectMode(2);
		
		isWorking = false;
		doorGlobal.MODE_EDIT_DEL_SETTING = false;
		unregisterReceiver(mReceiver);
	}

	/**
	 * Single-user delete by slot index, used from showDeleteDialog. It clears the global success
	 * flag before sending so that any later reading of the flag reflects only this request.
	 */
	private void SendDelDeviceMessage(int index) {
		LogDebug.logd("LYB", "SendDelDeviceMessage >> [" + index + "]");
		LogDebug.logd("COMMAND", "삭제명령 command 송신 >> [" + index + "]");
		doorGlobal.BL_DEVICE_DETETE_SUCCESS = false;
		Intent intent = new Intent(
				"ti.android.ble.common.ACTION_SEND_DEL_DOOR");
		intent.putExtra("VALUE", index);
		sendBroadcast(intent);
	}

	/**
	 * One step of the deletion chain for the entry at ListIndex. It decides whether the entry is
	 * the user bound to the connected lock and sends the delete broadcast unless that user is
	 * being deferred. It always schedules setTimerTask, which calls back here for the next entry.
	 */
	private void SendDelDeviceMessageForTimer() {

		// An empty list, or an index past the end, ends the session at once.
		if (DelListArray.DEL_DEVICE_ARRAY.size() == 0 || ListIndex >= DelListArray.DEL_DEVICE_ARRAY.size()) {
			goBack();
			return;
		}

		mUserID = DelListArray.DEL_DEVICE_ARRAY.get(ListIndex).user_id;
		mUserName = DelListArray.DEL_DEVICE_ARRAY.get(ListIndex).user_name;
	
		// Clears the service's reply fields so setTimerTask sees only the reply to this request.
		DoorServiceUtil.setDeviceAddress("");
		DoorServiceUtil.setDeviceState(0);
		
		boolean isthis = DelListArray.DEL_DEVICE_ARRAY.get(ListIndex).isthis;
		boolean bSkip = false;

		// The lock's stored record shows which user this phone is registered as on that lock.
		ConnectedDevItem item = mDBManager.getDevItemfromAddress(mMacAddress);
		// On the last entry, MYDEVICE is true only when the entry's user id matches the record. An
		// earlier matching entry is deferred: the same item object is appended once and this pass
		// is skipped. Example: [A, B, C] with B matching becomes [A, B, C, B]; B is skipped at
		// index 1 and sent at index 3 with MYDEVICE true and DEL_DEVICE_LAST true.
		if (DelListArray.DEL_DEVICE_ARRAY.size() - 1 == ListIndex) {
			isthis = mUserID.equals(item.getUserId());
		} else {
			if (mUserID.equals(item.getUserId())) {
				// The connected user is deleted last: re-queue it at the end of the list
				if (delArrayIndex < 0) {
					DelListItem orgItem = DelListArray.DEL_DEVICE_ARRAY.get(ListIndex);
					delArrayIndex = ListIndex;
					DelListArray.DEL_DEVICE_ARRAY.add(orgItem);
				}
				bSkip = true;
			} else {
				// Any other entry before the last is sent with MYDEVICE false, whatever its stored
				// isthis flag says.
				isthis = false;

			}
		}

		LogDebug.logd(TAG, "---ListIndex["+ListIndex+"]---");
		LogDebug.logd(TAG, "mMacAddress:" + mMacAddress);
		LogDebug.logd(TAG, "UserID     :" + mUserID);
		LogDebug.logd(TAG, "ItemUserID :" + item.getUserId());
		LogDebug.logd(TAG, "MyDevice A  :" + DelListArray.DEL_DEVICE_ARRAY.get(ListIndex).isthis);
		LogDebug.logd(TAG, "MyDevice B  :" + isthis);
		LogDebug.logd(TAG, "bSkip       :" + bSkip);
		LogDebug.logd(TAG, "DelListArray.DEL_DEVICE_ARRAY.size():" + DelListArray.DEL_DEVICE_ARRAY.size());

		// Sending at least one delete marks the main page for reload and makes the activity return
		// RESULT_OK.
		if (!bSkip) {
			doorGlobal.RELAOD_MAIN_PAGE_VIEW = true;
			mResult = Activity.RESULT_OK;
			LogDebug.logd(TAG, "mResult:" + mResult + "삭제");

			Intent intent = new Intent("ti.android.ble.common.ACTION_SEND_DEL_DOOR_OUT_DEVICE");
			intent.putExtra("ADDRESS", mMacAddress);
			intent.putExtra("USER_ID", mUserID);
			intent.putExtra("MYDEVICE", isthis);

			// DEL_DEVICE_LAST is judged against the current size, which includes any re-queued
			// entry.
			if (DelListArray.DEL_DEVICE_ARRAY.size() - 1 == ListIndex) {
				intent.putExtra("DEL_DEVICE_LAST", true);
			} else {
				intent.putExtra("DEL_DEVICE_LAST", false);
			}

			sendBroadcast(intent);
		}

		LogDebug.logd(TAG, "SendDelDeviceMessage [END] ==");

		// Replaces the dialog text, which was built from an earlier value of mUserID.
		mDialog.setMessage(mUserName + " " + getText(R.string.device_user_del_prog));
		LogDebug.logd(TAG, mUserID + ":" + mUserName + ":" + getText(R.string.device_user_del_prog));
		// The reply is not awaited here; setTimerTask checks it after a fixed delay.
		setTimerTask();
	}

	/**
	 * Listens for connection state, scan results and tag deletions, but onReceive acts only on the
	 * connection-state action.
	 */
	private void registerBroadCast() {

		IntentFilter dataIntentFilter = new IntentFilter("ti.android.ble.common.ACTION_DOOR_CONNECTION_SATE");
		dataIntentFilter.addAction("ti.android.ble.common.ACTION_GATT_SCAN_RESULT");
		dataIntentFilter
				.addAction("ti.android.ble.common.ACTION_DATA_TAG_DELETE_ITEM_SUCCESS");

		registerReceiver(mReceiver, dataIntentFilter);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (IS_TEST) return;
			
			if (action.equals("ti.android.ble.common.ACTION_DOOR_CONNECTION_SATE")) {
				
				// The state is read from the service rather than from the intent, and anything
				// other than STATE_CONNECTED is ignored.
				int connectionState = DoorServiceUtil.getGattConnectionState();
				LogDebug.logd(TAG, "onReceive >> connectionState : " + connectionState);
				
				if (connectionState != BluetoothProfile.STATE_CONNECTED) {
					
					LogDebug.logd(TAG, "RETURN >> SDLService.CONNECTION_STATE");
					return;
				}
				
				LogDebug.logd(TAG, "onReceive >> action[ACTION_DOOR_CONNECTION_SATE]["
						+ bShowDlg + "] " + "SERVICEDISCOVER_COUNT[" + BTConnectionService.mConnectRetryCount + "]");
				
				BluetoothDevice ConnectedItem = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				intent.getIntExtra("STATUS", 0);

				// Once the chain has started, later connection broadcasts are ignored, so the list
				// is processed only once per activity instance.
				if (!bShowDel)
					return;

				if (ConnectedItem != null) {
					if (!bShowDel)
						return;

					// The connected device's address becomes the target lock for every delete in
					// this session.
					mMacAddress = ConnectedItem.getAddress();
					
					bShowDel = false;
					ListIndex = 0;
					// The dialog must exist before SendDelDeviceMessageForTimer runs, because that
					// method updates its message.
					showProDialog();
					SendDelDeviceMessageForTimer();
				} 
			}
		}
	};

	/**
	 * Posts a 10 ms delayed update of the step caption and subtitle for the selected page. The
	 * caption is formatted as position+1 of 3, so position 1 fills in "2" and "3".
	 */
	private void onPageChangeBottomImage(final int position) {
		new Handler().postDelayed(
				new Runnable() {

					@Override
					public void run() {
						String strText = String
								.format(getString(R.string.regdel_step),
										new Integer(position + 1).toString(),
										new Integer(3).toString());
						mtxtGuidestep.setText(strText);

						CharSequence str_dbersubText = "";
						// 텍스트 변경...
						switch (position) {
						case 0:
							str_dbersubText = mContext
									.getText(R.string.regdel_step1_sub);
							// Looks up the page's txtOver view lazily, because it may have been
							// missing in onCreate.
							if (mtxtOvers[position] == null) {
								mtxtOvers[position] = (TextView) ((interactiveGuideFrag00) mGuideFrag_00).mPageView
										.findViewById(R.id.txtOver);
							}
							break;
						case 1:
							str_dbersubText = mContext
									.getText(R.string.regdel_step2_sub);
							if (mtxtOvers[position] == null) {
								mtxtOvers[position] = (TextView) ((interactiveGuideFrag01) mGuideFrag_01).mPageView
										.findViewById(R.id.txtOver);
							}
							break;
						case 2:
							str_dbersubText = mContext
									.getText(R.string.regdel_step3_sub);
							if (mtxtOvers[position] == null) {
								mtxtOvers[position] = (TextView) ((interactiveGuideFrag02) mGuideFrag_02).mPageView
										.findViewById(R.id.txtOver);
							}
							break;
						default:
							break;
						}
						mtxtGuidesubscribe.setText(str_dbersubText);
						// The txtOver view jumps straight to the last page. It is wired only when
						// a subtitle was set and the view exists.
						if (str_dbersubText.length() > 0
								&& mtxtOvers[position] != null) {
							setOverBtnOnClickListener(mtxtOvers[position]);
						}
						mbtnNextlayout.setVisibility(0);
						mPrevPostion = position;

						// Reaching the last page by any route, including the txtOver shortcut,
						// runs setNextPosition, which completes the guide when mCurPageIndex is 2.
						if (position == 2) {
							setNextPosition();
						}
					}
				}, 10);
		
	}

	private void setOverBtnOnClickListener(TextView button) {
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mGuidePages.setCurrentItem(2);
			}
		});
	}

	private void setClickButton() {
		mbtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setNextPosition();
			}
		});
	}

	/**
	 * Moves the guide forward one page. On the last page with mCurPageIndex at 2, it puts the page
	 * into the waiting state: the next button is hidden, txtOver becomes a link back to the lock
	 * screen, and a filtered scan restarts so the lock can connect and trigger the receiver.
	 * Example: from page 1, pressing next posts a move to page 2 and raises mCurPageIndex to 2;
	 * onPageSelected(2) then returns here through onPageChangeBottomImage and takes the last-page
	 * branch.
	 */
	private void setNextPosition() {
		if (mGuidePages.getCurrentItem() >= 2) {
			LogDebug.logd(TAG, "[setNextPosition] getCurrentItem(): "
					+ mGuidePages.getCurrentItem() + ", mCurPageIndex: "
					+ mCurPageIndex);

			if (mCurPageIndex == 2) {
				mbtnNextlayout.setVisibility(View.GONE);
				mtxtOvers[mGuidePages.getCurrentItem()]
						.setText(R.string.regdel_step_backbutton);
				mtxtOvers[mGuidePages.getCurrentItem()]
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									startdoordigitalDoorLockActivity();
								} catch (Exception e) {
								}
							}
						});
				
				// Any running scan is stopped and its connection dropped before the filtered scan
				// starts.
				if (BTConnectionService.isScanning())
					BTConnectionService.disconnectAndStopScan();
				
				BTConnectionService.startScanWithFilter(true);
			}
		} else {
			 // Deferred by 10 ms, so the page switch happens after this click handler returns.
			 new Handler().postDelayed(
					 new Runnable() {
		
						@Override
						public void run() {
							mGuidePages.setCurrentItem(mGuidePages
									.getCurrentItem() + 1);
						}
					}, 10);
		}

		// Counts progress even before the page has actually changed, capped at 2.
		if (mCurPageIndex < 2) {
			++mCurPageIndex;
		}
	}

	/**
	 * Builds a custom action bar that shows only the delete-user caption. Its back and settings
	 * buttons are hidden.
	 */
	private void setActionBarStyle() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setElevation(3.0F);
		actionBar.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(R.color.custom_actionbar_bg_color)));

		View mCustomView = getLayoutInflater().inflate(
				R.layout.custom_action_bar, null);

		actionBar.setCustomView(mCustomView);

		TextViewPlus caption = (TextViewPlus) (mCustomView
				.findViewById(R.id.txtCaption));
		ImageButton ibBack = (ImageButton) mCustomView
				.findViewById(R.id.ibBack);

		ImageButton ibSetting = (ImageButton) mCustomView
				.findViewById(R.id.ibSetting);

		caption.setTypeface(strUtil.setFont(this, 6));
		ibBack.setVisibility(View.INVISIBLE);
		ibSetting.setVisibility(View.INVISIBLE);
		caption.setText(getText(R.string.doorLock_user_dele));
	}

	@Override
	public void onBackPressed() {
		if (GO_BACK) return;
		GO_BACK = true;
		goBack();
	}

	/**
	 * Ends the session. If the guide is complete, all connections are dropped and the earlier slot
	 * of a re-queued user is removed, leaving a single entry for that user whose shared object
	 * holds the final Del_state. The activity then finishes one second later, after dismissing the
	 * progress dialog. If the guide is not complete, the activity finishes at once.
	 */
	private void goBack() {
			if (mCurPageIndex == 2) {
				disConnectDevice();

				if (delArrayIndex > -1) {
					DelListArray.DEL_DEVICE_ARRAY.remove(delArrayIndex);
				}
				
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						if (mDialog != null && mDialog.isShowing()) {
							try {
								mDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						gotoregistrationCompletionActivity(false, "");
					}
				}, 1000);

			} else
				gotoregistrationCompletionActivity(false, "");
	}

	/**
	 * Publishes the outcome in doorGlobal and finishes on the UI thread. A true regResult stores
	 * code 400 with success and clears the saved lock preferences; false stores 410 with a
	 * communication error. goBack always passes false; only setSendServer can pass true.
	 */
	private void gotoregistrationCompletionActivity(final boolean regResult,
			final String UserID) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDevice != null)
					LogDebug.logd(TAG, "COMAND ==> write_SDL_Disconnect_Request");

				if (regResult) {
					doorGlobal.REG_DEL_DOOR_RESULT_CODE = 400;
					doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_SUCCESS;
					setDelMacAddress();
				} else {
					doorGlobal.REG_DEL_DOOR_RESULT_CODE = 410;
					doorGlobal.REG_DEL_DOOR_RESULT_REASON = doorGlobal.REG_DEL_RESULT_TYPE.REG_DEL_COMERR;
				}
				// Set on every exit, reversing the false written in onCreate.
				doorGlobal.IS_DOOR_OPEN = true;
				
				Intent intent = new Intent();
				// mResult is RESULT_OK only if a delete broadcast was sent. The intent carries no
				// extras.
				setResult(mResult, intent);

				finish();
				overridePendingTransition(R.anim.anim_fade_in,
						R.anim.anim_slide_out_right);
			}
		});
	}

	/**
	 * Opens the lock screen and closes this activity. It is used by the last page's back link.
	 */
	private void startdoordigitalDoorLockActivity() {
		Intent intent = new Intent(this, digitalDoorLockActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.anim_slide_in_left,
				R.anim.anim_fade_out);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// While deletion runs, a different marker string is stored instead of this class name, so
		// the pause name then differs from the resume name set in onResume.
		doorGlobal.RESUM_CLASS_NAME_PAUSE = (isWorking == false) ? interactiveGuideMutiDelActivity.class
				.getSimpleName() : "FFSDFSDF";
	}

	@Override
	protected void onResume() {
		super.onResume();

		doorGlobal.RESUM_CLASS_NAME_RESUME = interactiveGuideMutiDelActivity.class
				.getSimpleName();

		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:"
				+ doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:"
				+ doorGlobal.RESUM_CLASS_NAME_PAUSE);

		// During deletion, only the home key flag is cleared; otherwise the screen lock check
		// runs.
		if (isWorking) {
			doorGlobal.HOME_KEY_CLICK = false;
		} else {
			screenLock mScreenLock = new screenLock(this);
			mScreenLock.chckScreen();
		}
		
		// Connect mode 6 applies while this activity is in the foreground; onDestroy sets mode 2.
		BTConnectionService.setConnectMode(6);
	}

	/**
	 * Loads every connected lock record into dev_List. A missing DBManager, or an exception, which
	 * is only printed, leaves dev_List null.
	 */
	private void getDevList() {

		try {
			mDBManager = DBManager.instance();

			if (mDBManager == null) {
				LogDebug.loge(TAG, "[getDevList] mDBManager == null");
				return;
			}
			
			if (mDBManager != null)
				dev_List = mDBManager.connectedList_getAll();
			
			if (dev_List == null)
				LogDebug.loge(TAG, "[getDevList] dev_List == null");
			else
				LogDebug.loge(TAG, "[getDevList] dev_List : " + dev_List.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the door name, user name, user id and thing id of the record whose address matches
	 * DEL_WORK_LOCK_MAC, ignoring case. If several records match, the last one wins; if none
	 * match, the fields stay empty.
	 */
	private void setBasicData() {
		Send_Max_address = doorGlobal.DEL_WORK_LOCK_MAC;
		Send_Door_Name = "";
		Send_User_Name = "";
		Send_User_ID = "";
		Send_Thing_ID = "";
		Send_Index = doorGlobal.DEL_WORK_INDEX;

		for (int i = 0; i < dev_List.size(); i++) {
			ConnectedDevItem item = dev_List.get(i);

			if (item.getAddress().equalsIgnoreCase(
					doorGlobal.DEL_WORK_LOCK_MAC) == true) {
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

		// AutoOpen을 한개만 선택하게 가능하게 하기위해서 처리함.----------------------
		autoFlagMacAddress = "";

		if (dev_List == null || dev_List.size() == 0) {

		} else {
			// Every record's auto-open flag is reset through AppProcessUtill before the target
			// lock's flag is set to 1 in the database.
			for (int i = 0; i < dev_List.size(); i++) {
				ConnectedDevItem item = dev_List.get(i);
				LogDebug.logd(TAG,
						" conn[" + i + "] :" + item.getAddress());

				AppProcessUtill.setingAutoOpenFlag(item, null, false, "");
			}
		}

		long devId = 0;
		devId = mDBManager.connectedMap_dev_get(doorGlobal.DEL_WORK_LOCK_MAC)
				.getDBId();
		mDBManager.update_AutoOpenFlag(devId, 1);

		// When autoFlagMacAddress is empty or names the target lock, it is just cleared. Any other
		// address has its auto-open flag set to 0, so only the target keeps the flag.
		if (doorGlobal.DEL_WORK_LOCK_MAC.equals(autoFlagMacAddress)
				|| autoFlagMacAddress.equals("")) {
			autoFlagMacAddress = "";
		} else {
			long autoDevId = 0;
			autoDevId = mDBManager.connectedMap_dev_get(autoFlagMacAddress)
					.getDBId();
			mDBManager.update_AutoOpenFlag(autoDevId, 0);
		}
	}

	/**
	 * Broadcasts a request to drop every device connection.
	 */
	private void disConnectDevice() {
		Intent intent = new Intent(
				"ACTION_DEVICE_DISCONNECT_ALL");
		sendBroadcast(intent);
	}

	/**
	 * Asks the server to delete Send_User_ID, then finishes the activity whether the call succeeds
	 * or fails, passing _result through unchanged.
	 */
	private void setSendServer(final boolean _result) {
		RestHelper.beginProgressDialog(this);

		// User Delete API를 호출함.
		UserDelete.ask(RestHelper.restoreUserId(Send_User_ID), new OnResultListener<UserDelete.Result>() {
			@Override
			public void onSuccess(UserDelete.Result result) {
				gotoregistrationCompletionActivity(_result, "");
			}

			@Override
			public void onFailure(UserDelete.Result result) {
				gotoregistrationCompletionActivity(_result, "");
			}
		});

	}

	/**
	 * Shows a result dialog that the user cannot cancel. Its confirm button reports the deletion
	 * to the server with a true result.
	 */
	private void setDoorLockDelResult(String DelMessage, final boolean result,
			int _resultCode) {
		AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
		adb.setTitle(getText(R.string.doorlock_title)).setMessage(DelMessage)
				.setCancelable(false);

		adb.setPositiveButton(getText(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setSendServer(true);
					}
				});

		AlertDialog alert = adb.create();
		alert.show();
	}

	/**
	 * Asks the user to confirm a single delete of the slot in doorGlobal.DEL_WORK_INDEX. Declining
	 * ends the session through goBack.
	 */
	private void showDeleteDialog(int sendIndex) {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getText(R.string.doorlock_title))
				.setMessage(getText(R.string.doorlock_delete_msg))
				.setCancelable(false);

		adb.setPositiveButton(getText(R.string.MsgYes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SendDelDeviceMessage(doorGlobal.DEL_WORK_INDEX);

					}
				});

		adb.setNegativeButton(getText(R.string.MsgNo),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						goBack();
					}
				});

		AlertDialog alert = adb.create();
		alert.show();
	}

	/**
	 * Waits one second, then records the reply for the entry at ListIndex: Del_state 1 when the
	 * service reports this user id with a state above 0, and 2 otherwise. A deferred entry may get
	 * 2 here, but its re-queued slot holds the same object, so the later send overwrites that
	 * value.
	 */
	private void setTimerTask() {
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				LogDebug.logd(TAG, "CommonUtils.getResultUserId() [" + DoorServiceUtil.getDeviceAddress() + "]");
				// An empty user id leaves Del_state untouched.
				if (!mUserID.equals("") && ListIndex < DelListArray.DEL_DEVICE_ARRAY.size()) {
					if (mUserID
							.equals(DoorServiceUtil.getDeviceAddress())
							&& DoorServiceUtil.getDeviceState() > 0) {
						DelListArray.DEL_DEVICE_ARRAY.get(ListIndex).Del_state = 1;
					} else {
						DelListArray.DEL_DEVICE_ARRAY.get(ListIndex).Del_state = 2;
					}
				}
				// ListIndex advances in every case, so each list slot gets exactly one attempt.
				ListIndex = ListIndex + 1;
	
				if (ListIndex < DelListArray.DEL_DEVICE_ARRAY.size()) {
					SendDelDeviceMessageForTimer();
				} else {
					goBack();
				}
				
			}
		}, 1000);
	}

	/**
	 * Blocks back presses through GO_BACK and sets isWorking before showing an indeterminate
	 * dialog that back cannot dismiss. SendDelDeviceMessageForTimer replaces its message for each
	 * entry.
	 */
	private void showProDialog() {
		GO_BACK = true;
		isWorking = true;
		mDialog = ProgressDialog.show(
				this,
				"",
				mUserID + " "
						+ getText(R.string.device_user_del_prog), true);
	}

	/**
	 * Clears the saved lock entry for the slot in digitalDoorLockActivity.CURRENT_INDEX; only
	 * values 0 to 2 clear a slot. It then clears the stored thing id and the connection flag.
	 */
	private void setDelMacAddress() {
		Preference pref = new Preference(mContext);
		
		switch (digitalDoorLockActivity.CURRENT_INDEX) {
		case 0:
			pref.set_PREF_KEY_LOCK_INDEX_0("");
			break;
		case 1:
			pref.set_PREF_KEY_LOCK_INDEX_1("");
			break;
		case 2:
			pref.set_PREF_KEY_LOCK_INDEX_2("");
			break;
		}
		
		pref.set_PREF_KEY_GEARTHNGID("");
		pref.set_PREF_KEY_GEARCONNECTION(false);
	}
}
