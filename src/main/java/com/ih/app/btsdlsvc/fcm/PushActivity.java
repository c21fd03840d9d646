/*
 * A test screen that drives the door-lock REST calls from buttons and writes each reply into a
 * read-only text box, newest line first. Registration runs in two steps, a try call and then a
 * finalize call. The finalize reply's thing id and user id are stored in the Settings extras.
 * Enter, leave, other-user enter/leave and unregister all read the first key the extras enumerate,
 * so they act only after a registration has been stored. With no stored entry, unregister searches
 * the user list for the fixed dummy lock name instead. Every server call is asynchronous and
 * reports through OnResultListener callbacks.
 */
package com.ih.app.btsdlsvc.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.Interfaces;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.Settings;
import com.ih.app.btsdlsvc.activity.BaseActivity;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterFinalize;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterTry;
import com.ih.app.btsdlsvc.rest.api.DoorLockUsersGet;
import com.ih.app.btsdlsvc.rest.api.LogsPost;
import com.ih.app.btsdlsvc.rest.api.UserDelete;
import com.ih.app.btsdlsvc.rest.api.UsersGet;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.GsonHelper;

import java.util.Date;

public class PushActivity extends BaseActivity
{
	
	/**
	 * Prefix for test user names; onClickRegister appends the current date string, so each name
	 * carries the time of its registration.
	 */
	final String userNamePrefix = "DUMMY_" ;
	public static final String macAddress = "TEST_PUSH_MAC"; 
	/**
	 * Fixed nickname sent at registration; findDoorLockAndRemove matches on it to recognise the
	 * test lock among the user's entries.
	 */
	public static final String doorLockName = "DUMMY_문이름";
	public static final String doorlockModelName = doorGlobal.SMART_DOOR_LOCK_NMAE;
	public static final String SDK_PROPERTY_NAME = "ocp-sdk-property.properties";

	private EditText log;
	/**
	 * Posts through runOnUiThread so it can be called from any thread, including the REST
	 * callbacks, and prepends so the newest line stays on top.
	 */
	private void addLog(final String logString) {
		runOnUiThread(
			new Runnable() {
	
				@Override
				public void run() {
					log.setText(logString+"\n"+ log.getText().toString());
				}
			}
		);
	}
	
	/**
	 * Fallback used when no local entry exists: fetches the user list and deletes the first entry
	 * whose thngNickName equals doorLockName. A failed fetch is only logged.
	 */
	private void findDoorLockAndRemove()
	{
		// 도어록 지우기 
		UsersGet.ask(
			new OnResultListener<UsersGet.Result>() 
			{
				@Override
				public void onSuccess(final UsersGet.Result result) {
					for (final UsersGet.Result.User user : result.users) {
						if (user.thngNickName.equals(doorLockName)) {
							addLog("DELETE_FORCE:"+user.getUserId());
							removeDoorLockWithUserId(user.getUserId(), user.thngId);
							// Only the first match is deleted.
							break;
						}
					}
				}

				@Override
				public void onFailure(UsersGet.Result result) {
					addLog("DELETE_FORCE:"+result.resultMsg);
				}
			}
		);
	}

	/**
	 * Wires the six test buttons; onCreate calls it once after the layout is set.
	 */
	private void refresh()
	{
		findViewById(R.id.buttonRegister).setOnClickListener(
			new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) {
					try {
						onClickRegister();
					} catch (Exception ex) {
						
					}
				}
			}
		);
		
		findViewById(R.id.buttonEnter).setOnClickListener(
			new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) {
					onClickEnter(true);
				}
			}
		);
		
		findViewById(R.id.buttonLeave).setOnClickListener(
			new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) {
					onClickEnter(false);
				}
			}
		);
		
		findViewById(R.id.buttonUnregister).setOnClickListener(
			new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) {
					onClickUnregister();
				}
			}
		);
		
		findViewById(R.id.buttonOtherEnter).setOnClickListener(
			new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) {
					onClickOtherEnter(true);
				}
			}
		);
		
		findViewById(R.id.buttonOtherLeave).setOnClickListener(
			new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) {
					onClickOtherEnter(false);
				}
			}
		);
		
	}
	
	/**
	 * Sends the server delete and logs its reply. The local extras entry is removed and saved
	 * immediately, without waiting for that reply, so local state is cleared whatever the server
	 * answers.
	 */
	private void removeDoorLockWithUserId(final String userId, final String thingId) 
	{
		UserDelete.ask(userId, 
			new OnResultListener<UserDelete.Result>() {
			@Override
			public void onSuccess(final UserDelete.Result result) {
				addLog("DELETE:"+userId+" / "+result.resultMsg);
			}

			@Override
			public void onFailure(final UserDelete.Result result) {
				addLog("DELETE:"+userId+" / "+result.resultMsg);
			}
		});
		Settings settings = Settings.instance();
		settings.extras.remove(thingId);
		settings.save();
	}
	


	class Receiver extends BroadcastReceiver 
	{	

			@Override
			public void onReceive(Context ctx, Intent intent) 
			{
			}
	}
	
	Receiver createReceiver()
	{
		Receiver receiver = new Receiver();
		IntentFilter mainFilter = new IntentFilter();
		Application.instance().registerReceiver(receiver, mainFilter);
		return receiver;
	}
	
	
	/**
	 * Back always returns to digitalDoorLockActivity and finishes this screen; the transition is
	 * overridden after finish.
	 */
	@Override
	public void onBackPressed(){
		startActivity(new Intent(this, digitalDoorLockActivity.class));
		finish();
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
	}
	
	/**
	 * Posts an enter (DIN) or leave (DOT) record for the stored user id on the first stored lock.
	 */
	protected void onClickEnter(boolean enter) 
	{
		Settings settings = Settings.instance();
		if (settings.extras.isEmpty()) {
			addLog("등록된 도어록 없음.");
			return;
		}
		// Extras are keyed by thing id; the value holds the user id saved by registerFinalize.
		String thingId = settings.extras.keys().nextElement();
		Settings.ExtraValue e = settings.extras.get(thingId);
		
		sendUserEnter(thingId, e.value, enter);
	}
	
	/**
	 * Fetches the lock's users and posts an enter or leave record for the first user whose id
	 * differs from the stored own id.
	 */
	protected void onClickOtherEnter(boolean enter)
	{
		Settings settings = Settings.instance();
		if (settings.extras.isEmpty()) {
			addLog("등록된 도어록 없음.");
			return;
		}
		final String thngId = settings.extras.keys().nextElement();
		final Settings.ExtraValue e = settings.extras.get(thngId);
		
		final boolean isEnter = enter;
		DoorLockUsersGet.ask(thngId, new OnResultListener<DoorLockUsersGet.Result>() {
			@Override
			public void onSuccess(final DoorLockUsersGet.Result result) {
				for (final DoorLockUsersGet.Result.User user : result.users) {
					
					if(user.getUserId().equals(e.value)) {
						continue;
					}
					
					/* 사용자 도어록 출입 */
					runOnUiThread(new Runnable() {
						public void run()
						{				    		
							// sendUserEnter is started on the UI thread.
							sendUserEnter(thngId, user.getUserId(), isEnter);
						}
					});
					// Returning after the first other user means only one record is sent and the
					// failure message is skipped.
					return;
				}
				
				// Reached only when every listed user is the stored own user, or the list is
				// empty.
				addLog("타인 출입 실패 : 타인 존재하지 않음");
			}

			@Override
			public void onFailure(final DoorLockUsersGet.Result result) {
				addLog("타인 출입 실패 : "+result.resultMsg);
			}
		});
	}
	
	//----------------------------------------------------------------------------------------------
	// 등록 	
	//----------------------------------------------------------------------------------------------
	
	protected void onClickRegister() 
	{// 	등록.
		// The same name goes to registerFinalize, so both calls describe one user, e.g. "DUMMY_"
		// followed by the current date string.
		final String userName = userNamePrefix + RestHelper.getStringFromDate(new Date());
		// registerFinalize repeats these arguments except the boolean flag, which is true here and
		// false there.
		DoorLockRegisterTry.ask(
			0, PushActivity.macAddress, PushActivity.doorLockName, userName, 
			doorlockModelName,
			true, "1.0.0", doorGlobal.DoorTypes.BOX_TYPE,"0.0.0",
			new OnResultListener<DoorLockRegisterTry.Result>() 
			{
				@Override
				public void onSuccess(final DoorLockRegisterTry.Result result) 
				{
					// The try result is handed to Interfaces before the finalize step starts.
					Interfaces.onRegisterDoorLockTry(result);
					addLog("Try 성공:"+ RestHelper.getDeviceId(null, false));
					addLog(GsonHelper.gson().toJson(result));
					
					// Finalize is started only after a successful try; a failed try ends
					// registration with a log line.
					registerFinalize(userName);
				}

				@Override
				public void onFailure(final DoorLockRegisterTry.Result result) {
					addLog(result.resultMsg);
				}
			}
		);
	}
	
	/**
	 * On success stores thngId mapped to the returned user id in the extras and saves them; that
	 * entry is what enter, leave and unregister later read.
	 */
	public void registerFinalize(final String userName) {
		DoorLockRegisterFinalize.ask(
			0, macAddress, doorLockName, userName,  doorlockModelName,
			false,  "1.0.0", doorGlobal.DoorTypes.BOX_TYPE, "0.0.0",
			new OnResultListener<DoorLockRegisterFinalize.Result>() {
				@Override
				public void onSuccess(final DoorLockRegisterFinalize.Result result) {
					addLog(result.resultMsg);
					Settings settings = Settings.instance();
					Settings.ExtraValue extraValue = new Settings.ExtraValue(result.getUserId());
					settings.extras.put(result.thngId, extraValue);
					settings.save();
					addLog(GsonHelper.gson().toJson(settings.pushParameters));
				}

				@Override
				public void onFailure(DoorLockRegisterFinalize.Result result) {
					addLog(result.resultMsg);
				}
			}
		);
	}

	//----------------------------------------------------------------------------------------------
	// 해지 	
	//----------------------------------------------------------------------------------------------
	
	
	protected void onClickUnregister() 
	{
		// 해지.		
		Settings settings = Settings.instance();
		// With nothing stored locally, falls back to the server-side search by lock name.
		if (settings.extras.isEmpty()) {
			addLog("등록된 도어록 없음.");
			findDoorLockAndRemove();
			return;
		}
		
		String thingId = settings.extras.keys().nextElement();
		Settings.ExtraValue e = settings.extras.get(thingId);
		// The user id comes first and the thing id second, matching removeDoorLockWithUserId.
		removeDoorLockWithUserId(e.value, thingId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_test);
		LogDebug.logi("OCPSDKService", "Activity onCreated");
		log = (EditText) findViewById(R.id.editText1);
		// Disabled and unfocusable, so the box only displays log lines.
		log.setEnabled(false);
		log.setFocusable(false);
		
		createReceiver();
		
		refresh();
	}
	
	/**
	 * Maps isEnter to DIN or DOT. Both outcomes log the same format, e.g. "thing/user enter "
	 * followed by the result message.
	 */
	protected void sendUserEnter(final String thingId, final String userId, final boolean isEnter)
	{
		LogsPost.ask(thingId,
            userId, 
            isEnter ? LogsPost.InOut.DIN : LogsPost.InOut.DOT,
			new OnResultListener<LogsPost.Result>() {
			@Override
			public void onSuccess(final LogsPost.Result result) {
				addLog(thingId+"/"+userId+" "+(isEnter ? "enter ":"leave ")+result.resultMsg);
			}

			@Override
			public void onFailure(final LogsPost.Result result) {
				addLog(thingId+"/"+userId+" "+(isEnter ? "enter ":"leave ")+result.resultMsg);
			}
		});
	}
}
