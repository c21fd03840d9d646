/*
 * Sends a PUT to the appRegstId category with an empty path, carrying the app registration id and
 * the mobile device number. Note that ask takes mobilDevceNo first, while Input.create takes
 * appRegstId first. The body's fillHash gets "" as its id and no explicit timeout is passed.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;

public class AppRegstIdPut {

	public static class Result extends Rest.ResultBase {
	}

	public static void ask(
			String mobilDevceNo, 
	                   String appRegstId,
	                   OnResultListener<Result> listener) {
		listener.setTypeOfT(Result.class);
		Input input = Input.create(appRegstId, mobilDevceNo);
		Rest.ask(Rest.Category.appRegstId, Rest.Request.PUT, "", input, listener);
	}

	public static class Input extends InputBase {
		public String appRegstId;
		public String mobilDevceNo;
		public static Input create(String appRegstId, String mobilDevceNo) {
			Input input = new Input();
			input.appRegstId = appRegstId;
			input.mobilDevceNo = mobilDevceNo;
			// An empty id is passed because this request is not tied to a thing.
			input.fillHash("", "appRegstId mobilDevceNo");
			return input;
		}

	}

}
