/*
 * Fetches a door lock's entry logs with a GET to "/<thngId>/logs" and a hashed query under the
 * thngs category. Each Log holds a nickname, an entry kind and a date string.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class LogsGet {
    public static void ask(String thngId, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        String path = "/" + thngId + "/logs?" + Rest.getHashUri(thngId);
        Rest.ask(Rest.Category.thngs, Rest.Request.GET, path, null, listener, 15000);
    }

    public static class Result extends Rest.ResultBase {
        public Log[] logs;
        public String andAppVer;
        public String iosAppVer;
        public int counts;
    }

    public static class Log {
        public String userNickName;
        public LogsPost.InOut entDstnct;
        protected String entDt;

        /**
         * Parses entDt with RestHelper.getDateFromString and formats the result with
         * RestHelper.getLocalTimeString for display.
         */
        public String getDate() {
            return RestHelper.getLocalTimeString(RestHelper.getDateFromString(entDt));
        }
    }
}
