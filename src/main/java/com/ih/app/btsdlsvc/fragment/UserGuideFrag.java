/*
 * Shows one of three user guide pages. It inflates a shared layout, makes the section for the page
 * number visible, and fills that section's descriptions from HTML string resources.
 */
package com.ih.app.btsdlsvc.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;

public class UserGuideFrag extends Fragment {

	/**
	 * Selects the section: 0 or 1 show their own sections, and any other value shows the third.
	 */
	private int mPageNumber;
	private Context mContext;
	private String TAG = UserGuideFrag.class.getCanonicalName();
	/**
	 * Used when the system recreates the fragment. onCreate then takes the page number from the
	 * arguments.
	 */
	public UserGuideFrag() {
	}
	
	/**
	 * The lint suppression covers this non-default constructor. The page number is also kept in the
	 * arguments.
	 */
	@SuppressLint("ValidFragment")
	public UserGuideFrag(int position) {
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
		View rootView = inflater.inflate(R.layout.layout_user_guide, container, false);
		
		// Page 0 shows section 0 with two descriptions and page 1 shows section 1 with one. Any
		// other number, for example 2 or 5, shows section 2 with two descriptions.
		if (mPageNumber == 0) {
			rootView.findViewById(R.id.user_guide_0).setVisibility(View.VISIBLE);
			
			TextViewPlus noticeView = (TextViewPlus) rootView.findViewById(R.id.guide_description_0_0);
			// Html.fromHtml renders the markup held in the string resource.
			noticeView.setText(Html.fromHtml(getString(R.string.guide_description_0_0)));
			
			noticeView = (TextViewPlus) rootView.findViewById(R.id.guide_description_0_1);
			noticeView.setText(Html.fromHtml(getString(R.string.guide_description_0_1)));
			
		} else if (mPageNumber == 1) {
			
			rootView.findViewById(R.id.user_guide_1).setVisibility(View.VISIBLE);
			
			TextViewPlus noticeView = (TextViewPlus) rootView.findViewById(R.id.guide_description_1_0);
			noticeView.setText(Html.fromHtml(getString(R.string.guide_description_1_0)));
			
		} else {
			
			rootView.findViewById(R.id.user_guide_2).setVisibility(View.VISIBLE);
			
			TextViewPlus noticeView = (TextViewPlus) rootView.findViewById(R.id.guide_description_2_0);
			noticeView.setText(Html.fromHtml(getString(R.string.guide_description_2_0)));
			
			noticeView = (TextViewPlus) rootView.findViewById(R.id.guide_description_2_1);
			noticeView.setText(Html.fromHtml(getString(R.string.guide_description_2_1)));
		}
		
		return rootView;
	}
}
