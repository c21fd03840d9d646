/*
 * Requests the privacy text for one language with a GET on the privacy category. ask uses the
 * app's current language, and askFull builds a query holding the language and a hash parameter
 * computed from the language string. Result carries the returned text in contentText.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class PrivacyGet {

    public static void ask(OnResultListener<Result> listener) {
        askFull(RestHelper.getLanguage(), listener);
    }

    public static void askFull(Language language, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        String query = "?langDstnct=" + language + "&" + Rest.getHashUri(language.toString());

        Rest.ask(Rest.Category.privacy, Rest.Request.GET, query, null, listener);
    }

    public static class Result extends Rest.ResultBase {
        public String contentText;
    }


}
