/*
 * Reads a door lock's key counts, one per key type, with a GET to "/<thngId>/keys" and a hashed
 * query under the thngs category.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;

public class KeyGet {
    public static void ask(String thngId, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        String path = "/" + thngId + "/keys?" + Rest.getHashUri(thngId);
        // The extra 15000 argument is the same value that LogsGet, LogsPost and LogsAfterPost
        // pass.
        Rest.ask(Rest.Category.thngs, Rest.Request.GET, path, null, listener, 15000);
    }
    public static class Result extends Rest.ResultBase {
        public thng[] thngs;
        public int counts;
    }
    public static class thng {
        public int numOfNUMkey;
        public int numOfBTkey;
        public int numOfFINGERkey;
        public int numOfCRDkey;
        public int numOfOTPkey;
    }
}
