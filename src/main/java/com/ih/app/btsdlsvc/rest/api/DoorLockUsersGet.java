/*
 * Fetches the users registered to a door lock with a GET under the thngs category, hashing the
 * thing id into the query. The reply holds a count and one User entry per user.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class DoorLockUsersGet {
    public static void ask(String thngId, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        // For thngId "abc" the path is "/abc/users?" followed by the query from
        // Rest.getHashUri("abc").
        String path = "/" + thngId + "/users?" + Rest.getHashUri(thngId);
        Rest.ask(Rest.Category.thngs, Rest.Request.GET, path, null, listener);
    }

    public static class Result extends Rest.ResultBase {
        public int counts;
        public User[] users;
        public static class User {
            public String thngIdx;
            public String thngNickName;
            public String createAt;
            public String lastUpdateAt;
            public String userNickName;
            protected String userId;
            public String getUserId() {
                return  RestHelper.trimUserId(this.userId);
            }
        }
    }
}
