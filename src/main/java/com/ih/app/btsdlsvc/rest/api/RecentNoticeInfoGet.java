/*
 * Asks the newWrtbt category whether there are new posts on the board with code NTC for one
 * language. ask supplies the current language, and askFull builds the query and hands it to
 * Rest.ask.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class RecentNoticeInfoGet {

    public static void ask(OnResultListener<Result> listener) {
        askFull(RestHelper.getLanguage(), listener);
    }

    public static void askFull(Language language, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        // The hash input is "NTC" joined directly to the language string, the same two values
        // placed in the query.
        String query = "?bbsDstnct=NTC&langDstnct=" + language + "&" + Rest.getHashUri("NTC"+language);

        Rest.ask(Rest.Category.newWrtbt, Rest.Request.GET, query, null, listener);
    }

    /**
     * newWrtbtYn stays a plain string here rather than a YesNo.
     */
    public static class Result extends Rest.ResultBase {
        public String[] wrtbtNos;
        public String newWrtbtYn;
    }


}
