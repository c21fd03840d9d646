/*
 * Looks up things by MAC address with a GET on thngs. The search filter is a small JSON object
 * built by string concatenation and URL-encoded as UTF-8. The query sends the page argument as
 * limit, the encoded search and a hash over the MAC address.
 */
package com.ih.app.btsdlsvc.rest.api;

import android.util.Log;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;

import java.net.URLEncoder;

public class DoorLockGet {

    public static class Result extends Rest.ResultBase {
        public String counts;
        public Pagination pagination;
        public Thing[] thngs;

        public static class Pagination {
            public String limit;
            public String total;
        }

        public static class Thing {
            public String thngId;
            public String lastUpdateAt;
            public String macaddrId;
            public String createAt;
        }
    }

    public static void ask(int page,
                           String macadr,
                           OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        String uri = null;
        String json_encoded = "";

        // For macadr "AA:BB" this builds {"macaddrId":"AA:BB"}, which is encoded as
        // %7B%22macaddrId%22%3A%22AA%3ABB%22%7D. The MAC is inserted as is.
        String json = "{" + "\"" + "macaddrId" + "\"";
        json += ":";
        json += "\"" + macadr + "\"" + "}";

        try {
            // If encoding throws, json_encoded stays "" and the request goes out with an empty
            // search value.
            json_encoded = URLEncoder.encode(json, "UTF-8");
        } catch (Exception e) {
            Log.i("REST", "Exception:" + e.toString());
        }

        // The page argument is sent as the limit parameter.
        uri = "?" + "limit=" + page;
        uri += "&" + "search=" + json_encoded;
        uri += "&" + Rest.getHashUri(macadr);
        Rest.ask(Rest.Category.thngs, Rest.Request.GET, uri, null, listener);
    }

}
