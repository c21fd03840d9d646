/*
 * Registers a door lock as the final step, reusing DoorLockRegisterTry.Input and sending it as a
 * POST to the registers category with useYn set to Y. The two ask overloads differ only in whether
 * a JPush registration id is supplied. Each builds the input with
 * doorGlobal.REG_INPUT_USER_COUNTRY and hands it to askFull with a matching jpush flag, and the
 * reply is parsed into Result.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.YesNo;

public class DoorLockRegisterFinalize {
    public static void ask(int thngIdx, String macaddrId, String thngNickName, String userNickName, String jpushRegId,
                           String doorlockModelName, boolean autoConnecOn, String appVer, doorGlobal.DoorTypes doorlockShape,
                           String doorlockSWver, OnResultListener<Result> listener) {
        DoorLockRegisterTry.Input input = DoorLockRegisterTry.Input.create(thngIdx, macaddrId, thngNickName, userNickName, doorlockModelName,
                autoConnecOn, appVer, doorlockShape, doorlockSWver, doorGlobal.REG_INPUT_USER_COUNTRY, jpushRegId);
        // true selects the hash field list that includes jpushRegId and jpushAppKey when askFull
        // rebuilds the hash.
        askFull(input, true, listener);
    }

    public static void ask(int thngIdx, String macaddrId, String thngNickName, String userNickName,
                           String doorlockModelName, boolean autoConnecOn, String appVer, doorGlobal.DoorTypes doorlockShape,
                           String doorlockSWver, OnResultListener<Result> listener) {
        DoorLockRegisterTry.Input input = DoorLockRegisterTry.Input.create(thngIdx, macaddrId, thngNickName, userNickName, doorlockModelName,
                autoConnecOn, appVer, doorlockShape, doorlockSWver, doorGlobal.REG_INPUT_USER_COUNTRY);
        askFull(input, false, listener);
    }

    public static void askFull(DoorLockRegisterTry.Input input, boolean jpush, OnResultListener<Result> listener) {
        // create sets useYn to N, so it must become Y before fillHash runs, because useYn is one
        // of the hashed fields in both lists.
        input.useYn = YesNo.Y;
        // Rehashing also renews the timestamp and the encrypted device number, so the request
        // carries fresh values.
        input.fillHash(jpush);
        listener.setTypeOfT(Result.class);
        Rest.ask(Rest.Category.registers, Rest.Request.POST, "", input, listener);
    }

    public static class Result extends Rest.ResultBase {
        public String thngId;
        protected String userId;
        public String getUserId() {
            return  RestHelper.trimUserId(this.userId);
        }
    }
}
