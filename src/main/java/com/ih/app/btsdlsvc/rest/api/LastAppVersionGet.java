/*
 * Fetches the latest Android and iOS app versions with a GET under the lastAppVersion category,
 * using a path that is only a hash query built from an empty string.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;

public class LastAppVersionGet {
    public static void ask(OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        String path = "?" + Rest.getHashUri("");
        Rest.ask(Rest.Category.lastAppVersion, Rest.Request.GET, path, null, listener);
    }
    public static class Result extends Rest.ResultBase {
        public String andAppVer;
        public String iosAppVer;
    }
}
