package com.ih.app.btsdlsvc.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.global.arrayutil;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.RestCommonUtil;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.serviceNew.GattConnection;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.addMessage;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.ActivityStack;

import java.util.ArrayList;

/**
 * Main screen. It shows the three door lock slots, works on the slot at CURRENT_INDEX and opens
 * a door that the service reports ready. The slots are reloaded on every resume.
 */
public class digitalDoorLockActivity extends BaseActivity {

	public String TAG = digitalDoorLockActivity.class.getSimpleName();
	public static digitalDoorLockActivity MY_ACTIVITY;
	/**
	 * Slot 0 to 2 shown and worked on. Static, so IntroActivity and the registration, delete and
	 * history screens read the same slot.
	 */
	public static int CURRENT_INDEX = 0;
	public static boolean IS_RUNNING = false;
	public static boolean IS_RESUME = false;
	// 화면잠금 해제 여부
	public static boolean SCREEN_LOCK_FREE = false;
	/** Set by the service when a door became ready on a locked keyguard; screenLock clears it. */
	public static boolean STARTED_BY_OPENDOOR = false;
	public static final String START_OPTION = "START_OPTION";
	public static final String START_WITHSYNC = "WITHSYNC";

	/**
	 * Where the shown door's open exchange stands, as the service's broadcasts report it.
	 */
	public enum DoorStep { DEFAULT_STEP, REV_BEFORE_STEP, REV_DOOR_STEP, END_STEP }

	private DoorStep mCurStep = DoorStep.DEFAULT_STEP;
	// door that reported ready to open (ACTION_CALL_OPEN_DOOR_BEFORE or _FOR_MOVE)
	private BluetoothDevice mReadyDevice = null;
	private DBManager mDBManager;

	private View[] mSlotLayout = new View[3];
	private TextView[] mtxtDoorName = new TextView[3];
	private TextView[] mtxtDoorState = new TextView[3];
	private TextView[] mtxtDoorBattery = new TextView[3];
	private TextView mtxtMessage;
	private Button mbtnOpenDoor, mbtnRegister, mbtnDelete, mbtnDoorView, mbtnDoorWidget, mbtnDoorAutoConnect, mbtnOneTimePwd, mbtnUserGuide;
	private Button mbtnHome, mbtnEnterList, mbtnKeyManage, mbtnSetting;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			LogDebug.logd(TAG, "onReceive >> action[" + action + "] " + (device == null ? null : device.getAddress()));

			if ("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_BEFORE".equals(action)) {
				// A V2/V3 door may be asked to open before its status arrives: the service then
				// waits (WAIT_STEP) and opens it as soon as the door reports ready.
				setReadyDoor(device, DoorStep.REV_BEFORE_STEP);
			} else if ("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_FOR_MOVE".equals(action)) {
				LogDebug.logd(TAG, "ready after [" + intent.getStringExtra("VALUE") + "]");
				setReadyDoor(device, DoorStep.REV_DOOR_STEP);
			} else if ("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_STATE".equals(action)) {
				mReadyDevice = null;
				mCurStep = DoorStep.DEFAULT_STEP;
				Toast.makeText(digitalDoorLockActivity.this, R.string.screens_main_door_opened, Toast.LENGTH_SHORT).show();
			} else if ("ti.android.ble.common.ACTION_DOOR_CONNECTION_SATE".equals(action)) {
				if (intent.getIntExtra("STATUS", 0) == 3) {
					Toast.makeText(digitalDoorLockActivity.this, R.string.screens_main_registration_mode, Toast.LENGTH_SHORT).show();
				}
			} else if ("ti.android.ble.common.ACTION_CALL_SENDJPUSH_REG".equals(action)) {
				// A new JPush id (China builds): sent for the first three doors' users, as IntroActivity does.
				ArrayList<ConnectedDevItem> devices = mDBManager.connectedList_getAll();
				ArrayList<String> userIds = new ArrayList<String>();
				for (int i = 0; i < devices.size() && i < 3; i++) {
					userIds.add(devices.get(i).getUserId());
				}
				RestCommonUtil.RegJPushRegId(digitalDoorLockActivity.this, devices, userIds);
			}
			// ACTION_RESULT_ADD_DATA (an entry was saved) only needs the reload.
			loadPageView();
		}
	};

	/**
	 * Returns the slot whose MAC is the address, or -1.
	 */
	private int findSlot(String address) {
		for (int i = 0; i < 3; i++) {
			if (address != null && address.equalsIgnoreCase(doorGlobal.MAC_DEVICE_MAC[i])) {
				return i;
			}
		}
		return -1;
	}

	private void selectDoor(String address) {
		int index = findSlot(address);
		if (index >= 0) {
			CURRENT_INDEX = index;
		}
	}

	/**
	 * The door can be asked to open. The server's user count is checked once per ready door, in
	 * the step of the first event (REV_BEFORE_STEP for a door announced early).
	 */
	private void setReadyDoor(BluetoothDevice device, DoorStep step) {
		if (device == null) {
			return;
		}
		selectDoor(device.getAddress());
		boolean checked = isReadyDoor(device.getAddress());
		mReadyDevice = device;
		mCurStep = step;
		if (!checked) {
			checkUserCount(device.getAddress());
		}
	}

	/**
	 * Queues the "need sync" message when the lock holds more phones than the server knows.
	 */
	private void checkUserCount(String address) {
		ConnectedDevItem dev = mDBManager.connectedMap_dev_get(address);
		GattConnection conn = BTConnectionService.getBTDevice(address);
		if (dev == null || conn == null) {
			return;
		}
		RestCommonUtil.GetUserDoorLocks(this, dev.getUserId(), dev.getThingId(), address, conn.phoneCount, mCurStep);
	}

	/**
	 * Start with a sync: every registered door's saved smart key count is checked against the
	 * server's user count.
	 */
	private void syncUserCounts() {
		for (ConnectedDevItem dev : new ArrayList<ConnectedDevItem>(mDBManager.connectedList_getAll())) {
			RestCommonUtil.GetUserDoorLocks(this, dev.getUserId(), dev.getThingId(), dev.getAddress(), dev.getSmartkeyCnt(), mCurStep);
		}
	}

	/**
	 * Handles the extras of the launch flow, the widgets, the service and push.
	 */
	private void handleStartIntent(Intent intent) {
		if (intent.getBooleanExtra("SCREEN_LOCK_FREE", false)) {
			SCREEN_LOCK_FREE = true;
		}
		if ("connected".equals(intent.getStringExtra("connection"))) {
			setReadyDoor((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), DoorStep.REV_DOOR_STEP);
		}
		if (START_WITHSYNC.equals(intent.getStringExtra(START_OPTION))) {
			syncUserCounts();
		}
	}

	/**
	 * Reloads the slots from the preferences and the DB, then shows them. Runs on every resume and
	 * after each door broadcast.
	 */
	public void loadPageView() {
		DoorServiceUtil.loadMacDevices(this);
		mDBManager = DBManager.instance();
		for (int i = 0; i < 3; i++) {
			doorGlobal.CON_DEV[i] = doorGlobal.MAC_DEVICE_MAC[i].equals("") ? null : mDBManager.connectedMap_dev_get(doorGlobal.MAC_DEVICE_MAC[i]);
		}
		CommonUtil.setConnectTypes(TAG);

		if (CURRENT_INDEX < 0 || CURRENT_INDEX >= 3) {
			CURRENT_INDEX = 0;
		}
		LogDebug.logd(TAG, "CURRENT_INDEX:=" + CURRENT_INDEX);
		for (int i = 0; i < 3; i++) {
			showSlot(i);
		}
		showCurrentDoor();
	}

	private void showSlot(int index) {
		ConnectedDevItem dev = doorGlobal.CON_DEV[index];
		mSlotLayout[index].setBackgroundColor(index == CURRENT_INDEX ? 0x1F000000 : 0);
		if (dev == null) {
			mtxtDoorName[index].setText(R.string.screens_main_empty_slot);
			mtxtDoorState[index].setText("");
			mtxtDoorBattery[index].setText("");
			return;
		}
		mtxtDoorName[index].setText(dev.getNickName());
		mtxtDoorState[index].setText(getConnectionText(dev.getAddress()));
		mtxtDoorBattery[index].setText(getBatteryText(dev));
	}

	private boolean isReadyDoor(String address) {
		return mReadyDevice != null && mReadyDevice.getAddress().equalsIgnoreCase(address);
	}

	/** Ready, and not yet asked to open. */
	private boolean canOpen(String address) {
		return isReadyDoor(address) && (mCurStep == DoorStep.REV_BEFORE_STEP || mCurStep == DoorStep.REV_DOOR_STEP);
	}

	private String getConnectionText(String address) {
		if (isReadyDoor(address)) {
			return getString(canOpen(address) ? R.string.screens_main_ready : R.string.screens_main_opening);
		}
		if (DoorServiceUtil.getConnectionState(address) == BluetoothProfile.STATE_CONNECTED) {
			return getString(R.string.screens_main_connected);
		}
		return getString(R.string.main_ddl_status_disconnect);
	}

	/**
	 * The battery byte of a connected door is newer than the one saved in the DB. 0 means never
	 * read.
	 */
	private String getBatteryText(ConnectedDevItem dev) {
		GattConnection conn = BTConnectionService.getBTDevice(dev.getAddress());
		int battery = (conn != null && conn.battery != 0) ? conn.battery : dev.getBattery();
		if (battery == 0) {
			return getString(R.string.screens_main_battery_unknown);
		}
		String text = getString(R.string.screens_main_battery, CommonUtil.getBatteryLevel(battery));
		if (CommonUtil.IsLowBatteryStatus(battery)) {
			text += " " + getString(R.string.screens_main_battery_low);
		}
		return text;
	}

	/**
	 * Buttons and queued messages of the slot at CURRENT_INDEX.
	 */
	private void showCurrentDoor() {
		ConnectedDevItem dev = doorGlobal.CON_DEV[CURRENT_INDEX];
		boolean registered = dev != null;

		mbtnRegister.setVisibility(registered ? View.GONE : View.VISIBLE);
		mbtnDelete.setVisibility(registered ? View.VISIBLE : View.GONE);
		mbtnDoorView.setEnabled(registered);
		mbtnDoorWidget.setEnabled(registered);
		mbtnDoorAutoConnect.setEnabled(registered);
		mbtnOneTimePwd.setEnabled(registered);
		mbtnEnterList.setEnabled(registered);
		mbtnKeyManage.setEnabled(registered);
		mbtnOpenDoor.setEnabled(registered && canOpen(dev.getAddress()));

		StringBuilder messages = new StringBuilder();
		if (registered) {
			for (addMessage msg : new ArrayList<addMessage>(arrayutil.GMESSAGE_ARRAY)) {
				if (dev.getAddress().equalsIgnoreCase(msg.Division_2)) {
					if (messages.length() > 0) {
						messages.append('\n');
					}
					messages.append(msg.Context);
				}
			}
		}
		mtxtMessage.setText(messages);
	}

	/**
	 * Asks the service to open the ready door, as widgetReceiver does (VALUE 2 = open request).
	 */
	private void requestOpenDoor() {
		Intent connect = new Intent("ti.android.ble.common.ACTION_RECV_OPEN_DOOR");
		connect.putExtra(BluetoothDevice.EXTRA_DEVICE, mReadyDevice);
		connect.putExtra("VALUE", 2);
		sendBroadcast(connect);
		mCurStep = DoorStep.END_STEP;
		loadPageView();
	}

	/**
	 * Extras read by accessHistoryActivity and accessKeyManagmentActivity.
	 */
	private void startHistoryActivity(Class<?> cls, ConnectedDevItem dev) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("USERID", dev.getUserId());
		intent.putExtra("THINGID", dev.getThingId());
		intent.putExtra("MACADDRESS", dev.getAddress());
		intent.putExtra("USERNICKNAME", dev.getUsername());
		intent.putExtra("DEVICENAME", dev.getNickName());
		startScreen(intent, false);
	}

	/**
	 * The registration and delete flows come back with a new main screen, so this one finishes
	 * when it starts them.
	 */
	private void startScreen(Intent intent, boolean finishThis) {
		startActivity(intent);
		if (finishThis) {
			finish();
		}
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ConnectedDevItem dev = doorGlobal.CON_DEV[CURRENT_INDEX];
			Intent intent;
			switch (v.getId()) {
				case R.id.llSlot0:
				case R.id.llSlot1:
				case R.id.llSlot2:
					for (int i = 0; i < 3; i++) {
						if (mSlotLayout[i] == v) {
							CURRENT_INDEX = i;
						}
					}
					loadPageView();
					return;
				case R.id.btnOpenDoor:
					requestOpenDoor();
					return;
				case R.id.btnRegister:      // the new door goes to slot CURRENT_INDEX
					startScreen(new Intent(digitalDoorLockActivity.this, doorRegistrationActivity.class), true);
					return;
				case R.id.btnUserGuide:
					startScreen(new Intent(digitalDoorLockActivity.this, UserGuideActivity.class), false);
					return;
				case R.id.btnBottomHome:
					loadPageView();
					return;
				case R.id.btnBottomSetting:
					startScreen(new Intent(digitalDoorLockActivity.this, settingActivity.class), false);
					return;
			}
			// the rest work on a registered door
			if (dev == null) {
				return;
			}
			switch (v.getId()) {
				case R.id.btnDelete:
					doorGlobal.DEL_WORK_INDEX = CURRENT_INDEX;
					doorGlobal.DEL_WORK_LOCK_MAC = dev.getAddress();
					startScreen(new Intent(digitalDoorLockActivity.this, interactiveGuideDelActivity.class), true);
					break;
				case R.id.btnDoorView:
				case R.id.btnDoorWidget:
				case R.id.btnDoorAutoConnect:
					intent = new Intent(digitalDoorLockActivity.this, DoorViewActivity.class);
					intent.putExtra(DoorViewActivity.EXTRA_NAME_ACTIVITY_MODE, v.getId() == R.id.btnDoorWidget ? DoorViewActivity.ACTIVITY_MODE_WIDGET
							: v.getId() == R.id.btnDoorAutoConnect ? DoorViewActivity.ACTIVITY_MODE_AUTO : DoorViewActivity.ACTIVITY_MODE_KEY);
					intent.putExtra("THINGID", dev.getThingId());
					intent.putExtra("DOORNAME", dev.getNickName());
					intent.putExtra("INDEX", CURRENT_INDEX);
					startScreen(intent, false);
					break;
				case R.id.btnOneTimePwd:
					intent = new Intent(digitalDoorLockActivity.this, oneTimePwdActivity.class);
					intent.putExtra("USERID", dev.getUserId());
					intent.putExtra("THINGID", dev.getThingId());
					intent.putExtra("MACADDRESS", dev.getAddress());
					intent.putExtra("INDEX", CURRENT_INDEX);
					startScreen(intent, false);
					break;
				case R.id.btnBottomEnterList:
					startHistoryActivity(accessHistoryActivity.class, dev);
					break;
				case R.id.btnBottomKeyManage:
					startHistoryActivity(accessKeyManagmentActivity.class, dev);
					break;
			}
		}
	};

	private Button setButton(int id) {
		Button button = (Button) findViewById(id);
		button.setOnClickListener(mClickListener);
		return button;
	}

	@Override
	public void onBackPressed() {
		ActivityStack.printActivityStack(digitalDoorLockActivity.class.getSimpleName());
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogDebug.logd(TAG, "==" + new Throwable().getStackTrace()[0].getMethodName() + ":()[START]==");
		setContentView(R.layout.activity_digitaldoorlock);
		IS_RUNNING = true;
		digitalDoorLockActivity.MY_ACTIVITY = this;

		setActionBarStyle();

		int[] slotIds = { R.id.llSlot0, R.id.llSlot1, R.id.llSlot2 };
		int[] nameIds = { R.id.txtDoorName0, R.id.txtDoorName1, R.id.txtDoorName2 };
		int[] stateIds = { R.id.txtDoorState0, R.id.txtDoorState1, R.id.txtDoorState2 };
		int[] batteryIds = { R.id.txtDoorBattery0, R.id.txtDoorBattery1, R.id.txtDoorBattery2 };
		for (int i = 0; i < 3; i++) {
			mSlotLayout[i] = findViewById(slotIds[i]);
			mSlotLayout[i].setOnClickListener(mClickListener);
			mtxtDoorName[i] = (TextView) findViewById(nameIds[i]);
			mtxtDoorState[i] = (TextView) findViewById(stateIds[i]);
			mtxtDoorBattery[i] = (TextView) findViewById(batteryIds[i]);
		}
		mtxtMessage = (TextView) findViewById(R.id.txtMessage);
		mbtnOpenDoor = setButton(R.id.btnOpenDoor);
		mbtnRegister = setButton(R.id.btnRegister);
		mbtnDelete = setButton(R.id.btnDelete);
		mbtnDoorView = setButton(R.id.btnDoorView);
		mbtnDoorWidget = setButton(R.id.btnDoorWidget);
		mbtnDoorAutoConnect = setButton(R.id.btnDoorAutoConnect);
		mbtnOneTimePwd = setButton(R.id.btnOneTimePwd);
		mbtnUserGuide = setButton(R.id.btnUserGuide);

		// 하단 버튼: home, entry list, key management, settings
		mbtnHome = setButton(R.id.btnBottomHome);
		mbtnEnterList = setButton(R.id.btnBottomEnterList);
		mbtnKeyManage = setButton(R.id.btnBottomKeyManage);
		mbtnSetting = setButton(R.id.btnBottomSetting);
		CommonUtil.setBottomBtnBackgroundChange(mbtnHome, CommonUtil.BOTTOM_BTN_POSITIONTYPE.HOME, 1);
		CommonUtil.setBottomBtnBackgroundChange(mbtnEnterList, CommonUtil.BOTTOM_BTN_POSITIONTYPE.ENTERLIST, 0);
		CommonUtil.setBottomBtnBackgroundChange(mbtnKeyManage, CommonUtil.BOTTOM_BTN_POSITIONTYPE.KEYMANAGE, 0);
		CommonUtil.setBottomBtnBackgroundChange(mbtnSetting, CommonUtil.BOTTOM_BTN_POSITIONTYPE.SETTING, 0);

		registerBroadCast();

		mDBManager = DBManager.instance();
		DoorServiceUtil.loadMacDevices(this);
		// A recreated screen does not repeat the launch extras.
		if (savedInstanceState == null) {
			handleStartIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleStartIntent(intent);
	}

	private void registerBroadCast() {
		IntentFilter intentFilter = new IntentFilter("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_FOR_MOVE");
		intentFilter.addAction("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_STATE");
		intentFilter.addAction("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_BEFORE");
		intentFilter.addAction("ti.android.ble.common.ACTION_RESULT_ADD_DATA");
		intentFilter.addAction("ti.android.ble.common.ACTION_DOOR_CONNECTION_SATE");
		intentFilter.addAction("ti.android.ble.common.ACTION_CALL_SENDJPUSH_REG");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		// The service may finish this screen and start a new one before this runs, so only the
		// live instance clears the flags.
		if (MY_ACTIVITY == this) {
			MY_ACTIVITY = null;
			IS_RUNNING = false;
		}
		super.onDestroy();
		LogDebug.logd(TAG, "onDestroy()");
	}

	public void setActionBarStyle() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setElevation(3);
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));

		View customView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		ab.setCustomView(customView);

		TextViewPlus tv1 = (TextViewPlus) customView.findViewById(R.id.txtCaption);
		tv1.setText(getResources().getString(R.string.app_name));
		tv1.setTypeface(strUtil.setFont(this, 6));
		ImageButton ib1 = (ImageButton) customView.findViewById(R.id.ibBack);
		ImageButton ib2 = (ImageButton) customView.findViewById(R.id.ibSetting);
		ib1.setVisibility(View.INVISIBLE);
		ib2.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPause() {
		IS_RESUME = false;
		doorGlobal.RESUM_CLASS_NAME_PAUSE = digitalDoorLockActivity.class.getSimpleName();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set by the user sync and multi-delete flows: the lock and the server agree again, so the
		// queued "need sync" messages are dropped before the reload.
		if (doorGlobal.RELAOD_MAIN_PAGE_VIEW) {
			doorGlobal.RELAOD_MAIN_PAGE_VIEW = false;
			for (int i = 0; i < 3; i++) {
				arrayutil.del_GMESSAGE_ARRAY("BT", doorGlobal.MAC_DEVICE_MAC[i], "100", getString(R.string.need_sync_on_doorlock));
			}
		}
		loadPageView();
		IS_RESUME = true;
		doorGlobal.RESUM_CLASS_NAME_RESUME = digitalDoorLockActivity.class.getSimpleName();

		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);
		// The lock check is skipped once when the screen was opened by a door event.
		if (SCREEN_LOCK_FREE == false) {
			screenLock screen = new screenLock(digitalDoorLockActivity.this);
			screen.chckScreen();
		}
		SCREEN_LOCK_FREE = false;
	}
}
