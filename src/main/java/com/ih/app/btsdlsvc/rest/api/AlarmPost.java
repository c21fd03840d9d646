/*
 * Posts one alarm for a thing to /{thngId}/insertAlarm with a 15000 timeout, and defines the enums
 * and the Input body shared with AlarmAfterPost and AlarmGet. Input.create fills the fields and
 * converts alarmObject to its wire string through STR_AlarmObject. It then calls fillHash with the
 * thngId and a space-separated list of field names; the second create overload also passes an
 * extra string.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.util.LogDebug;

public class AlarmPost {

    public static class Result extends Rest.ResultBase {
    }

    /**
     * Indexed by AlarmType ordinal, so its order must match the enum: NORMAL is 0 and maps to
     * "NORMAL", ALERT is 1 and maps to "ALERT".
     */
    public static String[] STR_AlarmType = new String[]{
            "NORMAL",
            "ALERT"
    };
    /**
     * Indexed by AlarmObject ordinal, so it must stay in step with that enum. For example, B60 has
     * ordinal 2 and maps to "60", and ALL_KEYS has ordinal 10 and maps to "ALL_KEYS".
     */
    public static String[] STR_AlarmObject = new String[]{
            "20",
            "40",
            "60",
            "80",
            "100",
            "NUM",
            "BT",
            "FINGER",
            "CARD",
            "OTP",
            "ALL_KEYS"
    };

    public static enum AlarmDstnct {
        KEY_ADD,
        KEY_DEL,
        BATT_LVL,
        KEY_DEL_ALL,
        KEY_DEL_USE
    }

    public static enum AlarmType {
        NORMAL,
        ALERT,
    }

    public static enum AlarmObject {
        B20,
        B40,
        B60,
        B80,
        B100,
        NUM,
        BT,
        FINGER,
        CARD,
        OTP,
        ALL_KEYS,
    }

    public static void ask(
            String thngId,
            String userId,
            AlarmDstnct alarmDstnct,
            AlarmType alarmType,
            AlarmObject alarmObject,
            OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        userId = RestHelper.restoreUserId(userId);
        String uri = "/" + thngId + "/insertAlarm";
        Input input = Input.create(thngId, userId, alarmDstnct, alarmType, alarmObject);
        Rest.ask(Rest.Category.thngs, Rest.Request.POST, uri, input, listener, 15000);
    }

    /**
     * Request body. The enum fields are written by Gson under their constant names, while
     * alarmObject is already a string.
     */
    static class Input extends InputBase {
        public String userId;
        public AlarmDstnct alarmDstnct;
        public AlarmType alarmType;
        public String alarmObject;

        public static Input create(
                String thngId,
                String userId,
                AlarmDstnct alarmDstnct,
                AlarmType alarmType,
                AlarmObject alarmObject

        ) {
            Input input = new Input();
            input.userId = userId;
            input.alarmDstnct = alarmDstnct;
            input.alarmType = alarmType;
            // alarmObject must not be null, because its ordinal selects the table entry.
            input.alarmObject = STR_AlarmObject[alarmObject.ordinal()];
            LogDebug.logd("AlarmPost", "[create] : alarmObject" + input.alarmObject + "(" + alarmObject.ordinal() + ")");
            input.fillHash(thngId, "userId alarmDstnct alarmType alarmObject");

            return input;
        }

        public static Input create(
                String thngId,
                String userId,
                AlarmDstnct alarmDstnct,
                AlarmType alarmType,
                AlarmObject alarmObject,
                String extra

        ) {
            Input input = new Input();
            input.userId = userId;
            input.alarmDstnct = alarmDstnct;
            input.alarmType = alarmType;
            input.alarmObject = STR_AlarmObject[alarmObject.ordinal()];
            LogDebug.logd("AlarmPost", "[create] : alarmObject" + input.alarmObject + "(" + alarmObject.ordinal() + ")");
            // Same as the overload above except that extra is also passed to fillHash;
            // AlarmAfterPost supplies content01 here.
            input.fillHash(thngId, "userId alarmDstnct alarmType alarmObject", extra);
            return input;
        }

    }
}
