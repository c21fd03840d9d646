/*
 * A full-screen, three-page guide shown in a pager, with one dot image per page. onCreate builds
 * the three guide fragments and the three dot views into arrays sized by MAX_PAGE, and the adapter
 * serves fragments from that array. Each page change swaps the selected dot image after a short
 * delay and remembers the new position as the previous one. A close button finishes the screen.
 * HOME_KEY_CLICK is set when the user leaves and cleared on resume.
 */
package com.ih.app.btsdlsvc.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.fragment.UserGuideFrag;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.ViewPagerCustomDuration;
import com.ih.app.btsdlsvc.util.LogDebug;

/**
 * 사용자 가이드(도움말)
 */
public class UserGuideActivity extends FragmentActivity {

    public final String TAG = UserGuideActivity.class.getCanonicalName();
    /**
     * Sets the adapter page count and both array sizes. onCreate fills exactly indices 0 to 2, so
     * changing this value also needs matching fragments and dot views.
     */
    public static int MAX_PAGE = 3;
    private ViewPagerCustomDuration mvpWidgetGuidePages;
    private UserGuideFrag[] mGuidePages = new UserGuideFrag[MAX_PAGE];
    private ImageView[] mImageViews;
    /**
     * Starts at 0 to match the first page, which the pager shows at start.
     */
    private int mPrevPostion = 0;

    /**
     * Marks the new dot as selected, resets the previous dot, then stores the position. For
     * example, a jump from page 0 to page 2 turns dot 2 to the selected image, dot 0 to the
     * default image, and sets mPrevPostion to 2.
     */
    private void onPageChangeBottomImage(final int position) {
        // Created on the calling thread, which is the UI thread inside onPageSelected, so the
        // runnable also runs there after 10 ms.
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mImageViews[position].setImageResource(R.drawable.guide_oval_selected_blue);
                mImageViews[mPrevPostion].setImageResource(R.drawable.guide_oval_default_blue);
                mPrevPostion = position;
            }
        }, 10);
    }

    private class frgAdapter extends FragmentPagerAdapter {

        public frgAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return MAX_PAGE;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position outside 0 to MAX_PAGE-1 gets null rather than an array read out of
            // bounds.
            if (position < 0 || position >= MAX_PAGE) {
                return null;
            }
            if (position < 0 || position > MAX_PAGE) {
                return mGuidePages[0];
            }
            return mGuidePages[position];
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen is requested before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //전체 화면
        setContentView(R.layout.activity_user_guide);
        Log.e(TAG, "[onCreate]");

        //닫기 버튼
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //viewpager addview and set
        mvpWidgetGuidePages = (ViewPagerCustomDuration)findViewById(R.id.vpWidgetGuidePages);
        // The fragments exist before the adapter is attached, because getItem reads them straight
        // from the array.
        mGuidePages[0] = new UserGuideFrag(0);  //guide1
        mGuidePages[1] = new UserGuideFrag(1);  //guide2
        mGuidePages[2] = new UserGuideFrag(2); //guide3
        //카운터용 이미지
        mImageViews = new ImageView[MAX_PAGE];
        mImageViews[0] = (ImageView)findViewById(R.id.ivCircle01);
        mImageViews[1] = (ImageView)findViewById(R.id.ivCircle02);
        mImageViews[2] = (ImageView)findViewById(R.id.ivCircle03);

        //좌우 이동 시간 2.0배
        mvpWidgetGuidePages.setScrollDurationFactor(2.0);
        mvpWidgetGuidePages.setAdapter(new frgAdapter(getSupportFragmentManager()));
        mvpWidgetGuidePages.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                LogDebug.logd(TAG, "onPageSelected[" + position + "]");

                //bottom image
                onPageChangeBottomImage(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Tells the pager to re-read its page count after setup.
        mvpWidgetGuidePages.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        doorGlobal.RESUM_CLASS_NAME_PAUSE = UserGuideActivity.class.getSimpleName();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag that onUserLeaveHint sets when the user leaves this screen.
        doorGlobal.HOME_KEY_CLICK = false;
        doorGlobal.RESUM_CLASS_NAME_RESUME = UserGuideActivity.class.getSimpleName();

        screenLock screenLock = new screenLock(this);
        screenLock.chckScreen();

    }

    @Override
    protected void onUserLeaveHint() {
        LogDebug.logd(TAG, "Home Button Touch [MAIN]");
        // Set just before the activity goes to the background by the user's own action, and
        // cleared again in onResume.
        doorGlobal.HOME_KEY_CLICK = true;
        super.onUserLeaveHint();
    }

}
