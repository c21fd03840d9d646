/*
 * Shows one door lock's details: its name, a star icon that turns auto-connect on or off for that
 * lock, and an expandable list of key counts for each credential type. The launching intent sets
 * the mode, the lock's slot index (which picks its connect type from
 * doorGlobal.CONNECTTYPE_DEVICE), its thing id and its name. On each resume, initAct sets the star
 * from preferences, the connect type and the database. In key mode, askKeys then fetches counts
 * from the server 500 ms later and falls back to askBTKey. onPause writes the star back, to widget
 * preferences in widget mode or through CommonUtil.saveChangeAutoData when it differs from the
 * connect type.
 */
package com.ih.app.btsdlsvc.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.DoorLockUsersGet;
import com.ih.app.btsdlsvc.rest.api.KeyGet;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.concurrent.atomic.AtomicInteger;

public class DoorViewActivity extends BaseActivity {
	private String TAG = DoorViewActivity.class.getCanonicalName();
	/**
	 * Chooses the caption, whether keys are fetched and where the star state is saved. onCreate
	 * overwrites it from the intent, and there the default is ACTIVITY_MODE_WIDGET, not this
	 * initial value.
	 */
	public int activityMode = ACTIVITY_MODE_KEY;
	
	// activityMode
	public static final int ACTIVITY_MODE_KEY = 1;
	public static final int ACTIVITY_MODE_WIDGET = 2;
	public static final int ACTIVITY_MODE_AUTO = 3;

	// extra tag 
	public static final String EXTRA_NAME_ACTIVITY_MODE = "activityMode";
	public static final String EXTRA_NAME_TARGET_ADDRESS = "targetAddress";
	
	
	private LayoutInflater mInflater;
	private LinearLayout keyList;
	private ImageView mivArrow;
	private ImageView mivAuto; 
	private TextView  mtxtDoorName;
	private String DOORNAME = "";
	/**
	 * Slot index into doorGlobal.CONNECTTYPE_DEVICE and the preference and database calls.
	 * onCreate replaces the initial 3 with the INDEX extra (default 0), and onResume re-reads the
	 * connect type only when it is not 3.
	 */
	private int mIndex = 3;

	/**
	 * Server key counts stored by askKeys, and only element 0 is rendered. It stays null until a
	 * success reply with a positive count.
	 */
	private KeyGet.thng[] mthngs;
	private String THINGID;

	/**
	 * Compared against the star state in onPause to decide whether a change must be saved.
	 */
	doorGlobal.ConnectTypes mDoorConnectType = doorGlobal.ConnectTypes.NONE_TYPE;
	
	/**
	 * The same object is handed to CommonUtil.reAutoConnectDataFromDB in initAct, and its value is
	 * read in onPause for saveChangeAutoData.
	 */
	private AtomicInteger mOtherAutoIndex = new AtomicInteger(3);
	
	private boolean mbCheckAutoConn = false;

	/**
	 * Current star state. Taps on mivAuto flip it in memory only, and it is saved in onPause.
	 */
	private boolean mbAutoConntoggle = false;	// 자동연결 설정(True=설정) 
	
	public String targetAddress = "";
	
	/**
	 * Runs on every resume through loadView, so the icon, the toggle and the click listener are
	 * rebuilt each time.
	 */
	private void initAct() {
		Preference preference = new Preference(this);
		
		mbCheckAutoConn = preference.get_PREF_KEY_AUTOCONNECTION();
		
		// With the auto-connect preference off and isAllPolling() true, the icon is hidden and no
		// click listener is attached. Widget mode still loads its saved flag; other modes keep
		// the previous toggle value.
		if (!mbCheckAutoConn && CommonUtil.isAllPolling()) {
			mivAuto.setVisibility(View.GONE);
			if (activityMode == ACTIVITY_MODE_WIDGET) {
				mbAutoConntoggle = preference.get_PREF_KEY_SHOW_WIDGET_NOTI(mIndex);
			}
		} else {
			
			if (activityMode == ACTIVITY_MODE_WIDGET) {
				
				mbAutoConntoggle = preference.get_PREF_KEY_SHOW_WIDGET_NOTI(mIndex);
				
			} else {

				if (mDoorConnectType == doorGlobal.ConnectTypes.NONE_TYPE 
					|| mDoorConnectType == doorGlobal.ConnectTypes.AUTOPOLLING_TYPE
					|| mDoorConnectType == doorGlobal.ConnectTypes.READYPOLLING_TYPE) {
					mivAuto.setVisibility(View.GONE);
					
					mbAutoConntoggle = false;
					
				} else if (mDoorConnectType == doorGlobal.ConnectTypes.AUTOCONNECT_TYPE) {	// 전체 자동연결 or 단독 자동 연결 (Real)
					
					mbAutoConntoggle = true;
					
					changStar();
				} else if (mDoorConnectType == doorGlobal.ConnectTypes.READYCONNECT_TYPE) {  // 전체 수동 연결 or 단독 수동 연결 (Real)
					
					mbAutoConntoggle = false;
					
					changStar();
				}
				
				// In non-widget mode this database result decides the toggle, whatever the type
				// branch above chose. For example, an AUTOCONNECT_TYPE lock still ends with false
				// if this call returns false.
				mbAutoConntoggle = CommonUtil.reAutoConnectDataFromDB(DBManager.instance(), mIndex, mOtherAutoIndex);			
				LogDebug.logd(TAG, "[initAct] mOtherAutoIndex : " + mOtherAutoIndex + "(" + mbAutoConntoggle + ")");
			}
			
			// Attached even when the icon was hidden just above for a none or polling type.
			mivAuto.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mbAutoConntoggle = !mbAutoConntoggle;
					changStar();
				}
				
			});
			
			// Redraws so the icon matches the toggle read from the widget preference or the
			// database.
			changStar();	
		}											
	}
	
	/**
	 * Filled star when auto-connect is on, outline star otherwise.
	 */
	private void changStar() {
		if (mbAutoConntoggle) {
			mivAuto.setImageResource(R.drawable.icon_favorite_s);
		} else { 
			mivAuto.setImageResource(R.drawable.icon_favorite_n_2);
		}
	}

	/**
	 * When called from onResume, the Handler binds to the main looper, so askKeys starts there
	 * after 500 ms. Each key-mode resume queues one more request.
	 */
	private void postDelayStart() {
		
		Handler h = new Handler();
		
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				askKeys(THINGID);
			}
		}, 500);
		
	}
	
	/**
	 *  ActionBar Style
	 */
	private void setActionBarStyle() {
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setElevation(3.0F);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));
		View customNav = (View) getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		actionBar.setCustomView(customNav);
		
		TextViewPlus txtCaption = (TextViewPlus)customNav.findViewById(R.id.txtCaption);
		txtCaption.setTypeface(strUtil.setFont(this, 6));
		
		// A mode outside the three constants leaves the layout's default caption.
		switch(activityMode) {
		case ACTIVITY_MODE_KEY:
			txtCaption.setText(getResources().getString(R.string.doorset_keyment));
			break;
		case ACTIVITY_MODE_WIDGET:
			txtCaption.setText(getResources().getString(R.string.setting_WidgetGuide_title));
			break;
		case ACTIVITY_MODE_AUTO:
			txtCaption.setText(getResources().getString(R.string.doorLockAutoConnectActivity_title));
			break;
		}
		ImageButton btnBack = (ImageButton) customNav.findViewById(R.id.ibBack);
		ImageButton btnSetting = (ImageButton) customNav.findViewById(R.id.ibSetting);
		btnBack.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the button's space in the custom bar.
		btnSetting.setVisibility(View.INVISIBLE);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	/**
	 * checkState is not read. Only key mode triggers a server request.
	 */
	public void loadView(int checkState) {
		LogDebug.logi(TAG, "[loadView] targetAddress : " + targetAddress);
		initAct();
		if (activityMode == ACTIVITY_MODE_KEY) {
			postDelayStart();
		} 
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
		LogDebug.logd(TAG, "BackPressed========"  );	
		// Called after finish so the exit uses these fade and slide animations instead of the
		// default ones.
		this.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
	}
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doorview);
		
		Intent i = getIntent();
		
		if (i != null) {
			activityMode = i.getIntExtra(EXTRA_NAME_ACTIVITY_MODE, ACTIVITY_MODE_WIDGET);
			
			THINGID = i.getStringExtra("THINGID");
			DOORNAME = i.getStringExtra("DOORNAME");
			
			// A missing INDEX gives 0, which then indexes CONNECTTYPE_DEVICE on the next line.
			mIndex = i.getIntExtra("INDEX", 0);
			
			mDoorConnectType = doorGlobal.CONNECTTYPE_DEVICE[mIndex];
		}
		
		setActionBarStyle();

		mInflater = LayoutInflater.from(this);
		
		keyList = (LinearLayout) findViewById(R.id.keymanagementlayout);
		
		mtxtDoorName = (TextViewPlus)findViewById(R.id.txtDoorName);
		mtxtDoorName.setTypeface(strUtil.setFont(this, 6));		
		
		if (DOORNAME != null && DOORNAME.length() > 0) {
			mtxtDoorName.setText(DOORNAME);
		}
		
		mivAuto = (ImageView) findViewById(R.id.ivAuto);
		
		mivArrow = (ImageView) findViewById(R.id.ivarrow);
		// Opening rebuilds rows from the server detail if askKeys stored it, or else shows a
		// single bluetooth row from the device count. With neither, the list opens empty and the
		// arrow still flips. mIngArrow blocks re-entry while rows are built.
		mivArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				
				if (mIngArrow) {
					return;
				}
				
				mIngArrow = true;
				
				if (mIsShow) {
					keyList.removeAllViews();	
					mIsShow = false;
					mivArrow.setImageResource(R.drawable.btn_arrow_down);
				} else {
					keyList.removeAllViews();
					
					if (mthngs != null) {
						extractKeyItems(mthngs);	
					}
					else if (mbtcnt != 0)
						extractKeyItems(mbtcnt);
					mIsShow = true;		
					mivArrow.setImageResource(R.drawable.btn_arrow_up);
				}
				
				mIngArrow = false;
			}
		});
	}
	
	private boolean mIsShow = false;
	private boolean mIngArrow = false;
	
	/**
	 * Bluetooth key count from DoorLockUsersGet. A value of 0 means it was not fetched or there
	 * are none, and then the arrow adds no fallback row.
	 */
	private int mbtcnt = 0;

	
	/**
	 * Device-side fallback used when the server has no key data. It starts the shared progress
	 * dialog. A success only stores the count, so the row appears at the next opening of the
	 * arrow. A failure is ignored.
	 */
	private void askBTKey(String THINGID) {
		
		RestHelper.beginProgressDialog(this); 
		DoorLockUsersGet.ask(THINGID,
				 new OnResultListener<DoorLockUsersGet.Result>() {
					 @Override
					 public void onSuccess(DoorLockUsersGet.Result result) {	
						 LogDebug.logd(TAG, "[askBTKey] cnt : " + result.counts);
						 mbtcnt = result.counts; 
					 }

					@Override
					public void onFailure(DoorLockUsersGet.Result result) {


					}

					 
        		}
		 );
	}

	/**
	 * Both callbacks move to the UI thread before touching fields. A positive count keeps the
	 * detail for the arrow. A zero count, or a failure whose code equals the retCode_PT0206
	 * string, falls back to askBTKey. Any other failure leaves nothing to show.
	 */
	private void askKeys(final String THINGID) {

		KeyGet.ask(THINGID,
				 new OnResultListener<KeyGet.Result>() {
					 @Override
					 public void onFailure(final KeyGet.Result result) {
						 runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(result.resultCode.equals(getResources().getString(R.string.retCode_PT0206))){
									//이력이 업을경우 기기 요청
									askBTKey(THINGID);
									return ;
								}
								
							} 
						 });
					 
					 }

					 @Override
					 public void onSuccess(final KeyGet.Result result) {	
						 runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogDebug.logd(TAG, "[askKeys] cnt : " + result.counts);
								 
								 if(result.counts>0) {
									 mthngs = result.thngs;
								 } else {
									 askBTKey(THINGID);
								 }
							 } 
						 });
					 
					 }
         		}
		 );
	}

	/**
	 * Adds one bluetooth row whose count is filled into the doorset_txtCnt template. For example,
	 * 2 puts the text "2" into that template, and zero or a negative count adds nothing.
	 */
	protected void extractKeyItems(int counts) {
		if (counts > 0) {
			View v = mInflater.inflate(R.layout.row_list_key, null);
	   		TextViewPlus txtkey = (TextViewPlus)v.findViewById(R.id.txtkey);
	   		txtkey.setText(R.string.certifcation_type_blue);	
			
	   		Integer c = counts;
	   		
			String sCnt = String.format(getString(R.string.doorset_txtCnt), c.toString());
			TextViewPlus txtCnt = (TextViewPlus)v.findViewById(R.id.txtCnt);
	 		txtCnt.setText(sCnt);	
	 		keyList.addView(v);
		}
	}
	
	/**
	 * Reads only the first element. It adds one row for each credential type with a positive
	 * count, in the order password, bluetooth, fingerprint, card, one-time password. A type with 0
	 * gets no row.
	 */
	protected void extractKeyItems(KeyGet.thng[] thngs) {
		if (thngs == null || thngs[0] == null) {
			return;
		}
		
		
		//비밀번호
		if (thngs[0].numOfNUMkey > 0) {
			View v = mInflater.inflate(R.layout.row_list_key, null);
	   		TextViewPlus txtkey = (TextViewPlus)v.findViewById(R.id.txtkey);
	   		txtkey.setText(R.string.certifcation_type_pwd);	
			
	   		Integer c = thngs[0].numOfNUMkey;
	   		
			String sCnt = String.format(getString(R.string.doorset_txtCnt), c.toString());
			TextViewPlus txtCnt = (TextViewPlus)v.findViewById(R.id.txtCnt);
	 		txtCnt.setText(sCnt);	
	 		keyList.addView(v);
		}
	

		//블루투스
		if (thngs[0].numOfBTkey > 0) {
			View v = mInflater.inflate(R.layout.row_list_key, null);
	   		TextViewPlus txtkey = (TextViewPlus)v.findViewById(R.id.txtkey);
	   		txtkey.setText(R.string.certifcation_type_blue);	
			
	   		Integer c = thngs[0].numOfBTkey;
			String sCnt = String.format(getString(R.string.doorset_txtCnt), c.toString());
			TextViewPlus txtCnt = (TextViewPlus)v.findViewById(R.id.txtCnt);
	 		txtCnt.setText(sCnt);	
	 		keyList.addView(v);
		}
		
	
		//지문-인식키값
		if (thngs[0].numOfFINGERkey > 0) {
			View v = mInflater.inflate(R.layout.row_list_key, null);
	   		TextViewPlus txtkey = (TextViewPlus)v.findViewById(R.id.txtkey);
	   		txtkey.setText(R.string.certifcation_type_fingerprint);	
			
	   		Integer c = thngs[0].numOfFINGERkey;
			String sCnt = String.format(getString(R.string.doorset_txtCnt), c.toString());
			TextViewPlus txtCnt = (TextViewPlus)v.findViewById(R.id.txtCnt);
	 		txtCnt.setText(sCnt);	
	 		keyList.addView(v);
		}
		
		//카드키
		if (thngs[0].numOfCRDkey > 0) {
			View v = mInflater.inflate(R.layout.row_list_key, null);
	   		TextViewPlus txtkey = (TextViewPlus)v.findViewById(R.id.txtkey);
	   		txtkey.setText(R.string.certifcation_type_card);	
			
	   		Integer c = thngs[0].numOfCRDkey;
			String sCnt = String.format(getString(R.string.doorset_txtCnt), c.toString());
			TextViewPlus txtCnt = (TextViewPlus)v.findViewById(R.id.txtCnt);
	 		txtCnt.setText(sCnt);	
	 		keyList.addView(v);
		}
		
		//일회용 비밀번호
		if (thngs[0].numOfOTPkey > 0) {
			View v = mInflater.inflate(R.layout.row_list_key, null);
	   		TextViewPlus txtkey = (TextViewPlus)v.findViewById(R.id.txtkey);
	   		txtkey.setText(R.string.certifcation_type_otp);	
			
	   		Integer c = thngs[0].numOfOTPkey;
			String sCnt = String.format(getString(R.string.doorset_txtCnt), c.toString());
			TextViewPlus txtCnt = (TextViewPlus)v.findViewById(R.id.txtCnt);
	 		txtCnt.setText(sCnt);	
	 		keyList.addView(v);
		}		
	}




	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Widget mode stores the star for this slot index without comparing it to the connect
		// type.
		if (activityMode == ACTIVITY_MODE_WIDGET) {			
			// 알림 Preference 저장
			Preference preference = new Preference(this);			
			preference.set_PREF_KEY_SHOW_WIDGET_NOTI(mIndex, mbAutoConntoggle );			
		} else {	
			// Saves only when the toggle disagrees with the connect type: the star turned off on
			// an AUTOCONNECT_TYPE lock, or turned on for READYCONNECT_TYPE. For none or polling
			// types nothing is written.
			if ( (!mbAutoConntoggle && mDoorConnectType == doorGlobal.ConnectTypes.AUTOCONNECT_TYPE)
					|| (mbAutoConntoggle && mDoorConnectType == doorGlobal.ConnectTypes.READYCONNECT_TYPE)) {		
				Preference preference = new Preference(this);	
				CommonUtil.saveChangeAutoData(this, DBManager.instance(), preference, mIndex, mbAutoConntoggle, mOtherAutoIndex.get());
			} 
		}
		
		LogDebug.logd(TAG, "Pause ("+mIndex +") mbAutoConntoggle/mDoorConnectType : " + mbAutoConntoggle + "/" + mDoorConnectType );		
		// Records this class's simple name in the shared doorGlobal pause slot, next to the resume
		// slot set in onResume.
		doorGlobal.RESUM_CLASS_NAME_PAUSE = DoorViewActivity.class.getSimpleName();
		LogDebug.logd(TAG, "Pause========"  );
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		doorGlobal.RESUM_CLASS_NAME_RESUME = DoorViewActivity.class.getSimpleName();
		LogDebug.logd(TAG, "Resume========"  );
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);
		
		// chckScreen runs twice on each resume, before and after loadView.
		screenLock  scrnKey = new screenLock(this);
		scrnKey.chckScreen();
		
		// Slot 3 skips the refresh and keeps the connect type set earlier.
		if (mIndex != 3) {
			mDoorConnectType = doorGlobal.CONNECTTYPE_DEVICE[mIndex];			
		} 
		
		// Reloads the star and, in key mode, the delayed key request on every resume, including a
		// return from another screen.
		loadView(activityMode);
		
		doorGlobal.RESUM_CLASS_NAME_RESUME = DoorViewActivity.class.getSimpleName();
		LogDebug.logd(TAG, "Resume========"  );
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);
		
		scrnKey = new screenLock(this);
		scrnKey.chckScreen();
	}

	/**
	 * Shows the shared progress dialog while a page loads and closes it when loading finishes.
	 */
	public class MyWebViewClient extends WebViewClient{

		public MyWebViewClient() {
			super();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			RestHelper.beginProgressDialog(DoorViewActivity.this);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			RestHelper.endProgressDialog();
		}

	}

}
