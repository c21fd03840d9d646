/*
 * Checks whether a user id appears in the full user list from UsersGet, comparing it with equals
 * against each user's id. A found id gives success, and a completed list without it gives failure
 * "Not found user.". A failed UsersGet call gives a result with isConnected set to false.
 */
package com.ih.app.btsdlsvc.rest.mod;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.api.UsersGet;

public class IsExistUser {

	public static class Result extends Rest.ResultBase {
		/**
		 * Stays true unless the list request itself failed, so a caller can tell a failed lookup
		 * from a missing user.
		 */
		public boolean isConnected = true;
	}

	public static void ask(final String userId, final OnResultListener<Result> onResult) {
		onResult.setTypeOfT(IsExistUser.Result.class);
		UsersGet.ask(new OnResultListener<UsersGet.Result>() {
			@Override
			public void onSuccess(UsersGet.Result result) {
				for (UsersGet.Result.User user : result.users) {
					if (userId.equals(user.getUserId())) {
						onResult.notifyCustomSuccess("Success");
						return;
					}
				}
				onResult.notifyCustomFailure(result.resultCode, "Not found user.");
			}

			@Override
			public void onFailure(UsersGet.Result result) {
				IsExistUser.Result isRegistResult = new IsExistUser.Result();
				isRegistResult.resultCode = result.resultCode;
				isRegistResult.resultMsg = result.resultMsg;
				isRegistResult.isConnected = false;

				onResult.notify(isRegistResult);
			}
		});
	}
}
