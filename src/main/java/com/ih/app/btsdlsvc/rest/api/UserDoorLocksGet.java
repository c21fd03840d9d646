/*
 * Lists the door locks linked to a user with a GET on /userId/thngs in the users category. The id
 * is converted by RestHelper.restoreUserId before it is used in both the path and the hash. Result
 * holds the count as a string and one Thing per lock.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.YesNo;

public class UserDoorLocksGet {

    // users/userId/thngs
    public static void ask(String userId, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        userId = RestHelper.restoreUserId(userId);

        String query = "/" + userId + "/thngs?" + Rest.getHashUri(userId);
        Rest.ask(Rest.Category.users, Rest.Request.GET, query, null, listener);
    }


    public static class Result extends Rest.ResultBase {
        public Thing[] thngs;
        public String counts;

        public static class Thing {
            public String thngId;
            public String thngNickName;
            public String thngIdx;

            public YesNo pushOn;
            public YesNo accessOn;
            public String userCounts;
            public YesNo autoConnecOn;

            public String lastUpdateAt;
            public String createAt;

            /**
             * Returns true only when autoConnecOn is YesNo.Y. The field must be set before this is
             * called, since the call is made on it directly.
             */
            public boolean isAutoConnectOn() {
                return autoConnecOn.equals(YesNo.Y);
            }
        }
    }
}
