/*
 * Renames a user and a door lock through a chain of three requests. UsersGet finds the user tied
 * to the thing, UserPut sets the user name, and DoorLockPut sets the door lock name. Each step
 * starts only from the previous step's onSuccess, so a failure at any stage reports that stage's
 * code and message and ends the chain. The caller hears success only from DoorLockPut.
 */
package com.ih.app.btsdlsvc.rest.mod;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.api.DoorLockPut;
import com.ih.app.btsdlsvc.rest.api.UserPut;
import com.ih.app.btsdlsvc.rest.api.UsersGet;

public class SetNames {

	public static class Result extends Rest.ResultBase {
	}

	public static void ask(final String thingId, final String doorLockName, final String userName,
						   final OnResultListener<Result> onResult) {
		onResult.setTypeOfT(SetNames.Result.class);
		UsersGet.ask(new OnResultListener<UsersGet.Result>() {
			@Override
			public void onSuccess(UsersGet.Result result) {
				String userId = getUserId(result, thingId);
				if (userId != null) {
					changeUserName(thingId, userId, userName, doorLockName, onResult);
				} else {
					onResult.notifyCustomFailure(result.resultCode, "NOT FOUND");
				}
			}

			@Override
			public void onFailure(UsersGet.Result result) {
				onResult.notifyCustomFailure(result.resultCode, result.resultMsg);
			}
		});
	}

	/**
	 * Scans the list in order, and the first user whose thngId matches wins. Null means no user is
	 * linked to thingId, which ask reports as "NOT FOUND".
	 */
	protected static String getUserId(UsersGet.Result result, String thingId) {
		for (UsersGet.Result.User user : result.users) {
			if (user.thngId.equals(thingId)) {
				return user.getUserId();
			}
		}
		return null;
	}

	protected static void changeUserName(final String thingId, final String userId, final String userName,
										 final String doorLockName, final OnResultListener<Result> onResult) {
		// Only userName is supplied; the two nulls leave those arguments unset.
		UserPut.ask(userId, null, null, userName, new OnResultListener<UserPut.Result>() {

			@Override
			public void onSuccess(UserPut.Result result) {
				changeDoorLockName(thingId, userId, doorLockName, onResult);
			}

			@Override
			public void onFailure(UserPut.Result result) {
				onResult.notifyCustomFailure(result.resultCode, result.resultMsg);
			}
		});
	}

	private static void changeDoorLockName(String thingId, String userId, final String doorLockName, final OnResultListener<Result> onResult) {
		DoorLockPut.ask(thingId, userId, doorLockName, null, new OnResultListener<DoorLockPut.Result>() {
			@Override
			public void onSuccess(DoorLockPut.Result result) {
				// The door lock reply's resultMsg becomes the success message the caller receives.
				onResult.notifyCustomSuccess(result.resultMsg);
			}

			@Override
			public void onFailure(DoorLockPut.Result result) {
				onResult.notifyCustomFailure(result.resultCode, result.resultMsg);
			}
		});
	}
}
