/*
 * Presents a three-page swipeable guide. onCreate makes the window fullscreen, builds one
 * FailGuideFrag per page and serves them to a ViewPager through FragmentAdapter. A page listener
 * moves the highlight among three indicator dots. Each fragment shows the content block for its
 * page number. Its links open a notice popup, the door lock screen or the settings screen, and the
 * last two also close this activity.
 */
package com.ih.app.btsdlsvc.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

public class RegistrationFailureSolutionActivity extends BaseActivity {
    public final String TAG = RegistrationFailureSolutionActivity.class.getCanonicalName();

    /**
     * Page count shared by the fragment array, the dot array and getCount; the three fragments and
     * three dots built in onCreate must match it.
     */
    public static int MAX_PAGE = 3; // 페이지 개수 지정
    private ViewPager viewPager;
    private FailGuideFrag[] mGuidePages = new FailGuideFrag[MAX_PAGE]; // 맥스 페이지 갯수를 정해서 추가.
    /**
     * Index of the dot currently drawn as selected; it starts at 0 for the first page.
     */
    private int mPrevPostion = 0;
    private ImageView[] mImageViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout is shown without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 전체화면
        setContentView(R.layout.activity_fail_guide);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // 페이지
        mGuidePages[0] = new FailGuideFrag(0);
        mGuidePages[1] = new FailGuideFrag(1);
        mGuidePages[2] = new FailGuideFrag(2);

        mImageViews = new ImageView[MAX_PAGE];
        mImageViews[0] = (ImageView) findViewById(R.id.ivCircle01);
        mImageViews[1] = (ImageView) findViewById(R.id.ivCircle02);
        mImageViews[2] = (ImageView) findViewById(R.id.ivCircle03);

        // The adapter hands the pager the fragments built above instead of creating new ones.
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager())); // 페이지 어댑터 설정

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogDebug.logd(TAG, "onPageSelected["+position+"]");
                onPageChangeBottomImage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Posts the dot update 10 ms later through a Handler on the calling thread's looper. For
     * example, moving from page 0 to 2 marks dot 2 as selected, resets dot 0 to default and sets
     * mPrevPostion to 2.
     */
    private void onPageChangeBottomImage(final int position) {
        Handler delayedHandler = new Handler();
        delayedHandler.postDelayed(new Runnable() {
            public void run() {
                mImageViews[position].setImageResource(R.drawable.guide_oval_selected_blue);
                mImageViews[mPrevPostion].setImageResource(R.drawable.guide_oval_default_blue);
                mPrevPostion = position;
            }
        }, 10);
    }

    /**
     * FragmentPagerAdapter keeps the fragments it has added in the FragmentManager and reuses them
     * by position.
     */
    private class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {

            // Positions outside 0 to MAX_PAGE-1 yield null; in range, the prebuilt fragment at
            // that index is returned.
            if(0<=position && MAX_PAGE > position) {
                if(position < 0 || position > MAX_PAGE) {
                    return mGuidePages[0];
                }
                return mGuidePages[position];
            }
            return null;
        }

        @Override
        public int getCount() {
            return MAX_PAGE;
        }
    }

    /**
     * Each instance renders one page of the guide and handles its own link clicks.
     */
    public static class FailGuideFrag extends Fragment implements View.OnClickListener {
        private String TAG = FailGuideFrag.class.getCanonicalName();
        private TextView link_0;
        private TextView link_2;
        private TextView link_3;

        /**
         * Selects the content block: 0 and 1 have their own blocks, and any other value gets the
         * third page.
         */
        private int mPageNumber;

        /**
         * The framework uses this constructor when it rebuilds the fragment. onCreateView then
         * takes the page number from the arguments.
         */
        public FailGuideFrag(){

        }

        /**
         * The lint rule on non-default fragment constructors is suppressed; the page number also
         * goes into the arguments so it survives recreation.
         */
        @SuppressLint("ValidFragment")
        public FailGuideFrag(int pageNumber) {
            mPageNumber = pageNumber;
            Bundle args = new Bundle();
            args.putInt("pageNumber", pageNumber);
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Log.e(TAG, "[onCreateView] ");
            // Arguments take precedence over the field, which gives a fragment rebuilt through the
            // no-argument constructor its page.
            if (getArguments() != null) mPageNumber = getArguments().getInt("pageNumber");
            View rootView = inflater.inflate(R.layout.layout_fail_guide, container, false);

            // Only one of the three blocks in layout_fail_guide is made visible, and the link
            // fields of other pages stay null.
            if (mPageNumber == 0) {
                ((TextView) rootView.findViewById(R.id.fail_guide_txt_0_0)).setTypeface(strUtil.setFont(getContext(), 6));
                rootView.findViewById(R.id.fail_guide_0).setVisibility(View.VISIBLE);
                link_0 = (TextView) rootView.findViewById(R.id.fail_guide_link_0);
                link_0.setPaintFlags(link_0.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                link_0.setOnClickListener(this);

            } else if (mPageNumber == 1) {
                ((TextView) rootView.findViewById(R.id.fail_guide_txt_1_0)).setTypeface(strUtil.setFont(getContext(), 6));
                rootView.findViewById(R.id.fail_guide_1).setVisibility(View.VISIBLE);

            } else {
                ((TextView) rootView.findViewById(R.id.fail_guide_txt_2_0)).setTypeface(strUtil.setFont(getContext(), 6));
                rootView.findViewById(R.id.fail_guide_2).setVisibility(View.VISIBLE);
                link_2 = (TextView) rootView.findViewById(R.id.fail_guide_link_2);
                link_2.setPaintFlags(link_2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                link_2.setOnClickListener(this);
                link_3 = (TextView) rootView.findViewById(R.id.fail_guide_link_3);
                link_3.setPaintFlags(link_3.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                link_3.setOnClickListener(this);

            }
            return rootView;
        }
        /**
         * Shows layout_detail_notice_popup at full size in a dialog without a title.
         * requestWindowFeature must come before the content is added, and the confirm button only
         * dismisses the dialog.
         */
        private void showUrgentPopup() {

            final View view = getLayoutInflater().inflate(R.layout.layout_detail_notice_popup, null);
            Button confirmBtn = (Button) view.findViewById(R.id.confirm_button);


            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        }

        @Override
        public void onClick(View view) {
            Intent intent = null;
            // On page 2, link_0 is null, so equals is false and the click goes on to the link_2
            // check.
            if (view.equals(link_0)) {
                showUrgentPopup();
            }else {
                if (view.equals(link_2)) {
                    intent = new Intent(getActivity(), digitalDoorLockActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing door lock activity in the task
                    // to the top and delivers the intent to it instead of creating another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else {
                    // Only link_3 reaches here, because link_0 and link_2 are handled above.
                    intent = new Intent(getActivity(), settingActivity.class);
                }
                getActivity().startActivity(intent);
                // The guide activity is finished after either link starts its screen.
                getActivity().finish();
            }


        }

    }
}
