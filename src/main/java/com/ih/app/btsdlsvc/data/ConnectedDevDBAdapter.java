/*
 * Stores paired door-lock devices, entry and authentication logs, local user accounts and notice
 * read-state in one SQLite database through Android's SQLiteOpenHelper. The nested helper creates
 * all six tables on first use and walks older schemas forward by adding columns and tables.
 * Callers must call open() before anything else, because every query and write goes through the
 * shared mDb handle that open() sets. Most update methods match a row by its _id. Most read
 * methods return a Cursor that the caller owns and must close.
 */
package com.ih.app.btsdlsvc.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ih.app.btsdlsvc.util.LogDebug;

/**
 * A table-per-list data adapter. An instance holds one helper and one database handle, and close()
 * releases them through the helper.
 */
public class ConnectedDevDBAdapter {
    /**
     * The main device table. Every column except _id is declared not null, so an insert that
     * leaves any of them out, or passes null for one, makes SQLiteDatabase.insert fail and return
     * -1.
     */
    private static final String DATABASE_TABLE = "ConnectedDevList";
    private static final String DATABASE_CREATE = "create table if not exists " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
            + "address text not null, " + "dev_name text not null, " + "friendly_name text not null, " + "nick_name text not null,"
            + "user_name text not null," + "user_id text not null," + "thing_id text not null," + "battery_status integer not null, "
            + "version_info text not null, " + "update_time text not null, " + "icon_idx integer not null, " + "color_idx integer not null, "
            + "smartkey_cnt integer not null, " + "cardkey_cnt integer not null, "
            + "onetimepwd_cnt integer not null, " + "userpwd_cnt integer not null, " + "fingerprint_cnt integer not null, "
            + "latitudeE6 integer not null, "
            + "longitudeE6 integer not null, " + "current_address text not null, " + "auto_open integer not null, " + "auto_bt_onoff integer not null, "
            + "battery_popup integer not null, " + "door_shape integer not null, " + "gear_use integer not null);";

    /**
     * Entry log, one row per door event. send_tag is always written as 0 on insert, and enter_tag
     * holds the caller's log number.
     */
    private static final String ENTERLIST_DATABASE_TABLE = "EnterList";
    private static final String ENTERLIST_DATABASE_CREATE = "create table if not exists " + ENTERLIST_DATABASE_TABLE + " (_id integer primary key autoincrement, "
            + "enter_door_addr text not null, " + "enter_name text not null, " + "enter_time text not null, " + "enter_type integer not null, "
            + "send_tag integer not null, "
            + "enter_tag integer not null);";

    /**
     * Local account list keyed by user_id. Lookups below read only the first matching row, so a
     * duplicate user_id is hidden rather than rejected.
     */
    private static final String USERLIST_DATABASE_TABLE = "UserList";
    private static final String USERLIST_DATABASE_CREATE = "create table if not exists " + USERLIST_DATABASE_TABLE + " (_id integer primary key autoincrement, "
            + "user_id text not null, " + "user_pass text not null, " + "user_name text not null);";

    /**
     * Read-state per notice, looked up by notice_num text with is_read kept as an integer.
     */
    private static final String NOTICELIST_DATABASE_TABLE = "NoticeList";
    private static final String NOTICELIST_DATABASE_CREATE = "create table if not exists " + NOTICELIST_DATABASE_TABLE + " (_id integer primary key autoincrement, "
            + "notice_num text not null, " + "is_read integer not null);";

    /**
     * Instance log tag built from the class's canonical name. It is public, so other classes can
     * share it.
     */
    public final String TAG = ConnectedDevDBAdapter.class.getCanonicalName();

    /**
     * Has the same layout as EnterList, with certification_* columns. send_tag is again written as
     * 0 on insert.
     */
    private static final String CERTIFICATIONLIST_DATABASE_TABLE = "CertificationList";
    private static final String CERTIFICATIONLIST_DATABASE_CREATE = "create table if not exists " + CERTIFICATIONLIST_DATABASE_TABLE + " (_id integer primary key autoincrement, "
            + "certification_door_addr text not null, " + "certification_name text not null, " + "certification_time text not null, " + "certification_type integer not null, "
            + "send_tag integer not null, "
            + "certification_tag integer not null);";

    /**
     * Connection-failure log. Apart from _id, connection_fail_reserved is the only column that may
     * hold null.
     */
    private static final String CONNECTIONFAILLIST_DATABASE_TABLE = "ConnectionFailList";
    private static final String CONNECTIONFAILLIST_DATABASE_CREATE = "create table if not exists " + CONNECTIONFAILLIST_DATABASE_TABLE + " (_id integer primary key autoincrement, "
            + "connection_fail_door_addr text not null, " + "connection_fail_name text not null, " + "connection_fail_time text not null, " + "connection_fail_type integer not null, "
            + "connection_fail_count integer not null, " + "connection_fail_reserved text, " + "send_tag integer not null, " + "connection_fail_tag integer not null);";

    /**
     * File name handed to the helper. The database lives in the app's private database directory
     * under this name.
     */
    private static final String DATABASE_NAME = "DevList.db";
    /**
     * Schema version passed to SQLiteOpenHelper. Raising it makes getWritableDatabase call
     * onUpgrade with the stored version as oldVersion, so each bump needs a matching step there.
     */
    private static final int DATABASE_VERSION = 5;
    private static final int DATABASE_BEFOREPREVERSION = 3;
    /**
     * Works out to 5 - 1 = 4, the version just before the current one.
     */
    private static final int DATABASE_PREVERSION = DATABASE_VERSION - 1;

    public static final int DOORTYPE_STANDBY = 0;
    public static final int DOORTYPE_ENTER = 1;
    public static final int DOORTYPE_GETOUT = 2;
    public static final int DOORTYPE_REGISTER = 3;
    public static final int DOORTYPE_FINGERPRINT = 4;

    public static final String KEY_ROWID = "_id";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_DEVNAME = "dev_name";
    public static final String KEY_FRIENDLYNAME = "friendly_name";
    public static final String KEY_NICKNAME = "nick_name";
    public static final String KEY_USERNAME = "user_name";
    public static final String KEY_USERID = "user_id";
    public static final String KEY_THINGID = "thing_id";
    public static final String KEY_BATTERY_STATUS = "battery_status";
    public static final String KEY_VERSION_INFO = "version_info";
    public static final String KEY_UPDATE_TIME = "update_time";
    public static final String KEY_ICON_INDEX = "icon_idx";
    public static final String KEY_COLOR_INDEX = "color_idx";
    public static final String KEY_SMARTKEY_CNT = "smartkey_cnt";
    public static final String KEY_CARDKEY_CNT = "cardkey_cnt";
    public static final String KEY_ONETIMEPWD_CNT = "onetimepwd_cnt";
    public static final String KEY_USERPWD_CNT = "userpwd_cnt";
    public static final String KEY_FINGERPRINT_CNT = "fingerprint_cnt";
    public static final String KEY_ADV_UUID = "advert_uuid";

    public static final String KEY_LATITUDEE6 = "latitudeE6";
    public static final String KEY_LONGITUDEE6 = "longitudeE6";
    public static final String KEY_AUTO_OPEN_FLAG = "auto_open";
    public static final String KEY_CURRENT_ADDRESS = "current_address";
    public static final String KEY_AUTO_BT_ONOFF_FLAG = "auto_bt_onoff";
    public static final String KEY_BATTERY_POPUP = "battery_popup";
    public static final String KEY_DOOR_SHAPE = "door_shape";
    public static final String KEY_GEAR_USE_FLAG = "gear_use";

    /**
     * door_shape codes. Both are non-zero, so Update_Connected_devinfo writes them, while a
     * doorShape of 0 leaves the stored value untouched.
     */
    public static final int KEY_DOOR_RECTANGLE = 1;
    public static final int KEY_DOOR_CIRCLE = 2;


    public static final String KEY_SENDTAG = "send_tag";
    public static final String KEY_ENTERTAG = "enter_tag";
    public static final String KEY_ENTER_ADDRESS = "enter_door_addr";
    public static final String KEY_ENTERNAME = "enter_name";
    public static final String KEY_ENTERTIME = "enter_time";
    public static final String KEY_ENTERTYPE = "enter_type";

    public static final String KEY_USERPASS = "user_pass";
    public static final String KEY_NOTICE_NUM = "notice_num";
    public static final String KEY_IS_READ = "is_read";

    public static final String KEY_CERTIFICATION_DOOR_ADDR = "certification_door_addr";
    public static final String KEY_CERTIFICATION_NAME = "certification_name";
    public static final String KEY_CERTIFICATION_TIME = "certification_time";
    public static final String KEY_CERTIFICATION_TYPE = "certification_type";
    public static final String KEY_CERTIFICATION_TAG = "certification_tag";
    public static final int CERTITYPE_PWD = 1;
    public static final int CERTITYPE_CARD =2;
    public static final int CERTITYPE_SMART = 3;
    public static final int CERTITYPE_FINGERPRINT = 4;
    public static final int CERTITYPE_ONETIMEPWD = 5;
    public static final int CERTITYPE_OUT   = 8;
    public static final int CERTITYPE_ALL   = 9;
    /**
     * Codes kept in the certification_tag column via Save_CertificationList_info, while the
     * CERTITYPE values above go into certification_type.
     */
    public static final int CERTITAG_CREATE = 1;
    public static final int CERTITAG_DELETE = 2;
    public static final int CERTITAG_DELETE_ALL = 3;
    public static final int CERTITAG_DELETE_USE = 4;

    /**
     * Context kept for building the helper lazily in open().
     */
    private final Context mCtx;

    /**
     * Created on the first open() and reused by later ones, so repeated open() calls share one
     * helper.
     */
    private DatabaseHelper mDbHelper=null;
    /**
     * Writable handle set by open(). close() does not reset it to null, and callers outside this
     * class may use it directly.
     */
    public SQLiteDatabase mDb=null;

    /**
     * Opens DevList.db at DATABASE_VERSION. Android calls onCreate or onUpgrade from inside
     * getWritableDatabase, before open() gets the handle back.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Passing a null cursor factory makes queries return the default SQLiteCursor.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file has no stored version yet. Each statement uses create
         * table if not exists, so it can also be replayed from onUpgrade to add tables that are
         * missing.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            LogDebug.logi("DatabaseHelper", "[onCreate] DatabaseHelper");
            db.execSQL(DATABASE_CREATE);
            db.execSQL(ENTERLIST_DATABASE_CREATE);
            db.execSQL(USERLIST_DATABASE_CREATE);
            db.execSQL(NOTICELIST_DATABASE_CREATE);
            db.execSQL(CERTIFICATIONLIST_DATABASE_CREATE);
            db.execSQL(CONNECTIONFAILLIST_DATABASE_CREATE);
        }

        /**
         * Brings an older schema to the current one and then replays onCreate. That replay adds
         * EnterList, UserList, NoticeList and the other tables when they do not exist yet, and
         * does nothing to tables that already exist.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogDebug.logi("DatabaseHelper", "[onUpgrade] DatabaseHelper (" + oldVersion + newVersion + ")");
            // Steps run only when moving up to exactly DATABASE_VERSION. A call with any other
            // newVersion goes straight to the onCreate replay.
            if (oldVersion < DATABASE_VERSION && newVersion == DATABASE_VERSION) {
                // Traced cases: an oldVersion of 3 runs updatefrom3to4 and then updatefrom4to5,
                // while an oldVersion of 4 runs only updatefrom4to5. The boolean results are not
                // checked, so a failed step still falls through to onCreate.
                if (oldVersion <= 3) updatefrom3to4(db);
                updatefrom4to5(db);
            }

            // Create any tables that are still missing after the upgrade.
            onCreate(db);
        }
    }

    public ConnectedDevDBAdapter(Context aContext) {
        mCtx = aContext;
    }

    /**
     * ALTER statements for the 3 to 4 step. The added columns have no not null clause, unlike the
     * same columns in DATABASE_CREATE, so rows carried over from version 3 hold null in them.
     */
    private static final String TABLE_MAIN_UPGRADE_3_4_1 = "ALTER TABLE ConnectedDevList ADD Column onetimepwd_cnt integer";
    private static final String TABLE_MAIN_UPGRADE_3_4_2 = "ALTER TABLE ConnectedDevList ADD Column userpwd_cnt integer";
    private static final String TABLE_MAIN_UPGRADE_3_4_3 = "ALTER TABLE ConnectedDevList ADD Column fingerprint_cnt integer";

    private static final String TABLE_MAIN_UPGRADE_3_4_4 = "ALTER TABLE ConnectedDevList ADD Column door_shape integer";

    /**
     * The 3 to 4 step also widens EnterList with the enter_type and send_tag columns.
     */
    private static final String TABLE_MAIN_UPGRADE_3_4_6 = "ALTER TABLE EnterList ADD Column enter_type integer";
    private static final String TABLE_MAIN_UPGRADE_3_4_7 = "ALTER TABLE EnterList ADD Column send_tag integer";

    /**
     * The only column added by the 4 to 5 step.
     */
    private static final String TABLE_MAIN_UPGRADE_4_5_1 = "ALTER TABLE ConnectedDevList ADD Column gear_use integer";

    /**
     * Runs the ALTERs in order, then creates CertificationList. If one statement throws, for
     * example because a column already exists, the later statements are skipped, the stack trace
     * is printed and false is returned.
     */
    private static boolean updatefrom3to4(SQLiteDatabase db) {
        try {
            db.execSQL(TABLE_MAIN_UPGRADE_3_4_1);
            db.execSQL(TABLE_MAIN_UPGRADE_3_4_2);
            db.execSQL(TABLE_MAIN_UPGRADE_3_4_3);
            db.execSQL(TABLE_MAIN_UPGRADE_3_4_4);
            db.execSQL(TABLE_MAIN_UPGRADE_3_4_6);
            db.execSQL(TABLE_MAIN_UPGRADE_3_4_7);
            // Creates CertificationList during the 3 to 4 step. Running it again in the onCreate
            // replay is harmless because of if not exists.
            db.execSQL(CERTIFICATIONLIST_DATABASE_CREATE);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds gear_use and creates ConnectionFailList. If the ALTER fails, the table is not created
     * here, but the onCreate replay in onUpgrade still creates it.
     */
    private static boolean updatefrom4to5(SQLiteDatabase db) {
        try {
            db.execSQL(TABLE_MAIN_UPGRADE_4_5_1);
            db.execSQL(CONNECTIONFAILLIST_DATABASE_CREATE);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }



    /**
     * Returns this on success, so a caller can chain calls as new
     * ConnectedDevDBAdapter(ctx).open(). On any exception it closes the helper and returns null,
     * so callers must check for null before using the adapter.
     */
    public ConnectedDevDBAdapter open() {
        ConnectedDevDBAdapter _this = null;
        try {
            // The helper is built once and then reused, which keeps one SQLiteOpenHelper per
            // adapter across open() and close() cycles.
            if (mDbHelper == null) {
                mDbHelper = new DatabaseHelper(mCtx);
            }

            if (mDbHelper == null) {
                return null;
            }

            // Opens the file or creates it, running onCreate or onUpgrade as needed. A disk or
            // permission failure throws here and is handled by the catch below.
            mDb = mDbHelper.getWritableDatabase();

            LogDebug.loge(TAG, "[open] " + mDb.getVersion());

            if (mDb == null) {
                LogDebug.loge(TAG, "mDb == null");
                close();
            } else {
                LogDebug.logi(TAG, "mDb " + mDb.toString());
                _this = this;
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            _this = null;
        }

        return _this;
    }

    /**
     * Closes the database through the helper. The helper and mDb references are kept, so a later
     * open() reuses the same helper to reopen the file.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        } else {
            LogDebug.loge(TAG, "mDbHelper == null");
        }
    }



    /**
     * Inserts a new device row and returns the new _id, or -1 if SQLite rejects it, for example
     * when a String argument is null and breaks a not null column. It returns 0 when open() has
     * not set mDb.
     */
    public long Save_Connected_devinfo(String deviceAddr, String dev_Name, String friendly_name, String nick_Name, String user_Name, String user_Id, String thingId,
                                       int batterystatus, String versioninfo, String updatetime, int iconindex, int colorindex, int smartkey_cnt, int cardkey_cnt, int onetimepwd_cnt, int userpwd_cnt, int fingerprint_cnt,
                                       int latitudeE6, int longitudeE6, int autoOpenFlag, int autoBleOnOffFlag, int batteryPopup, int doorShape, int gearUse) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ADDRESS, deviceAddr);
        initialValues.put(KEY_DEVNAME, dev_Name);
        initialValues.put(KEY_FRIENDLYNAME, friendly_name);
        initialValues.put(KEY_NICKNAME, nick_Name);
        initialValues.put(KEY_USERNAME, user_Name);
        initialValues.put(KEY_USERID, user_Id);
        initialValues.put(KEY_THINGID, thingId);
        LogDebug.logd("DB", nick_Name + ":" + user_Name + ":" + user_Id + ":" + thingId);
        initialValues.put(KEY_BATTERY_STATUS, batterystatus);
        initialValues.put(KEY_VERSION_INFO, versioninfo);
        initialValues.put(KEY_UPDATE_TIME, updatetime);
        initialValues.put(KEY_ICON_INDEX, iconindex);
        initialValues.put(KEY_COLOR_INDEX, colorindex);

        initialValues.put(KEY_SMARTKEY_CNT, smartkey_cnt);
        initialValues.put(KEY_CARDKEY_CNT, cardkey_cnt);
        initialValues.put(KEY_ONETIMEPWD_CNT, onetimepwd_cnt);
        initialValues.put(KEY_USERPWD_CNT, userpwd_cnt);
        initialValues.put(KEY_FINGERPRINT_CNT, fingerprint_cnt);

        initialValues.put(KEY_LATITUDEE6, latitudeE6);
        initialValues.put(KEY_LONGITUDEE6, longitudeE6);
        // current_address always starts empty. update_DevGPSCurrentAddress fills it in later.
        initialValues.put(KEY_CURRENT_ADDRESS, "");
        initialValues.put(KEY_AUTO_OPEN_FLAG, autoOpenFlag);
        initialValues.put(KEY_AUTO_BT_ONOFF_FLAG, autoBleOnOffFlag);
        initialValues.put(KEY_BATTERY_POPUP, batteryPopup);
        initialValues.put(KEY_DOOR_SHAPE, doorShape);
        initialValues.put(KEY_GEAR_USE_FLAG, gearUse);
        long result = 0;

        // Without a handle no insert happens and 0 comes back. Callers cannot tell this apart from
        // a real _id because they only see a number.
        if (mDb != null) {
            result = mDb.insert(DATABASE_TABLE, null, initialValues);
        }

        return result;
    }


    /**
     * Overwrites battery, version and all five credential counts for the row whose _id equals
     * reference. It returns true only if at least one row changed, so an unknown id gives false.
     * Like the other unguarded methods, it needs a successful open() first.
     */
    public boolean update_Devinfo(long reference, int battery_status, String version_info, int smartkey_cnt, int cardkey_cnt, int onetimepwd_cnt, int userpwd_cnt, int fingerprint_cnt) {
        ContentValues args = new ContentValues();
        args.put(KEY_BATTERY_STATUS, battery_status);
        args.put(KEY_VERSION_INFO, version_info);

        args.put(KEY_SMARTKEY_CNT, smartkey_cnt);
        args.put(KEY_CARDKEY_CNT, cardkey_cnt);
        args.put(KEY_ONETIMEPWD_CNT, onetimepwd_cnt);
        args.put(KEY_USERPWD_CNT, userpwd_cnt);
        args.put(KEY_FINGERPRINT_CNT, fingerprint_cnt);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    /**
     * Does the same as the overload above but leaves version_info as it is.
     */
    public boolean update_Devinfo(long reference, int battery_status, int smartkey_cnt, int cardkey_cnt, int onetimepwd_cnt, int userpwd_cnt, int fingerprint_cnt) {
        ContentValues args = new ContentValues();
        args.put(KEY_BATTERY_STATUS, battery_status);

        args.put(KEY_SMARTKEY_CNT, smartkey_cnt);
        args.put(KEY_CARDKEY_CNT, cardkey_cnt);
        args.put(KEY_ONETIMEPWD_CNT, onetimepwd_cnt);
        args.put(KEY_USERPWD_CNT, userpwd_cnt);
        args.put(KEY_FINGERPRINT_CNT, fingerprint_cnt);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    /**
     * Updates only battery, version and the smart and card key counts. The one-time, user-password
     * and fingerprint counts keep their stored values.
     */
    public boolean update_Devinfo(long reference, int battery_status, String version_info, int smartkey_cnt, int cardkey_cnt) {
        ContentValues args = new ContentValues();
        args.put(KEY_BATTERY_STATUS, battery_status);
        args.put(KEY_VERSION_INFO, version_info);
        args.put(KEY_SMARTKEY_CNT, smartkey_cnt);
        args.put(KEY_CARDKEY_CNT, cardkey_cnt);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    /**
     * Sets only battery_status on the row whose _id equals reference.
     */
    public boolean update_Devinfo(long reference, int battery_status) {
        ContentValues args = new ContentValues();
        args.put(KEY_BATTERY_STATUS, battery_status);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    /**
     * Rewrites the dev_name column for one row.
     */
    public boolean update_devModelName(long reference, String devModelName) {
        ContentValues args = new ContentValues();
        args.put(KEY_DEVNAME, devModelName);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;

    }

    /**
     * Any tagtype other than the two handled leaves args empty, and SQLiteDatabase.update rejects
     * empty values by throwing IllegalArgumentException instead of returning false.
     */
    public boolean update_TagCount(long reference, int tagtype, int count) {
        ContentValues args = new ContentValues();

        // 20: smart key, 10: card key
        if (tagtype == 20) {
            args.put("smartkey_cnt", count);
        } else if (tagtype == 10) {
            args.put("cardkey_cnt", count);
        }

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    /**
     * Replaces thing_id, which is the key that get_currentDevinfoThingID searches by.
     */
    public boolean update_thing_id(long reference, String thingid) {
        ContentValues args = new ContentValues();
        args.put(KEY_THINGID, thingid);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    /**
     * Logs the number of changed rows with the flag and id. The result is true only when the row
     * exists.
     */
    public boolean update_AutoOpen(long reference, int autoOpenflag) {
        ContentValues args = new ContentValues();
        args.put(KEY_AUTO_OPEN_FLAG, autoOpenflag);
        int result = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null);
        LogDebug.logd(TAG, "[update_AutoOpen] CommonUtil resutl : " + result + "/" + autoOpenflag + "/ " + reference);

        return result > 0;
    }

    public boolean update_AutoBT_OnOff(long reference, int autoBleflag) {
        ContentValues args = new ContentValues();
        args.put(KEY_AUTO_BT_ONOFF_FLAG, autoBleflag);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    /**
     * Stores coordinates as integers, which the E6 column names suggest are degrees scaled by one
     * million.
     */
    public boolean update_DevGPSinfo(long reference, int latitudeE6, int longitudeE6) {
        ContentValues args = new ContentValues();
        args.put(KEY_LATITUDEE6, latitudeE6);
        args.put(KEY_LONGITUDEE6, longitudeE6);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    public boolean update_battery_popup(long reference, int battery_popup) {
        ContentValues args = new ContentValues();
        args.put(KEY_BATTERY_POPUP, battery_popup);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;

    }

    /**
     * Writes gear_use, a column that exists only after the 4 to 5 step or a fresh onCreate.
     */
    public boolean update_GearUse(long reference, int GearUse) {
        ContentValues args = new ContentValues();
        args.put(KEY_GEAR_USE_FLAG, GearUse);
        int result = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null);
        LogDebug.logd(TAG, "[update_GearUse] CommonUtil resutl : " + result + "/" + GearUse + "/ " + reference);
        return result > 0;
    }

    /**
     * Fills the current_address column that both the insert and the full update reset to an empty
     * string.
     */
    public boolean update_DevGPSCurrentAddress(long reference, String currentAddress) {
        ContentValues args = new ContentValues();
        args.put(KEY_CURRENT_ADDRESS, currentAddress);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;

    }

    /**
     * update_time is stored as text, so its format is whatever the caller passes in.
     */
    public boolean update_timeinfo(long reference, String updateTime) {
        ContentValues args = new ContentValues();
        args.put(KEY_UPDATE_TIME, updateTime);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    /**
     * Changes only icon_idx. color_idx is set only by the insert and by the full update.
     */
    public boolean update_icon_index(long reference, int iconIndex) {
        ContentValues args = new ContentValues();
        args.put(KEY_ICON_INDEX, iconIndex);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    /**
     * Sets version_info alone, with no empty-string check, unlike Update_Connected_devinfo.
     */
    public boolean update_Verinfo(long reference, String versionInfo) {
        ContentValues args = new ContentValues();
        args.put(KEY_VERSION_INFO, versionInfo);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    /**
     * Writes both name columns and throws away the affected-row count, so the caller cannot tell
     * whether the _id matched any row.
     */
    public void update_nick(long reference, String nickName, String userName) {
        ContentValues args = new ContentValues();
        args.put(KEY_USERNAME, userName);
        args.put(KEY_NICKNAME, nickName);

        mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null);

    }

    /**
     * Replaces user_id for one device row. This is the device table's column, not UserList.
     */
    public boolean update_user_id(long reference, String user_id) {
        ContentValues args = new ContentValues();
        args.put(KEY_USERID, user_id);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + reference, null) > 0;
    }

    /**
     * Rewrites an existing row found by connectedDevItem.getDBId(). The address parameter is never
     * written, and gear_use is left alone. Several fields follow keep-if-empty rules, and the
     * return value is the number of rows changed, or 0 when mDb is null.
     */
    public long Update_Connected_devinfo(ConnectedDevItem connectedDevItem,
                                         String deviceAddr, String dev_Name, String friendly_name, String nick_Name,
                                         String user_Name, String user_Id, String thingId, int batterystatus,
                                         String versioninfo, String updatetime, int iconindex, int colorindex,
                                         int smartkey_cnt, int cardkey_cnt, int onetimepwd_cnt,
                                         int userpwd_cnt, int fingerprint_cnt,
                                         int latitudeE6, int longitudeE6,
                                         int autoOpenFlag, int autoBleOnOffFlag,
                                         int batteryPopup, int doorShape) {
        ContentValues args = new ContentValues();
        args.put(KEY_DEVNAME, dev_Name);
        args.put(KEY_FRIENDLYNAME, friendly_name);
        args.put(KEY_NICKNAME, nick_Name);
        args.put(KEY_USERNAME, user_Name);
        args.put(KEY_USERID, user_Id);
        args.put(KEY_THINGID, thingId);
        LogDebug.logd("DB", nick_Name + ":" + user_Name + ":" + user_Id + ":" + thingId);
        // A battery status of 0 leaves the stored value in place, and likewise a null or empty
        // version string.
        if (batterystatus != 0)
            args.put(KEY_BATTERY_STATUS, batterystatus);
        if (versioninfo != null && versioninfo.length() > 0)
            args.put(KEY_VERSION_INFO, versioninfo);
        args.put(KEY_UPDATE_TIME, updatetime);
        args.put(KEY_ICON_INDEX, iconindex);
        args.put(KEY_COLOR_INDEX, colorindex);

        // A stored non-zero count is only overwritten by a non-zero value
        if (connectedDevItem.getSmartkeyCnt() != 0) {
            if (smartkey_cnt != 0) {
                args.put(KEY_SMARTKEY_CNT, smartkey_cnt);
            }
        } else
            args.put(KEY_SMARTKEY_CNT, smartkey_cnt);

        // Example: with 2 card keys stored, an incoming 0 leaves the column at 2 and an incoming 3
        // writes 3. With 0 stored, any incoming value, 0 included, is written.
        if (connectedDevItem.getCarkeyCnt() != 0) {
            if (cardkey_cnt != 0) {
                args.put(KEY_CARDKEY_CNT, cardkey_cnt);
            }
        } else
            args.put(KEY_CARDKEY_CNT, cardkey_cnt);

        if (connectedDevItem.getOnetimepwdCnt() != 0) {
            if (onetimepwd_cnt != 0) {
                args.put(KEY_ONETIMEPWD_CNT, onetimepwd_cnt);
            }
        } else
            args.put(KEY_ONETIMEPWD_CNT, onetimepwd_cnt);

        if (connectedDevItem.getUserpwdCnt() != 0) {
            if (userpwd_cnt != 0) {
                args.put(KEY_USERPWD_CNT, userpwd_cnt);
            }
        } else
            args.put(KEY_USERPWD_CNT, userpwd_cnt);

        if (connectedDevItem.getFingerprintCnt() != 0) {
            if (fingerprint_cnt != 0) {
                args.put(KEY_FINGERPRINT_CNT, fingerprint_cnt);
            }
        } else
            args.put(KEY_FINGERPRINT_CNT, fingerprint_cnt);

        args.put(KEY_LATITUDEE6, latitudeE6);
        args.put(KEY_LONGITUDEE6, longitudeE6);
        args.put(KEY_CURRENT_ADDRESS, "");
        args.put(KEY_AUTO_OPEN_FLAG, autoOpenFlag);
        args.put(KEY_AUTO_BT_ONOFF_FLAG, autoBleOnOffFlag);
        // battery_popup follows the same keep-non-zero rule as the counts.
        if (connectedDevItem.getBatteryPopup() != 0) {
            if (batteryPopup != 0) {
                args.put(KEY_BATTERY_POPUP, batteryPopup);
            }
        } else
            args.put(KEY_BATTERY_POPUP, batteryPopup);

        // A doorShape of 0 never clears the stored shape. Only the non-zero values, such as
        // KEY_DOOR_RECTANGLE or KEY_DOOR_CIRCLE, are written.
        if (doorShape != 0) {
            args.put(KEY_DOOR_SHAPE, doorShape);
        }

        long result = 0;
        // The row is chosen by the item's stored database id, not by deviceAddr. An id that no row
        // has leads to a result of 0.
        long id = connectedDevItem.getDBId();

        if (mDb != null) {
            result = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + id, null);
        }
        return result;
    }

    /**
     * Uses enter type 3, the same number as DOORTYPE_REGISTER, when the caller gives no type.
     */
    public long Save_EnterList_info(String deviceAddr, String name, String time, int lognum) {
        return Save_EnterList_info(deviceAddr, name, time, 3, lognum);
    }

    /**
     * Appends one log row and returns its _id, or -1 on a constraint failure such as a null name
     * or time. send_tag always starts at 0.
     */
    public long Save_EnterList_info(String deviceAddr, String name, String time, int enterType, int lognum) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ENTER_ADDRESS, deviceAddr);
        initialValues.put(KEY_ENTERNAME, name);
        initialValues.put(KEY_ENTERTIME, time);
        initialValues.put(KEY_ENTERTYPE, enterType);
        initialValues.put(KEY_ENTERTAG, lognum);
        initialValues.put(KEY_SENDTAG, 0);
        long vlaue = mDb.insert(ENTERLIST_DATABASE_TABLE, null, initialValues);
        return vlaue;
    }

    /**
     * Renames every log entry for a door address at once. The result is true if at least one row
     * matched.
     */
    public boolean update_EnterList(String deviceAddr, String name) {
        ContentValues args = new ContentValues();
        args.put(KEY_ENTERNAME, name);
        return mDb.update(ENTERLIST_DATABASE_TABLE, args, KEY_ENTER_ADDRESS + "=?", new String[]{String.valueOf(deviceAddr)}) > 0;
    }

    // delete
    public boolean EnterList_deleteALL() {
        // Deletes every row. It returns false both when the table was already empty and when
        // open() has not set mDb.
        if (mDb != null)
            return mDb.delete(ENTERLIST_DATABASE_TABLE, null, null) > 0;
        return false;
    }

    /**
     * Removes one log row by _id and returns true only if that row existed.
     */
    public boolean EnterList_deleteID(long _ID) {
        return mDb.delete(ENTERLIST_DATABASE_TABLE, KEY_ROWID + "=" + _ID, null) > 0;
    }

    /**
     * Clears the whole log for one door address, bound as a parameter.
     */
    public boolean EnterList_deleteDoor(String deviceAddr) {
        return mDb.delete(ENTERLIST_DATABASE_TABLE, KEY_ENTER_ADDRESS + "=?", new String[]{deviceAddr}) > 0;
    }

    // read
    public Cursor EnterList_timefetch(String time) {
        // Exact text match on enter_time, so the time string must be formatted just as it was when
        // stored.
        Cursor mCursor = mDb.query(ENTERLIST_DATABASE_TABLE, new String[]{KEY_ROWID, KEY_ENTER_ADDRESS,
                        KEY_ENTERNAME, KEY_ENTERTIME, KEY_ENTERTYPE, KEY_ENTERTAG, KEY_SENDTAG}, KEY_ENTERTIME + "=?",
                new String[]{time}, null, null, null);
        return mCursor;
    }

    /**
     * Sorts by enter_time as text in descending order. That ordering is chronological only if the
     * stored time strings sort lexically, such as zero-padded year-first timestamps.
     */
    public Cursor EnterList_fetchAll() {
        return mDb.query(ENTERLIST_DATABASE_TABLE, new String[]{KEY_ROWID, KEY_ENTER_ADDRESS,
                        KEY_ENTERNAME, KEY_ENTERTIME, KEY_ENTERTYPE, KEY_ENTERTAG, KEY_SENDTAG}, null, null, null,
                null, KEY_ENTERTIME + " DESC");
    }

    /**
     * Returns the same columns and order as EnterList_fetchAll, limited to one door address.
     */
    public Cursor EnterList_DoorfetchAll(String deviceAddr) {
        return mDb.query(ENTERLIST_DATABASE_TABLE, new String[]{KEY_ROWID, KEY_ENTER_ADDRESS,
                        KEY_ENTERNAME, KEY_ENTERTIME, KEY_ENTERTYPE, KEY_ENTERTAG, KEY_SENDTAG}, KEY_ENTER_ADDRESS + "=?",
                new String[]{deviceAddr}, null, null, KEY_ENTERTIME + " DESC");
    }

    // certification list
    public long Save_CertificationList_info(String doorAddr, String name, String time, int certitype, int certitag) {
        // Appends a certification event with a CERTITYPE value in certification_type and a
        // CERTITAG value in certification_tag. It returns the new _id, or -1 on failure.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CERTIFICATION_DOOR_ADDR, doorAddr);
        initialValues.put(KEY_CERTIFICATION_NAME, name);
        initialValues.put(KEY_CERTIFICATION_TIME, time);
        initialValues.put(KEY_CERTIFICATION_TYPE, certitype);
        initialValues.put(KEY_SENDTAG, 0);
        initialValues.put(KEY_CERTIFICATION_TAG, certitag);
        long vlaue = mDb.insert(CERTIFICATIONLIST_DATABASE_TABLE, null, initialValues);
        return vlaue;
    }

    // delete
    public boolean CertificationList_deleteID(long _ID) {
        // Removes one certification row by _id and returns true only if the row existed.
        return mDb.delete(CERTIFICATIONLIST_DATABASE_TABLE, KEY_ROWID + "=" + _ID, null) > 0;
    }

    // read
    public Cursor CertificationList_DoorfetchAll(String deviceAddr) {
        // Lists one door's certification events, newest first by text comparison of
        // certification_time.
        return mDb.query(CERTIFICATIONLIST_DATABASE_TABLE, new String[]{KEY_ROWID, KEY_CERTIFICATION_DOOR_ADDR,
                        KEY_CERTIFICATION_NAME, KEY_CERTIFICATION_TIME, KEY_CERTIFICATION_TYPE, KEY_CERTIFICATION_TAG, KEY_SENDTAG}, KEY_CERTIFICATION_DOOR_ADDR + "=?",
                new String[]{deviceAddr}, null, null, KEY_CERTIFICATION_TIME + " DESC");
    }

    /**
     * Inserts without checking for an existing notice_num, so callers use find_NoticeList first to
     * avoid duplicate rows.
     */
    public long Save_NoticeList_info(String notice_num, int is_read) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NOTICE_NUM, notice_num);
        initialValues.put(KEY_IS_READ, is_read);
        long vlaue = mDb.insert(NOTICELIST_DATABASE_TABLE, null, initialValues);
        return vlaue;
    }

    /**
     * Matches by notice_num, so when duplicates exist every matching row gets the new is_read
     * value.
     */
    public boolean update_NoticeList(String notice_num, int is_read) {
        ContentValues args = new ContentValues();
        args.put(KEY_IS_READ, is_read);
        return mDb.update(NOTICELIST_DATABASE_TABLE, args, KEY_NOTICE_NUM + "=?", new String[]{String.valueOf(notice_num)}) > 0;
    }

    /**
     * Gives true if at least one row has this notice_num. It needs only the row count, so it never
     * moves the cursor.
     */
    public boolean find_NoticeList(String notice_num) {

        boolean result = false;
        String[] columns = new String[]{KEY_NOTICE_NUM, KEY_IS_READ};

        String whereClause = KEY_NOTICE_NUM + "=?";
        String[] whereArgs = {notice_num};

        Cursor c = mDb.query(
                NOTICELIST_DATABASE_TABLE, columns, whereClause, whereArgs, null, null, null);
        int numRows = c.getCount();

        if (numRows > 0)
            result = true;
        else
            result = false;

        c.close();
        return result;
    }

    /**
     * Returns the is_read value of the first matching row, or 0 when none matches. An unknown
     * notice therefore reads the same as a stored 0.
     */
    public int get_NoticeListIsRead(String notice_num) {

        int result = 0;
        String[] columns = new String[]{KEY_NOTICE_NUM, KEY_IS_READ};

        String whereClause = KEY_NOTICE_NUM + "=?";
        String[] whereArgs = {notice_num};

        Cursor c = mDb.query(
                NOTICELIST_DATABASE_TABLE, columns, whereClause, whereArgs, null, null, null);

        // moveToFirst on an empty cursor just returns false. The getCount check below keeps getInt
        // from being called in that case.
        c.moveToFirst();

        int numRows = c.getCount();
        if (numRows > 0)
            result = c.getInt(c.getColumnIndex(KEY_IS_READ));
        else
            result = 0;

        c.close();
        return result;
    }

    // delete SmartKey
    public boolean deleteID(long _ID) {
        // Removes one device row by _id. Log rows that share its address stay in place.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + _ID, null) > 0;
    }

    /**
     * Empties the device table. It returns false when the table had no rows or mDb is null.
     */
    public boolean deleteALL() {
        if (mDb != null)
            return mDb.delete(DATABASE_TABLE, null, null) > 0;
        return false;
    }

    // read SmartKey
    public Cursor fetchAll() {
        // Returns every device row without a sort order. door_shape is not among the columns
        // fetched here, while get_currentDevinfoThingID does return it.
        return mDb.query(DATABASE_TABLE,
                new String[]{KEY_ROWID, KEY_ADDRESS, KEY_DEVNAME,
                        KEY_FRIENDLYNAME, KEY_NICKNAME, KEY_USERNAME, KEY_USERID, KEY_THINGID, KEY_BATTERY_STATUS, KEY_VERSION_INFO,
                        KEY_UPDATE_TIME, KEY_ICON_INDEX, KEY_COLOR_INDEX, KEY_SMARTKEY_CNT, KEY_CARDKEY_CNT,
                        KEY_ONETIMEPWD_CNT, KEY_USERPWD_CNT, KEY_FINGERPRINT_CNT,
                        KEY_LATITUDEE6, KEY_LONGITUDEE6,
                        KEY_CURRENT_ADDRESS, KEY_AUTO_OPEN_FLAG, KEY_AUTO_BT_ONOFF_FLAG,
                        KEY_BATTERY_POPUP, KEY_GEAR_USE_FLAG},
                null, null, null, null, null);
    }

    /**
     * Runs a DISTINCT query for one address and leaves the cursor on its first row. When nothing
     * matches, moveToFirst fails and the cursor sits before the first row, so callers should check
     * getCount.
     */
    public Cursor fetchAddress(String deviceAddr) {
        Cursor cursor = mDb.query(true,
                DATABASE_TABLE,
                new String[]{KEY_ROWID, KEY_ADDRESS, KEY_DEVNAME, KEY_FRIENDLYNAME},
                KEY_ADDRESS + "=?", new String[]{String.valueOf(deviceAddr)},
                null, null, null, null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Does not move the cursor, so callers must call moveToFirst before reading. Calling getCount
     * in the log line runs the query right away.
     */
    public Cursor get_currentDevinfoAddress(String deviceAddr) {
        Cursor cursor = mDb.query(
                DATABASE_TABLE,
                new String[]{KEY_ROWID, KEY_ADDRESS, KEY_THINGID,
                        KEY_BATTERY_STATUS, KEY_VERSION_INFO, KEY_UPDATE_TIME,
                        KEY_ICON_INDEX, KEY_COLOR_INDEX},
                KEY_ADDRESS + "=?", new String[]{deviceAddr},
                null, null, null);
        LogDebug.logd(TAG, "[get_currentDevinfoAddress] [" + deviceAddr + "] (" + cursor.getCount() + ") ");
        return cursor;
    }

    /**
     * Finds devices by thing_id and returns the credential counts and door_shape. As above, the
     * cursor comes back unpositioned and the caller closes it.
     */
    public Cursor get_currentDevinfoThingID(String thing_id) {
        Cursor cursor = mDb.query(
                DATABASE_TABLE, new String[]{KEY_ROWID, KEY_ADDRESS, KEY_DEVNAME,
                        KEY_THINGID, KEY_BATTERY_STATUS,
                        KEY_VERSION_INFO, KEY_USERPWD_CNT, KEY_CARDKEY_CNT, KEY_SMARTKEY_CNT,
                        KEY_FINGERPRINT_CNT, KEY_ONETIMEPWD_CNT, KEY_DOOR_SHAPE},
                KEY_THINGID + "=?", new String[]{thing_id},
                null, null, null);
        LogDebug.logd(TAG, "[get_currentDevinfoThingID] [" + thing_id + "] (" + cursor.getCount() + ")  ");
        return cursor;
    }

    /**
     * The nickname argument is accepted, but only id, password and name are stored, the same as in
     * the three-argument overload.
     */
    public long Save_UserList_info(String id, String userPass, String name, String nickname) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USERID, id);
        initialValues.put(KEY_USERPASS, userPass);
        initialValues.put(KEY_USERNAME, name);

        long vlaue = mDb.insert(USERLIST_DATABASE_TABLE, null, initialValues);

        return vlaue;
    }

    /**
     * Inserts a user row with all three text columns. A null in any of them makes the insert
     * return -1.
     */
    public long Save_UserList_info(String id, String userPass, String name) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USERID, id);
        initialValues.put(KEY_USERPASS, userPass);
        initialValues.put(KEY_USERNAME, name);

        long vlaue = mDb.insert(USERLIST_DATABASE_TABLE, null, initialValues);
        return vlaue;
    }

    // delete UserList
    public boolean UserList_deleteID(long _ID) {
        // Removes one account by row _id, not by user_id.
        return mDb.delete(USERLIST_DATABASE_TABLE, KEY_ROWID + "=" + _ID, null) > 0;
    }

    /**
     * Deletes all accounts and returns false if the table was already empty or mDb is null.
     */
    public boolean UserList_deleteALL() {
        if (mDb != null)
            return mDb.delete(USERLIST_DATABASE_TABLE, null, null) > 0;
        return false;
    }

    // read UserList
    public Cursor UserList_fetchAll() {
        // Returns id, password and name for every account, with no sort order.
        return mDb.query(USERLIST_DATABASE_TABLE, new String[]{KEY_ROWID, KEY_USERID, KEY_USERPASS, KEY_USERNAME}, null, null, null, null,
                null);
    }

    /**
     * Returns the user_id of whichever row SQLite yields first, with no sort order, or null when
     * the table is empty.
     */
    public String UserList_getID() {
        String resutl = null;
        String[] columns = new String[]{KEY_ROWID, KEY_USERID, KEY_USERPASS};

        Cursor c = mDb.query(
                USERLIST_DATABASE_TABLE, columns, null, null, null, null, null);
        c.moveToFirst();

        int numRows = c.getCount();
        if (numRows > 0)
            resutl = c.getString(c.getColumnIndex(KEY_USERID));
        else
            resutl = null;

        c.close();
        return resutl;
    }

    /**
     * Gives the name stored for userId on the first matching row, or null when there is no match.
     */
    public String UserList_getName(String userId) {
        String resutl = null;
        String[] columns = new String[]{KEY_ROWID, KEY_USERID, KEY_USERNAME};
        String whereClause = KEY_USERID + "=?";
        String[] whereArgs = {userId};

        Cursor c = mDb.query(
                USERLIST_DATABASE_TABLE, columns, whereClause, whereArgs, null, null, null);
        c.moveToFirst();

        int numRows = c.getCount();
        if (numRows > 0)
            resutl = c.getString(c.getColumnIndex(KEY_USERNAME));
        else
            resutl = null;

        c.close();
        return resutl;

    }

    /**
     * Gives the stored password text for userId, or null if that account is absent.
     */
    public String UserList_getPass(String userId) {
        String resutl = null;
        String[] columns = new String[]{KEY_ROWID, KEY_USERID, KEY_USERPASS};
        String whereClause = KEY_USERID + "=?";
        String[] whereArgs = {userId};

        Cursor c = mDb.query(
                USERLIST_DATABASE_TABLE, columns, whereClause, whereArgs, null, null, null);
        c.moveToFirst();

        int numRows = c.getCount();
        if (numRows > 0)
            resutl = c.getString(c.getColumnIndex(KEY_USERPASS));
        else
            resutl = null;

        c.close();
        return resutl;

    }

    /**
     * Changes the password on every row with this user_id and ignores how many rows changed.
     */
    public void UserList_setChangePass(String userId, String newPass) {
        ContentValues args = new ContentValues();
        args.put(KEY_USERPASS, newPass);
        mDb.update(USERLIST_DATABASE_TABLE, args, KEY_USERID + "=?", new String[]{String.valueOf(userId)});
    }

    /**
     * Checks whether an account exists by counting matches. It stays true even if duplicates
     * exist.
     */
    public boolean UserList_findID(String userId) {
        boolean resutl = false;
        String[] columns = new String[]{KEY_ROWID, KEY_USERID, KEY_USERPASS};
        String whereClause = KEY_USERID + "=?";
        String[] whereArgs = {userId};

        Cursor c = mDb.query(
                USERLIST_DATABASE_TABLE, columns, whereClause, whereArgs, null, null, null);

        int numRows = c.getCount();
        if (numRows > 0)
            resutl = true;
        else
            resutl = false;

        c.close();
        return resutl;
    }

    /**
     * Compares the given password with the first matching row's stored value using String.equals.
     * An unknown user, a null pass or any difference returns false.
     */
    public boolean UserList_matchPass(String userId, String pass) {
        boolean resutl = false;
        String[] columns = new String[]{KEY_ROWID, KEY_USERID, KEY_USERPASS};
        String whereClause = KEY_USERID + "=?";
        String[] whereArgs = {userId};

        Cursor c = mDb.query(
                USERLIST_DATABASE_TABLE, columns, whereClause, whereArgs, null, null, null);
        c.moveToFirst();
        int numRows = c.getCount();
        if (numRows > 0) {
            String regpass = c.getString(c.getColumnIndex(KEY_USERPASS));
            // Calling equals on the stored value means a null pass compares as unequal instead of
            // throwing. regpass cannot be null because the user_pass column is declared not null.
            if (regpass.equals(pass))
                resutl = true;
        } else
            resutl = false;

        c.close();
        return resutl;
    }
}
