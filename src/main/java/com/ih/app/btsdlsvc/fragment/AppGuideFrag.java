/*
 * Shows one page of the app guide by inflating the page layout and setting its step text from the
 * page index.
 */
package com.ih.app.btsdlsvc.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;

/**
 * The constructor also keeps the page index in the arguments, so a page the system rebuilds through
 * the no-argument constructor shows its own step. The lint suppression covers the non-default
 * constructor.
 */
@SuppressLint("ValidFragment")
public class AppGuideFrag extends Fragment {
    private TextView mtxtStepGuid, mtxtStep;
    private View mPageView;
    private int mPageIndex;
    private Context mContext;
    private String TAG = AppGuideFrag.class.getCanonicalName();

    public AppGuideFrag() {
    }

    public AppGuideFrag(int PageIndex) {
        this.mPageIndex = PageIndex;
        Bundle args = new Bundle();
        args.putInt("PageIndex", PageIndex);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When arguments are present, their index replaces the field, which is the only source
        // after a no-argument rebuild.
        if (getArguments() != null) mPageIndex = getArguments().getInt("PageIndex");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContext = getActivity();

        mPageView = inflater.inflate(R.layout.app_guide_page, container, false);

        LinearLayout masterLayout = (LinearLayout) mPageView.findViewById(R.id.appGuidePageLayout);
        // The view must be a TextViewPlus for this cast to succeed.
        mtxtStepGuid =  (TextViewPlus) mPageView.findViewById(R.id.txtStepGuid);
        int nStringId = 0;

        // The step text is set only when both views are found; otherwise the page is returned
        // without text.
        if(masterLayout != null && mtxtStepGuid != null)
        {
            // Indexes 1 to 5 map to steps 2 to 6, and anything else, including 0, maps to step 1;
            // for example, index 3 shows guide_step4_context.
            switch (mPageIndex) {
                case 1:     nStringId = R.string.guide_step2_context;   break;
                case 2:     nStringId = R.string.guide_step3_context;   break;
                case 3:     nStringId = R.string.guide_step4_context;   break;
                case 4:     nStringId = R.string.guide_step5_context;   break;
                case 5:     nStringId = R.string.guide_step6_context;   break;
                default:    nStringId = R.string.guide_step1_context;   break;
            }
            mtxtStepGuid.setText(nStringId);
        }

        return mPageView;
    }
}
