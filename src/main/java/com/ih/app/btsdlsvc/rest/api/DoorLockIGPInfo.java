/*
 * Fetches credential data (apiKey, apiSecret, expiry and issue time) for a user with a GET on
 * users at /{userId}/igpinfo. userId is prefixed with MDV first when it is 8 characters long, and
 * the hash query covers that prefixed id.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class DoorLockIGPInfo {

    public static class Result extends Rest.ResultBase {
        public String apiKey;
        public String apiSecret;
        public String expireDate;
        public String issueTimestamp;

    }

    public static void ask(
            String userId,
            OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        userId = RestHelper.restoreUserId(userId);
        String uri = "/" + userId + "/igpinfo?" + Rest.getHashUri(userId);
        Rest.ask(Rest.Category.users, Rest.Request.GET, uri, null, listener);
    }

}
