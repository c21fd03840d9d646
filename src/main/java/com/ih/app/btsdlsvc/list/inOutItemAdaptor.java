/*
 * Backs a list of access-history entries, drawing header items as date separator rows and all
 * other items as entry rows with direction icon, credential icon, name and time. The constructor
 * fixes reference dates once in static fields, and getView compares each item's parsed date
 * against them. getViewTypeCount and getItemViewType keep the list reusing a recycled row only for
 * the same row kind. Each row's ViewHolder is kept as the view's tag, so a row's child views are
 * looked up once, when it is inflated.
 */
package com.ih.app.btsdlsvc.list;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.activity.accessHistoryActivity;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.util.WriteLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class inOutItemAdaptor extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<inOutItem> infoList = null;
	private ViewHolder viewHolder = null;
	private Context mContext = null;
	
	/**
	 * Static, so every adapter instance shares these values and each new adapter overwrites them.
	 */
	private static String stodayDate;
	/**
	 * Holds the formatted date one day before today, not the day after.
	 */
	private static String stomorrowDate;
	/**
	 * Ends up one year before construction time; rows dated before it are treated as past.
	 */
	public static Date mLastdate;
	
	
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	/**
	 * Equals 2, the number of row kinds; getItemViewType must return a value below it.
	 */
	private static final int TYPE_MAX = TYPE_SEPARATOR + 1;	
	
	public inOutItemAdaptor(Context context, ArrayList<inOutItem> list)
	{
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		infoList = list;
		
		// getView formats with the same resource pattern, so equal strings mean the same day at
		// that pattern's granularity.
		SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.enterlist_day));
		
		Date date = new Date();
		stodayDate = formatter.format(date);
		mLastdate = date;
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		stomorrowDate = formatter.format(cal.getTime());
		
		// entries older than one year are shown as "past"
		cal.setTime(date);
		cal.add(Calendar.YEAR, -1);
		mLastdate = cal.getTime();		
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX;
	}	
	
	@Override
	public int getCount() {
		return infoList.size();
	}

	@Override
	public inOutItem getItem(int position) {
		return infoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list is reordered.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position).isHeaderitem ? TYPE_SEPARATOR : TYPE_ITEM;
	}		

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		int type = getItemViewType(position);
		
		// when view is created
		if (view == null) 
		{
			// The shared holder field is reassigned on every call and is only valid within that
			// call.
			viewHolder = new ViewHolder();
			
			switch (type) 
			{
				case TYPE_ITEM:
					view = inflater.inflate(R.layout.row_list_inout, null);
					viewHolder.ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
					viewHolder.ivCerIcon = (ImageView) view.findViewById(R.id.ivCerIcon);
					viewHolder.txtName = (TextView) view.findViewById(R.id.txtName);
					viewHolder.txtType = (TextView) view.findViewById(R.id.txtType);
					viewHolder.txtDate = (TextView) view.findViewById(R.id.txtDate);
					viewHolder.layoutIDay = (LinearLayout)view.findViewById(R.id.layoutIDay);
					viewHolder.txtDayDate = (TextView) view.findViewById(R.id.txtDayDate);
					break;
				case TYPE_SEPARATOR:
					view = inflater.inflate(R.layout.row_list_date, null);
					// The separator layout fills only txtDayDate; the other holder fields stay
					// null, which is why the entry branch checks ivIcon.
					viewHolder.txtDayDate = (TextViewPlus) view.findViewById(R.id.txtDayDate);
					break;
			}
			view.setTag(viewHolder);
		} 
		else
		{
			viewHolder = (ViewHolder) view.getTag();
		}
				
		SimpleDateFormat formatter = new SimpleDateFormat(mContext.getString(R.string.enterlist_day));
        
        // The parsed date drives both the separator label and the past check for entries.
        Date dateTime = WriteLog.getDateToDataToSte2(getItem(position).sDate);
        String sDate = formatter.format(dateTime);
        
		if (TYPE_SEPARATOR == type) 
		{
			LogDebug.logd("inOutItemAdaptor", "[getView] "+position+">"+sDate+" ("+stodayDate+":"+stomorrowDate+")");
			// The checks run in order: today, then the previous day, then older than the one-year
			// cutoff, and otherwise the formatted date itself.
			if(stodayDate.equals(sDate))
				viewHolder.txtDayDate.setText(R.string.enterlist_today);
			else if(stomorrowDate.equals(sDate))
				viewHolder.txtDayDate.setText(R.string.enterlist_tomorrow);
			else if(mLastdate.after(dateTime))
				viewHolder.txtDayDate.setText(R.string.enterlist_past);
			else
				viewHolder.txtDayDate.setText(sDate);
			
			viewHolder.txtDayDate.setTypeface(viewHolder.txtDayDate.getTypeface(), Typeface.BOLD);
		} else if(viewHolder.ivIcon != null) {
			
			// Any sInOut other than TYPE_INOUT_IN is drawn as an exit.
			if(getItem(position).sInOut.equals(accessHistoryActivity.TYPE_INOUT_IN))
			{
				viewHolder.ivIcon.setImageResource(R.drawable.icon_inandout_in);
				
				// 1 : 기기에 입력된 문자열로 cert authenticate
				// 2 : 기기에 등록된 카드를 통해 cert authenticat
				// 3 : 기기에 등록된 프로파일 사용자 이름으로 cert authenticate
				// 4 : fingerprint
				// 5 : 일회용 카드

				
				if(getItem(position).Certi_type==1)
				{
					viewHolder.ivCerIcon.setImageResource(R.drawable.icon_pw);
				}
				else if(getItem(position).Certi_type==2)
				{
					viewHolder.ivCerIcon.setImageResource(R.drawable.icon_card);
				}
				else if(getItem(position).Certi_type==4)
				{
					viewHolder.ivCerIcon.setImageResource(R.drawable.icon_fingerprint);
				}
				else if(getItem(position).Certi_type==5)
				{
					viewHolder.ivCerIcon.setImageResource(R.drawable.icon_disposable);
				}
				else if(getItem(position).Certi_type==3)
				{
					viewHolder.ivCerIcon.setImageResource(R.drawable.icon_profile);
				}
			} else {
				// Exit rows use fixed icons, whatever their Certi_type.
				viewHolder.ivIcon.setImageResource(R.drawable.icon_inandout_out);
				viewHolder.ivCerIcon.setImageResource(R.drawable.icon_out);
			}
			
			if(getItem(position).Certi_type==3)
			{
				// Only Certi_type 3 shows the formatted sName; every other type shows sCerti.
				viewHolder.txtName.setText( CommonUtil.getNameDisplay(getItem(position).sName));	
			}
			else
				viewHolder.txtName.setText( getItem(position).sCerti );
			
			// Checked because a layout may lack this view.
			if(viewHolder.txtType != null)
				viewHolder.txtType.setText( getItem(position).sCerti );
			
			
			// INVISIBLE hides the icon and time but keeps their space, so rows stay aligned.
			if(mLastdate.after(dateTime))
			{
				viewHolder.ivIcon.setVisibility(LinearLayout.INVISIBLE);
				viewHolder.txtDate.setVisibility(LinearLayout.INVISIBLE);
			}else
			{
				viewHolder.ivIcon.setVisibility(LinearLayout.VISIBLE);
				viewHolder.txtDate.setVisibility(LinearLayout.VISIBLE);
				String strDate = WriteLog.getStrToDataToSte2(getItem(position).sDate);
				
				// When the first parser returns an empty string, the second parser is tried.
				if(strDate.equals(""))
					strDate = WriteLog.getStrToDataToSte_two(getItem(position).sDate);
				
				int lastIndex = strDate.length();
				
				// Keeps only the last five characters; a 16-character string becomes substring(11,
				// 16).
				if(lastIndex > 5)
					strDate = strDate.substring(lastIndex-5, lastIndex);
				
				viewHolder.txtDate.setText(strDate);	
			}
		}	
		LogDebug.logd("inOutItemAdaptor", position+") Date : "+sDate+"("+getItem(position).sDate+")"+dateTime);
		return view;
	}

	/**
	 * Caches child lookups; fields a layout lacks stay null.
	 */
	class ViewHolder
	{
		public ImageView ivIcon = null;
		public ImageView ivCerIcon = null;
		public TextView txtName = null;
		public TextView txtType = null;
		public TextView txtDate = null;
		
		public LinearLayout layoutIDay = null;
		public TextView txtDayDate = null;	
	}
}
