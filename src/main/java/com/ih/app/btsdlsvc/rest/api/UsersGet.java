/*
 * Looks up user records by a mobile device identifier with a GET on the users category. Every
 * entry point ends in askFull with a limit of 100. ask uses the stored mobilDevceNo, askOldUUID
 * uses a given old id, and askWithIMEI chooses between that number, an IMEI-based id and a saved
 * id. askFull encrypts the identifier with CommonUtil.getEncAesValue and the current date string,
 * wraps it in a JSON search filter, URL-encodes it, and appends a hash over the encrypted value
 * and the date.
 */
package com.ih.app.btsdlsvc.rest.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.YesNo;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.net.URLEncoder;
import java.util.Date;

public class UsersGet {

    // users/mobilDevceNo
    public static void ask(OnResultListener<Result> listener) {
        askFull(100, RestHelper.getmobilDevceNo(true), listener);
    }

    // users/mobilDevceNo
    public static void askFull(int nextKey, String mobilDevceNo, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);

            Date date = new Date();
            // This one date string is used for the encryption and again for the hash below, so
            // both come from the same instant.
            String szDate = RestHelper.getStringFromDate(date);
            String encMacId = CommonUtil.getEncAesValue(szDate, mobilDevceNo);

            // The encrypted id is placed unescaped into the JSON text, as in
            // {"mobilDevceNo":"<cipher>"}. The whole string is then URL-encoded so that quotes and
            // braces can travel in the query.
            String search = "{\"mobilDevceNo\":\""+encMacId+"\"}";
            String encodeStr = "";
            try {
                encodeStr = URLEncoder.encode(search, "UTF-8");
            }catch(Exception e)
            {
                Log.i("REST", "Exception:"+e.toString());
                // On failure the search value is empty and the request is still sent.
                encodeStr = "";
            }

            // nextKey becomes the limit value, so ask and the other callers always request up to
            // 100 records.
            String query = "?limit="+nextKey+"&search="+encodeStr+"&" + Rest.getHashUri(encMacId,szDate);

            Rest.ask(Rest.Category.users, Rest.Request.GET, query, null, listener);
    }

    public static void askOldUUID(String oldUuid, int oldUuidCount, OnResultListener<Result> listener) {
        // oldUuidCount is only logged; the lookup is the same as askFull with the old id.
        LogDebug.logd("REST", "[askOldUUID] : " + oldUuid + "/" + oldUuidCount);
        askFull(100, oldUuid, listener);
    }

    // Picks the device identifier to search by: the stored mobilDevceNo, the IMEI-based
    // device id on API 28 and below, or the given saved id on newer versions.
    public static void askWithIMEI(Context context, boolean useMobilDevceNo, String savedDeviceId, int savedDeviceIdCount, OnResultListener<Result> listener) {
        String deviceId;
        if (!useMobilDevceNo) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                deviceId = RestHelper.getDeviceId(context, true);
            } else if (savedDeviceId != null && savedDeviceId.length() > 0 && savedDeviceIdCount > 0) {
                deviceId = savedDeviceId;
            } else {
                deviceId = RestHelper.getmobilDevceNo(true);
            }
        } else {
            deviceId = RestHelper.getmobilDevceNo(true);
        }
        LogDebug.logd("REST", "[askWithIMEI] : " + useMobilDevceNo + "/" + savedDeviceId + "/" + savedDeviceIdCount + " : " + deviceId);
        askFull(100, deviceId, listener);
    }

    public static class Result extends Rest.ResultBase {
        public User[] users;
        public Pagination pagination;


        /**
         * Starts at -1 rather than 0, so -1 is left when nothing sets counts.
         */
        public int counts = -1;

        public static class User {
            public String thngId;
            public String thngNickName;
            public String thngIdx;
            public int batteryLevel;
            protected String userId;
            public String userNickName;

            public YesNo pushOn;
            public YesNo accessOn;
            public YesNo autoConnecOn;
            public String appRegstId;
            public String osDstnct;
            public String mobilDevceNo;
            public String appVer;
            public String lastUpdateAt;
            public String createAt;
            public String doorlockModelName;
            public String doorlockSWver;
            public String doorlockShape;
            public String macaddrId;

            /**
             * userId is protected, so callers read it through RestHelper.trimUserId instead of
             * getting the raw value.
             */
            public String getUserId() { return RestHelper.trimUserId(userId); }
        }

        public static class Pagination {
            public String total;
            public String limit;
        }
    }
}
