/*
 * Static helpers that wrap this app's REST calls for door locks, users and notices, and map
 * numeric lock event codes to the server's enum and integer codes. Each request goes through an
 * `ask` method with an `OnResultListener`. On success, a handler either stores the result in a
 * static field, sets a preference flag, or starts the next call in a chain (JPush registration
 * then IMEI update; user fetch then bulk delete then app reset). The `USEFCM`, `USEJPUSH` and
 * `USEUUID` preference flags persist between runs and stop the registration calls from being
 * repeated once they succeed.
 */
package com.ih.app.btsdlsvc.rest;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.arrayutil;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.api.AlarmPost;
import com.ih.app.btsdlsvc.rest.api.DoorLockPut;
import com.ih.app.btsdlsvc.rest.api.ImeiupdatePut;
import com.ih.app.btsdlsvc.rest.api.JPushRegId;
import com.ih.app.btsdlsvc.rest.api.LogsPost;
import com.ih.app.btsdlsvc.rest.api.RecentNoticeInfoGet;
import com.ih.app.btsdlsvc.rest.api.UserDelete;
import com.ih.app.btsdlsvc.rest.api.UserDoorLocksGet;
import com.ih.app.btsdlsvc.rest.api.UsersGet;
import com.ih.app.btsdlsvc.rest.mod.DeleteUsers;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.usercls.PopupMessage;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;

public class RestCommonUtil {
    public static  String TAG = RestCommonUtil.class.getName();
    public static String defaultappRegstId = "AndroidAppRegistId";

    /**
     * Returns false when the id is null, empty or equal (ignoring case) to `defaultappRegstId`.
     * Returns true and persists `USEFCM` when the id matches the current `doorGlobal.FCMtoken`
     * ignoring case; for example id "abc" with token "ABC" gives true. Otherwise returns the
     * stored `USEFCM` value, which defaults to false.
     */
    public static boolean CheckUSEFCM_PERMIISSION(Preference spref, String appRegstId) {
        boolean _bUSEFCM = spref.getValue("USEFCM", false);
        LogDebug.logd(TAG, "[CheckUSEFCM_PERMIISSION] :" + _bUSEFCM + "/" + appRegstId +"/"+ doorGlobal.FCMtoken);

        boolean rtn = false;
        // The placeholder check runs first, so a placeholder id returns false even if the global
        // token holds the same text.
        if(appRegstId==null || appRegstId.length()==0 || appRegstId.equalsIgnoreCase(defaultappRegstId)){
            rtn =  false;
        }else if(doorGlobal.FCMtoken != null && doorGlobal.FCMtoken.length() != 0 && appRegstId.equalsIgnoreCase(doorGlobal.FCMtoken)){
            spref.put("USEFCM", true);
            rtn = true;
        }else{
            // token does not match: keep the stored setting
            rtn = _bUSEFCM;
        }
        return rtn;
    }

    /**
     * Replaced only by a successful response; after a failure it still holds the previous result,
     * or null if none arrived yet.
     */
    public static UserDoorLocksGet.Result GetUserDoorLocksResult;
    /**
     * Cleared when a request starts and on failure, and set only at the end of the success
     * handler, so it records whether the latest request finished successfully.
     */
    private static boolean fGetUserDoorLocks = false;
    /**
     * Fetches the user's door locks and compares the server's user count for `SubThingId` against
     * `SmartCnt`. When the local count is larger, it queues a "BT" message with code "100" for
     * `MacAddress` asking for a sync. Example: `SmartCnt` 3 against `userCounts` "2" queues the
     * message; 2 against "2" does not.
     */
    public static void GetUserDoorLocks(Context context, String userId, String SubThingId, String MacAddress, int SmartCnt, digitalDoorLockActivity.DoorStep mCurStep) {
        fGetUserDoorLocks = false;
        UserDoorLocksGet.ask(userId, new OnResultListener<UserDoorLocksGet.Result>() {
            @Override
            public void onSuccess(UserDoorLocksGet.Result result) {
                GetUserDoorLocksResult = result;
                // In the `REV_BEFORE_STEP` step the handler pauses 500 ms before processing,
                // blocking whichever thread delivers the callback.
                if(mCurStep ==  digitalDoorLockActivity.DoorStep.REV_BEFORE_STEP){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Zero skips the comparison entirely, so no sync message can be queued.
                if(SmartCnt != 0) {
                    for (UserDoorLocksGet.Result.Thing thng : result.thngs) {
                        if (!thng.thngId.equals(SubThingId)) {
                            continue;
                        }
                        // `userCounts` is a string; a non-numeric value makes `parseInt` throw
                        // here, before the success flag is set.
                        if (SmartCnt > Integer.parseInt(thng.userCounts)) {
                            arrayutil.add_GMESSAGE_ARRAY("BT", MacAddress, "100", context.getString(R.string.need_sync_on_doorlock));
                            LogDebug.logd(TAG, "[GetUserDoorLocks] : " + MacAddress+" ("+thng.userCounts+":"+SmartCnt+")");
                        }
                    }
                }

                fGetUserDoorLocks = true;
            }

            @Override
            public void onFailure(UserDoorLocksGet.Result result) {
                try {
                    fGetUserDoorLocks = false;
                    // If `context` is not an `Activity`, the cast throws, the catch below swallows
                    // it, and no popup is shown.
                    if (!((Activity) context).isFinishing()) {
                        PopupMessage.showError(context, result.resultMsg);
                    }
                } catch (Exception ignore){
                    ignore.printStackTrace();
                }
            }
        });
    }
    public static UsersGet.Result GetUsersResult;
    private static boolean fGetUsers = false;
    /**
     * Opens a progress dialog on the given Activity, then requests every user. Only a response
     * with a positive count is stored; a response with zero users leaves `GetUsersResult` at its
     * previous value and `fGetUsers` false.
     */
    public static void GetUsers(Context context) {
        fGetUsers = false;
        RestHelper.beginProgressDialog((Activity)context);
        UsersGet.ask(new OnResultListener<UsersGet.Result>() {
            @Override
            public void onFailure(UsersGet.Result result) {
                try {
                    fGetUsers = false;
                    if (!((Activity) context).isFinishing()) {
                        PopupMessage.showError(context, result.resultMsg);
                    }
                }catch(Exception ignore){
                    ignore.printStackTrace();
                }
            }
            @Override
            public void onSuccess(UsersGet.Result result) {
                if(result.counts > 0){
                    GetUsersResult = result;
                    fGetUsers = true;
                }
            }
        });
    }


    /**
     * Sends one IMEI/UUID update per user id, restoring each id through `RestHelper.restoreUserId`
     * first. All requests in the loop start before any callback can set `USEUUID`, so one call may
     * send several updates. The first success then makes later calls skip the loop and only log.
     */
    static public void UpdateImeiupdatePut(final Context context,  String DeviceID,  final String imeiuuid,  final ArrayList<String>User_IDs){
        final Preference spref = new Preference(context);
        boolean _bUSEUUID = spref.getValue("USEUUID", false);
        if(_bUSEUUID == false) {
            for (String userid : User_IDs ) {
                ImeiupdatePut.ask(RestHelper.restoreUserId(userid), DeviceID, imeiuuid, new OnResultListener<ImeiupdatePut.Result>() {
                    @Override
                    public void onSuccess(ImeiupdatePut.Result result) {
                        Preference spref = new Preference(context);
                        spref.put("USEUUID", true);
                        LogDebug.logd(TAG, "ImeiupdatePut suceess : " + result.resultCode);
                    }

                    @Override
                    public void onFailure(ImeiupdatePut.Result result) {
                        LogDebug.logd(TAG, "ImeiupdatePut fail : " + result.resultCode);
                    }
                });
            }
        }else{
            LogDebug.logd(TAG, "UpdateImeiupdatePut else : " + _bUSEUUID+"/"+User_IDs.size());
        }
    }



    /**
     * Registers the stored JPush id for each user, but only while `USEJPUSH` is false, the id is
     * non-empty, and both lists are non-empty. Every success sets `USEJPUSH` and triggers an IMEI
     * update for the whole `User_IDs` list. A failure clears that same list, which empties the
     * list seen by later success callbacks.
     */
    static public void RegJPushRegId(final Context context, final ArrayList<ConnectedDevItem> DeviceList, final ArrayList<String>User_IDs){
        Preference sPref = new Preference(context);
        final boolean _bUSEJPUSH = sPref.getValue("USEJPUSH", false);
        final String regid = sPref.get_JPUSH_REGISTRATION_ID();
        if(_bUSEJPUSH == false
                && regid.length() > 0
                && DeviceList.size() > 0
                && User_IDs.size() > 0) {

            for (String userid : User_IDs ) {
                // `break`, not `continue`: the first null or empty id ends the loop, so the ids
                // after it are never registered.
                if(userid == null || userid.length() <=0){
                    break;
                }

                JPushRegId.ask(userid, regid, new OnResultListener<JPushRegId.Result>() {
                    @Override
                    public void onSuccess(JPushRegId.Result result) {
                        Preference spref = new Preference(context);
                        spref.put("USEJPUSH", true);

                        LogDebug.logd(TAG, "JPushRegId suceess : " + result.resultCode);

                        UpdateImeiupdatePut(context, RestHelper.getDeviceId(context, false), RestHelper.getUUID(), User_IDs);
                    }

                    @Override
                    public void onFailure(JPushRegId.Result result) {
                        User_IDs.clear();
                        LogDebug.logd(TAG, "JPushRegId fail : " + result.resultCode);
                    }
                });
            }
            LogDebug.logd(TAG, "JPushRegId finished : " + regid);
        }else{
            LogDebug.logd(TAG, "JPushRegId else : " + regid+"/"+_bUSEJPUSH+"/"+regid.length()+"/"+DeviceList.size()+"/"+User_IDs.size());

            // The IMEI loop walks the list synchronously and only the responses arrive later, so
            // each request already has its id before the list is cleared below.
            UpdateImeiupdatePut(context, RestHelper.getDeviceId(context, false), RestHelper.getUUID(), User_IDs);

            User_IDs.clear();
        }

    }
    /**
     * `WidgetId` 0, 1 or 2 selects one stored lock slot: its MAC is read and the slot is blanked.
     * Any other id leaves all slots alone. The gear thing id and gear connection state are reset
     * in every case. The database entry is deleted only when the slot held a non-empty MAC.
     */
    public static void setDelMacAddress(Context context, int WidgetId) {

        String _MacAddress="";
        Preference spref = new Preference(context);
        if(WidgetId == 0) {
            _MacAddress = spref.get_PREF_KEY_LOCK_INDEX_0();
            spref.set_PREF_KEY_LOCK_INDEX_0("");
        } else if(WidgetId == 1) {
            _MacAddress = spref.get_PREF_KEY_LOCK_INDEX_1();
            spref.set_PREF_KEY_LOCK_INDEX_1("");
        } else if(WidgetId == 2) {
            _MacAddress = spref.get_PREF_KEY_LOCK_INDEX_2();
            spref.set_PREF_KEY_LOCK_INDEX_2("");
        }

        spref.set_PREF_KEY_GEARTHNGID("");
        spref.set_PREF_KEY_GEARCONNECTION(false);

        if(_MacAddress != null && _MacAddress.length() > 0) {
            DBManager.instance().EnterList_DeletefromDB(_MacAddress);
        }
    }

    /**
     * Broadcasts `ACTION_WIDGET_DELETE` with the MAC under `BluetoothDevice.EXTRA_NAME`. On API 26
     * and above, it also sends the widget update through `CommonUtil` with the widget id.
     */
    public static void sendWidgetDelMessage(Context context, String _MacAddress, int WidgetId) {
        Intent it = new Intent("ACTION_WIDGET_DELETE");
        it.putExtra(BluetoothDevice.EXTRA_NAME, _MacAddress);
        context.sendBroadcast(it);
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O) {
            CommonUtil.sendWidgetUpdateIntent(context, "ACTION_WIDGET_DELETE", _MacAddress, WidgetId, true);
        }
    }
    /**
     * Asks the server to delete users linked to the lock's MAC; only a successful response clears
     * the local widget slot and database entry.
     */
    public static void deleteAskUserIds(final Context context, final String mMacAddress, final int WidgetId) {
        UserDelete.ask(mMacAddress, new OnResultListener<UserDelete.Result>() {
            @Override
            public void onSuccess(UserDelete.Result result) {
                setDelMacAddress(context, WidgetId);
            }

            @Override
            public void onFailure(UserDelete.Result result) {
                try {
                    if (!((Activity) context).isFinishing()) {
                        PopupMessage.showError(context, result.resultMsg);
                    }
                }catch(Exception ignore){
                    ignore.printStackTrace();
                }
            }
        });
    }
    /**
     * First step of a full reset: fetch all users, then pass them to step 2. The chain stops at
     * the first failure, which only shows an error popup.
     */
    public static void resetStep1AskUserIds(final Context context, final LayoutInflater inflate_lang) {
        UsersGet.ask(new OnResultListener<UsersGet.Result>() {
            @Override
            public void onSuccess(UsersGet.Result result) {
                resetStep2RemoveAllUserIds(context, inflate_lang, result.users);
            }

            @Override
            public void onFailure(UsersGet.Result result) {
                try {
                    if (!((Activity) context).isFinishing()) {
                        PopupMessage.showError(context, result.resultMsg);
                    }
                }catch(Exception ignore){
                    ignore.printStackTrace();
                }
            }
        });
    }


    /**
     * Builds parallel arrays where index i of the thing ids belongs to the user at index i of the
     * user ids, then deletes all pairs in one request. An empty user array still sends the request
     * with empty arrays. Success resets the app through `DoorServiceUtil`.
     */
    private static void resetStep2RemoveAllUserIds(final Context context, final LayoutInflater inflate_lang, final UsersGet.Result.User[] users) {
        ArrayList<String> userIds = new ArrayList<String>();
        ArrayList<String> thngIds = new ArrayList<String>();
        for (UsersGet.Result.User user : users) {
            userIds.add(user.getUserId());
            thngIds.add(user.thngId);
        }
        DeleteUsers.ask(userIds.toArray(new String[userIds.size()]), thngIds.toArray(new String[thngIds.size()]), new OnResultListener<DeleteUsers.Result>() {
            @Override
            public void onSuccess(DeleteUsers.Result result) {
                DoorServiceUtil.resetApp(context, inflate_lang);
            }

            @Override
            public void onFailure(DeleteUsers.Result result) {
                try {
                    if (!((Activity) context).isFinishing()) {
                        PopupMessage.showError(context, result.resultMsg);
                    }
                }catch(Exception ignore){
                    ignore.printStackTrace();
                }
            }
        });
    }
    /**
     * The listener's own field shadows the `recentNoticeList` parameter, so the caller's array is
     * never read. The field starts empty and is filled only from the response.
     */
    public static void checkNewNotice(final Context context, String[] recentNoticeList) {
        RecentNoticeInfoGet.ask(new OnResultListener<RecentNoticeInfoGet.Result>() {
            private String[] recentNoticeList = new String[0];
            @Override
            public void onSuccess(RecentNoticeInfoGet.Result result) {
                // Only a "Y" flag with a non-empty list of numbers is processed. Notice numbers
                // missing from the database are saved with read state 0.
                if(result.newWrtbtYn != null && result.newWrtbtYn.equals("Y")) {
                    if(result.wrtbtNos != null && result.wrtbtNos.length > 0) {
                        recentNoticeList = result.wrtbtNos;
                        for(int jj = 0; jj < result.wrtbtNos.length; jj++){
                            if(!DBManager.getInstance(context).find_NoticeList(result.wrtbtNos[jj])){
                                LogDebug.logi(TAG,"["+jj +"] wrtbtNos : " + result.wrtbtNos[jj]);
                                DBManager.getInstance(context).Save_NoticeList_info(result.wrtbtNos[jj], 0);
                            }
                        }
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(doorGlobal.IS_SEETING_MODE) {
                            }
                            for(int jj = 0; jj < recentNoticeList.length; jj++){
                                if(DBManager.getInstance(context).get_NoticeListIsRead(recentNoticeList[jj]) == 0){
                                    LogDebug.logi(TAG,"[checkNewNotice] recentNoticeList["+jj +"] : " + recentNoticeList[jj]);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(RecentNoticeInfoGet.Result result) {}
        });
    }
    /**
     * Looks up the name's index in `AlarmPost.STR_AlarmObject` and maps it to a code. Indexes 0–4
     * give 20, 40, 60, 80 and 100, and 5–10 give 1, 3, 4, 2, 5 and 9; for example, index 7 returns
     * 4. A null or empty name, no match, or an index above 10 returns 0.
     */
    public static int getCertiType(String _name) {
        if(_name != null && _name.length() > 0){
            for (int i=0; i<AlarmPost.STR_AlarmObject.length; i=i+1) {
                if(_name.equals(AlarmPost.STR_AlarmObject[i])){
                    switch (i){
                        case 0:
                            return 20;
                        case 1:
                            return 40;
                        case 2:
                            return 60;
                        case 3:
                            return 80;
                        case 4:
                            return 100;
                        case 5:
                            return 1;
                        case 6:
                            return 3;
                        case 7:
                            return 4;
                        case 8:
                            return 2;
                        case 9:
                            return 5;
                        case 10:
                            return 9;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns 1–4 for the four key-change kinds and 0 for every other alarm kind.
     */
    public static int getCertiTagfromAlarmDstnct(AlarmPost.AlarmDstnct _AlarmDstnct) {
        switch (_AlarmDstnct) {
            case KEY_ADD:
                return 1;
            case KEY_DEL:
                return 2;
            case KEY_DEL_ALL:
                return 3;
            case KEY_DEL_USE:
                return 4;
            default:
                return 0;
        }
    }
    /**
     * Maps the lock's entry code to a log direction. Code 3 is split by the event value: 1 gives
     * `DIN` and anything else gives `DOT`. Unknown codes also fall back to `DOT`.
     */
    public static LogsPost.InOut getInOut(int _enterDoc, int _lockDrStEvent) {
        switch (_enterDoc) {
            case 1:
                return LogsPost.InOut.NUMIN;
            case 2:
                return LogsPost.InOut.CRDIN;
            case 3:
                switch (_lockDrStEvent) {
                    case 1:
                        return LogsPost.InOut.DIN;
                    default:
                        return LogsPost.InOut.DOT;
                }
            case 4:
                return LogsPost.InOut.FININ;  //Finger
            case 5:
                return LogsPost.InOut.OTPIN;  //OTP
            default:
                return LogsPost.InOut.DOT;
        }
    }

    /**
     * Converts a direction back to a number. For entry codes 1, 2, 4 and 5, `getInOut` followed by
     * this method returns the same code; for example, 4 gives `FININ` and then 4. Code 3 returns 3
     * only when the event was 1; otherwise it returns 8 via `DOT`.
     */
    public static int getCertiTypefromInOut(LogsPost.InOut _InOut) {
        switch (_InOut) {

            case NUMIN:
                return 1;
            case CRDIN:
                return 2;
            case DIN:
                return 3;
            case FININ:
                return 4;   //FgtPrint
            case OTPIN:
                return 5;
            case DOT:
                return 8;
        }
        // Reached only by enum values not listed in the switch.
        return 0;
    }
    /**
     * Codes 1–5 and 9 each select a key type; any other code, including 0, returns `B80`.
     */
    public static AlarmPost.AlarmObject getAlarmObject(int _enterDoc) {
        switch (_enterDoc) {
            case 1: return AlarmPost.AlarmObject.NUM;
            case 2: return AlarmPost.AlarmObject.CARD;
            case 3: return AlarmPost.AlarmObject.BT;
            case 4: return AlarmPost.AlarmObject.FINGER; //FgtPrint
            case 5: return AlarmPost.AlarmObject.OTP;
            case 9: return AlarmPost.AlarmObject.ALL_KEYS;
            default:
                return AlarmPost.AlarmObject.B80;
        }
    }
    /**
     * Sends only the auto-connect setting for the user's lock, passing null for the third
     * argument. Both outcomes are logged and nothing else changes.
     */
    static public void updateAutoConnecOn(String userId, String thngId, YesNo autoConnectYn) {
        DoorLockPut.ask(userId, thngId, null, autoConnectYn, new OnResultListener<DoorLockPut.Result>() {
            @Override
            public void onSuccess(DoorLockPut.Result result) {
                LogDebug.logi(TAG,"[onSuccess] resultCode : " + result.resultCode);
                LogDebug.logi(TAG,"[onSuccess] resultMsg : " + result.resultMsg);
            }

            @Override
            public void onFailure(DoorLockPut.Result result) {
                LogDebug.logi(TAG,"[onFailure] resultCode : " + result.resultCode);
                LogDebug.logi(TAG,"[onFailure] resultMsg : " + result.resultMsg);
            }
        });
    }
}
