/*
 * Sends a user's JPush registration id and the app's JPush key with a PUT to "/jpushInfo/<userId>"
 * under the users category. The converted userId is used in the path, the hash query and the body.
 * The body is hashed over the three fields in the order userId, jpushRegId, jpushAppKey.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class JPushRegId {
    public static void ask(String userId, String jpushRegId, OnResultListener<Result> listener) {
        // The app key comes from the Application instance, not from the caller.
        String jpushAppKey = Application.instance().getJpushAppKey();
        userId = RestHelper.restoreUserId(userId);
        listener.setTypeOfT(Result.class);
        String path = "/jpushInfo/" + userId + "?" + Rest.getHashUri(userId);
        Input input = Input.create(userId, jpushRegId, jpushAppKey);
        Rest.ask(Rest.Category.users, Rest.Request.PUT, path, input, listener);
    }

    public static class Input extends InputBase {
        public String userId;
        public String jpushRegId;
        public String jpushAppKey;

        public static Input create(String userId, String jpushRegId, String jpushAppKey) {
            Input input = new Input();
            input.userId = userId;
            input.jpushRegId = jpushRegId;
            input.jpushAppKey = jpushAppKey;
            input.fillHash("", "userId jpushRegId jpushAppKey");
            return input;
        }
    }

    public static class Result extends Rest.ResultBase {
    }
}
