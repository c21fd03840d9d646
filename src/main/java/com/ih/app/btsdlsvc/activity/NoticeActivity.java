/*
 * Requests the notice list from the server and shows it in an expandable list. Each notice is one
 * group showing its title and date, with a single child showing its body text. onCreate sets up
 * the action bar, looks up the list view and starts the request. On success, setNewsList wraps the
 * returned array in a new adapter. A failure logs the result code and shows a network error popup.
 * onPause writes this screen's simple name into a doorGlobal field.
 */
package com.ih.app.btsdlsvc.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.NoticeListGet;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.PopupMessage;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;

import java.util.ArrayList;

public class NoticeActivity extends BaseActivity {
	
	/**
	 * Unlike the other screens, the log tag here is the fully qualified class name.
	 */
	private String TAG = NoticeActivity.class.getCanonicalName();
	private ExpandableListView listView = null;
	private NewsExpandableListViewAdapter listAdapter = null;
	
	/**
	 * Reads directly from the array returned by the server. Every group has one child, and ids are
	 * the group's position.
	 */
	class NewsExpandableListViewAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater = null;
		private NoticeListGet.Result.noticeVo[] noticeVoList = null;
		private ArrayList<ImageView> buttonList = null;
		
        public NewsExpandableListViewAdapter(Context context, NoticeListGet.Result.noticeVo[] list) {
        	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			noticeVoList = list;
			buttonList = new ArrayList<ImageView>();
        }

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return noticeVoList[groupPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return groupPosition;
		}

		/**
		 * childPosition is ignored because each notice has only one child. The body text comes
		 * from the group's notice.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			if (convertView == null)
				convertView = inflater.inflate(R.layout.layout_notice_list_child, parent, false);
			
			TextViewPlus noticeDetail = (TextViewPlus)convertView.findViewById(R.id.notice_content_detail);
			noticeDetail.setText(noticeVoList[groupPosition].wrtbtText);
			return convertView;
		}

		@Override
		public int getChildrenCount(int arg0) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return noticeVoList[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return noticeVoList.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Recycled rows are refilled on every call. The arrow icon follows the isExpanded flag the
		 * list passes in, and the date is shown exactly as the string creatDtt.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, final ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.layout_notice_list_parent, parent, false);
			
			TextViewPlus title = (TextViewPlus) convertView.findViewById(R.id.notice_title);
			TextViewPlus date = (TextViewPlus) convertView.findViewById(R.id.notice_registered_date);
			ImageView button = (ImageView)convertView.findViewById(R.id.notice_open_btn);
			
			button.setImageResource(isExpanded ? R.drawable.btn_arrow_up : R.drawable.btn_arrow_down);
			title.setText(noticeVoList[groupPosition].wrtbtTitle);
			date.setText(noticeVoList[groupPosition].creatDtt);
			
			// Keeps the arrow view at the notice's index so that the expand and collapse callbacks
			// can switch its icon.
			buttonList.add(groupPosition, button);
			
			// A click anywhere on the row toggles the notice by asking the parent
			// ExpandableListView for its current state.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (((ExpandableListView)parent).isGroupExpanded(groupPosition)) {
						((ExpandableListView)parent).collapseGroup(groupPosition);
					} else {
						((ExpandableListView)parent).expandGroup(groupPosition, true);
					}
				}
			});
            
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return false;
		}
		
		 /**
		  * When a notice opens or closes, the arrow recorded for that position is changed to
		  * match.
		  */
		 @Override
        public void onGroupCollapsed(int groupPosition) {
                super.onGroupCollapsed(groupPosition); 
                buttonList.get(groupPosition).setImageResource(R.drawable.btn_arrow_down);
        }
 
        @Override
        public void onGroupExpanded(int groupPosition) {
                super.onGroupExpanded(groupPosition); 
                buttonList.get(groupPosition).setImageResource(R.drawable.btn_arrow_up);
        }
	}
	
	/**
	 * Has to run before the request completes, because setNewsList attaches its adapter to this
	 * list view.
	 */
	private void initLayout() {
		listView = (ExpandableListView)findViewById(R.id.news_list_view);
	}
	
	/**
	 * Shows a progress dialog and then requests the notice list. Only a successful result reaches
	 * setNewsList.
	 */
	private void requestNewList() {
		RestHelper.beginProgressDialog(this);
		
		NoticeListGet.ask(new OnResultListener<NoticeListGet.Result>() {

			@Override
			public void onFailure(NoticeListGet.Result result) {
				Log.d(TAG, "onFailure: " + result.resultCode);
				PopupMessage.showError(NoticeActivity.this, getString(R.string.network_err_context));
			}

			@Override
			public void onSuccess(NoticeListGet.Result result) {
				setNewsList(result.notices);
			}}); 
		
	}
	
	/**
	 * Each call builds a new adapter around the given array and replaces whatever adapter the list
	 * had before.
	 */
	private void setNewsList(NoticeListGet.Result.noticeVo[] list) {
		listAdapter = new NewsExpandableListViewAdapter(this, list);
		listView.setAdapter(listAdapter);
	}
	
	/**
	 * Sets up the support action bar with an inflated custom view and shows the notice title in a
	 * font from strUtil. The back button is shown, and the settings button is hidden but keeps its
	 * space.
	 */
	private void setActionBarStyle() {
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setElevation(3.0F);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));
		View view = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		actionBar.setCustomView(view);

		TextViewPlus titleActionBar = (TextViewPlus) view.findViewById(R.id.txtCaption);
		titleActionBar.setText(R.string.noticeActivity_title);

		ImageButton ibBack = (ImageButton) view.findViewById(R.id.ibBack);
		ImageButton ibSetting = (ImageButton) view.findViewById(R.id.ibSetting);
		titleActionBar.setTypeface(strUtil.setFont(this, 6));

		ibBack.setVisibility(View.VISIBLE);
		ibSetting.setVisibility(View.INVISIBLE);

		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * The content view has to be set before the action bar and list view are looked up, and the
	 * list view has to be found before the request can fill it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		setActionBarStyle();
		initLayout();
		requestNewList();
	}

	@Override
	protected void  onPause() {
		super.onPause();
		// Writes this screen's simple class name to a global field each time the activity pauses.
		doorGlobal.RESUM_CLASS_NAME_PAUSE = NoticeActivity.class.getSimpleName();
	}
}
