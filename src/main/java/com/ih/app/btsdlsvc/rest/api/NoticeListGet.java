/*
 * Fetches the notice board list for one language with a GET on the notice category. ask fills in
 * the app's current language from RestHelper, and askFull builds the path and passes it with the
 * listener to Rest.ask. The reply is read as a Result: a count and an array of notice records.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.YesNo;

public class NoticeListGet {

    public static void ask(OnResultListener<Result> listener) {
        askFull(RestHelper.getLanguage(), listener);
    }

    public static void askFull(Language language, OnResultListener<Result> listener) {
        // Result.class is handed to the listener before the request is started, so the reply type
        // is fixed first.
        listener.setTypeOfT(Result.class);
        // Only the language's string form goes into the query; unlike the other requests in this
        // package, no hash parameter is appended.
        String query = "/noticeList?langDstnct=" + language;

        Rest.ask(Rest.Category.notice, Rest.Request.GET, query, null, listener);
    }


    /**
     * Wrapper that holds a Result under the thngsResponseVo field.
     */
    public static class ResultResponseVo {
        public Result thngsResponseVo;
    }

    public static class Result extends Rest.ResultBase {
        public int counts;
        public noticeVo[] notices;



        public static class noticeVo {
            public String amndrId;
            public YesNo answrWrtngNotiYn;
            public String bbsId;
            public String creatDtt;
            public String crtrId;
            public String faqCtgDstnct;
            public String findCnt;
            public String langDstnct;
            public String langDstnctNm;
            public String modDtt;
            public String objId;
            public String upperWrtbtNo;
            public String wrtbtNo;
            public String wrtbtText;
            public String wrtbtTitle;
        }
    }
}
