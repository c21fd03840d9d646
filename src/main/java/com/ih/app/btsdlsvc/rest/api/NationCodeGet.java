/*
 * Fetches the country list, with a code and a name per country, for a language through a GET under
 * the country category. ask uses RestHelper.getLanguage(), and askFull puts the language both in
 * the query and into the hash.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class NationCodeGet {
    public static void ask(OnResultListener<Result> listener) {
        askFull(RestHelper.getLanguage(), listener);
    }

    public static void askFull(Language language, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        // A null language throws here from toString before any request is made.
        String path = "?langDstnct=" + language + "&" + Rest.getHashUri(language.toString());
        Rest.ask(Rest.Category.country, Rest.Request.GET, path, null, listener);
    }
    public static class Result extends Rest.ResultBase {
        public Country[] countries;
        public static class Country {
            public String userCntryCd;
            public String userCntryNm;
        }
    }
}
