/*
 * Loads the FAQ entries from the server, sorts them into five category lists and shows the
 * selected category in an expandable list, one question per row with its answer underneath.
 * onCreate builds the action bar and layout first, then starts the request. On success,
 * makeFAQList fills the per-category lists held in faqListSet and shows category 0. After that,
 * spinner selections call changeFAQList, which points the single QNAAdapter at another list. The
 * spinner position doubles as the category index, so the spinner labels and the index constants
 * have to stay in the same order.
 */
package com.ih.app.btsdlsvc.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.FAQListGet;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.PopupMessage;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;

import java.util.ArrayList;
import java.util.HashMap;

public class FAQActivity extends BaseActivity {

	/**
	 * Category codes are compared with each item's faqCtgDstnct without regard to case. Any item
	 * whose code matches none of the first four, including a null code, is put in the OTHERS list.
	 */
	private final static String CATEGORY_SERVICE = "SVC";
	private final static String CATEGORY_INSTALLATION = "APP";
	private final static String CATEGORY_DEVICE = "DVC";
	private final static String CATEGORY_ENVIRONMENT = "CFG";
	private final static String CATEGORY_OTHERS = "ETC";

	/**
	 * These are keys into faqListSet and also spinner positions. The label array in initLayout
	 * uses the same order, so selecting position 2 shows the DEVICE list.
	 */
	private final static int SERVICE = 0;
	private final static int INSTALLATION = 1;
	private final static int DEVICE = 2;
	private final static int ENVIRONMENT = 3;
	private final static int OTHERS = 4;

	private ExpandableListView qnaListView = null;
	private Spinner spinner = null;
	/**
	 * This is the same list object that is stored in faqListSet for currentCategory and handed to
	 * the adapter, not a copy.
	 */
	private ArrayList<FAQListGet.Result.faqVo> currentList = null;
	private int currentCategory = 0;
	/**
	 * initLayout puts an empty list under every key from 0 to 4 before any request is made, so
	 * looking up any spinner position returns a list rather than null.
	 */
	private HashMap<Integer, ArrayList<FAQListGet.Result.faqVo>> faqListSet = null;
	private QNAAdapter adapter = null;

	/**
	 * Each FAQ item is one group, whose row shows the question title, and has exactly one child,
	 * which shows the answer text. Group and child ids are simply the group's position.
	 */
	class QNAAdapter extends BaseExpandableListAdapter {

		private LayoutInflater inflater = null;
		private ArrayList<FAQListGet.Result.faqVo> dataList = null;
		private ArrayList<ImageView> buttonList = null;

		public QNAAdapter(Context context, ArrayList<FAQListGet.Result.faqVo> dataList) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.dataList = dataList;
			buttonList = new ArrayList<ImageView>();
		}


		/**
		 * Only the list reference is replaced. notifyDataSetChanged makes the ExpandableListView
		 * ask again for the group count and redraw its rows from the new list.
		 */
		public void changeDataList(ArrayList<FAQListGet.Result.faqVo> dataList) {
			this.dataList = dataList;
			this.notifyDataSetChanged();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if (buttonList == null)
				return null;
			return dataList.get(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return groupPosition;
		}

		/**
		 * childPosition is ignored because every group has exactly one child. The answer text is
		 * read from the group's own item.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.layout_notice_list_child, parent, false);

			TextViewPlus content = (TextViewPlus) convertView.findViewById(R.id.notice_content_detail);
			content.setText(dataList.get(groupPosition).wrtbtText);
			return convertView;
		}

		@Override
		public int getChildrenCount(int arg0) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (buttonList == null)
				return null;
			return dataList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			if (buttonList == null)
				return 0;
			return dataList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Rows may be recycled through convertView, so the title and the arrow icon are set again
		 * on every call. The icon follows the parent list's current expanded state for this
		 * position.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.layout_faq_list, parent, false);
			
			TextViewPlus question = (TextViewPlus) convertView.findViewById(R.id.question);
			ImageView button = (ImageView) convertView.findViewById(R.id.question_open_btn);
			
			button.setImageResource(((ExpandableListView)parent).isGroupExpanded(groupPosition) ? R.drawable.btn_arrow_up : R.drawable.btn_arrow_down);
			question.setText(dataList.get(groupPosition).wrtbtTitle);
			
			// Keeps the arrow view in buttonList at the group's index, where onGroupExpanded and
			// onGroupCollapsed later look it up to switch its icon.
			buttonList.add(groupPosition, button);

			// A click anywhere on the row toggles the group. The parent is cast to
			// ExpandableListView, which is the list this adapter is attached to in changeFAQList.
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
         * The list calls this when a group closes. The arrow stored for that position is switched
         * back to point down.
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
	 * The first call creates the adapter and attaches it to the list, and every later call only
	 * swaps the data. The spinner may report its initial selection before the data arrives, which
	 * shows an empty list; makeFAQList then calls this again once the lists are filled.
	 */
	private void changeFAQList(int category) {
		
		currentCategory = category;
		currentList = faqListSet.get(currentCategory);
		
		if (adapter == null) {
			this.adapter =  new QNAAdapter(this, currentList);
			qnaListView.setAdapter(adapter);
		} else {
			adapter.changeDataList(currentList);
		}
	}

	/**
	 * Must run after setContentView, because the views are found by id, and before
	 * requestCategories, because makeFAQList writes into faqListSet.
	 */
	private void initLayout() {
		qnaListView = (ExpandableListView) findViewById(R.id.qna_list);
		faqListSet = new HashMap<Integer, ArrayList<FAQListGet.Result.faqVo>>();
		faqListSet.put(SERVICE, new ArrayList<FAQListGet.Result.faqVo>());
		faqListSet.put(INSTALLATION, new ArrayList<FAQListGet.Result.faqVo>());
		faqListSet.put(DEVICE, new ArrayList<FAQListGet.Result.faqVo>());
		faqListSet.put(ENVIRONMENT, new ArrayList<FAQListGet.Result.faqVo>());
		faqListSet.put(OTHERS, new ArrayList<FAQListGet.Result.faqVo>());
		spinner = (Spinner) findViewById(R.id.classify_spinner);
		String[] list = new String[] {
				getString(R.string.faq_service),
				getString(R.string.faq_installation),
				getString(R.string.faq_device),
				getString(R.string.faq_environment),
				getString(R.string.faq_others)
		};
		
		// ArrayAdapter로 Spinner를 초기화한다.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
		
		// Spinner의 내용을 정의하는 드롭다운 뷰를 설정한다.
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		
		// Spinner를 선언하고 이전에 정의한 adapter를 설정한다.
		spinner.setAdapter(adapter);
		
		// The selected position is passed straight through as the category index, so position 0
		// shows SERVICE and position 4 shows OTHERS.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				changeFAQList(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }	
		});
	}
	
	/**
	 * Items are appended to the bucket that matches their code. For example, an item with code
	 * "dvc" matches CATEGORY_DEVICE and goes into list 2, while "xyz" goes into list 4. The lists
	 * are not cleared first.
	 */
	private void makeFAQList(FAQListGet.Result.faqVo[] faqs) {
		for (FAQListGet.Result.faqVo vo : faqs) {
			if (CATEGORY_SERVICE.equalsIgnoreCase(vo.faqCtgDstnct)) {
				faqListSet.get(SERVICE).add(vo);
			} else if (CATEGORY_INSTALLATION.equalsIgnoreCase(vo.faqCtgDstnct)) {
				faqListSet.get(INSTALLATION).add(vo);
			} else if (CATEGORY_DEVICE.equalsIgnoreCase(vo.faqCtgDstnct)) {
				faqListSet.get(DEVICE).add(vo);
			} else if (CATEGORY_ENVIRONMENT.equalsIgnoreCase(vo.faqCtgDstnct)) {
				faqListSet.get(ENVIRONMENT).add(vo);
			} else {
				faqListSet.get(OTHERS).add(vo);	
			}
		}
		// Once sorting is finished, the list view is refreshed to show the SERVICE category.
		changeFAQList(0);
	}

	/**
	 * Shows a progress dialog and then requests the FAQ list. A failure logs the result code and
	 * shows a network error popup; a success passes the returned array to makeFAQList.
	 */
	private void requestCategories() {
		RestHelper.beginProgressDialog(this);

		FAQListGet.ask(new OnResultListener<FAQListGet.Result>(){

			@Override
			public void onFailure(FAQListGet.Result result) {
				Log.d(TAG, "onFailure: " + result.resultCode);
				PopupMessage.showError(FAQActivity.this, getString(R.string.network_err_context));
			}

			@Override
			public void onSuccess(FAQListGet.Result result) {
				makeFAQList(result.faqs);
			}});
	}

	/**
	 * Styles the custom bar that is part of this activity's own layout, so it can only run after
	 * setContentView. The back button is shown and the settings button is hidden but still takes
	 * up its space.
	 */
	private void setActionBarStyle() {
		 RelativeLayout 	actionBar       	=   (RelativeLayout) findViewById(R.id.faq_custom_actionbar);
		 TextViewPlus  txtTitle=(TextViewPlus)actionBar.findViewById(R.id.txtCaption);
		 txtTitle.setText(R.string.FAQActivity_title);
		ImageButton ibBack  	=	(ImageButton) actionBar.findViewById(R.id.ibBack);
		ImageButton ibSetting  	=	(ImageButton) actionBar.findViewById(R.id.ibSetting);
		txtTitle.setTypeface(strUtil.setFont(this, 6));
		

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
	 * The order matters: the content view must exist before its views are looked up, and the lists
	 * and list view must be set up before the request's result can be sorted and shown.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		setActionBarStyle();
		initLayout();
		requestCategories();
	}
	
	@Override
	protected void  onPause() {
		super.onPause();
		// Writes this screen's simple class name to a global field each time the activity pauses.
		doorGlobal.RESUM_CLASS_NAME_PAUSE = FAQActivity.class.getSimpleName();
	}
}
