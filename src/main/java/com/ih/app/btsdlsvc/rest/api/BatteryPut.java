/*
 * Reports a thing's battery level with a PUT to /{thngId}/batteryInfo. userId is given the MDV
 * prefix when it is 8 characters long. The body's hash is filled from thngId and the names of
 * userId and batteryLevel. No explicit timeout is passed, so Rest.ask's shorter overload is used.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class BatteryPut {

	public static class Result extends Rest.ResultBase {
	}

	public static void ask(
			String thngId,
			String userId,
	                   int batteryLevel,
	                   OnResultListener<Result> listener) {
		listener.setTypeOfT(Result.class);
		userId = RestHelper.restoreUserId(userId);
		String uri = "/" + thngId + "/batteryInfo";
		Input data = Input.create(thngId, userId, batteryLevel);
		Rest.ask(Rest.Category.thngs, Rest.Request.PUT, uri, data, listener);
	}

	public static class Input extends InputBase {
		public String userId;
		public int batteryLevel;
		/**
		 * batteryLevel is sent as given; no range is checked here.
		 */
		public static Input create(String thngId, String userId, int batteryLevel) {
			Input input = new Input();
			input.userId = userId;
			input.batteryLevel = batteryLevel;
			input.fillHash(thngId, "userId batteryLevel");
			return input;
		}
	}

}
