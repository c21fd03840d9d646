/*
 * Deletes a user with a DELETE on the users category at /userId. The given id first goes through
 * RestHelper.restoreUserId, and that converted id is used for both the path and the hash
 * parameter. Result adds no fields to ResultBase.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class UserDelete {

    // users/userId
    public static void ask(String userId, OnResultListener<Result> listener) {
        userId = RestHelper.restoreUserId(userId);
        listener.setTypeOfT(Result.class);
        String query = "/" + userId + "?" + Rest.getHashUri(userId);

        Rest.ask(Rest.Category.users, Rest.Request.DELETE, query, null, listener);
    }

    public static class Result extends Rest.ResultBase {
    }
}
