package com.ih.app.btsdlsvc.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.YesNo;
import com.ih.app.btsdlsvc.rest.api.DoorLockPut;
import com.ih.app.btsdlsvc.rest.api.UserDoorLocksGet;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.ItemMyDoorLock;
import com.ih.app.btsdlsvc.usercls.ItemMyDoorLockAutoconnect;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * "My door locks" page of the settings: one ItemMyDoorLock row per door lock the server lists
 * for this phone's users (names, user count, push on/off), and one ItemMyDoorLockAutoconnect row
 * per door registered on this phone that is not a polling door, to choose the auto-connect door.
 */
public class mydoorlockActivity extends BaseActivity implements ItemMyDoorLockAutoconnect.OnClickPushNotificationCheckBox {
	private String TAG = mydoorlockActivity.class.getSimpleName();

	private LinearLayout mllMyDoorLockList;
	private LinearLayout mllAutoConnectList;
	// thing ids already shown, since each user's list may repeat the same door lock
	private HashSet<String> mShownThings = new HashSet<String>();
	// set while the screen itself changes a check box, so no request is sent for it
	private boolean mbIgnoreCheck = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydoorlock);

		setActionBarStyle();

		mllMyDoorLockList = (LinearLayout) findViewById(R.id.llMyDoorLockList);
		mllAutoConnectList = (LinearLayout) findViewById(R.id.llAutoConnectList);

		refresh();
	}

	/**
	 * Asks the server once per user id of the doors registered on this phone.
	 */
	private void refresh() {
		mllMyDoorLockList.removeAllViews();
		mllAutoConnectList.removeAllViews();
		mShownThings.clear();

		DoorServiceUtil.loadMacDevices(this);
		ArrayList<String> userIds = new ArrayList<String>();
		for (ConnectedDevItem dev : new ArrayList<ConnectedDevItem>(DBManager.instance().connectedList_getAll())) {
			if (!userIds.contains(dev.getUserId())) {
				userIds.add(dev.getUserId());
			}
		}

		for (final String userId : userIds) {
			RestHelper.beginProgressDialog(this);
			UserDoorLocksGet.ask(userId, new OnResultListener<UserDoorLocksGet.Result>() {
				@Override
				public void onSuccess(UserDoorLocksGet.Result result) {
					if (result.thngs == null) {
						return;
					}
					for (UserDoorLocksGet.Result.Thing thng : result.thngs) {
						addDoorLock(userId, thng);
					}
				}

				@Override
				public void onFailure(UserDoorLocksGet.Result result) {
					showPopup(getString(R.string.network_err_context));
				}
			});
		}
	}

	private void addDoorLock(String userId, UserDoorLocksGet.Result.Thing thng) {
		if (!mShownThings.add(thng.thngId)) {
			return;
		}
		LogDebug.logd(TAG, "[addDoorLock] " + thng.thngId + " : " + thng.thngNickName + " (" + thng.userCounts + ")");

		// a door lock on this phone is worked on with its own user id
		int slot = findSlot(thng.thngId);
		boolean polling = false;
		if (slot != 3) {
			ConnectedDevItem dev = DBManager.getInstance(this).connectedMap_dev_get(doorGlobal.MAC_DEVICE_MAC[slot]);
			userId = dev.getUserId();
			polling = CommonUtil.isPollingDoor(dev.getFName());
		}

		ItemMyDoorLock item = new ItemMyDoorLock(this);
		item.setData(userId, thng.thngId, thng.thngNickName, thng.userCounts, YesNo.Y.equals(thng.pushOn));
		mllMyDoorLockList.addView(item);

		// polling doors (V2/V3) never connect automatically
		if (slot != 3 && !polling) {
			ItemMyDoorLockAutoconnect auto = new ItemMyDoorLockAutoconnect(this);
			auto.setData(thng.thngId, userId, thng.thngNickName, YesNo.Y.equals(thng.autoConnecOn), this);
			mllAutoConnectList.addView(auto);
		}
	}

	/**
	 * Slot 0 to 2 of the door lock with this thing id on this phone, or 3 (none), as
	 * CommonUtil.saveChangeAutoData counts.
	 */
	private int findSlot(String thingId) {
		DBManager dbManager = DBManager.getInstance(this);
		for (int i = 0; i < 3; i++) {
			ConnectedDevItem dev = dbManager.connectedMap_dev_get(doorGlobal.MAC_DEVICE_MAC[i]);
			if (dev != null && dev.getThingId().equals(thingId)) {
				return i;
			}
		}
		return 3;
	}

	private void setCheckedQuietly(ItemMyDoorLockAutoconnect item, boolean checked) {
		mbIgnoreCheck = true;
		item.setChecked(checked);
		mbIgnoreCheck = false;
	}

	/**
	 * The server is told first; only when it accepts is the choice saved on the phone, where one
	 * door at most connects automatically.
	 */
	@Override
	public void onClickCheckBoxInItem(final ItemMyDoorLockAutoconnect item, final boolean isChecked) {
		if (mbIgnoreCheck) {
			return;
		}
		RestHelper.beginProgressDialog(this);
		item.askChange(isChecked, new OnResultListener<DoorLockPut.Result>() {
			@Override
			public void onSuccess(DoorLockPut.Result result) {
				int slot = findSlot(item.getThingId());
				if (slot == 3) {
					return;
				}
				AtomicInteger otherIndex = new AtomicInteger(3);
				CommonUtil.reAutoConnectDataFromDB(DBManager.instance(), slot, otherIndex);
				CommonUtil.saveChangeAutoData(mydoorlockActivity.this, DBManager.instance(), new Preference(mydoorlockActivity.this), slot, isChecked, otherIndex.get());

				if (isChecked) {
					for (int i = 0; i < mllAutoConnectList.getChildCount(); i++) {
						ItemMyDoorLockAutoconnect other = (ItemMyDoorLockAutoconnect) mllAutoConnectList.getChildAt(i);
						if (other != item) {
							setCheckedQuietly(other, false);
						}
					}
				}
			}

			@Override
			public void onFailure(DoorLockPut.Result result) {
				setCheckedQuietly(item, !isChecked);
				showPopup(getString(R.string.network_err_context));
			}
		});
	}

	/**
	 * Results of ChangeNamesActivity (101) and regPersonInfoEditAcitivty (99), both started by
	 * the ItemMyDoorLock rows. When this phone's user was removed from the door lock
	 * ("ExtraMyDoorLockUnlinked"), the list no longer holds, so the screen goes back to the
	 * settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogDebug.logd(TAG, "onActivityResult() resultCode[" + resultCode + "] requestCode[" + requestCode + "]");
		if (resultCode != RESULT_OK || (requestCode != 101 && requestCode != 99)) {
			return;
		}
		if (data != null && data.getBooleanExtra("ExtraMyDoorLockUnlinked", false)) {
			onBackPressed();
			return;
		}
		refresh();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
	}

	private void setActionBarStyle() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setElevation(3.0F);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));

		View v = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		actionBar.setCustomView(v);

		TextViewPlus txtCaption = (TextViewPlus) v.findViewById(R.id.txtCaption);
		ImageButton ibBack = (ImageButton) v.findViewById(R.id.ibBack);
		ImageButton ibSetting = (ImageButton) v.findViewById(R.id.ibSetting);
		txtCaption.setTypeface(strUtil.setFont(this, 6));
		txtCaption.setText(getText(R.string.screens_mydoorlock_title));
		ibBack.setVisibility(View.VISIBLE);
		ibSetting.setVisibility(View.INVISIBLE);

		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		doorGlobal.RESUM_CLASS_NAME_PAUSE = mydoorlockActivity.class.getSimpleName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		doorGlobal.RESUM_CLASS_NAME_RESUME = mydoorlockActivity.class.getSimpleName();

		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);

		new screenLock(this).chckScreen();
	}
}
