/*
 * Fetches the URI for a page code with a GET on the uri category. The query holds the page code,
 * the current language and a hash computed from the page code alone, not from the language. Result
 * holds the returned uri.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class WebviewUrlInfoGet {

    public static void ask(OnResultListener<Result> listener, String pageCd) {
        listener.setTypeOfT(Result.class);


        String query = "?pageCd="+pageCd+"&langDstnct="+RestHelper.getLanguage()+"&" + Rest.getHashUri(pageCd);
        Rest.ask(Rest.Category.uri, Rest.Request.GET, query, null, listener);
    }



    public static class Result extends Rest.ResultBase {

        public String uri;

    }
}
