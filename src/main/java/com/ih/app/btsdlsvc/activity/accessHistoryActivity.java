/*
 * Shows a door lock's entry/exit history and its alarm/certification history in two tabs of one
 * screen. onCreate reads the user, thing, MAC, nickname and device name from the intent, builds
 * the tabs and computes today's date, the previous day's date and a cut-off date. After 500 ms it
 * sends a LogsGet and an AlarmGet request for THINGID. Each success callback runs on the UI
 * thread, turns the REST records into list items and groups them into lists with a header per day;
 * a failure opens an alert dialog that onPause dismisses. Entry items also fill a spinner of
 * certification titles and user names, and picking one rebuilds the shown list through
 * ReloadListView.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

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
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestCommonUtil;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.AlarmGet;
import com.ih.app.btsdlsvc.rest.api.LogsGet;
import com.ih.app.btsdlsvc.rest.api.LogsPost;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.util.WriteLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

/**
 * State is filled in stages: onCreate sets the date strings and mbSwitch before the delayed
 * requests start, and the list fields stay null until the matching response arrives.
 */
public class accessHistoryActivity extends BaseActivity {
	private String TAG = accessHistoryActivity.class.getSimpleName();
	private Context mContext;

	private TabHost.TabSpec mEnterList;
	private TabHost.TabSpec mAlarmList;
	private TabHost mTabList;
	
	/**
	 * Values stored in inOutItem.sInOut; ReloadListView compares them without regard to case.
	 */
	public static String  TYPE_INOUT_IN	= "IN";
	public static String  TYPE_INOUT_OUT	= "OUT";

	private ListView 		  mlvInOut;
	private Spinner           mspInOut;
	private TextView		  mtxtCount;
	private TextView		  mtxtslCount;

	private ListView 		  mlvAlarm;

	private FrameLayout		  mlvInOutLine;
	private FrameLayout		  mlvAlarmLine;

	/**
	 * Entry records from the last LogsGet response, sorted by mComparator; every spinner filter
	 * starts from this list.
	 */
	private ArrayList<inOutItem>  mCareListOrig = null;
	/**
	 * What mlvInOut shows: entries from mCareListOrig with a header copy before each new day. The
	 * adaptor holds this same list object, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private ArrayList<inOutItem>  mCareListSele = null;
	private ArrayList<inOutItem>  mCareList = null;
	/**
	 * mCertiListOrig holds the alarm items without headers, while mCertiList, the list given to
	 * the alarm adaptor, also holds the day headers.
	 */
	private ArrayList<inCertiItem>  mCertiListOrig = null;
	private ArrayList<inCertiItem>  mCertiList = null;

	private inOutItemAdaptor	  mListAdaptor 				= null;
	private inCertiItemAdaptor	  mCertiListAdaptor;

	private LayoutInflater mInflater;

	/**
	 * True when the stored auto enter/out value for the current door is empty; it decides whether
	 * mEnterrList is filled and what onPause writes back.
	 */
	private boolean mbSwitch ;
	private String myNickName="";
	/**
	 * Set in onCreate to one year before the previous day; records dated before it are grouped as
	 * past-year records.
	 */
	public static  Date mLastdate;
	private DBManager mDBManager=null;
	private ArrayList<EnterListItem>  mEnterrList = null;
	/**
	 * All use the enterlist_day pattern: stodayDate is today, stomorrowDate is the previous day,
	 * and sDate is the last day seen while building a list.
	 */
	private static String stodayDate, stomorrowDate,sDate;
	private ArrayList<String> keyList;
	/**
	 * Spinner labels: index 0 is the 'total' string and the rest are the sorted keys, so a spinner
	 * position maps straight to a filter string.
	 */
	private static String[] USERNAMES;

	private ArrayList<ConnectedDevItem>	mDev_List 	= null;			// 등록 디바이스
	private ArrayList<CertificationListItem> mCerti_List 	= null;		// 등록 인증
	private String mCertiSmart;

	private String USERID = "";				// 회원 코드
	private String THINGID = "";			// 도어락 코드
	private String MACADDRESS = "";		    // 디바이스 맥코드
	private String USERNICKNAME = "";		// 회원 닉네임
	private String DEVICENAME = "";

	/**
	 * Compares the sDate strings with the arguments reversed, so sorting gives a descending order
	 * by that text.
	 */
	private final Comparator<inOutItem> mComparator = new Comparator<inOutItem>() {
		// 일자를 기준으로 내림차순 정렬
		@Override
		public int compare(inOutItem e1, inOutItem e2) {
			return e2.sDate.compareTo(e1.sDate);
		}
	};

	/**
	 * Inflates tab_layout and puts the given string resource in its text view, giving each tab a
	 * custom indicator.
	 */
	private View getTabIndicator(Context context , int aResourceId) {
		View             lResult = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
		final TextViewPlus mTitle  = (TextViewPlus)lResult.findViewById(R.id.textView);
		mTitle.setText(aResourceId);
		return lResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.activity_accesshistory);
		
		setActionBarStyle();

		// An absent extra leaves the matching field null rather than the empty default.
		Intent intent = getIntent();
		if(intent != null){
			USERID = intent.getStringExtra("USERID");
			THINGID = intent.getStringExtra("THINGID");
			MACADDRESS = intent.getStringExtra("MACADDRESS");
			USERNICKNAME = intent.getStringExtra("USERNICKNAME");		// 회원 닉네임
			DEVICENAME = intent.getStringExtra("DEVICENAME");

		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mlvInOut = (ListView)findViewById(R.id.lvInOut);
		mspInOut = (Spinner)findViewById(R.id.spInOut);
		mtxtCount = (TextView)findViewById(R.id.txtCount);
		mtxtslCount = (TextView)findViewById(R.id.txtalCount);		// 이력 절체 알라미
		mlvAlarm = (ListView)findViewById(R.id.lvAlarm);
		mTabList = (TabHost)findViewById(R.id.tab_list);
		mTabList.setup();

		mlvInOutLine = (FrameLayout) findViewById(R.id.lvInOutLine);
		mlvAlarmLine = (FrameLayout) findViewById(R.id.lvAlarmLine);

		mEnterList = mTabList.newTabSpec("Tab Spec 1");
		mEnterList.setContent(R.id.tab_one_enterlist);
		mEnterList.setIndicator(getTabIndicator(mTabList.getContext(), R.string.enterlist_tabone));
		mTabList.addTab(mEnterList);

		mAlarmList = mTabList.newTabSpec("Tab Spec 2");
		mAlarmList.setContent(R.id.tab_two_alarmlist);
		mAlarmList.setIndicator(getTabIndicator(mTabList.getContext(), R.string.enterlist_tabtwo));
		mTabList.addTab(mAlarmList);

		// 탭메뉴 폰트 지정
		TabWidget mTabWidget = (TabWidget)mTabList.findViewById(android.R.id.tabs);
		if (mTabWidget != null) {
			View v1 = mTabWidget.getChildTabViewAt(0);
			if (v1 != null && v1 instanceof TextView) {
				TextView tv1 = (TextView)v1;
				tv1.setTypeface(strUtil.setFont(this, 6));
			}
			View v2 = mTabWidget.getChildTabViewAt(1);
			if (v1 != null && v2 instanceof TextView) {
				TextView tv2 = (TextView)v2;
				tv2.setTypeface(strUtil.setFont(this, 6));
			}
		}
		// Read before the requests start, because onReceivedItems uses both mbSwitch and the
		// myNickName that this call fills in.
		mbSwitch = getCurrentRecordHistoryPolicy();
		SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.enterlist_day));
		// itemDate and mLastdate are one object, so moving itemDate back a day also moves
		// mLastdate, and setYear then puts it a year earlier. For today D, stodayDate is D,
		// stomorrowDate is D minus one day, and mLastdate ends at D minus one day in the previous
		// year.
		Date itemDate = new Date();
		stodayDate = formatter.format(itemDate);
		mLastdate=itemDate;
		itemDate.setDate(itemDate.getDate()-1);
		stomorrowDate = formatter.format(itemDate);
		mLastdate.setYear(itemDate.getYear()-1);
		mInflater = LayoutInflater.from(this);
		// Each request is started by its own Handler post 500 ms later. The responses can arrive
		// in either order, and each one fills only its own tab.
		postDelayStart();
		postDelayCertiStart();
	}
	private void postDelayStart(){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startAct();
			}
		}, 500);
	}
	private void postDelayCertiStart(){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startCertiAct();
			}
		}, 500);
	}
	/**
	 * Replaces the default action bar with custom_action_bar: a back button that finishes with a
	 * slide-out animation, a hidden settings button and the caption text.
	 */
	private void setActionBarStyle() {
		androidx.appcompat.app.ActionBar ab_2 = getSupportActionBar();
		ab_2.setDisplayShowHomeEnabled(false);
		ab_2.setDisplayShowCustomEnabled(true);
		ab_2.setDisplayShowTitleEnabled(false);
		ab_2.setElevation(3.0F);                                           // 그림자 효과 부여
		ab_2.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));    // 액션바 색상 지정
		LayoutInflater inflater = getLayoutInflater();
		View customActionBarView = inflater.inflate(R.layout.custom_action_bar, null);
		ab_2.setCustomView(customActionBarView);
		final TextViewPlus textView = (TextViewPlus)customActionBarView.findViewById(R.id.txtCaption);
		ImageButton ibBtn = (ImageButton)customActionBarView.findViewById(R.id.ibBack);
		ImageButton ibSettings = (ImageButton)customActionBarView.findViewById(R.id.ibSetting);
		
		textView.setTypeface(strUtil.setFont(this, 6));
		ibBtn.setVisibility(View.VISIBLE);
		ibSettings.setVisibility(View.INVISIBLE);
		ibBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
			}
		});
		textView.setText(getText(R.string.main_add_ddl_sub1));
	}
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 다른페이지 호출되었을때 구분 하기 위하여 클래스명이 필요하다.
		doorGlobal.RESUM_CLASS_NAME_PAUSE = accessHistoryActivity.class.getSimpleName();

		// Writes the auto enter/out value back for doors 0 to 2. It writes an empty value when
		// mbSwitch is set; otherwise it writes the MAC address, which
		// getCurrentRecordHistoryPolicy later reads as false.
		Preference pref = new Preference(this);
		if(digitalDoorLockActivity.CURRENT_INDEX >= 0 && digitalDoorLockActivity.CURRENT_INDEX <3) {
			if(mbSwitch ){
				pref.set_PREF_KEY_AUTO_ENTEROUT(digitalDoorLockActivity.CURRENT_INDEX,"");
			}else{
				pref.set_PREF_KEY_AUTO_ENTEROUT(digitalDoorLockActivity.CURRENT_INDEX,MACADDRESS);
			}
		}
		// Dismisses the error dialog from setRecvErrService, if one is open.
		ClosePopUpDialog();
	}


	@Override
	protected void onResume() {
		super.onResume();
		doorGlobal.RESUM_CLASS_NAME_RESUME = accessHistoryActivity.class.getSimpleName();

		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:"+doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:"+doorGlobal.RESUM_CLASS_NAME_PAUSE);
		// The screen check runs on every resume, not only after onCreate.
		screenLock sl = new screenLock(this);
		sl.chckScreen();

	}
	/**
	 * Only door indexes 0 to 2 are read; for any other index policy stays empty and the method
	 * returns true. It also sets myNickName from the connected device at that index when one
	 * exists.
	 */
	protected boolean getCurrentRecordHistoryPolicy(){
		Preference pref = new Preference(this);
		String policy = "";
		if(digitalDoorLockActivity.CURRENT_INDEX >= 0 && digitalDoorLockActivity.CURRENT_INDEX <3){
			policy = pref.get_PREF_KEY_AUTO_ENTEROUT(digitalDoorLockActivity.CURRENT_INDEX);
			if(doorGlobal.CON_DEV[digitalDoorLockActivity.CURRENT_INDEX] != null)
			myNickName = doorGlobal.CON_DEV[digitalDoorLockActivity.CURRENT_INDEX].getNickName();
		}
		if(policy.equals("")){
			return true;
		}else{
			return false;
		}
	}

	//Logget get으로 기록 요청 하기
	private void askLogs(String thingId) {
		// Both callbacks move to the UI thread because they build list items and touch views.
		LogsGet.ask(thingId, new OnResultListener<LogsGet.Result>() {

			@Override
			public void onFailure(LogsGet.Result result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setRecvErrService();
					}
				});

			}

			@Override
			public void onSuccess(LogsGet.Result result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final ArrayList<inOutItem> items = extractLogItems(result.logs);
						onReceivedItems(items);
					}
				});

			}
		});

	}
	//Alarm-Certi Get으로 인증 기록 요청 하기
	private void askCertiLogs(String thingId) {
		AlarmGet.ask(thingId,null, new OnResultListener<AlarmGet.Result>() {

			@Override
			public void onFailure(AlarmGet.Result result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setRecvErrService();
					}
				});

			}

			@Override
			public void onSuccess(AlarmGet.Result result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogDebug.logd(TAG,"[AlarmGet] "+result.counts);
						final ArrayList<inCertiItem> items = extractCertiLogItems(result.alarms);
						LogDebug.logd(TAG,"[AlarmGet] "+items.size());
						onReceivedICertitems(items);
					}
				});
			}
		});
	}

	/**
	 * Turns alarm records into inCertiItem entries in the order received; a null array gives an
	 * empty list.
	 */
	protected ArrayList<inCertiItem> extractCertiLogItems(AlarmGet.alarm[] alarms){
		if (alarms == null) {
			alarms = new AlarmGet.alarm[0];
		}

		final ArrayList<inCertiItem> lObjList = new ArrayList<inCertiItem>();
		for (AlarmGet.alarm alarm : alarms) {
			final String lDate = alarm.getDate();
			int certi_tag = RestCommonUtil.getCertiTagfromAlarmDstnct(alarm.alarmDstnct);
			int Certi_type = RestCommonUtil.getCertiType(alarm.alarmObject);
			String TagForMessage="D";
			if(certi_tag ==1){
				TagForMessage="C";
			}else if(certi_tag ==2) {
				TagForMessage="D";
			}else  if(certi_tag>=20){
				if(Certi_type==20){
					TagForMessage="I";
				}else{
					TagForMessage ="B";
				}
				certi_tag= Certi_type;
				Certi_type=6;
			}

			// The server text is used when present; an empty or missing alarmContent01 falls back
			// to a text built from the type and tag.
			String sAlarmSubscribe = alarm.alarmContent01;
			if(sAlarmSubscribe ==null || sAlarmSubscribe.length()<=0){
				sAlarmSubscribe = CommonUtil.getAlarmSubscribe(Certi_type, certi_tag, mContext);
			}
			// The operation text is always rebuilt for types 5 and 3, and when certi_tag is 20
			// after the swap above, that is, for a type-20 alarm tagged 20 or higher, even if the
			// server sent alarmContent02.
			String sOpSubscribe = alarm.alarmContent02;
			if(sOpSubscribe ==null || sOpSubscribe.length()<=0 ||
					Certi_type==5 || Certi_type==3 ||certi_tag == 20){
				sOpSubscribe=CommonUtil.getOpSubscribe(Certi_type, certi_tag,alarm.userNickName,mContext);
			}
			inCertiItem mCearListItem =new inCertiItem(TagForMessage,sAlarmSubscribe,lDate,sOpSubscribe);
			lObjList.add(mCearListItem);
			LogDebug.logd(TAG,"userNickName:" + alarm.userNickName + " action:" + alarm.alarmDstnct+"("+certi_tag+")"+Certi_type+"/"+alarm.alarmObject + " time:" + lDate);
		}

		return lObjList;
	}
	/**
	 * Turns log records into inOutItem entries; a null array gives an empty list.
	 */
	protected ArrayList<inOutItem> extractLogItems(LogsGet.Log[] logs){
		if (logs == null) {
			logs = new LogsGet.Log[0];
		}

		final ArrayList<inOutItem> lObjList = new ArrayList<inOutItem>();
		for (LogsGet.Log log : logs) {
			final String lUserNickName = log.userNickName;
			String lentout			   = TYPE_INOUT_IN;

			// This direction is kept only for type 3; every other type overwrites it below.
			if(log.entDstnct.equals(LogsPost.InOut.DIN)){
				lentout = TYPE_INOUT_IN;
			}else{
				lentout =TYPE_INOUT_OUT;
			}

			final String lDate = log.getDate();
			// Type 8 forces OUT with the exit title. Type 3 keeps the DIN-based direction with an
			// empty title. Any other type forces IN with that type's certification title.
			int Certi_type = RestCommonUtil.getCertiTypefromInOut(log.entDstnct);
			String certi="";
			if(Certi_type==8){
				lentout =TYPE_INOUT_OUT;
				certi= CommonUtil.getOutypeTitle(mContext);
			}else if(Certi_type==3){
				certi="";
			}else{
				lentout =TYPE_INOUT_IN;
				certi= CommonUtil.getCertificationTypeTitle(Certi_type,mContext);
			}

			inOutItem mCearListItem =new inOutItem(lentout,lUserNickName,lDate,certi, Certi_type);
			lObjList.add(mCearListItem);
			LogDebug.logd(TAG," userNickName:" + log.userNickName + " action:" + log.entDstnct + " time:" + lDate);
		}

		return lObjList;
	}
	/**
	 * Rebuilds the alarm tab from scratch on each response; the count shows the number of items,
	 * with headers not counted.
	 */
	private void onReceivedICertitems(ArrayList<inCertiItem> items) {
		mCertiList = new  ArrayList<inCertiItem>();
		mCertiListOrig = new  ArrayList<inCertiItem>();
		mCertiList.clear();
		mCertiListOrig.clear();
		if(mlvAlarmLine !=null)mlvAlarmLine.setVisibility(View.INVISIBLE);
		LogDebug.logd(TAG,"items.size:"+items.size());
		Integer cnt = new Integer(items.size());
		String str = String.format(getString(R.string.doorset_txtCnt), cnt.toString());
		mtxtslCount.setText(str);

		String sLastDate	= "";
		boolean bFalg	= false;
		// Items keep the server's order. A header copy of an item is inserted whenever the
		// formatted day differs from the previous item's day.
		for(inCertiItem certiItem :items){

			SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.enterlist_day));
			Date certidate = WriteLog.getDateToDataToSte2(certiItem.sDate);
			final String sCurDateTime = formatter.format(certidate);
			if (!sCurDateTime.equals(sLastDate)) {

				inCertiItem headerItem = new inCertiItem(certiItem.sCreaDel, certiItem.sAlarmSubscribe, certiItem.sDate,certiItem.sOpSubscribe);
				String ititle="";
				if (stodayDate.equals(sCurDateTime)) {
					ititle = (String)getText(R.string.enterlist_today);
				} else if (stomorrowDate.equals(sCurDateTime)) {
					ititle = (String)getText(R.string.enterlist_tomorrow);
				} else if (mLastdate.after(certidate)) { //year off..
					ititle = (String)getText(R.string.enterlist_past);
					if (bFalg) {
						mCertiList.add(certiItem);
						mCertiListOrig.add(certiItem);
						sLastDate = sCurDateTime;
						continue;
					} else
						bFalg = true;
				}
				headerItem.setHeaderitem(true);
				mCertiList.add(headerItem);
				LogDebug.logd(TAG,"[onReceivedICertitems] "+certiItem.sOpSubscribe +" )"+headerItem.sDate+"("+headerItem.isHeaderitem+")");
				sLastDate = sCurDateTime;
			}
				mCertiList.add(certiItem);
				mCertiListOrig.add(certiItem);

		}
		// The divider frame is shown again only when the list is not empty.
		if (mCertiList.size() > 0 && mlvAlarmLine != null)mlvAlarmLine.setVisibility(View.VISIBLE);
		setCertiListView();
	}

	/**
	 * Copies and sorts the entries and collects spinner keys and the user's own records. It then
	 * shows the count and builds both the spinner and the list.
	 */
	private void onReceivedItems(ArrayList<inOutItem> items) {
		mCareListOrig = new  ArrayList<inOutItem>();
		mCareListSele = new  ArrayList<inOutItem>();
		mEnterrList   = new  ArrayList<EnterListItem>();
		mCareListOrig.clear();
		mCareListSele.clear();
		mEnterrList.clear();
		LogDebug.logd(TAG,"[onReceivedItems] items.size:"+items.size());
		for(int i=0;i<items.size(); i++){
			inOutItem inOutItem = items.get(i);
			mCareListOrig.add(inOutItem);

		}
		Collections.sort(mCareListOrig, mComparator);

		final ArrayList<String> key_List= new ArrayList<String>();
		mCertiSmart=CommonUtil.getCertificationTypeTitle(3,this);
		for(int i=0;i<mCareListOrig.size(); i++){
			inOutItem inOutItem = mCareListOrig.get(i);
			LogDebug.logd(TAG,"[onReceivedItems]  ["+i+"] " +inOutItem.sInOut+" "+inOutItem.sName+ " "+inOutItem.sDate+" "+inOutItem.sCerti+ " "+inOutItem.Certi_type);
			// Entries that are not OUT add their certification title as a key. Type-3 entries
			// instead add the shared mCertiSmart title once, plus the user's name, so the spinner
			// can filter by either.
			if (inOutItem.sInOut != TYPE_INOUT_OUT ) {
				if(inOutItem.Certi_type!=3){
					key_List.add(inOutItem.sCerti);
				}else{
					if(!key_List.contains(mCertiSmart)){
						key_List.add(mCertiSmart);
					}
					key_List.add(inOutItem.sName);
				}
			}
			// With mbSwitch set, the user's own entries are copied into mEnterrList. The
			// certification type is 3, except when DEVICENAME is SmartDoorLock_V3, where it is
			// parsed from the title; the direction is 1 for IN and 2 otherwise.
			if(mbSwitch&&myNickName!=null&&myNickName.length()>0&&myNickName.equals(inOutItem.sName) && !inOutItem.isHeaderitem){
				int icertiType=3;
				if(DEVICENAME!=null && DEVICENAME.length()>0){
					if(DEVICENAME.equals("SmartDoorLock_V3")){
						String str_certi=inOutItem.sCerti;
						icertiType= CommonUtil.getCertificationTypeFromString(str_certi,mContext);
					}
				}
				int iinOut=1;
				if(!inOutItem.sInOut.equals(TYPE_INOUT_IN)){
					iinOut=2;
				}
				EnterListItem enterListItem=new EnterListItem(inOutItem.sName,inOutItem.sDate,icertiType,iinOut);
				mEnterrList.add(enterListItem);
			}
		}
		// The HashSet drops duplicate keys, and sorting then puts them in alphabetical order for
		// the spinner.
		keyList =new ArrayList<String>(new HashSet<String>(key_List));
		Collections.sort(keyList);
		for(int i=0;i<keyList.size(); i++){
			LogDebug.logd(TAG,"[onReceivedItems]  ["+i+"] " +keyList.get(i));
		}

		Integer cnt = new Integer(mCareListOrig.size());
		String str = String.format(getString(R.string.doorset_txtCnt), cnt.toString());
		mtxtCount.setText(str);

		// sortSelect runs before setListView, but ReloadListView posts its work to the main loop,
		// so mListAdaptor has been created by setListView before that work uses it.
		sortSelect();
		setListView();
	}
	/**
	 * Builds USERNAMES from keyList and binds it to the spinner; each selection filters the list
	 * again through ReloadListView with the chosen label.
	 */
	private void sortSelect(){

		LogDebug.logd(TAG,"KeyList===============================================================================");
		// spnner 객체 생성
		// 원본 데이터 리스트 생성
		USERNAMES=new String[keyList.size()+1];
		USERNAMES[0]=getString(R.string.total);
		for(int i=0; i<keyList.size(); i++){
			USERNAMES[i+1]=keyList.get(i);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item,USERNAMES);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mspInOut.setAdapter(adapter);

		mspInOut.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				LogDebug.logd(TAG,"position >>"+position+" ::"+USERNAMES[position]);

				ReloadListView(USERNAMES[position]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	/**
	 * Refills mCareListSele in place from mCareListOrig for the chosen label, then tells the
	 * existing adaptor to redraw.
	 */
	private void ReloadListView(String strIn){
		new Handler().post(new Runnable() {
			@Override
			public void run() {
		mCareListSele.clear();
		sDate 			= "";
		// The total label shows every entry, and the out-type label shows OUT entries.
		final boolean bAll 			= strIn.equals(USERNAMES[0]);
		final boolean bOut 			= strIn.equalsIgnoreCase(getString(R.string.certifcation_type_out));

		if(mlvInOutLine !=null)mlvInOutLine.setVisibility(View.INVISIBLE);
		else {LogDebug.logd(TAG, "[ReloadListView] mlvInOutLine null");}
		for (inOutItem a : mCareListOrig) {
			// For any other label, OUT entries are dropped. An entry stays if its name or
			// certification title contains the label, or if it is type 3 and mCertiSmart contains
			// the label. With the out label, entries that are not OUT go through the same checks.
			// Example: picking the mCertiSmart title keeps every type-3 entry.
			if (!bAll){
				if (bOut && TYPE_INOUT_OUT.equalsIgnoreCase(a.sInOut)) {
					LogDebug.logd(TAG,"a.sName 1 >>"+a.sName);
				}else {
					if (TYPE_INOUT_OUT.equalsIgnoreCase(a.sInOut)) {
						LogDebug.logd(TAG,"a.sName 1 >>"+a.sName);
						continue;
					} else if (a.sName.contains(strIn)) {
						LogDebug.logd(TAG,"a.sName 2 >>"+a.sName);
					}else if (a.sCerti.contains(strIn)) {
						LogDebug.logd(TAG,"a.sName 3 >>"+a.sName);
					}else if(a.Certi_type==3 && mCertiSmart.contains(strIn)){
					}else{
						continue;
					}
				}
			}


			SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.enterlist_day));
			Date certidate = WriteLog.getDateToDataToSte2(a.sDate);
			final String sCurDateTime = formatter.format(certidate);

			// Unlike setListView, this gives every new day its own header, past-year days
			// included.
			if (!sCurDateTime.equals(sDate)) {
				String debugstr=" Date: "+sDate+">"+sCurDateTime+" (" + stodayDate + ":" + stomorrowDate + ")";
				sDate = sCurDateTime;
				String ititle;
				LogDebug.logd("onReceivedItems",debugstr);
				if (stodayDate.equals(sCurDateTime)) {
					ititle = (String)getText(R.string.enterlist_today);
				} else if (stomorrowDate.equals(sCurDateTime)) {
					ititle = (String)getText(R.string.enterlist_tomorrow);
				}
				inOutItem headerItem = new inOutItem(a.sInOut, a.sName, a.sDate, a.sCerti, a.Certi_type);
				headerItem.setHeaderitem(true);
				mCareListSele.add(headerItem);
			}
			mCareListSele.add(a);
		}
			if(mCareListSele.size()>0 && mlvInOutLine !=null)
			{mlvInOutLine.setVisibility(View.VISIBLE);
			LogDebug.logd(TAG,"[ReloadListView] mlvInOutLine");
			}
		mListAdaptor.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Builds the first full list using the same day-header rule as onReceivedICertitems.
	 * mCareListSele must be empty on entry, which onReceivedItems ensures by creating it fresh.
	 */
	private void setListView() {

		sDate 		= "";
		boolean bFalg	= false;

		for(inOutItem a : mCareListOrig) {

			SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.enterlist_day));
			Date certidate = WriteLog.getDateToDataToSte2(a.sDate);
			final String sCurDateTime = formatter.format(certidate);
			if (!sCurDateTime.equals(sDate)) {
				sDate = sCurDateTime;
				LogDebug.logd("onReceivedItems", " Date : " + stodayDate + " " + stomorrowDate + " " + sDate + " " + sCurDateTime);
				String ititle;
				boolean bHeader = true;

				if (stodayDate.equals(sCurDateTime)) {
					ititle = (String) getText(R.string.enterlist_today);
				} else if (stomorrowDate.equals(sCurDateTime)) {
					ititle = (String) getText(R.string.enterlist_tomorrow);
				} else if (mLastdate.after(certidate)) { //year off..
					ititle = (String) getText(R.string.enterlist_past);
					// 전년도 기록은 첫 날짜에만 헤더를 붙인다
					if (bFalg)
						bHeader = false;
					else
						bFalg = true;					// 전년도 인증 기록 시작 Flag
				}
				if (bHeader) {
					inOutItem headerItem = new inOutItem(a.sInOut, a.sName, a.sDate, a.sCerti, a.Certi_type);
					headerItem.setHeaderitem(true);
					mCareListSele.add(headerItem);
				}
			}
			mCareListSele.add(a);
		}

		mlvInOut.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View arg0, View arg1) {
			}
			@Override
			public void onChildViewRemoved(View arg0, View arg1) {
			}
		});

		// A new adaptor over mCareListSele; ReloadListView later refills that list and relies on
		// this adaptor.
		mListAdaptor = new inOutItemAdaptor(this, mCareListSele);
		mlvInOut.setAdapter(mListAdaptor);
		mListAdaptor.notifyDataSetChanged();

	}
	/**
	 * Binds mCertiList, headers included, to the alarm list.
	 */
	private void setCertiListView() {
		mCertiListAdaptor = new inCertiItemAdaptor(mContext, mCertiList);
		mlvAlarm.setAdapter(mCertiListAdaptor);
		mCertiListAdaptor.notifyDataSetChanged();
	}

	/**
	 * Shows a progress dialog and requests the entry logs for THINGID.
	 */
	private void startAct(){
		RestHelper.beginProgressDialog(accessHistoryActivity.this);
		LogDebug.logd(TAG, "THINGID:" + THINGID);

		askLogs(THINGID);
	}
	private void startCertiAct(){
		RestHelper.beginProgressDialog(accessHistoryActivity.this);
		LogDebug.logd(TAG, "THINGID:" + THINGID);

		askCertiLogs(THINGID);
	}


	/**
	 * Shows the receive-error popup and keeps it in mDialog so that ClosePopUpDialog can dismiss
	 * it.
	 */
	private void setRecvErrService(){
		mDialog = CommonUtil.callPopupAlertDialog(this, getLayoutInflater(), getText(R.string.recv_err_data_title), getText(R.string.recv_err_data_context), getText(R.string.confirm));
	}
	private Dialog mDialog = null;
	/**
	 * Dismisses and clears mDialog, so a second call does nothing.
	 */
	private void ClosePopUpDialog() {
		if(mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
