/*
 * Requests the FAQ list for a language, a category and a best-only flag with a GET under the faq
 * category; the reply carries a count and the FAQ entries. ask uses category "ALL", no best filter
 * and RestHelper.getLanguage(). Unlike most requests here, the query has no hash part.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.YesNo;

public class FAQListGet {
    public static void ask(OnResultListener<Result> listener) {
        askFull("ALL", false, RestHelper.getLanguage(), listener);
    }

    public static void askFull(String faqCtgDstnct, boolean bestYn, Language language, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        // The language is written in its toString form. For example, category "ALL" with bestYn
        // true gives "/faqList?langDstnct=" + language + "&faqCtgDstnct=ALL&bestYn=Y".
        String path = "/faqList?langDstnct=" + language
                + "&faqCtgDstnct=" + faqCtgDstnct + "&bestYn=" + (bestYn ? "Y" : "N");
        Rest.ask(Rest.Category.faq, Rest.Request.GET, path, null, listener);
    }
    public static class Result extends Rest.ResultBase {
        public faqVo[] faqs;
        public int counts;

        public static class faqVo {
            public String amndrId;
            public String bbsId;
            public String crtrId;
            public String creatDtt;
            public String faqBstYn;
            public String faqCtgDstnct;
            public String langDstnct;
            public YesNo answrWrtngNotiYn;
            public String bbsDstnct;
            public String langDstnctNm;
            public String wrtbtNo;
            public String objId;
            public String wrtbtTitle;
            public String modDtt;
            public String wrtbtText;
            public String upperWrtbtNo;
            public String findCnt;
        }

    }
    /**
     * Wrapper whose thngsResponseVo field holds a Result.
     */
    public static class ResultResponseVo {
        public Result thngsResponseVo;
    }
}
