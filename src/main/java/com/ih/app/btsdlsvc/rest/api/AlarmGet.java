/*
 * Fetches the alarm list of one thing in the device language, optionally filtered by alarm type.
 * The query carries a hash from Rest.getHashUri over thngId, the language and, when present, the
 * type string, plus the same values as parameters. Each returned alarm converts its GMT server
 * timestamp to a local display string.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

import java.util.Date;

public class AlarmGet {

    public static class alarm {
        public AlarmPost.AlarmDstnct alarmDstnct;
        protected String alarmDt;
        public String userNickName;
        public String alarmContent01;
        public String alarmContent02;
        public String alarmObject;

        /**
         * Parses alarmDt as a GMT yyyyMMddHHmmss value, after dots, spaces and colons are
         * stripped, and formats it in the device zone as yyyy.MM.dd HH:mm:ss.
         */
        public String getDate() {
            Date d = RestHelper.getDateFromString(alarmDt);
            return RestHelper.getLocalTimeString(d);
        }
    }

    public static class Result extends Rest.ResultBase {
        public int counts;
        public alarm[] alarms;
        public String andAppVer;
        public String iosAppVer;
    }

    public static void ask(String thngId, AlarmPost.AlarmType alarmType,
                           OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        String url;
        Language l = RestHelper.getLanguage();
        // With no type, the hash covers only thngId and the language, and alarmType is sent empty.
        // Otherwise the type string, for example "ALERT", is appended to both.
        if (alarmType == null) {
            url = "/" + thngId + "/alarms" + "?" + Rest.getHashUri(thngId + l)
                    + "&" + "langDstnct=" + l + "&" + "alarmType=";
        } else {
            url = "/" + thngId + "/alarms" + "?" + Rest.getHashUri(thngId + l + AlarmPost.STR_AlarmType[alarmType.ordinal()])
                    + "&" + "langDstnct=" + l + "&" + "alarmType=" + AlarmPost.STR_AlarmType[alarmType.ordinal()];
        }
        Rest.ask(Rest.Category.thngs, Rest.Request.GET, url, null, listener, 15000);

    }

}
