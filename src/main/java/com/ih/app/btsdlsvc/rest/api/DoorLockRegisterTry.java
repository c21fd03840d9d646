/*
 * Builds a door lock registration request and sends it as a POST to the registers category with
 * useYn N; DoorLockRegisterFinalize repeats the same request with useYn Y. The ask overloads build
 * an Input through a create method and pass it to askFull, which sets the result type and sends
 * it. Each create fills in the device number and the FCM token, using
 * RestCommonUtil.defaultappRegstId when the token is null or empty. It then defers to a
 * createFull, which copies and converts the values and calls fillHash, choosing the hashed field
 * list by whether JPush data is present.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestCommonUtil;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.RestTypes;
import com.ih.app.btsdlsvc.rest.YesNo;
import com.ih.app.btsdlsvc.util.CommonUtil;

import java.util.Date;

public class DoorLockRegisterTry {
    public static void ask(int thngIdx, String macaddrId, String thngNickName, String userNickName, String jpushRegId,
                           String doorlockModelName, boolean autoConnecOn, String appVer, doorGlobal.DoorTypes doorlockShape,
                           String doorlockSWver, OnResultListener<Result> listener) {
        Input input = Input.create(thngIdx, macaddrId, thngNickName, userNickName, doorlockModelName,
                autoConnecOn, appVer, doorlockShape, doorlockSWver, doorGlobal.REG_INPUT_USER_COUNTRY, jpushRegId );
        askFull(input, listener);
    }

    public static void ask(int thngIdx, String macaddrId, String thngNickName, String userNickName,
                           String doorlockModelName, boolean autoConnecOn, String appVer, doorGlobal.DoorTypes doorlockShape,
                           String doorlockSWver, OnResultListener<Result> listener) {
        // This overload passes no country code and no JPush id, so the 11-argument createFull and
        // the non-JPush hash field list apply.
        Input input = Input.create(thngIdx, macaddrId, thngNickName, userNickName, doorlockModelName,
                autoConnecOn, appVer, doorlockShape, doorlockSWver);
        askFull(input, listener);
    }

    public static void askFull(Input input, OnResultListener<Result> listener) {
        // The result type must be set on the listener before sending, so that the reply is parsed
        // into Result.
        listener.setTypeOfT(Result.class);
        Rest.ask(Rest.Category.registers, Rest.Request.POST, "", input, listener);
    }

    public static class Result extends Rest.ResultBase {
        /**
         * apiKey and apiSecret belong to this Result but not to DoorLockRegisterFinalize.Result,
         * which carries only thngId and userId.
         */
        public String thngId, apiKey, apiSecret;
        protected String userId;
        public String getUserId() {
            return  RestHelper.trimUserId(this.userId);
        }
        public String expireDate;
        public String issueTimestamp;
        public String please_look_at_me_i_am_the_field_ocp_server_uri_____null_if_not_implemented____;
    }

    /**
     * Request body; fillHash replaces mobilDevceNo with an encrypted value each time it runs, and
     * the hash covers a fixed subset of these fields.
     */
    public static class Input extends InputBase {
        public String thngIdx;
        public String macaddrId;
        public String thngNickName;
        public String mobilDevceNo;
        public RestTypes.Country mobilDevceCntryCd;
        public String userNickName;
        public String appRegstId;
        public RestTypes.Platform osDstnct;
        public YesNo useYn;
        public String userCntryCd;
        public YesNo autoConnecOn;
        public String doorlockModelName;
        public String appVer;
        public String doorlockShape;
        public String doorlockSWver;
        public String jpushRegId;
        public String jpushAppKey;

        public static Input create(int thngIdx, String macaddrId, String thngNickName, String userNickName,
                                   String doorlockModelName, boolean autoConnecOn, String appVer,
                                   doorGlobal.DoorTypes doorlockShape, String doorlockSWver) {
            // RestHelper.getmobilDevceNo(false) supplies the raw device number here, and the
            // fillHash call inside createFull then overwrites it with its encrypted form.
            return createFull(thngIdx, macaddrId, thngNickName, RestHelper.getmobilDevceNo(false),
                    userNickName,
                    doorGlobal.FCMtoken == null || doorGlobal.FCMtoken.length() == 0 ? RestCommonUtil.defaultappRegstId : doorGlobal.FCMtoken,
                    doorlockModelName, autoConnecOn, appVer, doorlockShape, doorlockSWver);
        }

        public static Input create(int thngIdx, String macaddrId, String thngNickName, String userNickName,
                                   String doorlockModelName, boolean autoConnecOn, String appVer,
                                   doorGlobal.DoorTypes doorlockShape, String doorlockSWver, String userCntryCd) {
            return createFull(thngIdx, macaddrId, thngNickName, RestHelper.getmobilDevceNo(false),
                    userNickName,
                    doorGlobal.FCMtoken == null || doorGlobal.FCMtoken.length() == 0 ? RestCommonUtil.defaultappRegstId : doorGlobal.FCMtoken,
                    doorlockModelName, autoConnecOn, appVer, doorlockShape, doorlockSWver, userCntryCd);
        }

        public static Input create(int thngIdx, String macaddrId, String thngNickName, String userNickName,
                                   String doorlockModelName, boolean autoConnecOn, String appVer,
                                   doorGlobal.DoorTypes doorlockShape, String doorlockSWver, String userCntryCd, String jpushRegId) {
            return createFull(thngIdx, macaddrId, thngNickName, RestHelper.getmobilDevceNo(false),
                    userNickName,
                    doorGlobal.FCMtoken == null || doorGlobal.FCMtoken.length() == 0 ? RestCommonUtil.defaultappRegstId : doorGlobal.FCMtoken,
                    doorlockModelName, autoConnecOn, appVer, doorlockShape, doorlockSWver, userCntryCd, jpushRegId);
        }

        /**
         * Builds and hashes an input without JPush fields. For example, thngIdx 7, appVer "1.2.3"
         * and DoorTypes.ROUND_TYPE become "7", "ADN_1.2.3" and "CIRCLE", while any other shape,
         * including null, becomes "RECTANGLE".
         */
        public static Input createFull(int thngIdx, String macaddrId, String thngNickName, String mobilDevceNo,
                                          String userNickName, String appRegstId, String doorlockModelName, boolean autoConnecOn,
                                          String appVer, doorGlobal.DoorTypes doorlockShape, String doorlockSWver) {
            Input input = new Input();
            input.thngIdx = Integer.toString(thngIdx);
            input.macaddrId = macaddrId;
            input.thngNickName = thngNickName;
            input.mobilDevceNo = mobilDevceNo;
            input.mobilDevceCntryCd = RestHelper.getCountry();
            input.userNickName = userNickName;
            input.appRegstId = appRegstId;
            input.osDstnct = RestTypes.Platform.AND;
            // useYn starts as N; DoorLockRegisterFinalize changes it to Y and rehashes.
            input.useYn = YesNo.N;
            // Both country codes come from RestHelper (getCountry and getCountryISO3), not from
            // parameters.
            input.userCntryCd = RestHelper.getCountryISO3();
            input.autoConnecOn = autoConnecOn ? YesNo.Y : YesNo.N;
            input.doorlockModelName = doorlockModelName;
            input.appVer = "ADN_" + appVer;
            input.doorlockShape = doorlockShape == doorGlobal.DoorTypes.ROUND_TYPE ?
                    doorlockShape_CIRCLE : doorlockShape_RECTANGLE;
            input.doorlockSWver = doorlockSWver;
            input.fillHash(false);
            return input;
        }

        /**
         * Delegates to the 11-argument form, then hashes a second time with the non-JPush list,
         * which renews the timestamp and the encrypted device number.
         */
        public static Input createFull(int thngIdx, String macaddrId, String thngNickName, String mobilDevceNo,
                                          String userNickName, String appRegstId, String doorlockModelName, boolean autoConnecOn,
                                          String appVer, doorGlobal.DoorTypes doorlockShape, String doorlockSWver, String userCntryCd) {
            Input input = createFull(thngIdx, macaddrId, thngNickName, mobilDevceNo,
                    userNickName, appRegstId, doorlockModelName,
                    autoConnecOn, appVer, doorlockShape, doorlockSWver);
            input.fillHash(false);
            return input;
        }

        /**
         * Applies the same conversions as the 11-argument form and adds jpushRegId and the app key
         * from Application. Hashing with the JPush list covers both of these but not appVer.
         */
        public static Input createFull(int thngIdx, String macaddrId, String thngNickName, String mobilDevceNo,
                                          String userNickName, String appRegstId, String doorlockModelName, boolean autoConnecOn,
                                          String appVer, doorGlobal.DoorTypes doorlockShape, String doorlockSWver, String userCntryCd,
                                          String jpushRegId) {
            Input input = new Input();
            input.thngIdx = Integer.toString(thngIdx);
            input.macaddrId = macaddrId;
            input.thngNickName = thngNickName;
            input.mobilDevceNo = mobilDevceNo;
            input.mobilDevceCntryCd = RestHelper.getCountry();
            input.userNickName = userNickName;
            input.appRegstId = appRegstId;
            input.osDstnct = RestTypes.Platform.AND;
            input.useYn = YesNo.N;
            input.userCntryCd = RestHelper.getCountryISO3();
            input.autoConnecOn = autoConnecOn ? YesNo.Y : YesNo.N;
            input.doorlockModelName = doorlockModelName;
            input.appVer = "ADN_" + appVer;
            input.doorlockShape = doorlockShape == doorGlobal.DoorTypes.ROUND_TYPE ?
                    doorlockShape_CIRCLE : doorlockShape_RECTANGLE;
            input.doorlockSWver = doorlockSWver;
            input.jpushRegId = jpushRegId;
            input.jpushAppKey = Application.instance().getJpushAppKey();
            input.fillHash(true);
            return input;
        }

        /**
         * Renews the timestamp, encrypts the device number with it and hashes the listed fields
         * with that same timestamp. jpush true picks the list ending in jpushRegId and
         * jpushAppKey; false picks the list that holds appVer. Each call produces a new timestamp,
         * so it must run after the last field change.
         */
        public void fillHash(boolean jpush) {
            // The device number is AES-encrypted with the current timestamp, which is also used for the hash
            String mobilDevceNoTimestamp = RestHelper.getStringFromDate(new Date());
            // The encrypted value is always built from RestHelper.getmobilDevceNo(false), not from
            // the field's current value, so a device number passed into createFull is replaced.
            mobilDevceNo = CommonUtil.getEncAesValue(mobilDevceNoTimestamp, RestHelper.getmobilDevceNo(false));
            // The first argument is empty here, while KeyPut and LogsPost pass the thing id in
            // that position.
            fillHash("",
                    jpush ?
                    "thngIdx macaddrId thngNickName mobilDevceNo mobilDevceCntryCd userNickName appRegstId osDstnct useYn autoConnecOn doorlockModelName doorlockShape doorlockSWver jpushRegId jpushAppKey" :
                    "thngIdx macaddrId thngNickName mobilDevceNo mobilDevceCntryCd userNickName appRegstId osDstnct useYn autoConnecOn appVer doorlockModelName doorlockShape doorlockSWver",
                    mobilDevceNoTimestamp);

        }
    }

    /**
     * Wire values for doorlockShape; only DoorTypes.ROUND_TYPE maps to CIRCLE.
     */
    public static final String doorlockShape_CIRCLE = "CIRCLE";
    public static final String doorlockShape_RECTANGLE = "RECTANGLE";
}
