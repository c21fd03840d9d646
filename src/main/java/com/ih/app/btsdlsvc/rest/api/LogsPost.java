/*
 * Posts a single entry log for a door lock to "/<thngId>/logs" under the thngs category. The user
 * id is converted by RestHelper.restoreUserId, and the body is hashed over userId and entDstnct
 * using the thing id.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class LogsPost {
    static class Input extends InputBase {
        public String userId;
        public InOut entDstnct;

        public static Input create(String thngId, String userId, InOut entDstnct) {
            Input input = new Input();
            input.userId = userId;
            input.entDstnct = entDstnct;
            // Unlike LogsAfterPost, no entry timestamp is passed to the hash.
            input.fillHash(thngId, "userId entDstnct");
            return input;
        }
    }

    /**
     * Entry kinds sent as entDstnct; LogsGet and LogsAfterPost reuse this enum.
     */
    public enum InOut {
        DIN, DOT, NUMIN, FININ, CRDIN, OTPIN
    }

    public static void ask(String thngId, String userId, InOut entDstnct, OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        userId = RestHelper.restoreUserId(userId);
        String path = "/" + thngId + "/logs";
        Input input = Input.create(thngId, userId, entDstnct);

        Rest.ask(Rest.Category.thngs, Rest.Request.POST, path, input, listener, 15000);
    }

    public static class Result extends Rest.ResultBase {
    }
}
