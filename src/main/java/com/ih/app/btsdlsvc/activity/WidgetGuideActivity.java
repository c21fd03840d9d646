/*
 * Runs a two-page swipeable guide. onCreate picks which pair of guide page indices to show from
 * the START_OPTION extra, builds one WidgetGuideFrag per index, and hands them to a ViewPager
 * through frgAdapter. Each page selection moves the highlighted dot between the two indicator
 * images through onPageChangeBottomImage, which remembers the last selected index in mPrevPostion.
 * The lifecycle callbacks record this class name in doorGlobal, and onUserLeaveHint and onResume
 * set and clear the shared HOME_KEY_CLICK flag.
 */
package com.ih.app.btsdlsvc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.fragment.WidgetGuideFrag;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.ViewPagerCustomDuration;
import com.ih.app.btsdlsvc.util.LogDebug;

public class WidgetGuideActivity extends FragmentActivity {
	public final String TAG = WidgetGuideActivity.class.getCanonicalName();

	public static String START_OPTION = "START_OPTION";

	public static String START_POLLING = "WITHPOLLING";
	public static String START_AUCTO = "WITHAUCTO";

	public static int MAX_PAGE = 2;
	private ViewPagerCustomDuration mvpWidgetGuidePages;
	/**
	 * Filled in onCreate before the adapter is set, because getItem hands out these exact
	 * instances rather than creating fragments.
	 */
	private WidgetGuideFrag[] mGuidePages = new WidgetGuideFrag[MAX_PAGE];
	private ImageView[] mImageViews;

	/**
	 * Static: START_POLLING sets them to 2 and 3, START_AUCTO back to 0 and 1; a launch without
	 * either option keeps the last pair.
	 */
	public static int page1 = 0;
	public static int page2 = 1;

	private ImageView mivCircle01;
	private ImageView mivCircle02;

	/**
	 * Index of the dot that is currently lit; it starts at 0 to match the first dot being lit in
	 * onCreate.
	 */
	private int mPrevPostion = 0;

	private class frgAdapter extends FragmentPagerAdapter {
		
		public frgAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return MAX_PAGE;
		}

		/**
		 * Returns the prebuilt fragment for positions 0 to MAX_PAGE-1 and null for anything else;
		 * the pager only asks for positions below getCount.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment frg = null;
			if (position >= 0 && MAX_PAGE > position) {
				if (0 <= position && MAX_PAGE >= position)
					frg = mGuidePages[position];
				else
					frg = mGuidePages[0];
			}
			return frg;
		}
	};

	/**
	 * Swaps the highlight after a 10 ms post on the main thread: it lights the new dot, dims the
	 * previous one, then records the new index. Example: moving from page 0 to page 1 lights dot
	 * 1, dims dot 0 and sets mPrevPostion to 1.
	 */
	private void onPageChangeBottomImage(int pos) {
		final int position = pos;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mImageViews[position].setImageResource(R.drawable.guide_indicator_n);
				mImageViews[mPrevPostion].setImageResource(R.drawable.guide_indicator_d);
				mPrevPostion = position;
			}
		}, 10);
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_guide);

		Log.e(TAG, "[onCreate]");

		mvpWidgetGuidePages = (ViewPagerCustomDuration) findViewById(R.id.vpWidgetGuidePages);

		Intent actIntent = new Intent(getIntent());
		// An option string that matches neither constant also leaves the current pair unchanged.
		String option = actIntent.getStringExtra(START_OPTION);
		if (option != null) {
			if (option.equals(START_POLLING)) {
				page1 = 2;
				page2 = 3;
			} else if (option.equals(START_AUCTO)) {
				page1 = 0;
				page2 = 1;
			}
		} 

		mGuidePages[0] = new WidgetGuideFrag(page1);
		mGuidePages[1] = new WidgetGuideFrag(page2);

		mivCircle01 = (ImageView) findViewById(R.id.ivCircle01);
		mivCircle02 = (ImageView) findViewById(R.id.ivCircle02);

		mImageViews = new ImageView[MAX_PAGE];
		mImageViews[0] = mivCircle01;
		mImageViews[1] = mivCircle02;

		// Both dots start dimmed and then the first one is lit, matching page 0 being shown first
		// and mPrevPostion being 0.
		mivCircle01.setImageResource(R.drawable.guide_indicator_d);
		mivCircle02.setImageResource(R.drawable.guide_indicator_d);
		mivCircle01.setImageResource(R.drawable.guide_indicator_n);

		mvpWidgetGuidePages.setScrollDurationFactor(2.0d);
		mvpWidgetGuidePages.setAdapter(new frgAdapter(getSupportFragmentManager()));
		mvpWidgetGuidePages.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				LogDebug.logd(TAG, "onPageSelected[" + position + "]");
				onPageChangeBottomImage(position);
			}
		});

		mvpWidgetGuidePages.getAdapter().notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records this class as the last paused screen in the shared doorGlobal state.
		doorGlobal.RESUM_CLASS_NAME_PAUSE = WidgetGuideActivity.class.getSimpleName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared here and set in onUserLeaveHint, so after a home-button exit the flag stays true
		// until a screen that clears it resumes.
		doorGlobal.HOME_KEY_CLICK = false;
		doorGlobal.RESUM_CLASS_NAME_RESUME = WidgetGuideActivity.class.getSimpleName();
		new screenLock(WidgetGuideActivity.this).chckScreen();
	}

	@Override
	protected void onUserLeaveHint() {
		LogDebug.logd(TAG, "Home Button Touch [MAIN]");
		doorGlobal.HOME_KEY_CLICK = true;
		super.onUserLeaveHint();
	}
}
