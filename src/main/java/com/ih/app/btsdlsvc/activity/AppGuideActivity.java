/*
 * Shows a six-page guide in a ViewPager, with left and right arrow buttons and a custom action
 * bar. onCreate builds the six AppGuideFrag pages and a first adapter. On every resume,
 * loadPageView installs a fresh frgAdapter and the page listener that actually tracks the
 * selection. The current page is kept in the static CURRENT_INDEX, so it is shared by all
 * instances and restored on each rebuild. onResume also runs the screenLock check unless
 * SCREEN_LOCK_FREE was set, and the static flags and doorGlobal fields record the lifecycle state.
 */
package com.ih.app.btsdlsvc.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.fragment.AppGuideFrag;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.userwidget.ViewPagerCustomDuration;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.ActivityStack;

public class AppGuideActivity extends BaseActivity{

	public String TAG = AppGuideActivity.class.getSimpleName();
	/**
	 * Static handle to the most recently created instance, set in onCreate and not cleared
	 * anywhere in this class.
	 */
	public static AppCompatActivity MY_ACTIVITY;
	public frgAdapter mFrgAdapter;
	
	public Fragment mGuideFrag = new Fragment();
	public Fragment mGuideFrag_00 = new Fragment();
	public Fragment mGuideFrag_01 = new Fragment();
	public Fragment mGuideFrag_02 = new Fragment();
	public Fragment mGuideFrag_03 = new Fragment();
	public Fragment mGuideFrag_04 = new Fragment();
	public Fragment mGuideFrag_05 = new Fragment();
	
	public ViewPagerCustomDuration mGuidePages; // 뷰페이져  
	/**
	 * Static, so the selected page carries over between instances; loadPageView moves the pager to
	 * it and the arrow buttons step from it.
	 */
	public static int CURRENT_INDEX  = 0 ;
	public int mPrevPostion = 0;
	
	public ImageButton arrowLeft ;
	public ImageButton arrowRight ;
	/**
	 * IS_RUNNING is set in onCreate and never reset here; IS_RESUME is true only between onResume
	 * and onPause.
	 */
	public static boolean IS_RUNNING = false;
	public static boolean IS_RESUME = false;
	// 화면잠금 해제 여부
	public static boolean SCREEN_LOCK_FREE = false;
    /**
     * Page count for both the adapter and the arrows; it has to match the six mGuideFrag_0x fields
     * that getItem returns.
     */
    public int MAX_PAGE = 6 ;
	
    /**
     * Shows both arrows, then hides the left one on the first page or the right one on the last;
     * with MAX_PAGE 6, index 5 hides the right arrow and indices 1 to 4 show both.
     */
    public void checkArrowsVisibility(){
    	arrowLeft.setVisibility(View.VISIBLE);
    	arrowRight.setVisibility(View.VISIBLE);
    	if(CURRENT_INDEX == 0  ){
    		arrowLeft.setVisibility(View.INVISIBLE);
    	}else if(CURRENT_INDEX == MAX_PAGE-1  ){
    		arrowRight.setVisibility(View.INVISIBLE);
    	}
    }
    
	/**
	 * Replaces the adapter and the logging-only listener set in onCreate with a new frgAdapter and
	 * a listener that updates CURRENT_INDEX, then jumps to the saved page.
	 */
	public void loadPageView(){
		LogDebug.logd(TAG, "001 CURRENT_INDEX:="+CURRENT_INDEX);
		// 뷰페이저 세팅
		mFrgAdapter = new frgAdapter(getSupportFragmentManager());
		mGuidePages.setAdapter(mFrgAdapter);
		mGuidePages.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageSelected(int index) {
				// Store the selection first so checkArrowsVisibility reads the new index.
				CURRENT_INDEX = index;
				LogDebug.logd(TAG, "CURRENT_INDEX ::"+CURRENT_INDEX);
				checkArrowsVisibility();
				onPageChangeTopImage(index);
			}
		});
		
		// The factor is 0.0 only around this setCurrentItem call and is then set to 1.0, which
		// also replaces the factor of 2 from onCreate for later swipes.
		mGuidePages.setScrollDurationFactor(0.0); // 스크롤 시간 조절 
		mGuidePages.setCurrentItem(CURRENT_INDEX);
		mGuidePages.setScrollDurationFactor(1.0); // 스크롤 시간 조절 
		mGuidePages.getAdapter().notifyDataSetChanged();
		// Sets the arrows straight from CURRENT_INDEX, so they are right even when no page
		// selection is reported.
		checkArrowsVisibility();
		LogDebug.logd(TAG, "002 CURRENT_INDEX:="+CURRENT_INDEX);
	}

	@Override
	public void onBackPressed() {
		ActivityStack.printActivityStack(AppGuideActivity.class.getSimpleName());
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogDebug.logd(TAG, "=="+new Throwable().getStackTrace()[0].getMethodName()+":()[START]==");
		setContentView(R.layout.activity_app_guide);
		IS_RUNNING = true;
		AppGuideActivity.MY_ACTIVITY = this;
		
		/*==============
		 *  ACTION BAR
		 *==============*/
		setActionBarStyle();
		mGuidePages = (ViewPagerCustomDuration) findViewById(R.id.guidePages);
		
		arrowLeft = (ImageButton) findViewById(R.id.guideArrowLeft);
		arrowRight = (ImageButton) findViewById(R.id.guideArrowRight);
		// Each arrow moves one page from CURRENT_INDEX, using the same 0.0-then-1.0 factor
		// pattern; the listener from loadPageView then updates CURRENT_INDEX and the arrows.
		arrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGuidePages.setScrollDurationFactor(0.0); // 스크롤 시간 조절
				mGuidePages.setCurrentItem(CURRENT_INDEX-1);
				mGuidePages.setScrollDurationFactor(1.0); // 스크롤 시간 조절
				mGuidePages.getAdapter().notifyDataSetChanged();
			}
		});
		arrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGuidePages.setScrollDurationFactor(0.0);
				mGuidePages.setCurrentItem(CURRENT_INDEX+1);
				mGuidePages.setScrollDurationFactor(1.0);
				mGuidePages.getAdapter().notifyDataSetChanged();
			}
		});
		
		// The real pages replace the placeholder Fragment objects from the field initializers;
		// frgAdapter returns these same objects.
		mGuideFrag_00 =  new AppGuideFrag(0); 
		mGuideFrag_01 =  new AppGuideFrag(1); 
		mGuideFrag_02 =  new AppGuideFrag(2); 
		mGuideFrag_03 =  new AppGuideFrag(3); 
		mGuideFrag_04  = new AppGuideFrag(4);
		mGuideFrag_05  = new AppGuideFrag(5);

		// 뷰페이저 세팅
		mGuidePages.setScrollDurationFactor(2); // 스크롤 시간 조절
		// This adapter and listener last only until onResume, where loadPageView installs
		// replacements.
		mGuidePages.setAdapter(new frgAdapter(getSupportFragmentManager()));
		mGuidePages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				LogDebug.logd(TAG, "onPageSelected["+index+"]");
			}
		});
		mGuidePages.getAdapter().notifyDataSetChanged();
		// dont load at  here ... only if resume...
		
	}
	
	
	@Override
	protected void onDestroy() {
		 
		super.onDestroy();
		LogDebug.logd(TAG, "onDestroy()");						
	}
	
	
	
	public void setActionBarStyle() {
		ActionBar ab = getSupportActionBar();

		// 뒤로가기 버튼 제거 (default : true)
		ab.setDisplayShowHomeEnabled(false);

		// 홈 버튼 제거 (default : true)
		ab.setDisplayShowCustomEnabled(true);

		// 액션바 아이콘을 무시
		ab.setDisplayShowTitleEnabled(false);

		// 액션바 사용시 IOS 마냥 그림자 설정 (Api 21 Lollipop Higher)
		ab.setElevation(3);

		// 액션바 백그라운드 이미지 설정
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));

		// 커스텀 액션바 설정
		View customView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		ab.setCustomView(customView);

		// 커스텀 액션바 아이템 정의
		TextViewPlus tv1 = (TextViewPlus) customView.findViewById(R.id.txtCaption);
		tv1.setText(getResources().getString(R.string.AppGuideActivity_title));
		ImageButton ib1 = (ImageButton) customView.findViewById(R.id.ibBack);
		ImageButton ib2 = (ImageButton) customView.findViewById(R.id.ibSetting);
		
		tv1.setTypeface(strUtil.setFont(this, 6));
		ib1.setVisibility(View.VISIBLE);
		ib2.setVisibility(View.INVISIBLE);

		// 뒤로가기 버튼 엑션
		ib1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}
	
	
	@Override
	protected void onPause() {
		IS_RESUME = false;
		doorGlobal.RESUM_CLASS_NAME_PAUSE = AppGuideActivity.class.getSimpleName();
		super.onPause();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Building the pager here rather than in onCreate means that returning to the activity
		// restores the page held in CURRENT_INDEX.
		loadPageView();
		LogDebug.logd(TAG, new Throwable().getStackTrace()[0].getMethodName()+":()");
		IS_RESUME = true;
		doorGlobal.RESUM_CLASS_NAME_RESUME = AppGuideActivity.class.getSimpleName();
		
        LogDebug.logd(TAG,"Resume========");
        LogDebug.logd(TAG,"doorGlobal.RESUM_CLASS_NAME_RESUME:"+doorGlobal.RESUM_CLASS_NAME_RESUME);
        LogDebug.logd(TAG,"doorGlobal.RESUM_CLASS_NAME_PAUSE:"+doorGlobal.RESUM_CLASS_NAME_PAUSE);
        // Resetting the flag right after the check means that one setting of SCREEN_LOCK_FREE
        // skips the lock check for the next resume only.
        if(SCREEN_LOCK_FREE == false)  {
        	screenLock screen  = new screenLock(AppGuideActivity.this);
        	screen.chckScreen();
        }
        SCREEN_LOCK_FREE = false;
	}
	
	public void onPageChangeTopImage(final int index){

		// Handler() binds to the calling thread's looper, which is the main thread when reached
		// from onPageSelected; the index is stored 10 ms later.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

            	LogDebug.logd(TAG, "++onPageChangeTopImage+["+index+"]["+mPrevPostion+"]");				
				mPrevPostion = index ;
            }
		}, 10);
	}

	// PAGER-ADAPTER //////////////////////////////////////////////////
	public class  frgAdapter extends  FragmentPagerAdapter{

		public frgAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return MAX_PAGE ;
		}
		

		@Override
		public Fragment getItem(int pos ) {
			// Positions outside 0 to MAX_PAGE-1 give null. FragmentPagerAdapter asks only for
			// positions whose fragment is not already in the FragmentManager.
			if(pos < 0 || MAX_PAGE <= pos){
				return null;
			}
			switch(pos){
			case 0:
				return mGuideFrag_00;
			case 1:
				return mGuideFrag_01;
			case 2: 
				return mGuideFrag_02;
			case 3:
				return mGuideFrag_03;
			case 4:
				return mGuideFrag_04;
			case 5:
				return mGuideFrag_05;
			default:
				return mGuideFrag_00;
			}
		}
		
	}
	
}
