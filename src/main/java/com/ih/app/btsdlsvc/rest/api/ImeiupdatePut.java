/*
 * Asks the server to replace a user's IMEI with a new id through a PUT under the users category.
 * One timestamp is created and used both in the hash query and as the body's createAt field, so
 * the two agree.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

import java.util.Date;

public class ImeiupdatePut {
    public static void ask(String userId, String oldImei, String newId, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        // The id is converted before it goes into both the path and the hash.
        userId = RestHelper.restoreUserId(userId);
        String createAt = RestHelper.getStringFromDate(new Date());
        String path = "/" + userId + "/imeiupdate?" + Rest.getHashUri(userId, createAt);
        // Input.create calls no fillHash, so the hash travels only in the query string.
        Input input = Input.create(oldImei, newId, createAt);
        Rest.ask(Rest.Category.users, Rest.Request.PUT, path, input, listener);
    }

    public static class Input extends InputBase {
        public String oldImei;
        public String newId;

        public static Input create(String oldImei, String newId, String createAt) {
            Input input = new Input();
            input.oldImei = oldImei;
            input.newId = newId;
            input.createAt = createAt;
            return input;
        }
    }

    public static class Result extends Rest.ResultBase {
    }
}
