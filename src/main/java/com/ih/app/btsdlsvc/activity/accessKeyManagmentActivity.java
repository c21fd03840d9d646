/*
 * Shows the access history for one door lock, identified by the MACADDRESS intent extra, in two
 * tabs: entry records and certification/alarm records. onCreate sets up the action bar, reads the
 * intent extras, builds the TabHost and posts two loads delayed by 500 ms. Each load creates a
 * fresh row list, reloads the DBManager singleton's cached list for the MAC address, converts its
 * items into rows and binds a new adapter to its ListView. getCurrentRecordHistoryPolicy reads a
 * per-lock preference and the connected device's nickname. The lifecycle callbacks track screen
 * names in doorGlobal and close any open dialog on pause.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.CertificationListItem;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.EnterListItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.list.inCertiItem;
import com.ih.app.btsdlsvc.list.inCertiItemAdaptor;
import com.ih.app.btsdlsvc.list.inOutItem;
import com.ih.app.btsdlsvc.list.inOutItemAdaptor;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;

public class accessKeyManagmentActivity extends BaseActivity {

	private String TAG = accessKeyManagmentActivity.class.getSimpleName();

	private ListView mlvInOut;
	private Spinner mspInOut;
	private ImageButton mibSwitch;
	private boolean mbSwitch;

	private ArrayList<inOutItem> mCareListOrig = null;
	private ArrayList<inOutItem> mCareListSele = null;
	/**
	 * Rows for the entry tab; setListView replaces this list on each call and reLoadDataFromDB
	 * fills it.
	 */
	private ArrayList<inOutItem> mCareList = null;
	/**
	 * Rows for the certification tab; setCertiListView replaces this list and
	 * reLoadCertiDataFromDB fills it.
	 */
	private ArrayList<inCertiItem> mCertiList = null;

	private inOutItemAdaptor mListAdaptor = null;

	private inCertiItemAdaptor mCertiListAdaptor = null;

	private int SERACH_DOWN = 0;
	private String myNickName = "";

	private static String[] USERNAMES;

	private ArrayList<String> keyList;

	private ListView mlvAlarm;

	private TabHost mTabList;
	private TabHost.TabSpec mEnterList;
	private TabHost.TabSpec mAlarmList;

	private DBManager mDBManager = null;

	private ArrayList<EnterListItem> mEnterrList = null;
	private ArrayList<ConnectedDevItem> mDev_List = null;

	private ArrayList<CertificationListItem> mCerti_List = null;

	/**
	 * onCreate overwrites these from the intent extras; getStringExtra yields null for any extra
	 * that is absent, replacing the empty default.
	 */
	private String USERID = "";
	private String THINGID = "";
	private String MACADDRESS = "";
	private String USERNICKNAME = "";
	private String DEVICENAME = "";

	private Context mContext;

	private Dialog mDialog = null;

	/**
	 * Dismisses the dialog and drops the reference, so any later call does nothing until a new
	 * dialog is assigned.
	 */
	private void ClosePopUpDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * Inflates the shared tab header layout and sets its label from a string resource id.
	 */
	private View getTabIndicator(Context context, int title) {
		View v = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
		TextViewPlus tv = (TextViewPlus) v.findViewById(R.id.textView);
		tv.setText(title);
		return v;
	}

	/**
	 * A Handler made with no arguments uses the calling thread's looper, which is the UI thread
	 * when called from onCreate, so the list is built there 500 ms later.
	 */
	private void postDelayCertiStart() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setCertiListView();
			}
		}, 500);
	}

	private void postDelayStart() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setListView();
			}
		}, 500);
	}

	/**
	 * Must run after setCertiListView has created mCertiList, because rows are appended to it. The
	 * manager's shared list is cleared before loading for MACADDRESS, so items from an earlier
	 * load are not appended twice.
	 */
	private void reLoadCertiDataFromDB() {
		mDBManager = DBManager.instance();
		mCerti_List = new ArrayList<CertificationListItem>();

		mDBManager.CertificationList_getAll().clear();
		mDBManager.CertificationList_loadfromDB(MACADDRESS);
		mCerti_List = mDBManager.CertificationList_getAll();
		if (mCerti_List != null && mCerti_List.size() > 0) {
			for (int i = 0; i < mCerti_List.size(); i++) {
				CertificationListItem item = mCerti_List.get(i);
				// A tag type of 1 maps to "C" and any other value maps to "D".
				String tagTypeName = (item.getTagType() == 1) ? "C" : "D";
				CommonUtil.getCertificationTypeTitle(item.getCertiType(), mContext);
				String certiType = item.getCertiName();
				String certiDate = item.getCertiTime();
				String certiAlarmName = CommonUtil.getAlarmSubscribe( item.getCertiType(), item.getTagType(), mContext);
				String certiOpType = CommonUtil.getOpSubscribe( item.getCertiType(), item.getTagType(), certiType, mContext);
				mCertiList.add(new inCertiItem(tagTypeName, certiAlarmName, certiDate, certiOpType));
			} //end for
		} //end if

		LogDebug.logd(TAG, " SIZE[1] >> " + mCerti_List.size());
		LogDebug.logd(TAG, " SIZE[2] >> " + mCertiList.size());
	}

	/**
	 * Must run after setListView has created mCareList. EnterList_clear_all empties the manager's
	 * cached list before the rows stored for MACADDRESS are loaded, and mEnterrList then refers to
	 * that cached list.
	 */
	private void reLoadDataFromDB() {
		mDBManager = DBManager.instance();
		mEnterrList = new ArrayList<EnterListItem>();

		mDBManager.EnterList_clear_all();
		mDBManager.EnterList_loadfromDB(MACADDRESS);
		mEnterrList = mDBManager.EnterList_getAll();
		if (mEnterrList != null && mEnterrList.size() > 0) {
			for (int i = 0; i < mEnterrList.size(); i++) {
				EnterListItem item = mEnterrList.get(i);
				// TagType  1:in, otherwise out
				String inOut = (item.getTagType() == 1) ? accessHistoryActivity.TYPE_INOUT_IN : accessHistoryActivity.TYPE_INOUT_OUT;
				int certiValue = item.getCertiType();
				String certi = CommonUtil.getCertificationTypeTitle(certiValue, mContext);
				String name = item.getName();
				// When a nickname came with the intent, every row shows that nickname in place of
				// its stored name; a null or empty nickname keeps the stored names.
				if (USERNICKNAME != null && USERNICKNAME.length() > 0) {
					if (!USERNICKNAME.equals(name))
						name = USERNICKNAME;
				}
				String date = item.getEnterTime();
				mCareList.add(new inOutItem(inOut, name, date, certi, certiValue));
				LogDebug.logd(TAG, i + " ) " + inOut + ":" + name + ":" + certi + ":" + date);
			}
		}

		LogDebug.logd(TAG, " SIZE[1] >> " + mEnterrList.size());
		LogDebug.logd(TAG, " SIZE[2] >> " + mCareList.size());
	}

	private void setActionBarStyle() {
		androidx.appcompat.app.ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setElevation(3.0F);

		Drawable drawable = new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color));
		bar.setBackgroundDrawable(drawable);

		View view = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		bar.setCustomView(view);

		TextViewPlus txtCaption = (TextViewPlus) view.findViewById(R.id.txtCaption);
		ImageButton ibBack = (ImageButton) view.findViewById(R.id.ibBack);
		ImageButton ibSetting = (ImageButton) view.findViewById(R.id.ibSetting);

		txtCaption.setTypeface(strUtil.setFont(this, 6));
		ibBack.setVisibility(View.VISIBLE);
		ibSetting.setVisibility(View.INVISIBLE);

		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accessKeyManagmentActivity.this.finish();
				// The action bar back button and the system back key both close the screen with
				// the same fade-in and slide-out-right transition.
				accessKeyManagmentActivity.this.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
			}
		});

		txtCaption.setText(getText(R.string.accessHistoryActivity_title));
	}

	/**
	 * Builds a new row list, fills it from the database, then binds a new adapter, replacing any
	 * earlier one.
	 */
	private void setCertiListView() {

		mCertiList = new ArrayList<inCertiItem>();
		mCertiList.clear();
		reLoadCertiDataFromDB();

		mCertiListAdaptor = new inCertiItemAdaptor(mContext, mCertiList);
		mlvAlarm.setAdapter(mCertiListAdaptor);

		mCertiListAdaptor.notifyDataSetChanged();
	}

	private void setListView() {
		mCareList = new ArrayList<inOutItem>();
		mCareList.clear();
		reLoadDataFromDB();

		mListAdaptor = new inOutItemAdaptor(mContext, mCareList);
		mlvInOut.setAdapter(mListAdaptor);

		mListAdaptor.notifyDataSetChanged();
	}

	/**
	 * Reads the preference only when CURRENT_INDEX is 0, 1 or 2; otherwise yesNo stays empty.
	 * Returns true when the stored value is empty and false for any other string, so an index of 4
	 * gives true. As a side effect it stores the connected device's nickname in myNickName when
	 * that slot is not null.
	 */
	protected boolean getCurrentRecordHistoryPolicy() {
		Preference preference = new Preference(this);
		String yesNo = "";
		if (digitalDoorLockActivity.CURRENT_INDEX >= 0 && digitalDoorLockActivity.CURRENT_INDEX < 3) {
			yesNo = preference.get_PREF_KEY_AUTO_ENTEROUT(digitalDoorLockActivity.CURRENT_INDEX);
			if (doorGlobal.CON_DEV[digitalDoorLockActivity.CURRENT_INDEX] != null) {
				myNickName = doorGlobal.CON_DEV[digitalDoorLockActivity.CURRENT_INDEX].getNickName();
			}
		}
		return (yesNo.equals("")) ? true : false;
	}

	@Override
	public void onBackPressed() {
		this.finish();
		this.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();

		// Lets this screen turn the display on and appear over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.activity_accesskey);

		setActionBarStyle();

		Intent intent = getIntent();
		if(intent != null){
			USERID = intent.getStringExtra("USERID");
			THINGID = intent.getStringExtra("THINGID");
			MACADDRESS = intent.getStringExtra("MACADDRESS");
			USERNICKNAME = intent.getStringExtra("USERNICKNAME");
			DEVICENAME = intent.getStringExtra("DEVICENAME");
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mlvInOut = (ListView) findViewById(R.id.lvInOut);
		mspInOut = (Spinner) findViewById(R.id.spInOut);
		mibSwitch = (ImageButton) findViewById(R.id.ibSwitch);

		mlvAlarm = (ListView) findViewById(R.id.lvAlarm);

		mTabList = (TabHost) findViewById(R.id.tab_list);
		mTabList.setup();

		mEnterList = mTabList.newTabSpec("Tab Spec 1");
		mEnterList.setContent(R.id.tab_one_enterlist);
		mEnterList.setIndicator(getTabIndicator(mTabList.getContext(), R.string.enterlist_tabone));
		mTabList.addTab(mEnterList);

		mAlarmList = mTabList.newTabSpec("Tab Spec 2");
		mAlarmList.setContent(R.id.tab_two_alarmlist);
		mAlarmList.setIndicator(getTabIndicator(mTabList.getContext(), R.string.enterlist_tabtwo));
		mTabList.addTab(mAlarmList);

		mbSwitch = getCurrentRecordHistoryPolicy();

		// Both loads use the same 500 ms delay and run in the order they were posted, so the entry
		// tab is filled first.
		postDelayStart();
		postDelayCertiStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		doorGlobal.RESUM_CLASS_NAME_PAUSE = accessKeyManagmentActivity.class.getSimpleName();
		// Closes any open dialog every time the screen is paused.
		ClosePopUpDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		doorGlobal.RESUM_CLASS_NAME_RESUME = accessKeyManagmentActivity.class.getSimpleName();
		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);
		new screenLock(accessKeyManagmentActivity.this).chckScreen();
	}
}
