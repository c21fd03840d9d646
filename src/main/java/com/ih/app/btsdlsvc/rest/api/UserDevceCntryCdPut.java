/*
 * Updates a user's mobile device country code with a PUT to /userId on the users category. The id
 * is first converted by RestHelper.restoreUserId and is then used both in the path and for the
 * body's hash, which Input.create fills in.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class UserDevceCntryCdPut {

    public static void ask(String userId, String mobilDevceCntryCd, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        userId = RestHelper.restoreUserId(userId);

        String query = "/" + userId;
        Input input = Input.create(userId, mobilDevceCntryCd);
        Rest.ask(Rest.Category.users, Rest.Request.PUT, query, input, listener);
    }

    static class Input extends InputBase {
        /**
         * Starts as an empty string, but create always overwrites it with the argument, which may
         * be null.
         */
        public String mobilDevceCntryCd = "";

        public static Input create(String userId, String mobilDevceCntryCd) {
            Input input = new Input();
            input.mobilDevceCntryCd = mobilDevceCntryCd;
            // Passes an empty string where UserPut lists its field names.
            input.fillHash(userId, "");
            return input;
        }
    }

    public static class Result extends Rest.ResultBase {
    }
}
