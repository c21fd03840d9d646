/*
 * Shows one widget guide page, choosing one of four layouts from the page number. The number comes
 * from the constructor and, once arguments exist, from the arguments in onCreate.
 */
package com.ih.app.btsdlsvc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ih.app.btsdlsvc.R;

public class WidgetGuideFrag extends Fragment {

    private View mPageView;
	private int mPageNumber;
	private Context mContext;
	private String TAG = WidgetGuideFrag.class.getCanonicalName();
	/**
	 * Used on recreation by the system. onCreate then takes the page number from the arguments.
	 */
	public WidgetGuideFrag() {
	}
	
	/**
	 * Keeps the number in the field and in the arguments; only the arguments carry it to an
	 * instance rebuilt through the no-argument constructor.
	 */
	public WidgetGuideFrag(int position) {
		mPageNumber = position;
		Bundle args = new Bundle();
		args.putInt("position", position);
		setArguments(args);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e(TAG, "[onActivityCreated]");
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) mPageNumber = getArguments().getInt("position");
		Log.e(TAG, "[onCreate]");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "[onCreateView] ");
		mContext = getActivity();
        int nLayoutId = 0;

        // Page 3 gives the second polling guide, page 2 the first polling guide, page 1 the second
        // widget guide, and any other value, e.g. 0 or 7, the first widget guide.
        if(mPageNumber == 3)     nLayoutId = R.layout.layout_polling_widget_guide2;
        else if(mPageNumber == 2)     nLayoutId = R.layout.layout_polling_widget_guide;
        else if(mPageNumber == 1)     nLayoutId = R.layout.layout_widget_guide2;
        else                     nLayoutId = R.layout.layout_widget_guide;

		mPageView = inflater.inflate(nLayoutId, container, false);

		return mPageView;
	}
}
