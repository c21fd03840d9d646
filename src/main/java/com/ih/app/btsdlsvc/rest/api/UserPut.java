/*
 * Updates a user's push flag, access flag and nickname with a PUT to /userId on the users
 * category. ask converts the id with restoreUserId and builds an Input body holding the three
 * values. fillHash then works from the id and a space-separated list of field names before
 * Rest.ask sends the body.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.YesNo;

public class UserPut {

    // users/userId
    public static void ask(String userId, YesNo pushOn, YesNo accessOn, String userNickName, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        userId = RestHelper.restoreUserId(userId);

        String query = "/" + userId;
        Input input = Input.create(userId, userNickName, pushOn, accessOn);
        Rest.ask(Rest.Category.users, Rest.Request.PUT, query, input, listener);
    }

    static class Input extends InputBase {
        public String userNickName;
        public YesNo pushOn;
        public YesNo accessOn;

        public static Input create(String userId, String userNickName, YesNo pushOn, YesNo accessOn) {
            Input input = new Input();
            input.userNickName = userNickName;
            input.pushOn = pushOn;
            input.accessOn = accessOn;

            // The names are listed as pushOn, accessOn, userNickName, which is not the order the
            // fields are declared in.
            input.fillHash(userId, "pushOn accessOn userNickName");
            return input;
        }
    }

    public static class Result extends Rest.ResultBase {
    }
}
