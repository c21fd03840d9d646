/*
 * Turns inCertiItem rows into list views of two kinds. The constructor computes the date strings
 * it compares against once: today, one day earlier, and a cutoff one year back. Labels therefore
 * reflect the moment the adapter was built, not the moment a row is drawn. getView parses each
 * item's sDate through WriteLog and formats it with the enterlist_day pattern. It then chooses a
 * separator label, or the alarm text and time, and reuses recycled views through a ViewHolder tag.
 */
package com.ih.app.btsdlsvc.list;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.util.WriteLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Adapter for certification-alarm rows with two view types, like inOutItemAdaptor: date separator
 * rows for header items (row_list_date) and alarm rows (row_list_certi) for everything else.
 */
public class inCertiItemAdaptor extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<inCertiItem> infoList = null;
	private Context mContext = null;

	private String stodayDate;
	private String stomorrowDate;
	private Date mLastdate;

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_MAX = TYPE_SEPARATOR + 1;

	public inCertiItemAdaptor(Context context, ArrayList<inCertiItem> list)
	{
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		infoList = list;

		// The same resource pattern is used in getView, so the string comparisons there match day
		// for day.
		SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.enterlist_day));
		Calendar cal = Calendar.getInstance();
		stodayDate = formatter.format(cal.getTime());
		// Moves back one day, so stomorrowDate holds the previous day's string; getView shows
		// enterlist_tomorrow for it.
		cal.add(Calendar.DATE, -1);
		stomorrowDate = formatter.format(cal.getTime());

		// entries older than one year are shown as "past"
		cal = Calendar.getInstance();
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
	public inCertiItem getItem(int position) {
		return infoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Must stay below getViewTypeCount: TYPE_ITEM 0 and TYPE_SEPARATOR 1 against TYPE_MAX 2. A
		// recycled convertView then always comes from a row of the same type, and its holder
		// matches the layout.
		return getItem(position).isHeaderitem ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		int type = getItemViewType(position);

		if (view == null)
		{
			viewHolder = new ViewHolder();
			if (type == TYPE_SEPARATOR)
			{
				view = inflater.inflate(R.layout.row_list_date, null);
				// A separator holder fills only txtDayDate and an alarm holder only the other
				// three fields, so each branch below touches just its own fields.
				viewHolder.txtDayDate = (TextView) view.findViewById(R.id.txtDayDate);
			}
			else
			{
				view = inflater.inflate(R.layout.row_list_certi, null);
				viewHolder.txtName = (TextView) view.findViewById(R.id.txtName);
				viewHolder.txtType = (TextView) view.findViewById(R.id.txtType);
				viewHolder.txtDate = (TextView) view.findViewById(R.id.txtDate);
			}
			view.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) view.getTag();
		}

		inCertiItem item = getItem(position);
		// A new formatter is made for every row drawn.
		SimpleDateFormat formatter = new SimpleDateFormat(mContext.getString(R.string.enterlist_day));
		Date dateTime = WriteLog.getDateToDataToSte2(item.sDate);
		String sDate = formatter.format(dateTime);

		if (type == TYPE_SEPARATOR)
		{
			// Checks run in order: today, then the previous day, then older than the one-year
			// cutoff, else the plain date. For example, an item dated thirteen months back shows
			// enterlist_past.
			if (stodayDate.equals(sDate))
				viewHolder.txtDayDate.setText(R.string.enterlist_today);
			else if (stomorrowDate.equals(sDate))
				viewHolder.txtDayDate.setText(R.string.enterlist_tomorrow);
			else if (mLastdate.after(dateTime))
				viewHolder.txtDayDate.setText(R.string.enterlist_past);
			else
				viewHolder.txtDayDate.setText(sDate);

			viewHolder.txtDayDate.setTypeface(viewHolder.txtDayDate.getTypeface(), Typeface.BOLD);
		}
		else
		{
			viewHolder.txtName.setText(item.sAlarmSubscribe);
			viewHolder.txtType.setText(item.sOpSubscribe);

			if (mLastdate.after(dateTime))
			{
				// INVISIBLE rather than GONE keeps the row's layout space for the missing time.
				viewHolder.txtDate.setVisibility(View.INVISIBLE);
			}
			else
			{
				// "MM/dd kk:mm": only the time is shown, the day is in the separator row
				String strDate = WriteLog.getStrToDataToSte2(item.sDate);
				int lastIndex = strDate.length();
				// Keeps the last five characters, e.g. "03/14 09:05" has length 11, giving
				// substring(6, 11) = "09:05"; strings of five characters or fewer are shown whole.
				if (lastIndex > 5)
					strDate = strDate.substring(lastIndex - 5, lastIndex);
				viewHolder.txtDate.setText(strDate);
				viewHolder.txtDate.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	class ViewHolder
	{
		public TextView txtName = null;
		public TextView txtType = null;
		public TextView txtDate = null;
		public TextView txtDayDate = null;
	}
}
