/*
 * Handles two broadcasts that push door-lock data to the server through REST calls whose replies
 * are only logged. SDL_SEND_DATA_TO_SERVER sends an in/out log, the battery level from
 * BTConnectionService.mBattery, and key counts that DBManager holds for the thing.
 * SDL_SEND_AFTERDATA_TO_SERVER instead replays BTConnectionService.mEnterList and
 * mCertificationList as queued after-the-fact logs and alarms, and may add a battery alarm. These
 * lists are static state on BTConnectionService, and the success callbacks here reset them to
 * null.
 */
package com.ih.app.btsdlsvc.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ih.app.btsdlsvc.data.CertificationListItem;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.EnterListItem;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestCommonUtil;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.AlarmAfterPost;
import com.ih.app.btsdlsvc.rest.api.AlarmPost;
import com.ih.app.btsdlsvc.rest.api.BatteryPut;
import com.ih.app.btsdlsvc.rest.api.KeyGet;
import com.ih.app.btsdlsvc.rest.api.KeyPut;
import com.ih.app.btsdlsvc.rest.api.LogsAfterPost;
import com.ih.app.btsdlsvc.rest.api.LogsPost;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorLockProtocol;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;

public class SendReceiver extends BroadcastReceiver {

	static final String TAG = "SendReceiver";

	/**
	 * These are extra names the sender must put on the intent; KEY_ENTER_TAG is read only for
	 * SDL_SEND_DATA_TO_SERVER.
	 */
	public static final String KEY_THING_ID = "KEY_THING_ID";
	public static final String KEY_USER_ID = "KEY_USER_ID";
	public static final String KEY_ENTER_TAG = "KEY_ENTER_TAG";
	public static final String KEY_DB_ID = "KEY_DB_ID";

	public static final String SDL_SEND_DATA_TO_SERVER = "com.samsung.android.SDLApps.SDL_SEND_DATA_TO_SERVER";						// observe broadcast msg
	public static final String SDL_SEND_AFTERDATA_TO_SERVER = "com.samsung.android.SDLApps.SDL_SEND_AFTERDATA_TO_SERVER";				// observe broadcast msg

	private Context mContext;
	private Activity mActivity = null;
	private ConnectedDevItem mItem = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		LogDebug.logi(TAG, "SendReceiver" + " --- " + "onReceive");

		mContext = context;

		String action = intent.getAction();

		String strThingid	= null;
		String strUserID	= null;
		// These are the defaults when an extra is absent: iWho 0 maps to DOT below, and iDBId -1
		// means there is no device row to update.
		int iWho			= 0;
		int iDBId			= -1;

		// Any other action does nothing beyond the log line above.
		if (action.equals(SDL_SEND_DATA_TO_SERVER) || action.equals(SDL_SEND_AFTERDATA_TO_SERVER)) {

			//데이터 수신
			strThingid	= intent.getStringExtra(SendReceiver.KEY_THING_ID);
			strUserID	= intent.getStringExtra(SendReceiver.KEY_USER_ID);
			iDBId		= intent.getIntExtra(SendReceiver.KEY_DB_ID, -1);

			if(action.equals(SDL_SEND_DATA_TO_SERVER)){
				//after data에서는 아직 정의되지 않음
				iWho	= intent.getIntExtra(SendReceiver.KEY_ENTER_TAG, 0);
			}

			LogDebug.logd(TAG, "----------------------------------");
			LogDebug.logd(TAG, "KEY_THING_ID" + "  :" + "[" + strThingid + "]");
			LogDebug.logd(TAG, "KEY_USER_ID" + "   :" + "[" + strUserID + "]");
			LogDebug.logd(TAG, "KEY_ENTER_TAG" + " :" + "[" + iWho + "]");

			DBManager mDBMgr = DBManager.instance();
			// This restored id is used by KeyPut and by every after-data request; LogsPost and
			// BatteryPut restore it again from the same extra.
			String userId = RestHelper.restoreUserId(strUserID);

			if(!action.equals(SDL_SEND_AFTERDATA_TO_SERVER)) {
				//입출문 로그 데이터 전송
				LogsPost.InOut inOut = iWho == 1 ? LogsPost.InOut.DIN : LogsPost.InOut.DOT;
				LogsPost.ask(strThingid, RestHelper.restoreUserId(strUserID), inOut, new OnResultListener<LogsPost.Result>() {
					@Override
					public void onSuccess(LogsPost.Result result) {
						LogDebug.logd(TAG, "onSuccess()");
					}

					@Override
					public void onFailure(LogsPost.Result result) {
						LogDebug.logd(TAG, "onFailure()");
					}
				});

				if (null != mDBMgr) {
					if (iDBId != -1) {
						// The battery is written to the device row only when a row id arrived
						// and the battery is non-zero.
						if (0 != BTConnectionService.mBattery)
						{
							mDBMgr.update_devinfo(iDBId, BTConnectionService.mBattery);
							LogDebug.logd(TAG, BTConnectionService.stateCounter + " VS " + BTConnectionService.mBattery);
						}
					}

					// The battery level is derived from mBattery and sent whenever DBManager
					// exists.
					int battery = CommonUtil.getBatteryLevel(BTConnectionService.mBattery);
					// Sent even when mBattery is 0, in which case getBatteryLevel(0) decides the
					// reported value.
					BatteryPut.ask(strThingid, RestHelper.restoreUserId(strUserID), battery, new OnResultListener<BatteryPut.Result>() {
						@Override
						public void onSuccess(BatteryPut.Result result) {
							LogDebug.logd(TAG, "onSuccess()");
						}

						@Override
						public void onFailure(BatteryPut.Result result) {
							LogDebug.logd(TAG, "onFailure()");
						}
					});
				}

				// Key counts come from the local database row for strThingid. Nothing is sent when
				// the row is missing, and other key types alone never trigger KeyPut.
				if (null != mDBMgr) {
					KeyGet.thng devKeyCounts = mDBMgr.get_devkeyinfo(strThingid);
					if (null != devKeyCounts) {
						if (devKeyCounts.numOfBTkey > 0) {      // 대상사물의 BT키 리스트가 비어있지 않다면
							KeyPut.ask(strThingid, userId, devKeyCounts.numOfNUMkey, devKeyCounts.numOfBTkey, devKeyCounts.numOfFINGERkey
									, devKeyCounts.numOfCRDkey, devKeyCounts.numOfOTPkey,
									new OnResultListener<KeyPut.Result>() {
										@Override
										public void onSuccess(KeyPut.Result result) {
											LogDebug.logd(TAG, "onSuccess()");
										}

										@Override
										public void onFailure(KeyPut.Result result) {
											LogDebug.logi(TAG, "onFailure()");
										}
									});

							String sKeyCount = "Pass : " + devKeyCounts.numOfNUMkey + ", BT : " + devKeyCounts.numOfBTkey
									+ ", FIN : " + devKeyCounts.numOfFINGERkey + ", CRD : " + devKeyCounts.numOfCRDkey + ", OTP : " + devKeyCounts.numOfOTPkey;

							LogDebug.logd(TAG, sKeyCount);
						}
					}
				}

			}else{
				// after data
				LogDebug.logd(TAG, "mEnterrList : " + (BTConnectionService.mEnterList == null ? null : BTConnectionService.mEnterList.size()) + ", mCerti_List : " + (BTConnectionService.mCertificationList == null ? null : BTConnectionService.mCertificationList.size()));

				// For n entries, indexes 0 to n-2 go to LogsAfterPost.add with their position and
				// the total, and only the last one calls LogsAfterPost.ask. With three entries,
				// two are added and the third sends. mEnterList is cleared only in that final
				// onSuccess, so it stays set after a failure.
				if(BTConnectionService.mEnterList != null && BTConnectionService.mEnterList.size() > 0){
					for(int i = 0, n = BTConnectionService.mEnterList.size();i < n; i++){
						// This local mItem hides the field of the same name.
						EnterListItem mItem = BTConnectionService.mEnterList.get(i);
						LogsPost.InOut inOut = RestCommonUtil.getInOut(mItem.getCertiType(), mItem.getTagType());
						String time = CommonUtil.getDateFromString(mItem.getEnterTime());

						if(i == n - 1){
							LogsAfterPost.ask(strThingid, userId, inOut, time, new OnResultListener<LogsAfterPost.Result>() {
								@Override
								public void onSuccess(LogsAfterPost.Result result)
								{
									LogDebug.logd(TAG, "onSuccess()");
									BTConnectionService.mEnterList = null;
								}

								@Override
								public void onFailure(LogsAfterPost.Result result)
								{
									LogDebug.logd(TAG, "onFailure()");
								}
							});
						}else{
							LogsAfterPost.add(i, n, strThingid, userId, inOut, time);
						}
					}
				}

				if(BTConnectionService.mCertificationList != null && BTConnectionService.mCertificationList.size() > 0){
					ArrayList<CertificationListItem> certiList = new ArrayList<CertificationListItem>();
					for(int j = 0; j < BTConnectionService.mCertificationList.size(); j++){
						CertificationListItem item = BTConnectionService.mCertificationList.get(j);
						// Drops certiType 3, and certiType 5 with tagType 1 or 2. For example,
						// type 5 with tag 3 is kept and becomes KEY_DEL_ALL below, while type 5
						// with tag 1 is skipped.
						if(!(item.getCertiType() == 3
								|| (item.getCertiType() == 5 && (item.getTagType() == 1 || item.getTagType() == 2)))){
							certiList.add(item);
						}
					}
					// When every entry is filtered out, no request goes out, so the list is
					// cleared here instead.
					if(certiList.isEmpty()){
						BTConnectionService.mCertificationList = null;
					}
					for(int i = 0, n = certiList.size();i < n; i++){
						CertificationListItem mItem = certiList.get(i);

						AlarmPost.AlarmObject alarmObj = RestCommonUtil.getAlarmObject(mItem.getCertiType());
						// Tag types 1 to 4 choose the key alarm kind; any other tag leaves
						// BATT_LVL.
						AlarmPost.AlarmDstnct alarmDstnct = AlarmPost.AlarmDstnct.BATT_LVL;
						AlarmPost.AlarmType alarmType = AlarmPost.AlarmType.NORMAL;

						if((mItem.getTagType() == 1)){
							alarmDstnct = AlarmPost.AlarmDstnct.KEY_ADD;
						}else if(mItem.getTagType() == 2){
							alarmDstnct = AlarmPost.AlarmDstnct.KEY_DEL;
						}else if(mItem.getTagType() == 3){
							alarmDstnct = AlarmPost.AlarmDstnct.KEY_DEL_ALL;
						}else if(mItem.getTagType() == 4){
							alarmDstnct = AlarmPost.AlarmDstnct.KEY_DEL_USE;
						}

						String time = CommonUtil.getDateFromString(mItem.getCertiTime());

						// Same queue-then-send pattern as the entry list. mCertificationList is
						// cleared when the final request succeeds, or above when no entry makes an alarm.
						if(i == n - 1){		// after
							AlarmAfterPost.ask(strThingid, userId, alarmDstnct, alarmType, alarmObj, time, new OnResultListener<AlarmAfterPost.Result>() {
								@Override
								public void onSuccess(AlarmAfterPost.Result result)
								{
									LogDebug.logd(TAG, "onSuccess()");
									BTConnectionService.mCertificationList = null;
								}

								@Override
								public void onFailure(AlarmAfterPost.Result result)
								{
									LogDebug.logd(TAG, "onFailure()");
								}
							});
						}else{
							AlarmAfterPost.add(i, n, strThingid, userId, alarmDstnct, alarmType, alarmObj, time);
						}
					}
				}

				// This battery alarm does not depend on either list and is decided from
				// stateCounter and mBattery. A null object means no alarm; B20 is sent as ALERT
				// and every other object as NORMAL.
				AlarmPost.AlarmObject mobj = DoorLockProtocol.getAlarmObject(BTConnectionService.stateCounter, BTConnectionService.mBattery);
				if(mobj != null){
					AlarmPost.ask(strThingid, userId, AlarmPost.AlarmDstnct.BATT_LVL, (mobj == AlarmPost.AlarmObject.B20)? AlarmPost.AlarmType.ALERT : AlarmPost.AlarmType.NORMAL, mobj, new OnResultListener<AlarmPost.Result>() {
						@Override
						public void onSuccess(AlarmPost.Result result)
						{
							LogDebug.logd(TAG, "onSuccess()");
						}

						@Override
						public void onFailure(AlarmPost.Result result)
						{
							LogDebug.logd(TAG, "onFailure()");
						}
					});

				}
			}
		}
	}
}
