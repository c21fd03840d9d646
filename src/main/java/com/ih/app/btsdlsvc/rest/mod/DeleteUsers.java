/*
 * Deletes a batch of users by sending one UserDelete request per id and combining the replies into
 * a single outcome for the caller's listener. Each reply appends true or false to a shared Vector.
 * Whichever reply brings the Vector's size up to the number of ids decides the result: failure if
 * any entry is false, otherwise the last success serialized to JSON. The second overload first
 * posts a KEY_DEL alarm for each user that has a matching title, then deletes the same way.
 */
package com.ih.app.btsdlsvc.rest.mod;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.api.AlarmPost;
import com.ih.app.btsdlsvc.rest.api.UserDelete;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.GsonHelper;

import java.util.Vector;

public class DeleteUsers {

	public static class Result extends Rest.ResultBase {
	}

	public static void ask(String[] userIds, OnResultListener<Result> onResult) {
		// Set before any notify call below, including the one on the empty-array path.
		onResult.setTypeOfT(DeleteUsers.Result.class);
		// An empty array never reaches the server; success is reported through
		// Application.instance().run instead.
		if (userIds.length == 0) {
			Application.instance().run(new Runnable() {
				@Override
				public void run() {
					onResult.notifyCustomSuccess("Success");
				}
			});
			return;
		}

		final String TAG = "DeleteUsers";
		// Replies can arrive in any order, and the Vector's size is the only counter. With ids a,
		// b, c and replies success, failure, success, the third reply sees size 3, finds the false
		// entry and reports failure with its own resultCode.
		final Vector<Boolean> flags = new Vector<>();

		for (final String userId : userIds) {
			UserDelete.ask(userId, new OnResultListener<UserDelete.Result>() {
				@Override
				public void onSuccess(UserDelete.Result result) {
					LogDebug.logd(TAG, "Success : " + result.resultMsg);
					flags.add(true);
					if (flags.size() == userIds.length) {
						for (boolean flag : flags) {
							if (!flag) {
								onResult.notifyCustomFailure(result.resultCode, "Fail to delete users.");
								return;
							}
						}
						// Only the final reply's result is serialized; results from earlier
						// successes are not kept.
						String json = GsonHelper.gson().toJson(result);
						onResult.notifyWithJson(json);
					}
				}

				@Override
				public void onFailure(UserDelete.Result result) {
					LogDebug.loge(TAG, "Failure : " + result.resultMsg);
					flags.add(false);
					if (flags.size() == userIds.length) {
						// A failure that arrives last reports at once without scanning, since its
						// own false entry is already in the list.
						onResult.notifyCustomFailure(result.resultCode, "Fail to delete users.");
					}
				}
			});
		}
	}

	/**
	 * alarmTitles pairs with userIds by index and may be shorter. Ids past its end, or with a null
	 * or empty title, get no alarm, only a debug line. For ids ["a","b"] and titles ["t"], "a"
	 * posts alarm "t" and "b" logs "REST AlarmPost : 1/1".
	 */
	public static void ask(String[] userIds, String[] alarmTitles, OnResultListener<Result> onResult) {

		onResult.setTypeOfT(DeleteUsers.Result.class);
		if (userIds.length == 0) {
			Application.instance().run(new Runnable() {
				@Override
				public void run() {
					onResult.notifyCustomSuccess("Success");
				}
			});
			return;
		}

		final String TAG = "DeleteUsers";
		final Vector<Boolean> flags = new Vector<>();

		for (int userIdIx = 0; userIdIx < userIds.length; userIdIx++) {
			String userId = userIds[userIdIx];
			String debugDeleteSuccess = null;
			if (userIdIx < alarmTitles.length) {
				String alarmTitle = alarmTitles[userIdIx];
				if (null != alarmTitle && alarmTitle.length() > 0) {
					try {
						AlarmPost.ask(alarmTitle, userId, AlarmPost.AlarmDstnct.KEY_DEL, AlarmPost.AlarmType.NORMAL, AlarmPost.AlarmObject.BT, new OnResultListener<AlarmPost.Result>() {
							@Override
							public void onSuccess(AlarmPost.Result result) {
							}

							@Override
							public void onFailure(AlarmPost.Result result) {
								LogDebug.logi(TAG, "REST AlarmPost onFailure() : " + result.resultCode);
							}
						});
						// Pauses the calling thread for 100 ms after each alarm request is issued,
						// before the delete for the same user. Anything thrown here or by
						// AlarmPost.ask lands in the catch and is only logged.
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
						debugDeleteSuccess = "REST AlarmPost : " + e.getMessage();
					}
				} else {
					debugDeleteSuccess = "REST AlarmPost : " + alarmTitle + "(" + userIdIx + ")";
				}
			} else {
				debugDeleteSuccess = "REST AlarmPost : " + userIdIx + "/" + alarmTitles.length;
			}
			// Nothing is logged when the alarm post was sent without error
			if (debugDeleteSuccess != null) {
				LogDebug.logd(TAG, debugDeleteSuccess);
			}

			// Uses the same counting scheme as the first overload; the alarm outcome never affects
			// the reported result.
			UserDelete.ask(userId, new OnResultListener<UserDelete.Result>() {
				@Override
				public void onSuccess(UserDelete.Result result) {
					LogDebug.logd(TAG, "Success : " + result.resultMsg);
					flags.add(true);
					if (flags.size() == userIds.length) {
						for (boolean flag : flags) {
							if (!flag) {
								onResult.notifyCustomFailure(result.resultCode, "Fail to delete users.");
								return;
							}
						}
						String json = GsonHelper.gson().toJson(result);
						onResult.notifyWithJson(json);
					}
				}

				@Override
				public void onFailure(UserDelete.Result result) {
					LogDebug.loge(TAG, "Failure : " + result.resultMsg);
					flags.add(false);
					if (flags.size() == userIds.length) {
						onResult.notifyCustomFailure(result.resultCode, "Fail to delete users.");
					}
				}
			});
		}
	}
}
