/*
 * Runs the settings screen: it binds each settings row to one shared click listener, which either
 * opens another screen with a slide animation or handles the tap in place (service reset, password
 * change, auto-connect help). The app-lock password switch is redrawn from the stored preference
 * by changSwitch, and the isChange flag keeps those redraws from looking like user toggles. A
 * new-notice badge is driven by a server query whose notice numbers are stored in the local
 * database with a read flag. Global flags record that settings mode is active and which screen
 * last resumed or paused, and onPause reloads device and connection data before closing any open
 * dialog.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestCommonUtil;
import com.ih.app.btsdlsvc.rest.api.RecentNoticeInfoGet;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.ActivityStack;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class settingActivity extends BaseActivity {
    private String TAG = settingActivity.class.getSimpleName();

    // 설정 버튼
    private ImageButton 
        mibMyDoorLock,
        mibUsageGuide, // 사용가이드
        mibMyDoorLockAutoConnect, // 자동연결
        mibAppLockPass, // 비밀번호
        mibServiceReset,
        miUpdate, // 앱 업데이트
        mibNotice, // 공지사항
        mibInquiry, // 문의하기
        mibWidgetSwitch
    ;

    private RelativeLayout mibAppChangeLockPassLayout, mibAppLockPassSubLayout;
    private TextViewPlus mtxtAppChangeLockTitle;
    private SwitchCompat mpwswtch;
    private ImageView mivWidgetHelp, mivPollingWidgetHelp;
    private ImageView mivMyDoorLockAutoConnectHelp;
    
    private TextView mTvSnLink;

    /**
     * Set by the click-listener cases that open a screen and used once at the end of onClick;
     * cases that return early leave it unchanged.
     */
    private Intent mintent;

    // PopUp Dialog
    private Dialog mDialog = null;

    private DBManager mDBManager = null;
    private BluetoothAdapter mBtAdapter = null;

    Application app = Application.instance();

    private Preference mPreference;

    public Context mContext;

    public String URL_NOTICE = "";
    public ImageView mivNoticeNew;
    public boolean mbUseWidgetNoti;
    /**
     * Notice numbers from the last successful server reply; stays null until then, and
     * checkNoticeNewButton and setNoticeIsRead skip their work while it is null.
     */
    public String[] recentNoticeList = null;
    public final static float full_alpha = 1f;
    public final static float ready_alpha = 0.5f;
    /**
     * Static, so it is shared by every instance of this screen; true only during the 1800 ms delay
     * between switching the lock on and opening the password-setting screen.
     */
    private static boolean setchkAppPass = false;

    /**
     * Only logs each drag phase and returns false; returning false on ACTION_DRAG_STARTED tells
     * the framework this view wants no further events for that drag.
     */
    View.OnDragListener mDragListener = new View.OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                LogDebug.logd(TAG, "[mDragListener] Drag event started");
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                LogDebug.logd(TAG, "[mDragListener] Drag event entered into "
                        + v.toString());
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                LogDebug.logd(TAG, "[mDragListener] Drag event exited from "
                        + v.toString());
                break;
            case DragEvent.ACTION_DROP:
                LogDebug.logd(TAG, "[mDragListener] Dropped");
                View v2 = (View) event.getLocalState();
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                LogDebug.logd(TAG, "[mDragListener] Drag ended");
                break;
            default:
                break;
            }
            return false;
        }
    };

    /**
     * Cases that open a screen set mintent and break to the shared startActivity call below; cases
     * handled in place return. The password switch also uses this listener, but its id falls to
     * default, so its toggles are handled only by the checked-change listener.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch ( v.getId() ) {
                case R.id.ibMyDoorLock:      // 도어락 연결 및 설정 Activity
                // The door-lock row and the auto-connect row both open the same door-lock screen.
                case R.id.ibMyDoorLockAutoConnect: // 자동연결
                    mintent = new Intent(settingActivity.this, mydoorlockActivity.class);
                    break;
                case R.id.ibUsageGuide:      // 사용가이드
                    mintent = new Intent(settingActivity.this, UsageGuideActivity.class);
                    break;

                case R.id.ibInquiry:     // 문의하기
                    mintent = new Intent(settingActivity.this, InquiryActivity.class);
                    break;

                case R.id.ibServiceReset:     // 서비스 리셋
                    setAppReset();
                    return;

                case R.id.ibAppLockPass: // 비밀번호
                    // Changing the password is allowed only while the lock password is enabled;
                    // otherwise the tap is ignored, matching the row being disabled by
                    // changSwitch.
                    if ( !mPreference.Use_PREF_KEY_LOCK_PASS() ) { return; }
                    
                    startappChangeLockPassInsertActivity();
                    return;

                case R.id.goToUpdate:        // 앱 업데이트
                    mintent = new Intent(settingActivity.this, AppUpdateActivity.class);
                    break;
                case R.id.ibNotice:          // 최신소식
                	// Every recent notice is marked read before the list opens, so onResume's
                	// checkNoticeNewButton hides the badge when the user comes back.
                	setNoticeIsRead();
                	mintent = new Intent(settingActivity.this, NoticeActivity.class);
                    break;
                // 자동연결 도움말
                case R.id.ivMyDoorLockAutoConnectHelp:
                    showMyDoorLockAutoConnectGuidePopup();
                    return;
                case R.id.ivWidgetHelp:
                    settingActivity.this.mintent = new Intent(settingActivity.this, WidgetGuideActivity.class);
                    // The START_OPTION extra selects which guide the widget help screen shows; the
                    // polling help icon below passes the other mode.
                    settingActivity.this.mintent.putExtra(WidgetGuideActivity.START_OPTION, WidgetGuideActivity.START_AUCTO);
                    break;
                case R.id.ivPollingWidgetHelp:
                    settingActivity.this.mintent = new Intent(settingActivity.this, WidgetGuideActivity.class);
                    settingActivity.this.mintent.putExtra(WidgetGuideActivity.START_OPTION, WidgetGuideActivity.START_POLLING);
                    break;
                default:
                    return;
            }

            // Reached only through a break, so mintent always holds the intent just built.
            startActivity(mintent);
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        mContext = this;
        Application app = (Application) getApplication();
        mPreference = app.mPreference;

        // Stays true while this screen exists and is cleared in onDestroy; checkNoticeNewButton
        // updates the badge only while it is true.
        doorGlobal.IS_SEETING_MODE = true;
        LogDebug.logd(TAG, "doorGlobal.IS_SEETING_MODE[" + doorGlobal.IS_SEETING_MODE + "]");

        // Custom ActiobBar 설정
        setActionBarStyle();
        
        mibMyDoorLock = (ImageButton)findViewById(R.id.ibMyDoorLock);
        mibMyDoorLock.setOnClickListener(mClickListener);

        mibAppLockPass = (ImageButton)findViewById(R.id.ibAppLockPass);
        RelativeLayout mibAppLockPassLayout = (RelativeLayout) findViewById(R.id.ibAppLockPassLayout);
        mibAppLockPass.setOnClickListener(mClickListener);
        
        mibAppChangeLockPassLayout = (RelativeLayout) findViewById(R.id.ibAppChangeLockPassLayout);
        mibAppLockPassSubLayout = (RelativeLayout) findViewById(R.id.ibAppLockPassSubLayout);
        mtxtAppChangeLockTitle = (TextViewPlus) findViewById(R.id.txtAppChangeLockTitle);
        
        mpwswtch = (SwitchCompat) findViewById(R.id.pwswtch);
        
        mpwswtch.setOnClickListener(mClickListener);
        // This fires for user toggles and for setChecked calls alike; changSwitch sets isChange
        // while it redraws, so only real user toggles reach callchangSwitch.
        mpwswtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogDebug.logd(TAG, "[onCheckedChanged] " + mpwswtch.isChecked() + "/" + isChange);
                if ( !isChange ) {
                    callchangSwitch();
                }
            }
        });
        
        mibMyDoorLockAutoConnect = (ImageButton)findViewById(R.id.ibMyDoorLockAutoConnect);
        mibMyDoorLockAutoConnect.setOnClickListener(mClickListener);
        
        mibServiceReset = (ImageButton)findViewById(R.id.ibServiceReset);
        mibServiceReset.setOnClickListener(mClickListener);
        
        miUpdate = (ImageButton)findViewById(R.id.goToUpdate);
        miUpdate.setOnClickListener(mClickListener);
        
        mibNotice = (ImageButton)findViewById(R.id.ibNotice);
        mibNotice.setOnClickListener(mClickListener);
        
        mibInquiry = (ImageButton)findViewById(R.id.ibInquiry);
        mibInquiry.setOnClickListener(mClickListener);
        
        mibUsageGuide = (ImageButton)findViewById(R.id.ibUsageGuide);
        mibUsageGuide.setOnClickListener(mClickListener);
        
        
        // 새로운 공지사항
        mivNoticeNew = (ImageView)findViewById(R.id.new_icon_notice);
        
        // 자동연결 도움말
        mivMyDoorLockAutoConnectHelp = (ImageView)findViewById(R.id.ivMyDoorLockAutoConnectHelp);
        mivMyDoorLockAutoConnectHelp.setOnClickListener(mClickListener);

        mivWidgetHelp = (ImageView)findViewById(R.id.ivWidgetHelp);
        mivPollingWidgetHelp = (ImageView)findViewById(R.id.ivPollingWidgetHelp);

        mibWidgetSwitch = (ImageButton)findViewById(R.id.ibWidgetSwitch);

        mivWidgetHelp.setOnClickListener(mClickListener);
        mivPollingWidgetHelp.setOnClickListener(mClickListener);

        this.mTvSnLink = (TextView) this.findViewById(R.id.tv_sn_link);
        this.initSnLink();
        
        // 위젯저장 스위치 초기화
        initWidgetSwitch();

        // 새로운 공지가 있는지 체크하자.
        checkNewNotice();
    }

    private void initSnLink() {
        // The transform filter returns an empty string, so every match links to the base URL
        // alone, whatever text matched.
        Linkify.TransformFilter mTransFormFilter = (match, url) -> "";

        // A fixed literal pattern: only that exact text in mTvSnLink becomes a link.
        Pattern pattern1 = Pattern.compile("京ICP备2022033328号-3A");
        Linkify.addLinks(this.mTvSnLink, pattern1, "https://beian.miit.gov.cn/", null, mTransFormFilter);
    }

    private void readMacAddressForDevice() {
        // Called from onPause so device data is reloaded when the user leaves settings.
        DoorServiceUtil.loadMacDevices(this);
    }
    
    private void setActionBarStyle() {
        ActionBar 
            mActionBar = getSupportActionBar();

        // Home icon and default title are turned off so that only the inflated custom view shows
        // in the bar.
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);

        mActionBar.setElevation(3.0F);

        mActionBar.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.custom_actionbar_bg_color)));
        
        // Custom Actionbar Layout으로 설정
        View v = getLayoutInflater().inflate(
                R.layout.custom_action_bar, null);                   
        mActionBar.setCustomView(v);

        TextViewPlus mTxtCaption = (TextViewPlus)v.findViewById(R.id.txtCaption);
        ImageButton ibBack = (ImageButton)v.findViewById(R.id.ibBack);
        ImageButton ibSetting = (ImageButton)v.findViewById(R.id.ibSetting);
        mTxtCaption.setTypeface(strUtil.setFont(this, 6));
        ibBack.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the settings button's space, so the caption stays where
        // the layout places it.
        ibSetting.setVisibility(View.INVISIBLE);
        
        ibBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button takes the same path as the hardware back key.
				onBackPressed();
			}
		});
        
        mTxtCaption.setText(getText(R.string.settingActivity_title));
    }

    
    /**
     * 서비스리셋
     */
    private void setAppReset() {
        // The dialog is kept in mDialog so onPause can dismiss it. The first button starts the
        // reset flow through RestCommonUtil; the second closes this whole screen with finish, not
        // just the dialog.
        mDialog = CommonUtil.callSelectedAlertDialog(this, getLayoutInflater()
                , getText(R.string.ServiceReset_Title)
                , getText(R.string.ServiceReset_Context)
                , getText(R.string.setting_again)  // 다시설정
                , getText(R.string.cancel)         // 취소
                , new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        RestCommonUtil.resetStep1AskUserIds(settingActivity.this, getLayoutInflater());
                    }
                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }

        );
    }

    @Override
    public void onBackPressed() {                	 
        // Logs the activity stack and finishes this screen directly.
        ActivityStack.printActivityStack("Settings");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mDBManager = DBManager.instance();

        // Rereads the auto-connection state from the database and preference each time the screen
        // returns to the front.
        CommonUtil.reloadAutoConnectionPoint
            (mDBManager, mPreference, TAG, false);
        
        // Paired with RESUM_CLASS_NAME_PAUSE, set in onPause, so other code can see which screen
        // resumed or paused last.
        doorGlobal.RESUM_CLASS_NAME_RESUME = settingActivity.class.getSimpleName();


        LogDebug.logd(TAG, "Resume========");
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);
        
        // 내부 잠금
        screenLock sl = new screenLock(this);
        sl.chckScreen();
        
        // 저장된 notice 읽음 기록을 확인해 새것이 있는지 표시.
        checkNoticeNewButton();

        // Resyncs the switch after returning from a password screen, which may have changed the
        // stored preference.
        changSwitch();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        doorGlobal.IS_SEETING_MODE = false;
        LogDebug.logd(TAG, "doorGlobal.IS_SEETING_MODE[" + doorGlobal.IS_SEETING_MODE + "]");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reloads device MAC data and connection types when leaving, so changes made through
        // settings take effect.
        readMacAddressForDevice();
        DoorServiceUtil.setConnectTypes();

        doorGlobal.RESUM_CLASS_NAME_PAUSE = settingActivity.class.getSimpleName();

        // Dismisses the reset dialog so it does not stay attached after this screen leaves the
        // foreground.
        ClosePopUpDialog();
    }
    
    /**
     * 열려 있는 Popup Dialog를 닫는다.
     */
    private void ClosePopUpDialog() {
    	if(mDialog!=null){
    		mDialog.dismiss();
    		mDialog = null;
    	}
    }
    
    /**
     * True only while changSwitch runs; the checked-change listener reads it to ignore
     * programmatic setChecked calls.
     */
    private boolean isChange = false;
    /**
     * Draws the switch and its dependent rows from Use_PREF_KEY_LOCK_PASS: enabled means switch
     * on, change row and button enabled, normal text colour, sub layout visible; disabled means
     * the reverse, with the sub layout GONE.
     */
    private void changSwitch(){
    	isChange = true;
    	if(mPreference==null){
    		LogDebug.logd(TAG, "[changSwitch] null ");
    	}
    	if ( mPreference.Use_PREF_KEY_LOCK_PASS() ) {
            LogDebug.logd(TAG, "[changSwitch] " + mpwswtch.isChecked() + "/" + isChange);
            mpwswtch.setChecked(true);
            mibAppChangeLockPassLayout.setEnabled(true);
    	    mibAppLockPass.setEnabled(true);
    	    mtxtAppChangeLockTitle.setTextColor(getResources().getColor(R.color.color_settingtxt));
    	    mibAppLockPassSubLayout.setVisibility(View.VISIBLE);
        } else {
            LogDebug.logd(TAG, "[changSwitch] " + mpwswtch.isChecked());
            mpwswtch.setChecked(false);
            mibAppChangeLockPassLayout.setEnabled(false);
        	mibAppLockPass.setEnabled(false);
        	mtxtAppChangeLockTitle.setTextColor(getResources().getColor(R.color.color_settingdisabletxt));
        	mibAppLockPassSubLayout.setVisibility(View.GONE);
        }
    	// Cleared again so that later user toggles reach callchangSwitch.
    	isChange = false;
    } 
    
    /**
     * Runs on a user toggle. If the preference says the lock is on, this is a turn-off: the verify
     * screen opens, the lock value is stored as false, and changSwitch redraws from the stored
     * preference rather than from the toggle. If the preference says off, setchkAppPass handles
     * the turn-on.
     */
    private void callchangSwitch(){
    	if ( mPreference.Use_PREF_KEY_LOCK_PASS() ) {
    		// While a delayed turn-on is pending, a further toggle does nothing here.
    		if(setchkAppPass){
    			LogDebug.logd(TAG, "[callchangSwitch] setchkAppPass true " + mpwswtch.isChecked());
    			return;
    		}
    		startappCheckLockPassInsertActivity();
    		mPreference.Make_PREF_KEY_LOCK_VALUE(false);
        	changSwitch();
        }else{
        	setchkAppPass();
        }
    }
    
    /**
     * Shows the enabled state at once without changing the preference, then after 1800 ms opens
     * the set-password screen and clears the flag. Example: toggle on at 0 ms sets the flag and
     * draws the rows enabled; a toggle at 500 ms returns at the check above; at 1800 ms the
     * password screen starts. On return, onResume redraws from whatever the password screen
     * stored.
     */
    private void setchkAppPass() {
    	if(setchkAppPass){
			LogDebug.logd(TAG, "[setchkAppPass] return " + mpwswtch.isChecked());
			return;
		}
    	setchkAppPass = true;
    	mpwswtch.setChecked(true);
        mibAppChangeLockPassLayout.setEnabled(true);
	    mibAppLockPass.setEnabled(true);
	    mtxtAppChangeLockTitle.setTextColor(getResources().getColor(R.color.color_settingtxt));
	    mibAppLockPassSubLayout.setVisibility(View.VISIBLE);
	    
        // 잠시 후 비밀번호 설정 화면으로 이동
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
            	startappLockPassInsertActivity();
            	// The flag is cleared only after the launch, so the guard covers the whole delay.
            	setchkAppPass = false;
            }
        }, 1800);
        
    }
    
    /**
     * The three launchers below open the same password screen and differ only in the mode extra:
     * set, change, or verify to release.
     */
    private void startappLockPassInsertActivity() {
    	Intent intent = new Intent(this, appLockPasswordInputActivity.class);
    	intent.putExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, 
                GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET);
    	startActivity(intent);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
	}
    
    private void startappChangeLockPassInsertActivity() {
    	Intent intent = new Intent(this, appLockPasswordInputActivity.class);
    	intent.putExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, 
                GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_CHANGE);
    	startActivity(intent);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
	}
    
    private void startappCheckLockPassInsertActivity() {
    	Intent intent = new Intent(this, appLockPasswordInputActivity.class);
    	intent.putExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, 
                GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE);
    	startActivity(intent);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
	}

    /**
     * On success with newWrtbtYn equal to "Y" and a non-empty list, the numbers are kept in
     * recentNoticeList and any not yet in the database are stored unread. Failures are ignored and
     * leave the list as it was.
     */
    public void checkNewNotice() {
        RecentNoticeInfoGet.ask(new OnResultListener<RecentNoticeInfoGet.Result>() {

            @Override
            public void onFailure(RecentNoticeInfoGet.Result res) {}

            @Override
            public void onSuccess(RecentNoticeInfoGet.Result res) {
                if ( res.newWrtbtYn != null &&
                        res.newWrtbtYn.equals("Y") ) {
                    if ( res.wrtbtNos != null &&
                            res.wrtbtNos.length > 0 ) {
                        recentNoticeList = res.wrtbtNos;

                        for ( int i = 0; i < res.wrtbtNos.length; i++ ) {
                            // Only unknown numbers are inserted, so stored read flags survive.
                            // Example: reply [a, b] with a already stored read=1 inserts only b
                            // with 0, and the badge shows.
                            if (!DBManager.getInstance(mContext).find_NoticeList(res.wrtbtNos[i])) {
                                LogDebug.logi(TAG, "[" + i + "] wrtbtNos : " + res.wrtbtNos[i]);
                                DBManager.getInstance(mContext).Save_NoticeList_info(res.wrtbtNos[i], 0);
                            }
                        }
                    }

                    // The badge is a view, so the refresh is posted to the UI thread from the
                    // network callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkNoticeNewButton();
                        }
                    });
                }
            }
        });
    }

    /**
     * Counts recent notices whose stored read flag is 0 and shows the badge when the count is
     * above zero. Example: [a, b] with a=1 and b=0 gives a count of 1, so the badge is visible. If
     * settings mode is off or no list has arrived, it only logs and leaves the badge unchanged.
     */
    public void checkNoticeNewButton() {
        if ( doorGlobal.IS_SEETING_MODE &&
                recentNoticeList != null ) {
            int mNewNoticeCount = 0;
            for ( int i = 0; i < recentNoticeList.length; i++ ) {
                int mIsRead = DBManager.getInstance(mContext).get_NoticeListIsRead(recentNoticeList[i]);

                if (mIsRead == 0) {
                    LogDebug.logi(TAG, "[checkNoticeNewButton] recentNoticeList[" + i + "] : " + recentNoticeList[i]);
                    mNewNoticeCount++;
                }
            }

            if ( mNewNoticeCount > 0 ) {
                mivNoticeNew.setVisibility(View.VISIBLE);
            } else {
                mivNoticeNew.setVisibility(View.INVISIBLE);
            }
        } else {
            LogDebug.logi(TAG, "[checkNoticeNewButton] doorGlobal.IS_SEETING_MODE : " + doorGlobal.IS_SEETING_MODE);
            LogDebug.logi(TAG, "[checkNoticeNewButton] recentNoticeList : " + recentNoticeList);
        }
    }

    // 위젯저장 스위치 초기화
    public void initWidgetSwitch() {
        // mbUseWidgetNoti starts as the field default false, so the toggle first draws off; each
        // click flips the field and swaps the on/off image.
        Preference pref = new Preference(this);
        CommonUtil.setConnectTypes(TAG);
        this.mibWidgetSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Preference pref = new Preference(settingActivity.this.mContext);
                settingActivity.this.mbUseWidgetNoti = !settingActivity.this.mbUseWidgetNoti;
                settingActivity.this.mibWidgetSwitch.setImageResource(settingActivity.this.mbUseWidgetNoti ? R.drawable.com_toggle_bt_on : R.drawable.com_toggle_bt_off);
            }
        });

        this.mibWidgetSwitch.setImageResource(this.mbUseWidgetNoti ? R.drawable.com_toggle_bt_on : R.drawable.com_toggle_bt_off);
        // When a polling widget is needed, the polling help icon replaces the normal widget help
        // icon; the two open the widget guide in different modes.
        if (CommonUtil.isNeedPollingWidget()) {
            this.mivWidgetHelp.setVisibility(View.INVISIBLE);
            this.mivPollingWidgetHelp.setVisibility(View.VISIBLE);
        }
        // Draws the password switch from the preference during onCreate.
        this.changSwitch();
    }

    /**
     * Sets the read flag to 1 for every recent notice; any exception is caught and printed, so
     * opening the notice screen still goes ahead.
     */
    public void setNoticeIsRead() {
        try {
            if ( recentNoticeList == null ){
                return;
            }
            for (int i = 0 ; i < recentNoticeList.length ; i++) {
                DBManager.getInstance(mContext).update_NoticeList(recentNoticeList[i], 1);
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    // 자동연결 도움말
    protected void showMyDoorLockAutoConnectGuidePopup() {
        // Returns without building anything if the activity is already destroyed, since a dialog
        // cannot be shown for a finished screen.
        if ( getActivity() != null &&
                getActivity().isDestroyed() ) {
            LogDebug.loge(TAG, "[showMyDoorLockAutoConnectGuidePopup] isDestroyed : " + getActivity().isDestroyed());
            return;
        }

        try {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            View customLayout = LayoutInflater.from(this).inflate(R.layout.alert_mydoorlockautoconnectguide, null);
            // Not cancelable, so only the confirm button closes it; that button has no action
            // beyond the default dismiss.
            alertBuilder.setCancelable(false);
            alertBuilder.setView(customLayout);
            alertBuilder.setTitle(getText(R.string.NoticeMyDoorLockAutoConnectTitle));
            alertBuilder.setMessage(getText(R.string.NoticeMyDoorLockAutoConnectGuide));
            alertBuilder.setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            // The message view exists only once the dialog is shown, so it is looked up after
            // show; any exception while building, looking up or casting is caught and printed
            // below.
            AlertDialog alertDialog = alertBuilder.show();

            TextViewPlus textView = (TextViewPlus) alertDialog.findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER);

            ViewGroup.MarginLayoutParams  layoutParam = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            // setMargins takes pixels, not dp, so the spacing varies with screen density.
            layoutParam.setMargins(8, 32, 14, 12);

            alertDialog.show();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
}
