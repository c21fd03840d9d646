/*
 * Fetches information entries from cplceInfo for a language. ask uses RestHelper.getLanguage, and
 * askFull takes the language explicitly. The query sends langDstnct followed by a hash over the
 * language's string form.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class CenterInfoGetNew {

    public static class Result extends Rest.ResultBase {
        public cplceInfo[] cplceInfos;
    }

    public class cplceInfo {
        public String informDstnct;
        public String informCplce;
        public String informTitle;
        public String informCnts;
    }

    public static void ask(OnResultListener<Result> listener) {
        askFull(RestHelper.getLanguage(), listener);
    }

    public static void askFull(Language language, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        // The same language string appears both as langDstnct and as the hash input, so the two
        // must stay aligned.
        String uri = "?langDstnct=" + language + "&" + Rest.getHashUri(language.toString());
        Rest.ask(Rest.Category.cplceInfo, Rest.Request.GET, uri, null, listener);
    }
}
