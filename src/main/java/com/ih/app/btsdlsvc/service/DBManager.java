/*
 * Keeps a process-wide cache of door lock devices, entry logs, certification logs and user info,
 * and sits in front of ConnectedDevDBAdapter for all table reads and writes. Loader methods open
 * the adapter, walk a cursor row by row, build an item per row and append it to the in-memory
 * lists (devices also go into an address map). Each append calls notifyObservers so weakly held
 * DataSetObservers get onChanged. Most save and update methods only write through the adapter and
 * leave the lists as they are, so callers reload to see changes; instance() does this for devices.
 * connectedDev_updatetoDB_Result merges a device row by thing id and removes other rows that share
 * its address.
 */
package com.ih.app.btsdlsvc.service;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.data.CertificationListItem;
import com.ih.app.btsdlsvc.data.ConnectedDevDBAdapter;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.EnterListItem;
import com.ih.app.btsdlsvc.data.UserInfoItem;
import com.ih.app.btsdlsvc.rest.api.KeyGet;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class DBManager {
	public final static String TAG = "DBManager";
	
	private Context mContext;
	/**
	 * Always set by the constructor; the null checks in the methods below return a default value
	 * (0, false, null or nothing) when it is missing.
	 */
	private ConnectedDevDBAdapter mDbHelper;
	
	/**
	 * Set to true when a synchronous loader starts and set back to false on an empty result or an
	 * exception. The loader threads clear it only when the last posted row has been added.
	 */
	private boolean mLoading;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs DBManager, so the
	 * first getInstance call must come from a thread with a Looper. The loader threads post row
	 * additions here so that list changes and observer callbacks run on that thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Keeps rows in load order and keeps duplicates; it is returned as-is by connectedList_getAll,
	 * so callers see and share the same live list.
	 */
	protected ArrayList<ConnectedDevItem> mConnectedList = new ArrayList<ConnectedDevItem>();
	protected ArrayList<EnterListItem> mEnterList = new ArrayList<EnterListItem>();
	protected ArrayList<CertificationListItem> mCertiList = new ArrayList<CertificationListItem>();	
	protected ArrayList<UserInfoItem> mUserInfoList = new ArrayList<UserInfoItem>();	
	
	/**
	 * Keyed by the device address as stored, so a later item with the same address replaces the
	 * earlier one here while both stay in mConnectedList.
	 */
	protected HashMap<String, ConnectedDevItem> mConnectedMap = new HashMap<String, ConnectedDevItem>();

	/**
	 * Observers are held through weak references so this singleton does not keep them alive;
	 * notifyObservers drops the ones that have been collected.
	 */
	private ArrayList<WeakReference<DataSetObserver>> mObservers = new ArrayList<WeakReference<DataSetObserver>>();
	private static DBManager sInstance;
	
	/**
	 * Builds the shared instance on the first call; on later calls the context argument is
	 * ignored.
	 */
	public static DBManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DBManager(context);
		}
		return sInstance;
	}
	
	/**
	 * Returns the shared instance with the device, entry and user lists emptied and the devices
	 * reloaded from the database; the certification list is kept. Observers fire once for the
	 * clear and once per device, so with 3 stored devices they get 4 onChanged calls.
	 */
	public static DBManager instance(){
		DBManager db = getInstance(Application.instance());
		
		db.clear_all();
		db.doorlock_dev_loadfromDB();
		return db;
	}
	
	/**
	 * Only creates the adapter; the database is opened later by dbOpen, which the loaders call.
	 */
	public DBManager(Context context) {
		mContext = context;
		mDbHelper = new ConnectedDevDBAdapter(mContext);
	}
	
	/**
	 * Reads only the first row of the cursor. Returns null for a null cursor, for an empty cursor
	 * (which it closes), or when building the item throws. When a row is found the cursor stays
	 * open and the caller must close it.
	 */
	private ConnectedDevItem getConnectedDevItemfromCursur(Cursor dbCursor) {
		ConnectedDevItem item = null;
		try {
			if (dbCursor == null)
				return null;
			
			dbCursor.moveToFirst();
			if (dbCursor.getCount() == 0){
				LogDebug.logd("DBManager", "getConnectedDevItemfromCursur >> " + dbCursor.getCount());
				if (dbCursor != null) {
					dbCursor.close();
					dbCursor = null;
				}
				return null;
			}
			
			try {
				item = getConnectedDevItem(dbCursor);
				// Moving the cursor after the read does not change the item that is returned.
				dbCursor.moveToNext();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		finally {
		}
		return item;
	}
	

	/**
	 * Reads the row at the cursor's current position by matching each column name
	 * case-insensitively, so column order and extra columns do not matter. A column that is not
	 * present leaves its default ("" or 0). For example, a cursor with only _id and address gives
	 * an item with those two values and zero for every count and flag.
	 */
	private ConnectedDevItem getConnectedDevItem(Cursor cursor) {
		int count = cursor.getColumnCount();
		int db_id = 0;
		String address = "";
		String dev_name = "";
		String f_name = "";
		String nick = "";
		String user_name = "";
		String user_id = "";
		String thing_id = "";
		String version = "";
		String update_time = "";
		String current_address = "";
		int battery_status = 0;
		int icon_index = 0;
		int color_index = 0;
		int smartkey_cnt = 0;
		int cardkey_cnt = 0;
		int otpkey_cnt = 0;
		int userpwdkey_cnt = 0;
		int fingerprintkey_cnt = 0;
		int currentLatitude = 0;
		int currentLongitude = 0;
		int auto_open = 0;
		int auto_bt_onoff = 0;        
		int p_bat_status = 0;
		int door_shape = 0;
		int gear_use_flag = 0;
		
		for (int count_index = 0; count_index < count; count_index++) {
			String column_name = cursor.getColumnName(count_index);
			
			if ("_id".equalsIgnoreCase(column_name)) {
				db_id = cursor.getInt(count_index);
			} else if ("address".equalsIgnoreCase(column_name)) {
				address = cursor.getString(count_index);
			} else if ("dev_name".equalsIgnoreCase(column_name)) {
				dev_name = cursor.getString(count_index);
			} else if ("friendly_name".equalsIgnoreCase(column_name)) {
				f_name = cursor.getString(count_index);
			} else if ("nick_name".equalsIgnoreCase(column_name)) {
				nick = cursor.getString(count_index);
			} else if ("user_name".equalsIgnoreCase(column_name)) {
				user_name = cursor.getString(count_index);
			} else if ("user_id".equalsIgnoreCase(column_name)) {
				user_id = cursor.getString(count_index);
			} else if ("thing_id".equalsIgnoreCase(column_name)) {
				thing_id = cursor.getString(count_index);
			} else if ("battery_status".equalsIgnoreCase(column_name)) {
				battery_status = cursor.getInt(count_index);
			} else if ("version_info".equalsIgnoreCase(column_name)) {
				version = cursor.getString(count_index);
			} else if ("update_time".equalsIgnoreCase(column_name)) {
				update_time = cursor.getString(count_index);
			} else if ("icon_idx".equalsIgnoreCase(column_name)) {
				icon_index = cursor.getInt(count_index);
			}else if ("color_idx".equalsIgnoreCase(column_name)) {
				color_index = cursor.getInt(count_index);
			} else if ("smartkey_cnt".equalsIgnoreCase(column_name)) {
				smartkey_cnt = cursor.getInt(count_index);
			} else if ("cardkey_cnt".equalsIgnoreCase(column_name)) {
				cardkey_cnt = cursor.getInt(count_index);
			} else if ("onetimepwd_cnt".equalsIgnoreCase(column_name)) {
				otpkey_cnt = cursor.getInt(count_index);
			} else if ("userpwd_cnt".equalsIgnoreCase(column_name)) {
				userpwdkey_cnt = cursor.getInt(count_index);
			} else if ("fingerprint_cnt".equalsIgnoreCase(column_name)) {
				fingerprintkey_cnt = cursor.getInt(count_index);
			} else if ("latitudeE6".equalsIgnoreCase(column_name)) {
				currentLatitude = cursor.getInt(count_index);
			} else if ("longitudeE6".equalsIgnoreCase(column_name)) {
				currentLongitude = cursor.getInt(count_index);
			} else if ("current_address".equalsIgnoreCase(column_name)) {
				current_address = cursor.getString(count_index);
			} else if ("auto_open".equalsIgnoreCase(column_name)) {
				auto_open = cursor.getInt(count_index);
			} else if ("auto_bt_onoff".equalsIgnoreCase(column_name)) {
				auto_bt_onoff = cursor.getInt(count_index);
			} else if ("battery_popup".equalsIgnoreCase(column_name)) {
				p_bat_status = cursor.getInt(count_index);
			} else if ("door_shape".equalsIgnoreCase(column_name)) {
				door_shape = cursor.getInt(count_index);
			} else if ("gear_use".equalsIgnoreCase(column_name)) {
				gear_use_flag = cursor.getInt(count_index);
			} else {
				LogDebug.logd("DBManager","getConnectedDevItem >> " + count_index + "  => " + column_name);
			}
		}
		
		// Arguments must follow the ConnectedDevItem constructor order. Note how names change on
		// the way: friendly_name becomes f_name, battery_popup becomes p_bat_status, and gear_use
		// becomes gear_use_flag.
		return new ConnectedDevItem(
				db_id, 
				address, 
				dev_name, 
				f_name, 
				nick, 
				user_name, 
				user_id, 
				thing_id, 
				battery_status, 
				version, 
				update_time, 
				icon_index, 
				color_index,
				smartkey_cnt, 
				cardkey_cnt, 
				otpkey_cnt, 
				userpwdkey_cnt, 
				fingerprintkey_cnt, 
				currentLatitude, 
				currentLongitude, 
				current_address, 
				auto_open, 
				auto_bt_onoff, 
				p_bat_status,
				door_shape,
				gear_use_flag);
	}
	
	/**
	 * Returns true only when the adapter exists and open() returns non-null. Exceptions are
	 * printed and give false; the outer catch also turns any Error into false rather than letting
	 * it propagate.
	 */
	public boolean dbOpen() {
		try {
			boolean result = false;
			try {
				if (mDbHelper != null) {
					result = (mDbHelper.open() != null);
				} else {
					LogDebug.loge(TAG, "mDbHelper == null");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		} catch (Throwable t) {
			return false;
		}
	}
	
	/**
	 * Failures while closing are printed and not rethrown.
	 */
	public void dbClose() {
		try {
			mDbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Clears the in-memory entry list, which notifies observers, before wiping the adapter's data
     * through deleteALL. The in-memory device and user lists are left unchanged.
     */
    public void deleteAll(){
		if (mDbHelper == null)
			return;
		
		EnterList_clear_all();

    	mDbHelper.deleteALL();
    }
	
    /**
     * Uses the same id to delete from the device, entry and user tables. The update merge calls
     * this to drop rows that share an address.
     */
    public void deleteAllByID(long id){
		if (mDbHelper == null)
			return;
		
    	mDbHelper.deleteID(id);
    	mDbHelper.EnterList_deleteID(id);
    	mDbHelper.UserList_deleteID(id);
    }

    /**
     * Clears the device, entry and user lists and the address map, but not the certification list.
     * Observers are notified even when nothing was cleared.
     */
    public void clear_all(){
		if (mConnectedMap != null && mConnectedList != null){
			mConnectedList.clear();
			mEnterList.clear();
			mUserInfoList.clear();
			mConnectedMap.clear();
		}
	    notifyObservers();
    }
    
    public int connectedList_dev_size(){
    	if( mConnectedList == null )
    		return 0;
		return mConnectedList.size();
	}
    
    /**
     * Loads every device row synchronously on the caller's thread. It appends without clearing
     * first, so a second call doubles mConnectedList, while the map just overwrites by address;
     * instance() clears before calling this. If opening fails, nothing changes.
     */
    public void doorlock_dev_loadfromDB(){
       if( !dbOpen() )
           return;
    	
		Cursor cursor = null;
		try{
			if (mDbHelper == null || mDbHelper.mDb == null )
				return;

			cursor = mDbHelper.fetchAll();

			if (cursor == null) {
				return;
			}

			// An empty table is not an error: mLoading is reset, and the finally block still
			// closes the cursor.
			if (cursor.getCount() == 0) {
				mLoading = false;
				return;
			}

			cursor.moveToFirst();

			int count = cursor.getCount();
			for (int count_index = 0; count_index < count; count_index++) {

				// getConnectedDevItem reads whichever row the cursor is on, so the moveToNext
				// below must run once per pass.
				ConnectedDevItem dev_item = DBManager.this.getConnectedDevItem(cursor);
				connected_dev_add(dev_item);
				cursor.moveToNext();
			}
		}
		catch(Exception err){
			mLoading = false;
			err.printStackTrace();
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
    }
	
	/**
	 * Background version of the device load. Items are built on this worker thread, and only the
	 * list and map changes are posted to mHandler. The cursor can be closed in finally while posts
	 * are still pending, because every item is already built.
	 */
	private class LoaderThread extends Thread {
		public LoaderThread() {}

		@Override
		public void run() {
			Cursor cursor = null;
			try {
				if (mDbHelper == null)
					return;

				cursor = mDbHelper.fetchAll();

				// A null cursor makes this call throw, which lands in the catch below and resets
				// mLoading.
				if (cursor.getCount() == 0) {
					mLoading = false;
					return;
				}

				cursor.moveToFirst();

				int count = cursor.getCount();
				for (int count_index = 0; count_index < count; count_index++) {

					final ConnectedDevItem dev_item = DBManager.this.getConnectedDevItem(cursor);

					// Only the posting for the last row carries done == true. With 3 rows the
					// posted tasks set mLoading to true, true and then false, in queue order.
					final boolean done = count_index == (count - 1);
					mHandler.post(new Runnable(){
						public void run(){
							LogDebug.logd("#SAVE#", "connected_dev_add");
							mLoading = !done;
							connected_dev_add(dev_item);
						}
					});
					cursor.moveToNext();
				}
			} 
			catch (Exception e) {
				mLoading = false;
				LogDebug.loge("DBManager", e.toString());
			}
			finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}
	
	/**
	 * Background load of every entry row. The four fields are read on this thread and each add is
	 * posted to mHandler, with the same last-row rule for mLoading as the device loader thread.
	 */
	private class EnterList_LoaderThread extends Thread {
		public EnterList_LoaderThread() {}

		@Override
		public void run() {
			Cursor cursor = null;
			try {
				if (mDbHelper == null)
					return;

				cursor = mDbHelper.EnterList_fetchAll();

				if (cursor.getCount() == 0) {
					mLoading = false;
					return;
				}

				cursor.moveToFirst();
				int count = cursor.getCount();
				for (int count_index = 0; count_index < count; count_index++) {
					// getColumnIndex returns -1 for a missing column, and reading index -1 throws,
					// which ends the load in the catch block.
					String en_name = cursor.getString(cursor.getColumnIndex("enter_name"));
					String en_time = cursor.getString(cursor.getColumnIndex("enter_time"));
					int string_tag = cursor.getInt(cursor.getColumnIndex("enter_tag"));
					int string_type = cursor.getInt(cursor.getColumnIndex("enter_type"));
					LogDebug.logi(TAG, "enter_name = " + en_name);
					final EnterListItem item = new EnterListItem(en_name, en_time, string_type, string_tag);
					final boolean done = count_index == (count - 1);
					mHandler.post(new Runnable(){
						public void run(){
							mLoading = !done;
							EnterList_add(item);
						}
					});
					cursor.moveToNext();
				}
			} 
			catch (Exception e) {
				mLoading = false;
				LogDebug.loge(TAG, e.toString());
			}
			finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}


	/**
	 * Synchronous load of all entry rows, appended to mEnterList with one notification each. The
	 * dbOpen result is not checked, so a failed open shows up as an exception from the adapter
	 * call, or as an early return. mLoading stays true after a successful load.
	 */
	public void EnterList_loadfromDB(){
		LogDebug.logi(TAG, "==EnterList_loadfromDB()==");
		dbOpen();
		mLoading = true;

		Cursor cursor = null;
		try {
			if (mDbHelper == null)
				return;

			cursor = mDbHelper.EnterList_fetchAll();

			if (cursor.getCount() == 0) {
				mLoading = false;
				return;
			}

			cursor.moveToFirst();
			int count = cursor.getCount();
			LogDebug.logi(TAG, "count = " + count);
			for (int count_index = 0; count_index < count; count_index++) {
				cursor.getString(cursor.getColumnIndex("enter_door_addr"));
				String en_name = cursor.getString(cursor.getColumnIndex("enter_name"));
				String en_time = cursor.getString(cursor.getColumnIndex("enter_time"));
				int string_tag = cursor.getInt(cursor.getColumnIndex("enter_tag"));
				int string_type = cursor.getInt(cursor.getColumnIndex("enter_type"));
				// The tag is read before the type, but EnterListItem takes the type before the
				// tag.
				EnterList_add(new EnterListItem(en_name, en_time, string_type, string_tag));
				cursor.moveToNext();
			}
		}
		catch (Exception e) {
			mLoading = false;
			LogDebug.loge(TAG, e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * This overload passes only tag_type; the other overload also passes a type. The adapter's
	 * result is only logged.
	 */
	public void EnterList_savetoDB(String name, String time,String addr, int tag_type) {
		if (mDbHelper == null)
			return;

		long result = mDbHelper.Save_EnterList_info(name, time,addr, tag_type);
		LogDebug.logd("DB","EnterList_savetoDB >> " + result );
	}

	public void EnterList_savetoDB(String name, String time,String addr, int type, int tag_type) {
		if (mDbHelper == null)
			return;

		long result = mDbHelper.Save_EnterList_info(name, time,addr, type, tag_type);
		LogDebug.logd("DB","EnterList_savetoDB >> " + result );
	}

	/**
	 * Writes one certification record through the adapter and logs the result; mCertiList is not
	 * updated.
	 */
	public void CertificationList_savetoDB(String name, String time,String userid, int tag_type, int certificationType) {
		if (mDbHelper == null)
			return;

		long result = mDbHelper.Save_CertificationList_info(name, time, userid, tag_type,certificationType);
		LogDebug.logd("DB","CertificationList_savetoDB >> " + result );
	}

	/**
	 * Deletes the stored entry rows for one door address one at a time by _id. Only the database
	 * changes; mEnterList is left unchanged. mLoading is reset only on an empty result or an
	 * error.
	 */
	public void EnterList_DeletefromDB(String address){
        dbOpen();
        mLoading = true;

		Cursor cursor = null;
		try {
			if (mDbHelper == null)
				return;

			cursor = mDbHelper.EnterList_DoorfetchAll(address);

			if (cursor.getCount() == 0) {
				mLoading = false;
				return;
			}

			cursor.moveToFirst();
			int count = cursor.getCount();
			LogDebug.logi(TAG, "count = " + count);
			for (int count_index = 0; count_index < count; count_index++) {
				String en_name = cursor.getString(cursor.getColumnIndex("enter_name"));
				String en_time = cursor.getString(cursor.getColumnIndex("enter_time"));
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				LogDebug.logi(TAG, "enter_name = " + en_name + "entertime : " +en_time);
				mDbHelper.EnterList_deleteID(_id);
				cursor.moveToNext();
			}
		}
		catch (Exception e) {
			mLoading = false;
			LogDebug.loge(TAG, e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
    }

	/**
	 * Loads the entry rows for one door and trims the table to the first 100 in the order the
	 * adapter returns them. Indexes 0 to 99 go into mEnterList, and every row after that is
	 * deleted by _id. For example, with 130 rows, 100 are cached and 30 are deleted.
	 */
	public void EnterList_loadfromDB(String address){
		dbOpen();
		mLoading = true;

		Cursor cursor = null;
		try {
			if (mDbHelper == null)
				return;

			cursor = mDbHelper.EnterList_DoorfetchAll(address);

			if (cursor.getCount() == 0) {
				mLoading = false;
				return;
			}

			cursor.moveToFirst();
			int count = cursor.getCount();
			LogDebug.logi(TAG, "count = " + count);
			for (int count_index = 0; count_index < count; count_index++) {
				String en_name = cursor.getString(cursor.getColumnIndex("enter_name"));
				String en_time = cursor.getString(cursor.getColumnIndex("enter_time"));
				int string_tag = cursor.getInt(cursor.getColumnIndex("enter_tag"));
				int string_type = cursor.getInt(cursor.getColumnIndex("enter_type"));
				LogDebug.logi(TAG, "enter_name = " + en_name + "tag_type = " + string_tag);

				// The deletes go through the adapter while this cursor is still being walked.
				if(count_index > 99){
					int _id = cursor.getInt(cursor.getColumnIndex("_id"));
					mDbHelper.EnterList_deleteID(_id);
				}
				else {
					EnterList_add(new EnterListItem(en_name, en_time,string_type, string_tag));
				}
				cursor.moveToNext();

			}
		}
		catch (Exception e) {
			mLoading = false;
			LogDebug.loge(TAG, e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Does the same as the per-door entry load, but for certification rows of one user id. The
	 * first 100 rows go into mCertiList and every later row is deleted from the table.
	 */
	public void CertificationList_loadfromDB(String userId){
		dbOpen();
		mLoading = true;

		Cursor cursor = null;
		try {
			if (mDbHelper == null)
				return;

			cursor = mDbHelper.CertificationList_DoorfetchAll(userId);

			if (cursor.getCount() == 0) {
				mLoading = false;
				return;
			}

			cursor.moveToFirst();
			int count = cursor.getCount();
			LogDebug.logi(TAG, "count = " + count);
			for (int count_index = 0; count_index < count; count_index++) {
				String certi_name = cursor.getString(cursor.getColumnIndex("certification_name"));
				String certi_time = cursor.getString(cursor.getColumnIndex("certification_time"));
				int string_tag = cursor.getInt(cursor.getColumnIndex("certification_tag"));
				int certification_type = cursor.getInt(cursor.getColumnIndex("certification_type"));
				LogDebug.logi(TAG, "certi_name = " + certi_name + "certi_type = " + string_tag);

				if(count_index > 99){
					int _id = cursor.getInt(cursor.getColumnIndex("_id"));
					mDbHelper.CertificationList_deleteID(_id);
				}
				else {
					CertificationList_add(new CertificationListItem(certi_name, certi_time,certification_type, string_tag));
				}
				cursor.moveToNext();
			}
		}
		catch (Exception e) {
			mLoading = false;
			LogDebug.loge(TAG, e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
    
	/**
	 * Counts cached devices whose auto-open flag is greater than zero; zero and negative values
	 * count as off. For example, flags 1, 0 and 2 give 2.
	 */
	public int auto_open_mode_count(){
		if (mConnectedList == null)
			return 0;
		int flag_on_count = 0;
		for(int i = 0 ;i < mConnectedList.size();i++){
			ConnectedDevItem auto_flag = mConnectedList.get(i);
			if( auto_flag.getAutoOpenFlag() > 0 )
				flag_on_count = flag_on_count + 1;
		}
		return flag_on_count;
	}
	
	/**
	 * Uses ArrayList.get, so an index outside 0 to size-1 throws IndexOutOfBoundsException.
	 */
	public ConnectedDevItem connectedList_dev_get(int index){
		if (mConnectedList == null)
			return null;
		return mConnectedList.get(index);
	}
	
	/**
	 * Exact, case-sensitive lookup by address; getDevItemfromAddress ignores case.
	 */
	public ConnectedDevItem connectedMap_dev_get(String address){
		if (mConnectedMap == null)
			return null;
		return mConnectedMap.get(address);
	}
	
    public ArrayList<ConnectedDevItem> connectedList_getAll(){
		if (mConnectedList == null)
			return null;
    	
    	return mConnectedList;
    }
    
    public ArrayList<EnterListItem> EnterList_getAll(){
        if (mEnterList == null)
        	return null;
        
        return mEnterList;
    }

	public ArrayList<CertificationListItem> CertificationList_getAll(){
		if (mCertiList == null)
			return null;

		return mCertiList;
	}

    /**
     * Every add, including this one, calls notifyObservers, so a load of n rows fires n callbacks.
     */
    public void EnterList_add(EnterListItem item){
		if (mEnterList != null)
			mEnterList.add(item);
        
        notifyObservers();
    }

	public void CertificationList_add(CertificationListItem item){
		if (mCertiList != null)
			mCertiList.add(item);
		notifyObservers();
	}

    /**
     * The item must be non-null, because its address is read for the map key. A duplicate address
     * replaces the map entry but adds a second list entry.
     */
    public void connected_dev_add(ConnectedDevItem item){
		if (mConnectedMap != null)
			mConnectedMap.put(item.getAddress(), item);
		
		if (mConnectedList != null)
			mConnectedList.add(item);
        
        notifyObservers();
    }

    public void EnterList_clear_all(){
		if (mEnterList != null)
			mEnterList.clear();
        
        notifyObservers();
    }

	/**
	 * Removes the stored entries for one door; the cached mEnterList is not changed.
	 */
	public void EnterList_delete(String doorAddr){
		if (mDbHelper == null) {
			return;
		}
		mDbHelper.EnterList_deleteDoor(doorAddr);
	}
    

	/**
	 * The cache is cleared, with a notification, before the table is wiped. The user version below
	 * follows the same order.
	 */
	public void EnterList_deleteAll(){
		if (mDbHelper == null)
			return;
		
		EnterList_clear_all();
		mDbHelper.EnterList_deleteALL();
	}

	public void UserList_add(UserInfoItem item){
		if (mUserInfoList != null)
			mUserInfoList.add(item);

		notifyObservers();
	}

	public void UserList_clear_all(){
		if (mUserInfoList != null)
			mUserInfoList.clear();

		notifyObservers();
	}

	public void UserList_deleteAll(){
		if (mDbHelper == null)
			return;

		UserList_clear_all();
		mDbHelper.UserList_deleteALL();
	}


	public void update_devModelName(int id, String devModel){
	if (mDbHelper == null)
			return;

		mDbHelper.update_devModelName(id, devModel);
	}

	
	/**
	 * Deletes every device row with this address by _id, from the device table only. Unlike
	 * deleteAllByID, it leaves entry and user rows alone. Adapter exceptions propagate, and the
	 * finally block still closes the cursor.
	 */
	public void deleteDevItem(String address){
		if( mDbHelper == null )
			return;
		
		Cursor cursor = null;
		
		try{
		    cursor = mDbHelper.fetchAddress(address);
		    
		    if(cursor.getCount()>0){
		    	cursor.moveToFirst();
		    	
		    	final int count = cursor.getCount();
		    	for(int i=0; i<count; i++){
    				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
		    		mDbHelper.deleteID(_id);
		    		cursor.moveToNext();
		    	}
		    }
		}
		finally{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Appends every stored user to mUserInfoList. mLoading is set to true and is not reset by this
	 * method; errors are only logged.
	 */
	public void UserList_loadfromDB(){
		dbOpen();
		mLoading = true;
		
		Cursor cursor = null;
		try {
			if (mDbHelper == null)
				return;

			cursor = mDbHelper.UserList_fetchAll();

			if (cursor.getCount() == 0) {
				return;
			}

			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int count_index = 0; count_index < count; count_index++) {
				String user_id = cursor.getString(cursor.getColumnIndex("user_id"));
				String user_pass = cursor.getString(cursor.getColumnIndex("user_pass"));
				String user_name = cursor.getString(cursor.getColumnIndex("user_name"));

				UserList_add(new UserInfoItem(user_id, user_pass,user_name));
				cursor.moveToNext();
			}
		} 
		catch (Exception e) {
			LogDebug.loge(TAG, e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Inserts a device with the one-time password, user password and fingerprint counts forced to
	 * 0. The adapter's result is discarded.
	 */
	public void connectedDev_savetoDB(String address, String dev_name, String f_name, String nick, String user_name, String user_id, String thing_id,
			int battery_status, String version, String update_time, int icon_index, int color_index, int smartkey_cnt, int key_cnt,
			int currentLatitude, int currentLongitude, int auto_open, int auto_bt_onoff, int p_bat_onoff, int door_shape, int gear_flag) {
		if (mDbHelper == null)
			return;
		int onetimeOtpKey_cnt = 0;
		int useqpwdtKey_cnt = 0;
		int fingerprint_cnt = 0;

		mDbHelper.Save_Connected_devinfo(
				address, dev_name, f_name, nick, user_name, user_id, thing_id, battery_status, version, update_time, icon_index, color_index, smartkey_cnt, key_cnt, onetimeOtpKey_cnt,useqpwdtKey_cnt, fingerprint_cnt,
				currentLatitude,currentLongitude, auto_open, auto_bt_onoff, p_bat_onoff, door_shape, gear_flag);
	}

	/**
	 * Does the same as the insert above, but the caller supplies every key count. It returns the
	 * adapter's result, or 0 when there is no adapter.
	 */
	public long connectedDev_savetoDB_Result(String address, String dev_name, String f_name, String nick, String user_name, String user_id, String thing_id,
											int battery_status, String version, String update_time, int icon_index,int color_index, int smartkey_cnt, int key_cnt, int onetimeOtpKey_cnt,
											int useqpwdtKey_cnt, int fingerprint_cnt, int currentLatitude,int currentLongitude, int auto_open, int auto_bt_onoff, int p_bat_onoff, int door_shape, int gear_flag) {
		if (mDbHelper == null)
			return 0;

		return mDbHelper.Save_Connected_devinfo(
				address, dev_name, f_name, nick, user_name, user_id, thing_id, battery_status, version, update_time, icon_index, color_index, smartkey_cnt, key_cnt, onetimeOtpKey_cnt,useqpwdtKey_cnt, fingerprint_cnt,
				currentLatitude,currentLongitude, auto_open, auto_bt_onoff, p_bat_onoff, door_shape, gear_flag);
	}

	/**
	 * Merges a device record keyed by thing id. If a stored row has this thing id, empty text
	 * fields are filled from it, that row is updated, and other rows at the same address are
	 * removed. Otherwise a new row is inserted and the stored rows at that address are removed.
	 * Returns the adapter's result, or 0 when nothing was written.
	 */
	public long connectedDev_updatetoDB_Result(String address, String dev_name, String f_name, String nick, String user_name, String user_id, String thing_id,
								 int battery_status, String version, String update_time, int icon_index,int color_index, int smartkey_cnt, int key_cnt,int onetimeOtpKey_cnt,
								 int useqpwdtKey_cnt, int fingerprint_cnt,int currentLatitude,int currentLongitude, int auto_open, int auto_bt_onoff, int p_bat_onoff, int door_shape) {
		if (mDbHelper == null)
			return 0;

		//  가장 최신 업데이트 (thing_id 가 동일한 것)
		Cursor alldevCursorThingID = mDbHelper.get_currentDevinfoThingID(thing_id);
		//  같은 주소는 하나로
		Cursor alldevCursorAddress = mDbHelper.get_currentDevinfoAddress( address );
		long rst = 0;
		int gear_flag = 0;
		ConnectedDevItem update_item = null;

		if(alldevCursorThingID!=null){
			alldevCursorThingID.moveToFirst();
			// Takes the first row for this thing id. When the cursor is empty the helper closes it
			// and returns null, which sends control to the insert branch.
			update_item = this.getConnectedDevItemfromCursur(alldevCursorThingID);
			if(update_item!=null){
				gear_flag = update_item.getGearUseFlag();
			}
		}


		if(alldevCursorThingID!=null && update_item!=null) {
			try {

				// Null or empty text fields keep the stored values. For example, passing nick ""
				// when the stored row has nick "Front" writes "Front".
				if( dev_name == null || dev_name.length() == 0)
					dev_name = update_item.getDevName();

				if( f_name == null || f_name.length() == 0)
					f_name = update_item.getFName();

				if( nick == null || nick.length() == 0)
					nick = update_item.getNickName();

				if( user_name == null || user_name.length() == 0)
					user_name = update_item.getUsername();

				if( user_id == null || user_id.length() == 0)
					user_id = update_item.getUserId();

				// If address or thing_id is null, or a field is still null after the fill-in,
				// nothing is written and rst stays 0.
				if (address != null && dev_name != null && f_name != null && nick != null && user_name != null && user_id != null &&  thing_id != null) {

					rst = mDbHelper.Update_Connected_devinfo(update_item, address, dev_name, f_name, nick, user_name, user_id, thing_id, battery_status, version, update_time, icon_index, color_index, smartkey_cnt, key_cnt, onetimeOtpKey_cnt, useqpwdtKey_cnt, fingerprint_cnt,
							currentLatitude, currentLongitude, auto_open, auto_bt_onoff, p_bat_onoff, door_shape);

					LogDebug.logd("DBManager", "Update_Connected_devinfo >> " + rst + "(" + (alldevCursorThingID==null?alldevCursorThingID:alldevCursorThingID.getCount()) +"/"+ (alldevCursorAddress==null?alldevCursorAddress:alldevCursorAddress.getCount()) +"/"+ update_item+")");

					// Duplicate-address rows are removed only when the update reported a non-zero
					// result.
					if(alldevCursorAddress!=null && alldevCursorAddress.getCount()!=0 && rst != 0 ){
						alldevCursorAddress.moveToFirst();
						final int count = alldevCursorAddress.getCount();
						for(int i =0; i< count; i++ ){
							ConnectedDevItem tmp_item = this.getConnectedDevItem(alldevCursorAddress);
							// Rows that pass this test are removed through deleteAllByID, which
							// also deletes their entry and user rows stored under the same id.
							if(tmp_item != null
									&& update_item.getThingId() != tmp_item.getThingId()
									&& update_item.getDBId() != tmp_item.getDBId() ) {
								LogDebug.loge("DBManager", "Update_Connected_devinfo >> " + tmp_item.getDBId() + "(" + tmp_item.getThingId() + "/" +tmp_item.getAddress() + ")");
								deleteAllByID(tmp_item.getDBId());
							}
							alldevCursorAddress.moveToNext();
						}
					}
				}
			}finally {
				if (alldevCursorThingID != null){
					alldevCursorThingID.close();
				}
				if (alldevCursorAddress != null){
					alldevCursorAddress.close();
				}
			}
		}

		else { // 최신 id 가 없어서 새로 추가하는 부분
			try {
				if(address != null && dev_name != null && f_name != null && nick != null && user_name != null && user_id != null && thing_id != null) {
					// In this branch update_item is null, so gear_flag is still 0 and the new row
					// is stored with gear use off.
					rst = mDbHelper.Save_Connected_devinfo(
							address, dev_name, f_name, nick, user_name, user_id, thing_id, battery_status, version, update_time, icon_index, color_index, smartkey_cnt, key_cnt, onetimeOtpKey_cnt, useqpwdtKey_cnt, fingerprint_cnt,
							currentLatitude, currentLongitude, auto_open, auto_bt_onoff, p_bat_onoff, door_shape, gear_flag);

					LogDebug.logd("DBManager", "Save_Connected_devinfo >> " + rst + "(" + (alldevCursorThingID==null?alldevCursorThingID:alldevCursorThingID.getCount()) +"/"+ (alldevCursorAddress==null?alldevCursorAddress:alldevCursorAddress.getCount()) +"/"+ update_item+")");

					// This removes every row the address cursor returns, with no thing id or DB id
					// test.
					if(alldevCursorAddress!=null && alldevCursorAddress.getCount()!=0 && rst != 0 ){
						alldevCursorAddress.moveToFirst();
						final int count = alldevCursorAddress.getCount();
						for(int i =0; i< count; i++ ){
							ConnectedDevItem tmp_item = this.getConnectedDevItem(alldevCursorAddress);
							if(tmp_item != null) {
								deleteAllByID(tmp_item.getDBId());
							}
							alldevCursorAddress.moveToNext();

						}
					}
				}

			} finally {
				if (alldevCursorThingID != null ) {
					alldevCursorThingID.close();
				}
				if (alldevCursorAddress != null ) {
					alldevCursorAddress.close();
				}
			}
		}

		return rst;
	}
	
	/**
	 * This notice method and the ones below pass straight to the adapter and return 0 or false
	 * when there is no adapter.
	 */
	public long Save_NoticeList_info( String key, int isread ){
		long rst = 0;
		if (mDbHelper != null){
			rst = this.mDbHelper.Save_NoticeList_info(key, isread);
		}
		
		return rst;
	}
	
	public boolean update_NoticeList( String key, int isRead ){
		boolean rst = false;
		if (mDbHelper != null){
			rst = this.mDbHelper.update_NoticeList(key, isRead);
		}
		
		return rst;
	}
	
	public int get_NoticeListIsRead( String key ){
		int rst = 0;
		if (mDbHelper != null){
			rst = this.mDbHelper.get_NoticeListIsRead(key);
		}
		
		return rst;
	}
	
	public boolean find_NoticeList( String key ){
		boolean rst = false;
		if (mDbHelper != null){
			rst = this.mDbHelper.find_NoticeList(key);
		}
		
		return rst;
	}
	
	public boolean update_GearUseFlag( long DbId, int gear_flag ){
		boolean rst = false;
		if (mDbHelper != null){
			rst = this.mDbHelper.update_GearUse(DbId, gear_flag);
		}
		
		return rst;
	}
	
	/**
	 * The parameters are passed in a different order: the adapter receives battery, auto_bt_flag,
	 * smart_key_cnt, gear_use_flag, key_cnt and then p_battery_use_flag.
	 */
	public boolean update_devinfo(int row_id, int battery, int key_cnt, int smart_key_cnt, int auto_bt_flag, int p_battery_use_flag, int gear_use_flag){
		if (mDbHelper == null)
			return false;
		return mDbHelper.update_Devinfo(row_id, battery, auto_bt_flag, smart_key_cnt, gear_use_flag, key_cnt, p_battery_use_flag);
	}
	public boolean update_AutoOpenFlag(long DbId,int auto_open){
		if (mDbHelper == null)
			return false;
		return mDbHelper.update_AutoOpen(DbId, auto_open);
	}

	public void update_devinfo(int row_id, int battery, String ble_rssi, int intent_flag, int dps_flag, int one_time, int user_del,
			int user_edit) {
		if (mDbHelper == null)
			return;
		mDbHelper.update_Devinfo(row_id, battery, ble_rssi, intent_flag, dps_flag, one_time, user_del, user_edit);
	}


	public void update_devinfo(int row_id, int battery) {
		if (mDbHelper == null)
			return;
		mDbHelper.update_Devinfo(row_id, battery);
	}

	public void update_userid(long DbId, String user_id) {
		if (mDbHelper == null)
			return;
		mDbHelper.update_user_id(DbId, user_id);
	}

	public void update_thingid(long DbId, String thing_id) {
		if (mDbHelper == null)
			return;
		mDbHelper.update_thing_id(DbId, thing_id);
	}

	public void update_icon_index(long DbId, int set_index) {
		if (mDbHelper == null)
			return;
		mDbHelper.update_icon_index(DbId, set_index);
	}

	public void update_EnterList(String addr, String new_time){
		if (mDbHelper == null)
			return;
		mDbHelper.update_EnterList(addr, new_time);
	}

	public void update_nick(long DbId, String nick, String f_name) {
		if (mDbHelper == null)
			return;
		mDbHelper.update_nick(DbId, nick, f_name);
	}

	public void update_timeinfo(int row_id, String time) {
		if (mDbHelper == null)
			return;
		mDbHelper.update_timeinfo(row_id, time);
	}

	/**
	 * Returns null when there is no adapter or no cursor. When no row matches, it returns a fresh
	 * thng with its default fields. Otherwise it fills the five key counts from the first matching
	 * row.
	 */
	public KeyGet.thng get_devkeyinfo(String thingID){
		KeyGet.thng rst = new KeyGet.thng();
		if (mDbHelper == null){
			return null;
		}
		Cursor cursor = mDbHelper.get_currentDevinfoThingID(thingID);
		if(cursor == null){
			return null;
		}
		if(cursor.getCount() == 0){
			mLoading = false;
			return rst;
		}
		cursor.moveToFirst();
		// Column to field mapping: userpwd_cnt goes to NUM, smartkey_cnt to BT, fingerprint_cnt to
		// FINGER, cardkey_cnt to CRD and onetimepwd_cnt to OTP.
		rst.numOfNUMkey = cursor.getInt(cursor.getColumnIndex("userpwd_cnt"));
		rst.numOfBTkey = cursor.getInt(cursor.getColumnIndex("smartkey_cnt"));
		rst.numOfFINGERkey = cursor.getInt(cursor.getColumnIndex("fingerprint_cnt"));
		rst.numOfCRDkey = cursor.getInt(cursor.getColumnIndex("cardkey_cnt"));
		rst.numOfOTPkey = cursor.getInt(cursor.getColumnIndex("onetimepwd_cnt"));
		cursor.close();
		return rst;
	}

	/**
	 * Linear, case-insensitive scan that keeps looking after a hit, so the last match wins. For
	 * example, with cached addresses "AA:BB" and "aa:bb", asking for "Aa:Bb" returns the second
	 * item. A null address matches nothing and gives null.
	 */
	public ConnectedDevItem getDevItemfromAddress(String address){

		if (mConnectedList == null){
			return null;
		}
		ConnectedDevItem rst = null;
		if(mConnectedList.size()>0){
			for(int i = 0; i < mConnectedList.size(); i++){
				ConnectedDevItem current_item = mConnectedList.get(i);
				if( current_item.getAddress().equalsIgnoreCase(address)){
					rst = current_item;
				}
			}
		}

		return rst;
	}




	/**
	 * Runs on whichever thread made the change. It walks backwards so that remove(i) only shifts
	 * entries that have already been visited; observers that were garbage collected are dropped
	 * here instead of being called.
	 */
	protected void notifyObservers() {
        ArrayList<WeakReference<DataSetObserver>> arr = mObservers;
        final int count = arr.size();
        for (int i=count-1; i>=0; i--) {
            DataSetObserver obj = arr.get(i).get();
            if (obj != null) {
            	obj.onChanged();
            }
            else {
            	arr.remove(i);
            }
        }
	}
}
