/*
 * Updates a thing's nickname and auto-connect flag with a PUT to /{thngId}. userId is prefixed
 * with MDV when it is 8 characters long. The Input body is hashed from thngId and the names of its
 * three fields. Gson writes autoConnecOn under its enum name, "Y" or "N". No explicit timeout is
 * passed.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.YesNo;

public class DoorLockPut {

	public static class Result extends Rest.ResultBase {
	}

	public static void ask(
			String thngId,
			String userId,
			String thngNickName,
	                   YesNo autoConnecOn,
	                   OnResultListener<Result> listener) {
		listener.setTypeOfT(Result.class);
		userId = RestHelper.restoreUserId(userId);
		String uri = "/" + thngId;    
		Input input = Input.create(thngId, userId, thngNickName, autoConnecOn);
		Rest.ask(Rest.Category.thngs, Rest.Request.PUT, uri, input, listener);
	}

	public static class Input extends InputBase {
		public String userId;
		public String thngNickName;
		public YesNo autoConnecOn;

		public static Input create(String thngId, String userId, String thngNickName, YesNo autoConnecOn) {
			Input d = new Input();
			d.userId = userId;
			d.thngNickName = thngNickName;
			d.autoConnecOn = autoConnecOn;
			// The field names listed are the ones passed to fillHash together with thngId; a new
			// body field would need adding here as well.
			d.fillHash(thngId, "userId thngNickName autoConnecOn");
			return d;
		}
	}

}
